package com.dravanix.audit.domain.model;

import java.time.Instant;
import java.util.List;

/**
 * The search store that serves filtered, paged audit events.
 */
public interface AuditSearch {

    /** Indexes the events. */
    void addAll(List<AuditEvent> events);

    /** The events matching the query in the given order, one page at a time. */
    AuditEventSlice find(AuditEventQuery query, AuditEventPage page);

    /** The sequence of the first event occurring from {@code floor} on. */
    long firstSequenceOccurredFrom(Instant floor);

    /**
     * Deletes the events before the sequence.
     *
     * @param limit most documents to delete in one call
     * @return how many documents were deleted
     */
    int deleteBefore(long sequence, int limit);

}
