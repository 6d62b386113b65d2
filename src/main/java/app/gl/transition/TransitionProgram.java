/*
 * Abstract post-process program that, after the base lookups, also caches three transition uniform
 * locations; the base shader sources declare none of these names, so they resolve only if the
 * linked program gains them.
 */
package app.gl.transition;

import com.google.android.gms.internal.ads.SourceReplacement;

public abstract class TransitionProgram extends PostProcessProgram {
    public int colorLocation;
    public int uCameraRangeLocation;
    public int uTransitionSizeLocation;

    public TransitionProgram(SourceReplacement[] replacements, SourceReplacement[] postProcessFragmentReplacements) {
        super(replacements, postProcessFragmentReplacements);
    }

    @Override // app.gl.transition.PostProcessProgram, app.gl.ShaderProgram
    public void onProgramLinked() {
        super.onProgramLinked();
        uCameraRangeLocation = getUniformLocation("uCameraRange");
        uTransitionSizeLocation = getUniformLocation("uTransitionSize");
        colorLocation = getUniformLocation("color");
    }
}
