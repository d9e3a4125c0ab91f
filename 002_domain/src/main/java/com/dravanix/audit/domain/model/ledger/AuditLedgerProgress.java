/*
 * Reads and saves the checkpoint that ledger verification has reached.
 */
package com.dravanix.audit.domain.model.ledger;

public interface AuditLedgerProgress {

    AuditLedgerCheckpoint findVerifiedCheckpoint();

    void updateVerifiedCheckpoint(AuditLedgerCheckpoint checkpoint);
}
