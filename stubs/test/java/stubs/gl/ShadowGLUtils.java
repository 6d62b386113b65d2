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

    /** Uploads with GLUtils.getInternalFormat's and getType's answers for the bitmap's config. */
    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        int format;
        int type;
        switch (bitmap.getConfig()) {
            case ALPHA_8: format = GLES20.GL_ALPHA; type = GLES20.GL_UNSIGNED_BYTE; break;
            case RGB_565: format = GLES20.GL_RGB; type = GLES20.GL_UNSIGNED_SHORT_5_6_5; break;
            case ARGB_4444: format = GLES20.GL_RGBA; type = GLES20.GL_UNSIGNED_SHORT_4_4_4_4; break;
            case RGBA_F16: format = GLES20.GL_RGBA; type = 0x140B; break; // GL_HALF_FLOAT
            default: format = GLES20.GL_RGBA; type = GLES20.GL_UNSIGNED_BYTE; break;
        }
        ShadowGLES20.upload(level, format, bitmap.getWidth(), type, false, true);
    }
}
