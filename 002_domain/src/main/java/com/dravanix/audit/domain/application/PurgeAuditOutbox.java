/*
 * Deletes outbox rows that every running consumer has passed. It finds the lowest stored position
 * among SEARCH and, when the ledger flag is on, LEDGER. It then deletes up to that sequence in
 * batches of SIZE.
 */
package com.dravanix.audit.domain.application;

import static com.dravanix.audit.domain.application.AuditOutboxBatches.SIZE;
import static com.dravanix.audit.domain.application.AuditOutboxBatches.untilBatchIsPartial;
import static com.dravanix.audit.domain.model.AuditOutboxConsumer.LEDGER;
import static com.dravanix.audit.domain.model.AuditOutboxConsumer.SEARCH;

import com.dravanix.audit.domain.model.AuditOutbox;
import com.dravanix.audit.domain.model.AuditOutboxConsumer;
import com.dravanix.audit.domain.model.AuditOutboxPositions;

import java.util.EnumSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Deletes drained outbox rows. A row goes only once the slowest running consumer is past it; the
 * ledger counts as running only while its release flag is on.
 */
@Service
@RequiredArgsConstructor
public class PurgeAuditOutbox {

    private final AuditOutbox auditOutbox;
    private final AuditOutboxPositions positions;
    private final AuditReleaseFlags releaseFlags;

    public void purge() {
        // Taking the minimum keeps rows the slowest consumer still needs: with SEARCH at 900 and
        // LEDGER at 400, deletion stops at 400. orElseThrow cannot fire, because running() always
        // contains SEARCH.
        var lowestSequence = running().stream()
                .mapToLong(consumer -> positions.find(consumer).sequence())
                .min()
                .orElseThrow();
        untilBatchIsPartial(() -> auditOutbox.deleteUpTo(lowestSequence, SIZE));
    }

    private Set<AuditOutboxConsumer> running() {
        var consumers = EnumSet.of(SEARCH);
        if (releaseFlags.isLedgerEnabled()) {
            consumers.add(LEDGER);
        }
        return consumers;
    }
}
