/*
 * Stand-in for the larger server's commons module: an instant at millisecond precision, the
 * precision of the BIGINT time columns.
 */
package com.dravanix.domain.commons.model;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public final class UniformPreciseTime {

    private final Instant time;

    private UniformPreciseTime(Instant time) {
        this.time = time;
    }

    public static UniformPreciseTime from(Instant instant) {
        return new UniformPreciseTime(instant.truncatedTo(ChronoUnit.MILLIS));
    }

    public static UniformPreciseTime from(long epochMillis) {
        return new UniformPreciseTime(Instant.ofEpochMilli(epochMillis));
    }

    public Instant getTime() {
        return time;
    }

    public long toEpochMilli() {
        return time.toEpochMilli();
    }
}
