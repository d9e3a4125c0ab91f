/*
 * Records how far ledger verification has got: whether the chain is intact, plus the block, event
 * sequence and hash last checked.
 */
package com.dravanix.audit.domain.model.ledger;

import org.jspecify.annotations.Nullable;

public record AuditLedgerCheckpoint(
        boolean intact,
        long blockSequence,
        long eventSequence,
        @Nullable String eventHash
) {
    public static AuditLedgerCheckpoint genesis() {
        return new AuditLedgerCheckpoint(true, 0L, 0L, null);
    }

    /**
     * Marks a broken chain with -1 sequences and no hash, unlike genesis, which is intact at 0/0.
     */
    public static AuditLedgerCheckpoint failed() {
        return new AuditLedgerCheckpoint(false, -1L, -1L, null);
    }

    public static AuditLedgerCheckpoint successfulEvent(
            AuditLedgerBlock block,
            AuditLedgerEvent event
    ) {
        return new AuditLedgerCheckpoint(
                true,
                block.blockSequence(),
                event.sequence(),
                event.hash()
        );
    }
}
