/*
 * Stand-in for the larger server's commons module: the stored SHA-256 hash of a secret token, which
 * admits the token whose hash it is.
 */
package com.dravanix.domain.commons.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;
import java.util.regex.Pattern;

public final class Sha256TokenHash {

    private static final Pattern HEX_SHA_256 = Pattern.compile("[0-9a-fA-F]{64}");

    private final byte[] hash;

    private Sha256TokenHash(byte[] hash) {
        this.hash = hash;
    }

    /** The hash stored as 64 hex digits; empty for anything else. */
    public static Optional<Sha256TokenHash> fromStored(String stored) {
        return HEX_SHA_256.matcher(stored).matches()
                ? Optional.of(new Sha256TokenHash(HexFormat.of().parseHex(stored)))
                : Optional.empty();
    }

    /** Whether the SHA-256 of the token's UTF-8 bytes is this hash, compared in constant time. */
    public boolean admits(String token) {
        try {
            var digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(digest, hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
