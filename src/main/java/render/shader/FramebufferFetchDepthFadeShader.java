/*
 * Computes the same depth fade as the depth-texture shader but reads the depth already stored at
 * the pixel through gl_LastFragDepthARM, so no depth sampler or viewport-size uniform is declared
 * and onProgramLinked is not overridden. Only the fragment source is replaced after the
 * superclass's defineSources runs.
 */
package render.shader;

import app.gl.transition.TransitionProgram;
import com.google.android.gms.internal.ads.SourceReplacement;

/**
 * A transitioning surface fading out at the intersection with other surfaces.
 * Uses framebuffer fetch to read the depth of the scene underlying the
 * primitive's fragments.
 */
public final class FramebufferFetchDepthFadeShader extends TransitionProgram {
  public FramebufferFetchDepthFadeShader(SourceReplacement[] replaceVertex, SourceReplacement[] replaceFragment) {
    super(replaceVertex, replaceFragment);
  }

  @Override
  public final void defineSources() {
    super.defineSources();
    // POST_FRAGMENT runs on the unfaded diffuse color and the fade b is applied afterwards, so
    // injected code works on straight color and its result is still premultiplied.
    fragmentSource =
      "#extension GL_ARM_shader_framebuffer_fetch_depth_stencil : enable\n"
        + "precision mediump float;\n"

        + "uniform vec3 uCameraRange; // x = 2 * near; y = far + near; z = far - near\n"
        + "uniform float uTransitionSize;\n"

        + "float calc_depth(in float z)\n"
        + "{\n"
        + "  return uCameraRange.x / (uCameraRange.y - z * uCameraRange.z);\n"
        + "}\n"

        + "varying vec2 vTextureCoord;\n"
        + "uniform sampler2D sTexture;\n"
        + "uniform vec4 color;\n"

        + "/*UNIFORMS*/\n"

        + "\nvoid main() {\n"
        + "   vec4 mask = vec4(texture2D(sTexture, vTextureCoord).rrr, 1.0);\n"
        + "   vec4 diffuse = mask * color;\n"

        + "   float geometryZ = calc_depth(gl_LastFragDepthARM);\n"
        + "   float sceneZ = calc_depth(gl_FragCoord.z);\n"

        + "   float a = clamp(geometryZ - sceneZ, 0.0, 1.0);\n"
        + "   float b = smoothstep(0.0, uTransitionSize, a);\n"
        + "   b = b * mask.r * color.w;\n"

        + "   gl_FragColor = diffuse;\n"
        + "   /*POST_FRAGMENT*/;\n"
        + "   gl_FragColor = vec4(gl_FragColor.rgb * b, b);\n"
        + "}";
  }
}
