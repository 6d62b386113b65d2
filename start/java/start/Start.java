// The start: runs the live wallpaper as Android would, with Robolectric as its host and the stand-ins
// from stubs/ as GPU, EGL and wallpaper host; feeds it the inputs of -Dstart and prints what the
// renderer did. Not a test: only the Maven profile `start` compiles and runs it (README "Start").
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.gl.ShaderProgram;
import app.wallpaper.gl.PaletteTable;
import app.wallpaper.gl.SceneWallpaperRenderer;
import engine.LiveWallpaperEngine;
import engine.PreferenceEngine;
import org.androidworks.livewallpaper.reaper.Prefs;
import org.androidworks.livewallpaper.reaper.R;
import org.androidworks.livewallpaper.reaper.Wallpaper;
import stubs.gl.GlState;
import stubs.wallpaper.ShadowWallpaperEngine;

/**
 * Runs through JUnit so that Robolectric can host the Android classes; Host silences the SDK
 * warnings while the runner is built.
 */
@RunWith(Start.Host.class)
public class Start {
    /** What runs without -Dstart. */
    static final String TOUR = "color=2 camera_mode=1 frames=20 swipe-left set:color_mode=6 doubletap preview:on"
            + " tap-settings zoom=0.5 set:limitfps=true battery-saver:on frames=30";
    /** A preference, with a value the settings screen offers (set: or then: while it runs). */
    static final String PREF = "((set|then):)?((limitfps|lightning|doubletap)=(true|false)"
            + "|speed=[0-9]*\\.?[0-9]+|color=[0-2]|color_mode=[1-9]|camera_mode=[12])";
    /**
     * These steps run after the start. Any token that matches neither PREF nor STEP stops the run.
     * For example, zoom=0.5 and zoom=.5 pass, but zoom=0. does not, because a digit has to follow
     * the point.
     */
    static final String STEP = "doubletap|swipe(-left|-right)?|tap-settings|(preview|battery-saver):(on|off)"
            + "|zoom=[0-9]*\\.?[0-9]+|frames=[0-9]+";
    /**
     * The surface size of the home-screen engine; tap-settings aims at WIDTH/2, HEIGHT/4, which is
     * (540, 480).
     */
    static final int WIDTH = 1080, HEIGHT = 1920;
    /**
     * Indexed by a draw's mode, so the order follows the GL primitive numbering from 0 to 6.
     */
    static final String[] MODES = {"points", "lines", "line loop", "line strip", "triangles", "strip", "fan"};

    Wallpaper service;
    LiveWallpaperEngine engine;
    /**
     * Taken from engine.renderer once the engine exists. state() and report() read its public
     * fields.
     */
    SceneWallpaperRenderer renderer;

    @Test
    public void start() throws Exception {
        // An empty or blank -Dstart falls back to TOUR.
        String input = System.getProperty("start", "").trim();
        say("Live wallpaper under Robolectric, with the stand-ins from stubs/ (GPU, EGL, wallpaper host).");
        if (input.isEmpty()) {
            input = TOUR;
            say("No -Dstart given: the tour  -Dstart=\"" + TOUR + "\"");
        }
        // The GPU record and the static preview flag are reset, so counts start at zero and the
        // engine starts on the home screen.
        GlState.reset();
        ShadowWallpaperEngine.preview = false;
        service = Robolectric.setupService(Wallpaper.class);
        SharedPreferences prefs = service.getSharedPreferences(service.getPackageName(), Context.MODE_PRIVATE);

        // Preferences before the first step are stored before the start; the rest runs after it.
        List<String> stored = new ArrayList<>(), steps = new ArrayList<>();
        // Every token is checked before any is stored or run, so one bad token ends the run with
        // no preference written.
        for (String token : input.split("\\s+")) {
            if (!token.matches(PREF) && !token.matches(STEP)) {
                say("Not an input: '" + token + "' (README \"Start\" lists the inputs).");
                throw new IllegalArgumentException("-Dstart: not an input: '" + token + "'");
            }
            (steps.isEmpty() && token.matches(PREF) && !token.contains(":") ? stored : steps).add(token);
        }
        // In the tour, color=2 and camera_mode=1 come before the first step and carry no colon, so
        // they are stored now, before the engine is created. set:color_mode=6 goes to the steps,
        // and so would a plain preference written after frames=20.
        stored.forEach(token -> put(prefs, token));
        say("Preferences stored before the start: " + (stored.isEmpty() ? "none (defaults)" : String.join(" ", stored)));

        // These are the same callbacks, in the same order, that WallpaperTest uses before the GL
        // thread draws.
        engine = (LiveWallpaperEngine) service.onCreateEngine();
        renderer = engine.renderer;
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, 1, WIDTH, HEIGHT);
        engine.onVisibilityChanged(true);
        // Ten frames are drawn before the first report, so the record holds the two frame starts
        // that lastFrame() needs.
        frames(10);
        say("Started: Wallpaper service, LiveWallpaperEngine on a " + WIDTH + "x" + HEIGHT + " surface, visible,"
                + " on the home screen; EGL context OpenGL ES " + GlState.eglClientVersions().get(0));
        report();

