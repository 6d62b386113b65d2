package app.gl;

import com.google.android.gms.internal.ads.TimeSamples;

/**
 * All state is static, so every caller shares one frame deadline and one set of samples.
 */
public abstract class FrameTimer {
    public static boolean initialized = false;
    public static final TimeSamples sleepSamples = new TimeSamples();
    public static final TimeSamples yieldSamples = new TimeSamples();
    public static long lastFrameNanos;

    /**
     * Waits until the next frame should start.
     *
     * This function calculates how long to sleep between frames
     *
     */
    public static void limitFrameRate(final int framerate) {
        if (framerate <= 0) return;
        long gameTime;
        if (!initialized) {
            initialized = true;
            // The sleep samples start at 1 ms each, in nanoseconds.
            while (sleepSamples.next < sleepSamples.values.length)
                sleepSamples.values[sleepSamples.next++] = 1000000L;

            gameTime = System.nanoTime();
            // Times two nanoTime calls in a row and scales the result by 1.333 to seed the yield
            // samples.
            long time = (int) (-(gameTime - System.nanoTime()) * 1.333d);
            while (yieldSamples.next < yieldSamples.values.length)
                yieldSamples.values[yieldSamples.next++] = time;

            lastFrameNanos = System.nanoTime();
            // The timer thread starts only when os.name begins with "Win". It is a daemon, so it
            // never keeps the process alive.
            if (System.getProperty("os.name").startsWith("Win")) {
                Thread timerAccuracyThread = new Thread(new androidx.emoji2.text.TimerAccuracyRunnable());

                timerAccuracyThread.setName("LWJGL Timer");
                timerAccuracyThread.setDaemon(true);
                timerAccuracyThread.start();
            }
        }

        // wait until the sleep time has elapsed while sleeping in small increments
        try {
            // Sleeps 1 ms at a time while the time left exceeds the sleepSamples value. Each
            // measured sleep is written into the ring slot at next.
            for (long t = System.nanoTime(); lastFrameNanos - t > sleepSamples.average(); t = gameTime) {
                Thread.sleep(1L);
                gameTime = System.nanoTime();
                sleepSamples.values[sleepSamples.next++ % sleepSamples.values.length] = gameTime - t;
                sleepSamples.next %= sleepSamples.values.length;
            }
            // damp down the sleep samples when they grow too large
            if (sleepSamples.average() > 10000000L) {
                for (int i = 0; i < sleepSamples.values.length; ++i) {
                    sleepSamples.values[i] = (long) (sleepSamples.values[i] * 0.9f);
                }
            }

            // yield until the yield time has elapsed
            for (long t = System.nanoTime(); lastFrameNanos - t > yieldSamples.average(); t = gameTime) {
                Thread.yield();
                gameTime = System.nanoTime();
                yieldSamples.values[yieldSamples.next++ % yieldSamples.values.length] = gameTime - t;
                yieldSamples.next %= yieldSamples.values.length;
            }
        } catch (InterruptedException ignored) {

        }

        // The next deadline is one period after the last. For example, 60 fps adds 16,666,666 ns.
        // A late frame restarts from now instead of catching up in a burst.
        lastFrameNanos = Math.max(1_000_000_000L / framerate + lastFrameNanos, System.nanoTime());
    }
}
