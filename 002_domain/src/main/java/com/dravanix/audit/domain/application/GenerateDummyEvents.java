/*
 * Fills the audit outbox with 100 random fake events for development and does nothing unless the
 * dummy-events flag is on. generate draws 100 sorted millisecond offsets within the 30-day SPREAD
 * and appends one event per offset. dummyEvent picks a type uniformly, then chooses an actor and
 * details for that type from the fixed sample lists. The generator is unseeded ThreadLocalRandom,
 * so every run differs.
 */
package com.dravanix.audit.domain.application;

import static com.dravanix.audit.domain.application.DummyAuditColumn.ATTACHMENTS;
import static com.dravanix.audit.domain.application.DummyAuditColumn.AUTHORIZED_FILES;
import static com.dravanix.audit.domain.application.DummyAuditColumn.DELIVERY_SHARE_UUID;
import static com.dravanix.audit.domain.application.DummyAuditColumn.DOWNLOAD_TICKET_UUID;
import static com.dravanix.audit.domain.application.DummyAuditColumn.DOWNLOAD_TYPE;
import static com.dravanix.audit.domain.application.DummyAuditColumn.ENCRYPTED;
import static com.dravanix.audit.domain.application.DummyAuditColumn.FILE_NAME;
import static com.dravanix.audit.domain.application.DummyAuditColumn.FILE_SIZE;
import static com.dravanix.audit.domain.application.DummyAuditColumn.FILE_UUID;
import static com.dravanix.audit.domain.application.DummyAuditColumn.LOGIN_EMAIL;
import static com.dravanix.audit.domain.application.DummyAuditColumn.LOGIN_FAILURE_REASON;
import static com.dravanix.audit.domain.application.DummyAuditColumn.RECIPIENTS;

import com.dravanix.audit.domain.model.AuditActor;
import com.dravanix.audit.domain.model.AuditChanges;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.audit.domain.model.AuditEvent;
import com.dravanix.audit.domain.model.AuditOutbox;
import com.dravanix.domain.commons.model.UniformPreciseTime;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.random.RandomGenerator;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Drops a hundred plausible events into the outbox. Dev profiles only, and only while the
 * dummy-events release flag is on.
 */
@Service
@DeveloperOnly
@RequiredArgsConstructor
public class GenerateDummyEvents {

    /**
     * Exactly this many events per call, because longs(COUNT, ...) yields COUNT offsets and each
     * one becomes one append.
     */
    private static final int COUNT = 100;

    /** Spread over the last month, not the last hour. */
    private static final Duration SPREAD = Duration.ofDays(30);

    /**
     * These emails serve as actors, login emails and recipients, so a small set of users repeats
     * across events.
     */
    private static final List<String> EMAILS =
            List.of("alice@example.com", "bob@example.com", "carol@example.org", "dave@example.net");
    /**
     * Drawn for user actors and unauthenticated actors alike.
     */
    private static final List<String> IP_ADDRESSES = List.of("192.0.2.10", "198.51.100.23", "203.0.113.42");
    private static final List<String> CONFIG_KEYS = List.of(
            "dravanix.delivery.cleanup.paused.threshold.days",
            "dravanix.secumail.default.securityLevel",
            "dravanix.user.password.minLength");
    private static final List<String> FILE_NAMES =
            List.of("report.pdf", "contract.docx", "invoice-2026.xlsx", "scan.png");
    private static final List<String> DOWNLOAD_TYPES = List.of("ZIP", "E2EE", "SINGLE_FILE");
    private static final List<String> LOGIN_FAILURE_REASONS =
            List.of("BAD_CREDENTIALS", "ACCOUNT_DISABLED", "ACCOUNT_LOCKED");
    /**
     * Each entry is a whole role set; pick returns one of the two lists and never mixes them.
     */
    private static final List<List<String>> GRANTED_ROLES = List.of(
            List.of("ROLE_RECEIVER", "ROLE_SENDER", "ROLE_UI_USER"),
            List.of("ROLE_ADMIN", "ROLE_RECEIVER", "ROLE_SENDER", "ROLE_UI_USER"));
    /**
     * Every actor shares this user agent and this client value.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (dummy)";
    private static final String CLIENT = "WEB";

    private final AuditReleaseFlags auditReleaseFlags;
    private final AuditOutbox auditOutbox;
    private final Clock clock;

    /**
     * The flag is read on every call; when it is off, nothing is appended and the clock is not
     * read.
     */
    public void generate() {
        if (!auditReleaseFlags.isDummyEventsEnabled()) {
            return;
        }
        // One generator drives the whole run: it supplies the offsets and is also passed into
        // every dummyEvent call.
        var random = ThreadLocalRandom.current();
        // The base instant is 30 days before now, and offsets in the range from 0 up to, but not
        // including, 30 days in milliseconds are added to it. Occurrence times therefore fall
        // between now minus 30 days and just before now; an offset of 0 gives exactly the base.
        var oldest = clock.instant().minus(SPREAD);
        // Sorted, so events are appended in the order they occurred.
        random.longs(COUNT, 0, SPREAD.toMillis()).sorted().mapToObj(oldest::plusMillis)
                .forEach(occurredAt -> auditOutbox.append(dummyEvent(random, UniformPreciseTime.from(occurredAt))));
    }

