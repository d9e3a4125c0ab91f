/*
 * J10 and J12: the SIEM pull feed with its bearer token, and the API description of both APIs.
 */
package com.dravanix.audit.domain.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.audit.domain.infrastructure.TestEventCatalog.TestEvent;
import com.dravanix.audit.domain.model.AuditDetails;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/**
 * The HTTP tests of the pull feed; a token is accepted only once configureToken has stored its
 * hash, and each test sets up the other settings it needs through set.
 */
class AuditFeedControllerTest extends AuditServerTest {

    private static final String FEED = "/siem/v1/audit-events";
    private static final String TOKEN = "pull-token-1";
    /**
     * The setting holds the hex SHA-256 of the token rather than the token itself.
     */
    private static final String TOKEN_HASH = "dravanix.siem.pull.token.hash";

    @Test
    void readsEventsInSequenceOrderPageByPageWithinARecordedWindow() throws Exception {
        configureToken();
        audit.record(TestEvent.THING_DONE, AuditDetails.none());
        audit.record(TestEvent.THING_UNDONE, AuditDetails.none());
        outboxSchedule.copyToSearch();
        // The pause gives the third event a later recordedAt than the first two, which the from
        // and to windows below depend on.
        Thread.sleep(5);
        audit.record(TestEvent.THING_DONE, AuditDetails.none());
        outboxSchedule.copyToSearch();

        // limit=2 gives sequences 1 and 2 with hasMore true, and the returned cursor continues
        // from sequence 3, after which hasMore is false.
        var first = json(read("?limit=2", TOKEN));
        assertThat(sequences(first)).containsExactly(1L, 2L);
        assertThat(first.get("hasMore").asBoolean()).isTrue();
        assertThat(first.get("events").get(0).get("source").asString()).isEqualTo("dravanix-audit");
        assertThat(first.get("events").get(0).get("type").get("qualifiedName").asString()).isEqualTo("TEST.THING_DONE");
        var second = json(read("?limit=2&cursor=" + first.get("nextCursor").asString(), TOKEN));
        assertThat(sequences(second)).containsExactly(3L);
        assertThat(second.get("hasMore").asBoolean()).isFalse();

        var lastRecordedAt = second.get("events").get(0).get("recordedAt").asString();
        // Using the recordedAt of sequence 3 as the bound, from includes that instant and returns
        // 3, while to excludes it and returns 1 and 2.
        assertThat(sequences(json(read("?from=" + lastRecordedAt, TOKEN)))).containsExactly(3L);
        assertThat(sequences(json(read("?to=" + lastRecordedAt, TOKEN)))).containsExactly(1L, 2L);
    }

    @Test
    void refusesAWrongOrMissingTokenAndRecordsTheDenial() throws Exception {
        configureToken();

        var wrong = read("", "other-token");
        // A request with no Authorization header at all; its query carries a cursor, which the
        // recorded denial must leave out.
        var missing = send("GET", FEED + "?cursor=secret", null);

        for (var response : List.of(wrong, missing)) {
            assertThat(response.statusCode()).isEqualTo(401);
            assertThat(response.headers().firstValue("WWW-Authenticate")).hasValue("Bearer");
            assertThat(response.body()).isEmpty();
        }
        // Both refusals are recorded with the same row: an unauthenticated actor, the path without
        // its query and TOKEN_REJECTED as the reason, so containsOnly together with hasSize(2)
        // proves two identical rows.
        assertThat(jdbc.queryForList("SELECT CONCAT(TYPE_DOMAIN, '.', TYPE_NAME, ' ', ACTOR_KIND, ' ', DETAILS)"
                + " FROM AUDIT_OUTBOX", String.class)).containsOnly(
                "AUDIT.SIEM_ACCESS_DENIED UNAUTHENTICATED [[\"REQUEST_PATH\",\"/siem/v1/audit-events\"],"
                        + "[\"DENIAL_REASON\",\"TOKEN_REJECTED\"]]").hasSize(2);
    }

    @Test
    void answersAnUnconfiguredFeed404AnUnreadableHash500AndAnInvalidRequest400() throws Exception {
        // Before any token hash is configured, the feed answers 404.
        assertThat(read("", TOKEN).statusCode()).isEqualTo(404);

        configureToken();
        // A limit of 0, a cursor the feed cannot read, a from value that is not ISO-8601 and a
        // from that lies after to are each refused with 400.
        assertThat(read("?limit=0", TOKEN).statusCode()).isEqualTo(400);
        assertThat(read("?cursor=bm90LWEtY3Vyc29y", TOKEN).statusCode()).isEqualTo(400);
        assertThat(read("?from=yesterday", TOKEN).statusCode()).isEqualTo(400);
        assertThat(read("?from=2026-01-02T00:00:00Z&to=2026-01-01T00:00:00Z", TOKEN).statusCode()).isEqualTo(400);

        set("dravanix.releaseFlags.audit.siem.enabled", "false");
        assertThat(read("", TOKEN).statusCode()).isEqualTo(404);

        set("dravanix.releaseFlags.audit.siem.enabled", "true");
        set(TOKEN_HASH, "not-a-sha-256");
        // A stored hash that is not a hex SHA-256 is a server-side fault and gives 500, and none
        // of these failures is recorded as an outbox row.
        assertThat(read("", TOKEN).statusCode()).isEqualTo(500);
        assertThat(count("AUDIT_OUTBOX", "TRUE")).isZero();
    }

    @Test
    void describesBothApisAndTheFeedsBearerScheme() throws Exception {
        // The generated OpenAPI document covers both APIs, and only the feed's GET operation
        // requires the siemPullToken bearer scheme.
        var docs = json(send("GET", "/v3/api-docs", null));

        assertThat(docs.get("paths").propertyNames())
                .contains("/api/2/audit/events/search", "/api/2/audit/events/types", FEED);
        var scheme = docs.get("components").get("securitySchemes").get("siemPullToken");
        assertThat(scheme.get("type").asString()).isEqualTo("http");
        assertThat(scheme.get("scheme").asString()).isEqualTo("bearer");
        assertThat(docs.get("paths").get(FEED).get("get").get("security").get(0).has("siemPullToken")).isTrue();
    }

    private void configureToken() throws Exception {
        // Stores the lowercase hex SHA-256 of TOKEN, the form the feed compares a presented token
        // against.
        var hash = MessageDigest.getInstance("SHA-256").digest(TOKEN.getBytes(StandardCharsets.UTF_8));
        set(TOKEN_HASH, HexFormat.of().formatHex(hash));
    }

    private HttpResponse<String> read(String query, String token) throws Exception {
        return send("GET", FEED + query, null, "Authorization", "Bearer " + token);
    }

    private static List<Long> sequences(JsonNode page) {
        // The sequence of each event on the page, in page order.
        return page.get("events").findValues("sequence").stream().map(JsonNode::asLong).toList();
    }
}
