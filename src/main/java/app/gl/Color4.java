package app.gl;

public final class Color4 {
    public float r;
    public float g;
    public float b;
    public float a;

    public Color4(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
}
