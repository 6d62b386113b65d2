package app.wallpaper.gl;

import app.gl.Color4;
import palette.ColorPalette;

/**
 * The palettes of the "color" setting, by index. Cloth and body name the textures
 * textures/{astc,etc2}/cloth-NAME and body-NAME.
 */
public final class PaletteTable {
    public static final ColorPalette[] palettes = {
        new ColorPalette("red", "red",
                new Color4(1.0f, 0.25f, 0.1f, 1.0f),
                new Color4(0.55f, 0.2f, 0.15f, 1.0f),
                new Color4(1.0f, 0.5f, 0.25f, 1.0f)),
        new ColorPalette("grey", "grey",
                new Color4(0.6f, 0.6f, 0.6f, 1.0f),
                new Color4(0.35f, 0.35f, 0.38f, 1.0f),
                new Color4(0.85f, 0.85f, 0.85f, 1.0f)),
        new ColorPalette("blue", "blue",
                new Color4(0.2f, 0.5f, 1.0f, 1.0f),
                new Color4(0.15f, 0.25f, 0.5f, 1.0f),
                new Color4(0.45f, 0.7f, 1.0f, 1.0f))
    };
}
