/*
 * Drives a live wallpaper by running a GL thread on the wallpaper's surface. The constructor
 * registers for preference changes and installs the custom EGL config chooser and context factory.
 * It then builds a scene renderer from the saved settings and starts a GL thread that renders
 * continuously. onCreate registers broadcast receivers for power-save and screen events and reads
 * the current power-save state, and onDestroy unregisters the receivers and the preference
 * listener. In preview mode, a tap in a small box near the top centre opens the settings activity.
 */
package app.gl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import glwallpaper.ContextFactory;
import glwallpaper.DefaultConfigChooser;
import glwallpaper.GLEngine;
import glwallpaper.GLThread;
import glwallpaper.WindowSurfaceFactory;
import app.wallpaper.gl.SceneWallpaperRenderer;

import org.androidworks.livewallpaper.reaper.Prefs;
import org.androidworks.livewallpaper.reaper.Wallpaper;

public abstract class WallpaperEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final Wallpaper wallpaper;
    public final SharedPreferences prefs;

    public WallpaperEventReceiver screenReceiver = null;
    public WallpaperEventReceiver userReceiver = null;
    public final SceneWallpaperRenderer renderer;

    public WallpaperEngine(Wallpaper mainService, SharedPreferences preferences) {
        super(mainService);
        wallpaper = mainService;

        prefs = preferences;
        // This registration is undone in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(this);

        ContextFactory factory = new ContextFactory(1);
        // The factory and chooser have to be set before the GL thread exists, because the thread
        // is built from these fields below.
        if (glThread != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        contextFactory = factory;
        EglConfigChooser chooser = new EglConfigChooser();
        if (glThread != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        configChooser = chooser;

        Wallpaper service = wallpaper;
        SceneWallpaperRenderer sceneRenderer = new SceneWallpaperRenderer(service.getApplicationContext(), service);
        service.getResources();
        SharedPreferences settings = prefs;
        sceneRenderer.colorMode = Prefs.getColorMode(settings);
        // The "speed" and "color" settings are stored as strings and parsed here. A malformed
        // value throws NumberFormatException out of the constructor.
        sceneRenderer.reducedFrameRate = settings.getBoolean("limitfps", false);
        sceneRenderer.setSpeed(Float.parseFloat(settings.getString("speed", "1.0")));
        sceneRenderer.cameraMode = Prefs.getCameraMode(settings);
        sceneRenderer.paletteIndex = Integer.parseInt(settings.getString("color", "0"));
        sceneRenderer.colorMode = Prefs.getColorMode(settings);
        sceneRenderer.lightningEnabled = settings.getBoolean("lightning", true);
        renderer = sceneRenderer;
        // The back reference lets the renderer reach this engine.
        renderer.engine = this;

        if (glThread != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        // The defaults only fill fields that are still null. The chooser and factory were set
        // above, so in practice only windowSurfaceFactory can fall back here.
        if (configChooser == null) {
            configChooser = new DefaultConfigChooser();
        }
        if (contextFactory == null) {
            contextFactory = new ContextFactory(0);
        }
        if (windowSurfaceFactory == null) {
            windowSurfaceFactory = new WindowSurfaceFactory();
        }
        // The thread takes the chooser, factory and renderer at construction, so any later change
        // to those fields does not reach it.
        glThread = new GLThread(renderer, configChooser, contextFactory, windowSurfaceFactory);
        glThread.start();

        // render continuously
        synchronized (glThread.threadManager) {
            glThread.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
            glThread.threadManager.notifyAll();
        }
    }

    @Override
    public final void onCreate(SurfaceHolder surfaceHolder) {
        super.onCreate(surfaceHolder);
        setTouchEventsEnabled(true);

        // Mode 0 makes the receiver refresh the renderer's low-power flag when power-save mode
        // changes.
        screenReceiver = new WallpaperEventReceiver(this, 0);
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);

        wallpaper.registerReceiver(screenReceiver, screenStateFilter);

        // The user receiver is created and registered only once per engine, while a new screen
        // receiver is made on every onCreate.
        if (userReceiver == null) {
            userReceiver = new WallpaperEventReceiver(this, 1);
            IntentFilter userPresentFilter = new IntentFilter();
            userPresentFilter.addAction(Intent.ACTION_USER_PRESENT);
            userPresentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            userPresentFilter.addAction(Intent.ACTION_SCREEN_ON);
            wallpaper.registerReceiver(userReceiver, userPresentFilter);
        }

        // The flag is read once here, because the power-save broadcast only arrives when the mode
        // changes.
        if (renderer != null) {
            PowerManager pm = (PowerManager) wallpaper.getSystemService(Context.POWER_SERVICE);
            renderer.lowPowerMode = pm.isPowerSaveMode();
        }
    }

    @Override
    public final void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // Unregistering errors are ignored, for example the IllegalArgumentException thrown for a
        // receiver that is not registered.
        if (screenReceiver != null) {
            try {
                wallpaper.unregisterReceiver(screenReceiver);
            }
            catch(Exception ignored) {

            }
        }

        if (userReceiver != null) {
            try {
                wallpaper.unregisterReceiver(userReceiver);
            }
            catch(Exception ignored) {

            }
        }

        super.onDestroy();
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
    }

    @Override
    public final void onSurfaceChanged(SurfaceHolder sh, int format, int width, int height) {
        super.onSurfaceChanged(sh, format, width, height);
    }

    @Override
    public void onTouchEvent(MotionEvent evt) {
        super.onTouchEvent(evt);
        // The hit box is a square of half-size minDim centred at half the width and a quarter of
        // the height. For example, with w 600 and h 1000, minDim is 47.25, so x must be in
        // (252.75, 347.25) and y in (202.75, 297.25).
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            if (isPreview()) {
                float x = evt.getX();
                float y = evt.getY();
                float w = renderer.viewportWidth;
                float h = renderer.viewportHeight;
                float minDim = h * .045f * 1.05f;
                if (x > w / 2 - minDim && x < w / 2 + minDim) {
                    double middleY = h * 0.25;
                    if (y > middleY - minDim && y < middleY + minDim) {
                        Wallpaper service = wallpaper;
                        Intent i = new Intent(service.context, Prefs.class);
                        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from outside an
                        // activity context.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        service.context.startActivity(i);
                    }
                }
            }
        }
    }

    @Override
    public void onZoomChanged(float zoom) {
        // The zoom value is stored as the renderer's zoom.
        renderer.zoom = zoom;
        super.onZoomChanged(zoom);
    }

}
