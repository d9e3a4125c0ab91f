package com.dravanix.audit.domain.model;

import java.time.Instant;
import java.util.List;

/**
 * Reads the audit feed by position.
 */
public interface AuditFeed {

    /** Up to {@code limit} events after {@code position}. */
    List<AuditEvent> readAfter(AuditFeedPosition position, int limit);

    /** The feed position to read from for events since {@code backlogSince}. */
    AuditFeedPosition positionBefore(Instant backlogSince);
}
