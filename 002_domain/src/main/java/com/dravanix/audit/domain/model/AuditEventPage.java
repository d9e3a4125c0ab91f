/*
 * Describes one keyset page by cursor, size and order. It cuts that page from a feed that is
 * already filtered and sorted in the same order, then hands the result to AuditEventSlice to
 * decide the next cursor.
 */
package com.dravanix.audit.domain.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * One page of the audit feed under keyset pagination.
 *
 * <p>The position is a cursor, not a row offset: {@linkplain #after} is the
 * last event of the previous page and the next page continues strictly
 * beyond it.
 */
public record AuditEventPage(@Nullable AuditEventCursor after, int size, AuditEventOrder order) {

    /** The largest page size accepted. */
    public static final int MAX_SIZE = 100;

    public AuditEventPage {
        // Bounds size to 1..MAX_SIZE, so a slice holds at most 101 events.
        if (size < 1 || size > MAX_SIZE) {
            throw new IllegalArgumentException("size must be between 1 and " + MAX_SIZE);
        }
        if (order == null) {
            throw new IllegalArgumentException("order must not be null");
        }
    }

    /** A page listed newest first. */
    public AuditEventPage(@Nullable AuditEventCursor after, int size) {
        this(after, size, AuditEventOrder.NEWEST_FIRST);
    }

    /** The first page: newest first, with nothing before it. */
    public static AuditEventPage first(int size) {
        return new AuditEventPage(null, size);
    }

    /**
     * Slices an already-filtered, already-ordered feed down to this page.
     *
     * <p>Filtering must run before the slice or a page reports a next position
     * behind which everything is filtered out.
     */
    public AuditEventSlice slice(List<AuditEvent> matching) {
        // Drops events up to and including the cursor, then takes one event beyond size so
        // AuditEventSlice can tell whether a further page exists. With size 10 and 11 events left,
        // it keeps 10 and a cursor after the tenth. The cursor test is only correct when matching
        // is sorted by order.
        var onward = matching.stream()
                .filter(event -> after == null || after.precedes(event, order))
                .limit(size + 1L)
                .toList();
        return AuditEventSlice.of(onward, size);
    }
}
