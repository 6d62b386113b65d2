/*
 * Wraps a flat mesh around a cylinder and draws it as a premultiplied single-color mask; both
 * sources are set here without calling the superclass's defineSources, and three uniform locations
 * are read after the superclass's link step.
 */
package render.shader;

import app.gl.transition.PostProcessProgram;
import com.google.android.gms.internal.ads.SourceReplacement;

public final class CylinderShader extends PostProcessProgram {
  public int colorLocation, radiusLocation, lengthToRadiusLocation;

  public CylinderShader(SourceReplacement[] replaceVertex, SourceReplacement[] replaceFragment) {
    super(replaceVertex, replaceFragment);
  }

  @Override
  public final void defineSources() {
    // theta = x * lengthToRadius puts each vertex on a circle of radius R in the xy plane, keeping
    // z: with lengthToRadius π, x 0.5 gives theta π/2 and position (R, 0, z).
    vertexSource = "uniform mat4 view_proj_matrix;\n"
      + "attribute vec4 rm_Vertex;\n"
      + "attribute vec2 rm_TexCoord0;\n"
      + "varying vec2 vTextureCoord;\n"

      + "uniform float R;\n"
      + "uniform float lengthToRadius;\n"

      + "/*UNIFORMS*/\n"

      + "\nvoid main() {\n"
      + "    float theta = rm_Vertex.x * lengthToRadius;\n"

      + "\n    gl_Position = view_proj_matrix * vec4(R * sin(theta), R * cos(theta), rm_Vertex.z, 1.0);\n"
      + "    vTextureCoord = rm_TexCoord0;\n"
      + "}";

    // Alpha is the texture's red channel times color.a; POST_FRAGMENT code sees the
    // unpremultiplied color, and its rgb result is then multiplied by that alpha.
    fragmentSource = "precision mediump float;\n"
      + "varying vec2 vTextureCoord;\n"
      + "uniform sampler2D sTexture;\n"
      + "uniform vec4 color;\n"

      + "/*UNIFORMS*/\n"

      + "\nvoid main() {\n"
      + "    float alpha = texture2D(sTexture, vTextureCoord).r * color.a;\n"

      + "    gl_FragColor = color;\n"
      + "    /*POST_FRAGMENT*/;\n"
      + "    gl_FragColor = vec4(gl_FragColor.rgb * alpha, alpha);\n"
      + "}";
  }

  @Override
  public final void onProgramLinked() {
    super.onProgramLinked();
    colorLocation = getUniformLocation("color");
    radiusLocation = getUniformLocation("R");
    lengthToRadiusLocation = getUniformLocation("lengthToRadius");
  }
}
