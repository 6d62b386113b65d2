/*
 * Picks an EGL configuration for OpenGL ES 2 with a 16-bit depth buffer, trying three attribute
 * lists from richest to plainest. chooseConfig first asks EGL only for the number of matches for
 * each list in turn and stops at the first list with any. It then fetches that list's configs and
 * returns the first one with at least 8 bits each of red, green and blue. getConfigAttrib reads
 * single attributes through the shared attribValue array.
 */
package app.gl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public final class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private static final int EGL_OPENGL_ES2_BIT = 0x0004;
    private static final int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
    private static final int EGL_COVERAGE_SAMPLES_NV = 0x30E1;

    /**
     * Each spec is a list of key and value pairs ended by EGL_NONE, which EGL needs to find the
     * end of the list.
     */
    public static final int[] basicConfigSpec = new int[] {
            EGL10.EGL_DEPTH_SIZE, 16,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
    };

    public static final int[] multisampleConfigSpec = new int[] {
            EGL10.EGL_DEPTH_SIZE, 16,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_SAMPLE_BUFFERS, 1,
            EGL10.EGL_SAMPLES, 2,
            EGL10.EGL_NONE
    };

    public static final int[] extendedConfigSpec = new int[] {
            EGL10.EGL_DEPTH_SIZE, 16,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL_COVERAGE_BUFFERS_NV, 1,
            EGL_COVERAGE_SAMPLES_NV, 2,
            EGL10.EGL_NONE
    };

    /**
     * A one-slot output array reused by every getConfigAttrib call, so a value read is only valid
     * until the next call.
     */
    public final int[] attribValue = new int[1];

    @Override
    public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int chosenConfig = 0;
        int[] numConfig = new int[1];

        // Passing a null config array with size 0 makes EGL only count the matches into
        // numConfig[0].
        egl.eglChooseConfig(display, extendedConfigSpec, null, 0, numConfig);
        boolean configFound = numConfig[0] > 0;

        if (configFound) {
            // chosenConfig remembers which spec matched, so the second query below repeats that
            // same spec and returns exactly numConfig[0] configs.
            chosenConfig = 1;
        }
        else {
            // fallback to multisampling
            egl.eglChooseConfig(display, multisampleConfigSpec, null, 0, numConfig);
            configFound = numConfig[0] > 0;
            if (configFound)
                chosenConfig = 2;
            else {
                // fallback to basic
                egl.eglChooseConfig(display, basicConfigSpec, null, 0, numConfig);
                configFound = numConfig[0] > 0;
                if (configFound)
                    chosenConfig = 3;
                else
                    throw new IllegalArgumentException("No configs match configSpec");
            }
        }

        // The array is sized from the count, which is always above zero here because an empty
        // result throws above.
        EGLConfig[] configs = new EGLConfig[numConfig[0]];

        if (chosenConfig == 1)
            egl.eglChooseConfig(display, extendedConfigSpec, configs, numConfig[0], numConfig);
        else if (chosenConfig == 2)
            egl.eglChooseConfig(display, multisampleConfigSpec, configs, numConfig[0], numConfig);
        else
            egl.eglChooseConfig(display, basicConfigSpec, configs, numConfig[0], numConfig);

        // Returns the first config in EGL's order that passes the checks, not the best one. For
        // example, a 5-6-5 color config with depth 16 is skipped because its red size 5 is below
        // 8.
        for (EGLConfig config : configs) {
            int depth = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
            int stencil = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);

            if (depth >= 16 && stencil >= 0) {
                int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
                int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
                int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
                int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
                if (r >= 8 && g >= 8 && b >= 8 && a >= 0) {
                    return config;
                }
            }
        }

        // Reached when no matched config has 8-bit color channels, so callers can receive null
        // even though matches existed.
        return null;
    }

    /**
     * Returns 0 when the query fails, so a failed read counts as too small for the depth and color
     * checks above.
     */
    public final int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attrib) {
        if (egl.eglGetConfigAttrib(display, config, attrib, attribValue))
            return attribValue[0];
        return 0;
    }
}
