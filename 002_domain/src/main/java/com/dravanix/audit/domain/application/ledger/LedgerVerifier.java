/*
 * Checks the ledger's hash chain block by block, resuming from the last verified checkpoint.
 * verifyLedger walks blocks by increasing sequence, and verifyBlock checks each block's number and
 * then its events in order. verifyEvent applies the sequence, identity, chain and hash checks.
 * Every failure is logged with the prefix Audit-Verification-Failed and turns the checkpoint into
 * a failed one. The checkpoint is saved after each fully verified block.
 */
package com.dravanix.audit.domain.application.ledger;

import com.dravanix.audit.domain.model.AuditOutboxConsumer;
import com.dravanix.audit.domain.model.AuditOutboxPositions;
import com.dravanix.audit.domain.model.ledger.AuditLedgerBlock;
import com.dravanix.audit.domain.model.ledger.AuditLedgerCheckpoint;
import com.dravanix.audit.domain.model.ledger.AuditLedgerEvent;
import com.dravanix.audit.domain.model.ledger.AuditLedgerEvents;
import com.dravanix.audit.domain.model.ledger.AuditLedgerProgress;
import com.dravanix.util.CryptoUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

@Log4j2
@RequiredArgsConstructor
@Service
public class LedgerVerifier {

	private static final JsonMapper JSON_MAPPER = new JsonMapper();

	/**
	 * Named results for the check methods, read as whether a check passed.
	 */
	private static final boolean INVALID = false, VALID = true;

	private final AuditLedgerProgress ledgerProgress;
	private final AuditOutboxPositions positions;
	private final AuditLedgerEvents auditLedgerEvents;

	public void verifyLedger() {
		AuditLedgerCheckpoint checkpoint = ledgerProgress.findVerifiedCheckpoint();
		// A stored checkpoint that is already not intact stops the run before any block is read.
		if (!checkpoint.intact()) {
			log.error("Audit-Verification-Failed; Ledger is not intact");
			return;
		}
		// Last block sequence the ledger consumer has recorded as written
		final long ledgerTail = AuditLedgerBlock.blockSequenceOf(positions.find(AuditOutboxConsumer.LEDGER));
		while (true) {
			final var block = auditLedgerEvents.find(checkpoint.blockSequence() + 1);
			if (block.isEmpty()) {
				// Running out of blocks before the recorded tail means a block is missing
				if (checkpoint.blockSequence() < ledgerTail) {
					log.error("Audit-Verification-Failed; Missing Block {} before recorded tail {}",
							checkpoint.blockSequence() + 1, ledgerTail);
				}
				return;
			}
			checkpoint = verifyBlock(checkpoint, block.get());
			if (!checkpoint.intact()) {
				// A failed checkpoint is never saved, so the stored one stays at the last fully
				// verified block.
				break;
			}
			ledgerProgress.updateVerifiedCheckpoint(checkpoint);
		}
	}

	private AuditLedgerCheckpoint verifyBlock(
			AuditLedgerCheckpoint checkpoint,
			AuditLedgerBlock block
	) {
		// find was called with exactly this sequence, so a mismatch means the stored block carries
		// a different number than the one it was looked up by.
		if (checkpoint.blockSequence() + 1 != block.blockSequence()) {
			log.error("Audit-Verification-Failed; Block-Sequences not matching for Blocks '{}' and '{}'", checkpoint.blockSequence(), block.blockSequence());
			return AuditLedgerCheckpoint.failed();
		}
		for (AuditLedgerEvent event : block.events()) {
			checkpoint = verifyEvent(checkpoint, block, event);
			if (!checkpoint.intact()) {
				break;
			}
		}
		return checkpoint;
	}

	private AuditLedgerCheckpoint verifyEvent(
			AuditLedgerCheckpoint checkpoint,
			AuditLedgerBlock block,
			AuditLedgerEvent event
	) {
		// The checks run in this order and stop at the first failure, so each bad event logs only
		// one error.
		if (!eventSequenceValid(checkpoint, event) ||
				!eventIdentityValid(event) ||
				!eventHashChainValid(checkpoint, event) ||
				!eventCurrentHashValid(event)) {
			return AuditLedgerCheckpoint.failed();
		}
		return AuditLedgerCheckpoint.successfulEvent(block, event);
	}

