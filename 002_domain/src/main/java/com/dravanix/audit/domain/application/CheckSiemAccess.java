/*
 * Entry point for deciding a SIEM pull, implemented by CheckSiemAccessService; a null token is
 * valid input and still yields a SiemAccessDecision.
 */
package com.dravanix.audit.domain.application;

import com.dravanix.audit.domain.model.SiemAccessDecision;

import org.jspecify.annotations.Nullable;

public interface CheckSiemAccess {

    /**
     * Checks whether the given token admits a SIEM pull right now.
     *
     * @param presentedToken the bearer token from the request, possibly {@code null}
     */
    SiemAccessDecision check(@Nullable String presentedToken);
}
