/*
 * Builds the name-to-type map once, in the constructor, from every catalog bean Spring injects,
 * and answers all later lookups from that map.
 */
package com.dravanix.audit.domain.application;

import com.dravanix.audit.domain.model.AuditEventType;
import com.dravanix.audit.domain.model.AuditEventTypeCatalog;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Resolves {@link AuditEventType}s by their qualified name, indexing every {@link
 * AuditEventTypeCatalog} in the application. A name nothing recognises yields no type rather than an
 * exception.
 */
@Service
public class KnownAuditEventTypes {

    private final Map<String, AuditEventType> types = new HashMap<>();

    public KnownAuditEventTypes(List<AuditEventTypeCatalog> catalogs) {
        // put overwrites, so a later catalog's type replaces an earlier one with the same
        // qualified name; the map holds one type per name.
        catalogs.stream().flatMap(catalog -> catalog.types().stream()).forEach(type -> this.types.put(
                type.qualifiedName(), type));
    }

    /**
     * Sorts on every call, because the HashMap has no order of its own.
     */
    public List<AuditEventType> sortedByQualifiedName() {
        return types.values().stream()
                .sorted(Comparator.comparing(AuditEventType::qualifiedName))
                .toList();
    }

    /**
     * Unknown names are dropped silently and duplicates collapse; for example, names a, a and
     * unknown yield a set holding only a, and empty input gives an empty set.
     */
    public Set<AuditEventType> toDomain(Collection<String> names) {
        Set<AuditEventType> types = new HashSet<>();
        for (String name : names) {
            var type = this.types.get(name);
            if (type != null) {
                types.add(type);
            }
        }
        return types;
    }
}
