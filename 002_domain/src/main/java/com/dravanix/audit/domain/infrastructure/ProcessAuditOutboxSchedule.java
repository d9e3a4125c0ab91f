/*
 * Runs three periodic outbox jobs: copying events to search, adding them to the ledger, and
 * purging the outbox. Each job checks its release flags on every run before delegating. Each uses
 * a fixed delay, so a job's next run starts only after its previous run has finished, plus the
 * delay.
 */
package com.dravanix.audit.domain.infrastructure;

import static lombok.AccessLevel.PRIVATE;

import com.dravanix.audit.domain.application.AuditReleaseFlags;
import com.dravanix.audit.domain.application.CopyAuditEventsToSearch;
import com.dravanix.audit.domain.application.PurgeAuditOutbox;
import com.dravanix.audit.domain.application.ledger.AddEventsToLedger;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The recurring duty that drains the transactional outbox.
 */
@Component
@FieldDefaults(level = PRIVATE, makeFinal = true)
@AllArgsConstructor
public class ProcessAuditOutboxSchedule {

	CopyAuditEventsToSearch copyAuditEventsToSearch;
	AddEventsToLedger addEventsToLedger;
	PurgeAuditOutbox purgeAuditOutbox;
	AuditReleaseFlags releaseFlags;

	@Scheduled(initialDelay = 5, fixedDelay = 5, timeUnit = TimeUnit.SECONDS)
	public void copyToSearch() {
		if (releaseFlags.isRecordingEnabled()) {
			copyAuditEventsToSearch.copy();
		}
	}

	/**
	 * Runs much less often than the search copy, and only when both the recording flag and the
	 * ledger flag are on.
	 */
	@Scheduled(initialDelay = 5, fixedDelay = 5, timeUnit = TimeUnit.MINUTES)
	public void addToLedger() {
		if (releaseFlags.isRecordingEnabled() && releaseFlags.isLedgerEnabled()) {
			addEventsToLedger.addEventsToLedger();
		}
	}

	@Scheduled(initialDelay = 60, fixedDelay = 60, timeUnit = TimeUnit.SECONDS)
	public void purge() {
		if (releaseFlags.isRecordingEnabled()) {
			purgeAuditOutbox.purge();
		}
	}

}
