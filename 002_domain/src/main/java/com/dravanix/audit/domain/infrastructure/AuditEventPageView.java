/*
 * Builds the response for one page from a domain AuditEventSlice. Each event becomes an
 * AuditEventView, and the slice's next cursor becomes an opaque token.
 */
package com.dravanix.audit.domain.infrastructure;

import com.dravanix.audit.domain.model.AuditEventCursor;
import com.dravanix.audit.domain.model.AuditEventSlice;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Wire model of one page. {@link #nextCursor()} is what a caller sends to fetch the next page.
 */
@Schema(name = "AuditEventPage", description = "One page of the matching audit events, in the requested order")
@SuppressWarnings("UnusedMethod") // invoked by jackson and the OpenAPI generator
public record AuditEventPageView(
        @Schema(requiredMode = RequiredMode.REQUIRED) List<AuditEventView> items,
        @Schema(description = "Send as cursor to get the next page; none on the last page")
        @Nullable String nextCursor) {

    public static AuditEventPageView from(AuditEventSlice slice) {
        // A null next cursor marks the last page and leaves nextCursor null. Otherwise the token
        // is what AuditEventSearchRequest.toPage decodes on the following request. Events keep the
        // order of slice.events().
        AuditEventCursor next = slice.next();
        return new AuditEventPageView(
                slice.events().stream().map(AuditEventView::from).toList(),
                next == null ? null : AuditEventCursorToken.encode(next));
    }
}
