/*
 * Compiles and links a textured-mesh shader whose sources carry marker comments, with the
 * replacement arrays set in the constructor before linking. After linking, onProgramLinked caches
 * the uniform and attribute locations that draw later relies on. draw binds the mesh buffers,
 * describes the interleaved vertex layout, has the renderer rebuild its matrices, uploads the
 * result and issues an indexed triangle draw.
 */
package app.gl.transition;

import android.opengl.GLES20;

import com.google.android.gms.internal.ads.SourceReplacement;

import app.gl.MeshModel;
import app.gl.ShaderProgram;
import app.wallpaper.gl.SceneWallpaperRenderer;

public class PostProcessProgram extends ShaderProgram implements Drawable {
    public int mvpUniform;
    public int positionAttribute;
    public int texCoordAttribute;
    public int textureUniform;

    public PostProcessProgram(SourceReplacement[] vertexReplacements, SourceReplacement[] fragmentReplacements) {
        super(0);
        // These must be assigned before linkProgram() builds the program.
        this.vertexSourceReplacements = vertexReplacements;
        this.fragmentSourceReplacements = fragmentReplacements;
        linkProgram();
    }

    @Override
    public void draw(SceneWallpaperRenderer baseRenderer, MeshModel mesh, float z, float rotationX, float rotationY, float rotationZ, float depth, float degrees, float scaleZ) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.stridesBufferId);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.indexBufferId);
        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glEnableVertexAttribArray(texCoordAttribute);
        // Interleaved vertices: 3 position floats followed by 2 texture coordinate floats (20-byte stride)
        GLES20.glVertexAttribPointer(positionAttribute, 3, GLES20.GL_FLOAT, false, 20, 0);
        GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 20, 12);
        // The matrices must be rebuilt before the upload below, because mvpMatrix is read right
        // after this call.
        baseRenderer.updateMatrices(0f, 0f, z, rotationX, rotationY, rotationZ, 1f, 1f, scaleZ);
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, baseRenderer.mvpMatrix, 0);
        // indexCount is multiplied by three, so it counts triangles: a mesh with indexCount 2
        // draws 6 unsigned-short indices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount * 3, GLES20.GL_UNSIGNED_SHORT, 0);
        ShaderProgram.checkGlError("glDrawElements");
    }

    @Override
    public void defineSources() {
        // The marker comments are ordinary GLSL comments, so both shaders still compile when
        // nothing replaces them.
        vertexSource =
                "uniform mat4 view_proj_matrix;\n" +
                "attribute vec4 rm_Vertex;\n" +
                "attribute vec2 rm_TexCoord0;\n" +
                "varying vec2 vTextureCoord;\n" +
                "/*UNIFORMS*/\n" +
                "\n" +
                "void main() {\n" +
                "  gl_Position = view_proj_matrix * rm_Vertex;\n" +
                "  vTextureCoord = rm_TexCoord0;\n" +
                "  /*POST_VERTEX*/;\n" +
                "}";

        fragmentSource =
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "/*UNIFORMS*/\n" +
                "\n" +
                "void main() {\n" +
                "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "  /*POST_FRAGMENT*/;\n" +
                "}";
    }

    @Override
    public void onProgramLinked() {
        // These names must match the identifiers in defineSources, so renaming a variable on one
        // side alone breaks its lookup.
        mvpUniform = getUniformLocation("view_proj_matrix");
        positionAttribute = getAttribLocation("rm_Vertex");
        texCoordAttribute = getAttribLocation("rm_TexCoord0");
        textureUniform = getUniformLocation("sTexture");
    }

    /**
     * Unlike the other constructor, this one sets no replacements and does not call linkProgram.
     */
    public PostProcessProgram() {}
}