	private boolean eventCurrentHashValid(AuditLedgerEvent event) {
		final var digest = createDigest(event);
		if (digest.isEmpty()) {
			return INVALID;
		}
		// The hash is recomputed over the stored payload text with the event's own hash type and
		// compared as a hex string.
		digest.get().update(event.payload().getBytes(StandardCharsets.UTF_8));
		final var hash = CryptoUtil.encodeToHex(digest.get().digest());
		if (!event.hash().equals(hash)) {
			log.error("Audit-Verification-Failed; Event-Hash not matching for Event {} expected '{}' but was '{}'", event.id(), event.hash(), hash);
			return INVALID;
		}
		return VALID;
	}

	private boolean eventIdentityValid(AuditLedgerEvent event) {
		try {
			// A payload without an id reads as an empty string, which fails the comparison with
			// the event's id.
			final String payloadId = JSON_MAPPER.readTree(event.payload()).path("id").asString("");
			if (event.id().toString().equals(payloadId)) {
				return VALID;
			}
		} catch (JacksonException e) {
			log.error("Audit-Verification-Failed; Payload of Event {} is not valid JSON", event.id(), e);
			return INVALID;
		}

		log.error("Audit-Verification-Failed; Event identity does not match hashed payload for Event {}", event.id());
		return INVALID;
	}

	private boolean eventHashChainValid(AuditLedgerCheckpoint checkpoint, AuditLedgerEvent event) {
		final var previousHash = extractPreviousHash(event);
		if (previousHash.isEmpty()) {
			return INVALID;
		}

		// Without a prior event hash the event counts as the ledger's first and must carry an
		// empty previousHash; a missing field also reads as empty and passes. Every later event
		// must name exactly the hash in the checkpoint.
		if (checkpoint.eventHash() == null && !previousHash.get().isEmpty()) {
			log.error("Audit-Verification-Failed; First Event {} in ledger contained previousHash '{}' but shouldn't", event.id(), previousHash.get());
			return INVALID;
		} else if (checkpoint.eventHash() != null && !checkpoint.eventHash().equals(previousHash.get())) {
			log.error("Audit-Verification-Failed; Event-Chain not matching for Event {} expected '{}' but was '{}'", event.id(), checkpoint.eventHash(), previousHash.get());
			return INVALID;
		}
		return VALID;
	}

	private boolean eventSequenceValid(AuditLedgerCheckpoint checkpoint, AuditLedgerEvent event) {
		// Example: with the checkpoint at event 41, only event 42 is accepted next.
		if (checkpoint.eventSequence() + 1 != event.sequence()) {
			log.error("Audit-Verification-Failed; Event-Sequences not matching for Event {} expected '{}' but was '{}'", event.id(), checkpoint.eventSequence() + 1, event.sequence());
			return INVALID;
		}
		return VALID;
	}

	private Optional<String> extractPreviousHash(AuditLedgerEvent event) {
		try {
			// An empty Optional means the JSON could not be parsed, while an empty string means a
			// parsed payload without a previousHash.
			return Optional.of(JSON_MAPPER.readTree(event.payload()).path("previousHash").asString(""));
		} catch (JacksonException e) {
			log.error("Audit-Verification-Failed; Payload of Event {} is not valid JSON", event.id(), e);
			return Optional.empty();
		}
	}

	private Optional<MessageDigest> createDigest(AuditLedgerEvent event) {
		try {
			// The algorithm named in the stored event is used; an unknown name fails the check
			// instead of throwing.
			return Optional.of(MessageDigest.getInstance(event.hashType()));
		} catch (NoSuchAlgorithmException e) {
			log.error("Audit-Verification-Failed; Given HashType {} for event {} is invalid", event.hashType(), event.id(), e);
			return Optional.empty();
		}
	}

}
