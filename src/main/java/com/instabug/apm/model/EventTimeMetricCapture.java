package com.instabug.apm.model;

import java.util.concurrent.TimeUnit;

/**
 * The moment of an event, captured on creation on two clocks: the wall clock (for timestamps)
 * and the monotonic clock (for durations).
 */
public class EventTimeMetricCapture {
    /**
     * Both clocks are read as the object is built, a few instants apart. The wall clock can jump,
     * so durations use nanoTime only.
     */
    private final long timeStampMicro = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
    private final long nanoTime = System.nanoTime();

    /** Wall-clock time in microseconds. */
    public long getTimeStampMicro() {
        return timeStampMicro;
    }

    /** Wall-clock time in milliseconds. */
    public long getTimeStampMillis() {
        return TimeUnit.MICROSECONDS.toMillis(timeStampMicro);
    }

    /** Monotonic time in microseconds. */
    public long getMicroTime() {
        return TimeUnit.NANOSECONDS.toMicros(nanoTime);
    }

    /** Monotonic time in nanoseconds. */
    public long getNanoTime() {
        return nanoTime;
    }

    /** Milliseconds from the moment of {@code start} to this one. */
    public long getDurationMillisStartingFrom(EventTimeMetricCapture start) {
        // Truncates toward zero, and is negative if start was captured later. E.g. 1_500_900_000
        // ns apart gives 1500 ms.
        return TimeUnit.NANOSECONDS.toMillis(nanoTime - start.nanoTime);
    }
}
