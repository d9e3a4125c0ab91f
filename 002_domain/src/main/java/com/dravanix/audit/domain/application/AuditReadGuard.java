/*
 * Puts audit reads behind a one-permit semaphore, so only one read supplier runs at a time.
 * withPermit acquires first, runs the supplier, and releases in finally even if the supplier
 * throws. acquire waits up to the configured number of seconds and turns a timeout or an interrupt
 * into AuditReadBusyException.
 */
package com.dravanix.audit.domain.application;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Admits a single audit-log read at a time: reads run one after another, never in parallel.
 * Handing the permit out fairly makes it a queue; a caller that cannot get it within the acquire
 * timeout is refused.
 */
@Component
public class AuditReadGuard {

    static final long ACQUIRE_TIMEOUT_SECONDS = 10;

    private final Semaphore permit = new Semaphore(1, true);
    private final long acquireTimeoutSeconds;

    @Autowired
    public AuditReadGuard() {
        this(ACQUIRE_TIMEOUT_SECONDS);
    }

    AuditReadGuard(long acquireTimeoutSeconds) {
        this.acquireTimeoutSeconds = acquireTimeoutSeconds;
    }

    /**
     * @throws AuditReadBusyException when another read still holds the permit after the acquire timeout
     */
    public <T> T withPermit(Supplier<T> read) {
        // acquire is called before try, so a failed acquire never reaches the finally block and
        // never releases a permit it did not take.
        acquire();
        try {
            return read.get();
        } finally {
            permit.release();
        }
    }

    private void acquire() {
        try {
            if (!permit.tryAcquire(acquireTimeoutSeconds, TimeUnit.SECONDS)) {
                throw new AuditReadBusyException(
                        "No audit read permit available within " + acquireTimeoutSeconds + " seconds");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the interrupted wait cleared, then rethrows.
            Thread.currentThread().interrupt();
            throw new AuditReadBusyException("Interrupted while waiting for an audit read permit", e);
        }
    }
}
