/*
 * Reads the audit retention period from configuration on every call. It returns an empty Optional,
 * and logs an error, when the value is missing or unreadable.
 */
package com.dravanix.audit.domain.infrastructure;

import com.dravanix.audit.domain.model.AuditRetention;
import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.dto.ConfigKey;

import java.time.Duration;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
@Log4j2
public class AuditRetentionConfigRepository implements AuditRetention {

    /** Config key of the period in days keeping the audit events */
    public static final String PERIOD = "dravanix.audit.retention.days";

    /**
     * Built once from PERIOD so every lookup uses the same key.
     */
    private static final ConfigKey PERIOD_KEY = ConfigKey.of(PERIOD);

    private final LoadConfig loadConfig;

    @Override
    public Optional<Duration> period() {
        // Not cached, so a changed setting applies on the next call, and every call with a missing
        // value logs again.
        final var period = loadConfig.loadDuration(PERIOD_KEY);
        // Without a readable period all audit events are kept
        if (period.isEmpty()) {
            log.error("Cannot read a valid audit retention period, keeping all audit events");
        }
        return period;
    }
}
