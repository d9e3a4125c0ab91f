/*
 * Keeps the verified ledger checkpoint in one field that is read and replaced under the object's
 * lock.
 */
package com.dravanix.audit.domain.infrastructure.inmemory;

import com.dravanix.audit.domain.model.ledger.AuditLedgerCheckpoint;
import com.dravanix.audit.domain.model.ledger.AuditLedgerProgress;

import org.springframework.stereotype.Repository;

/**
 * In-memory, non-durable {@link AuditLedgerProgress}. The verified checkpoint is held only for the
 * process's lifetime, so it starts from {@link AuditLedgerCheckpoint#genesis()} after every restart.
 */
@Repository
public class InMemoryAuditLedgerProgress implements AuditLedgerProgress {

    /**
     * Read and written only in the synchronized methods, which makes a write visible to readers on
     * other threads.
     */
    private AuditLedgerCheckpoint checkpoint = AuditLedgerCheckpoint.genesis();

    @Override
    public synchronized AuditLedgerCheckpoint findVerifiedCheckpoint() {
        return checkpoint;
    }

    @Override
    public synchronized void updateVerifiedCheckpoint(AuditLedgerCheckpoint checkpoint) {
        // Replaces the checkpoint as given, with no check that it is newer than the current one.
        this.checkpoint = checkpoint;
    }
}
