/*
 * Runs the module as the stand-in server joins it, on the tests' database that stubs/mariadb.sh
 * creates, with the schedules switched off so that tests call them directly. Each test starts from empty
 * audit tables and the default settings.
 */
package com.dravanix.audit.domain.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.audit.Audit;
import com.dravanix.server.AuditServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

@SpringBootTest(classes = AuditServer.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {AuditServerTest.TEST_DATABASE, "dravanix.server.scheduling.enabled=false"})
abstract class AuditServerTest {

    static final String TEST_DATABASE = "spring.datasource.url=jdbc:mariadb://localhost:3306/dravanix_audit_test";

    private static final String SETTINGS = "test settings";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    static final JsonMapper JSON = new JsonMapper();

    @Autowired
    Audit audit;
    @Autowired
    ProcessAuditOutboxSchedule outboxSchedule;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    private ConfigurableEnvironment environment;
    @Value("${local.server.port}")
    private int port;

    private final Map<String, Object> settings = new HashMap<>();

    @BeforeEach
    void emptyTablesAndDefaultSettings() {
        jdbc.update("DELETE FROM AUDIT_OUTBOX");
        jdbc.update("DELETE FROM AUDIT_EVENT");
        jdbc.update("DELETE FROM AUDIT_OUTBOX_POSITION");
        environment.getPropertySources().remove(SETTINGS);
        environment.getPropertySources().addFirst(new MapPropertySource(SETTINGS, settings));
    }

    /** Overrides a setting of the stand-in's application.properties for this test. */
    void set(String key, Object value) {
        settings.put(key, value);
    }

    long count(String table, String where, Object... arguments) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE " + where, Long.class, arguments);
    }

    /** Sends a request, with headers given as name, value pairs, and a JSON body when not null. */
    HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        var request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode json(HttpResponse<String> response) {
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return JSON.readTree(response.body());
    }
}
