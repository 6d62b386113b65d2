// Stand-in for the GPU (the OpenGL ES 3.0 entry point the app calls beyond GLES20's). GLES30 inherits
// GLES20's methods, which ShadowGLES20 serves.
package stubs.gl;

import android.opengl.GLES30;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES30.class)
public class ShadowGLES30 {

    /** Nothing to discard: the stand-in keeps no pixels. */
    @Implementation
    protected static void glInvalidateFramebuffer(int target, int numAttachments, int[] attachments, int offset) {
    }
}
