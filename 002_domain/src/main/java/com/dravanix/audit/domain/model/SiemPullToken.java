/*
 * Wraps a presented SIEM pull credential, rejecting blank or over-long values and masking the
 * value in toString.
 */
package com.dravanix.audit.domain.model;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The pull credential exactly as presented. Its value is kept out of
 * {@link #toString()}.
 */
public record SiemPullToken(String value) {

    /** The longest credential accepted. */
    public static final int MAX_LENGTH = 5000;

    public SiemPullToken {
        if (value == null || value.isBlank() || value.length() > MAX_LENGTH) {
            throw new IllegalArgumentException(
                    "token must be present and at most %d characters".formatted(MAX_LENGTH));
        }
    }

    /**
     * The credential a request carried, or empty when it carried none.
     *
     * <p>A blank or oversized token is treated as no credential at all.
     */
    public static Optional<SiemPullToken> from(@Nullable String presented) {
        // Repeats the constructor's checks first, so a bad credential yields empty instead of
        // throwing. A token of exactly 5000 characters is accepted.
        if (presented == null || presented.isBlank() || presented.length() > MAX_LENGTH) {
            return Optional.empty();
        }
        return Optional.of(new SiemPullToken(presented));
    }

    @Override
    public String toString() {
        // Replaces the record's generated toString so the credential never appears in logs or
        // messages.
        return "SiemPullToken(***)";
    }
}
