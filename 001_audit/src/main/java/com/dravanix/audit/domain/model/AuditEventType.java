/*
 * An audit event type: the domain that reports it and its name within that domain. Modules declare
 * their types as enums implementing it.
 */
package com.dravanix.audit.domain.model;

public interface AuditEventType {

    String domain();

    String name();

    /** Domain and name joined by a dot, e.g. SECUMAILS.DELIVERY_SENT. */
    default String qualifiedName() {
        return domain() + "." + name();
    }
}
