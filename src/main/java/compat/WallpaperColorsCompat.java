package compat;

import android.app.WallpaperColors;
import android.graphics.Color;

public final class WallpaperColorsCompat {
    /** An empty hook; calling it only makes sure this class is initialised. */
    public static void init() {
    }

    public static WallpaperColors create(Color primary, Color secondary) {
        return new WallpaperColors(primary, secondary, null);
    }
}
