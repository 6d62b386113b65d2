/*
 * Opens the Prefs activity on a double tap, but only when the engine's double-tap setting is on
 * and the wallpaper is not in preview.
 */
package engine;

import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.androidworks.livewallpaper.reaper.Prefs;
import org.androidworks.livewallpaper.reaper.Wallpaper;

public final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    public final LiveWallpaperEngine engine;

    public DoubleTapListener(LiveWallpaperEngine engine) {
        this.engine = engine;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        LiveWallpaperEngine engine = this.engine;
        if (engine.doubleTapEnabled && !engine.isPreview()) {
            Wallpaper wallpaperService = engine.wallpaperService;
            Intent intent = new Intent(wallpaperService.context, Prefs.class);
            // The activity starts from the service's context rather than an activity, which
            // Android requires to carry the new-task flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            wallpaperService.context.startActivity(intent);
        }
        // Returns true even when nothing is launched, so the double tap always counts as handled.
        return true;
    }
}
