package fullscreen;

import com.google.android.gms.internal.ads.SourceReplacement;

import app.gl.transition.PostProcessProgram;

/**
 * The textured program that draws full-screen quads.
 */
public class FullscreenProgram extends PostProcessProgram {

    public FullscreenProgram() {
        super();
    }

    public FullscreenProgram(SourceReplacement[] vertexReplacements, SourceReplacement[] fragmentReplacements) {
        super(vertexReplacements, fragmentReplacements);
    }
}
