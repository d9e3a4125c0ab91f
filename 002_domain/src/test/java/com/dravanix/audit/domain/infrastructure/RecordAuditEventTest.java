/*
 * J1 and J2: recording through Audit puts rows into AUDIT_OUTBOX with the resolved actor.
 */
package com.dravanix.audit.domain.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.dravanix.audit.AuditedProcess;
import com.dravanix.audit.domain.infrastructure.TestEventCatalog.TestColumn;
import com.dravanix.audit.domain.infrastructure.TestEventCatalog.TestEvent;
import com.dravanix.audit.domain.model.AuditChanges;
import com.dravanix.audit.domain.model.AuditDetails;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs the recording calls against the started server and reads AUDIT_OUTBOX back over JDBC. It
 * checks which rows survive a rollback, that the release flag silences all three recording calls,
 * and which actor each row names. The audit, jdbc, count and set members are inherited from
 * AuditServerTest.
 */
class RecordAuditEventTest extends AuditServerTest {

    /**
     * Shared by the tests; its stored form is the long expected string in the first test, where
     * each column is a [name, value] pair and the changes are a list of rows made of such pairs.
     */
    private static final AuditDetails DETAILS = AuditDetails.builder()
            .with(TestColumn.REASON, "maintenance")
            .withChanges(AuditChanges.builder().withString("name", "old", "new").build())
            .build();

    @Autowired
    TransactionTemplate transactionTemplate;

    @Test
    void recordsIntoTheOutboxAndKeepsRecordEvenOnRollbackWhenTheCallerRollsBack() {
        // Called outside any transaction, so this row stays whatever happens below.
        audit.recordOrThrow(TestEvent.THING_DONE, DETAILS);
        transactionTemplate.executeWithoutResult(status -> {
            // Written in the caller's transaction, so setRollbackOnly below removes it, and it is
            // absent from the expected rows.
            audit.record(TestEvent.THING_UNDONE, DETAILS);
            // This row survives the rollback; with AuditDetails.none() its DETAILS is [], which
            // the await below looks for.
            audit.recordEvenOnRollback(TestEvent.THING_UNDONE, AuditDetails.none());
            status.setRollbackOnly();
        });

        // The surviving row may land after the transaction ends, so the test polls for up to five
        // seconds rather than reading at once.
        await().atMost(Duration.ofSeconds(5)).until(() -> count("AUDIT_OUTBOX", "DETAILS = '[]'") == 1);
        // No process or request is active here, so both rows carry SYSTEM UNSPECIFIED.
        assertThat(jdbc.queryForList("SELECT CONCAT(TYPE_DOMAIN, '.', TYPE_NAME, ' ', ACTOR_KIND, ' ', ACTOR_LABEL, ' ', DETAILS)"
                + " FROM AUDIT_OUTBOX ORDER BY ID", String.class)).containsExactly(
                "TEST.THING_DONE SYSTEM UNSPECIFIED [[\"REASON\",\"maintenance\"],[\"CHANGES\",[[[\"PROPERTY\",\"name\"],"
                        + "[\"OLD_VALUE\",\"old\"],[\"NEW_VALUE\",\"new\"]]]]]",
                "TEST.THING_UNDONE SYSTEM UNSPECIFIED []");
    }

    @Test
    void recordsNothingWhileTheRecordingFlagIsOff() throws Exception {
        set("dravanix.releaseFlags.audit.recording.enabled", "false");

        audit.record(TestEvent.THING_DONE, DETAILS);
        audit.recordOrThrow(TestEvent.THING_DONE, DETAILS);
        audit.recordEvenOnRollback(TestEvent.THING_DONE, DETAILS);

        // Gives any asynchronous write time to reach the table, so the zero count means nothing
        // was written rather than not yet.
        Thread.sleep(200);
        assertThat(audit.isRecordingEnabled()).isFalse();
        // The TRUE condition counts every row.
        assertThat(count("AUDIT_OUTBOX", "TRUE")).isZero();
    }

    @Test
    void attributesEventsInsideAnAuditedProcessToThatProcess() {
        var result = AuditedProcess.call("nightly-cleanup", () -> {
            // The inner process names the first row; once it returns, the outer name applies again
            // to the second row.
            AuditedProcess.run("retention-job", () -> audit.record(TestEvent.THING_DONE, DETAILS));
            audit.record(TestEvent.THING_UNDONE, DETAILS);
            return "done";
        });

        // call hands back what its lambda returns.
        assertThat(result).isEqualTo("done");
        assertThat(jdbc.queryForList("SELECT CONCAT(TYPE_NAME, ' ', ACTOR_KIND, ' ', ACTOR_LABEL) FROM AUDIT_OUTBOX ORDER BY ID",
                String.class)).containsExactly("THING_DONE SYSTEM retention-job", "THING_UNDONE SYSTEM nightly-cleanup");
    }
}
