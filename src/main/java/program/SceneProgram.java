package program;

import app.gl.MeshModel;
import app.wallpaper.gl.SceneWallpaperRenderer;

/**
 * A program that draws a mesh whose vertex positions come from an animation texture
 * (SceneWallpaperRenderer.drawLayer).
 */
public interface SceneProgram {
    int getVertexCountUniform();

    int getAnimationTextureUniform();

    int getAnimationParamsUniform();

    int getInverseSizeUniform();

    void draw(SceneWallpaperRenderer r, MeshModel m, float x, float y, float z, float rx, float ry, float rz, float s);
}
