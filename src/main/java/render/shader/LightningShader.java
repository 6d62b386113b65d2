/*
 * Draws a grayscale mask tinted by color, with texture coordinates jittered by a scrolling
 * displacement texture and bright areas boosted by a power curve scaled by uLightning. Both
 * sources are replaced after the superclass's defineSources, and five uniform locations are read
 * after its link step.
 */
package render.shader;

import app.gl.transition.PostProcessProgram;
import com.google.android.gms.internal.ads.SourceReplacement;

public final class LightningShader extends PostProcessProgram {
  public int colorLocation, displacementLocation, timeLocation,
    lightningLocation, lightningExponentLocation;

  public LightningShader(SourceReplacement[] replaceVertex, SourceReplacement[] replaceFragment) {
    super(replaceVertex, replaceFragment);
  }

  @Override
  public final void defineSources() {
    super.defineSources();
    // Displacement coordinates move by uTime along both axes, so the sampled offsets scroll
    // diagonally as time grows.
    vertexSource = "uniform mat4 view_proj_matrix;\n"
      + "attribute vec4 rm_Vertex;\n"
      + "attribute vec2 rm_TexCoord0;\n"
      + "varying vec2 vTextureCoord;\n"
      + "varying vec2 vTextureCoordDisplacement;\n"
      + "uniform float uTime;\n"

      + "/*UNIFORMS*/\n"

      + "\nvoid main() {\n"
      + "    gl_Position = view_proj_matrix * rm_Vertex;\n"
      + "    vTextureCoord = rm_TexCoord0;\n"
      + "    vTextureCoordDisplacement = rm_TexCoord0 + vec2(uTime, uTime);\n"
      + "}";

    // The displacement's x and z channels scaled by 0.025 shift the lookup by at most 0.025 for
    // values in 0 to 1. With gray 0.5, exponent 4 and uLightning 2 the red channel becomes 0.5 +
    // 0.0625 * 2 = 0.625; alpha starts at 1, so it becomes 1 + uLightning before the tint.
    fragmentSource = "precision mediump float;\n"
      + "varying vec2 vTextureCoord;\n"
      + "varying vec2 vTextureCoordDisplacement;\n"
      + "uniform sampler2D sTexture;\n"
      + "uniform sampler2D sDisplacement;\n"
      + "uniform vec4 color;\n"
      + "uniform float uLightning;\n"
      + "uniform vec4 uLightningExponent;\n"

      + "/*UNIFORMS*/\n"

      + "\nvoid main() {\n"
      + "    vec2 offset = texture2D(sDisplacement, vTextureCoordDisplacement).xz * 0.025;\n"
      + "    vec2 texCoord = vTextureCoord + offset;\n"
      + "    vec4 grayscale_color = vec4(texture2D(sTexture, texCoord).rrr, 1.0);\n"
      + "    grayscale_color += pow(grayscale_color, uLightningExponent) * uLightning;\n"
      + "    gl_FragColor = grayscale_color * color;\n"
      + "    /*POST_FRAGMENT*/;\n"
      + "}";
  }

  @Override
  public final void onProgramLinked() {
    super.onProgramLinked();
    colorLocation = getUniformLocation("color");
    displacementLocation = getUniformLocation("sDisplacement");
    timeLocation = getUniformLocation("uTime");
    lightningLocation = getUniformLocation("uLightning");
    lightningExponentLocation = getUniformLocation("uLightningExponent");
  }
}
