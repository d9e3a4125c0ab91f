/*
 * Converts audit details to a JSON array of [column name, value] pairs and back. The shape of each
 * value marks its kind: a string is a single value, a list of strings is a multi-value, and a list
 * of pairs is a set of rows.
 */
package com.dravanix.audit.domain.infrastructure.db;

import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.audit.domain.model.AuditRow;

import java.util.List;

import tools.jackson.databind.json.JsonMapper;

/**
 * Serialises audit event details to JSON and back: single values are written as strings, multi-values as lists of
 * strings and rows as lists of column/value pairs.
 */
final class AuditDetailsJson {

	private static final JsonMapper JSON_MAPPER = new JsonMapper();

	private AuditDetailsJson() {
	}

	static String write(final AuditDetails details) {
		return JSON_MAPPER.writeValueAsString(details.data().entrySet().stream()
				.map(entry -> List.of(entry.getKey().name(), encode(entry.getValue())))
				.toList()
		);
	}

	@SuppressWarnings("unchecked")
	static AuditDetails read(final String json) {
		final AuditDetails.Builder builder = AuditDetails.builder();
		for (final List<Object> entry : (List<List<Object>>) JSON_MAPPER.readValue(json, List.class)) {
			final RecordedAuditColumn column = new RecordedAuditColumn((String) entry.get(0));
			switch (entry.get(1)) {
				case final String value -> builder.with(column, value);
				// A non-empty list whose first element is itself a list is read as rows, so an
				// empty list is read back as an empty multi-value.
				case final List<?> multi when !multi.isEmpty() && multi.getFirst() instanceof List -> builder
						.withRows(column, multi, AuditDetailsJson::readRow);
				case final List<?> multi -> builder.with(column,
						multi.stream().map(String.class::cast).toList()
				);
				// Any other JSON value, such as a number or null, is rejected.
				default -> throw new IllegalStateException("Unexpected audit detail value in " + column);
			}
		}
		return builder.build();
	}

	private static Object encode(final Object value) {
		return switch (value) {
			case final List<?> multi -> multi.stream()
					.map(AuditDetailsJson::encode)
					.toList();
			// Row cells are written without string conversion, and readRow accepts only a string
			// or a list of strings as a cell value.
			case final AuditRow row -> row.data().entrySet().stream()
					.map(entry -> List.of(entry.getKey().name(), entry.getValue()))
					.toList();
			// Everything else, including single values, is written through String.valueOf.
			default -> String.valueOf(value);
		};
	}

	@SuppressWarnings("unchecked")
	private static AuditRow.Builder readRow(final Object raw, final AuditRow.Builder builder) {
		for (final List<Object> entry : (List<List<Object>>) raw) {
			final RecordedAuditColumn column = new RecordedAuditColumn((String) entry.get(0));
			switch (entry.get(1)) {
				case final String value -> builder.with(column, value);
				// Rows cannot hold nested rows: a list cell is read as strings, and a non-string
				// element fails the cast.
				case final List<?> multi -> builder.with(column, multi.stream().map(String.class::cast).toList());
				default -> throw new IllegalStateException("Unexpected audit row value in " + column);
			}
		}
		return builder;
	}

}
