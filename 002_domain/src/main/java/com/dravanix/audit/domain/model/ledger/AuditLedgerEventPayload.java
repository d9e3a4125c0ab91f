/*
 * Builds the content of a ledger event from an AuditEvent, linking it to the prior event through
 * previousHash.
 */
package com.dravanix.audit.domain.model.ledger;

import com.dravanix.audit.domain.model.AuditEvent;

import java.util.UUID;

public record AuditLedgerEventPayload(
        UUID id,
        long sequence,
        String type,
        AuditLedgerActor actor,
        long occurredAt,
        long recordedAt,
        AuditLedgerDetails details,
        String previousHash
) {

    /**
     * The type becomes domain.name, e.g. domain "user" and name "login" give "user.login"; both
     * instants become epoch milliseconds, and details keep only sorted column names.
     */
    public static AuditLedgerEventPayload of(AuditEvent event, String previousHash) {
        return new AuditLedgerEventPayload(
                event.id(),
                event.sequence(),
                event.type().domain() + "." + event.type().name(),
                AuditLedgerActor.of(event.actor()),
                event.occurredAt().toEpochMilli(),
                event.recordedAt().toEpochMilli(),
                AuditLedgerDetails.of(event.details()),
                previousHash
        );
    }
}
