// Stand-in for android-all's EGL display: a plain handle (EGL10.EGL_NO_DISPLAY is handle 0).
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLDisplay;

public class EGLDisplayImpl extends EGLDisplay {
    final long handle;

    public EGLDisplayImpl(long handle) {
        this.handle = handle;
    }
}
