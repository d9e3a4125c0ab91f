/*
 * Detail columns for events the audit module records about itself; FindAuditEvents fills
 * EVENT_SEQUENCES with a list of sequence strings.
 */
package com.dravanix.audit.domain.application;

import com.dravanix.audit.domain.model.AuditColumn;

public enum InternalAuditColumn implements AuditColumn {

    /** The {@link com.dravanix.audit.domain.model.AuditEvent#sequence()} of every event a search returned. */
    EVENT_SEQUENCES,

    /** The request path of a rejected SIEM request. */
    REQUEST_PATH,

    /** Why a SIEM request was rejected. */
    DENIAL_REASON,
}
