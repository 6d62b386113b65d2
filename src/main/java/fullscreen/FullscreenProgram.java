package fullscreen;

import com.google.android.gms.internal.ads.Aj;

import app.gl.transition.PostProcessProgram;

/**
 * The textured program that draws full-screen quads.
 */
public class FullscreenProgram extends PostProcessProgram {

    public FullscreenProgram() {
        super();
    }

    public FullscreenProgram(Aj[] vertexReplacements, Aj[] fragmentReplacements) {
        super(vertexReplacements, fragmentReplacements);
    }
}
