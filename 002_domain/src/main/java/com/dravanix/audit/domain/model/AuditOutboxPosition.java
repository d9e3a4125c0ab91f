/*
 * Pairs a consumer's outbox sequence with string metadata, held as an immutable copy.
 */
package com.dravanix.audit.domain.model;

import java.util.Map;

/**
 * Where a consumer stands in the outbox sequence, with metadata it keeps
 * alongside.
 */
public record AuditOutboxPosition(long sequence, Map<String, String> metadata) {

    /** The position before the first event. */
    public static final AuditOutboxPosition START = new AuditOutboxPosition(0);

    /**
     * Map.copyOf throws on a null map or on null keys or values, so metadata must be non-null
     * throughout.
     */
    public AuditOutboxPosition {
        // Copied, not wrapped, so later changes to the caller's map do not
        // reach the position.
        metadata = Map.copyOf(metadata);
    }

    /** A position without metadata. */
    public AuditOutboxPosition(long sequence) {
        // Empty metadata, as START uses.
        this(sequence, Map.of());
    }
}
