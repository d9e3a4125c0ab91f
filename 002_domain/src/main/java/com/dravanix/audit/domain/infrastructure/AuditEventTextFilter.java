/*
 * Carries a case-insensitive match on the actor or IP address. toTextMatch turns it into a domain
 * TextMatch that keeps the operator and the values.
 */
package com.dravanix.audit.domain.infrastructure;

import com.dravanix.audit.domain.model.AuditEventQuery;
import com.dravanix.audit.domain.model.TextMatch;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Wire model for {@code actor} and {@code ipAddress}. */
@Schema(name = "AuditEventTextFilter", description = "Case-insensitive match on one shown text against any of the values")
@SuppressWarnings("UnusedMethod") // invoked by jackson and the OpenAPI generator
public record AuditEventTextFilter(
        @Schema(requiredMode = RequiredMode.REQUIRED) Operator operator,
        @ArraySchema(
                schema = @Schema(maxLength = AuditEventQuery.MAX_LENGTH),
                minItems = 1,
                maxItems = TextMatch.MAX_VALUES,
                arraySchema = @Schema(requiredMode = RequiredMode.REQUIRED))
        List<String> values) {

    TextMatch toTextMatch() {
        // Unlike the set-based filters, the list goes on exactly as sent. A null list, null
        // entries and repeats are not removed here, and applying CONTAINS or IS is left to
        // TextMatch.
        return new TextMatch(toDomain(operator), values);
    }

    private static TextMatch.@Nullable Operator toDomain(@Nullable Operator operator) {
        // A missing operator becomes null. The case null branch keeps this switch from throwing
        // when the operator field was omitted.
        return switch (operator) {
            case null -> null;
            case CONTAINS -> TextMatch.Operator.CONTAINS;
            case IS -> TextMatch.Operator.IS;
        };
    }

    @Schema(name = "AuditEventTextOperator")
    public enum Operator {
        CONTAINS, IS
    }
}
