package com.google.android.gms.internal.ads;

/**
 * A shader source replacement: every occurrence of marker e becomes text f.
 */
public final class Aj {
    public final String e;
    public final String f;

    public Aj(String e, String f) {
        this.e = e;
        this.f = f;
    }
}
