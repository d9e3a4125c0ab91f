/*
 * Groups ledger events into a numbered block and turns the block into an AuditOutboxPosition whose
 * metadata holds the block sequence and latest event hash under fixed keys, which the static
 * readers parse back.
 */
package com.dravanix.audit.domain.model.ledger;

import com.dravanix.audit.domain.model.AuditOutboxPosition;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public record AuditLedgerBlock(
        long blockSequence,
        List<AuditLedgerEvent> events
) {
    private static final String BLOCK_SEQUENCE = "blockSequence";
    private static final String LATEST_EVENT_HASH = "latestEventHash";

    /**
     * An empty list is rejected because position() reads the last event; the list is then copied
     * so later caller changes don't leak in.
     */
    public AuditLedgerBlock {
        if (events.isEmpty()) {
            throw new IllegalArgumentException("a ledger block must contain at least one event");
        }
        events = List.copyOf(events);
    }

    public AuditOutboxPosition position() {
        var latestEvent = events.getLast();
        return new AuditOutboxPosition(
                latestEvent.sequence(),
                Map.of(
                        BLOCK_SEQUENCE, String.valueOf(blockSequence),
                        LATEST_EVENT_HASH, latestEvent.hash()
                )
        );
    }

    /**
     * A missing key yields block 0, e.g. a position with empty metadata; a non-numeric value
     * throws NumberFormatException.
     */
    public static long blockSequenceOf(AuditOutboxPosition position) {
        return Long.parseLong(position.metadata().getOrDefault(BLOCK_SEQUENCE, "0"));
    }

    public static @Nullable String latestEventHashOf(AuditOutboxPosition position) {
        return position.metadata().get(LATEST_EVENT_HASH);
    }
}
