/*
 * Only the fragment source is replaced after the superclass's defineSources; the depth sampler and
 * inverse viewport size locations are read after the superclass's link step, and the output color
 * is premultiplied by the fade factor b.
 */
package render.shader;

import app.gl.transition.TransitionProgram;
import com.google.android.gms.internal.ads.SourceReplacement;

/**
 * A transitioning surface fading out at the intersection with other surfaces,
 * reading the scene depth from a depth texture.
 */
public final class DepthFadeShader extends TransitionProgram {
  public int depthLocation;
  public int viewportSizeLocation;

  public DepthFadeShader(SourceReplacement[] replaceVertex, SourceReplacement[] replaceFragment) {
    super(replaceVertex, replaceFragment);
  }

  @Override
  public final void defineSources() {
    super.defineSources();
    // calc_depth maps a depth value through the camera range: near 1 and far 101 give (2, 102,
    // 100), so z 1 yields 1 and z 0.5 yields 2/52, about 0.038. gl_FragCoord.xy * uInvViewportSize
    // turns the pixel into a texture coordinate, e.g. 540.5 on a 1081-wide view gives 0.5. A zero
    // depth gap makes the fragment fully transparent, while gaps of uTransitionSize or more leave
    // b at mask.r * color.w.
    fragmentSource = "precision mediump float;\n"
      + "uniform vec3 uCameraRange; // x = 2 * near; y = far + near; z = far - near\n"
      + "uniform vec2 uInvViewportSize;\n"
      + "uniform float uTransitionSize;\n"

      + "float calc_depth(in float z)\n" // linear depth from a depth buffer value
      + "{\n"
      + "  return uCameraRange.x / (uCameraRange.y - z * uCameraRange.z);\n"
      + "}\n"

      + "uniform sampler2D sDepth;\n"
      + "varying vec2 vTextureCoord;\n"
      + "uniform sampler2D sTexture;\n"
      + "uniform vec4 color;\n"

      + "/*UNIFORMS*/\n"

      + "\nvoid main() {\n"
      + "   vec4 mask = vec4(texture2D(sTexture, vTextureCoord).rrr, 1.0);\n"
      + "   vec4 diffuse = mask * color;\n"

      + "   vec2 coords = gl_FragCoord.xy * uInvViewportSize;\n"
      + "   float geometryZ = calc_depth(texture2D(sDepth, coords).r);\n"

      + "   float sceneZ = calc_depth(gl_FragCoord.z);\n"
      + "   float a = clamp(geometryZ - sceneZ, 0.0, 1.0);\n"
      + "   float b = smoothstep(0.0, uTransitionSize, a);\n"
      + "   b = b * mask.r * color.w;\n"

      + "   gl_FragColor = vec4(diffuse.rgb * b, b);\n"
      + "   /*POST_FRAGMENT*/;\n"
      + "}";
  }

  @Override
  public final void onProgramLinked() {
    super.onProgramLinked();
    depthLocation = getUniformLocation("sDepth");
    viewportSizeLocation = getUniformLocation("uInvViewportSize");
  }
}
