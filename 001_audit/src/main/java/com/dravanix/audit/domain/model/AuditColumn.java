/*
 * A key of audit details, known by its name. Modules declare their columns as enums implementing it.
 */
package com.dravanix.audit.domain.model;

public interface AuditColumn {

    String name();
}
