/*
 * Holds the body of a search request and turns its paging part into a domain AuditEventPage. The
 * filter records stay as they arrive and are converted by their own methods. toPage decodes the
 * cursor, fills in a default size and picks the order, so a malformed cursor fails there with
 * IllegalArgumentException.
 */
package com.dravanix.audit.domain.infrastructure;

import com.dravanix.audit.domain.model.AuditEventOrder;
import com.dravanix.audit.domain.model.AuditEventPage;
import com.dravanix.audit.domain.model.AuditEventQuery;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * Wire model of a search for one page of the audit log. Everything is optional, so {@code {}}
 * is a valid request and returns the newest page of all events.
 */
@Schema(name = "AuditEventSearchRequest")
@SuppressWarnings("UnusedMethod") // invoked by jackson and the OpenAPI generator
public record AuditEventSearchRequest(
        @Schema(
                maxLength = AuditEventQuery.MAX_LENGTH,
                description = "Case-insensitive text matched against type, actor and detail values; blank matches every event")
        @Nullable String query,
        @Schema(description = "Where the page starts, as returned in nextCursor; omit for the first page")
        @Nullable String cursor,
        @Schema(description = "Page size", minimum = "1", maximum = "100", defaultValue = "25")
        @Nullable Integer size,
        @Nullable AuditEventDomainFilter domains,
        @Nullable AuditEventTypeFilter types,
        @Schema(description = "Matched against the shown actor: a user's email or a system's name")
        @Nullable AuditEventTextFilter actor,
        @Nullable AuditEventTextFilter ipAddress,
        @Nullable AuditEventClientFilter clients,
        @Schema(description = "Only events at or after this instant", format = "date-time")
        @Nullable Instant occurredFrom,
        @Schema(description = "Only events before this instant", format = "date-time")
        @Nullable Instant occurredTo,
        @Schema(
                description =
                        "Order of the events by when they occurred; a cursor continues only the order it was returned for",
                defaultValue = "NEWEST_FIRST")
        @Nullable Order order) {

    /**
     * Applied only when size is absent. toPage passes any given size on unchanged, so the 1 to 100
     * range appears only in the schema.
     */
    static final int DEFAULT_SIZE = 25;

    /** A request with a search text, a cursor and a size only. */
    AuditEventSearchRequest(@Nullable String query, @Nullable String cursor, @Nullable Integer size) {
        // Every filter, both time bounds and the order are null. toPage then sorts newest first,
        // so this behaves as a plain text search over all events.
        this(query, cursor, size, null, null, null, null, null, null, null, null);
    }

    /**
     * Lets callers treat a missing query exactly like an empty string.
     */
    String queryOrEmpty() {
        return query == null ? "" : query;
    }

    AuditEventPage toPage() {
        // An omitted cursor means the first page. The decoded time and sequence carry no order of
        // their own, so a cursor only continues correctly when sent with the order it was returned
        // for.
        return new AuditEventPage(cursor == null ? null : AuditEventCursorToken.decode(cursor),
                size == null ? DEFAULT_SIZE : size, toDomain(order));
    }

    private static AuditEventOrder toDomain(@Nullable Order order) {
        // Null and NEWEST_FIRST both give NEWEST_FIRST, so only an explicit OLDEST_FIRST reverses
        // the order.
        return order == Order.OLDEST_FIRST ? AuditEventOrder.OLDEST_FIRST : AuditEventOrder.NEWEST_FIRST;
    }

    @Schema(name = "AuditEventOrder")
    public enum Order {
        NEWEST_FIRST, OLDEST_FIRST
    }
}
