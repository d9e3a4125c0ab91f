/*
 * Unchecked exception that AuditReadGuard throws when the read permit is not acquired in time or
 * the wait is interrupted.
 */
package com.dravanix.audit.domain.application;

/** Runtime signal that an internal audit-log read could not get its single permit in time. */
public class AuditReadBusyException extends RuntimeException {
    public AuditReadBusyException(String message) {
        super(message);
    }

    public AuditReadBusyException(String message, Throwable cause) {
        super(message, cause);
    }
}
