/*
 * Builds audit events stamped with a random id, the resolved actor and the clock's time, and
 * appends them to the audit outbox. Three entry points share eventOf and the release-flag check.
 * record swallows every failure except pessimistic locking failures, and recordOrThrow lets all
 * failures propagate. recordEvenOnRollback hands the append to a separate executor, so it runs
 * apart from the caller's thread. When the flag is off, none of them builds or appends anything.
 */
package com.dravanix.audit.domain.application;

import com.dravanix.audit.Audit;
import com.dravanix.audit.RetrieveActor;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.audit.domain.model.AuditEvent;
import com.dravanix.audit.domain.model.AuditEventType;
import com.dravanix.audit.domain.model.AuditOutbox;
import com.dravanix.domain.commons.model.UniformPreciseTime;

import java.time.Clock;
import java.util.UUID;
import java.util.concurrent.Executor;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.PessimisticLockingFailureException;
import org.springframework.stereotype.Service;

/**
 * Classification: Application Service, to be used to publish AuditEvents to the Outbox.
 * <p>
 * Ensures, a fully filled AuditEvent is written into the AuditOutbox.
 */
@Log4j2
@Service
public class RecordAuditEvent implements Audit {
    /**
     * Bean qualifier under which the executor for recordEvenOnRollback is injected.
     */
    public static final String EXECUTOR = "auditTaskExecutor";

    private final AuditOutbox auditOutbox;
    private final RetrieveActor retrieveActor;
    private final AuditReleaseFlags releaseFlags;
    private final Clock clock;
    private final Executor executor;

    public RecordAuditEvent(
            AuditOutbox auditOutbox,
            RetrieveActor retrieveActor,
            AuditReleaseFlags releaseFlags,
            Clock clock,
            @Qualifier(EXECUTOR) Executor executor
    ) {
        this.auditOutbox = auditOutbox;
        this.retrieveActor = retrieveActor;
        this.releaseFlags = releaseFlags;
        this.clock = clock;
        this.executor = executor;
    }

    /**
     * Appends an audit event to the outbox when the audit-recording release flag is on.
     * A pessimistic locking failure is rethrown to the caller; any other failure is
     * logged and ignored.
     *
     * @param type    of the event
     * @param details of the event
     */
    @Override
    public void record(AuditEventType type, AuditDetails details) {
        try {
            recordOrThrow(type, details);
        } catch (PessimisticLockingFailureException e) {
            throw e;
        } catch (Exception e) {
            log.warn("Audit event [{}] was not recorded, will continue.", type, e);
            // ignore
        }
    }

    /**
     * Strict variant of {@link #record(AuditEventType, AuditDetails)}: when the
     * audit-recording release flag is on, the event is appended to the outbox and
     * every failure of recording propagates to the caller.
     *
     * @param type of the event
     * @param details of the event
     */
    public void recordOrThrow(AuditEventType type, AuditDetails details) {
        // The flag is checked before the event is built, so a disabled trail never retrieves the
        // actor or reads the clock.
        if (!isRecordingEnabled()) {
            return;
        }
        auditOutbox.append(eventOf(type, details));
    }

    /**
     * This variant is intended for auditing cases, where the audit data is set beyond a tx-boundary, so it even gets recorded in case
     * the audit data gets rolled back eventually
     * @param type of the audit event
     * @param details of the audit event
     */
    public void recordEvenOnRollback(AuditEventType type, AuditDetails details) {
        if (!isRecordingEnabled()) {
            return;
        }
        try {
            // The event is built on the calling thread, so the actor is retrieved and the time
            // stamped there, not on the executor's thread.
            final var event = eventOf(type, details);
            // A failure of execute itself, such as a rejected task, lands in the catch below; a
            // failure of the append on the executor's thread is handled inside append, so neither
            // reaches the caller.
            executor.execute(() -> append(event));
        } catch (Exception e) {
            log.warn("Audit event [{}] was not recorded, will continue.", type, e);
            // ignore
        }
    }

    /**
     * Reports whether the audit-recording release flag is on.
     *
     * @return true when events are recorded into the trail at all
     */
    public boolean isRecordingEnabled() {
        return releaseFlags.isRecordingEnabled();
    }

    /**
     * Builds one recorded audit event for the given type and details, stamped with a
     * fresh id, the currently resolved actor and the recording server time.
     *
     * @param type    of the event
     * @param details of the event
     * @return the event ready to be appended to an outbox
     */
    private AuditEvent eventOf(AuditEventType type, AuditDetails details) {
        // Time comes from the injected clock, so a fixed clock gives fixed timestamps; the id is
        // random per call, so recording the same type and details twice yields two distinct
        // events.
        return new AuditEvent(
                UUID.randomUUID(),
                type,
                retrieveActor.retrieve(),
                UniformPreciseTime.from(clock.instant()),
                details
        );
    }

    /**
     * Appends the given event to the outbox. A failure is logged and ignored.
     *
     * @param event to append
     */
    private void append(AuditEvent event) {
        try {
            // This runs on the executor's thread, where no caller can receive the exception, so it
            // is only logged.
            auditOutbox.append(event);
        } catch (Exception e) {
            log.warn("Audit event [{}] was not recorded, will continue.", event.type(), e);
        }
    }

}
