package com.google.android.gms.internal.ads;

import android.opengl.GLES20;
import android.util.Log;

/**
 * A framebuffer with a colour texture and an optional depth texture.
 */
public final class Framebuffer {
    public int colorTexture;
    /** 0 = none. */
    public int depthTexture;
    /** Set by create(). */
    public int framebufferId;
    public int width;
    public int height;

    /** Creates the framebuffer and attaches the textures; leaves framebuffer 0 bound. */
    public void create() {
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        framebufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, colorTexture, 0);
        if (depthTexture != 0) {
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_TEXTURE_2D, depthTexture, 0);
        }
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e("OpenGL Resources Loader", "Framebuffer incomplete: " + status);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
