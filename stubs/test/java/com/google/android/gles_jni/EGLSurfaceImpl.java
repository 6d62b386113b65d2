// Stand-in for android-all's EGL surface: a plain handle with the size it was made with
// (window surfaces have size 0: there is no native window behind them here).
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLSurfaceImpl extends EGLSurface {
    final long mEGLSurface;
    public EGLConfig config;
    public Object nativeWindow;
    public int width, height;
    public int swaps;
    long lastSwapNanos;

    public EGLSurfaceImpl() {
        this(0);
    }

    public EGLSurfaceImpl(long surface) {
        mEGLSurface = surface;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLSurfaceImpl && ((EGLSurfaceImpl) o).mEGLSurface == mEGLSurface;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLSurface);
    }
}
