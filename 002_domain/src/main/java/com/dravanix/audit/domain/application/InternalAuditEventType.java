/*
 * Events the audit module records about itself, all reported under the AUDIT domain and published
 * through InternalAuditEventTypes.
 */
package com.dravanix.audit.domain.application;

import com.dravanix.audit.domain.model.AuditEventType;

public enum InternalAuditEventType implements AuditEventType {

    EVENTS_VIEWED,

    /**
     * A SIEM caller was turned away: see {@link com.dravanix.audit.domain.model.SiemAccessDecision}.
     */
    SIEM_ACCESS_DENIED;

    @Override
    public String domain() {
        return "AUDIT";
    }
}
