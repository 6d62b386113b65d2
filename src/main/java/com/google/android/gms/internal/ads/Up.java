package com.google.android.gms.internal.ads;

/**
 * A straight camera path from f to g_3.
 */
public final class Up {
    public final lo f;
    public final lo g_3;

    public Up(lo f, lo g_3) {
        this.f = f;
        this.g_3 = g_3;
    }
}