        for (String token : steps) {
            // The spin is read right after a swipe (it decays each frame), the rest a few frames later.
            Map<String, String> was = state(token.startsWith("swipe"));
            say("> " + token);
            step(token, prefs);
            // The spin goes in first, so that putAll with state(false), which leaves rotationSpeed
            // out, keeps this value.
            Map<String, String> now = new HashMap<>(Map.of("renderer.rotationSpeed", "" + renderer.rotationSpeed));
            frames(3);
            now.putAll(state(false));
            // Only keys whose text changed are kept. rotationSpeed is compared only after swipes,
            // because only then does was hold it.
            was.keySet().removeIf(key -> was.get(key).equals(now.get(key)));
            was.forEach((key, value) -> say("    " + key + ": " + value + " -> " + now.get(key)));
            // Touch steps may start an activity. 500 ms of looper time lets a pending gesture
            // resolve before the queue is read, and keeps the next touch step's taps from pairing
            // with these.
            if (token.matches("doubletap|swipe.*|tap-settings")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
                say("    activity started: " + (started == null ? "none" : started.getComponent().getClassName()
                        + ((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 ? " (new task)" : "")));
            } else if (was.isEmpty() && !token.startsWith("frames=")) {
                say("    no change");
            }
        }
        if (!steps.isEmpty()) {
            say("After the inputs:");
            report();
        }
        engine.onDestroy();
        // This is printed after destroy, so any context that was not released shows as a count
        // above zero.
        say("Engine destroyed; EGL contexts left: " + GlState.eglLiveContexts());
        // The settings screen is opened last and reads the preferences that the steps wrote.
        settings();
    }

    void step(String token, SharedPreferences prefs) throws InterruptedException {
        // This is the text after the first ':' or '='. For set:color_mode=6 it is color_mode=6,
        // for zoom=0.5 it is 0.5; only the non-preference branches use it.
        String arg = token.replaceFirst("^[^:=]*[:=]", "");
        if (token.matches(PREF)) {
            put(prefs, token);
        } else if (token.equals("doubletap")) {
            // Two taps 100 ms apart through tap(), inside the double-tap window, on the lower
            // middle of the surface.
            tap(540, 1400);
            tap(540, 1400);
        } else if (token.startsWith("swipe")) {
            // A 440 px horizontal drag centred on x=540 with 10 px of vertical drift. swipe and
            // swipe-left go from 760 to 320; swipe-right goes from 320 to 760.
            float dx = token.endsWith("right") ? 440 : -440;
            touch(MotionEvent.ACTION_DOWN, 540 - dx / 2, 1400);
            touch(MotionEvent.ACTION_UP, 540 + dx / 2, 1410);
        } else if (token.equals("tap-settings")) {
            // The preview's settings icon sits at mid-width, a quarter down the view.
            tap(WIDTH / 2f, HEIGHT / 4f);
        } else if (token.startsWith("preview:")) {
            // Only the static shadow flag changes, and the running engine follows it, as
            // WallpaperTest's double-tap test also expects.
            ShadowWallpaperEngine.preview = arg.equals("on");
        } else if (token.startsWith("battery-saver:")) {
            PowerManager power = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            shadowOf(power).setIsPowerSaveMode(arg.equals("on"));
            // Robolectric traces each broadcast on System.err: not shown here.
            PrintStream err = System.err;
            System.setErr(new PrintStream(OutputStream.nullOutputStream()));
            service.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
            // Idling delivers the broadcast on the main looper while System.err is still muted,
            // and err is restored right after.
            shadowOf(Looper.getMainLooper()).idle();
            System.setErr(err);
        } else if (token.startsWith("zoom=")) {
            // STEP only lets through digits with at most one point, so parseFloat gets a valid
            // number.
            engine.onZoomChanged(Float.parseFloat(arg));
        } else {
            // Only frames=N reaches this branch, because every other STEP form is handled above.
            long start = System.nanoTime();
            frames(Integer.parseInt(arg));
            double s = (System.nanoTime() - start) / 1e9;
            // The rate is N over the elapsed wall-clock seconds; for example, 30 frames in 0.50 s
            // prints "about 60 a second".
            say(String.format("    drew %s frames in %.2f s, about %.0f a second", arg, s, Integer.parseInt(arg) / s));
        }
    }

