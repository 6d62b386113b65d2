package com.google.android.gms.internal.ads;

/**
 * A shader source replacement: every occurrence of marker becomes text.
 */
public final class SourceReplacement {
    public final String marker;
    public final String text;

    public SourceReplacement(String marker, String text) {
        this.marker = marker;
        this.text = text;
    }
}
