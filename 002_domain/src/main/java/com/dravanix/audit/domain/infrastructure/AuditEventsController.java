/*
 * Serves the auditors' search over the audit log and the list of event types a type filter may
 * name, both hidden behind one release flag. A search request is turned into a query and a page,
 * handed to FindAuditEvents, and the result is wrapped in a view. Invalid input becomes 400, a
 * busy read becomes 503, and a disabled flag becomes 404 before anything else is looked at.
 */
package com.dravanix.audit.domain.infrastructure;

import com.dravanix.audit.domain.application.AuditReadBusyException;
import com.dravanix.audit.domain.application.AuditReleaseFlags;
import com.dravanix.audit.domain.application.FindAuditEvents;
import com.dravanix.audit.domain.application.KnownAuditEventTypes;
import com.dravanix.audit.domain.model.AuditEventPage;
import com.dravanix.audit.domain.model.AuditEventQuery;
import com.dravanix.audit.domain.model.TimeRange;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Audit events", description = "Searching the tenant's audit log")
@RestController
@RequestMapping("/api/2/audit/events")
@RequiredArgsConstructor
public class AuditEventsController {

    /**
     * Runs the search itself and may refuse with AuditReadBusyException while another read is in
     * progress.
     */
    private final FindAuditEvents findAuditEvents;
    /**
     * Used twice: toQuery resolves type filters against it, and eventTypes lists its entries.
     */
    private final KnownAuditEventTypes knownAuditEventTypes;
    /**
     * Checked on every call rather than once at startup, so the flag takes effect on the next
     * request.
     */
    private final AuditReleaseFlags releaseFlags;

    @Operation(summary = "Search the audit events (paginated)",
            description = "Returns one page of the audit events matching the query, newest first unless the request orders them oldest first."
                    + " A POST so the search term stays out of URLs and access logs.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "One page of matching audit events"),
            @ApiResponse(responseCode = "400", content = @Content,
                    description = "query, cursor, size or a filter is invalid, or a type filter names an unknown type"),
            @ApiResponse(responseCode = "403", content = @Content, description = "The caller is not an auditor"),
            @ApiResponse(responseCode = "404", content = @Content, description = "The audit search is not enabled"),
            @ApiResponse(responseCode = "503", content = @Content, description = "Another audit search is still running")
    })
    @PostMapping(path = "/search", consumes = "application/json", produces = "application/json")
    @PreAuthorize("hasAuthority('ROLE_AUDITOR')")
    public ResponseEntity<AuditEventPageView> search(@RequestBody AuditEventSearchRequest request) {
        // Checked before the request is converted, so a disabled search answers 404 even for an
        // invalid filter, cursor or size, and reveals nothing about validation.
        if (!releaseFlags.isSearchEnabled()) {
            return ResponseEntity.notFound().build();
        }

        AuditEventQuery query;
        AuditEventPage page;
        // Only building the query and the page is wrapped here, so an IllegalArgumentException
        // thrown by any filter conversion or by toPage becomes 400 without the search ever
        // running.
        try {
            query = toQuery(request);
            page = request.toPage();
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().build();
        }

        // A separate try keeps the two failure kinds apart: only AuditReadBusyException maps to
        // 503, and an IllegalArgumentException thrown inside find is not turned into 400 here.
        try {
            return ResponseEntity.ok(AuditEventPageView.from(findAuditEvents.find(query, page)));
        } catch (AuditReadBusyException e) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
        }
    }

    @Operation(summary = "List the audit event types",
            description = "Every event type the domains have registered, sorted by qualified name. These are the values a type filter accepts.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "The registered event types"),
            @ApiResponse(responseCode = "403", content = @Content, description = "The caller is not an auditor"),
            @ApiResponse(responseCode = "404", content = @Content, description = "The audit search is not enabled")
    })
    @GetMapping(path = "/types", produces = "application/json")
    @PreAuthorize("hasAuthority('ROLE_AUDITOR')")
    public ResponseEntity<List<AuditEventTypeView>> eventTypes() {
        // Same gate as search, so the type list is hidden whenever the search is.
        if (!releaseFlags.isSearchEnabled()) {
            return ResponseEntity.notFound().build();
        }

        // The order comes from sortedByQualifiedName and is passed through unchanged.
        return ResponseEntity.ok(knownAuditEventTypes.sortedByQualifiedName().stream()
                .map(AuditEventTypeView::from)
                .toList());
    }

    /**
     * Each optional part of the request becomes null when absent, so the query gets null for "no
     * filter" rather than an empty filter.
     */
    private AuditEventQuery toQuery(AuditEventSearchRequest request) {
        // The range is null only when both bounds are missing; with just occurredFrom set, for
        // example, a TimeRange with a null upper end is built and passed on.
        final var range = request.occurredFrom() == null && request.occurredTo() == null
                ? null
                : new TimeRange(request.occurredFrom(), request.occurredTo());
        // The free-text term goes through queryOrEmpty, so unlike the filters it is never null.
        return new AuditEventQuery(
                request.queryOrEmpty(),
                request.domains() == null ? null : request.domains().toDomainFilter(),
                request.types() == null ? null : request.types().toTypeFilter(knownAuditEventTypes),
                request.actor() == null ? null : request.actor().toTextMatch(),
                request.ipAddress() == null ? null : request.ipAddress().toTextMatch(),
                request.clients() == null ? null : request.clients().toClientFilter(),
                range);
    }
}
