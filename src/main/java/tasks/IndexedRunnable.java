/*
 * Runnable that copies the "doubletap" preference, defaulting to true, from the engine's
 * preferences into its doubleTapEnabled flag when run.
 */
package tasks;

import engine.LiveWallpaperEngine;

/**
 * Re-reads "doubletap" into the engine; queued with index 6.
 */
public final class IndexedRunnable implements Runnable {
    public final LiveWallpaperEngine engine;
    public final int index;

    public IndexedRunnable(LiveWallpaperEngine engine, int index) {
        this.engine = engine;
        this.index = index;
    }

    @Override
    public final void run() {
        engine.doubleTapEnabled = engine.prefs.getBoolean("doubletap", true);
    }
}
