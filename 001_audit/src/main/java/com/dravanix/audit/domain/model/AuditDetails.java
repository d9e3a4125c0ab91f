/*
 * Holds an audit event's details as an immutable, insertion-ordered map from column to value,
 * where values are strings, string lists or lists of AuditRow. The Builder assembles that map,
 * including the CHANGES section taken from AuditChanges, and on build appends an UNAVAILABLE list
 * naming the columns marked that way. none() supplies one shared empty instance.
 */
package com.dravanix.audit.domain.model;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jspecify.annotations.NullMarked;

@EqualsAndHashCode
@ToString
@NullMarked
public class AuditDetails {

    /**
     * Every none() call returns this one instance; its map cannot be modified.
     */
    private static final AuditDetails NONE = new AuditDetails(new LinkedHashMap<>());

    private final Map<AuditColumn, Object> data;

    private AuditDetails(LinkedHashMap<AuditColumn, Object> data) {
        // Copying and then wrapping keeps the instance unchanged when the builder's map is later
        // modified, and keeps column order.
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public static AuditDetails none() {
        return NONE;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Map<AuditColumn, Object> data() {
        return data;
    }

    public static class Builder {

        private final LinkedHashMap<AuditColumn, Object> data = new LinkedHashMap<>();
        /**
         * Column names, without duplicates, in the order they were first marked.
         */
        private final LinkedHashSet<String> unavailable = new LinkedHashSet<>();

        public Builder with(AuditColumn column, String value) {
            data.put(column, value);
            return this;
        }

        public Builder with(AuditColumn column, List<String> values) {
            data.put(column, List.copyOf(values));
            return this;
        }

        /** Formats an epoch-millis value as an ISO-8601 instant. */
        public Builder withTimestamp(AuditColumn column, long epochMillis) {
            // Stored as an ISO-8601 UTC string, so the value is kept as text, not as a number.
            data.put(column, Instant.ofEpochMilli(epochMillis).toString());
            return this;
        }

        /**
         * Maps a collection to a list of rows, one per item, applying the caller's
         * row mapping to each.
         */
        public <T> Builder withRows(AuditColumn column, Collection<T> items, BiFunction<T, AuditRow.Builder, AuditRow.Builder> row) {
            // Each item gets a fresh row builder, and the mapping returns the builder that is then
            // built. An empty collection stores an empty list rather than leaving the column out.
            List<AuditRow> mapped = items.stream()
                    .map(item -> row.apply(item, AuditRow.builder()).build())
                    .toList();
            data.put(column, mapped);
            return this;
        }

        /** Sets the {@code CHANGES} section from the given {@link AuditChanges}. */
        public Builder withChanges(AuditChanges changes) {
            data.put(AuditDetailsColumn.CHANGES, changes.rows());
            return this;
        }

        /** Marks a column as unavailable, removing any value it holds; its name is listed under {@code UNAVAILABLE} on build. */
        public Builder unavailable(AuditColumn column) {
            // A later with call for the same column puts a value back while its name stays listed
            // under UNAVAILABLE, so call order matters.
            data.remove(column);
            unavailable.add(column.name());
            return this;
        }

        public AuditDetails build() {
            // With nothing marked, no UNAVAILABLE key appears at all.
            if (unavailable.isEmpty()) {
                return new AuditDetails(data);
            }
            // The marker goes into a copy and comes last, so the builder's own map is untouched;
            // any UNAVAILABLE value set directly through with is replaced.
            LinkedHashMap<AuditColumn, Object> withMarker = new LinkedHashMap<>(data);
            withMarker.put(AuditDetailsColumn.UNAVAILABLE, List.copyOf(unavailable));
            return new AuditDetails(withMarker);
        }
    }
}
