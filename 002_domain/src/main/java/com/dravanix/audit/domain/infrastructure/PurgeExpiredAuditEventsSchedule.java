/*
 * Periodically deletes audit events that are past retention by delegating to the purge use case,
 * but only while recording is enabled.
 */
package com.dravanix.audit.domain.infrastructure;

import static lombok.AccessLevel.PRIVATE;

import com.dravanix.audit.domain.application.AuditReleaseFlags;
import com.dravanix.audit.domain.application.PurgeExpiredAuditEvents;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The recurring retention duty: periodically removes the audit events that have aged past their retention rules.
 *
 * <p>Runs only when the recording kill-switch is on, like the outbox schedules it complements.
 */
@Component
@FieldDefaults(level = PRIVATE, makeFinal = true)
@AllArgsConstructor
public class PurgeExpiredAuditEventsSchedule {

	PurgeExpiredAuditEvents purgeExpiredAuditEvents;
	AuditReleaseFlags releaseFlags;

	/**
	 * The first run comes ten minutes after startup, and each later run starts an hour after the
	 * previous one ends, so runs never overlap.
	 */
	@Scheduled(initialDelay = 10, fixedDelay = 60, timeUnit = TimeUnit.MINUTES)
	public void purge() {
		// The flag is read on every run, so turning recording off stops the purge from its next
		// run onwards.
		if (releaseFlags.isRecordingEnabled()) {
			purgeExpiredAuditEvents.purge();
		}
	}

}
