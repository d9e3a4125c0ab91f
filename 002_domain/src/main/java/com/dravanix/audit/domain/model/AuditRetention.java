package com.dravanix.audit.domain.model;

import java.time.Duration;
import java.util.Optional;

/**
 * How long audit history is kept.
 */
public interface AuditRetention {

    /**
     * How long history is kept, or empty to keep everything.
     */
    Optional<Duration> period();
}
