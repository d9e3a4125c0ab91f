/*
 * Stand-in for the larger server's utilities: hex encoding of digests.
 */
package com.dravanix.util;

import java.util.HexFormat;

public final class CryptoUtil {

    private CryptoUtil() {
    }

    /** Lower-case hex digits, two per byte. */
    public static String encodeToHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
