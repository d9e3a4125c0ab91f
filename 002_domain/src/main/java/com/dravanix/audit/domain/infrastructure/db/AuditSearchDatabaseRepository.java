/*
 * Stores audit events as rows of AUDIT_EVENT and reads them back page by page for the search API.
 * Each insert also writes a SEARCH_TEXT column built from the event's searchable values, which the
 * free-text filter matches with LIKE. A search turns the query into WHERE predicates and named
 * parameters, adds a keyset condition for the page cursor, then orders by occurrence time and
 * sequence. The same sequence numbers serve as the bound for finding the first event from an
 * instant and for deleting older rows in limited batches.
 */
package com.dravanix.audit.domain.infrastructure.db;

import com.dravanix.audit.domain.model.AuditEvent;
import com.dravanix.audit.domain.model.AuditEventCursor;
import com.dravanix.audit.domain.model.AuditEventOrder;
import com.dravanix.audit.domain.model.AuditEventPage;
import com.dravanix.audit.domain.model.AuditEventQuery;
import com.dravanix.audit.domain.model.AuditEventSlice;
import com.dravanix.audit.domain.model.AuditSearch;
import com.dravanix.audit.domain.model.ClientFilter;
import com.dravanix.audit.domain.model.DomainFilter;
import com.dravanix.audit.domain.model.RequestClient;
import com.dravanix.audit.domain.model.TextMatch;
import com.dravanix.audit.domain.model.TimeRange;
import com.dravanix.audit.domain.model.TypeFilter;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Persists recorded audit events in the {@code AUDIT_EVENT} table and retrieves them from it,
 * applying the query filters as WHERE predicates. The free-text search matches a stored union of
 * all searchable values ({@code SEARCH_TEXT}) with {@code LIKE}.
 */
@Repository
@RequiredArgsConstructor
public class AuditSearchDatabaseRepository implements AuditSearch {

    /**
     * Column order here must match the named parameters that AuditEventRows.parametersOf and
     * parametersOf below supply; searchText is the only one added here.
     */
    @SuppressWarnings("java:S1192") // Literal values
    private static final String INSERT_EVENT_SQL = "INSERT INTO AUDIT_EVENT (UUID, SEQUENCE, TYPE_DOMAIN, TYPE_NAME, "
            + "ACTOR_KIND, ACTOR_ID, ACTOR_IMPERSONATOR_ID, ACTOR_LABEL, "
            + "ACTOR_IP_ADDRESS, ACTOR_USER_AGENT, ACTOR_CLIENT, "
            + "OCCURRED_AT, RECORDED_AT, DETAILS, SEARCH_TEXT) "
            + "VALUES (:uuid, :sequence, :typeDomain, :typeName, "
            + ":actorKind, :actorId, :actorImpersonatorId, :actorLabel, "
            + ":actorIpAddress, :actorUserAgent, :actorClient, "
            + ":occurredAt, :recordedAt, :details, :searchText)";
    /**
     * SEARCH_TEXT is written but never selected; the columns listed are those AuditEventRows::map
     * reads.
     */
    @SuppressWarnings("java:S1192") // Literal values
    private static final String SELECT_EVENT_SQL = "SELECT UUID, SEQUENCE, TYPE_DOMAIN, TYPE_NAME, "
            + "ACTOR_KIND, ACTOR_ID, ACTOR_IMPERSONATOR_ID, ACTOR_LABEL, "
            + "ACTOR_IP_ADDRESS, ACTOR_USER_AGENT, ACTOR_CLIENT, "
            + "OCCURRED_AT, RECORDED_AT, DETAILS FROM AUDIT_EVENT";

    /**
     * Named parameters let a List value expand into one placeholder per element, which the IN
     * predicates rely on.
     */
    private final NamedParameterJdbcTemplate jdbc;

    /**
     * All rows of one call are inserted in a single transaction and batch, so a failing row leaves
     * none of the batch stored.
     */
    @Override
    @Transactional
    public void addAll(List<AuditEvent> events) {
        // An empty list returns before any statement is prepared or sent.
        if (events.isEmpty()) return;
        jdbc.batchUpdate(INSERT_EVENT_SQL, events.stream() //
                .map(AuditSearchDatabaseRepository::parametersOf) //
                .toArray(SqlParameterSource[]::new));
    }

    /**
     * Values are joined with a newline, so a search term that has no newline never matches across
     * the boundary of two values.
     */
    private static SqlParameterSource parametersOf(AuditEvent event) {
        return AuditEventRows.parametersOf(event) //
                .addValue("searchText", //
                        event.searchableValues().collect(Collectors.joining("\n")));
    }

