/*
 * Moves audit events from the outbox into a hash-chained ledger, one block at a time. Each round
 * reads the ledger consumer's outbox position and up to 500 following events in one transaction.
 * It hashes them into a block linked to the last hash of the previous block and appends the block
 * unless its sequence is already taken. It then advances the position in a separate transaction.
 * The loop ends when no events follow the position.
 */
package com.dravanix.audit.domain.application.ledger;

import com.dravanix.audit.domain.model.AuditEvent;
import com.dravanix.audit.domain.model.AuditOutbox;
import com.dravanix.audit.domain.model.AuditOutboxConsumer;
import com.dravanix.audit.domain.model.AuditOutboxPosition;
import com.dravanix.audit.domain.model.AuditOutboxPositions;
import com.dravanix.audit.domain.model.ledger.AuditLedgerBlock;
import com.dravanix.audit.domain.model.ledger.AuditLedgerEvent;
import com.dravanix.audit.domain.model.ledger.AuditLedgerEventPayload;
import com.dravanix.audit.domain.model.ledger.AuditLedgerEvents;
import com.dravanix.util.CryptoUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.json.JsonMapper;

@Log4j2
@RequiredArgsConstructor
@Service
public class AddEventsToLedger {

	private static final JsonMapper JSON_MAPPER = new JsonMapper();

	/**
	 * Upper bound on events read per round, and so on events per block.
	 */
	private static final int MAX_EVENTS_PER_BLOCK = 500;

	private final AuditOutbox auditOutbox;
	private final AuditOutboxPositions positions;
	private final AuditLedgerEvents auditLedgerEvents;
	private final TransactionTemplate transactionTemplate;

	public void addEventsToLedger() {
		log.info("Starting to add events to ledger");
		while (true) {
			// Position and events are read in the same transaction, so the batch starts right
			// after the position it was read against.
			final PendingEvents pending = transactionTemplate.execute(status -> {
				final var outboxPosition = positions.find(AuditOutboxConsumer.LEDGER);
				return new PendingEvents(
						outboxPosition,
						auditOutbox.findAfter(outboxPosition.sequence(), MAX_EVENTS_PER_BLOCK)
				);
			});

			if (pending.events().isEmpty()) {
				log.info("Done updating events to ledger");
				break;
			}

			log.info("Found {} Events, previous Block was {}", pending.events().size(), AuditLedgerBlock.blockSequenceOf(pending.position()));

			final var block = hashEvents(pending.position(), pending.events());
			if (auditLedgerEvents.appendIfAbsent(block)) {
				log.info("Wrote Block {} to Ledger", block.blockSequence());
				// The position moves only after the block is stored; because the two writes are
				// separate transactions, a stop between them leaves a stored block with an old
				// position, which a later round meets in the branch below.
				advancePosition(block);
			} else {
				// The block is already in the ledger, so the position is advanced to the
				// stored block instead of the one built here.
				final long blockSequence = block.blockSequence();
				log.warn("Block {} was already present, syncing with db", blockSequence);
				// Taking the stored block's position keeps later blocks chained to what is
				// actually in the ledger, not to the hashes computed in this round.
				advancePosition(auditLedgerEvents
						.find(blockSequence)
						.orElseThrow(() -> new IllegalStateException("Ledger rejected block " + blockSequence + " but does not contain it")));
			}
			log.info("Done updating db for block {}", block.blockSequence());
		}
	}

	private void advancePosition(AuditLedgerBlock block) {
		transactionTemplate.executeWithoutResult(status -> positions.advance(AuditOutboxConsumer.LEDGER, block.position()));
	}

	private AuditLedgerBlock hashEvents(AuditOutboxPosition position, List<AuditEvent> pendingEvents) {
		final List<AuditLedgerEvent> events = new ArrayList<>();
		// The chain continues from the last event hash carried by the position, so the first event
		// of this block links to the last event of the previous one.
		String previousHash = AuditLedgerBlock.latestEventHashOf(position);
		long sequence = position.sequence();
		for (AuditEvent event : pendingEvents) {
			// Events must follow without gaps: after position 100 the batch has to be 101, 102 and
			// so on, otherwise the round fails before anything is written.
			if (sequence + 1 != event.sequence()) {
				throw new IllegalStateException("Sequence-Numbers do not match.");
			}
			final AuditLedgerEvent ledgerEvent = hashEvent(event, previousHash);
			events.add(ledgerEvent);
			previousHash = ledgerEvent.hash();
			sequence = ledgerEvent.sequence();
		}
		// Block numbers grow by one per round, e.g. a position in block 7 yields block 8.
		return new AuditLedgerBlock(AuditLedgerBlock.blockSequenceOf(position) + 1, events);
	}

	private AuditLedgerEvent hashEvent(AuditEvent event, String previousHash) {
		final var payload = AuditLedgerEventPayload.of(event, previousHash);
		// The same serialized string is hashed and stored as the payload, so a verifier can rehash
		// exactly the stored text.
		final var payloadAsString = JSON_MAPPER.writeValueAsString(payload);

		final var hashType = "SHA-256";
		final var digest = createDigest(hashType);
		hash(digest, payloadAsString);
		// The hex digest is stored together with the algorithm name, which tells a verifier which
		// digest to recreate.
		final var hash = CryptoUtil.encodeToHex(digest.digest());

		return new AuditLedgerEvent(
				event.id(),
				event.sequence(),
				payloadAsString,
				hashType,
				hash
		);
	}

	private void hash(MessageDigest digest, String data) {
		digest.update(data.getBytes(StandardCharsets.UTF_8));
	}

	private MessageDigest createDigest(String hashType) {
		try {
			return MessageDigest.getInstance(hashType);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private record PendingEvents(
			AuditOutboxPosition position,
			List<AuditEvent> events
	) {
	}

}
