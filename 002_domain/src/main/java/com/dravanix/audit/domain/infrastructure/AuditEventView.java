/*
 * Flattens a domain AuditEvent into the JSON shape of one event. from reads the type, time, actor
 * and details, and helper methods convert the client, the impersonator and nested detail values.
 * Column names become map keys, and LinkedHashMaps keep insertion order throughout. The nested
 * interfaces hold no data and only describe the detail maps in the rendered schema.
 */
package com.dravanix.audit.domain.infrastructure;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.dravanix.audit.domain.model.AuditActor;
import com.dravanix.audit.domain.model.AuditEvent;
import com.dravanix.audit.domain.model.AuditRow;
import com.dravanix.audit.domain.model.RequestClient;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Wire model of one recorded event. The {@code actor} carries the user email or the system name
 * inline.
 *
 * <p>The {@code impersonatorId} is set on user actors in an impersonated session: it is the UUID
 * of the user who acted as the actor.
 */
@Schema(name = "AuditEvent", description = "One recorded audit event")
@SuppressWarnings("UnusedMethod") // invoked by jackson and the OpenAPI generator
public record AuditEventView(
        @Schema(requiredMode = RequiredMode.REQUIRED) UUID id,
        @Schema(requiredMode = RequiredMode.REQUIRED) AuditEventTypeView type,
        @Schema(requiredMode = RequiredMode.REQUIRED, format = "date-time") String occurredAt,
        @Schema(
                requiredMode = RequiredMode.REQUIRED,
                description = "Email of a user, name of a system")
        String actor,
        @Schema(
                requiredMode = RequiredMode.NOT_REQUIRED,
                description = "IP address of the actor; null for system events",
                nullable = true)
        String ipAddress,
        @JsonInclude(NON_NULL)
        @Schema(
                requiredMode = RequiredMode.NOT_REQUIRED,
                description = "Client the actor used; absent for system events")
        RequestClient client,
        @JsonInclude(NON_NULL)
        @Schema(
                requiredMode = RequiredMode.NOT_REQUIRED,
                description =
                        "UUID of the user who acted as the actor in an impersonated session; absent otherwise")
        String impersonatorId,
        @Schema(
                requiredMode = RequiredMode.REQUIRED,
                description = "Detail values by column, in recording order",
                additionalPropertiesSchema = DetailValue.class)
        Map<String, Object> details) {

    public static AuditEventView from(AuditEvent event) {
        // The time is the toString of event.occurredAt().getTime(). client and impersonatorId may
        // be null and are then left out of the JSON. ipAddress has no NON_NULL annotation, so it
        // is written even when null.
        return new AuditEventView(
                event.id(),
                AuditEventTypeView.from(event.type()),
                event.occurredAt().getTime().toString(),
                event.actor().label(),
                event.actor().ipAddress(),
                clientOf(event.actor().client()),
                impersonatorIdOf(event.actor()),
                detailsOf(event));
    }

    static Map<String, Object> detailsOf(AuditEvent event) {
        // The LinkedHashMap keeps the columns in the order details().data() yields them. If two
        // columns share a name, put keeps only the later value.
        var details = new LinkedHashMap<String, Object>();
        event.details().data().forEach((column, value) -> details.put(column.name(), viewOf(value)));
        return details;
    }

    private static @Nullable RequestClient clientOf(@Nullable String client) {
        // Turns the stored client text into a RequestClient. A null client stays null, so the
        // field is omitted from the output.
        return client == null ? null : RequestClient.of(client);
    }

    private static @Nullable String impersonatorIdOf(AuditActor actor) {
        // Only user actors carry an impersonator, and even then the value may be null outside an
        // impersonated session.
        return actor instanceof AuditActor.User user ? user.impersonatorId() : null;
    }

    private static Object viewOf(Object value) {
        // Lists are converted item by item, so a list of rows becomes a list of column-to-value
        // maps. A row's cells are copied as they are, without a further viewOf. Any other value,
        // such as a string, passes through unchanged.
        return switch (value) {
            case List<?> list -> list.stream().map(AuditEventView::viewOf).toList();
            case AuditRow row -> {
                var rowData = new LinkedHashMap<String, Object>();
                row.data().forEach((column, cellValue) -> rowData.put(column.name(), cellValue));
                yield rowData;
            }
            default -> value;
        };
    }

    /** What a detail value can be on the wire, for the rendered schema only */
    @Schema(name = "AuditEventDetailValue", anyOf = {String.class, String[].class, DetailRow[].class})
    interface DetailValue {}

    // Schema-only marker: a row on the wire is a map from column name to a cell value.
    @Schema(
            name = "AuditEventDetailRow",
            description = "One item of a multi-attribute detail, values by column",
            additionalPropertiesSchema = DetailCell.class)
    interface DetailRow {}

    // Schema-only marker for a cell inside a row: either a string or a list of strings.
    @Schema(name = "AuditEventDetailCell", anyOf = {String.class, String[].class})
    interface DetailCell {}
}
