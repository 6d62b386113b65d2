package app.gl;

/**
 * Formats and size of a texture created without data, as passed to glTexImage2D.
 */
public final class TextureInfo {
    public int format;
    public int internalFormat;
    public int type;
    public int width;
    public int height;
}
