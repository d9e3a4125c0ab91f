/*
 * Maps an AuditActor into a ledger-side sealed hierarchy of user, system and unauthenticated
 * actors, keeping only the identifying fields each kind needs.
 */
package com.dravanix.audit.domain.model.ledger;

import com.dravanix.audit.domain.model.AuditActor;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public sealed interface AuditLedgerActor
        permits AuditLedgerActor.User,
        AuditLedgerActor.System,
        AuditLedgerActor.Unauthenticated {

    static AuditLedgerActor of(AuditActor actor) {
        Objects.requireNonNull(actor);
        // The switch has no default, so it relies on AuditActor covering exactly these three
        // variants; a null actor fails earlier, and an unauthenticated actor carries no fields.
        return switch (actor) {
            case AuditActor.User user -> new User(user.id(), user.impersonatorId());
            case AuditActor.System system -> new System(system.name());
            case AuditActor.Unauthenticated ignored -> new Unauthenticated();
        };
    }

    record User(String id, @Nullable String impersonatorId) implements AuditLedgerActor {}

    record System(String name) implements AuditLedgerActor {}

    record Unauthenticated() implements AuditLedgerActor {}
}
