package com.dravanix.audit.domain.model;

import com.dravanix.domain.commons.model.Sha256TokenHash;

import java.util.Optional;

/**
 * The stored SIEM pull setup.
 */
public interface SiemSettings {

    /**
     * The SHA-256 hash of the pull token, or empty when none is set.
     */
    Optional<Sha256TokenHash> pullTokenHash();

    /**
     * The source name pulled events carry.
     */
    String sourceName();
}
