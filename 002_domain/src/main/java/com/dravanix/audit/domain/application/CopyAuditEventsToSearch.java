/*
 * Copies outbox events into audit search in sequence order and records progress in the SEARCH
 * consumer position. copy first assigns sequences to pending outbox rows in batches. It then
 * copies batches found after the stored position until a batch comes back partial.
 */
package com.dravanix.audit.domain.application;

import static com.dravanix.audit.domain.application.AuditOutboxBatches.SIZE;
import static com.dravanix.audit.domain.application.AuditOutboxBatches.untilBatchIsPartial;
import static com.dravanix.audit.domain.model.AuditOutboxConsumer.SEARCH;

import com.dravanix.audit.domain.model.AuditOutbox;
import com.dravanix.audit.domain.model.AuditOutboxPosition;
import com.dravanix.audit.domain.model.AuditOutboxPositions;
import com.dravanix.audit.domain.model.AuditSearch;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@RequiredArgsConstructor
public class CopyAuditEventsToSearch {

    private final AuditOutbox auditOutbox;
    private final AuditOutboxPositions positions;
    private final AuditSearch auditSearch;
    private final TransactionTemplate transactionTemplate;

    public void copy() {
        // copyBatch selects rows by sequence, so sequences are assigned before any copying starts.
        sequencePending();
        untilBatchIsPartial(this::copyBatch);
    }

    private void sequencePending() {
        untilBatchIsPartial(() -> auditOutbox.assignSequences(SIZE));
    }

    private int copyBatch() {
        // The position advances only after addAll returns, within the same execute call; for
        // example, a batch ending at sequence 1500 moves SEARCH to 1500.
        var copied = transactionTemplate.execute(status -> {
            var position = positions.find(SEARCH);
            var batch = auditOutbox.findAfter(position.sequence(), SIZE);
            if (batch.isEmpty()) {
                return 0;
            }
            auditSearch.addAll(batch);
            positions.advance(SEARCH, new AuditOutboxPosition(batch.getLast().sequence()));
            return batch.size();
        });
        // execute may return null; that counts as an empty batch and ends the loop.
        return copied == null ? 0 : copied;
    }
}
