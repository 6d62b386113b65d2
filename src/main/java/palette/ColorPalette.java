package palette;

import app.gl.Color4;

/**
 * One entry of the colour setting.
 */
public final class ColorPalette {
    /** Cloth texture name. */
    public String cloth;
    /** Body texture name. */
    public String body;
    /** Glow tint. */
    public Color4 tintColor;
    public Color4 skyColor;
    public Color4 sparkColor;

    public ColorPalette(String cloth, String body, Color4 tintColor, Color4 skyColor, Color4 sparkColor) {
        this.cloth = cloth;
        this.body = body;
        this.tintColor = tintColor;
        this.skyColor = skyColor;
        this.sparkColor = sparkColor;
    }
}
