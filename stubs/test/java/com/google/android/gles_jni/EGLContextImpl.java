// Stand-in for android-all's EGL context (whose constructor builds a native GLImpl): a plain handle.
// getGL() is null; GL calls go to GLES20.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    final long handle;

    /** EGL10.EGL_NO_CONTEXT is handle 0. */
    public EGLContextImpl(long handle) {
        this.handle = handle;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
