package com.dravanix.audit.domain.infrastructure.db;

import com.dravanix.audit.domain.model.AuditColumn;

/**
 * An event-specific audit column read back from storage, known only by its recorded name.
 */
record RecordedAuditColumn(String name) implements AuditColumn {}
