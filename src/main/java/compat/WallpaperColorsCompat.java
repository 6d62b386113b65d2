package compat;

import android.app.WallpaperColors;
import android.graphics.Color;

public final class WallpaperColorsCompat {
    public static WallpaperColors create(Color primary, Color secondary) {
        return new WallpaperColors(primary, secondary, null);
    }
}
