// Stand-in for the device's EGL (android-all's EGLImpl, whose methods are native): one display, a
// fixed set of configs that eglChooseConfig filters and sorts as EGL 1.4 does, contexts that record
// the client version asked for, window surfaces without a native window, and swaps counted and paced.
// Robolectric leaves javax.* to the system class loader, so EGLContext.getEGL() creates this class
// from the test class path (not an instrumented copy): tests reach its statics through stubs.gl.GlState.
package com.google.android.gles_jni;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private static final int EGL_OPENGL_ES_BIT = 0x0001;
    private static final int EGL_OPENGL_ES2_BIT = 0x0004;
    private static final int EGL_OPENGL_ES3_BIT = 0x0040;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /** The GPU's configs, in config-id order: RGB565, RGB888, RGBA8888 D24S8, and that with 2x MSAA. */
    static final List<EGLConfigImpl> CONFIGS = List.of(
            config(5, 6, 5, 0, 16, 0, 0),
            config(8, 8, 8, 0, 16, 0, 0),
            config(8, 8, 8, 8, 24, 8, 0),
            config(8, 8, 8, 8, 24, 8, 2));

    private static EGLConfigImpl config(int r, int g, int b, int a, int depth, int stencil, int samples) {
        return new EGLConfigImpl(Map.of(EGL_RED_SIZE, r, EGL_GREEN_SIZE, g, EGL_BLUE_SIZE, b, EGL_ALPHA_SIZE, a,
                EGL_DEPTH_SIZE, depth, EGL_STENCIL_SIZE, stencil, EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0,
                EGL_SAMPLES, samples, EGL_RENDERABLE_TYPE, EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT | EGL_OPENGL_ES3_BIT));
    }

    private static final EGLDisplayImpl DISPLAY = new EGLDisplayImpl(1);
    private static final Set<EGLContextImpl> liveContexts = new HashSet<>();
    private static final List<Integer> createdVersions = new ArrayList<>();
    private static long nextHandle = 1;
    private static int swapCount;
    /** The display's frame time: eglSwapBuffers returns no sooner than this after the surface's last swap. */
    public static volatile int frameIntervalMillis = 16;
    private static int error = EGL_SUCCESS;

    // ---- For tests (call by reflection: this class lives in the system class loader) ----

    /** eglSwapBuffers calls, on all surfaces, since reset(). */
    public static synchronized int swapCount() {
        return swapCount;
    }

    /** The EGL_CONTEXT_CLIENT_VERSION of each context created since reset(), in order. */
    public static synchronized List<Integer> clientVersions() {
        return new ArrayList<>(createdVersions);
    }

    /** Contexts created and not destroyed. */
    public static synchronized int liveContexts() {
        return liveContexts.size();
    }

    /** Clears the record (swaps, versions); live objects stay, as a GL thread may still use them. */
    public static synchronized void reset() {
        createdVersions.clear();
        swapCount = 0;
    }

    private static synchronized boolean fail(int eglError) {
        error = eglError;
        return false;
    }

    // ---- The display ----

    @Override
    public EGLDisplay eglGetDisplay(Object native_display) {
        return DISPLAY;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
        if (major_minor != null) {
            major_minor[0] = 1;
            major_minor[1] = 4;
        }
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    // ---- Configs ----

    /** The configs the attribute list selects, best first; null if it names an attribute no config has. */
    static List<EGLConfigImpl> choose(int[] attribs) {
        Map<Integer, Integer> wanted = new HashMap<>();
        for (int i = 0; attribs[i] != EGL_NONE; i += 2) {
            if (!CONFIGS.get(0).attributes.containsKey(attribs[i])) {
                return null;
            }
            wanted.put(attribs[i], attribs[i + 1]);
        }
        // Sizes are minimums; EGL_RENDERABLE_TYPE is a bit mask.
        List<EGLConfigImpl> out = new ArrayList<>();
        for (EGLConfigImpl c : CONFIGS) {
            if (wanted.entrySet().stream().allMatch(w -> w.getKey() == EGL_RENDERABLE_TYPE
                    ? (c.get(w.getKey()) & w.getValue()) == w.getValue() : c.get(w.getKey()) >= w.getValue())) {
                out.add(c);
            }
        }
        // EGL 1.4's sort: more of the requested colour bits first, then smaller buffer, fewer samples,
        // smaller depth and stencil, then config id (the list's order: the sort is stable).
        int[] colors = {EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE};
        Comparator<EGLConfigImpl> order = Comparator.comparingInt(c -> {
            int bits = 0;
            for (int color : colors) {
                bits -= wanted.getOrDefault(color, 0) > 0 ? c.get(color) : 0;
            }
            return bits;
        });
        order = order.thenComparingInt(c -> c.get(EGL_RED_SIZE) + c.get(EGL_GREEN_SIZE) + c.get(EGL_BLUE_SIZE)
                        + c.get(EGL_ALPHA_SIZE))
                .thenComparingInt(c -> c.get(EGL_SAMPLE_BUFFERS))
                .thenComparingInt(c -> c.get(EGL_SAMPLES))
                .thenComparingInt(c -> c.get(EGL_DEPTH_SIZE))
                .thenComparingInt(c -> c.get(EGL_STENCIL_SIZE));
        out.sort(order);
        return out;
    }

    /** With configs null, only counts the matches into num_config[0]. */
    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size,
                                   int[] num_config) {
        List<EGLConfigImpl> chosen = choose(attrib_list);
        if (chosen == null) {
            num_config[0] = 0;
            return fail(EGL_BAD_ATTRIBUTE);
        }
        int n = configs == null ? chosen.size() : Math.min(chosen.size(), config_size);
        for (int i = 0; configs != null && i < n; i++) {
            configs[i] = chosen.get(i);
        }
        num_config[0] = n;
        return true;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        Integer v = ((EGLConfigImpl) config).attributes.get(attribute);
        if (v == null) {
            return fail(EGL_BAD_ATTRIBUTE);
        }
        value[0] = v;
        return true;
    }

    // ---- Contexts and surfaces ----

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context,
                                       int[] attrib_list) {
        int version = 1;
        for (int i = 0; attrib_list != null && attrib_list[i] != EGL_NONE; i += 2) {
            if (attrib_list[i] == EGL_CONTEXT_CLIENT_VERSION) {
                version = attrib_list[i + 1];
            }
        }
        synchronized (EGLImpl.class) {
            EGLContextImpl context = new EGLContextImpl(nextHandle++);
            liveContexts.add(context);
            createdVersions.add(version);
            return context;
        }
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        synchronized (EGLImpl.class) {
            return liveContexts.remove(context) || fail(EGL_BAD_CONTEXT);
        }
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window,
                                             int[] attrib_list) {
        synchronized (EGLImpl.class) {
            return new EGLSurfaceImpl(nextHandle++);
        }
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    /** GL state is one GlState for all threads, so there is nothing to bind. */
    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        long wait;
        synchronized (EGLImpl.class) {
            EGLSurfaceImpl s = (EGLSurfaceImpl) surface;
            swapCount++;
            long now = System.nanoTime();
            wait = s.lastSwapNanos + frameIntervalMillis * 1_000_000L - now;
            s.lastSwapNanos = now + Math.max(wait, 0);
        }
        // A device's swap waits for the display's next frame; so does this one (outside the lock).
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    @Override
    public int eglGetError() {
        synchronized (EGLImpl.class) {
            int e = error;
            error = EGL_SUCCESS;
            return e;
        }
    }

    // ---- EGL10 methods nobody calls ----

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        return null;
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
        return false;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return false;
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
        return null;
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap,
                                             int[] attrib_list) {
        return null;
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        return false;
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        return null;
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return null;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return null;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
        return false;
    }

    @Override
    public boolean eglReleaseThread() {
        return false;
    }

    @Override
    public boolean eglWaitGL() {
        return false;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return false;
    }
}
