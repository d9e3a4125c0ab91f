/*
 * Fills the audit log with generated events once the application is ready, in setups carrying the
 * DeveloperOnly marker.
 */
package com.dravanix.audit.domain.infrastructure;

import com.dravanix.audit.domain.application.DeveloperOnly;
import com.dravanix.audit.domain.application.GenerateDummyEvents;

import lombok.AllArgsConstructor;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@DeveloperOnly
@AllArgsConstructor
public class DummyAuditEventsOnStartup {

    private final GenerateDummyEvents generateDummyEvents;

    /**
     * ApplicationReadyEvent fires after startup has finished, so generation runs against fully
     * initialised beans.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        generateDummyEvents.generate();
    }
}