    private static AuditEvent dummyEvent(RandomGenerator random, UniformPreciseTime occurredAt) {
        // Each of the five types is equally likely.
        var types = DummyAuditEventType.values();
        var type = types[random.nextInt(types.length)];
        // One email is drawn per event and used for both the user actor and LOGIN_EMAIL, so the
        // two always agree.
        var email = pick(random, EMAILS);
        var actor = switch (type) {
            // Nobody is logged in when these fail.
            case USER_LOGIN_FAILED ->
                new AuditActor.Unauthenticated(pick(random, IP_ADDRESSES), USER_AGENT, CLIENT);
            // Downloads come from a user or from an unauthenticated caller.
            case DOWNLOAD_FINISHED -> random.nextBoolean()
                    ? user(email, random)
                    : new AuditActor.Unauthenticated(pick(random, IP_ADDRESSES), USER_AGENT, CLIENT);
            // One event in ten of these types gets a System actor instead of a user, because
            // nextInt(10) returns 0 for one of its ten values.
            case USER_LOGGED_IN, CONFIG_CHANGED, DELIVERY_SENT ->
                random.nextInt(10) == 0 ? new AuditActor.System("UNSPECIFIED") : user(email, random);
        };
        var details = switch (type) {
            case USER_LOGGED_IN -> AuditDetails.builder()
                    .with(LOGIN_EMAIL, email)
                    .with(DummyAuditColumn.GRANTED_ROLES, pick(random, GRANTED_ROLES))
                    .build();
            case USER_LOGIN_FAILED -> AuditDetails.builder()
                    .with(LOGIN_EMAIL, email)
                    .with(LOGIN_FAILURE_REASON, pick(random, LOGIN_FAILURE_REASONS))
                    .build();
            // Records one string change for a random config key; the first value comes from 1..29
            // and the second from 30..59, so the two always differ (for example 12 and 45).
            case CONFIG_CHANGED -> AuditDetails.builder()
                    .withChanges(AuditChanges.builder()
                            .withString(
                                    pick(random, CONFIG_KEYS),
                                    String.valueOf(random.nextInt(1, 30)),
                                    String.valueOf(random.nextInt(30, 60)))
                            .build())
                    .build();
            // The two recipients and the two attachment names are drawn independently, so the same
            // email or file name can appear twice. Each attachment row gets a fresh UUID and a
            // size from 1000 up to 49,999,999.
            case DELIVERY_SENT -> AuditDetails.builder()
                    .with(DELIVERY_SHARE_UUID, UUID.randomUUID().toString())
                    .with(RECIPIENTS, List.of(pick(random, EMAILS), pick(random, EMAILS)))
                    .withRows(
                            ATTACHMENTS,
                            List.of(pick(random, FILE_NAMES), pick(random, FILE_NAMES)),
                            (fileName, row) -> row
                                    .with(FILE_UUID, UUID.randomUUID().toString())
                                    .with(FILE_NAME, fileName)
                                    .with(FILE_SIZE, String.valueOf(random.nextLong(1000, 50_000_000))))
                    .build();
            case DOWNLOAD_FINISHED -> {
                var downloadType = pick(random, DOWNLOAD_TYPES);
                // A SINGLE_FILE download puts its one file row under AUTHORIZED_FILES; ZIP and
                // E2EE downloads use ATTACHMENTS.
                yield AuditDetails.builder()
                        .with(DELIVERY_SHARE_UUID, UUID.randomUUID().toString())
                        .with(DOWNLOAD_TICKET_UUID, UUID.randomUUID().toString())
                        .with(DOWNLOAD_TYPE, downloadType)
                        .with(ENCRYPTED, String.valueOf(random.nextBoolean()))
                        .withRows(
                                "SINGLE_FILE".equals(downloadType) ? AUTHORIZED_FILES : ATTACHMENTS,
                                List.of(pick(random, FILE_NAMES)),
                                (fileName, row) -> row
                                        .with(FILE_UUID, UUID.randomUUID().toString())
                                        .with(FILE_NAME, fileName)
                                        .with(FILE_SIZE, String.valueOf(random.nextLong(1000, 50_000_000))))
                        .build();
            }
        };
        // The first argument is a fresh random UUID for every event.
        return new AuditEvent(UUID.randomUUID(), type, actor, occurredAt, details);
    }

    private static AuditActor.User user(String email, RandomGenerator random) {
        // nameUUIDFromBytes builds an MD5-based version 3 UUID, so the same email yields the same
        // user UUID across runs.
        var userUuid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
        return new AuditActor.User(userUuid, email, pick(random, IP_ADDRESSES), USER_AGENT, CLIENT);
    }

    /**
     * Uniform choice; nextInt throws IllegalArgumentException for an empty list, and none of the
     * fixed lists here is empty.
     */
    private static <T> T pick(RandomGenerator random, List<T> values) {
        return values.get(random.nextInt(values.size()));
    }
}
