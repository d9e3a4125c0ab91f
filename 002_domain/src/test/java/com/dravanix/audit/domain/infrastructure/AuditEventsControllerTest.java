/*
 * J8 and J9: the auditors' search over HTTP, as the stand-in server's HTTP Basic users call it.
 */
package com.dravanix.audit.domain.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.audit.AuditedProcess;
import com.dravanix.audit.domain.infrastructure.TestEventCatalog.TestColumn;
import com.dravanix.audit.domain.infrastructure.TestEventCatalog.TestEvent;
import com.dravanix.audit.domain.model.AuditDetails;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/**
 * The HTTP tests of the search and the type list. Each request goes through send as a Basic user,
 * and data only shows up in the search after outboxSchedule.copyToSearch has run.
 */
class AuditEventsControllerTest extends AuditServerTest {

    private static final String SEARCH = "/api/2/audit/events/search";
    private static final String TYPES = "/api/2/audit/events/types";
    /**
     * Basic header of the user that is allowed to search; "sender" is an authenticated user
     * without that permission.
     */
    private static final String AUDITOR = basic("auditor");

    @Test
    void searchesPageByPageNewestFirstAndRecordsEachSearch() throws Exception {
        // The three THING_DONE events get the process actor "importer" and are recorded first, so
        // they take sequences 1 to 3; THING_UNDONE, recorded outside the process, takes 4.
        AuditedProcess.run("importer", () -> {
            for (int i = 0; i < 3; i++) {
                audit.record(TestEvent.THING_DONE, AuditDetails.builder().with(TestColumn.REASON, "Batch " + i).build());
            }
        });
        audit.record(TestEvent.THING_UNDONE, AuditDetails.builder().with(TestColumn.REASON, "other").build());
        outboxSchedule.copyToSearch();

        // "batch" finds the reasons "Batch 0" to "Batch 2", so the match ignores case, and "other"
        // is left out; size 2 gives sequences 3 and 2 first, and the returned cursor yields
        // sequence 1 with a null nextCursor to end paging.
        var first = json(search("{\"query\": \"batch\", \"size\": 2}"));
        assertThat(reasons(first)).containsExactly("Batch 2", "Batch 1");
        var second = json(search("{\"query\": \"batch\", \"size\": 2, \"cursor\": \"" + first.get("nextCursor").asString() + "\"}"));
        assertThat(reasons(second)).containsExactly("Batch 0");
        assertThat(second.get("nextCursor").isNull()).isTrue();

        // Each page served is recorded as EVENTS_VIEWED by the auditor, listing the sequences of
        // the events it returned: 3 and 2 for the first page, then 1.
        assertThat(jdbc.queryForList("SELECT CONCAT(ACTOR_KIND, ' ', ACTOR_LABEL, ' ', DETAILS) FROM AUDIT_OUTBOX"
                + " WHERE TYPE_NAME = 'EVENTS_VIEWED' ORDER BY ID", String.class)).containsExactly(
                "USER auditor [[\"EVENT_SEQUENCES\",[\"3\",\"2\"]]]",
                "USER auditor [[\"EVENT_SEQUENCES\",[\"1\"]]]");
    }

