/*
 * Declares the contract for recording an audit event type with its details in three variants, plus
 * a check on whether recording is enabled.
 */
package com.dravanix.audit;

import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.audit.domain.model.AuditEventType;

public interface Audit {

    void record(AuditEventType eventType, AuditDetails details);

    void recordOrThrow(AuditEventType eventType, AuditDetails details);

    /**
     * Records the event so that it is kept even if the caller's transaction
     * rolls back.
     */
    void recordEvenOnRollback(AuditEventType eventType, AuditDetails details);

    boolean isRecordingEnabled();
}
