package org.androidworks.livewallpaper.reaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.gl.ShaderProgram;
import app.wallpaper.gl.SceneWallpaperRenderer;
import engine.LiveWallpaperEngine;
import stubs.gl.GlState;
import stubs.wallpaper.ShadowWallpaperEngine;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private Wallpaper service;
    /**
     * Set by start(). tearDown destroys it unless a test has already done so and cleared it to
     * null.
     */
    private LiveWallpaperEngine engine;
    private SurfaceHolder holder;

    @Before
    public void setUp() {
        GlState.reset();
        // The preview flag is static on the shadow engine, so it is reset here; otherwise a
        // previous test's true would carry over.
        ShadowWallpaperEngine.preview = false;
        // setupService creates the service and runs its onCreate before any engine is made.
        service = Robolectric.setupService(Wallpaper.class);
    }

    @After
    public void tearDown() {
        if (engine != null) {
            engine.onDestroy();
        }
    }

    private LiveWallpaperEngine start() {
        // The cast gives access to the engine's public renderer and flags, which the assertions
        // read.
        engine = (LiveWallpaperEngine) service.onCreateEngine();
        holder = engine.getSurfaceHolder();
        // onCreate comes before any surface callback, as a host would order them.
        engine.onCreate(holder);
        return engine;
    }

    private void show(int width, int height) throws InterruptedException {
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, 1, width, height);
        engine.onVisibilityChanged(true);
        // The count is taken after visibility, so the wait needs three swaps beyond any that were
        // already drawn.
        int swaps = GlState.eglSwapCount();
        waitFor(() -> GlState.eglSwapCount() >= swaps + 3);
    }

    /**
     * Also used by PrefsTest. It polls every 10 ms for up to 20 s and fails with "timed out"
     * instead of hanging when the GL thread never meets the condition.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private SharedPreferences prefs() {
        return service.getSharedPreferences(service.getPackageName(), Context.MODE_PRIVATE);
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both now, which gives a single-pointer event with meta
        // state 0.
        long now = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // A double tap needs its second tap 40 to 300 ms after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Intent nextActivity() {
        // Idling first lets posted work, such as a launch from a gesture, run before the queue of
        // started activities is read. The result is null when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void homeScreenEngineDrawsTheWholeSceneOnItsGlThread() throws Exception {
        start();
        show(1080, 1920);
        // The renderer is kept because it is read after the engine is destroyed and the field is
        // cleared.
        SceneWallpaperRenderer renderer = engine.renderer;
        // Destroying the engine waits for its GL thread to end, so the record holds whole frames.
        engine.onDestroy();
        engine = null;
        // No context is left, and exactly one was ever requested, for OpenGL ES 3.
        assertEquals(0, GlState.eglLiveContexts());
        assertEquals(List.of(3), GlState.eglClientVersions());
        assertTrue(GlState.failedShaders().isEmpty());
        assertTrue(GlState.errors().isEmpty());
        List<GlState.Draw> draws = GlState.draws();
        for (ShaderProgram layer : new ShaderProgram[] {renderer.depthProgram, renderer.clothProgram, renderer.litProgram,
                renderer.tintProgram, renderer.skyProgram, renderer.particlesProgram, renderer.glowProgram,
                renderer.beamProgram, renderer.screenProgram}) {
            // Each of the nine programs must appear in at least one draw, and the class name
            // serves as the failure message.
            assertTrue(layer.getClass().getName(), draws.stream().anyMatch(d -> d.program == layer.programId));
        }
        // The depth pre-pass goes to the offscreen target (3 draws a frame), the particle clouds are
        // points, and only the screen quad is a strip: no settings icon on the home screen.
        assertTrue(draws.stream().anyMatch(d -> d.mode == 0 && d.framebuffer == 0));
        long strips = draws.stream().filter(d -> d.mode == 5).count();
        // Worked example: ten frames give 30 offscreen draws, so frames is 10 and there must be
        // exactly 10 strips, one screen quad each; an icon strip would make it 11 or more.
        long frames = draws.stream().filter(d -> d.framebuffer == renderer.offscreenTarget.framebufferId).count() / 3;
        assertEquals(frames, strips);
        // OpenGL ES 3.2 loads the palette's ASTC textures with their mip chain.
        assertTrue(GlState.uploads().stream().anyMatch(u -> u.compressed && u.internalFormat == 0x93B0 && u.level == 4));
    }

    @Test
    public void previewShowsTheSettingsIconAndATapOnItOpensTheSettings() throws Exception {
        ShadowWallpaperEngine.preview = true;
        start();
        show(1000, 2000);
        waitFor(() -> GlState.draws().stream().filter(d -> d.mode == 5).count() >= 2);

        // A tap far from the icon must start nothing.
        tap(100, 100);
        assertNull(nextActivity());
        // On a 1000x2000 surface, the icon sits at mid-width and a quarter down, near (500, 500),
        // so this tap lands on it.
        tap(520, 480);
        Intent intent = nextActivity();
        assertEquals(Prefs.class.getName(), intent.getComponent().getClassName());
        // The activity is started from a service context, not an activity, so the intent has to
        // carry NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void doubleTapOpensTheSettingsOnlyOnTheHomeScreenAndWhenEnabled() throws Exception {
        start();
        // No surface is shown: the two taps, 100 ms apart through tap(), fall inside the
        // double-tap window from touch alone.
        tap(300, 300);
        tap(300, 300);
        assertEquals(Prefs.class.getName(), nextActivity().getComponent().getClassName());

        // 500 ms of looper time separates this pair from the last tap, so a new tap cannot pair
        // with an old one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowWallpaperEngine.preview = true;
        tap(300, 300);
        tap(300, 300);
        assertNull(nextActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowWallpaperEngine.preview = false;
        // The change is committed to the file the engine reads, and the wait lasts until the
        // engine's flag follows it.
        prefs().edit().putBoolean("doubletap", false).commit();
        waitFor(() -> !engine.doubleTapEnabled);
        tap(300, 300);
        tap(300, 300);
        assertNull(nextActivity());
    }

    @Test
    public void changedPreferencesReachTheRunningRenderer() throws Exception {
        start();
        SceneWallpaperRenderer renderer = engine.renderer;
        // The defaults before any change are colour mode 1 and camera mode 2, the same values the
        // Prefs screen shows.
        assertEquals(1, renderer.colorMode);
        assertEquals(2, renderer.cameraMode);
        // All six settings go in one commit. Since they arrive asynchronously, the wait checks
        // every field together.
        prefs().edit().putString("color_mode", "5").putString("camera_mode", "1").putString("color", "2")
                .putString("speed", "2.0").putBoolean("lightning", false).putBoolean("limitfps", true).commit();
        waitFor(() -> renderer.colorMode == 5 && renderer.cameraMode == 1 && renderer.paletteIndex == 2
                && renderer.speedScale == 2.0f && !renderer.lightningEnabled && renderer.reducedFrameRate);
        // A speed of 2.0 also sets the minimum rotation speed to 2.0.
        assertEquals(2.0f, renderer.minRotationSpeed, 0f);

        // A new engine starts from the stored settings.
        engine.onDestroy();
        // The new engine replaces the destroyed one in the field, so tearDown destroys only the
        // new one.
        start();
        assertEquals(5, engine.renderer.colorMode);
        assertEquals(2, engine.renderer.paletteIndex);
        assertFalse(engine.renderer.lightningEnabled);
    }

    @Test
    public void quickHorizontalSwipeSpinsTheScene() {
        start();
        SceneWallpaperRenderer renderer = engine.renderer;
        touch(MotionEvent.ACTION_DOWN, 600, 500);
        // A 200 px drag to the left with 20 px of vertical drift counts as horizontal, so the spin
        // becomes ten times the minimum. No surface is shown, so the value is read undecayed.
        touch(MotionEvent.ACTION_UP, 400, 520);
        assertEquals(10.0f * renderer.minRotationSpeed, renderer.rotationSpeed, 0f);
        touch(MotionEvent.ACTION_DOWN, 400, 500);
        // The mirrored drag to the right gives the negative spin.
        touch(MotionEvent.ACTION_UP, 600, 500);
        assertEquals(-10.0f * renderer.minRotationSpeed, renderer.rotationSpeed, 0f);
        // Mostly vertical: no spin change.
        touch(MotionEvent.ACTION_DOWN, 400, 200);
        // The drag is 40 px across and 400 down, so the vertical move dominates and the earlier
        // spin stays.
        touch(MotionEvent.ACTION_UP, 440, 600);
        assertEquals(-10.0f * renderer.minRotationSpeed, renderer.rotationSpeed, 0f);
    }

    @Test
    public void batterySaverAndZoomReachTheRenderer() {
        PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        // Power saving is set before start, so the engine reads it while it is created.
        shadowOf(pm).setIsPowerSaveMode(true);
        start();
        assertTrue(engine.renderer.lowPowerMode);
        shadowOf(pm).setIsPowerSaveMode(false);
        // The broadcast carries the change, and idling the main looper delivers it to the engine's
        // receiver.
        service.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(engine.renderer.lowPowerMode);

        // The zoom value is passed to the renderer unchanged.
        engine.onZoomChanged(0.5f);
        assertEquals(0.5f, engine.renderer.zoom, 0f);
    }

    @Test
    public void computesTheWallpaperColors() {
        start();
        // The computed colours must equal the engine's own primary and secondary fields.
        assertEquals(engine.primaryColor, engine.onComputeColors().getPrimaryColor());
        assertEquals(engine.secondaryColor, engine.onComputeColors().getSecondaryColor());
    }
}
