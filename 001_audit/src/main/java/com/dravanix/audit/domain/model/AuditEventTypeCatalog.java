/*
 * A module's registered audit event types; each catalog bean is indexed by KnownAuditEventTypes.
 */
package com.dravanix.audit.domain.model;

import java.util.List;

public interface AuditEventTypeCatalog {

    List<? extends AuditEventType> types();
}
