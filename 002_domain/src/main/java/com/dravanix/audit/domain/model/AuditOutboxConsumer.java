package com.dravanix.audit.domain.model;

/**
 * A downstream consumer reading the outbox sequence at its own pace.
 */
public enum AuditOutboxConsumer {

    /** The search-store consumer. */
    SEARCH,

    /** The ledger consumer. */
    LEDGER
}
