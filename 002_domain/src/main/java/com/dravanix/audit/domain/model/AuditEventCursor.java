/*
 * Marks where a keyset page ended, by occurrence millisecond and sequence, and decides whether a
 * later event lies beyond it in the chosen order.
 */
package com.dravanix.audit.domain.model;

/**
 * The last event a page returned: {@code occurredAt} as epoch milliseconds,
 * plus the outbox sequence as a tie-breaker for events in the same instant.
 */
public record AuditEventCursor(long occurredAt, long sequence) {

    /**
     * The cursor positioned after {@code event}, so the next page continues
     * past it.
     */
    public static AuditEventCursor after(AuditEvent event) {
        return new AuditEventCursor(event.occurredAt().toEpochMilli(), event.sequence());
    }

    /**
     * Whether {@code event} comes after this cursor under {@code order}, i.e.
     * still belongs to a later page.
     */
    public boolean precedes(AuditEvent event, AuditEventOrder order) {
        var byTime = Long.compare(event.occurredAt().toEpochMilli(), occurredAt);
        var position = byTime != 0 ? byTime : Long.compare(event.sequence(), sequence);
        // Compares by millisecond first and sequence second. Under NEWEST_FIRST it keeps strictly
        // earlier events: cursor (1000, 7) keeps (1000, 6) and (999, 9) but not (1000, 7) itself.
        return order == AuditEventOrder.NEWEST_FIRST ? position < 0 : position > 0;
    }
}
