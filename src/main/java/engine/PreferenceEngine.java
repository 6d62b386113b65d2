/*
 * GL wallpaper view that adds only a SharedPreferences field, which its constructor leaves unset.
 */
package engine;

import android.content.Context;
import android.content.SharedPreferences;

import app.gl.WallpaperGlView;

public final class PreferenceEngine extends WallpaperGlView {
    public SharedPreferences preferences;

    public PreferenceEngine(Context context) {
        super(context);
    }
}
