/*
 * Models a half-open interval of instants and builds the clamped range that
 * AuditEventQuery.occurringWithin applies.
 */
package com.dravanix.audit.domain.model;

import java.time.Duration;
import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * An interval of instants, either end omittable for an open range; the start
 * is inclusive, the end exclusive.
 *
 * <p>At least one end is always present: a {@link TimeRange} with both omitted
 * is rejected, it would constrain nothing.
 */
public record TimeRange(@Nullable Instant from, @Nullable Instant to) {

    public TimeRange {
        if (from == null && to == null) {
            throw new IllegalArgumentException("a time range needs at least one end");
        }
        // Equal ends would leave an empty interval, so from must be strictly before to.
        if (from != null && to != null && !from.isBefore(to)) {
            throw new IllegalArgumentException("from must be before to");
        }
    }

    /**
     * {@code requested} confined to the {@code window} ending at its own end,
     * or at {@code now} when it is open-ended.
     *
     * <p>A {@code from} inside the window is kept: the caller asked for less
     * than it gets.
     */
    public static TimeRange atMost(@Nullable TimeRange requested, Duration window, Instant now) {
        Instant to = requested == null ? null : requested.to();
        // The window is measured back from the requested end, or from now when the range is
        // open-ended. A 7-day window with to at day 30 gives a floor of day 23.
        var floor = (to == null ? now : to).minus(window);
        // A from earlier than the floor is raised to it and a later one is kept: a requested day
        // 25 stays, day 10 becomes day 23. The end is left as requested, possibly open.
        var from = requested == null || requested.from() == null || requested.from().isBefore(floor)
                ? floor
                : requested.from();
        return new TimeRange(from, to);
    }

    public boolean contains(Instant instant) {
        // Inclusive start, exclusive end: an instant equal to to is outside the range.
        return (from == null || !instant.isBefore(from))
                && (to == null || instant.isBefore(to));
    }

}
