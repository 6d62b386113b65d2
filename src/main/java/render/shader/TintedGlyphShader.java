/*
 * Uses the texture's red channel as coverage and multiplies uColor by it, reading the tint
 * uniform's location after the superclass's link step.
 */
package render.shader;

import app.gl.base.ShaderProgram;
import com.google.android.gms.internal.ads.SourceReplacement;

public final class TintedGlyphShader extends ShaderProgram {

  public TintedGlyphShader(SourceReplacement[] replaceVertex, SourceReplacement[] replaceFragment) {
    super(replaceVertex, replaceFragment);
  }

  @Override
  public final void defineSources() {
    super.defineSources();
    // Alpha stays uColor.a because the texture term's alpha is 1: red 0.5 with uColor (1, 0, 0, 1)
    // gives (0.5, 0, 0, 1).
    fragmentSource =
      "#version 300 es\n"
      + "precision mediump float;\n"
      + "in vec2 vTextureCoord;\n"
      + "uniform sampler2D sTexture;\n"
      + "uniform vec4 uColor;\n"
      + "out vec4 fragColor;\n"
      + "\nvoid main() {\n"
      + "  fragColor = uColor * vec4(texture(sTexture, vTextureCoord).rrr, 1.0);\n"
      + "}";
  }

  public int tintColorUniform;

  @Override
  public final void onProgramLinked() {
    super.onProgramLinked();
    tintColorUniform = getUniformLocation("uColor");
  }
}
