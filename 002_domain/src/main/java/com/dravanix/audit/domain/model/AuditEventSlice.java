/*
 * Turns an over-read of up to size + 1 events into the kept page, plus a cursor after its last
 * event or no cursor at the end of the feed.
 */
package com.dravanix.audit.domain.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A slice of kept feed events plus the cursor that continues past them, or
 * {@code null} when this slice reaches the end of the feed.
 */
public record AuditEventSlice(List<AuditEvent> events, @Nullable AuditEventCursor next) {

    /**
     * Slices off the kept page; the read carries one row more than {@code size}
     * exactly when something after it exists, which is what the cursor records.
     */
    public static AuditEventSlice of(List<AuditEvent> read, int size) {
        // At most size events means nothing follows, so next is null. With size 3 and 4 read, the
        // first three are kept and next points after the third.
        if (read.size() <= size) {
            return new AuditEventSlice(List.copyOf(read), null);
        }
        var kept = List.copyOf(read.subList(0, size));
        return new AuditEventSlice(kept, AuditEventCursor.after(kept.getLast()));
    }
}
