/*
 * Parses the from and to parameters of the SIEM feed: an ISO-8601 date-time with an offset is taken
 * as given, one without an offset is read as UTC.
 */
package com.dravanix.audit.domain.infrastructure;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

final class AuditFeedQueryInstant {

    private AuditFeedQueryInstant() {
    }

    /** @throws java.time.format.DateTimeParseException when the text is not an ISO-8601 date-time */
    static Instant parse(final String text) {
        final var parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(text, OffsetDateTime::from, LocalDateTime::from);
        return parsed instanceof OffsetDateTime withOffset
                ? withOffset.toInstant()
                : ((LocalDateTime) parsed).toInstant(ZoneOffset.UTC);
    }
}
