package androidx.emoji2.text;

/**
 * Body of the timer-accuracy thread: sleeps until interrupted, then returns.
 */
public final class TimerAccuracyRunnable implements Runnable {

    @Override
    public void run() {
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException ignored) {
        }
    }
}
