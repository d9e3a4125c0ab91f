/*
 * Deletes searchable audit events older than the retention period. It looks up the first sequence
 * occurring from the cutoff instant and deletes rows before that sequence in batches, at most 20
 * batches per run. Rows left over are handled by later runs.
 */
package com.dravanix.audit.domain.application;

import static com.dravanix.audit.domain.application.AuditOutboxBatches.SIZE;

import com.dravanix.audit.domain.model.AuditRetention;
import com.dravanix.audit.domain.model.AuditSearch;

import java.time.Clock;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.time.StopWatch;
import org.springframework.stereotype.Service;

/**
 * Deletes only events past the configured retention period, by sequence and in batches.
 * A no-op while the period is unset.
 */
@Service
@RequiredArgsConstructor
@Log4j2
public class PurgeExpiredAuditEvents {

    /** Most batches deleted in one run. */
    static final int MAX_BATCHES_PER_RUN = 20;

    private final AuditSearch auditSearch;
    private final AuditRetention retention;
    private final Clock clock;

    public void purge() {
        retention.period().ifPresent(period -> {
            var watch = StopWatch.createStarted();
            var sequence = auditSearch.firstSequenceOccurredFrom(clock.instant().minus(period));
            var deleted = 0L;
            // Caps one run at 20 × 500 = 10,000 deletions; if the last batch is full, the
            // remaining rows wait for the next run.
            for (int i = 0; i < MAX_BATCHES_PER_RUN; i++) {
                var rowsDeleted = auditSearch.deleteBefore(sequence, SIZE);
                deleted += rowsDeleted;
                // A partial batch ends the run early, the same rule AuditOutboxBatches uses, but
                // here with a cap.
                if (rowsDeleted < SIZE) {
                    break;
                }
            }
            // Logs only when something was deleted, so empty runs stay silent.
            if (deleted > 0) {
                log.info("Purged {} audit events before sequence {} in {}", deleted, sequence, watch);
            }
        });
    }
}
