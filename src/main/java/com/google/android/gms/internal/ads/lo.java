package com.google.android.gms.internal.ads;

import app.gl.Vector3;

/**
 * A point on a camera path.
 */
public final class lo {
    public final Vector3 f;

    public lo(Vector3 f) {
        this.f = f;
    }
}
