/*
 * Keeps ledger blocks in process memory, keyed by block sequence, and loses them on restart.
 * Appending never overwrites a block already stored at the same sequence.
 */
package com.dravanix.audit.domain.infrastructure.inmemory;

import com.dravanix.audit.domain.model.ledger.AuditLedgerBlock;
import com.dravanix.audit.domain.model.ledger.AuditLedgerEvents;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.springframework.stereotype.Repository;

/**
 * In-memory, non-durable {@link AuditLedgerEvents}.
 */
@Repository
public class InMemoryAuditLedgerEvents implements AuditLedgerEvents {

    /**
     * The skip list keeps keys ascending and allows concurrent access, so findAll returns blocks
     * in sequence order.
     */
    private final ConcurrentNavigableMap<Long, AuditLedgerBlock> blocks = new ConcurrentSkipListMap<>();

    @Override
    public boolean appendIfAbsent(AuditLedgerBlock block) {
        // putIfAbsent is atomic: the first block at a sequence wins, and a later one returns false
        // without replacing it.
        return blocks.putIfAbsent(block.blockSequence(), block) == null;
    }

    @Override
    public Optional<AuditLedgerBlock> find(long blockSequence) {
        return Optional.ofNullable(blocks.get(blockSequence));
    }

    public List<AuditLedgerBlock> findAll() {
        // Returns a copy, so the caller does not see later appends.
        return List.copyOf(blocks.values());
    }
}
