/*
 * Carries the types part of a search as qualified type names. toTypeFilter needs
 * KnownAuditEventTypes to turn those names into domain types and keeps the matching operator
 * alongside them.
 */
package com.dravanix.audit.domain.infrastructure;

import com.dravanix.audit.domain.application.KnownAuditEventTypes;
import com.dravanix.audit.domain.model.TypeFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Wire model for {@code types}; the values are turned into domain types by the known event
 * types.
 */
@Schema(name = "AuditEventTypeFilter")
@SuppressWarnings("UnusedMethod") // invoked by jackson and the OpenAPI generator
public record AuditEventTypeFilter(
        @Schema(requiredMode = RequiredMode.REQUIRED) Operator operator,
        @ArraySchema(
                schema = @Schema(description = AuditEventTypeView.TYPE_NAME_DESCRIPTION),
                minItems = 1,
                arraySchema = @Schema(requiredMode = RequiredMode.REQUIRED))
        List<String> values) {

    TypeFilter toTypeFilter(KnownAuditEventTypes knownAuditEventTypes) {
        return new TypeFilter(
                toDomain(operator), values == null ? Set.of() : knownAuditEventTypes.toDomain(values));
    }

    private static TypeFilter.@Nullable Operator toDomain(@Nullable Operator operator) {
        // A null operator yields null, as in the other filters. The explicit case null avoids the
        // NullPointerException a switch would otherwise throw.
        return switch (operator) {
            case null -> null;
            case IS_ANY_OF -> TypeFilter.Operator.IS_ANY_OF;
            case IS_NONE_OF -> TypeFilter.Operator.IS_NONE_OF;
        };
    }

    @Schema(name = "AuditEventTypeOperator")
    public enum Operator {
        IS_ANY_OF, IS_NONE_OF
    }
}