    @Test
    void filtersByTypeDomainActorIpAddressClientTimeAndOrder() throws Exception {
        // Leaves three events to filter: THING_DONE under the process actor "Importer",
        // THING_UNDONE without one, and the EVENTS_VIEWED that the empty search records along with
        // its X-Client header and the caller's address.
        AuditedProcess.run("Importer", () -> audit.record(TestEvent.THING_DONE, AuditDetails.none()));
        audit.record(TestEvent.THING_UNDONE, AuditDetails.none());
        json(search("{}", "X-Client", "OUTLOOK_ADDIN"));
        outboxSchedule.copyToSearch();

        assertThat(names("{\"types\": {\"operator\": \"IS_ANY_OF\", \"values\": [\"TEST.THING_DONE\"]}}"))
                .containsExactly("THING_DONE");
        assertThat(names("{\"domains\": {\"operator\": \"IS_NONE_OF\", \"values\": [\"TEST\"]}}"))
                .containsExactly("EVENTS_VIEWED");
        // "importer" matches the actor "Importer", so IS ignores case.
        assertThat(names("{\"actor\": {\"operator\": \"IS\", \"values\": [\"importer\"]}}")).containsExactly("THING_DONE");
        // CONTAINS with two values keeps an event whose actor contains either value; the result
        // comes newest first.
        assertThat(names("{\"actor\": {\"operator\": \"CONTAINS\", \"values\": [\"UNSPEC\", \"audit\"]}}"))
                .containsExactly("EVENTS_VIEWED", "THING_UNDONE");
        // Only the event recorded through the HTTP request carries a loopback address.
        assertThat(names("{\"ipAddress\": {\"operator\": \"CONTAINS\", \"values\": [\"127.0.\"]}}"))
                .containsExactly("EVENTS_VIEWED");
        assertThat(names("{\"clients\": {\"operator\": \"IS_ANY_OF\", \"values\": [\"OUTLOOK_ADDIN\"]}}"))
                .containsExactly("EVENTS_VIEWED");
        // IS_NONE_OF also keeps the two events recorded without any client.
        assertThat(names("{\"clients\": {\"operator\": \"IS_NONE_OF\", \"values\": [\"OUTLOOK_ADDIN\"]}}"))
                .containsExactly("THING_UNDONE", "THING_DONE");
        assertThat(names("{\"occurredTo\": \"2000-01-01T00:00:00Z\"}")).isEmpty();
        // Without an order the search returns newest first, and OLDEST_FIRST reverses it to
        // sequence order.
        assertThat(names("{\"order\": \"OLDEST_FIRST\"}")).containsExactly("THING_DONE", "THING_UNDONE", "EVENTS_VIEWED");
    }

    @Test
    void refusesInvalidSearchesOtherUsersAndADisabledSearch() throws Exception {
        // Each malformed search is answered 400: an unreadable cursor, a page size of 101, a blank
        // actor value and a type that no catalog registers.
        assertThat(search("{\"cursor\": \"not-a-cursor\"}").statusCode()).isEqualTo(400);
        assertThat(search("{\"size\": 101}").statusCode()).isEqualTo(400);
        assertThat(search("{\"actor\": {\"operator\": \"IS\", \"values\": [\" \"]}}").statusCode()).isEqualTo(400);
        assertThat(search("{\"types\": {\"operator\": \"IS_ANY_OF\", \"values\": [\"TEST.UNKNOWN\"]}}").statusCode())
                .isEqualTo(400);
        // An authenticated user without the auditor's permission gets 403 instead of 401.
        assertThat(send("POST", SEARCH, "{}", "Authorization", basic("sender")).statusCode()).isEqualTo(403);

        set("dravanix.releaseFlags.audit.search.enabled", "false");
        // With the search flag off, both endpoints answer 404 as if absent, and the refused
        // searches leave the outbox empty: none of them is recorded as EVENTS_VIEWED.
        assertThat(search("{}").statusCode()).isEqualTo(404);
        assertThat(send("GET", TYPES, null, "Authorization", AUDITOR).statusCode()).isEqualTo(404);
        assertThat(count("AUDIT_OUTBOX", "TRUE")).isZero();
    }

    @Test
    void listsTheRegisteredEventTypesSortedByQualifiedName() throws Exception {
        // Types from both catalogs come back as one list, ordered by qualifiedName, so AUDIT types
        // come before TEST types.
        var types = json(send("GET", TYPES, null, "Authorization", AUDITOR));

        assertThat(types.findValuesAsString("qualifiedName")).containsExactly(
                "AUDIT.EVENTS_VIEWED", "AUDIT.SIEM_ACCESS_DENIED", "TEST.THING_DONE", "TEST.THING_UNDONE");
        assertThat(types.get(0).get("domain").asString()).isEqualTo("AUDIT");
        assertThat(types.get(0).get("name").asString()).isEqualTo("EVENTS_VIEWED");
    }

    /**
     * Puts the auditor's Authorization pair ahead of the caller's headers, since send takes its
     * headers as a flat list of name, value pairs.
     */
    private HttpResponse<String> search(String body, String... headers) throws Exception {
        var withAuditor = new String[headers.length + 2];
        withAuditor[0] = "Authorization";
        withAuditor[1] = AUDITOR;
        System.arraycopy(headers, 0, withAuditor, 2, headers.length);
        return send("POST", SEARCH, body, withAuditor);
    }

    private List<String> names(String body) throws Exception {
        // Collects the "name" field of every item on the page, in page order.
        return json(search(body)).get("items").findValuesAsString("name");
    }

    private static List<String> reasons(JsonNode page) {
        return page.get("items").findValuesAsString("REASON");
    }

    private static String basic(String user) {
        // The stand-in's users have their name as password
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
    }
}
