/*
 * Robolectric tests for helpers around the wallpaper: the preview view's redraw queue, receiver
 * registration with export flags, notification action limits, interpolation math, EGL config
 * fallback, preference application and frame pacing. Each test starts from reset GL state; the
 * test that launches the settings activity keeps its controller in a field so tearDown can destroy
 * it. The EGL test runs the chooser against an EGL10 proxy that can refuse chosen attribute lists.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.androidworks.livewallpaper.reaper.Prefs;
import org.androidworks.livewallpaper.reaper.WallpaperTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.compat.ReceiverCompat;
import app.gl.EglConfigChooser;
import app.gl.FrameTimer;
import app.gl.RedrawTask;
import app.gl.TimedRunnable;
import app.gl.WallpaperGlView;
import app.interpolation.InterpolationUtils;
import app.wallpaper.gl.SceneWallpaperRenderer;
import engine.PrefApplier;
import notification.NotificationAction;
import stubs.gl.GlState;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Prefs> settings;

    @Before
    public void setUp() {
        // GlState is static, so it is cleared before each test.
        GlState.reset();
    }

    @After
    public void tearDown() {
        // Only the preview test creates the activity; the others leave this null.
        if (settings != null) {
            settings.destroy();
        }
    }

    @Test
    public void previewRedrawRequestsCompleteInOrder() throws Exception {
        // setup drives the activity through create, start and resume, so onCreate has already
        // built the preview.
        settings = Robolectric.buildActivity(Prefs.class).setup();
        WallpaperGlView view = settings.get().preview;
        SurfaceHolder holder = view.getHolder();
        List<Integer> done = new CopyOnWriteArrayList<>();
        for (int i = 1; i <= 3; i++) {
            // A copy of i, since the lambda needs an effectively final value.
            int n = i;
            view.surfaceRedrawNeededAsync(holder, () -> done.add(n));
        }
        // The three requests took ids 1, 2 and 3.
        assertEquals(3, view.redrawQueue.lastId);
        // GLSurfaceView runs the tasks the view hands it (at once here, as there is no surface);
        // each completes the requests queued up to its own id.
        WallpaperTest.waitFor(() -> done.size() >= 3);
        assertEquals(List.of(1, 2, 3), done);
        // Every completed request was removed from the queue.
        assertTrue(view.redrawQueue.pending.isEmpty());

        // A task stops at the first newer request and leaves it queued.
        view.redrawQueue.pending.add(new TimedRunnable(() -> done.add(4), 4));
        view.redrawQueue.pending.add(new TimedRunnable(() -> done.add(5), 5));
        // Run by hand with id 4: it completes request 4, then meets 5 and stops.
        new RedrawTask(view.redrawQueue, 4).run();
        assertEquals(List.of(1, 2, 3, 4), done);
        // Request 5 is now first in the queue.
        assertEquals(5, view.redrawQueue.pending.get(0).timestamp);
    }

    @Test
    public void registersReceiversAndGuardsNotExportedOnesWithTheAppPermission() {
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        // Flags 0 and no permission: a plain registration that receives the broadcast.
        ReceiverCompat.registerReceiver(app, receiver, new IntentFilter("test.OPEN"), null, null, 0);
        app.sendBroadcast(new Intent("test.OPEN"));
        // Broadcasts are delivered on the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("test.OPEN"), received);

        // Not exported (4) without a permission: the app's own permission is required.
        String permission = app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
        IntentFilter closed = new IntentFilter("test.CLOSED");
        // Registering with flags 4 fails while the package does not hold that permission, and the
        // message names it.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> ReceiverCompat.registerReceiver(app, receiver, closed, null, null, 4));
        assertTrue(e.getMessage().contains(permission));
        // The failed call left no receiver behind.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("test.CLOSED")));

        shadowOf(app).grantPermissions(permission);
        ReceiverCompat.registerReceiver(app, receiver, closed, null, null, 4);
        // Once granted, the receiver is registered with that permission as its broadcast
        // permission.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter == closed && permission.equals(w.broadcastPermission)));

        // Exported (2): API 33 and later get the flag itself.
        IntentFilter exported = new IntentFilter("test.EXPORTED");
        ReceiverCompat.registerReceiver(app, receiver, exported, null, null, 2);
        // The filter is matched by identity and its flags are recorded as 2.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter == exported && w.flags == 2));
    }

    @Test
    public void notificationActionUsesTheResourceIconAndALimitedTitle() {
        NotificationAction action = new NotificationAction("x".repeat(6000), null);
        assertEquals(2131230853, action.iconResource);
        // A 6000-character title is cut to 5120, the same cap NotificationBuilder applies.
        assertEquals(5120, action.title.length());
        assertTrue(action.enabled);
        assertTrue(action.allowGeneratedReplies);
    }

    @Test
    public void interpolationHelpers() {
        // 10 + (20 - 10) * 0.25 = 12.5.
        assertEquals(12.5f, InterpolationUtils.lerp(10f, 20f, 0.25f), 0f);
        // Output range 100 to 200 over input 0 to 10: -1 clamps to 100, 11 clamps to 200, and 2.5
        // is a quarter of the way, giving 125.
        assertEquals(100f, InterpolationUtils.mapRangeClamped(100f, 200f, 0f, 10f, -1f), 0f);
        assertEquals(200f, InterpolationUtils.mapRangeClamped(100f, 200f, 0f, 10f, 11f), 0f);
        assertEquals(125f, InterpolationUtils.mapRangeClamped(100f, 200f, 0f, 10f, 2.5f), 0f);
        // A quarter of the way from 0 to 10 is 2.5, which rounds to 3.
        assertEquals(3, InterpolationUtils.lerpRounded(0.25f, 0, 10));
        assertEquals(0.5f, InterpolationUtils.easeNoneInterpolator.getInterpolation(0.5f), 0f);
        // At the midpoint ease-in trails the linear 0.5 and ease-out leads it.
        assertEquals(0.25f, InterpolationUtils.easeInInterpolator.getInterpolation(0.5f), 0f);
        assertEquals(0.75f, InterpolationUtils.easeOutInterpolator.getInterpolation(0.5f), 0f);
    }

    /** The EGL stand-in, answering "no config" to the attribute lists that {@code refuse} picks. */
    private static EGL10 eglRefusing(EGL10 egl, Predicate<int[]> refuse) {
        // Every EGL10 call goes to egl except an eglChooseConfig whose attribute list (args[1])
        // refuse accepts; that call reports success with a count of 0 in num_config (args[4]),
        // which a chooser sees as no match.
        return (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("eglChooseConfig") && refuse.test((int[]) args[1])) {
                        ((int[]) args[4])[0] = 0;
                        return true;
                    }
                    return method.invoke(egl, args);
                });
    }

    private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int name) {
        int[] value = new int[1];
        // Fails the test if EGL cannot read the attribute.
        assertTrue(egl.eglGetConfigAttrib(display, config, name, value));
        return value[0];
    }

    @Test
    public void configChooserFallsBackFromCoverageToMultisamplingToBasic() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // The display must be initialized before configs can be chosen; finally terminates it even
        // when an assertion fails.
        egl.eglInitialize(display, null);
        try {
            EglConfigChooser chooser = new EglConfigChooser();
            // The GPU knows no NV coverage attributes: the 2x multisampled spec is taken.
            EGLConfig config = chooser.chooseConfig(egl, display);
            assertEquals(2, attrib(egl, display, config, EGL10.EGL_SAMPLES));

            // Without multisampling, the basic spec; the 565 config it lists first is skipped.
            EGL10 noMsaa = eglRefusing(egl, spec -> spec != EglConfigChooser.basicConfigSpec);
            // The lambda above compares by reference, so every list except the chooser's own
            // basicConfigSpec array is refused.
            config = chooser.chooseConfig(noMsaa, display);
            assertNotNull(config);
            assertEquals(0, attrib(egl, display, config, EGL10.EGL_SAMPLES));
            assertEquals(8, attrib(egl, display, config, EGL10.EGL_RED_SIZE));
            // Only a lower bound on depth, as the chosen config may carry more.
            assertTrue(attrib(egl, display, config, EGL10.EGL_DEPTH_SIZE) >= 16);

            // With every list refused no config is found, and the chooser throws instead of
            // returning null.
            assertThrows(IllegalArgumentException.class,
                    () -> chooser.chooseConfig(eglRefusing(egl, spec -> true), display));
        } finally {
            egl.eglTerminate(display);
        }
    }

    @Test
    public void prefApplierAppliesLightningForAnyOtherIndex() {
        SharedPreferences prefs = app.getSharedPreferences("applier", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("lightning", true).putString("color_mode", "3").commit();
        SceneWallpaperRenderer renderer = new SceneWallpaperRenderer(app, () -> app);
        // Run with index 9: lightning is read from the prefs, while colorMode stays 1 although
        // they hold 3.
        new PrefApplier(renderer, prefs, 9).run();
        assertTrue(renderer.lightningEnabled);
        assertEquals(1, renderer.colorMode);
    }

    @Test
    public void frameTimerPacesCallsToTheAskedRate() {
        long start = System.nanoTime();
        for (int i = 0; i < 10; i++) {
            // 50 fps means 20 ms between calls.
            FrameTimer.limitFrameRate(50);
        }
        // Nine 20 ms intervals make 180 ms; the bounds leave 20 ms of slack below and room for a
        // slow machine above.
        long millis = (System.nanoTime() - start) / 1_000_000L;
        // Nine intervals of 20 ms after the first call.
        assertTrue(millis + " ms", millis >= 160 && millis < 300);
    }
}
