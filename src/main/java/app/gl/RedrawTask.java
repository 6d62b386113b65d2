/*
 * Runs, in one batch, every queued redraw callback whose id is at or below this task's id. It
 * removes those callbacks from the shared queue while holding the queue's lock, stops at the first
 * newer entry and runs the collected callbacks after releasing the lock.
 */
package app.gl;

import com.google.android.gms.internal.ads.RedrawQueue;

import java.util.ArrayList;
import java.util.Iterator;

public final class RedrawTask implements Runnable {
    public final long timestamp;
    public final RedrawQueue queue;
    public RedrawTask(final RedrawQueue queue, final long timestamp) {
        this.queue = queue;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        ArrayList<Runnable> tasks = new ArrayList<>();
        synchronized (queue.pending) {
            for (Iterator<?> it = queue.pending.iterator(); it.hasNext();) {
                TimedRunnable tr = (TimedRunnable) it.next();
                // The early break assumes the pending entries are in ascending id order.
                if (tr.timestamp > timestamp)
                    break;
                tasks.add(tr);
                it.remove();
            }
        }
        // The callbacks run outside the synchronized block, so they do not hold the queue lock
        // while running.
        for (Runnable task : tasks) {
            task.run();
        }
    }
}
