/*
 * Persists each consumer's outbox bookmark as a sequence plus string metadata stored as JSON, with
 * one row per consumer name.
 */
package com.dravanix.audit.domain.infrastructure.db;

import static lombok.AccessLevel.PRIVATE;

import com.dravanix.audit.domain.model.AuditOutboxConsumer;
import com.dravanix.audit.domain.model.AuditOutboxPosition;
import com.dravanix.audit.domain.model.AuditOutboxPositions;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * MySQL implementation of the {@link AuditOutboxPositions} contract, over the {@code AUDIT_OUTBOX_POSITION} table.
 *
 * <p>Advancing upserts and guards its own monotonicity in the one statement &ndash; a stale write loses to the row's
 * current value, so concurrent writers need no serialisation at all.
 */
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Repository
@AllArgsConstructor
public class AuditOutboxPositionsDatabaseRepository implements AuditOutboxPositions {

	private static final JsonMapper JSON_MAPPER = new JsonMapper();

	private static final TypeReference<Map<String, String>> METADATA = new TypeReference<>() {
	};

	NamedParameterJdbcTemplate jdbc;

	@Override
	public AuditOutboxPosition find(final AuditOutboxConsumer consumer) {
		// A consumer with no row yet starts at AuditOutboxPosition.START.
		return jdbc.query(
				"SELECT SEQUENCE, METADATA FROM AUDIT_OUTBOX_POSITION WHERE CONSUMER = :consumer",
				Map.of("consumer", consumer.name()),
				(rs, rowNum) -> new AuditOutboxPosition(
						rs.getLong("SEQUENCE"),
						JSON_MAPPER.readValue(rs.getString("METADATA"), METADATA)
				)
		).stream().findFirst().orElse(AuditOutboxPosition.START);
	}

	/**
	 * With 50 stored, advancing to 40 or to 50 changes nothing, while advancing to 60 stores both
	 * its sequence and its metadata.
	 */
	@Override
	@Transactional
	public void advance(final AuditOutboxConsumer consumer, final AuditOutboxPosition position) {
		// The row alias carries the candidate values: metadata only changes together with a greater sequence
		jdbc.update(
				"INSERT INTO AUDIT_OUTBOX_POSITION (CONSUMER, SEQUENCE, METADATA)\n"
						+ "VALUES (:consumer, :sequence, :metadata) AS ADVANCED\n"
						+ "ON DUPLICATE KEY UPDATE\n"
						+ "  METADATA = IF(ADVANCED.SEQUENCE > AUDIT_OUTBOX_POSITION.SEQUENCE,\n"
						+ "      ADVANCED.METADATA, AUDIT_OUTBOX_POSITION.METADATA),\n"
						+ "  SEQUENCE = GREATEST(ADVANCED.SEQUENCE, AUDIT_OUTBOX_POSITION.SEQUENCE)",
				Map.of(
						"consumer", consumer.name(),
						"sequence", position.sequence(),
						"metadata", JSON_MAPPER.writeValueAsString(position.metadata())
				)
		);
	}

}
