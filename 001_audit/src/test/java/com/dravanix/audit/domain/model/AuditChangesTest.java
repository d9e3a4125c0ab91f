/*
 * The rules by which callers build audit details: the diff rules of AuditChanges and the UNAVAILABLE
 * marker of AuditDetails.
 */
package com.dravanix.audit.domain.model;

import static com.dravanix.audit.domain.model.AuditDetailsColumn.NEW_VALUE;
import static com.dravanix.audit.domain.model.AuditDetailsColumn.OLD_VALUE;
import static com.dravanix.audit.domain.model.AuditDetailsColumn.PROPERTY;
import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Each test builds its values in memory through the builders and checks the rows or map they
 * produce, with no server, database or Spring context involved.
 */
class AuditChangesTest {

    /**
     * The two keys for the AuditDetails test; the enum's own name() is what gets listed under
     * UNAVAILABLE, so EMAIL appears there as the text "EMAIL".
     */
    private enum Column implements AuditColumn { EMAIL, ROLES }

    @Test
    void stringChangesAreCaseSensitiveTreatNullAsEmptyAndLeaveOutAnEmptySide() {
        // Only "case" and "added" give rows: "unchanged" is equal, "emptied" compares null with
        // the empty string as equal, and "a" against "A" counts as a change; "added" has an empty
        // old side, so its row carries no OLD_VALUE.
        var changes = AuditChanges.builder()
                .withString("unchanged", "x", "x")
                .withString("emptied", null, "")
                .withString("case", "a", "A")
                .withString("added", null, "new")
                .build();

        assertThat(changes.rows()).containsExactly(
                AuditRow.builder().with(PROPERTY, "case").with(OLD_VALUE, "a").with(NEW_VALUE, "A").build(),
                AuditRow.builder().with(PROPERTY, "added").with(NEW_VALUE, "new").build());
    }

    @Test
    void setChangesCompareSortedWithoutDuplicatesAndWriteBothSides() {
        // "same" becomes [a, b] on both sides after sorting and dropping the duplicate "a", so it
        // gives no row; "groups" gives a row whose empty old list is still written as OLD_VALUE
        // and whose new list is sorted to [x, y].
        var changes = AuditChanges.builder()
                .withSet("same", List.of("b", "a", "a"), List.of("a", "b"))
                .withSet("groups", List.of(), List.of("y", "x"))
                .build();

        assertThat(changes.rows()).containsExactly(AuditRow.builder()
                .with(PROPERTY, "groups").with(OLD_VALUE, List.of()).with(NEW_VALUE, List.of("x", "y")).build());
    }

    @Test
    void redactedChangesKeepOnlyThePropertyOfARealChange() {
        // The null-to-empty pair is no change and gives no row, the real change gives a row
        // holding PROPERTY alone, and the one-argument form records its property without any
        // comparison.
        var changes = AuditChanges.builder()
                .withRedacted("password", null, "")
                .withRedacted("password", "old", "new")
                .withRedacted("secret")
                .build();

        assertThat(changes.rows()).containsExactly(
                AuditRow.builder().with(PROPERTY, "password").build(),
                AuditRow.builder().with(PROPERTY, "secret").build());
    }

    @Test
    void builtChangesAndDetailsStayFixedWhenTheBuilderIsUsedAgain() {
        var builder = AuditChanges.builder().withString("a", "1", "2");
        // build() takes a snapshot: the row added to the builder afterwards reaches the second
        // build, not the first.
        var built = builder.build();
        builder.withString("b", "1", "2");

        assertThat(built.rows()).hasSize(1);
        assertThat(builder.build().rows()).hasSize(2);
    }

    @Test
    void unavailableColumnsLoseTheirValueAndAreListedLast() {
        // EMAIL gets a value and is then marked unavailable, so its value is dropped and its name
        // goes into the UNAVAILABLE list, which sorts after ROLES even though ROLES is added
        // later.
        var details = AuditDetails.builder()
                .with(Column.EMAIL, "a@example.com")
                .unavailable(Column.EMAIL)
                .with(Column.ROLES, List.of("ADMIN"))
                .build();

        assertThat(new ArrayList<>(details.data().keySet()))
                .containsExactly(Column.ROLES, AuditDetailsColumn.UNAVAILABLE);
        assertThat(details.data().get(AuditDetailsColumn.UNAVAILABLE)).isEqualTo(List.of("EMAIL"));
        // With no column marked, no UNAVAILABLE key is added, so the map stays empty.
        assertThat(AuditDetails.builder().build().data()).isEmpty();
    }
}
