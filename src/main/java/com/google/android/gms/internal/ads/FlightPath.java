package com.google.android.gms.internal.ads;

/**
 * A straight camera path from start to end.
 */
public final class FlightPath {
    public final PathPoint start;
    public final PathPoint end;

    public FlightPath(PathPoint start, PathPoint end) {
        this.start = start;
        this.end = end;
    }
}
