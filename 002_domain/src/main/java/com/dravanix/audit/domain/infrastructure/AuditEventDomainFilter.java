package com.dravanix.audit.domain.infrastructure;

import com.dravanix.audit.domain.model.DomainFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/** Wire model for {@code domains}. */
@Schema(name = "AuditEventDomainFilter")
@SuppressWarnings("UnusedMethod") // invoked by jackson and the OpenAPI generator
public record AuditEventDomainFilter(
        @Schema(requiredMode = RequiredMode.REQUIRED) Operator operator,
        @ArraySchema(
                schema = @Schema(description = "Domain of an event type, e.g. SECUMAILS"),
                minItems = 1,
                arraySchema = @Schema(requiredMode = RequiredMode.REQUIRED))
        List<String> values) {

    DomainFilter toDomainFilter() {
        // Names are passed on as sent, with no change of case. A null list gives an empty set, and
        // null names and repeats are dropped, so a repeated name and a null leave one entry.
        return new DomainFilter(
                toDomain(operator), values == null ? Set.of() : values.stream().filter(Objects::nonNull).collect(Collectors.toSet()));
    }

    private static DomainFilter.@Nullable Operator toDomain(@Nullable Operator operator) {
        // An absent operator maps to null rather than throwing. The explicit case null is what
        // keeps this switch from raising NullPointerException on a missing value.
        return switch (operator) {
            case null -> null;
            case IS_ANY_OF -> DomainFilter.Operator.IS_ANY_OF;
            case IS_NONE_OF -> DomainFilter.Operator.IS_NONE_OF;
        };
    }

    @Schema(name = "AuditEventDomainOperator")
    public enum Operator {
        IS_ANY_OF, IS_NONE_OF
    }
}
