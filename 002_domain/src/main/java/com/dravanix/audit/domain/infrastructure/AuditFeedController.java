/*
 * Serves the SIEM's polling feed, which returns the audit events in sequence order one page at a
 * time. The cursor and the from, to and limit parameters are parsed into a position, a window and
 * a page size and passed to ReadAuditFeed. The resulting page is rendered with the configured
 * source name, and its nextCursor is what the SIEM sends back on the next poll. Parse failures
 * become 400, a concurrent read becomes 503, and data-access failures become 500 through the
 * handler at the end.
 */
package com.dravanix.audit.domain.infrastructure;

import com.dravanix.audit.domain.application.AuditReadBusyException;
import com.dravanix.audit.domain.application.ReadAuditFeed;
import com.dravanix.audit.domain.infrastructure.siem.SiemPaths;
import com.dravanix.audit.domain.infrastructure.siem.SiemTokenAuthenticationFilter;
import com.dravanix.audit.domain.model.AuditFeedPageSize;
import com.dravanix.audit.domain.model.SiemSettings;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Instant;
import java.time.format.DateTimeParseException;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** The SIEM's view of the audit log, in the order the events were committed. Authenticated by the static
 token configured for the export. */
@Tag(name = "SIEM", description = "Pulling the audit log into a SIEM")
@RestController
@RequiredArgsConstructor
@Log4j2
public class AuditFeedController {

    /**
     * Performs the read and may throw AuditReadBusyException when another audit read is running.
     */
    private final ReadAuditFeed readAuditFeed;
    /**
     * Only its sourceName is used here, and that name is stamped on every event of the page.
     */
    private final SiemSettings siemSettings;

    @Operation(operationId = "readAuditFeed",
            summary = "Read the audit events in the order they were committed (paginated)",
            description = "For a SIEM that polls: store nextCursor and pass it back on the next poll."
                    + " Events are returned in sequence order, so none committed later can be skipped."
                    + " Authenticated by the static token configured for the SIEM export, sent as a bearer token.",
            security = @SecurityRequirement(name = SiemTokenAuthenticationFilter.OPENAPI_SECURITY_SCHEME))
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "One page of audit events"),
            @ApiResponse(responseCode = "400", content = @Content, description = "cursor, limit, from or to is invalid, or to is not after from"),
            @ApiResponse(responseCode = "401", content = @Content, description = "The bearer token is missing or wrong"),
            @ApiResponse(responseCode = "404", content = @Content, description = "The SIEM export is not configured"),
            @ApiResponse(responseCode = "500", content = @Content, description = "The SIEM configuration cannot be read; retry"),
            @ApiResponse(responseCode = "503", content = @Content, description = "Another audit read is still running; retry")
    })
    @GetMapping(path = SiemPaths.AUDIT_EVENTS_PATH, produces = "application/json")
    @PreAuthorize("hasAuthority('SIEM_FEED')")
    public ResponseEntity<AuditFeedPageView> read(
            @Parameter(description = "nextCursor of the previous page; omit on the first poll")
            @RequestParam(required = false) String cursor,
            @Parameter(description = "Events per page, 1 to 1000, default 500")
            @RequestParam(required = false) Integer limit,
            @Parameter(description = "ISO-8601 date-time starting the window, inclusive, also when a cursor is given,"
                    + " compared with recordedAt: events recorded before it are skipped even after an older cursor,"
                    + " and an invalid one is ignored. Without from and cursor, reading starts at the oldest event."
                    + " Without an offset it is read as UTC.")
            @RequestParam(required = false) String from,
            @Parameter(description = "ISO-8601 date-time ending the window, exclusive, also when a cursor is given,"
                    + " compared with recordedAt. Must be after from. recordedAt never decreases along the sequence,"
                    + " so consecutive windows neither overlap nor leave gaps. Without an offset it is read as UTC.")
            @RequestParam(required = false) String to) {
        // A blank or whitespace-only cursor counts as no cursor, so it starts a first poll instead
        // of failing to decode.
        final var hasCursor = StringUtils.hasText(cursor);
        try {
            // Without a cursor, a malformed from throws DateTimeParseException and becomes 400. A
            // malformed to is rejected whether or not a cursor is given, and a null limit is left
            // for AuditFeedPageSize.of to handle.
            final var page = readAuditFeed.read(
                    hasCursor ? AuditFeedCursorToken.decode(cursor) : null,
                    // With a cursor an invalid from is ignored instead of rejected
                    hasCursor ? parsedOrNull(from) : parsed(from),
                    StringUtils.hasText(to) ? AuditFeedQueryInstant.parse(to) : null,
                    AuditFeedPageSize.of(limit));
            // The page is mapped only after the read has succeeded, so a failed read never
            // produces a partial body.
            return ResponseEntity.ok(AuditFeedPageView.from(page, siemSettings.sourceName()));
        } catch (IllegalArgumentException | DateTimeParseException e) {
            return ResponseEntity.badRequest().build();
        } catch (AuditReadBusyException e) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
        }
    }

    /**
     * Blank or null text gives null, meaning no lower bound, while non-blank text that does not
     * parse propagates DateTimeParseException.
     */
    private static @Nullable Instant parsed(@Nullable String text) {
        return StringUtils.hasText(text) ? AuditFeedQueryInstant.parse(text) : null;
    }

    // A malformed date-time yields null instead of an error
    private static @Nullable Instant parsedOrNull(@Nullable String text) {
        // Only parse errors are swallowed; blank input already yields null through parsed.
        try {
            return parsed(text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Applies to this controller's handlers: any DataAccessException that escapes read is logged
     * with its stack trace and answered with an empty 500.
     */
    @ExceptionHandler(DataAccessException.class)
    public ResponseEntity<Void> readFailed(DataAccessException exception) {
        log.error("Reading the audit feed for the SIEM failed", exception);
        return ResponseEntity.internalServerError().build();
    }
}
