/*
 * Wallpaper engine that reports two fixed colors to the system, hands preference changes to the
 * renderer as tasks queued through queueEvent, and turns touches into gestures. Every touch event
 * goes to the base handler and to a GestureDetector whose DoubleTapListener reads doubleTapEnabled
 * and wallpaperService. Swipe detection keeps state across events: ACTION_DOWN records the start
 * position and time, and the next ACTION_UP measures against them. A qualifying swipe sets the
 * renderer's rotation speed.
 */
package engine;

import compat.WallpaperColorsCompat;

import tasks.IndexedRunnable;

import android.app.WallpaperColors;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.gl.WallpaperEngine;
import app.wallpaper.gl.SceneWallpaperRenderer;

import org.androidworks.livewallpaper.reaper.Wallpaper;

public final class LiveWallpaperEngine extends WallpaperEngine {
    /**
     * These two fixed colors are what onComputeColors passes to WallpaperColorsCompat, primary
     * first.
     */
    public final Color primaryColor = Color.valueOf(-1992605);
    public final Color secondaryColor = Color.valueOf(-15062214);
    public final GestureDetector gestureDetector;
    /**
     * Set from the doubletap preference (default true) at construction and read by
     * DoubleTapListener on every double tap.
     */
    public Boolean doubleTapEnabled;
    /**
     * Start position and time of the latest ACTION_DOWN; they are only meaningful once a down
     * event has arrived before the up.
     */
    public float touchStartX;
    public float touchStartY;
    public long touchStartTime;
    public final Wallpaper wallpaperService;

    public LiveWallpaperEngine(Wallpaper wallpaperService, SharedPreferences preferences) {
        super(wallpaperService, preferences);
        this.wallpaperService = wallpaperService;
        this.doubleTapEnabled = prefs.getBoolean("doubletap", true);
        this.gestureDetector = new GestureDetector(wallpaperService.context, new DoubleTapListener(this));
    }

    @Override
    public final WallpaperColors onComputeColors() {
        Color secondaryColor = this.secondaryColor;
        return WallpaperColorsCompat.create(this.primaryColor, secondaryColor);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        SceneWallpaperRenderer renderer = this.renderer;
        // Each known key queues a task through queueEvent instead of changing the renderer here.
        // The number passed to PrefApplier picks which preference it reads, and any other key is
        // ignored.
        switch (key) {
            case "doubletap":
                queueEvent(new IndexedRunnable(this, 6));
                return;
            case "color":
                queueEvent(new PrefApplier(renderer, preferences, 3));
                return;
            case "speed":
                queueEvent(new PrefApplier(renderer, preferences, 1));
                return;
            case "lightning":
                queueEvent(new PrefApplier(renderer, preferences, 5));
                return;
            case "limitfps":
                queueEvent(new PrefApplier(renderer, preferences, 0));
                return;
            case "color_mode":
                queueEvent(new PrefApplier(renderer, preferences, 4));
                return;
            case "camera_mode":
                queueEvent(new PrefApplier(renderer, preferences, 2));
                return;
            default:
                return;
        }
    }

    @Override
    public final void onTouchEvent(MotionEvent event) {
        // The base handler and the double-tap detector see every event before the swipe check
        // runs.
        super.onTouchEvent(event);
        this.gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touchStartX = event.getX();
            this.touchStartY = event.getY();
            this.touchStartTime = System.currentTimeMillis();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Example: down at x=100, up at x=40 with a y change of 20 gives dx=-60, so |dx|>30
            // and |dx/dy|=3>0.5. Within 700 ms this counts as a leftward swipe. A y change of 0
            // makes the ratio infinite, which still passes.
            float x = event.getX() - this.touchStartX;
            float y = event.getY() - this.touchStartY;
            // A quick, mostly horizontal swipe spins the scene.
            if (Math.abs(x) > 30.0f && Math.abs(x / y) > 0.5f && System.currentTimeMillis() - this.touchStartTime < 700) {
                SceneWallpaperRenderer renderer = this.renderer;
                // Swipes change nothing unless autoRotate is on. A leftward swipe gives a positive
                // velocity of ten times minRotationSpeed.
                if (renderer.autoRotate) {
                    if (x < 0.0f) {
                        renderer.rotationSpeed = 10.0f * renderer.minRotationSpeed;
                    } else {
                        renderer.rotationSpeed = -10.0f * renderer.minRotationSpeed;
                    }
                }
            }
        }
    }

    @Override
    public final void onZoomChanged(float zoom) {
        // The renderer gets the new zoom before the base class handles the change.
        this.renderer.zoom = zoom;
        super.onZoomChanged(zoom);
    }
}
