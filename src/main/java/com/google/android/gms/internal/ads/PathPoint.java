package com.google.android.gms.internal.ads;

import app.gl.Vector3;

/**
 * A point on a camera path.
 */
public final class PathPoint {
    public final Vector3 position;

    public PathPoint(Vector3 position) {
        this.position = position;
    }
}
