/*
 * Lists the four outcomes of checking a SIEM pull request.
 */
package com.dravanix.audit.domain.model;

/**
 * Why a SIEM pull was allowed or refused.
 */
public enum SiemAccessDecision {
    GRANTED,
    NOT_CONFIGURED,
    TOKEN_REJECTED,
    CONFIGURATION_UNREADABLE
}
