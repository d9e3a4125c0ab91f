/*
 * Lists the kinds of client a request can come from, with UNKNOWN as the fallback.
 */
package com.dravanix.audit.domain.model;

import java.util.Arrays;

public enum RequestClient {
    WEB,
    OWA,
    OUTLOOK_ADDIN,
    PROCESS_CLIENT,
    SECUROOMS_DRIVE,
    UNKNOWN;

    public static RequestClient of(String client) {
        // Exact, case-sensitive match on the constant name; null or unmatched input such as "web"
        // yields UNKNOWN.
        return Arrays.stream(RequestClient.values())
                .filter(c -> c.name().equals(client))
                .findFirst()
                .orElse(UNKNOWN);
    }
}
