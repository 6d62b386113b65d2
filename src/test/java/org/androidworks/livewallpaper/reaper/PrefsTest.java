/*
 * Robolectric tests of the Prefs settings activity. Each test opens the activity through an
 * ActivityController kept in a field so that tearDown can destroy it. The tests read the
 * preference screen and the package-named preferences file, and drive the live preview's surface
 * callbacks while counting EGL contexts and swaps in GlState. They also count ad failures logged
 * under the PrefsWithAds tag while the consent flag is switched. setUp resets GlState before each
 * test, and tearDown withdraws consent, so no test starts with it granted.
 */
package org.androidworks.livewallpaper.reaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import adsdk.Consent;
import stubs.gl.GlState;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PrefsTest {
    /**
     * Set by open(). The ad test reassigns it after destroying the first activity, and the preview
     * test clears it to null so that tearDown does not destroy a second time.
     */
    private ActivityController<Prefs> controller;

    @Before
    public void setUp() {
        GlState.reset();
    }

    @After
    public void tearDown() {
        Consent.grantForTest(false);
        if (controller != null) {
            controller.destroy();
        }
    }

    private Prefs open() {
        // setup() takes the activity through create, start and resume and idles the main looper,
        // so the screen exists before get() returns it.
        controller = Robolectric.buildActivity(Prefs.class).setup();
        return controller.get();
    }

    private static SharedPreferences file() {
        Context app = RuntimeEnvironment.getApplication();
        // This is the file the Prefs screen writes, as the first test checks through
        // getCameraMode.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private static int adFailures() {
        // One logged entry counts as one failed ad load, and the count grows for the whole test.
        return ShadowLog.getLogsForTag("PrefsWithAds").size();
    }

    @Test
    public void listsEverySettingWithTheEngineDefaultsAndWritesThePackageFile() {
        Prefs prefs = open();
        assertFalse(((CheckBoxPreference) prefs.findPreference("limitfps")).isChecked());
        assertTrue(((CheckBoxPreference) prefs.findPreference("lightning")).isChecked());
        assertTrue(((CheckBoxPreference) prefs.findPreference("doubletap")).isChecked());
        assertEquals("1.0", ((ListPreference) prefs.findPreference("speed")).getValue());
        assertEquals("0", ((ListPreference) prefs.findPreference("color")).getValue());
        assertEquals("1", ((ListPreference) prefs.findPreference("color_mode")).getValue());
        assertEquals("2", ((ListPreference) prefs.findPreference("camera_mode")).getValue());

        ((ListPreference) prefs.findPreference("camera_mode")).setValue("1");
        // Setting the list value writes it to the package file, and getCameraMode reads it back
        // there as the integer 1.
        assertEquals(1, Prefs.getCameraMode(file()));
    }

    @Test
    public void previewAboveTheListStartsFromTheStoredSettingsAndDraws() throws Exception {
        // The value is stored before open, so the preview's renderer must start from colour mode 3
        // and not from the default 1.
        file().edit().putString("color_mode", "3").commit();
        // This is the baseline: the final check shows that the preview released every EGL context
        // it created.
        int contexts = GlState.eglLiveContexts();
        Prefs prefs = open();
        View frame = prefs.findViewById(R.id.preview_frame);
        assertSame(frame, prefs.preview.getParent());
        ViewGroup column = (ViewGroup) frame.getParent();
        assertTrue(column.indexOfChild(frame) < column.indexOfChild(prefs.getListView()));
        assertEquals(3, prefs.preview.renderer.colorMode);

        SurfaceHolder holder = prefs.preview.getHolder();
        // The callbacks are called by hand in host order; the 600x400 size lets the GL thread
        // draw, and three swaps show that whole frames went through.
        prefs.preview.surfaceCreated(holder);
        prefs.preview.surfaceChanged(holder, PixelFormat.RGBA_8888, 600, 400);
        WallpaperTest.waitFor(() -> GlState.eglSwapCount() >= 3);
        assertTrue(GlState.failedShaders().isEmpty());
        assertTrue(GlState.errors().isEmpty());
        prefs.preview.surfaceDestroyed(holder);
        // The surface goes first, then the activity; only then must the live context count be back
        // at the baseline.
        controller.pause().stop().destroy();
        controller = null;
        assertEquals(contexts, GlState.eglLiveContexts());
    }

    @Test
    public void loadsAdsOnlyWithConsentAndRetriesUntilItIsWithdrawn() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        open();
        // Without consent, draining the looper completely logs no ad failure.
        main.idle();
        assertEquals(0, adFailures());
        controller.pause().stop().destroy();

        // setup() idles the main looper, which never ends while the retries go on: stop at create.
        Consent.grantForTest(true);
        controller = Robolectric.buildActivity(Prefs.class).create();
        // A failed load logs one entry and schedules a retry. Two entries prove that a retry ran,
        // and the cap of 100 tasks turns a stall into a failed assertion instead of a hang.
        for (int i = 0; i < 100 && adFailures() < 2; i++) {
            main.runOneTask();
        }
        assertEquals(2, adFailures());
        // After consent is withdrawn, the retry chain must end. The queue drains to idle with one
        // more logged entry, three in all.
        Consent.grantForTest(false);
        for (int i = 0; i < 100 && !main.isIdle(); i++) {
            main.runOneTask();
        }
        assertTrue(main.isIdle());
        assertEquals(3, adFailures());
    }
}
