/*
 * One immutable, insertion-ordered row of column values, used as an element of the CHANGES list
 * and of the lists made by AuditDetails.Builder.withRows. Values are strings or immutable string
 * lists.
 */
package com.dravanix.audit.domain.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jspecify.annotations.NullMarked;

@EqualsAndHashCode
@ToString
@NullMarked
public final class AuditRow {

    private final Map<AuditColumn, Object> data;

    private AuditRow(Map<AuditColumn, Object> data) {
        // The copy means further use of the builder never alters rows already built; equality
        // compares this map.
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public Map<AuditColumn, Object> data() {
        return data;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final LinkedHashMap<AuditColumn, Object> data = new LinkedHashMap<>();

        public Builder with(AuditColumn column, String value) {
            // Putting the same column again replaces its value but keeps its original position.
            data.put(column, value);
            return this;
        }

        public Builder with(AuditColumn column, List<String> values) {
            data.put(column, List.copyOf(values));
            return this;
        }

        public AuditRow build() {
            return new AuditRow(data);
        }
    }
}
