/*
 * Stores audit events in the outbox table and numbers them for consumers. append inserts
 * unsequenced rows, and assignSequences stamps a batch with consecutive sequences and one recorded
 * time. findAfter pages sequenced rows from an exclusive bookmark, and deleteUpTo trims consumed
 * rows. The row with the highest sequence is both the lock that serialises sequencers and the
 * point where numbering resumes, which is why deleteUpTo never removes it.
 */
package com.dravanix.audit.domain.infrastructure.db;

import static lombok.AccessLevel.PRIVATE;

import com.dravanix.audit.domain.model.AuditEvent;
import com.dravanix.audit.domain.model.AuditOutbox;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.experimental.PackagePrivate;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * MySQL implementation of the {@link AuditOutbox} contract, over the {@code AUDIT_OUTBOX} table.
 *
 * <p>Appending is an insert, reading a range scan, deleting a bounded delete, and sequencing an update that numbers
 * the unsequenced rows after the current maximum sequence. A sequencer that loses a race stands down until the next
 * run.
 */
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Repository
@AllArgsConstructor
public class AuditOutboxDatabaseRepository implements AuditOutbox {

	/**
	 * Longest IP address stored; longer values are truncated on append.
	 */
	@PackagePrivate
	static final int MAX_IP_ADDRESS_LENGTH = 45;

	/**
	 * Longest user agent stored; longer values are cut to this many characters on append.
	 */
	@PackagePrivate
	static final int MAX_USER_AGENT_LENGTH = 512;

	NamedParameterJdbcTemplate jdbc;
	TransactionTemplate transactionTemplate;
	Clock clock;

	@Override
	@Transactional(noRollbackFor = Exception.class)
	public void append(final AuditEvent event) {
		// Actor fields are caller-supplied, so they are truncated to the column limits before the insert
		final MapSqlParameterSource parameters = AuditEventRows.parametersOf(event);
		// The user agent is taken from the bound parameters, so a system actor's null stays null.
		parameters
				.addValue("actorIpAddress", truncated(event.actor().ipAddress(), MAX_IP_ADDRESS_LENGTH))
				.addValue("actorUserAgent", truncated((String) parameters.getValue("actorUserAgent"), MAX_USER_AGENT_LENGTH));
		jdbc.update(
				"INSERT INTO AUDIT_OUTBOX (" + AuditEventRows.COLUMNS + ") VALUES (" + AuditEventRows.VALUES + ")",
				parameters
		);
	}

	private static @Nullable String truncated(final @Nullable String value, final int maxLength) {
		// Null and short values pass through unchanged; a 600-character user agent keeps its first
		// 512 characters.
		return value != null && value.length() > maxLength ? value.substring(0, maxLength) : value;
	}

	@Override
	public int assignSequences(final int limit) {
		try {
			// Runs in its own read-committed transaction, so each query after the lock sees rows
			// that other transactions have committed.
			final Integer assigned = readCommitted().execute(status -> {
				final Sequenced lastSequenced = lockMostRecentSequence();
				final Long maxSequence = jdbc.queryForObject(
						"SELECT MAX(SEQUENCE) FROM AUDIT_OUTBOX", Map.of(), Long.class
				);
				// The locked row is not the maximum: another sequencer is in flight, this run stands down
				if (!Objects.equals(lastSequenced == null ? null : lastSequenced.sequence(), maxSequence)) {
					return 0;
				}
				// Takes the oldest unsequenced rows first, at most limit of them, so the ids are
				// in ascending order when numbered.
				final List<Long> ids = jdbc.queryForList(
						"SELECT ID FROM AUDIT_OUTBOX WHERE SEQUENCE IS NULL ORDER BY ID LIMIT :limit",
						Map.of("limit", limit), Long.class
				);
				if (ids.isEmpty()) {
					return 0;
				}
				// Numbering continues after the current maximum sequence
				sequence(
						ids,
						maxSequence == null ? 0 : maxSequence,
						// The stamp never goes back behind the one last handed out, even when the app clock does
						Math.max(clock.millis(), lastSequenced == null ? 0 : lastSequenced.recordedAt())
				);
				return ids.size();
			});
			return assigned == null ? 0 : assigned;
		} catch (final ConcurrencyFailureException | DuplicateKeyException e) {
			// Lost a race with a concurrent sequencer; the next run retries
			return 0;
		}
	}

