package app.wallpaper.gl;

import com.google.android.gms.internal.ads.FlightPath;
import com.google.android.gms.internal.ads.PathPoint;

import app.gl.Vector3;

/**
 * Straight camera paths around the figure, whose centre is (0, 0, 12) with Z up. Each passes 14
 * to 18 units beside the Z axis at heights 6 to 18, and is 26 to 41 units long.
 */
public final class FlightPaths {
    public static final FlightPath[] PATHS = {
        path(-20.0f, -14.0f, 8.0f, 20.0f, -14.0f, 14.0f),
        path(16.0f, -18.0f, 16.0f, 16.0f, 18.0f, 10.0f),
        path(-12.0f, 18.0f, 6.0f, -20.0f, -10.0f, 18.0f),
        path(10.0f, 22.0f, 18.0f, -14.0f, 14.0f, 12.0f)
    };

    private static FlightPath path(float x0, float y0, float z0, float x1, float y1, float z1) {
        return new FlightPath(new PathPoint(new Vector3(x0, y0, z0)), new PathPoint(new Vector3(x1, y1, z1)));
    }
}
