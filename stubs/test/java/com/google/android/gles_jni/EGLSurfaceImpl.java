// Stand-in for android-all's EGL surface: a plain handle (EGL10.EGL_NO_SURFACE is handle 0), with no
// native window behind it.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLSurface;

public class EGLSurfaceImpl extends EGLSurface {
    final long handle;
    /** When the last swap's frame began (System.nanoTime), for eglSwapBuffers' pacing. */
    long lastSwapNanos;

    public EGLSurfaceImpl(long handle) {
        this.handle = handle;
    }
}
