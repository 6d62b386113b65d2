/*
 * Contract for objects that render a mesh through the scene renderer, given position, rotation and
 * scale values.
 */
package app.gl.transition;

import app.gl.MeshModel;
import app.wallpaper.gl.SceneWallpaperRenderer;

public interface Drawable {
    void draw(SceneWallpaperRenderer wallpaperRenderer, MeshModel mesh, float z, float rotationX, float rotationY, float rotationZ, float depth, float degrees, float scaleZ);
}
