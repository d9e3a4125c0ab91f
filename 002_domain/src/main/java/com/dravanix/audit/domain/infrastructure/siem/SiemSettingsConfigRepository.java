/*
 * Reads the SIEM pull token hash and source name through LoadConfig on each call, with no caching,
 * so configuration changes apply to the next request. For the token hash, a missing or blank value
 * means no feed, while any other load failure or a value that does not parse throws
 * SiemSettingsUnreadableException. The source name never fails and falls back to a default.
 */
package com.dravanix.audit.domain.infrastructure.siem;

import com.dravanix.audit.domain.model.SiemSettings;
import com.dravanix.audit.domain.model.SiemSettingsUnreadableException;
import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.dto.ConfigKey;
import com.dravanix.config.application.error.LoadConfigError;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.domain.commons.model.Sha256TokenHash;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Repository;

/**
 * Resolves the SIEM settings from the dynamic configuration, freshly on every call. A token hash
 * that is set but does not parse — or a configuration backend that cannot be read — fails loudly
 * rather than silently disabling the feed.
 */
@Log4j2
@Repository
@RequiredArgsConstructor
public class SiemSettingsConfigRepository implements SiemSettings {

    private static final ConfigKey PULL_TOKEN_HASH = ConfigKey.of(SiemConfigKeys.PULL_TOKEN_HASH);
    private static final ConfigKey SOURCE_NAME = ConfigKey.of(SiemConfigKeys.SOURCE_NAME);

    /** The source name used when none is configured. */
    @SuppressWarnings("java:S1192") // Literal values
    private static final String DEFAULT_SOURCE_NAME = "dravanix";

    private final LoadConfig loadConfig;

    @Override
    public Optional<Sha256TokenHash> pullTokenHash() {
        // Loaded on each call, so setting or clearing the hash takes effect without a restart.
        var result = loadConfig.load(PULL_TOKEN_HASH);
        if (Result.hasFailed(result)) {
            // Only NOT_FOUND counts as absent; every other load error is treated as unreadable.
            if (Result.getFailure(result) == LoadConfigError.NOT_FOUND) return Optional.empty();
            // fail loud: an unreadable backend must not read as "no token"
            log.error("Cannot read the SIEM pull token hash: {}", Result.getFailure(result));
            throw new SiemSettingsUnreadableException("SIEM pull token hash cannot be read");
        }
        String stored = Result.getSuccess(result).convert().asString();
        // A blank stored value is treated like an absent key, which turns the feed off.
        if (stored == null || stored.isBlank()) return Optional.empty();
        var hash = Sha256TokenHash.fromStored(stored);
        // An empty result from fromStored means the stored text did not parse as a hash.
        if (hash.isEmpty()) {
            log.error("The stored SIEM pull token hash is malformed");
            throw new SiemSettingsUnreadableException("SIEM pull token hash is malformed");
        }
        return hash;
    }

    @Override
    public String sourceName() {
        var result = loadConfig.load(SOURCE_NAME);
        // Any load failure, not only NOT_FOUND, falls back to the default, because a source name
        // cannot block the feed.
        var name = Result.hasFailed(result) ? null : Result.getSuccess(result).convert().asString();
        return name == null || name.isBlank() ? DEFAULT_SOURCE_NAME : name;
    }
}
