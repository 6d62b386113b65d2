// Stand-in for the device's EGL (android-all's EGLImpl, whose methods are native): one display, a
// fixed set of configs that eglChooseConfig filters and sorts as EGL 1.4 does, contexts that remember
// the client version asked for, window surfaces without a native window, and swaps counted.
// Robolectric leaves javax.* to the system class loader, so EGLContext.getEGL() creates this class
// from the test class path (not an instrumented copy): tests reach its statics by reflection on
// EGLContext.getEGL().getClass(), or through stubs.gl.GlState's egl helpers.
package com.google.android.gles_jni;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    public static final int EGL_OPENGL_ES_BIT = 0x0001;
    public static final int EGL_OPENGL_ES2_BIT = 0x0004;
    public static final int EGL_OPENGL_ES3_BIT = 0x0040;
    public static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_CONFORMANT = 0x3042;
    private static final int EGL_BIND_TO_TEXTURE_RGB = 0x3039;
    private static final int EGL_BIND_TO_TEXTURE_RGBA = 0x303A;
    private static final int EGL_MIN_SWAP_INTERVAL = 0x303B;
    private static final int EGL_MAX_SWAP_INTERVAL = 0x303C;
    private static final int EGL_RENDER_BUFFER = 0x3086;
    private static final int EGL_BACK_BUFFER = 0x3084;
    private static final int EGL_BAD_ACCESS = 0x3002;

    /** The GPU's configs, in config-id order: RGB565, RGB888, RGBA8888 D24S8, and that with 2x MSAA. */
    public static final List<EGLConfigImpl> CONFIGS = List.of(
            config(1, 5, 6, 5, 0, 16, 0, 0),
            config(2, 8, 8, 8, 0, 16, 0, 0),
            config(3, 8, 8, 8, 8, 24, 8, 0),
            config(4, 8, 8, 8, 8, 24, 8, 2));

    private static EGLConfigImpl config(int id, int r, int g, int b, int a, int depth, int stencil, int samples) {
        Map<Integer, Integer> m = new LinkedHashMap<>();
        m.put(EGL_CONFIG_ID, id);
        m.put(EGL_BUFFER_SIZE, r + g + b + a);
        m.put(EGL_RED_SIZE, r);
        m.put(EGL_GREEN_SIZE, g);
        m.put(EGL_BLUE_SIZE, b);
        m.put(EGL_ALPHA_SIZE, a);
        m.put(EGL_DEPTH_SIZE, depth);
        m.put(EGL_STENCIL_SIZE, stencil);
        m.put(EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0);
        m.put(EGL_SAMPLES, samples);
        m.put(EGL_RENDERABLE_TYPE, EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT | EGL_OPENGL_ES3_BIT);
        m.put(EGL_CONFORMANT, EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT | EGL_OPENGL_ES3_BIT);
        m.put(EGL_SURFACE_TYPE, EGL_WINDOW_BIT | EGL_PBUFFER_BIT);
        m.put(EGL_COLOR_BUFFER_TYPE, EGL_RGB_BUFFER);
        m.put(EGL_CONFIG_CAVEAT, EGL_NONE);
        m.put(EGL_LEVEL, 0);
        m.put(EGL_LUMINANCE_SIZE, 0);
        m.put(EGL_ALPHA_MASK_SIZE, 0);
        m.put(EGL_NATIVE_RENDERABLE, 0);
        m.put(EGL_NATIVE_VISUAL_ID, 0);
        m.put(EGL_NATIVE_VISUAL_TYPE, EGL_NONE);
        m.put(EGL_TRANSPARENT_TYPE, EGL_NONE);
        m.put(EGL_TRANSPARENT_RED_VALUE, 0);
        m.put(EGL_TRANSPARENT_GREEN_VALUE, 0);
        m.put(EGL_TRANSPARENT_BLUE_VALUE, 0);
        m.put(EGL_BIND_TO_TEXTURE_RGB, 0);
        m.put(EGL_BIND_TO_TEXTURE_RGBA, 0);
        m.put(EGL_MIN_SWAP_INTERVAL, 0);
        m.put(EGL_MAX_SWAP_INTERVAL, 1);
        m.put(EGL_MAX_PBUFFER_WIDTH, 4096);
        m.put(EGL_MAX_PBUFFER_HEIGHT, 4096);
        m.put(EGL_MAX_PBUFFER_PIXELS, 4096 * 4096);
        return new EGLConfigImpl(m);
    }

    private static final EGLDisplayImpl DISPLAY = new EGLDisplayImpl(1);
    private static final ThreadLocal<EGLContext> currentContext = ThreadLocal.withInitial(() -> EGL_NO_CONTEXT);
    private static final ThreadLocal<EGLSurface> currentDraw = ThreadLocal.withInitial(() -> EGL_NO_SURFACE);
    private static final ThreadLocal<EGLSurface> currentRead = ThreadLocal.withInitial(() -> EGL_NO_SURFACE);
    private static final Map<EGLContextImpl, Thread> contextThreads = new LinkedHashMap<>();
    private static final List<EGLContextImpl> contexts = new ArrayList<>();
    private static final List<EGLContextImpl> destroyedContexts = new ArrayList<>();
    private static final List<EGLSurfaceImpl> surfaces = new ArrayList<>();
    private static final List<EGLSurfaceImpl> destroyed = new ArrayList<>();
    private static final List<Integer> createdVersions = new ArrayList<>();
    private static long nextHandle = 1;
    private static int swapCount;
    /** The display's frame time: eglSwapBuffers returns no sooner than this after the surface's last swap. */
    public static volatile int frameIntervalMillis = 16;
    private static int error = EGL_SUCCESS;

    // ---- For tests (call by reflection: this class lives in the system class loader) ----

    /** eglSwapBuffers calls that succeeded, on all surfaces. */
    public static synchronized int swapCount() {
        return swapCount;
    }

    /** The EGL_CONTEXT_CLIENT_VERSION of each context created since reset(), in order. */
    public static synchronized List<Integer> clientVersions() {
        return new ArrayList<>(createdVersions);
    }

    /** Contexts, and window/pbuffer surfaces, created and not destroyed. */
    public static synchronized int liveContexts() {
        return contexts.size() - destroyedContexts.size();
    }

    public static synchronized int liveSurfaces() {
        return surfaces.size() - destroyed.size();
    }

    /** Clears the record (swaps, versions); live objects stay, as a GL thread may still use them. */
    public static synchronized void reset() {
        createdVersions.clear();
        swapCount = 0;
    }

    private static boolean fail(int eglError) {
        error = eglError;
        return false;
    }

    private static boolean validDisplay(EGLDisplay display) {
        if (!DISPLAY.equals(display)) {
            return fail(EGL_BAD_DISPLAY);
        }
        if (DISPLAY.initCount == 0) {
            return fail(EGL_NOT_INITIALIZED);
        }
        return true;
    }

    private static void checkAttribList(int[] attribs) {
        for (int i = 0; i < attribs.length; i += 2) {
            if (attribs[i] == EGL_NONE) {
                return;
            }
        }
        throw new IllegalArgumentException("attrib_list must be terminated by EGL_NONE");
    }

    // ---- Displays ----

    @Override
    public EGLDisplay eglGetDisplay(Object native_display) {
        synchronized (EGLImpl.class) {
            return DISPLAY;
        }
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
        synchronized (EGLImpl.class) {
            if (!DISPLAY.equals(display)) {
                return fail(EGL_BAD_DISPLAY);
            }
            if (major_minor != null) {
                if (major_minor.length < 2) {
                    throw new IllegalArgumentException("major_minor.length < 2");
                }
                major_minor[0] = 1;
                major_minor[1] = 4;
            }
            DISPLAY.initCount++;
            return true;
        }
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        synchronized (EGLImpl.class) {
            if (!DISPLAY.equals(display)) {
                return fail(EGL_BAD_DISPLAY);
            }
            // Android counts initializations: the display stays up until each one is terminated.
            if (DISPLAY.initCount > 0) {
                DISPLAY.initCount--;
            }
            return true;
        }
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        synchronized (EGLImpl.class) {
            if (!validDisplay(display)) {
                return null;
            }
            switch (name) {
                case EGL_VENDOR: return "Stand-in";
                case EGL_VERSION: return "1.4 stand-in";
                case EGL_EXTENSIONS: return "EGL_KHR_create_context";
                case 0x308D: return "OpenGL_ES"; // EGL_CLIENT_APIS
                default:
                    fail(EGL_BAD_PARAMETER);
                    return null;
            }
        }
    }

    // ---- Configs ----

    private static final int AT_LEAST = 0, EXACT = 1, MASK = 2, IGNORED = 3;

    private static int rule(int attribute) {
        switch (attribute) {
            case EGL_BUFFER_SIZE: case EGL_RED_SIZE: case EGL_GREEN_SIZE: case EGL_BLUE_SIZE: case EGL_ALPHA_SIZE:
            case EGL_DEPTH_SIZE: case EGL_STENCIL_SIZE: case EGL_SAMPLES: case EGL_SAMPLE_BUFFERS:
            case EGL_LUMINANCE_SIZE: case EGL_ALPHA_MASK_SIZE:
                return AT_LEAST;
            case EGL_RENDERABLE_TYPE: case EGL_SURFACE_TYPE: case EGL_CONFORMANT:
                return MASK;
            case EGL_MAX_PBUFFER_WIDTH: case EGL_MAX_PBUFFER_HEIGHT: case EGL_MAX_PBUFFER_PIXELS:
            case EGL_NATIVE_VISUAL_ID:
                return IGNORED;
            default:
                return EXACT;
        }
    }

    /** The configs the attribute list selects, best first; null if it names an unknown attribute. */
    static List<EGLConfigImpl> choose(int[] attribs) {
        Map<Integer, Integer> wanted = new LinkedHashMap<>();
        wanted.put(EGL_RENDERABLE_TYPE, EGL_OPENGL_ES_BIT);
        wanted.put(EGL_SURFACE_TYPE, EGL_WINDOW_BIT);
        wanted.put(EGL_COLOR_BUFFER_TYPE, EGL_RGB_BUFFER);
        wanted.put(EGL_LEVEL, 0);
        wanted.put(EGL_TRANSPARENT_TYPE, EGL_NONE);
        for (int i = 0; attribs[i] != EGL_NONE; i += 2) {
            if (!CONFIGS.get(0).attributes.containsKey(attribs[i])) {
                return null;
            }
            wanted.put(attribs[i], attribs[i + 1]);
        }
        List<EGLConfigImpl> out = new ArrayList<>();
        for (EGLConfigImpl c : CONFIGS) {
            boolean match = true;
            for (Map.Entry<Integer, Integer> w : wanted.entrySet()) {
                int want = w.getValue();
                int have = c.get(w.getKey());
                if (want == EGL_DONT_CARE) {
                    continue;
                }
                if (w.getKey() == EGL_CONFIG_ID) {
                    match = have == want;
                    break;
                }
                switch (rule(w.getKey())) {
                    case AT_LEAST: match &= have >= want; break;
                    case MASK: match &= (have & want) == want; break;
                    case EXACT: match &= have == want; break;
                    default: break;
                }
            }
            if (match) {
                out.add(c);
            }
        }
        // EGL 1.4's sort: more of the requested colour bits first, then smaller buffer, fewer
        // samples, smaller depth and stencil, then config id.
        int[] colors = {EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE};
        Comparator<EGLConfigImpl> order = Comparator.comparingInt(c -> {
            int bits = 0;
            for (int color : colors) {
                Integer want = wanted.get(color);
                if (want != null && want > 0) {
                    bits += c.get(color);
                }
            }
            return -bits;
        });
        order = order.thenComparingInt(c -> c.get(EGL_BUFFER_SIZE))
                .thenComparingInt(c -> c.get(EGL_SAMPLE_BUFFERS))
                .thenComparingInt(c -> c.get(EGL_SAMPLES))
                .thenComparingInt(c -> c.get(EGL_DEPTH_SIZE))
                .thenComparingInt(c -> c.get(EGL_STENCIL_SIZE))
                .thenComparingInt(c -> c.get(EGL_CONFIG_ID));
        out.sort(order);
        return out;
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs,
                                                int config_size, int[] num_config) {
        synchronized (EGLImpl.class) {
            if (display == null || attrib_list == null || (configs != null && configs.length < config_size)
                    || (num_config != null && num_config.length < 1)) {
                throw new IllegalArgumentException();
            }
            checkAttribList(attrib_list);
            if (!validDisplay(display)) {
                return false;
            }
            List<EGLConfigImpl> chosen = choose(attrib_list);
            if (chosen == null) {
                if (num_config != null) {
                    num_config[0] = 0;
                }
                return fail(EGL_BAD_ATTRIBUTE);
            }
            int n = chosen.size();
            if (configs != null) {
                n = Math.min(n, config_size);
                for (int i = 0; i < n; i++) {
                    configs[i] = chosen.get(i);
                }
            }
            if (num_config != null) {
                num_config[0] = n;
            }
            return true;
        }
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size,
                                              int[] num_config) {
        synchronized (EGLImpl.class) {
            if (display == null || (configs != null && configs.length < config_size)
                    || (num_config != null && num_config.length < 1)) {
                throw new IllegalArgumentException();
            }
            if (!validDisplay(display)) {
                return false;
            }
            int n = CONFIGS.size();
            if (configs != null) {
                n = Math.min(n, config_size);
                for (int i = 0; i < n; i++) {
                    configs[i] = CONFIGS.get(i);
                }
            }
            if (num_config != null) {
                num_config[0] = n;
            }
            return true;
        }
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute,
                                                   int[] value) {
        synchronized (EGLImpl.class) {
            if (display == null || config == null || value == null || value.length < 1) {
                throw new IllegalArgumentException();
            }
            if (!validDisplay(display)) {
                return false;
            }
            if (!(config instanceof EGLConfigImpl)) {
                return fail(EGL_BAD_CONFIG);
            }
            Integer v = ((EGLConfigImpl) config).attributes.get(attribute);
            if (v == null) {
                return fail(EGL_BAD_ATTRIBUTE);
            }
            value[0] = v;
            return true;
        }
    }

    // ---- Contexts ----

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context,
                                                    int[] attrib_list) {
        synchronized (EGLImpl.class) {
            if (display == null || config == null || share_context == null) {
                throw new IllegalArgumentException();
            }
            if (!validDisplay(display)) {
                return EGL_NO_CONTEXT;
            }
            if (!(config instanceof EGLConfigImpl)) {
                fail(EGL_BAD_CONFIG);
                return EGL_NO_CONTEXT;
            }
            int version = 1;
            if (attrib_list != null) {
                checkAttribList(attrib_list);
                for (int i = 0; attrib_list[i] != EGL_NONE; i += 2) {
                    if (attrib_list[i] != EGL_CONTEXT_CLIENT_VERSION) {
                        fail(EGL_BAD_ATTRIBUTE);
                        return EGL_NO_CONTEXT;
                    }
                    version = attrib_list[i + 1];
                }
            }
            EGLContextImpl context = new EGLContextImpl(nextHandle++);
            context.config = config;
            context.clientVersion = version;
            contexts.add(context);
            createdVersions.add(version);
            return context;
        }
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        synchronized (EGLImpl.class) {
            if (display == null || context == null) {
                throw new IllegalArgumentException();
            }
            if (!validDisplay(display)) {
                return false;
            }
            if (!contexts.contains(context) || destroyedContexts.contains(context)) {
                return fail(EGL_BAD_CONTEXT);
            }
            destroyedContexts.add((EGLContextImpl) context);
            return true;
        }
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        synchronized (EGLImpl.class) {
            if (display == null || context == null || value == null || value.length < 1) {
                throw new IllegalArgumentException();
            }
            if (!validDisplay(display)) {
                return false;
            }
            if (!contexts.contains(context)) {
                return fail(EGL_BAD_CONTEXT);
            }
            EGLContextImpl c = (EGLContextImpl) context;
            switch (attribute) {
                case EGL_CONTEXT_CLIENT_VERSION: value[0] = c.clientVersion; return true;
                case EGL_CONFIG_ID: value[0] = ((EGLConfigImpl) c.config).get(EGL_CONFIG_ID); return true;
                case EGL_RENDER_BUFFER: value[0] = EGL_BACK_BUFFER; return true;
                default: return fail(EGL_BAD_ATTRIBUTE);
            }
        }
    }

    // ---- Surfaces ----

    private static EGLSurface surface(EGLConfig config, Object nativeWindow, int width, int height) {
        EGLSurfaceImpl s = new EGLSurfaceImpl(nextHandle++);
        s.config = config;
        s.nativeWindow = nativeWindow;
        s.width = width;
        s.height = height;
        surfaces.add(s);
        return s;
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window,
                                                          int[] attrib_list) {
        synchronized (EGLImpl.class) {
            if (native_window == null) {
                throw new UnsupportedOperationException("eglCreateWindowSurface() can only be called with an instance "
                        + "of Surface, SurfaceView, SurfaceHolder or SurfaceTexture at the moment.");
            }
            if (!validDisplay(display)) {
                return EGL_NO_SURFACE;
            }
            if (!(config instanceof EGLConfigImpl)) {
                fail(EGL_BAD_CONFIG);
                return EGL_NO_SURFACE;
            }
            return surface(config, native_window, 0, 0);
        }
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
        synchronized (EGLImpl.class) {
            if (!validDisplay(display)) {
                return EGL_NO_SURFACE;
            }
            if (!(config instanceof EGLConfigImpl)) {
                fail(EGL_BAD_CONFIG);
                return EGL_NO_SURFACE;
            }
            int width = 0;
            int height = 0;
            if (attrib_list != null) {
                checkAttribList(attrib_list);
                for (int i = 0; attrib_list[i] != EGL_NONE; i += 2) {
                    if (attrib_list[i] == EGL_WIDTH) {
                        width = attrib_list[i + 1];
                    } else if (attrib_list[i] == EGL_HEIGHT) {
                        height = attrib_list[i + 1];
                    }
                }
            }
            return surface(config, null, width, height);
        }
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap,
                                                          int[] attrib_list) {
        synchronized (EGLImpl.class) {
            fail(EGL_BAD_MATCH);
            return EGL_NO_SURFACE;
        }
    }

    private static boolean live(EGLSurface surface) {
        return surfaces.contains(surface) && !destroyed.contains(surface);
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        synchronized (EGLImpl.class) {
            if (display == null || surface == null) {
                throw new IllegalArgumentException();
            }
            if (!validDisplay(display)) {
                return false;
            }
            if (!live(surface)) {
                return fail(EGL_BAD_SURFACE);
            }
            destroyed.add((EGLSurfaceImpl) surface);
            return true;
        }
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        synchronized (EGLImpl.class) {
            if (display == null || surface == null || value == null || value.length < 1) {
                throw new IllegalArgumentException();
            }
            if (!validDisplay(display)) {
                return false;
            }
            if (!live(surface)) {
                return fail(EGL_BAD_SURFACE);
            }
            EGLSurfaceImpl s = (EGLSurfaceImpl) surface;
            switch (attribute) {
                case EGL_WIDTH: value[0] = s.width; return true;
                case EGL_HEIGHT: value[0] = s.height; return true;
                case EGL_CONFIG_ID: value[0] = ((EGLConfigImpl) s.config).get(EGL_CONFIG_ID); return true;
                case EGL_RENDER_BUFFER: value[0] = EGL_BACK_BUFFER; return true;
                default: return fail(EGL_BAD_ATTRIBUTE);
            }
        }
    }

    // ---- Current context and swaps ----

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read,
                                               EGLContext context) {
        synchronized (EGLImpl.class) {
            if (display == null || draw == null || read == null || context == null) {
                throw new IllegalArgumentException();
            }
            if (!validDisplay(display)) {
                return false;
            }
            boolean noContext = EGL_NO_CONTEXT.equals(context);
            if (noContext) {
                if (!EGL_NO_SURFACE.equals(draw) || !EGL_NO_SURFACE.equals(read)) {
                    return fail(EGL_BAD_MATCH);
                }
            } else {
                if (!contexts.contains(context) || destroyedContexts.contains(context)) {
                    return fail(EGL_BAD_CONTEXT);
                }
                if (!live(draw) || !live(read)) {
                    return fail(EGL_BAD_SURFACE);
                }
                Thread owner = contextThreads.get(context);
                if (owner != null && owner != Thread.currentThread() && owner.isAlive()) {
                    return fail(EGL_BAD_ACCESS);
                }
            }
            contextThreads.values().remove(Thread.currentThread());
            if (!noContext) {
                contextThreads.put((EGLContextImpl) context, Thread.currentThread());
            }
            currentContext.set(context);
            currentDraw.set(draw);
            currentRead.set(read);
            return true;
        }
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        long wait;
        synchronized (EGLImpl.class) {
            if (display == null || surface == null) {
                throw new IllegalArgumentException();
            }
            if (!validDisplay(display)) {
                return false;
            }
            if (!live(surface)) {
                return fail(EGL_BAD_SURFACE);
            }
            if (!surface.equals(currentDraw.get())) {
                return fail(EGL_BAD_SURFACE);
            }
            EGLSurfaceImpl s = (EGLSurfaceImpl) surface;
            s.swaps++;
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
    public EGLContext eglGetCurrentContext() {
        synchronized (EGLImpl.class) {
            return currentContext.get();
        }
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        synchronized (EGLImpl.class) {
            return EGL_NO_CONTEXT.equals(currentContext.get()) ? EGL_NO_DISPLAY : DISPLAY;
        }
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        synchronized (EGLImpl.class) {
            return readdraw == EGL_READ ? currentRead.get() : currentDraw.get();
        }
    }

    @Override
    public int eglGetError() {
        synchronized (EGLImpl.class) {
            int e = error;
            error = EGL_SUCCESS;
            return e;
        }
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
        return false;
    }

    @Override
    public boolean eglReleaseThread() {
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
