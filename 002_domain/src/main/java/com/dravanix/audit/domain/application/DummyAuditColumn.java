/*
 * Detail column keys that only GenerateDummyEvents writes, including the per-file row columns
 * FILE_UUID, FILE_NAME and FILE_SIZE.
 */
package com.dravanix.audit.domain.application;

import com.dravanix.audit.domain.model.AuditColumn;

/** Columns the event generator writes. */
enum DummyAuditColumn implements AuditColumn {
    LOGIN_EMAIL,
    GRANTED_ROLES,
    LOGIN_FAILURE_REASON,
    DELIVERY_SHARE_UUID,
    DOWNLOAD_TICKET_UUID,
    DOWNLOAD_TYPE,
    ENCRYPTED,
    RECIPIENTS,
    ATTACHMENTS,
    AUTHORIZED_FILES,
    FILE_UUID,
    FILE_NAME,
    FILE_SIZE
}
