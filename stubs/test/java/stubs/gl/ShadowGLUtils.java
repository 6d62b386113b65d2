// Stand-in for the GPU's bitmap upload (android.opengl.GLUtils, native on a device): records the
// upload in GlState as a glTexImage2D of the bitmap's size and format would be.
package stubs.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLUtils.class)
public class ShadowGLUtils {

    /** GLUtils.getInternalFormat's answer: the GL format a bitmap config uploads as. */
    static int format(Bitmap bitmap) {
        switch (bitmap.getConfig()) {
            case ALPHA_8: return GLES20.GL_ALPHA;
            case RGB_565: return GLES20.GL_RGB;
            default: return GLES20.GL_RGBA;
        }
    }

    /** GLUtils.getType's answer. */
    static int type(Bitmap bitmap) {
        switch (bitmap.getConfig()) {
            case RGB_565: return GLES20.GL_UNSIGNED_SHORT_5_6_5;
            case ARGB_4444: return GLES20.GL_UNSIGNED_SHORT_4_4_4_4;
            case RGBA_F16: return 0x140B; // GL_HALF_FLOAT
            default: return GLES20.GL_UNSIGNED_BYTE;
        }
    }

    private static void upload(int target, int level, int internalformat, Bitmap bitmap, int type, int border) {
        if (bitmap == null) {
            throw new NullPointerException("texImage2D can't be used with a null Bitmap");
        }
        if (bitmap.isRecycled()) {
            throw new IllegalArgumentException("bitmap is recycled");
        }
        synchronized (GlState.class) {
            if (border != 0) {
                GlState.raise(ShadowGLES20.INVALID_VALUE);
                return;
            }
            int format = format(bitmap);
            ShadowGLES20.upload(target, level, internalformat, bitmap.getWidth(), bitmap.getHeight(), format, type,
                    bitmap.getWidth() * bitmap.getHeight() * ShadowGLES20.bytesPerPixel(format, type), false, true);
        }
    }

    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        upload(target, level, format(bitmap), bitmap, type(bitmap), border);
    }

    @Implementation
    protected static void texImage2D(int target, int level, int internalformat, Bitmap bitmap, int border) {
        upload(target, level, internalformat, bitmap, type(bitmap), border);
    }

    @Implementation
    protected static void texImage2D(int target, int level, int internalformat, Bitmap bitmap, int type, int border) {
        upload(target, level, internalformat, bitmap, type, border);
    }
}
