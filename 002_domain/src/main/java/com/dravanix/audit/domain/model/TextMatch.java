/*
 * Matches a nullable text field against up to 20 normalized values, by contains or by equals. The
 * constructor normalizes and de-duplicates the values once, so matches lower-cases only the field.
 */
package com.dravanix.audit.domain.model;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * How an event's text field relates to one of the given values.
 *
 * <p>An event matches when its field relates to any of {@link #values}: with
 * {@code CONTAINS} when it contains one, with {@code IS} when it equals one.
 *
 * <p>Values are normalized here, so matching ignores case and the values'
 * surrounding whitespace.
 */
public record TextMatch(Operator operator, List<String> values) {

    public enum Operator { CONTAINS, IS }

    /** The most values one match accepts. */
    public static final int MAX_VALUES = 20;

    public TextMatch {
        if (operator == null) {
            throw new IllegalArgumentException("operator must not be null");
        }
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException("values must not be empty");
        }
        // The count limit is checked before de-duplication, so 21 entries are rejected even if
        // they would collapse to fewer.
        if (values.size() > MAX_VALUES) {
            throw new IllegalArgumentException("values must not exceed " + MAX_VALUES + " entries");
        }
        // Normalizing before distinct merges values such as Admin and admin into one.
        values = values.stream().map(TextMatch::normalize).distinct().toList();
    }

    /** A match of one value. */
    public TextMatch(Operator operator, @Nullable String value) {
        // singletonList accepts null, so a null value reaches normalize and fails there as blank.
        this(operator, Collections.singletonList(value));
    }

    private static String normalize(@Nullable String value) {
        // Null and whitespace-only values both end up empty and are rejected. The length cap
        // reuses AuditEventQuery.MAX_LENGTH.
        var normalized = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("value must not be blank");
        }
        if (normalized.length() > AuditEventQuery.MAX_LENGTH) {
            throw new IllegalArgumentException(
                    "value must not exceed " + AuditEventQuery.MAX_LENGTH + " characters");
        }
        return normalized;
    }

    public boolean matches(@Nullable String value) {
        if (value == null) {
            return false;
        }
        // The field is lower-cased but not stripped, so IS with value admin does not equal a field
        // of " admin".
        var lowerCase = value.toLowerCase(Locale.ROOT);
        return values.stream().anyMatch(expected -> switch (operator) {
            case CONTAINS -> lowerCase.contains(expected);
            case IS -> lowerCase.equals(expected);
        });
    }

}
