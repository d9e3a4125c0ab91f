/*
 * Names a non-negative feed position by sequence, with START at 0 before any event.
 */
package com.dravanix.audit.domain.model;

/**
 * Where a feed reader stands, named by the last outbox sequence it has seen.
 */
public record AuditFeedPosition(long sequence) {

    /** The position before the first event. */
    public static final AuditFeedPosition START = new AuditFeedPosition(0);

    public AuditFeedPosition {
        if (sequence < 0) {
            throw new IllegalArgumentException("sequence must not be negative");
        }
    }

    /** The position after {@code event}, resuming the read right behind it. */
    public static AuditFeedPosition after(AuditEvent event) {
        // Holds the event's own sequence, since reads continue after the position. An unsequenced
        // event's -1 is rejected by the constructor.
        return new AuditFeedPosition(event.sequence());
    }
}
