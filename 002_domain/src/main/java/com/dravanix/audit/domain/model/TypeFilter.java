/*
 * Includes or excludes events by their type, checked against a non-empty set copied at
 * construction.
 */
package com.dravanix.audit.domain.model;

import java.util.Set;

/**
 * Whether an event is an instance of one of the given types, or of none of them.
 */
public record TypeFilter(Operator operator, Set<AuditEventType> types) {

    public enum Operator { IS_ANY_OF, IS_NONE_OF }

    public TypeFilter {
        if (operator == null) {
            throw new IllegalArgumentException("operator must not be null");
        }
        if (types == null || types.isEmpty()) {
            throw new IllegalArgumentException("types must not be empty");
        }
        types = Set.copyOf(types);
    }

    /** Matches by qualified name. */
    public boolean matches(AuditEventType type) {
        // Compares qualified names in a linear scan rather than with Set.contains. A type
        // therefore matches any set member that shares its qualified name, even if the two objects
        // are not equal.
        var ofType = types.stream().anyMatch(it -> it.qualifiedName().equals(type.qualifiedName()));
        return switch (operator) {
            case IS_ANY_OF -> ofType;
            case IS_NONE_OF -> !ofType;
        };
    }

}
