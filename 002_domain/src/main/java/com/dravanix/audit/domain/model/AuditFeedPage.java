/*
 * Builds a feed page from a read of up to size + 1 events, keeping at most size and recording
 * where the next read resumes.
 */
package com.dravanix.audit.domain.model;

import java.util.List;

/**
 * One page read from the {@link AuditFeed}.
 *
 * <p>{@link #next} is always the position a follow-up read continues from,
 * {@code hasMore} whether the read found more than fits this page.
 */
public record AuditFeedPage(List<AuditEvent> events, AuditFeedPosition next, boolean hasMore) {

    /**
     * Builds the page from a read that was asked for one event more than
     * {@code size}: an extra row shows that something continues.
     *
     * @param from the position the read started from, kept as the cursor when
     *             the slice is empty
     */
    public static AuditFeedPage of(
            List<AuditEvent> read, int size, AuditFeedPosition from) {
        // The extra row alone sets hasMore: with size 500, a read of 501 gives more, and a read of
        // exactly 500 does not.
        boolean more = read.size() > size;
        var kept = List.copyOf(more ? read.subList(0, size) : read);
        // An empty read keeps from as next, so a follow-up read repeats from the same place
        // instead of resetting. Otherwise next is the last kept sequence: kept sequences 5..9 give
        // position 9.
        var position = kept.isEmpty() ? from : AuditFeedPosition.after(kept.getLast());
        return new AuditFeedPage(kept, position, more);
    }
}
