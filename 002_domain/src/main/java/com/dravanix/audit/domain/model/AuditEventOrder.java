/*
 * Gives each listing order a comparator over occurrence milliseconds, then sequence.
 */
package com.dravanix.audit.domain.model;

import java.util.Comparator;

/**
 * The order events are listed in, by their occurrence instant.
 *
 * <p>The outbox sequence breaks ties, so the order is total and a cursor
 * resumes cleanly from the last event it saw.
 */
public enum AuditEventOrder {
    NEWEST_FIRST,
    OLDEST_FIRST;

    private static final Comparator<AuditEvent> OLDEST_TO_NEWEST =
            Comparator.comparing((AuditEvent event) -> event.occurredAt().toEpochMilli())
                    .thenComparingLong(AuditEvent::sequence);

    public Comparator<AuditEvent> comparator() {
        // NEWEST_FIRST reverses both keys, so within one millisecond the higher sequence comes
        // first, as AuditEventCursor.precedes expects.
        return this == NEWEST_FIRST ? OLDEST_TO_NEWEST.reversed() : OLDEST_TO_NEWEST;
    }
}
