package com.google.android.gms.internal.ads;

import android.opengl.GLES20;
import android.util.Log;

/**
 * A framebuffer with a colour texture and an optional depth texture.
 */
public final class r2_2 {
    /** Colour texture. */
    public int a;
    /** Depth texture, 0 = none. */
    public int b;
    /** Framebuffer id, set by b(). */
    public int c;
    /** Width. */
    public int e;
    /** Height. */
    public int f;

    /** Creates the framebuffer and attaches the textures; leaves framebuffer 0 bound. */
    public void b() {
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        c = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, c);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, a, 0);
        if (b != 0) {
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_TEXTURE_2D, b, 0);
        }
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e("OpenGL Resources Loader", "Framebuffer incomplete: " + status);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
