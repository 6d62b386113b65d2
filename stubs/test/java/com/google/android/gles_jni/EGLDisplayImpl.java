// Stand-in for android-all's EGL display: a plain handle (EGL10.EGL_NO_DISPLAY is handle 0).
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLDisplay;

public class EGLDisplayImpl extends EGLDisplay {
    final long mEGLDisplay;
    /** eglInitialize calls not yet matched by eglTerminate. */
    int initCount;

    public EGLDisplayImpl(long display) {
        mEGLDisplay = display;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLDisplayImpl && ((EGLDisplayImpl) o).mEGLDisplay == mEGLDisplay;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLDisplay);
    }
}
