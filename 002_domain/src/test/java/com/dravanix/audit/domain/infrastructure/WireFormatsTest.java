/*
 * The wire formats the two APIs rest on: the cursor tokens and the feed's date-time parameters.
 */
package com.dravanix.audit.domain.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dravanix.audit.domain.model.AuditEventCursor;
import com.dravanix.audit.domain.model.AuditFeedPosition;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * Checks that the event and feed cursor tokens round-trip and reject malformed content, and that
 * feed date-time parameters are read with or without an offset.
 */
class WireFormatsTest {

    @Test
    void cursorTokensDecodeWhatTheyEncodeAndRejectAnythingElse() {
        // A cursor of epoch milliseconds and 42.
        var cursor = new AuditEventCursor(1_700_000_000_123L, 42);
        assertThat(AuditEventCursorToken.decode(AuditEventCursorToken.encode(cursor))).isEqualTo(cursor);
        var position = new AuditFeedPosition(42);
        assertThat(AuditFeedCursorToken.decode(AuditFeedCursorToken.encode(position))).isEqualTo(position);

        // Event cursors reject a single number and a non-numeric first part.
        for (var raw : new String[] {"1700", "a:1"}) {
            assertThatThrownBy(() -> AuditEventCursorToken.decode(token(raw))).isInstanceOf(IllegalArgumentException.class);
        }
        // Feed cursors reject content without the v1: prefix, a non-number and a negative
        // position.
        for (var raw : new String[] {"42", "v1:x", "v1:-1"}) {
            assertThatThrownBy(() -> AuditFeedCursorToken.decode(token(raw))).isInstanceOf(IllegalArgumentException.class);
        }
        // Text that is not Base64 at all fails the same way.
        assertThatThrownBy(() -> AuditEventCursorToken.decode("not base64!")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void feedInstantsTakeAnOffsetAsGivenAndReadOneWithoutAsUtc() {
        // The +02:00 offset is subtracted, so 10:15:30.5 becomes 08:15:30.5Z.
        assertThat(AuditFeedQueryInstant.parse("2026-03-01T10:15:30.5+02:00")).isEqualTo(Instant.parse("2026-03-01T08:15:30.5Z"));
        assertThat(AuditFeedQueryInstant.parse("2026-03-01T10:15:30Z")).isEqualTo(Instant.parse("2026-03-01T10:15:30Z"));
        // Without an offset the time is taken as UTC.
        assertThat(AuditFeedQueryInstant.parse("2026-03-01T10:15:30")).isEqualTo(Instant.parse("2026-03-01T10:15:30Z"));
        // A date alone, without a time, is rejected.
        assertThatThrownBy(() -> AuditFeedQueryInstant.parse("2026-03-01")).isInstanceOf(DateTimeParseException.class);
    }

    /**
     * Yields well-formed URL-safe Base64 without padding, so a failure must come from the decoded
     * content.
     */
    private static String token(String raw) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw.getBytes());
    }
}
