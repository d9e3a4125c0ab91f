/*
 * Holds the dynamic-config key names for the SIEM pull token hash and the source name.
 */
package com.dravanix.audit.domain.infrastructure.siem;

/**
 * Dynamic-config keys for the SIEM API: the pull token hash (the gate — empty means the feed does
 * not exist) and the source name, which shares its key with the syslog appender's app name.
 */
public final class SiemConfigKeys {

    public static final String PULL_TOKEN_HASH = "dravanix.siem.pull.token.hash";
    /**
     * Changing this key also changes the syslog appender's app name, since both read it.
     */
    public static final String SOURCE_NAME = "dravanix.log.appender.syslog.appName";

    private SiemConfigKeys() {
        throw new UnsupportedOperationException("Constants class should not be instantiated!");
    }
}
