/*
 * Repeats one batch step until it reports fewer than SIZE rows, zero included.
 */
package com.dravanix.audit.domain.application;

import java.util.function.IntSupplier;

/**
 * Drains the audit outbox one batch at a time. A partial batch means the outbox is drained; the
 * loop never counts rows.
 */
public final class AuditOutboxBatches {
    public static final int SIZE = 500;

    private AuditOutboxBatches() {
    }

    public static void untilBatchIsPartial(IntSupplier batch) {
        // The body is empty because each getAsInt call performs one batch; a step that always
        // returns 500 keeps the loop going forever.
        while (batch.getAsInt() == SIZE) {
        }
    }
}
