/*
 * J4 and J5: the outbox schedule adds sequenced events to the ledger as hash-chained blocks, and
 * the verification schedule checks the chain. Each test starts with an empty ledger.
 */
package com.dravanix.audit.domain.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.audit.domain.application.ledger.LedgerVerifier;
import com.dravanix.audit.domain.infrastructure.TestEventCatalog.TestEvent;
import com.dravanix.audit.domain.infrastructure.inmemory.InMemoryAuditLedgerEvents;
import com.dravanix.audit.domain.infrastructure.inmemory.InMemoryAuditLedgerProgress;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.audit.domain.model.AuditOutboxConsumer;
import com.dravanix.audit.domain.model.AuditOutboxPositions;
import com.dravanix.audit.domain.model.ledger.AuditLedgerBlock;
import com.dravanix.audit.domain.model.ledger.AuditLedgerCheckpoint;
import com.dravanix.audit.domain.model.ledger.AuditLedgerEvent;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.annotation.DirtiesContext;

/**
 * A fresh context for each test recreates the in-memory ledger and progress beans, which the base
 * class's table cleanup does not reach.
 */
@DirtiesContext(classMode = DirtiesContext.ClassMode.BEFORE_EACH_TEST_METHOD)
@ExtendWith(OutputCaptureExtension.class)
class AuditLedgerTest extends AuditServerTest {

    @Autowired
    InMemoryAuditLedgerEvents ledger;
    @Autowired
    InMemoryAuditLedgerProgress progress;
    @Autowired
    AuditOutboxPositions positions;
    @Autowired
    VerifyAuditLedgerSchedule verifySchedule;

    @Test
    void addsSequencedEventsAsBlocksChainedByTheirHashes() {
        // Two rounds of adding give block 1 with events 1 and 2 and block 2 with event 3.
        addBlocks();

        var blocks = ledger.findAll();
        assertThat(blocks).extracting(AuditLedgerBlock::blockSequence).containsExactly(1L, 2L);
        var events = blocks.stream().flatMap(block -> block.events().stream()).toList();
        assertThat(events).extracting(AuditLedgerEvent::sequence).containsExactly(1L, 2L, 3L);
        // The first event has no previousHash, so the helper returns "". Each later event points
        // to its predecessor's hash, including event 3 in block 2, which chains to event 2 in
        // block 1.
        assertThat(previousHash(events.get(0))).isEmpty();
        assertThat(previousHash(events.get(1))).isEqualTo(events.get(0).hash());
        assertThat(previousHash(events.get(2))).isEqualTo(events.get(1).hash());
        // The LEDGER position stops at sequence 3, and blockSequenceOf maps that position to block
        // 2.
        var position = positions.find(AuditOutboxConsumer.LEDGER);
        assertThat(position.sequence()).isEqualTo(3);
        assertThat(AuditLedgerBlock.blockSequenceOf(position)).isEqualTo(2);
    }

    @Test
    void verifiesIntactBlocksAndStopsAtAnAlteredOrMissingBlock(CapturedOutput output) {
        addBlocks();
        var blocks = ledger.findAll();

        // The schedule passes the flag check with the default settings, and the checkpoint records
        // block 2, sequence 3 and the last event's hash as verified.
        verifySchedule.verify();
        assertThat(progress.findVerifiedCheckpoint()).isEqualTo(
                new AuditLedgerCheckpoint(true, 2, 3, blocks.getLast().events().getLast().hash()));
        assertThat(output).doesNotContain("Audit-Verification-Failed");

        var first = blocks.getFirst();
        var second = first.events().get(1);
        // Block 1 is rebuilt with event 2's payload changed but its old hash kept, so verification
        // fails at the first block and the fresh progress stays at genesis.
        var altered = new InMemoryAuditLedgerEvents();
        altered.appendIfAbsent(new AuditLedgerBlock(1, List.of(first.events().getFirst(), new AuditLedgerEvent(second.id(),
                second.sequence(), second.payload().replace("THING_UNDONE", "THING_DONE"), second.hashType(), second.hash()))));
        altered.appendIfAbsent(blocks.getLast());
        assertThat(verifiedCheckpoint(altered)).isEqualTo(AuditLedgerCheckpoint.genesis());
        assertThat(output).contains("Audit-Verification-Failed; Event-Hash not matching");

        // Holding only block 1 while the positions still name block 2 as the tail, verification
        // gets through block 1, checkpoints it and then logs the missing block 2.
        var missing = new InMemoryAuditLedgerEvents();
        missing.appendIfAbsent(first);
        assertThat(verifiedCheckpoint(missing).blockSequence()).isEqualTo(1);
        assertThat(output).contains("Audit-Verification-Failed; Missing Block 2 before recorded tail 2");
    }

    /**
     * In each round copyToSearch runs before addToLedger, so the outbox rows already carry the
     * sequences that the blocks record.
     */
    private void addBlocks() {
        audit.record(TestEvent.THING_DONE, AuditDetails.none());
        audit.record(TestEvent.THING_UNDONE, AuditDetails.none());
        outboxSchedule.copyToSearch();
        outboxSchedule.addToLedger();
        audit.record(TestEvent.THING_DONE, AuditDetails.none());
        outboxSchedule.copyToSearch();
        outboxSchedule.addToLedger();
    }

    /**
     * A new progress store for each call, so the returned checkpoint reflects only the given
     * blocks, checked against the shared outbox positions.
     */
    private AuditLedgerCheckpoint verifiedCheckpoint(InMemoryAuditLedgerEvents blocks) {
        var checkpoints = new InMemoryAuditLedgerProgress();
        new LedgerVerifier(checkpoints, positions, blocks).verifyLedger();
        return checkpoints.findVerifiedCheckpoint();
    }

    private static String previousHash(AuditLedgerEvent event) {
        // The link to the previous event is read from the payload JSON; a missing field gives "".
        return JSON.readTree(event.payload()).path("previousHash").asString("");
    }
}
