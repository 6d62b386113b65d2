package app.gl;

public final class GridLayout {
    public final float halfTexelU;
    public final float halfTexelV;
    public final int columns;
    public final int spacing;
    public final int stride;
    public final float invStride;
    public final float invRows;

    public GridLayout(int columns, int paletteCount, int spacing) {
        this.columns = columns;
        this.spacing = spacing;
        // Example: 10 palettes in 4 columns with spacing 1 give 3 rows, stride 6, halfTexelU
        // 0.125, halfTexelV 1/12 and invRows 1/3.
        double rows = paletteCount / (float) columns;
        this.stride = (spacing + 1) * (int) Math.ceil(rows);
        halfTexelU = (1f / (float)columns) * .5f;
        float invStride = 1f / (float) this.stride;
        halfTexelV = .5f * invStride;
        this.invStride = invStride;
        invRows = 1f / (float) Math.ceil(rows);
    }
}
