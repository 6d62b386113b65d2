/*
 * A GLSurfaceView that builds the same preference-driven scene renderer the wallpaper engine uses,
 * reading the shared preferences named after the package. The custom EGL context factory and
 * config chooser are set before setRenderer. The view records the surface size on every change and
 * routes async redraw completions through a RedrawQueue. Each redraw request gets an increasing id
 * and its callback is queued under that id. The superclass then receives a RedrawTask that later
 * runs every queued callback up to that id.
 */
package app.gl;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import com.google.android.gms.internal.ads.RedrawQueue;

import glwallpaper.ContextFactory;
import app.wallpaper.gl.SceneWallpaperRenderer;
import engine.PreferenceEngine;

import org.androidworks.livewallpaper.reaper.Prefs;

public abstract class WallpaperGlView extends GLSurfaceView  implements ContextProvider {
    public final SceneWallpaperRenderer renderer;
    public final SharedPreferences prefs;
    public int surfaceHeight;
    public int surfaceWidth;

    public int getSurfaceWidth() {
        return surfaceWidth;
    }
    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    /**
     * When this flag is set, onResume reloads the preferences before resuming.
     */
    public boolean prefsChanged = false;
    public final RedrawQueue redrawQueue = new RedrawQueue();

    public SharedPreferences getPreferences() {
        return prefs;
    }

    public BaseRenderer getRenderer() {
        return renderer;
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        // reload the preferences if they have changed
        if (prefsChanged) {
            // Subclasses must be PreferenceEngine instances, or this cast throws.
            PreferenceEngine view = (PreferenceEngine) this;
            view.preferences = view.getContext().getSharedPreferences(view.getContext().getPackageName(), Context.MODE_PRIVATE);
        }

        super.onResume();
    }

    public WallpaperGlView(Context context) {
        super(context);
        prefsChanged = false;

        // GLSurfaceView accepts these setters only before setRenderer, which comes last in this
        // constructor.
        setEGLContextFactory(new ContextFactory(1));
        setEGLConfigChooser(new EglConfigChooser());

        // The constructor uses the same cast as onResume, so building a view that is not a
        // PreferenceEngine throws ClassCastException.
        PreferenceEngine view = (PreferenceEngine) this;
        view.preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SceneWallpaperRenderer sceneRenderer = new SceneWallpaperRenderer(context, this);
        view.getResources();
        sceneRenderer.colorMode = Prefs.getColorMode(view.preferences);
        sceneRenderer.reducedFrameRate = view.preferences.getBoolean("limitfps", false);
        sceneRenderer.setSpeed(Float.parseFloat(view.preferences.getString("speed", "1.0")));
        sceneRenderer.cameraMode = Prefs.getCameraMode(view.preferences);
        sceneRenderer.paletteIndex = Integer.parseInt(view.preferences.getString("color", "0"));
        sceneRenderer.colorMode = Prefs.getColorMode(view.preferences);
        sceneRenderer.lightningEnabled = view.preferences.getBoolean("lightning", true);
        renderer = sceneRenderer;

        // Uses the same name and mode as view.preferences, so both refer to the same settings
        // file.
        prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
        renderer.mbUseEyeFB = false;
        view.preferences = view.getContext().getSharedPreferences(view.getContext().getPackageName(), Context.MODE_PRIVATE);
        // setRenderer starts the GL thread, so the renderer is fully configured before this call.
        setRenderer(renderer);
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
        surfaceHeight = h;
        surfaceWidth = w;
    }

    @Override
    public final void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        long id;
        // The id is assigned and the callback added under the same lock that RedrawTask uses, so
        // entries are appended in ascending id order, which RedrawTask's early break relies on.
        synchronized (redrawQueue.pending) {
            id = redrawQueue.lastId + 1L;
            redrawQueue.lastId = id;
            redrawQueue.pending.add(new TimedRunnable(finishDrawing, id));
        }
        // The superclass receives a RedrawTask instead of finishDrawing. For example, if requests
        // 1 and 2 are queued, RedrawTask(2) runs both callbacks.
        super.surfaceRedrawNeededAsync(holder, new RedrawTask(redrawQueue, id));
    }
}