    static void put(SharedPreferences prefs, String token) {
        // The set: or then: prefix is removed, then the key is split from the value;
        // then:limitfps=true gives [limitfps, true]. PREF values contain no '=', so there are two
        // parts.
        String[] kv = token.replaceFirst("^(set|then):", "").split("=");
        SharedPreferences.Editor editor = prefs.edit();
        // true and false are stored as booleans. Every other value, numbers included, is stored as
        // a string, the form the list preferences use.
        boolean flag = kv[1].matches("true|false");
        (flag ? editor.putBoolean(kv[0], kv[1].equals("true")) : editor.putString(kv[0], kv[1])).commit();
    }

    /** What the inputs change: renderer and engine fields, and what the frames make of them. */
    Map<String, String> state(boolean spin) throws ReflectiveOperationException {
        // The map keeps insertion order, so change lines print in field order.
        Map<String, String> s = new LinkedHashMap<>();
        for (String field : ((spin ? "rotationSpeed " : "") + "paletteIndex colorMode cameraMode speedScale"
                + " minRotationSpeed lightningEnabled reducedFrameRate lowPowerMode zoom").split(" ")) {
            // getField finds public fields only, so each name in the list must stay public on
            // SceneWallpaperRenderer.
            s.put("renderer." + field, "" + SceneWallpaperRenderer.class.getField(field).get(renderer));
        }
        s.put("engine.doubleTapEnabled", "" + engine.doubleTapEnabled);
        s.put("engine.isPreview()", "" + engine.isPreview());
        s.put("frame-rate limit", limit());
        // Element 5 of a perspective matrix is cot(fov/2), so fov = 2·atan(1/m[5]). For example,
        // m[5] = 1 gives 90.0°.
        s.put("field of view", String.format("%.1f°", Math.toDegrees(2 * Math.atan(1 / renderer.projectionMatrix[5]))));
        s.put("draws per frame", "" + lastFrame().size());
        return s;
    }

    String limit() {
        // Battery saver is reported first when both it and limitfps are on.
        return renderer.lowPowerMode ? "30 fps (battery saver)" : renderer.reducedFrameRate ? "42 fps (limitfps)" : "none";
    }

    void report() throws ReflectiveOperationException {
        SceneWallpaperRenderer r = renderer;
        // Programs by the renderer field that holds them.
        Map<Integer, String> names = new HashMap<>();
        // Each program id is mapped to the name of the public field that holds it. A draw whose
        // program no field holds prints as #id.
        for (Field f : r.getClass().getFields()) {
            if (f.get(r) instanceof ShaderProgram p) {
                names.put(p.programId, f.getName());
            }
        }
        List<Integer> linked = GlState.linkedPrograms().stream().map(p -> p.id).toList();
        // A named program counts as failed when GlState did not record its id as linked.
        List<String> failed = names.keySet().stream().filter(id -> !linked.contains(id)).map(names::get).toList();
        say("  programs linked: " + linked.size() + ", failed: " + (failed.isEmpty() ? "none" : failed));
        // Textures by kind (their first level; "mip levels" counts the rest).
        Map<String, Integer> kinds = new LinkedHashMap<>();
        List<GlState.TexImage> uploads = GlState.uploads();
        for (GlState.TexImage u : uploads) {
            // The first match wins. Any level above 0 is a mip level whatever its format; an
            // upload without data is a render target; then compressed uploads are split by
            // internal format, and the rest by pixel type.
            kinds.merge(u.level > 0 ? "mip levels" : !u.hasData ? "render targets" : u.compressed
                    ? (u.internalFormat >= 0x93B0 ? "ASTC" : "ETC2") : u.type == 0x140B ? "animation (half float)"
                    : u.type == 0x1400 ? "animation (signed byte)" : "image (settings icon)", 1, Integer::sum);
        }
        List<String> counts = new ArrayList<>();
        kinds.forEach((kind, n) -> counts.add(n + " " + kind));
        int buffers;
        // The GL thread may still be running, so the size is read under the GlState class lock.
        synchronized (GlState.class) {
            buffers = GlState.buffers.size();
        }
        say("  assets loaded: " + uploads.size() + " texture uploads (" + String.join(", ", counts) + "), "
                + buffers + " vertex and index buffers");
        say("  frames drawn: " + GlState.eglSwapCount());
        List<GlState.Draw> frame = lastFrame();
        say("  last frame: " + frame.size() + " draws (program, mode, how many in a row, framebuffer):");
        // Run-length grouping: the empty inner loop counts in n the consecutive draws that share
        // program, mode and framebuffer, then i jumps by n. For example, draws A, A, B print as A
        // x2 and B x1.
        for (int i = 0, n; i < frame.size(); i += n) {
            GlState.Draw d = frame.get(i), e;
            for (n = 1; i + n < frame.size() && (e = frame.get(i + n)).program == d.program && e.mode == d.mode
                    && e.framebuffer == d.framebuffer; n++) {
            }
            say(String.format("    %-18s %-10s x%-3d %s", names.getOrDefault(d.program, "#" + d.program),
                    MODES[d.mode], n, d.framebuffer == 0 ? "screen" : "offscreen target " + d.framebuffer));
        }
        // Each as the settings screen names it.
        say("  palette: " + r.paletteIndex + " " + entry(R.array.color_entries, r.paletteIndex)
                + " (cloth and body textures '" + PaletteTable.palettes[r.paletteIndex].cloth + "')");
        // Colour and camera modes start at 1, so their label index is one less, while the palette
        // index is used as it is.
        say("  colour mode: " + r.colorMode + " " + entry(R.array.color_mode_entries, r.colorMode - 1));
        say("  camera mode: " + r.cameraMode + " " + entry(R.array.camera_mode_entries, r.cameraMode - 1) + String.format(
                ", camera at (%.1f, %.1f, %.1f)", r.cameraPosition.x, r.cameraPosition.y, r.cameraPosition.z));
        say("  frame-rate limit: " + limit());
    }

