package com.dravanix.audit.domain.model;

/**
 * Each consumer's durable position in the outbox sequence.
 */
public interface AuditOutboxPositions {

    /** The stored position of {@code consumer}. */
    AuditOutboxPosition find(AuditOutboxConsumer consumer);

    /** Moves {@code consumer} to {@code position}. */
    void advance(AuditOutboxConsumer consumer, AuditOutboxPosition position);
}
