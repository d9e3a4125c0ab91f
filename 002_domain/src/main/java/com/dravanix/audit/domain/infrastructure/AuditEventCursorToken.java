/*
 * Converts an AuditEventCursor to a string token and back. decode reverses encode, so a token
 * handed out in AuditEventPageView can be sent back as the cursor of the next search.
 */
package com.dravanix.audit.domain.infrastructure;

import com.dravanix.audit.domain.model.AuditEventCursor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Wire encoding of an {@link AuditEventCursor}: its occurrence time and sequence joined by a
 * colon, URL-safe base64 without padding. The token is opaque to clients.
 */
final class AuditEventCursorToken {

    private static final char SEPARATOR = ':';

    private AuditEventCursorToken() {}

    static String encode(AuditEventCursor cursor) {
        // For occurredAt 1700 and sequence 3, the raw text before base64 is 1700:3. decode splits
        // at the first colon, which works because decimal numbers print as digits and an optional
        // minus sign, never a colon.
        var raw = cursor.occurredAt() + String.valueOf(SEPARATOR) + cursor.sequence();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw.getBytes(StandardCharsets.US_ASCII));
    }

    /** @throws IllegalArgumentException when the token is not a cursor */
    static AuditEventCursor decode(String token) {
        // Bad base64 and non-numeric parts also end in IllegalArgumentException, since
        // NumberFormatException is a subclass of it. Every malformed token therefore fails the
        // same way.
        var raw = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.US_ASCII);
        var separatorIndex = raw.indexOf(SEPARATOR);
        if (separatorIndex < 0) {
            throw new IllegalArgumentException("not a cursor");
        }
        return new AuditEventCursor(
                Long.parseLong(raw.substring(0, separatorIndex)), Long.parseLong(raw.substring(separatorIndex + 1)));
    }
}
