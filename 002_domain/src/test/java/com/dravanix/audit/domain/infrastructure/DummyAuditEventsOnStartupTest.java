/*
 * J11: in a developer profile the start fills the outbox with 100 dummy events of the last 30 days.
 */
package com.dravanix.audit.domain.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.server.AuditServer;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * This test starts its own context under the developer profile and does not extend
 * AuditServerTest, so nothing empties the outbox before it and the dummies written at startup are
 * still there.
 */
@SpringBootTest(classes = AuditServer.class,
        properties = {AuditServerTest.TEST_DATABASE, "dravanix.server.scheduling.enabled=false"})
@ActiveProfiles("dev-tomcat-mysql")
class DummyAuditEventsOnStartupTest {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void fillsTheOutboxWithAHundredEventsOfTheLastThirtyDays() {
        // The dummies stay without a sequence because the schedules are switched off; counting
        // only these three domains leaves out any other rows.
        var unsequencedDummies = "FROM AUDIT_OUTBOX WHERE SEQUENCE IS NULL"
                + " AND TYPE_DOMAIN IN ('AUTHENTICATION', 'ADMINISTRATION', 'SECUMAILS')";
        assertThat(jdbc.queryForObject("SELECT COUNT(*) " + unsequencedDummies, Long.class)).isEqualTo(100);
        // OCCURRED_AT holds epoch milliseconds; the lower bound is 30 days back minus one minute,
        // to allow for the time between startup and the check.
        assertThat(jdbc.queryForObject("SELECT MIN(OCCURRED_AT) " + unsequencedDummies, Long.class))
                .isGreaterThanOrEqualTo(Instant.now().minus(Duration.ofDays(30)).toEpochMilli() - 60_000);
    }

    @AfterEach
    void emptyOutbox() {
        // Removes the dummies so they do not stay behind in the shared test database.
        jdbc.update("DELETE FROM AUDIT_OUTBOX");
    }
}
