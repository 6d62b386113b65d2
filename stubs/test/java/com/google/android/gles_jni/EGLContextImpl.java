// Stand-in for android-all's EGL context (whose constructor builds a native GLImpl): a plain handle
// that remembers its config and the client version asked for. getGL() is null; GL calls go to GLES20.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    final long mEGLContext;
    public EGLConfig config;
    /** EGL_CONTEXT_CLIENT_VERSION from eglCreateContext's attributes (1 when not given). */
    public int clientVersion = 1;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
