/*
 * The details JSON that the outbox and the search table store: values, lists and rows read back
 * as they were written.
 */
package com.dravanix.audit.domain.infrastructure.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dravanix.audit.domain.model.AuditChanges;
import com.dravanix.audit.domain.model.AuditDetails;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Checks that the details JSON keeps order, text, lists and change rows through a write, read and
 * write again, and rejects other values.
 */
class AuditDetailsJsonTest {

    @Test
    void readsBackValuesListsEmptyListsAndRowsInTheirOrder() {
        // Columns here are named by string, so any name can be stored.
        var json = AuditDetailsJson.write(AuditDetails.builder()
                .with(new RecordedAuditColumn("EMAIL"), "a@example.com")
                .with(new RecordedAuditColumn("ROLES"), List.of("ADMIN", "USER"))
                .with(new RecordedAuditColumn("NONE"), List.of())
                .withChanges(AuditChanges.builder().withSet("groups", List.of(), List.of("x")).build())
                .build());

        // An empty list stays [], and each change row is a list of PROPERTY, OLD_VALUE and
        // NEW_VALUE pairs.
        assertThat(json).isEqualTo("[[\"EMAIL\",\"a@example.com\"],[\"ROLES\",[\"ADMIN\",\"USER\"]],[\"NONE\",[]],"
                + "[\"CHANGES\",[[[\"PROPERTY\",\"groups\"],[\"OLD_VALUE\",[]],[\"NEW_VALUE\",[\"x\"]]]]]]");
        // Reading and writing again gives the same text, so nothing is lost or reordered.
        assertThat(AuditDetailsJson.write(AuditDetailsJson.read(json))).isEqualTo(json);
    }

    @Test
    void rejectsValuesThatAreNeitherTextNorLists() {
        // A number such as 42 is neither text nor a list.
        assertThatThrownBy(() -> AuditDetailsJson.read("[[\"COUNT\",42]]")).isInstanceOf(IllegalStateException.class);
    }
}
