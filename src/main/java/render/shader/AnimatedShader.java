/*
 * Holds two shader pairs chosen by variant: variant 0 places each vertex from a float texture
 * indexed by gl_VertexID and draws it flat green, while any other variant draws textured, colored
 * points of adjustable size from a position attribute. The constructor stores variant and then
 * links, and defineSources and onProgramLinked both switch on it. The SceneProgram getters hand
 * out the locations captured after linking, and draw binds the mesh buffers, sets a transform
 * through the renderer and issues one indexed triangle draw.
 */
package render.shader;

import android.opengl.GLES20;
import app.gl.MeshModel;
import program.SceneProgram;
import app.wallpaper.gl.SceneWallpaperRenderer;

public final class AnimatedShader extends app.gl.ShaderProgram
  implements SceneProgram {
  public final int variant;

  /**
   * Filled by onProgramLinked, and what each holds depends on variant, e.g. attributeLocation is
   * the uTexelHeight uniform in variant 0 but the aPosition attribute otherwise.
   */
  public int
    matrixLocation,
    sizeLocation,
    attributeLocation,
    samplerLocation,
    colorLocation;

  public AnimatedShader(int variant) {
    super(0);
    // variant has to be set before linkProgram, since both the source choice and the location
    // lookup switch on it.
    this.variant = variant;
    linkProgram();
  }

  @Override public int getInverseSizeUniform() {
    return attributeLocation;
  }

  @Override public void draw(
    SceneWallpaperRenderer renderer,
    MeshModel mesh,
    float width,
    float height,
    float widthOffset,
    float heightOffset,
    float velocity,
    float speedFactor,
    float depth) {
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.stridesBufferId);
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.indexBufferId);
    // updateMatrices is called with fixed arguments right before renderer.mvpMatrix is uploaded to
    // the matrix uniform.
    renderer.updateMatrices(0f, 0f, 0f, 0f, 0f, 0f, 10f, 10f, 10f);
    GLES20.glUniformMatrix4fv(matrixLocation, 1, false, renderer.mvpMatrix, 0);
    // indexCount is multiplied by 3, so it counts triangles: 100 gives 300 unsigned short indices
    // read from the bound element buffer at offset 0.
    GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount * 3, GLES20.GL_UNSIGNED_SHORT, 0);
    checkGlError("DiffuseAnimatedTextureShader glDrawElements");
  }

  @Override public int getVertexCountUniform() {
    return sizeLocation;
  }

  @Override public int getAnimationTextureUniform() {
    return colorLocation;
  }

  @Override public int getAnimationParamsUniform() {
    return samplerLocation;
  }

  @Override
  public final void defineSources() {
    switch (variant) {
      case 0:
        // Vertex i reads column i % uTextureWidthInt in chunk i / uTextureWidthInt: with width
        // 256, vertex 300 is id 44, chunk 1, so x = 44 / uTexelSizes.x plus a half texel and y =
        // frame coordinate plus one chunk size. linearFilter blends the two texel rows around y,
        // weighting the nearer center: texel height 0.1 and y 0.13 give centers 0.05 and 0.15 and
        // mix(v1, v2, 0.8).
        vertexSource = "#version 300 es\n"
          + "precision highp float;\n"

          + "uniform sampler2D sPositions;\n"
          + "// x = texture width; y = texel half width; z = sampler y coord (animation frame); w = chunk size\n"
          + "uniform vec4 uTexelSizes;\n"
          + "uniform float uTexelHeight;\n"
          + "uniform int uTextureWidthInt;\n"
          + "uniform mat4 view_proj_matrix;\n"

          + "\nfloat getCenter(float y) {\n"
          + "  return y - mod(y, uTexelHeight) + uTexelHeight * 0.5;\n"
          + "}"

          + "\n\nvec4 linearFilter(vec2 coords) {\n"

          + "  vec2 coords1 = vec2(coords.x, coords.y - uTexelHeight * 0.49);\n"
          + "  vec2 coords2 = vec2(coords.x, coords.y + uTexelHeight * 0.49);\n"

          + "  float center1 = getCenter(coords1.y);\n"
          + "  float center2 = getCenter(coords2.y);\n"

          + "  vec4 v1 = texture(sPositions, vec2(coords1.x, center1));\n"
          + "  vec4 v2 = texture(sPositions, vec2(coords2.x, center2));\n"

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
          + "  vec4 position = linearFilter(coords);"
          + "  gl_Position = view_proj_matrix * position;\n"
          + "}";

        fragmentSource = "#version 300 es\n"
          + "precision mediump float;\n"
          + "out vec4 fragColor;\n"

          + "\nvoid main() {\n"
          + "  fragColor = vec4(0.0, 1.0, 0.0, 1.0);\n"
          + "}";
        break;

      default:
        // Any variant other than 0 uses GLSL ES 1.0 point sprites: gl_PointSize comes from
        // uThickness and each fragment multiplies tex0 at gl_PointCoord by color.
        vertexSource = "uniform mat4 uMvp;\n"
          + "uniform float uThickness;\n"

          + "\nattribute vec3 aPosition;\n"

          + "\nvoid main() {\n"
          + "    vec4 position = uMvp * vec4(aPosition.xyz, 1.0);\n"
          + "    gl_Position =  position;  \n"
          + "    gl_PointSize = uThickness;\n"
          + "}";

        fragmentSource = "precision mediump float;\n"
          + "uniform sampler2D tex0;\n"
          + "uniform vec4 color;\n"

          + "\nvoid main() \n"
          + "{\n"
          + "   gl_FragColor = texture2D(tex0, gl_PointCoord) * color;\n"
          + "}";
    }
  }

  @Override
  public final void onProgramLinked() {
    switch (variant) {
      case 0:
        matrixLocation = getUniformLocation("view_proj_matrix");
        sizeLocation = getUniformLocation("uTextureWidthInt");
        attributeLocation = getUniformLocation("uTexelHeight");
        colorLocation = getUniformLocation("sPositions");
        samplerLocation = getUniformLocation("uTexelSizes");
        break;

      default:
        matrixLocation = getUniformLocation("uMvp");
        sizeLocation = getUniformLocation("uThickness");
        attributeLocation = getAttribLocation("aPosition");
        samplerLocation = getUniformLocation("tex0");
        colorLocation = getUniformLocation("color");
    }
  }
}
