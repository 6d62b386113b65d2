/*
 * Applies one preference to the scene renderer when run: settingIndex picks which key is read and
 * which renderer field or setter receives the value.
 */
package engine;

import android.content.SharedPreferences;

import app.wallpaper.gl.SceneWallpaperRenderer;

import org.androidworks.livewallpaper.reaper.Prefs;

public final class PrefApplier implements Runnable {
    public final SceneWallpaperRenderer renderer;
    public final SharedPreferences preferences;
    /**
     * 0 limitfps, 1 speed, 2 camera mode, 3 palette, 4 color mode; any other value applies
     * lightning.
     */
    public final int settingIndex;

    public PrefApplier(SceneWallpaperRenderer renderer, SharedPreferences preferences, int settingIndex) {
        this.settingIndex = settingIndex;
        this.renderer = renderer;
        this.preferences = preferences;
    }

    @Override
    public final void run() {
        SceneWallpaperRenderer renderer = this.renderer;
        SharedPreferences preferences = this.preferences;
        switch (this.settingIndex) {
            case 0:
                renderer.reducedFrameRate = preferences.getBoolean("limitfps", false);
                return;
            case 1:
                // Speed and palette are stored as strings and parsed here. For example, "1.5"
                // becomes setSpeed(1.5f), and text that is not a number throws
                // NumberFormatException.
                renderer.setSpeed(Float.parseFloat(preferences.getString("speed", "1.0")));
                return;
            case 2:
                // Camera and color modes come from Prefs helpers rather than a direct key read.
                int cameraMode = Prefs.getCameraMode(preferences);
                renderer.cameraMode = cameraMode;
                return;
            case 3:
                renderer.paletteIndex = Integer.parseInt(preferences.getString("color", "0"));
                return;
            case 4:
                int colorMode = Prefs.getColorMode(preferences);
                renderer.colorMode = colorMode;
                return;
            default:
                renderer.lightningEnabled = preferences.getBoolean("lightning", true);
        }
    }
}
