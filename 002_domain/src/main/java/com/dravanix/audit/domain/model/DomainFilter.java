/*
 * Includes or excludes events by the domain of their type, checked against a non-empty set copied
 * at construction.
 */
package com.dravanix.audit.domain.model;

import java.util.Set;

/**
 * Whether an event belongs to one of the given domains, or to none of them.
 */
public record DomainFilter(Operator operator, Set<String> domains) {

    public enum Operator { IS_ANY_OF, IS_NONE_OF }

    public DomainFilter {
        if (operator == null) {
            throw new IllegalArgumentException("operator must not be null");
        }
        if (domains == null || domains.isEmpty()) {
            throw new IllegalArgumentException("domains must not be empty");
        }
        domains = Set.copyOf(domains);
    }

    public boolean matches(AuditEventType type) {
        // Exact, case-sensitive set lookup on type.domain(). IS_NONE_OF passes every event whose
        // domain is absent from the set.
        var inDomain = domains.contains(type.domain());
        return switch (operator) {
            case IS_ANY_OF -> inDomain;
            case IS_NONE_OF -> !inDomain;
        };
    }

}
