/*
 * Serves one page of the audit feed, optionally limited to a window of recording times. read
 * rejects an empty or inverted window and then does all feed access inside
 * auditReadGuard.withPermit. Inside the permit, startOf picks the position to read after, the feed
 * is asked for one event more than the page size, and events at or after the window end are
 * dropped. AuditFeedPage.of then gets what is left, the page size and the start position.
 */
package com.dravanix.audit.domain.application;

import com.dravanix.audit.domain.model.AuditFeed;
import com.dravanix.audit.domain.model.AuditFeedPage;
import com.dravanix.audit.domain.model.AuditFeedPageSize;
import com.dravanix.audit.domain.model.AuditFeedPosition;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class ReadAuditFeed {

    private final AuditFeed auditFeed;
    private final AuditReadGuard auditReadGuard;

    /**
     * A page of the audit feed, read while holding a permit of the {@link AuditReadGuard}.
     * Events recorded at or after {@code recordedBefore} are cut off.
     */
    public AuditFeedPage read(
            @Nullable AuditFeedPosition after,
            @Nullable Instant recordedFrom,
            @Nullable Instant recordedBefore,
            AuditFeedPageSize size
    ) {
        // The check runs only when both bounds are given; equal instants count as an empty window,
        // so a window from 10:00 to 10:00 throws.
        if (recordedFrom != null && recordedBefore != null && !recordedBefore.isAfter(recordedFrom)) {
            throw new IllegalArgumentException("the end of the window must be after its start");
        }
        return auditReadGuard.withPermit(() -> {
                    final var start = startOf(after, recordedFrom);
                    // Fetches size + 1 events, e.g. 51 for a page size of 50, while the page is
                    // built with the plain size, so AuditFeedPage.of receives one event beyond the
                    // limit.
                    final var events = auditFeed.readAfter(start, size.value() + 1);
                    // takeWhile stops at the first event not strictly before recordedBefore and
                    // discards it along with every event after it.
                    return AuditFeedPage.of(
                            recordedBefore == null
                                    ? events
                                    : events.stream().takeWhile(event -> event.recordedAt().getTime().isBefore(recordedBefore)).toList(),
                            size.value(),
                            start
                    );
                }
        );
    }

    private AuditFeedPosition startOf(@Nullable AuditFeedPosition after, @Nullable Instant recordedFrom) {
        final var position = after == null ? AuditFeedPosition.START : after;

        if (recordedFrom == null) {
            return position;
        }

        // Starts from the later of the given cursor and the last position recorded
        // before the window start.
        final var positionBeforeWindow = auditFeed.positionBefore(recordedFrom);
        // A tie keeps the cursor; with a cursor at 10 and the last position before the window at
        // 25, reading starts after 25.
        return positionBeforeWindow.sequence() > position.sequence() ? positionBeforeWindow : position;
    }
}
