package app.gl.base;

import android.opengl.GLES20;

import com.google.android.gms.internal.ads.SourceReplacement;

import app.gl.MeshModel;
import app.wallpaper.gl.SceneWallpaperRenderer;
import program.SceneProgram;

/**
 * The textured animated program: vertex positions come from the animation texture sPositions by
 * gl_VertexID (as AnimatedShader variant 0), texture coordinates from the mesh (u, v floats per
 * vertex). AlphaTestShader, VertexLitShader and TintedGlyphShader extend it and keep its names.
 */
public class ShaderProgram extends app.gl.ShaderProgram implements SceneProgram {
    public int textureUniform;
    public int texCoordAttribute;
    public int mvpUniform;
    public int vertexCountUniform;
    public int animationTextureUniform;
    public int animationParamsUniform;
    public int inverseSizeUniform;

    public ShaderProgram(SourceReplacement[] vertexReplacements, SourceReplacement[] fragmentReplacements) {
        super(0);
        // Set before linkProgram applies them.
        this.vertexSourceReplacements = vertexReplacements;
        this.fragmentSourceReplacements = fragmentReplacements;
        linkProgram();
    }

    @Override
    public void defineSources() {
        vertexSource = "#version 300 es\n"
            + "precision highp float;\n"

            + "uniform sampler2D sPositions;\n"
            + "// x = texture width; y = texel half width; z = sampler y coord (animation frame); w = chunk size\n"
            + "uniform vec4 uTexelSizes;\n"
            + "uniform float uTexelHeight;\n"
            + "uniform int uTextureWidthInt;\n"
            + "uniform mat4 view_proj_matrix;\n"

            + "/*UNIFORMS*/\n"

            + "in vec2 rm_TexCoord0;\n"
            + "out vec2 vTextureCoord;\n"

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
            + "  vTextureCoord = rm_TexCoord0;\n"
            + "  /*POST_VERTEX*/;\n"
            + "}";

        fragmentSource = "#version 300 es\n"
            + "precision mediump float;\n"
            + "in vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "out vec4 fragColor;\n"
            + "/*UNIFORMS*/\n"

            + "\nvoid main() {\n"
            + "  fragColor = texture(sTexture, vTextureCoord);\n"
            + "  /*POST_FRAGMENT*/;\n"
            + "}";
    }

    @Override
    public void onProgramLinked() {
        mvpUniform = getUniformLocation("view_proj_matrix");
        vertexCountUniform = getUniformLocation("uTextureWidthInt");
        animationTextureUniform = getUniformLocation("sPositions");
        animationParamsUniform = getUniformLocation("uTexelSizes");
        inverseSizeUniform = getUniformLocation("uTexelHeight");
        textureUniform = getUniformLocation("sTexture");
        texCoordAttribute = getAttribLocation("rm_TexCoord0");
    }

    @Override
    public int getVertexCountUniform() {
        return vertexCountUniform;
    }

    @Override
    public int getAnimationTextureUniform() {
        return animationTextureUniform;
    }

    @Override
    public int getAnimationParamsUniform() {
        return animationParamsUniform;
    }

    @Override
    public int getInverseSizeUniform() {
        return inverseSizeUniform;
    }

    /**
     * Draws the mesh with the model matrix scaled by 10; the position and rotation arguments do
     * not affect the draw (as AnimatedShader.draw).
     */
    @Override
    public void draw(SceneWallpaperRenderer renderer, MeshModel mesh, float x, float y, float z, float rx, float ry, float rz, float s) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.stridesBufferId);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.indexBufferId);
        // The strides hold u, v floats per vertex (8 bytes); positions come from the texture.
        GLES20.glEnableVertexAttribArray(texCoordAttribute);
        GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 8, 0);
        renderer.updateMatrices(0f, 0f, 0f, 0f, 0f, 0f, 10f, 10f, 10f);
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, renderer.mvpMatrix, 0);
        // indexCount counts triangles; indices are unsigned shorts.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount * 3, GLES20.GL_UNSIGNED_SHORT, 0);
        checkGlError("ShaderProgram glDrawElements");
    }
}
