/*
 * The search window: FindAuditEvents confines every search to 30 days before its end.
 */
package com.dravanix.audit.domain.model;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

/**
 * Checks how atMost clips a range to a window before its end, or before now when the end is open.
 */
class TimeRangeTest {

    private static final Instant DAY_30 = Instant.parse("2026-01-31T00:00:00Z");
    private static final Duration WEEK = Duration.ofDays(7);

    @Test
    void confinesARangeToTheWindowBeforeItsEndOrBeforeNow() {
        // No range with now at day 30 and a week window gives day 23 to an open end.
        assertThat(TimeRange.atMost(null, WEEK, DAY_30)).isEqualTo(new TimeRange(day(23), null));
        // The start is pulled up to 20 minus 7, which is day 13; the end stays.
        assertThat(TimeRange.atMost(new TimeRange(day(10), day(20)), WEEK, DAY_30)).isEqualTo(new TimeRange(day(13), day(20)));
        // Day 25 is already within a week of now, so it stays.
        assertThat(TimeRange.atMost(new TimeRange(day(25), null), WEEK, DAY_30)).isEqualTo(new TimeRange(day(25), null));
    }

    @Test
    void needsAnOrderedEnd() {
        // A start equal to its end is rejected.
        assertThatThrownBy(() -> new TimeRange(day(20), day(20))).isInstanceOf(IllegalArgumentException.class);
    }

    private static Instant day(int day) {
        // day(30) is DAY_30, and each lower number is one day earlier.
        return DAY_30.minus(Duration.ofDays(30 - day));
    }
}
