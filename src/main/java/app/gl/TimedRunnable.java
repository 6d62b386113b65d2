/*
 * Wraps a task together with a long ordering key. run only delegates to the task, and the key
 * decides when RedrawTask runs it.
 */
package app.gl;

public final class TimedRunnable implements Runnable {
    public final long timestamp;
    public final Runnable task;
    public TimedRunnable(final Runnable task, long timestamp) {
        this.task = task;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        task.run();
    }
}
