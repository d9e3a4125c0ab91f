/*
 * Tests an event's request client against a non-empty set of RequestClient values under an include
 * or exclude operator.
 */
package com.dravanix.audit.domain.model;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Whether an event came from one of the given clients, or from none of them.
 */
public record ClientFilter(Operator operator, Set<RequestClient> clients) {

    public enum Operator { IS_ANY_OF, IS_NONE_OF }

    public ClientFilter {
        if (operator == null) {
            throw new IllegalArgumentException("operator must not be null");
        }
        if (clients == null || clients.isEmpty()) {
            throw new IllegalArgumentException("clients must not be empty");
        }
        // The set is copied into an immutable one, so later changes to the caller's set have no
        // effect.
        clients = Set.copyOf(clients);
    }

    /**
     * Whether {@code requestClient} is matched; an event without a client
     * counts as coming from none of the clients.
     */
    public boolean matches(@Nullable String requestClient) {
        // The raw string is converted with RequestClient.of before lookup. A null client is never
        // in the set, so IS_NONE_OF passes it and IS_ANY_OF rejects it.
        boolean anyOf = requestClient != null
                && clients.contains(RequestClient.of(requestClient));
        return switch (operator) {
            case IS_ANY_OF -> anyOf;
            case IS_NONE_OF -> !anyOf;
        };
    }

}
