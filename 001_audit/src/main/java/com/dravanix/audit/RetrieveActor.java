/*
 * Port through which the audit module asks for the actor of the current work; the hosting server
 * hands in its implementation.
 */
package com.dravanix.audit;

import com.dravanix.audit.domain.model.AuditActor;

public interface RetrieveActor {

    AuditActor retrieve();
}
