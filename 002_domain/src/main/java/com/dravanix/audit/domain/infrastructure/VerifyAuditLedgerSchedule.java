/*
 * Periodically verifies the ledger's hash chain by delegating to the ledger verifier, but only
 * while recording and the ledger are enabled.
 */
package com.dravanix.audit.domain.infrastructure;

import static lombok.AccessLevel.PRIVATE;

import com.dravanix.audit.domain.application.AuditReleaseFlags;
import com.dravanix.audit.domain.application.ledger.LedgerVerifier;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The recurring check of the blocks that the outbox schedule adds to the ledger.
 */
@Component
@FieldDefaults(level = PRIVATE, makeFinal = true)
@AllArgsConstructor
public class VerifyAuditLedgerSchedule {

	LedgerVerifier ledgerVerifier;
	AuditReleaseFlags releaseFlags;

	/**
	 * Runs at the pace of the ledger additions, starting a minute after the first of them.
	 */
	@Scheduled(initialDelay = 6, fixedDelay = 5, timeUnit = TimeUnit.MINUTES)
	public void verify() {
		if (releaseFlags.isRecordingEnabled() && releaseFlags.isLedgerEnabled()) {
			ledgerVerifier.verifyLedger();
		}
	}

}
