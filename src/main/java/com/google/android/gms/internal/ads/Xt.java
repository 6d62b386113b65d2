package com.google.android.gms.internal.ads;

/**
 * Running time samples of FrameTimer (nanoseconds): a ring of 10 slots.
 */
public final class Xt {
    public final long[] a = new long[10];
    /** Next slot to write. */
    public int b;

    public Xt(int variant) {
    }

    /** Average of all slots. */
    public long a() {
        long sum = 0;
        for (long sample : a) {
            sum += sample;
        }
        return sum / a.length;
    }
}