    /**
     * Builds the WHERE clause first, then the cursor predicate, so and() sees whether a WHERE
     * already exists.
     */
    @Override
    public AuditEventSlice find(AuditEventQuery query, AuditEventPage page) {
        // One row more than the page size is fetched: a size of 50 gives LIMIT 51, and
        // AuditEventSlice.of gets both the rows and the size.
        var parameters = new MapSqlParameterSource().addValue("limit", page.size() + 1);
        var where = whereOf(query, parameters);
        boolean newestFirst = page.order() == AuditEventOrder.NEWEST_FIRST;
        // Must run after whereOf so the cursor predicate joins the filters with AND rather than
        // opening a second WHERE.
        appendStart(where, parameters, page.after(), newestFirst);

        // SEQUENCE breaks ties between events with the same OCCURRED_AT, giving a total order that
        // the cursor predicate depends on.
        String sql = SELECT_EVENT_SQL + where //
                + (newestFirst ? " ORDER BY OCCURRED_AT DESC, SEQUENCE DESC" : " ORDER BY OCCURRED_AT ASC, SEQUENCE ASC") //
                + " LIMIT :limit";
        var events = jdbc.query(sql, parameters, AuditEventRows::map);
        return AuditEventSlice.of(events, page.size());
    }

    /**
     * Example: with sequences 1 to 10 where event 4 is the first at or after the instant, the
     * result is 4; if all are older, 11; with no rows, 0.
     */
    @Override
    public long firstSequenceOccurredFrom(Instant from) {
        // The instant is compared as epoch milliseconds, the same unit whereOf uses for
        // OCCURRED_AT; the index hint names the primary key for the ordered scan.
        Long sequence = jdbc.queryForObject("SELECT COALESCE(" //
                        // The oldest event at or after the instant, else the sequence after the
                        // newest event (nothing matches yet), else 0 (empty table).
                        + "(SELECT SEQUENCE FROM AUDIT_EVENT FORCE INDEX (PRIMARY) WHERE OCCURRED_AT >= :from ORDER BY SEQUENCE LIMIT 1), "
                        + "(SELECT MAX(SEQUENCE) + 1 FROM AUDIT_EVENT), "
                        + "0)",
                Map.of("from", from.toEpochMilli()), Long.class);
        // COALESCE ends in 0, so null is not expected; the check only keeps unboxing from
        // throwing.
        return sequence == null ? 0L : sequence;
    }

    /**
     * Deletes at most limit rows, oldest sequence first, and returns how many went; a result equal
     * to limit means older rows may remain.
     */
    @Override
    @Transactional
    public int deleteBefore(long sequence, int limit) {
        String sql = "DELETE FROM AUDIT_EVENT WHERE SEQUENCE < :sequence ORDER BY SEQUENCE LIMIT :limit";
        return jdbc.update(sql, Map.of("sequence", sequence, "limit", limit));
    }

    /**
     * A keyset condition: only rows strictly past the cursor in (OCCURRED_AT, SEQUENCE) order.
     * Newest first with cursor (1000, 7) keeps (1000, 6) and (999, 9) but drops (1000, 7) and
     * (1000, 8), so equal timestamps are neither skipped nor repeated.
     */
    private static void appendStart(StringBuilder where, MapSqlParameterSource parameters,
            @Nullable AuditEventCursor after, boolean newestFirst) {
        if (after == null) return;
        and(where).append(newestFirst //
                ? "(OCCURRED_AT < :afterOccurredAt OR (OCCURRED_AT = :afterOccurredAt AND SEQUENCE < :afterSequence))" //
                : "(OCCURRED_AT > :afterOccurredAt OR (OCCURRED_AT = :afterOccurredAt AND SEQUENCE > :afterSequence))");
        parameters.addValue("afterOccurredAt", after.occurredAt());
        parameters.addValue("afterSequence", after.sequence());
    }

