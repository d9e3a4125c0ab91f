/*
 * Fixed set of column keys for audit details and for the nested change rows.
 */
package com.dravanix.audit.domain.model;

public enum AuditDetailsColumn implements AuditColumn {
    /** Holds column names (Strings), not AuditDetailsColumn constants. */
    UNAVAILABLE,
    /** Holds a list of {@link AuditRow} — each row is a map of AuditColumn to value. */
    CHANGES,
    PROPERTY,
    OLD_VALUE,
    NEW_VALUE,
    ;
}
