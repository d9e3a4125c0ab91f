package com.dravanix.audit.domain.model;

import java.util.List;

/**
 * The store of recorded audit events, ordered by a global sequence.
 */
public interface AuditOutbox {

    /** Records the event. */
    void append(AuditEvent event);

    /**
     * Assigns sequences to unsequenced events.
     *
     * @param limit the most events to sequence in one call
     * @return how many events were sequenced
     */
    int assignSequences(int limit);

    /** Up to {@code limit} sequenced events after the given sequence. */
    List<AuditEvent> findAfter(long sequence, int limit);

    /**
     * Deletes events up to the given sequence.
     *
     * @param limit the most events to delete in one call
     * @return how many events were deleted
     */
    int deleteUpTo(long sequence, int limit);
}
