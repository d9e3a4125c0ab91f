/*
 * Converts a feed position to and from the opaque cursor string the SIEM stores, holding the
 * sequence behind a "v1:" prefix in unpadded URL-safe Base64.
 */
package com.dravanix.audit.domain.infrastructure;

import com.dravanix.audit.domain.model.AuditFeedPosition;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class AuditFeedCursorToken {

    private static final String PREFIX = "v1:";

    private AuditFeedCursorToken() {
    }

    static String encode(final AuditFeedPosition position) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString((PREFIX + position.sequence()).getBytes(StandardCharsets.US_ASCII));
    }

    static AuditFeedPosition decode(final String token) {
        // The bytes are read as US-ASCII, matching encode. The prefix check rejects Base64 that is
        // valid but was not produced by encode.
        final var raw = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.US_ASCII);
        if (!raw.startsWith(PREFIX)) {
            throw new IllegalArgumentException("not a feed cursor");
        }
        return new AuditFeedPosition(Long.parseLong(raw.substring(PREFIX.length())));
    }
}
