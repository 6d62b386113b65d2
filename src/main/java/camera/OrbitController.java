package camera;

import android.opengl.Matrix;

import com.google.android.gms.internal.ads.FlightPath;

import app.gl.Vector3;

/**
 * Moves the camera along a straight path, looking at the figure's centre (0, 0, 12) with Z up.
 */
public final class OrbitController {
    /** Units per millisecond. */
    public float speed;
    /** Milliseconds. */
    public float minDuration;
    /** Milliseconds to travel the path. */
    public float duration;
    /** Travels from the path's end to its start. */
    public boolean reversed;
    public FlightPath path;
    /** Time of the last progress step, 0 = none yet. */
    public long lastTime;
    /** 0 to 1 along the path. */
    public double progress;
    public float progressFloat;
    public final float[] viewMatrix = new float[16];
    public final Vector3 position = new Vector3();

    /** Puts position on the path at progressFloat and looks at the centre. */
    public void update() {
        float p = reversed ? 1.0f - progressFloat : progressFloat;
        Vector3 start = path.start.position;
        Vector3 end = path.end.position;
        position.x = start.x + (end.x - start.x) * p;
        position.y = start.y + (end.y - start.y) * p;
        position.z = start.z + (end.z - start.z) * p;
        Matrix.setLookAtM(viewMatrix, 0, position.x, position.y, position.z, 0.0f, 0.0f, 12.0f, 0.0f, 0.0f, 1.0f);
    }
}