    /**
     * Each filter adds one predicate and its parameters; a query without filters yields an empty
     * builder, so the SQL has no WHERE.
     */
    private static StringBuilder whereOf(AuditEventQuery query, MapSqlParameterSource parameters) {
        var where = new StringBuilder();
        if (!query.text().isEmpty()) {
            // The '!' escape matches the escaping done by containing().
            and(where).append("SEARCH_TEXT LIKE :text ESCAPE '!'");
            parameters.addValue("text", containing(query.text()));
        }
        if (query.domains() instanceof DomainFilter domains) {
            and(where).append(domains.operator() == DomainFilter.Operator.IS_ANY_OF //
                    ? "TYPE_DOMAIN IN (:domains)" //
                    : "TYPE_DOMAIN NOT IN (:domains)");
            // A collection parameter expands to one placeholder per domain.
            parameters.addValue("domains", List.copyOf(domains.domains()));
        }
        if (query.types() instanceof TypeFilter types) {
            and(where).append(types.operator() == TypeFilter.Operator.IS_ANY_OF //
                    ? "(TYPE_DOMAIN, TYPE_NAME) IN (:types)" //
                    : "(TYPE_DOMAIN, TYPE_NAME) NOT IN (:types)");
            // Each Object[] expands to a (?, ?) tuple, matching the row value (TYPE_DOMAIN,
            // TYPE_NAME).
            parameters.addValue("types", types.types().stream() //
                    .map(type -> new Object[] { type.domain(), type.name() }) //
                    .toList());
        }
        appendMatch(where, parameters, "ACTOR_LABEL", "actor", query.actor());
        appendMatch(where, parameters, "ACTOR_IP_ADDRESS", "ipAddress", query.ipAddress());
        if (query.clients() instanceof ClientFilter clients) {
            appendClients(where, parameters, clients);
        }
        // The lower bound is inclusive and the upper exclusive, so adjacent ranges do not overlap.
        if (query.occurred() instanceof TimeRange range) {
            if (range.from() != null) {
                and(where).append("OCCURRED_AT >= :from");
                parameters.addValue("from", range.from().toEpochMilli());
            }
            if (range.to() != null) {
                and(where).append("OCCURRED_AT < :to");
                parameters.addValue("to", range.to().toEpochMilli());
            }
        }
        return where;
    }

    /**
     * Clients are stored and compared by enum name. With UNKNOWN selected, any stored name outside
     * the non-UNKNOWN enum constants also matches.
     */
    private static void appendClients(StringBuilder where, MapSqlParameterSource parameters, ClientFilter filter) {
        // UNKNOWN also matches stored clients that are not among the currently known ones
        String anyOf = "ACTOR_CLIENT IN (:clients)";
        if (filter.clients().contains(RequestClient.UNKNOWN)) {
            anyOf = "(" + anyOf + " OR ACTOR_CLIENT NOT IN (:knownClients))";
            parameters.addValue("knownClients", Arrays.stream(RequestClient.values()) //
                    .filter(client -> client != RequestClient.UNKNOWN)
                    .map(Enum::name).toList());
        }
        // The exclusion branch adds IS NULL because IN and NOT IN on a NULL client yield unknown
        // in SQL, which would otherwise drop rows with no client.
        and(where).append(filter.operator() == ClientFilter.Operator.IS_ANY_OF //
                ? anyOf //
                : "(ACTOR_CLIENT IS NULL OR NOT " + anyOf + ")");
        parameters.addValue("clients", filter.clients().stream() //
                .map(Enum::name).toList());
    }

    /**
     * IS matches exact values with IN; any other operator ORs one LIKE per value, with indexed
     * parameters: values [ali, bob] for actor give (ACTOR_LABEL LIKE :actor0 ESCAPE '!' OR
     * ACTOR_LABEL LIKE :actor1 ESCAPE '!').
     */
    private static void appendMatch(StringBuilder where, MapSqlParameterSource parameters,
            String column, String parameter, @Nullable TextMatch match) {
        if (match == null) return;
        if (match.operator() == TextMatch.Operator.IS) {
            and(where).append(column).append(" IN (:").append(parameter).append(')');
            parameters.addValue(parameter, match.values());
        } else {
            and(where).append('(');
            for (int i = 0; i < match.values().size(); i++) {
                if (i > 0) where.append(" OR ");
                where.append(column).append(" LIKE :").append(parameter).append(i).append(" ESCAPE '!'");
                parameters.addValue(parameter + i, containing(match.values().get(i)));
            }
            where.append(')');
        }
    }

    /**
     * Gives the first predicate " WHERE " and every later one " AND "; the leading space lets the
     * clause follow the FROM table name directly.
     */
    private static StringBuilder and(StringBuilder where) {
        return where.append(where.isEmpty() ? " WHERE " : " AND ");
    }

    /** A LIKE pattern matching the value anywhere (with ! as the escape). */
    private static String containing(String value) {
        // '!' is escaped first; otherwise the escapes added for '%' and '_' would be doubled.
        // Example: 50%_a! becomes %50!%!_a!!%.
        String escaped = value.replace("!", "!!").replace("%", "!%").replace("_", "!_");
        return '%' + escaped + '%';
    }
}
