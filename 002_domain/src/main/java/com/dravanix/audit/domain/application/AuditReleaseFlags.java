/*
 * Turns each audit feature's release flag into a boolean by asking ReleaseFlagResolver about a
 * fixed property key. Nothing here caches the answer, so every call asks the resolver again. Code
 * in this package checks the SIEM, ledger and dummy-events flags before it acts.
 */
package com.dravanix.audit.domain.application;

import com.dravanix.config.resolver.ReleaseFlagResolver;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AuditReleaseFlags {

    private final ReleaseFlagResolver resolver;

    public boolean isRecordingEnabled() {
        return resolver.isReleaseFlagEnabled("dravanix.releaseFlags.audit.recording.enabled");
    }

    public boolean isSearchEnabled() {
        return resolver.isReleaseFlagEnabled("dravanix.releaseFlags.audit.search.enabled");
    }

    public boolean isSiemEnabled() {
        return resolver.isReleaseFlagEnabled("dravanix.releaseFlags.audit.siem.enabled");
    }

    public boolean isLedgerEnabled() {
        return resolver.isReleaseFlagEnabled("dravanix.releaseFlags.audit.ledger.enabled");
    }

    public boolean isDummyEventsEnabled() {
        return resolver.isReleaseFlagEnabled("dravanix.releaseFlags.audit.dummyEvents.enabled");
    }
}
