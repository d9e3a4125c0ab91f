/*
 * Decides SIEM access by checking, in order, the release flag, the stored pull-token hash and the
 * presented token, and returns the first decision that fails. A disabled flag and an absent hash
 * both give NOT_CONFIGURED. Unreadable settings give CONFIGURATION_UNREADABLE instead of
 * propagating the exception.
 */
package com.dravanix.audit.domain.application;

import com.dravanix.audit.domain.model.SiemAccessDecision;
import com.dravanix.audit.domain.model.SiemPullToken;
import com.dravanix.audit.domain.model.SiemSettings;
import com.dravanix.audit.domain.model.SiemSettingsUnreadableException;
import com.dravanix.domain.commons.model.Sha256TokenHash;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CheckSiemAccessService implements CheckSiemAccess {

    private final AuditReleaseFlags releaseFlags;
    private final SiemSettings siemSettings;

    @Override
    public SiemAccessDecision check(@Nullable String presentedToken) {
        if (!releaseFlags.isSiemEnabled()) {
            return SiemAccessDecision.NOT_CONFIGURED;
        }
        Optional<Sha256TokenHash> tokenHash;
        try {
            // The settings are read only after the flag check, so a disabled feature never touches
            // them.
            tokenHash = siemSettings.pullTokenHash();
        } catch (SiemSettingsUnreadableException e) {
            return SiemAccessDecision.CONFIGURATION_UNREADABLE;
        }
        if (tokenHash.isEmpty()) {
            return SiemAccessDecision.NOT_CONFIGURED;
        }
        Optional<SiemPullToken> presentedPullToken = SiemPullToken.from(presentedToken);
        // When SiemPullToken.from yields nothing for the presented value, the request is rejected
        // without comparing anything against the hash.
        if (presentedPullToken.isEmpty()) {
            return SiemAccessDecision.TOKEN_REJECTED;
        }
        return tokenHash.get().admits(presentedPullToken.get().value())
                ? SiemAccessDecision.GRANTED
                : SiemAccessDecision.TOKEN_REJECTED;
    }
}
