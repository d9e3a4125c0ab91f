/*
 * Collects property-level differences into an immutable list of rows for an audit event's changes
 * section. The Builder compares each old/new pair itself and appends a row only when the pair
 * differs, so callers can feed every field without checking. build then takes a snapshot of the
 * rows, which AuditDetails.Builder reads back through the package-private accessor.
 */
package com.dravanix.audit.domain.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Typed accumulator for the "Changes" section of an audit event — a sequence of
 * property/value rows.
 *
 * <p>Comparison and construction live here, not in call sites: the old-vs-new
 * comparison is case-sensitive, a {@code null} value is treated the same as an
 * empty one, and an unchanged value adds nothing. Adding a property is a one-liner.
 * Redaction is chosen by the call site, via {@link Builder#withRedacted(String)}.
 *
 * <p>The built changes are placed into audit details with
 * {@link AuditDetails.Builder#withChanges(AuditChanges)}.
 */
@NullMarked
public final class AuditChanges {

    private final List<AuditRow> rows;

    private AuditChanges(List<AuditRow> rows) {
        // The copy keeps an already built instance fixed when the Builder is used again, and
        // List.copyOf also rejects null elements.
        this.rows = List.copyOf(rows);
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** Package-private; read by {@link AuditDetails.Builder#withChanges}. */
    List<AuditRow> rows() {
        return rows;
    }

    public static class Builder {

        /**
         * Rows keep insertion order, one per call that found a change; a property added twice
         * appears twice.
         */
        private final List<AuditRow> rows = new ArrayList<>();

        /** Adds a {@code PROPERTY}/{@code OLD_VALUE}/{@code NEW_VALUE} row, unless the case-sensitive comparison finds no change (a {@code null} value behaves as empty). */
        public Builder withString(String property, @Nullable String oldValue, @Nullable String newValue) {
            // Normalising before both the comparison and the row means an empty side is left out
            // of the row, not written as an empty string.
            String oldValueOrNull = emptyToNull(oldValue);
            String newValueOrNull = emptyToNull(newValue);
            // For example, null vs "" adds nothing; "a" vs "A" adds OLD_VALUE a and NEW_VALUE A;
            // null vs "x" adds only PROPERTY and NEW_VALUE.
            if (Objects.equals(oldValueOrNull, newValueOrNull)) {
                return this;
            }
            AuditRow.Builder row = AuditRow.builder().with(AuditDetailsColumn.PROPERTY, property);
            if (oldValueOrNull != null) {
                row.with(AuditDetailsColumn.OLD_VALUE, oldValueOrNull);
            }
            if (newValueOrNull != null) {
                row.with(AuditDetailsColumn.NEW_VALUE, newValueOrNull);
            }
            rows.add(row.build());
            return this;
        }

        /**
         * Adds a row for a set of values. Order is not meaningful, so both sides are
         * compared as sets and recorded sorted; no row is added when they are equal.
         */
        public Builder withSet(String property, Collection<String> oldIds, Collection<String> newIds) {
            // TreeSet drops duplicates and sorts by natural order, so [b, a, a] and [a, b] compare
            // equal and nothing is added.
            Set<String> oldSorted = new TreeSet<>(oldIds);
            Set<String> newSorted = new TreeSet<>(newIds);
            if (oldSorted.equals(newSorted)) {
                return this;
            }
            // Unlike withString, both sides are always written, an empty side as an empty list: {}
            // to {x} gives OLD_VALUE [] and NEW_VALUE [x].
            rows.add(AuditRow.builder()
                    .with(AuditDetailsColumn.PROPERTY, property)
                    .with(AuditDetailsColumn.OLD_VALUE, List.copyOf(oldSorted))
                    .with(AuditDetailsColumn.NEW_VALUE, List.copyOf(newSorted))
                    .build());
            return this;
        }

        /**
         * Adds an {@code {"property": "…"}} row with no values. The values are
         * absent, not null.
         */
        public Builder withRedacted(String property) {
            // Only the property name is stored, so neither value reaches the audit record.
            rows.add(AuditRow.builder().with(AuditDetailsColumn.PROPERTY, property).build());
            return this;
        }

        /**
         * Conditional form of {@link #withRedacted(String)}: redacts the property
         * only when the old and new values differ (case-sensitive), with a
         * {@code null} value treated as empty. An unchanged field adds no row.
         */
        public Builder withRedacted(String property, @Nullable String oldValue, @Nullable String newValue) {
            // Uses the same empty-as-null rule as withString, so null to "" adds nothing, while
            // any real change adds a bare property row.
            if (Objects.equals(emptyToNull(oldValue), emptyToNull(newValue))) {
                return this;
            }
            return withRedacted(property);
        }

        public AuditChanges build() {
            // The builder stays usable; each build copies the rows gathered so far.
            return new AuditChanges(rows);
        }

        private static @Nullable String emptyToNull(@Nullable String value) {
            return (value == null || value.isEmpty()) ? null : value;
        }
    }
}
