/*
 * Runs an audit search while holding the single read permit, then records an EVENTS_VIEWED event
 * that lists the sequences returned. Before the search, the query passes through occurringWithin
 * with MAX_WINDOW and the clock's current instant.
 */
package com.dravanix.audit.domain.application;

import static com.dravanix.audit.domain.application.InternalAuditColumn.EVENT_SEQUENCES;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.audit.domain.model.AuditEvent;
import com.dravanix.audit.domain.model.AuditEventPage;
import com.dravanix.audit.domain.model.AuditEventQuery;
import com.dravanix.audit.domain.model.AuditEventSlice;
import com.dravanix.audit.domain.model.AuditSearch;

import java.time.Clock;
import java.time.Duration;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Searching is itself audited: every search records the sequences of the events it returned.
 */
@Service
@RequiredArgsConstructor
public class FindAuditEvents {

    /** Longest window a single search may cover. */
    public static final Duration MAX_WINDOW = Duration.ofDays(30);

    private final AuditSearch auditSearch;
    private final AuditReadGuard auditReadGuard;
    private final Audit audit;
    private final Clock clock;

    public AuditEventSlice find(AuditEventQuery query, AuditEventPage page) {
        var windowed = query.occurringWithin(MAX_WINDOW, clock.instant());
        // The permit covers only the search; recording runs after the permit is released.
        var slice = auditReadGuard.withPermit(() -> auditSearch.find(windowed, page));
        // Sequences are stored as strings, and an empty slice records an empty list. If the search
        // throws, AuditReadBusyException included, nothing is recorded.
        audit.record(InternalAuditEventType.EVENTS_VIEWED, AuditDetails.builder()
                .with(EVENT_SEQUENCES,
                        slice.events().stream()
                                .map(AuditEvent::sequence)
                                .map(String::valueOf)
                                .toList())
                .build());
        return slice;
    }
}
