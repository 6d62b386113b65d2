package com.google.android.gms.internal.ads;

import java.nio.FloatBuffer;

import app.wallpaper.gl.SceneWallpaperRenderer;

/**
 * The settings-icon overlay drawn in the wallpaper preview.
 */
public final class SettingsOverlay {
    public int textureId;
    /** Four vertices of x, y, z, u, v. */
    public FloatBuffer quad;
    public SceneWallpaperRenderer renderer;
    /** Projection matrix of the overlay. */
    public final float[] matrix = new float[16];

    public SettingsOverlay(SceneWallpaperRenderer renderer) {
        this.renderer = renderer;
    }
}
