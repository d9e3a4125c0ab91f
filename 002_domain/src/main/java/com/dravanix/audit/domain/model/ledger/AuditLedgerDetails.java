/*
 * Reduces audit details to a list of column names, keeping which columns were present but not
 * their values.
 */
package com.dravanix.audit.domain.model.ledger;

import com.dravanix.audit.domain.model.AuditColumn;
import com.dravanix.audit.domain.model.AuditDetails;

import java.util.List;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record AuditLedgerDetails(
        List<String> columns
) {
    public AuditLedgerDetails {
        columns = List.copyOf(columns);
    }

    /**
     * Sorting makes the result independent of the map's iteration order.
     */
    static AuditLedgerDetails of(AuditDetails details) {
        return new AuditLedgerDetails(details.data()
                .keySet()
                .stream()
                .map(AuditColumn::name)
                .sorted()
                .toList());
    }
}
