/*
 * Translates between AuditEvent and the column layout shared by the outbox and event tables.
 * parametersOf builds the named parameters for an insert, and map rebuilds an event from a result
 * row. COLUMNS and VALUES list the same fields in the same order so they can be spliced into one
 * INSERT. Details go through AuditDetailsJson, and ids are stored as 16-byte binary.
 */
package com.dravanix.audit.domain.infrastructure.db;

import com.dravanix.audit.domain.model.AuditActor;
import com.dravanix.audit.domain.model.AuditEvent;
import com.dravanix.domain.commons.model.UniformPreciseTime;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Maps audit events to and from the tables that hold them: {@code AUDIT_OUTBOX} and {@code AUDIT_EVENT}. Both carry
 * the identical columns, so they share one column list and one mapping.
 */
final class AuditEventRows {

	static final String COLUMNS = "UUID, SEQUENCE, TYPE_DOMAIN, TYPE_NAME, ACTOR_KIND, ACTOR_ID, ACTOR_IMPERSONATOR_ID, ACTOR_LABEL"
			+ ", ACTOR_IP_ADDRESS, ACTOR_USER_AGENT, ACTOR_CLIENT, OCCURRED_AT, RECORDED_AT, DETAILS";

	static final String VALUES = ":uuid, :sequence, :typeDomain, :typeName, :actorKind, :actorId, :actorImpersonatorId"
			+ ", :actorLabel, :actorIpAddress, :actorUserAgent, :actorClient, :occurredAt, :recordedAt, :details";

	private static final String ACTOR_IMPERSONATOR_ID = "actorImpersonatorId";

	/**
	 * Actor kinds are stored by name in ACTOR_KIND, so renaming a constant makes existing rows
	 * fail in actorOf's valueOf.
	 */
	private enum ActorKind {
		USER,
		UNAUTHENTICATED,
		SYSTEM
	}

	private AuditEventRows() {
	}

	static MapSqlParameterSource parametersOf(final AuditEvent event) {
		final MapSqlParameterSource parameters = new MapSqlParameterSource()
				.addValue("uuid", bytesOf(event.id()))
				.addValue("sequence", event.sequence() == AuditEvent.UNSEQUENCED ? null : event.sequence())
				.addValue("typeDomain", event.type().domain())
				.addValue("typeName", event.type().name())
				.addValue("actorLabel", event.actor().label())
				.addValue("actorIpAddress", event.actor().ipAddress())
				.addValue("occurredAt", event.occurredAt().toEpochMilli())
				.addValue("recordedAt", event.recordedAt() == null ? null : event.recordedAt().toEpochMilli())
				.addValue("details", AuditDetailsJson.write(event.details()));
		// Every branch binds the same five actor keys, nulls included, so every placeholder in
		// VALUES has a value.
		return switch (event.actor()) {
			case final AuditActor.User actor -> parameters
					.addValue("actorKind", ActorKind.USER.name())
					.addValue("actorId", actor.id())
					.addValue(ACTOR_IMPERSONATOR_ID, actor.impersonatorId())
					.addValue("actorUserAgent", actor.userAgent())
					.addValue("actorClient", actor.client());
			case final AuditActor.Unauthenticated actor -> parameters
					.addValue("actorKind", ActorKind.UNAUTHENTICATED.name())
					.addValue("actorId", null)
					.addValue(ACTOR_IMPERSONATOR_ID, null)
					.addValue("actorUserAgent", actor.userAgent())
					.addValue("actorClient", actor.client());
			case final AuditActor.System actor -> parameters
					.addValue("actorKind", ActorKind.SYSTEM.name())
					.addValue("actorId", null)
					.addValue(ACTOR_IMPERSONATOR_ID, null)
					.addValue("actorUserAgent", null)
					.addValue("actorClient", null);
		};
	}

	static AuditEvent map(final ResultSet rs, final int rowNum) throws SQLException {
		// wasNull is called straight after SEQUENCE is read so that the null check applies to that
		// column.
		final long sequence = rs.getLong("SEQUENCE");
		final boolean sequenced = !rs.wasNull();
		// wasNull refers to the last read, so RECORDED_AT is checked right after it is read
		final long recordedMillis = rs.getLong("RECORDED_AT");
		final UniformPreciseTime recordedAt = rs.wasNull() ? null : UniformPreciseTime.from(recordedMillis);
		return new AuditEvent(
				uuidOf(rs.getBytes("UUID")),
				sequenced ? sequence : AuditEvent.UNSEQUENCED,
				new RecordedAuditEventType(rs.getString("TYPE_DOMAIN"), rs.getString("TYPE_NAME")),
				actorOf(rs),
				UniformPreciseTime.from(rs.getLong("OCCURRED_AT")),
				recordedAt,
				AuditDetailsJson.read(rs.getString("DETAILS"))
		);
	}

	private static AuditActor actorOf(final ResultSet rs) throws SQLException {
		final String label = rs.getString("ACTOR_LABEL");
		final String ipAddress = rs.getString("ACTOR_IP_ADDRESS");
		final String userAgent = rs.getString("ACTOR_USER_AGENT");
		final String client = rs.getString("ACTOR_CLIENT");
		// Columns a kind does not use are read but dropped: an unauthenticated actor gets no
		// label, and a system actor gets only its label.
		return switch (ActorKind.valueOf(rs.getString("ACTOR_KIND"))) {
			case USER -> new AuditActor.User(
					rs.getString("ACTOR_ID"),
					label,
					ipAddress,
					userAgent,
					client,
					rs.getString("ACTOR_IMPERSONATOR_ID")
			);
			case UNAUTHENTICATED -> new AuditActor.Unauthenticated(ipAddress, userAgent, client);
			case SYSTEM -> new AuditActor.System(label);
		};
	}

	/**
	 * Writes the most significant bits first, in ByteBuffer's default big-endian order; uuidOf
	 * reads them back in the same order.
	 */
	private static byte[] bytesOf(final UUID uuid) {
		return ByteBuffer.allocate(16)
				.putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits())
				.array();
	}

	/**
	 * Expects at least 16 bytes; a shorter array makes getLong throw BufferUnderflowException.
	 */
	private static UUID uuidOf(final byte[] bytes) {
		final ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return new UUID(buffer.getLong(), buffer.getLong());
	}

}
