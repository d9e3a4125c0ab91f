/*
 * Validates a feed page size to 1..1000, with 500 when none is requested.
 */
package com.dravanix.audit.domain.model;

import org.jspecify.annotations.Nullable;

/**
 * How many feed events a page returns.
 */
public record AuditFeedPageSize(int value) {

    public static final int DEFAULT = 500;

    /** The largest page size accepted. */
    public static final int MAX = 1000;

    public AuditFeedPageSize {
        if (value < 1 || value > MAX) {
            throw new IllegalArgumentException("size must be between 1 and " + MAX);
        }
    }

    public static AuditFeedPageSize of(@Nullable Integer requested) {
        // A null request falls back to DEFAULT; a requested 0 or 1001 throws rather than being
        // clamped.
        return new AuditFeedPageSize(requested == null ? DEFAULT : requested);
    }
}
