/*
 * Reads the table of sequenced audit events as a feed. readAfter pages forward from an exclusive
 * sequence bookmark, and positionBefore turns a point in time into such a bookmark.
 */
package com.dravanix.audit.domain.infrastructure.db;

import static lombok.AccessLevel.PRIVATE;

import com.dravanix.audit.domain.model.AuditEvent;
import com.dravanix.audit.domain.model.AuditFeed;
import com.dravanix.audit.domain.model.AuditFeedPosition;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * MySQL implementation of the {@link AuditFeed} contract, over the {@code AUDIT_EVENT} table.
 *
 * <p>The read is a range scan from the bookmark, and the position is found from {@code MAX(SEQUENCE)} and the first
 * event recorded at or after the requested time.
 */
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Repository
@AllArgsConstructor
public class AuditFeedDatabaseRepository implements AuditFeed {

	NamedParameterJdbcTemplate jdbc;

	@Override
	public List<AuditEvent> readAfter(final AuditFeedPosition position, final int limit) {
		// SEQUENCE > :sequence makes the bookmark exclusive, so passing the last sequence returned
		// gives the next page.
		return jdbc.query(
				"SELECT " + AuditEventRows.COLUMNS + " FROM AUDIT_EVENT "
						+ "WHERE SEQUENCE > :sequence ORDER BY SEQUENCE LIMIT :limit",
				Map.of("sequence", position.sequence(), "limit", limit),
				AuditEventRows::map
		);
	}

	@Override
	public AuditFeedPosition positionBefore(final Instant recordedFrom) {
		final Long tailSequence = jdbc.queryForObject(
				"SELECT MAX(SEQUENCE) FROM AUDIT_EVENT", Map.of(), Long.class
		);
		final Long afterSequence = jdbc.queryForList(
						"SELECT SEQUENCE FROM AUDIT_EVENT WHERE RECORDED_AT >= :from\n"
								+ "ORDER BY RECORDED_AT, SEQUENCE LIMIT 1",
						Map.of("from", epochMilliRoundedUp(recordedFrom)),
						Long.class
				).stream()
				.findFirst()
				.orElse(null);
		if (afterSequence != null) {
			// The position is one less than the first match because readAfter is exclusive: a
			// first match of 42 gives position 41, and the read starts at 42.
			return new AuditFeedPosition(afterSequence - 1);
		}
		// No event recorded at or after the mark: position after the newest event, or at the start when there is none
		return tailSequence == null ? AuditFeedPosition.START : new AuditFeedPosition(tailSequence);
	}

	private static long epochMilliRoundedUp(final Instant instant) {
		final long epochMilli = instant.toEpochMilli();
		// RECORDED_AT holds whole milliseconds, so a time inside a millisecond rounds up: 1000 ms
		// plus 0.4 ms becomes 1001, which leaves out events recorded at 1000.
		return instant.getNano() % 1_000_000 == 0 ? epochMilli : epochMilli + 1;
	}

}
