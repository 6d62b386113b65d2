/*
 * Builds a GLSL ES 3.0 fragment shader that outputs the sampled texture color and drops weak-alpha
 * fragments; only the fragment source is replaced after the superclass's defineSources runs.
 */
package render.shader;

import app.gl.base.ShaderProgram;
import com.google.android.gms.internal.ads.SourceReplacement;

public final class AlphaTestShader extends ShaderProgram {

  public AlphaTestShader(SourceReplacement[] replaceVertex, SourceReplacement[] replaceFragment) {
    super(replaceVertex, replaceFragment);
  }

  @Override
  public final void defineSources() {
    super.defineSources();
    // The alpha test comes after the POST_FRAGMENT marker, so injected code that changes
    // fragColor.a also changes which fragments are discarded below 0.1.
    fragmentSource = "#version 300 es\n"
      + "precision mediump float;\n"

      + "in vec2 vTextureCoord;\n"

      + "uniform sampler2D sTexture;\n"

      + "out vec4 fragColor;\n"

      + "/*UNIFORMS*/\n"

      + "\nvoid main() {\n"
      + "  vec4 color = texture(sTexture, vTextureCoord);\n"
      + "  fragColor = color;\n"
      + "  /*POST_FRAGMENT*/;\n"
      + "  if (fragColor.a < 0.1) {\n"
      + "    discard;\n"
      + "  }\n"
      + "}";
  }

}
