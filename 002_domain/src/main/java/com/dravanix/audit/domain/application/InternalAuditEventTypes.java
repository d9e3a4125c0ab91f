/*
 * Catalog bean listing every InternalAuditEventType, so KnownAuditEventTypes can resolve them; new
 * constants are included automatically.
 */
package com.dravanix.audit.domain.application;

import com.dravanix.audit.domain.model.AuditEventTypeCatalog;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
class InternalAuditEventTypes implements AuditEventTypeCatalog {

    @Override
    public List<InternalAuditEventType> types() {
        return List.of(InternalAuditEventType.values());
    }
}
