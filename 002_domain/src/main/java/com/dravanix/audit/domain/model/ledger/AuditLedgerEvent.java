/*
 * A stored ledger event: serialized payload plus its hash and hash type.
 */
package com.dravanix.audit.domain.model.ledger;

import java.util.UUID;

public record AuditLedgerEvent(
        UUID id,
        long sequence,
        String payload,
        String hashType,
        String hash
) {
}
