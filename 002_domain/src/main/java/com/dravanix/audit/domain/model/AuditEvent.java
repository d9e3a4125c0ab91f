/*
 * Holds one audit occurrence and keeps a rule between its sequence and its record time. An event
 * starts unsequenced with no recordedAt, and sequenced returns the copy that carries both.
 * searchableValues feeds the free-text matching in AuditEventQuery by walking the details' data,
 * and any nested lists and rows, down to their string leaves.
 */
package com.dravanix.audit.domain.model;

import com.dravanix.domain.commons.model.UniformPreciseTime;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * A single recordable occurrence in the audit trail.
 */
public record AuditEvent(
        UUID id,
        long sequence,
        AuditEventType type,
        AuditActor actor,
        UniformPreciseTime occurredAt,
        @Nullable UniformPreciseTime recordedAt,
        AuditDetails details) {

    /** The sequence an event carries before it is sequenced. */
    public static final long UNSEQUENCED = -1L;

    public AuditEvent {
        if (details == null) {
            throw new IllegalArgumentException("details must not be null, use AuditDetails.none()");
        }
        // Sequence and recordedAt travel together: UNSEQUENCED (-1) pairs only with a null
        // recordedAt, and any other sequence needs one. The five-argument constructor and
        // sequenced are the two valid ways to build an event.
        if (sequence == UNSEQUENCED && recordedAt != null) {
            throw new IllegalArgumentException("an unsequenced event must not have a recordedAt");
        }
        if (sequence != UNSEQUENCED && recordedAt == null) {
            throw new IllegalArgumentException("a sequenced event must have a recordedAt");
        }
    }

    /** An event not yet sequenced, without a record time. */
    public AuditEvent(
            UUID id,
            AuditEventType type,
            AuditActor actor,
            UniformPreciseTime occurredAt,
            AuditDetails details) {
        this(id, UNSEQUENCED, type, actor, occurredAt, null, details);
    }

    /** A copy of this event carrying the given sequence and record time. */
    public AuditEvent sequenced(long sequence, UniformPreciseTime recordedAt) {
        // Goes back through the canonical constructor, so passing UNSEQUENCED here with a non-null
        // recordedAt throws.
        return new AuditEvent(id, sequence, type, actor, occurredAt, recordedAt, details);
    }

    /**
     * The values a text search matches against: the type's qualified name, the
     * actor's label and IP address when present, and every leaf of the details'
     * data including values flattened out of nested rows and lists.
     */
    public Stream<String> searchableValues() {
        // Null actor fields are dropped here, so an event without an IP address contributes no
        // value for it.
        var typeAndActor = Stream.of(actor.label(), actor.ipAddress())
                .filter(Objects::nonNull);
        var detail = details.data().values().stream().flatMap(AuditEvent::flatten);
        return Stream.of(Stream.of(type.qualifiedName()), typeAndActor, detail)
                .flatMap(Function.identity());
    }

    /** Flattens a scalar, a list, or a nested row into its leaf string values. */
    private static Stream<String> flatten(Object value) {
        // Recurses through lists and AuditRow data to any depth; every other leaf becomes its
        // String.valueOf text, so a number 42 is searched as 42.
        return switch (value) {
            case List<?> items -> items.stream().flatMap(AuditEvent::flatten);
            case AuditRow row -> row.data().values().stream().flatMap(AuditEvent::flatten);
            default -> Stream.of(String.valueOf(value));
        };
    }
}
