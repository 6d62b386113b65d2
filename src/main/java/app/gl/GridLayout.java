/*
 * Derives layout numbers for packing vertex data into a texture-like grid, where each vertex takes
 * one cell in rows of the given width. The grid repeats the row block once per frame plus one
 * more, and the half-texel offsets point at cell centres.
 */
package app.gl;

public final class GridLayout {
    public final float halfTexelU;
    public final float halfTexelV;
    public final int width;
    public final int frameCount;
    public final int height;
    public final float invHeight;
    public final float invRows;

    public GridLayout(int width, int vertexCount, int frameCount) {
        this.width = width;
        this.frameCount = frameCount;
        // Example: 10 vertices in rows of width 4 with 1 frame give 3 rows, height 6, halfTexelU
        // 0.125, halfTexelV 1/12 and invRows 1/3.
        double rows = vertexCount / (float) width;
        // The float division lets ceil count a partly filled last row as a full row.
        this.height = (frameCount + 1) * (int) Math.ceil(rows);
        halfTexelU = (1f / width) * .5f;
        float invHeight = 1f / this.height;
        halfTexelV = .5f * invHeight;
        this.invHeight = invHeight;
        invRows = 1f / (float) Math.ceil(rows);
    }
}
