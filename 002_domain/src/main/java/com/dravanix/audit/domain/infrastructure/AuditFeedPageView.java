/*
 * Wraps one page of the audit feed for the SIEM, mapping each event with the source name and
 * encoding the next position as the cursor to store.
 */
package com.dravanix.audit.domain.infrastructure;

import com.dravanix.audit.domain.model.AuditFeedPage;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "AuditFeedPage", description = "One page of the audit feed, in sequence order")
public record AuditFeedPageView(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Version of the event schema") int schemaVersion,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<AuditFeedEventView> events,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                description = "Opaque position to read on from. Always present: on an empty page it is where reading started, the given cursor or the later position from moved it to, so a reader that stores it never starts over.") String nextCursor,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                description = "Whether more events can be read right away from nextCursor") boolean hasMore
) {

    /**
     * Sent in every page so a consumer can detect when the event format changes.
     */
    static final int SCHEMA_VERSION = 1;

    /**
     * page.next() is always encoded, so nextCursor is present even when events is empty.
     */
    public static AuditFeedPageView from(final AuditFeedPage page, final String source) {
        return new AuditFeedPageView(SCHEMA_VERSION,
                page.events().stream()
                        .map(event -> AuditFeedEventView.from(event, source))
                        .toList(),
                AuditFeedCursorToken.encode(page.next()),
                page.hasMore());
    }
}