	private TransactionTemplate readCommitted() {
		// Builds a fresh template on each call that copies the injected template's settings and
		// overrides only the isolation level, leaving the shared template unchanged.
		final TransactionTemplate readCommitted = new TransactionTemplate(
				transactionTemplate.getTransactionManager(), transactionTemplate
		);
		readCommitted.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
		return readCommitted;
	}

	private @Nullable Sequenced lockMostRecentSequence() {
		// Locks the most recently sequenced row, the one sequencing continues from
		return jdbc.query(
				"SELECT SEQUENCE, RECORDED_AT FROM AUDIT_OUTBOX"
						+ " WHERE SEQUENCE IS NOT NULL ORDER BY SEQUENCE DESC LIMIT 1 FOR UPDATE",
				Map.of(),
				(rs, rowNum) -> new Sequenced(rs.getLong("SEQUENCE"), rs.getLong("RECORDED_AT"))
		).stream().findFirst().orElse(null);
	}

	/**
	 * FIELD gives each id's 1-based position in the list, so with last 10 and ids [7, 9, 12] the
	 * rows get sequences 11, 12 and 13. With no earlier sequence, numbering starts at 1. All rows
	 * in the batch share one recordedAt.
	 */
	private void sequence(final List<Long> ids, final long last, final long recordedAt) {
		final int updated = jdbc.update(
				"UPDATE AUDIT_OUTBOX SET SEQUENCE = :last + FIELD(ID, :ids), RECORDED_AT = :recordedAt\n"
						+ "WHERE ID IN (:ids) AND SEQUENCE IS NULL",
				Map.of("last", last, "ids", ids, "recordedAt", recordedAt)
		);
		// Fewer updated rows than ids means some were sequenced concurrently; the whole batch is rolled back
		if (updated != ids.size()) {
			// Throwing inside the transaction callback rolls the whole batch back; assignSequences
			// catches the exception and reports 0.
			throw new ConcurrencyFailureException(
					"Audit events were sequenced concurrently, expected " + ids.size() + " but sequenced " + updated
			);
		}
	}

	private record Sequenced(long sequence, long recordedAt) {
	}

	@Override
	public List<AuditEvent> findAfter(final long sequence, final int limit) {
		// Returns only sequenced rows, because a NULL sequence never compares greater than a
		// number.
		return jdbc.query(
				"SELECT " + AuditEventRows.COLUMNS + " FROM AUDIT_OUTBOX "
						+ "WHERE SEQUENCE > :sequence ORDER BY SEQUENCE LIMIT :limit",
				Map.of("sequence", sequence, "limit", limit),
				AuditEventRows::map
		);
	}

	@Override
	@Transactional
	public int deleteUpTo(final long sequence, final int limit) {
		// The row holding the maximum sequence is kept, so sequencing can continue from it
		final Long maxSequence = jdbc.queryForObject(
				"SELECT MAX(SEQUENCE) FROM AUDIT_OUTBOX", Map.of(), Long.class
		);
		if (maxSequence == null) {
			return 0;
		}
		// Deletes oldest first, at most limit rows; with a maximum of 100 and a request up to 150,
		// only rows up to 99 are deleted.
		return jdbc.update(
				"DELETE FROM AUDIT_OUTBOX WHERE SEQUENCE <= :upTo ORDER BY SEQUENCE LIMIT :limit",
				Map.of("upTo", Math.min(sequence, maxSequence - 1), "limit", limit)
		);
	}

}
