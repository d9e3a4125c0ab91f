/*
 * Shows one domain AuditEventType on the wire as its qualified name together with its domain and
 * name parts.
 */
package com.dravanix.audit.domain.infrastructure;

import com.dravanix.audit.domain.model.AuditEventType;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

/** Wire model of one event type a domain has registered */
@Schema(name = "AuditEventType", description = "An event type a domain has registered")
@SuppressWarnings("UnusedMethod") // invoked by jackson and the OpenAPI generator
public record AuditEventTypeView(
        @Schema(requiredMode = RequiredMode.REQUIRED, description = TYPE_NAME_DESCRIPTION)
        String qualifiedName,
        @Schema(requiredMode = RequiredMode.REQUIRED, example = "SECUMAILS") String domain,
        @Schema(requiredMode = RequiredMode.REQUIRED, example = "DELIVERY_SENT") String name) {

    /**
     * Shared with AuditEventTypeFilter, so requests and responses describe a type name with the
     * same text.
     */
    static final String TYPE_NAME_DESCRIPTION =
            "Domain and event type, e.g. SECUMAILS.DELIVERY_SENT; the known ones are listed by GET /api/2/audit/events/types";

    public static AuditEventTypeView from(AuditEventType type) {
        // Copies the three parts as the domain type reports them. qualifiedName is taken from
        // type.qualifiedName() rather than built here from domain and name.
        return new AuditEventTypeView(type.qualifiedName(), type.domain(), type.name());
    }
}