    String entry(int array, int index) {
        return service.getResources().getStringArray(array)[index];
    }

    /** The draws of the last whole frame: each frame opens with the depth pre-pass into the offscreen target. */
    List<GlState.Draw> lastFrame() {
        List<GlState.Draw> draws = GlState.draws();
        // -1 is used when the offscreen target does not exist yet; no frame start is then found,
        // and the result is empty.
        int offscreen = renderer.offscreenTarget == null ? -1 : renderer.offscreenTarget.framebufferId, end = -1;
        // Scans backwards for frame starts, where a draw into the offscreen target follows one
        // that is not. The first start found from the end may open an unfinished frame and becomes
        // end; the second opens the last whole frame. With starts at 40 and 70, the result is
        // draws 40 to 69.
        for (int i = draws.size() - 1; i > 0; i--) {
            if (draws.get(i).framebuffer == offscreen && draws.get(i - 1).framebuffer != offscreen) {
                if (end >= 0) {
                    return draws.subList(i, end);
                }
                end = i;
            }
        }
        return List.of();
    }

    void settings() {
        // setup() builds and resumes the activity, so the preview and the preference screen exist
        // before they are read.
        ActivityController<Prefs> controller = Robolectric.buildActivity(Prefs.class).setup();
        Prefs prefs = controller.get();
        ViewGroup frame = prefs.findViewById(R.id.preview_frame);
        // The preview counts only as the frame's first child.
        boolean preview = frame.getChildCount() > 0 && frame.getChildAt(0) instanceof PreferenceEngine;
        say("Settings screen (Prefs): live preview (engine.PreferenceEngine) " + (preview ? "above the list" : "missing"));
        PreferenceScreen screen = prefs.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            // Check boxes print their state, lists print their value and label, and other kinds
            // print nothing.
            String value = p instanceof CheckBoxPreference c ? "" + c.isChecked()
                    : p instanceof ListPreference l ? l.getValue() + (l.getEntry() == null ? "" : " (" + l.getEntry() + ")") : "";
            say(String.format("  %-12s %-25s %s", p.getKey(), p.getTitle(), value));
        }
        // Once read, the activity is taken down through pause, stop and destroy, as PrefsTest
        // does.
        controller.pause().stop().destroy();
    }

    /** Waits until the GL thread has drawn n more frames. */
    void frames(int n) throws InterruptedException {
        // The target is n swaps beyond the current count. The loop polls every 5 ms and throws if
        // 30 s pass in total before the target is reached.
        int until = GlState.eglSwapCount() + n;
        for (long end = System.currentTimeMillis() + 30000; GlState.eglSwapCount() < until; Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the GL thread drew no frame for 30 s");
            }
        }
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // A double tap needs its second tap 40 to 300 ms after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void say(String line) {
        System.out.println(line);
    }

    /** Robolectric's runner, without its warnings (on System.err) about SDKs this JDK cannot run. */
    public static final class Host extends RobolectricTestRunner {
        /**
         * Captured when Host is loaded, before mute() replaces System.err, so the constructor can
         * restore it.
         */
        static final PrintStream ERR = System.err;

        public Host(Class<?> testClass) throws InitializationError {
            // mute runs as the argument to super, the only point where code can run before the
            // superclass constructor. err is therefore silenced while Robolectric's runner is set
            // up, and restored right after.
            super(mute(testClass));
            System.setErr(ERR);
        }

        static Class<?> mute(Class<?> testClass) {
            System.setErr(new PrintStream(OutputStream.nullOutputStream()));
            return testClass;
        }
    }
}
