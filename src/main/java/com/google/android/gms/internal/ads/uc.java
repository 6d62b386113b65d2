package com.google.android.gms.internal.ads;

import java.nio.FloatBuffer;

import app.wallpaper.gl.SceneWallpaperRenderer;

/**
 * The settings-icon overlay drawn in the wallpaper preview.
 */
public final class uc {
    /** Icon texture id. */
    public int b;
    /** Quad: four vertices of x, y, z, u, v. */
    public FloatBuffer c;
    public SceneWallpaperRenderer d;
    /** Projection matrix of the overlay. */
    public final float[] e = new float[16];

    public uc(SceneWallpaperRenderer d) {
        this.d = d;
    }
}
