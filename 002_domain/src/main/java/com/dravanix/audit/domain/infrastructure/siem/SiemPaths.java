/*
 * Holds the SIEM path constants and reduces request paths to a form that may be logged.
 */
package com.dravanix.audit.domain.infrastructure.siem;

/**
 * Where the SIEM API lives: the {@code /siem/v1/...} paths.
 */
public final class SiemPaths {

    public static final String SIEM_API_PATH_PREFIX = "/siem/v1";
    public static final String AUDIT_EVENTS_PATH = SIEM_API_PATH_PREFIX + "/audit-events";

    private SiemPaths() {
        // no instances
    }

    /**
     * The loggable form of a SIEM request path: the feed endpoint logs as-is, everything else
     * collapses to the prefix placeholder, so arbitrary request paths never reach the audit record.
     */
    public static String loggablePath(String requestUri) {
        // Exact string match: /siem/v1/audit-events stays as is, while /siem/v1/audit-events/ or
        // /siem/v1/other becomes /siem/v1/...; getRequestURI carries no query string.
        return AUDIT_EVENTS_PATH.equals(requestUri) ? AUDIT_EVENTS_PATH : SIEM_API_PATH_PREFIX + "/...";
    }
}
