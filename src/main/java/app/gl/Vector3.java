/*
 * A mutable three-float vector. The double constructor narrows each part to float, the empty one
 * leaves all parts zero, and toString joins them with semicolons.
 */
package app.gl;

public final class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3(double x, double y, double z) {
        this.x = (float)x;
        this.y = (float)y;
        this.z = (float)z;
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3() {

    }

    @Override
    public final String toString() {
        return this.x + "; " + this.y + "; " + this.z;
    }
}
