/*
 * Models who caused an audit event as a closed set of three kinds: a signed-in user, an
 * unauthenticated caller, or a named system component. Each gives a label plus an optional network
 * address and client, and the system kind never has either.
 */
package com.dravanix.audit.domain.model;

import org.jspecify.annotations.Nullable;

public sealed interface AuditActor permits AuditActor.User, AuditActor.Unauthenticated, AuditActor.System {

    String label();

    @Nullable String ipAddress();

    @Nullable String client();

    /**
     * @param impersonatorId id of the impersonating user, or null when there is none
     */
    record User(String id, String email, String ipAddress, String userAgent, String client,
                @Nullable String impersonatorId) implements AuditActor {

        /**
         * Shorthand for the common case where there is no impersonator.
         */
        public User(String id, String email, String ipAddress, String userAgent, String client) {
            this(id, email, ipAddress, userAgent, client, null);
        }

        @Override
        public String label() {
            // A user is labelled by email, not by id.
            return email;
        }
    }

    record Unauthenticated(String ipAddress, String userAgent, String client) implements AuditActor {

        @Override
        public String label() {
            // Every unauthenticated caller shares this fixed label, so only ipAddress and
            // userAgent tell them apart.
            return "unauthenticated";
        }
    }

    record System(String name) implements AuditActor {

        @Override
        public String label() {
            return name;
        }

        /**
         * System actors carry no request context, so both accessors return null.
         */
        @Override
        public @Nullable String ipAddress() {
            return null;
        }

        @Override
        public @Nullable String client() {
            return null;
        }
    }
}
