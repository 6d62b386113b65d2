/*
 * Animates a mesh from position and normal textures indexed by gl_VertexID, computes one sharp
 * directional highlight per vertex and blends the texture color toward color + uLightColor by that
 * amount. Both sources are replaced after the superclass's defineSources. The texel lookup is
 * applied twice with the same coordinates, so a vertex's normal comes from the same frame and
 * texel as its position. The normal, light direction, light color and intensity locations are read
 * after the superclass's link step.
 */
package render.shader;

import app.gl.base.ShaderProgram;
import com.google.android.gms.internal.ads.SourceReplacement;

public final class VertexLitShader extends ShaderProgram {

  public VertexLitShader(SourceReplacement[] replaceVertex, SourceReplacement[] replaceFragment) {
    super(replaceVertex, replaceFragment);
  }

  @Override
  public final void defineSources() {
    super.defineSources();

    // The dot product uses all four components, so normal.w times uLightDir.w adds in as well.
    // Raising it to the 5th power narrows the highlight: dot 0.8 gives about 0.328 and dot 0.5
    // about 0.031, before scaling by uLightIntensity.
    vertexSource = "#version 300 es\n"
      + "precision highp float;\n"

      // Texture containing the vertex positions.
      + "uniform sampler2D sPositions;\n"
      // Texture containing the vertex normals.
      + "uniform sampler2D sNormals;\n"

      + "// x = texture width; y = texel half width; z = sampler y coord (animation frame); w = chunk size\n"
      + "uniform vec4 uTexelSizes;\n"
      + "uniform float uTexelHeight;\n"
      + "uniform int uTextureWidthInt;\n"

      + "uniform vec4 uLightDir;\n"
      + "uniform float uLightIntensity;\n"

      + "uniform mat4 view_proj_matrix;\n"

      + "/*UNIFORMS*/\n"

      + "in vec2 rm_TexCoord0;\n"
      + "out vec2 vTextureCoord;\n"
      + "out float vVertexLight;\n"

      + "\nfloat getCenter(float y) {\n"
      + "  return y - mod(y, uTexelHeight) + uTexelHeight * 0.5;\n"
      + "}"

      + "\n\nvec4 linearFilter(vec2 coords, sampler2D sTexture) {\n"

      + "  vec2 coords1 = vec2(coords.x, coords.y - uTexelHeight * 0.49);\n"
      + "  vec2 coords2 = vec2(coords.x, coords.y + uTexelHeight * 0.49);\n"

      + "  float center1 = getCenter(coords1.y);\n"
      + "  float center2 = getCenter(coords2.y);\n"

      + "  vec4 v1 = texture(sTexture, vec2(coords1.x, center1));\n"
      + "  vec4 v2 = texture(sTexture, vec2(coords2.x, center2));\n"

      + "  float d1 = abs(coords.y - center1);\n"
      + "  float d2 = abs(coords.y - center2);\n"

      + "  if (d1 > d2) {\n"
      + "    return mix( v1, v2, d1 / (uTexelHeight) );\n"
      + "  } else {\n"
      + "    return mix( v2, v1, d2 / (uTexelHeight) );\n"
      + "  }\n"

      + "}"

      + "\n\nvoid main() {\n"
      + "  float id = float(gl_VertexID % uTextureWidthInt);"
      + "  float chunk = float(gl_VertexID / uTextureWidthInt);"
      + "  vec2 coords = vec2(id / uTexelSizes.x + uTexelSizes.y, uTexelSizes.z);"
      + "  coords.y += chunk * uTexelSizes.w;"

      + "  vec4 position = linearFilter(coords, sPositions);"
      + "  vec4 normal = linearFilter(coords, sNormals);"
      + "  gl_Position = view_proj_matrix * position;\n"
      + "  vTextureCoord = rm_TexCoord0;\n"

      // Quickly compute a vertex lighting approximation for the uniform light.
      + "  float d = pow( max(0.0, dot(normal, uLightDir)), 5.0 );\n"
      + "  vVertexLight = d * uLightIntensity;\n"
      + "  /*POST_VERTEX*/;\n"
      + "}";

    // vVertexLight is the mix weight: 0 keeps the texture color, 1 gives color + uLightColor, and
    // values above 1 push past it since mix does not clamp.
    fragmentSource = "#version 300 es\n"
      + "precision mediump float;\n"
      + "in vec2 vTextureCoord;\n"
      + "in float vVertexLight;\n"
      + "uniform sampler2D sTexture;\n"
      + "uniform vec4 uLightColor;\n"

      + "/*UNIFORMS*/\n"

      + "out vec4 fragColor;\n"

      + "\nvoid main() {\n"
      + "  vec4 color = texture(sTexture, vTextureCoord);\n"
      + "  vec4 highlight = color + uLightColor;\n"
      + "  fragColor = mix(color, highlight, vVertexLight);\n"
      + "  /*POST_FRAGMENT*/;\n"
      + "}";
  }

  public int normalsLocation;
  public int lightDirectionLocation;
  public int lightColorLocation;
  public int lightIntensityLocation;

  @Override
  public final void onProgramLinked() {
    super.onProgramLinked();

    normalsLocation = getUniformLocation("sNormals");
    lightDirectionLocation = getUniformLocation("uLightDir");
    lightColorLocation = getUniformLocation("uLightColor");
    lightIntensityLocation = getUniformLocation("uLightIntensity");
  }
}
