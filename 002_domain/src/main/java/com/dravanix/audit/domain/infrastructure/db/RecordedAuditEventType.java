package com.dravanix.audit.domain.infrastructure.db;

import com.dravanix.audit.domain.model.AuditEventType;

/**
 * An event type read back from storage — an {@link AuditEventType} known only by its recorded
 * domain and name.
 */
record RecordedAuditEventType(String domain, String name) implements AuditEventType {}
