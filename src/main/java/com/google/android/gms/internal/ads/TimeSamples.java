package com.google.android.gms.internal.ads;

/**
 * Running time samples of FrameTimer (nanoseconds): a ring of 10 slots.
 */
public final class TimeSamples {
    public final long[] values = new long[10];
    /** Next slot to write. */
    public int next;

    /** Average of all slots. */
    public long average() {
        long sum = 0;
        for (long sample : values) {
            sum += sample;
        }
        return sum / values.length;
    }
}
