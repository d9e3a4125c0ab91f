/*
 * Stores ledger blocks, appending only absent ones and finding them by sequence.
 */
package com.dravanix.audit.domain.model.ledger;

import java.util.Optional;

public interface AuditLedgerEvents {

    boolean appendIfAbsent(AuditLedgerBlock block);

    Optional<AuditLedgerBlock> find(long blockSequence);
}
