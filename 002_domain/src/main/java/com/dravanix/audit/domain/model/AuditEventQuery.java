/*
 * Bundles optional structured filters and a free-text term into one predicate over AuditEvent. The
 * constructor strips and lower-cases the text once, so matchesText only lower-cases the event
 * side. occurringWithin rebuilds the query with its time range clamped by TimeRange.atMost.
 */
package com.dravanix.audit.domain.model;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * What list/search filters ask of the trail, as one value. All criteria
 * combine with AND; the empty query matches everything. The text is
 * normalized once here.
 *
 * <p>Every structured criterion is optional; an absent filter constrains
 * nothing.
 */
public record AuditEventQuery(
        String text,
        @Nullable DomainFilter domains,
        @Nullable TypeFilter types,
        @Nullable TextMatch actor,
        @Nullable TextMatch ipAddress,
        @Nullable ClientFilter clients,
        @Nullable TimeRange occurred) {

    /** The longest accepted search text. */
    public static final int MAX_LENGTH = 255;

    public AuditEventQuery {
        // Null text becomes empty, which matches everything. Length is checked after stripping, so
        // surrounding whitespace does not count toward MAX_LENGTH.
        var normalized = text == null ? "" : text.strip().toLowerCase(Locale.ROOT);
        if (normalized.length() > MAX_LENGTH) {
            throw new IllegalArgumentException("query must not exceed " + MAX_LENGTH + " characters");
        }
        text = normalized;
    }

    /** A query on the text search alone, leaving every structured filter open. */
    public AuditEventQuery(String text) {
        this(text, null, null, null, null, null, null);
    }

    /** The query that matches the whole feed. */
    public static AuditEventQuery all() {
        return new AuditEventQuery("");
    }

    /**
     * This query confined to the {@code window} before the end of its
     * {@code occurred} range, or before {@code now} when it has none.
     *
     * <p>A caller's own narrower {@code occurred} start is kept; the window
     * never widens it.
     */
    public AuditEventQuery occurringWithin(Duration window, Instant now) {
        // Every other criterion is carried over unchanged; only the occurred range is replaced.
        return new AuditEventQuery(text, domains, types, actor, ipAddress, clients,
                TimeRange.atMost(occurred, window, now));
    }

    /** Whether {@code event} belongs in the result. */
    public boolean matches(AuditEvent event) {
        // Each null filter passes. The && chain stops at the first failing criterion, so the text
        // scan only runs when every structured filter passes.
        return (domains == null || domains.matches(event.type()))
                && (types == null || types.matches(event.type()))
                && (actor == null || actor.matches(event.actor().label()))
                && (ipAddress == null || ipAddress.matches(event.actor().ipAddress()))
                && (clients == null || clients.matches(event.actor().client()))
                && (occurred == null || occurred.contains(event.occurredAt().getTime()))
                && matchesText(event);
    }

    private boolean matchesText(AuditEvent event) {
        if (text.isEmpty()) {
            return true;
        }
        // Substring match against each value lower-cased with Locale.ROOT: the text adm finds a
        // label Admin.
        return event.searchableValues()
                .anyMatch(value -> value.toLowerCase(Locale.ROOT).contains(text));
    }
}
