/*
 * Fake event types, each carrying the domain it reports; GenerateDummyEvents picks among them
 * uniformly.
 */
package com.dravanix.audit.domain.application;

import com.dravanix.audit.domain.model.AuditEventType;

/**
 * Event types the generator writes. They belong to no {@link
 * com.dravanix.audit.domain.model.AuditEventTypeCatalog}.
 */
enum DummyAuditEventType implements AuditEventType {
    /**
     * GenerateDummyEvents switches exhaustively on these constants, so a new constant needs a case
     * in both of its switches.
     */
    USER_LOGGED_IN("AUTHENTICATION"),
    USER_LOGIN_FAILED("AUTHENTICATION"),
    CONFIG_CHANGED("ADMINISTRATION"),
    DELIVERY_SENT("SECUMAILS"),
    DOWNLOAD_FINISHED("SECUMAILS");

    private final String domain;

    DummyAuditEventType(String domain) {
        this.domain = domain;
    }

    @Override
    public String domain() {
        return domain;
    }
}
