// Stand-in for the GPU (the OpenGL ES 3.0 entry points the app calls beyond GLES20's): records
// framebuffer invalidations in GlState. GLES30 inherits GLES20's methods, which ShadowGLES20 serves.
package stubs.gl;

import static stubs.gl.GlState.*;

import android.opengl.GLES30;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES30.class)
public class ShadowGLES30 {

    @Implementation
    protected static String glGetStringi(int name, int index) {
        synchronized (GlState.class) {
            if (name != GLES30.GL_EXTENSIONS || index < 0 || index >= extensions.size()) {
                raise(name != GLES30.GL_EXTENSIONS ? ShadowGLES20.INVALID_ENUM : ShadowGLES20.INVALID_VALUE);
                return null;
            }
            return extensions.get(index);
        }
    }

    @Implementation
    protected static void glInvalidateFramebuffer(int target, int numAttachments, int[] attachments, int offset) {
        synchronized (GlState.class) {
            ShadowGLES20.checkArray(attachments, attachments == null ? 0 : attachments.length, offset, numAttachments,
                    "attachments");
            if (numAttachments < 0) {
                raise(ShadowGLES20.INVALID_VALUE);
                return;
            }
            Invalidate i = new Invalidate();
            i.target = target;
            i.framebuffer = boundFramebuffer;
            i.attachments = new int[numAttachments];
            System.arraycopy(attachments, offset, i.attachments, 0, numAttachments);
            // The default framebuffer takes GL_COLOR/GL_DEPTH/GL_STENCIL, others GL_*_ATTACHMENT.
            for (int a : i.attachments) {
                boolean defaultNames = a == GLES30.GL_COLOR || a == GLES30.GL_DEPTH || a == GLES30.GL_STENCIL;
                if (defaultNames != (boundFramebuffer == 0)) {
                    raise(ShadowGLES20.INVALID_ENUM);
                    return;
                }
            }
            invalidates.add(i);
        }
    }
}
