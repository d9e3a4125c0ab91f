/*
 * Turns the clients part of a search into the domain ClientFilter. toClientFilter maps the wire
 * operator one-to-one onto the domain operator and collects the listed clients into a set. Nothing
 * is kept between calls.
 */
package com.dravanix.audit.domain.infrastructure;

import com.dravanix.audit.domain.model.ClientFilter;
import com.dravanix.audit.domain.model.RequestClient;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Wire model for {@code clients}. A system event carries no client, so only {@code IS_NONE_OF}
 * keeps it.
 */
@Schema(
        name = "AuditEventClientFilter",
        description =
                "Matched against the client the actor used; a system event has none, so only IS_NONE_OF keeps it")
@SuppressWarnings("UnusedMethod") // invoked by jackson and the OpenAPI generator
public record AuditEventClientFilter(
        @Schema(requiredMode = RequiredMode.REQUIRED) Operator operator,
        @ArraySchema(
                minItems = 1,
                arraySchema = @Schema(requiredMode = RequiredMode.REQUIRED))
        List<RequestClient> values) {

    /** Drops null values and duplicates; no values give an empty set */
    ClientFilter toClientFilter() {
        // A null list gives an empty set. Null entries are dropped and repeats merge, so two equal
        // clients plus a null become a one-element set. This method does not check the schema's
        // minItems.
        return new ClientFilter(
                toDomain(operator),
                values == null ? Set.of() : values.stream().filter(Objects::nonNull).collect(Collectors.toSet()));
    }

    private static ClientFilter.@Nullable Operator toDomain(@Nullable Operator operator) {
        // A missing operator becomes null instead of failing, which leaves the meaning of an
        // absent operator to ClientFilter. The explicit case null is needed because a switch on a
        // null enum otherwise throws NullPointerException.
        return switch (operator) {
            case null -> null;
            case IS_ANY_OF -> ClientFilter.Operator.IS_ANY_OF;
            case IS_NONE_OF -> ClientFilter.Operator.IS_NONE_OF;
        };
    }

    @Schema(name = "AuditEventClientOperator")
    public enum Operator {
        IS_ANY_OF, IS_NONE_OF
    }
}
