/*
 * J3, J6 and J7: the schedules copy the outbox into search, purge the outbox behind its running
 * consumers, and purge search events past the retention.
 */
package com.dravanix.audit.domain.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.audit.domain.infrastructure.TestEventCatalog.TestColumn;
import com.dravanix.audit.domain.infrastructure.TestEventCatalog.TestEvent;
import com.dravanix.audit.domain.model.AuditActor;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.audit.domain.model.AuditEvent;
import com.dravanix.audit.domain.model.AuditSearch;
import com.dravanix.domain.commons.model.UniformPreciseTime;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The schedules are called directly here, and their results are checked with SQL on the outbox,
 * position and search tables.
 */
class OutboxSchedulesTest extends AuditServerTest {

    @Autowired
    PurgeExpiredAuditEventsSchedule purgeExpiredSchedule;
    @Autowired
    AuditSearch auditSearch;

    @Test
    void copiesSequencedOutboxEventsToSearchWithTheirDetails() {
        // withRows turns each file name into its own row holding FILE_NAME, and the stored JSON
        // nests those rows as arrays of column-value pairs under FILES.
        audit.record(TestEvent.THING_DONE, AuditDetails.builder()
                .withRows(TestColumn.FILES, List.of("a.pdf", "b.pdf"), (name, row) -> row.with(TestColumn.FILE_NAME, name))
                .build());
        audit.record(TestEvent.THING_UNDONE, AuditDetails.builder().with(TestColumn.REASON, List.of("x", "y")).build());

        // The copy gives the events sequences 1 and 2 in the order they were recorded, stamps
        // RECORDED_AT on every outbox row and moves the SEARCH position to 2.
        outboxSchedule.copyToSearch();

        assertThat(jdbc.queryForList("SELECT CONCAT(SEQUENCE, ' ', TYPE_NAME, ' ', DETAILS) FROM AUDIT_EVENT ORDER BY SEQUENCE",
                String.class)).containsExactly(
                "1 THING_DONE [[\"FILES\",[[[\"FILE_NAME\",\"a.pdf\"]],[[\"FILE_NAME\",\"b.pdf\"]]]]]",
                "2 THING_UNDONE [[\"REASON\",[\"x\",\"y\"]]]");
        assertThat(count("AUDIT_OUTBOX", "SEQUENCE IS NULL OR RECORDED_AT IS NULL")).isZero();
        assertThat(jdbc.queryForObject("SELECT SEQUENCE FROM AUDIT_OUTBOX_POSITION WHERE CONSUMER = 'SEARCH'", Long.class))
                .isEqualTo(2);

        // The next copy continues after the stored position and adds only sequence 3.
        audit.record(TestEvent.THING_DONE, AuditDetails.none());
        outboxSchedule.copyToSearch();
        assertThat(jdbc.queryForList("SELECT SEQUENCE FROM AUDIT_EVENT ORDER BY SEQUENCE", Long.class)).containsExactly(1L, 2L, 3L);
    }

    @Test
    void purgesOnlyOutboxRowsEveryRunningConsumerHasPassedAndKeepsTheNewest() {
        // Sequences 1 to 3 are copied to search, while the later THING_UNDONE remains without a
        // sequence.
        for (int i = 0; i < 3; i++) {
            audit.record(TestEvent.THING_DONE, AuditDetails.none());
        }
        outboxSchedule.copyToSearch();
        audit.record(TestEvent.THING_UNDONE, AuditDetails.none());

        // The ledger consumer runs and has passed nothing yet
        outboxSchedule.purge();
        // All four rows remain, because the ledger consumer's position is still behind all of
        // them.
        assertThat(count("AUDIT_OUTBOX", "TRUE")).isEqualTo(4);

        set("dravanix.releaseFlags.audit.ledger.enabled", "false");
        outboxSchedule.purge();
        assertThat(jdbc.queryForList("SELECT CONCAT(COALESCE(SEQUENCE, '-'), ' ', TYPE_NAME) FROM AUDIT_OUTBOX ORDER BY ID",
                String.class)).containsExactly("3 THING_DONE", "- THING_UNDONE");
    }

    @Test
    void purgesSearchEventsOlderThanTheRetentionOnly() {
        var now = Instant.now();
        // Three events 400, 366 and 364 days old are added straight to the search, bypassing the
        // outbox.
        auditSearch.addAll(List.of(event(1, now.minus(Duration.ofDays(400))), event(2, now.minus(Duration.ofDays(366))),
                event(3, now.minus(Duration.ofDays(364)))));

        set("dravanix.audit.retention.days", "not a number");
        purgeExpiredSchedule.purge();
        assertThat(count("AUDIT_EVENT", "TRUE")).isEqualTo(3);

        set("dravanix.audit.retention.days", "365");
        // With 365 days, the events 400 and 366 days old go and the one 364 days old stays.
        purgeExpiredSchedule.purge();
        assertThat(jdbc.queryForList("SELECT SEQUENCE FROM AUDIT_EVENT", Long.class)).containsExactly(3L);
    }

    private static AuditEvent event(long sequence, Instant occurredAt) {
        // A search event with a system actor whose occurrence and recording times are the same
        // instant.
        return new AuditEvent(UUID.randomUUID(), sequence, TestEvent.THING_DONE, new AuditActor.System("test"),
                UniformPreciseTime.from(occurredAt), UniformPreciseTime.from(occurredAt), AuditDetails.none());
    }
}
