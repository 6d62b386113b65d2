package app.gl;

import com.google.android.gms.internal.ads.Xt;

/**
 * All state is static, so every caller shares one frame deadline and one set of samples.
 */
public abstract class FrameTimer {
    public static boolean initialized = false;
    public static final Xt sleepSamples = new Xt(1);
    public static final Xt yieldSamples = new Xt(1);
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
            while (sleepSamples.b < sleepSamples.a.length)
                sleepSamples.a[sleepSamples.b++] = 1000000L;

            gameTime = System.nanoTime();
            // Times two nanoTime calls in a row and scales the result by 1.333 to seed the yield
            // samples.
            long time = (int) (-(gameTime - System.nanoTime()) * 1.333d);
            while (yieldSamples.b < yieldSamples.a.length)
                yieldSamples.a[yieldSamples.b++] = time;

            lastFrameNanos = System.nanoTime();
            // The timer thread starts only when os.name begins with "Win". It is a daemon, so it
            // never keeps the process alive.
            if (System.getProperty("os.name").startsWith("Win")) {
                Thread timerAccuracyThread = new Thread(new androidx.emoji2.text.n_2(1));

                timerAccuracyThread.setName("LWJGL Timer");
                timerAccuracyThread.setDaemon(true);
                timerAccuracyThread.start();
            }
        }

        // wait until the sleep time has elapsed while sleeping in small increments
        try {
            // Sleeps 1 ms at a time while the time left exceeds the sleepSamples value. Each
            // measured sleep is written into the ring slot at b.
            for (long t = System.nanoTime(); lastFrameNanos - t > sleepSamples.a(); t = gameTime) {
                Thread.sleep(1L);
                gameTime = System.nanoTime();
                sleepSamples.a[sleepSamples.b++ % sleepSamples.a.length] = gameTime - t;
                sleepSamples.b %= sleepSamples.a.length;
            }
            // damp down the sleep samples when they grow too large
            if (sleepSamples.a() > 10000000L) {
                for (int i = 0; i < sleepSamples.a.length; ++i) {
                    sleepSamples.a[i] = (long) (sleepSamples.a[i] * 0.9f);
                }
            }

            // yield until the yield time has elapsed
            for (long t = System.nanoTime(); lastFrameNanos - t > yieldSamples.a(); t = gameTime) {
                Thread.yield();
                gameTime = System.nanoTime();
                yieldSamples.a[yieldSamples.b++ % yieldSamples.a.length] = gameTime - t;
                yieldSamples.b %= yieldSamples.a.length;
            }
        } catch (InterruptedException ignored) {

        }

        // The next deadline is one period after the last. For example, 60 fps adds 16,666,666 ns.
        // A late frame restarts from now instead of catching up in a burst.
        lastFrameNanos = Math.max(1_000_000_000L / framerate + lastFrameNanos, System.nanoTime());
    }
}
