package com.google.android.gms.internal.ads;

import java.util.ArrayList;

import app.gl.TimedRunnable;

/**
 * The preview's redraw queue. The list is also the lock for both fields.
 */
public final class RedrawQueue {
    public final ArrayList<TimedRunnable> pending = new ArrayList<>();
    /** Last id handed out. */
    public long lastId;
}
