/*
 * Shapes one audit event for the SIEM feed, flattening its type and its actor into plain records
 * and stamping the instance's source name on it. Details are built by the same helper as the
 * search view, so both APIs show them alike. AuditFeedPageView calls from once per event of a
 * page.
 */
package com.dravanix.audit.domain.infrastructure;

import com.dravanix.audit.domain.model.AuditActor;
import com.dravanix.audit.domain.model.AuditEvent;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;
import java.util.UUID;

@Schema(name = "AuditFeedEvent", description = "One recorded audit event, for a SIEM")
public record AuditFeedEventView(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Gap-free and increasing in the order the events were committed") long sequence,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Type type,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, format = "date-time") String occurredAt,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, format = "date-time",
                description = "When the event got its sequence. Unlike occurredAt, it never decreases as the sequence grows, and from and to select by it") String recordedAt,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Actor actor,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                description = "Detail values by column, in recording order",
                additionalPropertiesSchema = AuditEventView.DetailValue.class) Map<String, Object> details,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                description = "The name this instance sends its records under, as in syslog forwarding") String source
) {

    /**
     * Timestamps are rendered via toString on the value getTime returns. A null recordedAt on the
     * event is passed through as null rather than causing a failure.
     */
    public static AuditFeedEventView from(final AuditEvent event, final String source) {
        return new AuditFeedEventView(event.id(),
                event.sequence(),
                new Type(event.type().domain(), event.type().name(), event.type().qualifiedName()),
                event.occurredAt().getTime().toString(),
                event.recordedAt() != null ? event.recordedAt().getTime().toString() : null,
                Actor.from(event.actor()),
                AuditEventView.detailsOf(event),
                source);
    }

    /**
     * Copies domain, name and qualifiedName separately, so a consumer can filter on any of them
     * without parsing the qualified name.
     */
    @Schema(name = "AuditFeedEventType")
    public record Type(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String domain,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = AuditEventTypeView.TYPE_NAME_DESCRIPTION) String qualifiedName
    ) {
    }

    /**
     * One flat shape for all three actor kinds; fields a kind does not have are null, and kind
     * tells the consumer which fields to expect.
     */
    @Schema(name = "AuditFeedActor")
    public record Actor(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"USER", "UNAUTHENTICATED", "SYSTEM"}) String kind,
            @Schema(requiredMode = Schema.RequiredMode.NOT_REQUIRED, nullable = true,
                    description = "UUID of a user") String id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Email of a user, name of a system, or unauthenticated") String label,
            @Schema(requiredMode = Schema.RequiredMode.NOT_REQUIRED, nullable = true) String ipAddress,
            @Schema(requiredMode = Schema.RequiredMode.NOT_REQUIRED, nullable = true) String userAgent,
            @Schema(requiredMode = Schema.RequiredMode.NOT_REQUIRED, nullable = true,
                    description = "The client the request came from, e.g. WEB or OUTLOOK_ADDIN") String client,
            @Schema(requiredMode = Schema.RequiredMode.NOT_REQUIRED, nullable = true,
                    description = "UUID of the user who acted as this one in an impersonated session") String impersonatorId
    ) {

        // The switch has no default branch, so it compiles only while these three cases cover
        // every AuditActor; a new actor kind must be mapped here.
        static Actor from(final AuditActor actor) {
            return switch (actor) {
                case AuditActor.User user -> new Actor("USER",
                        user.id(), user.label(), user.ipAddress(), user.userAgent(), user.client(), user.impersonatorId());
                // An unauthenticated actor keeps its network details but has no user id and no
                // impersonator.
                case AuditActor.Unauthenticated unauthenticated -> new Actor("UNAUTHENTICATED",
                        null, unauthenticated.label(), unauthenticated.ipAddress(), unauthenticated.userAgent(),
                        unauthenticated.client(), null);
                // A system actor carries only its label; every request-related field is null.
                case AuditActor.System system -> new Actor("SYSTEM",
                        null, system.label(), null, null, null, null);
            };
        }
    }
}
