/*
 * Shared interpolators plus helpers for blending and remapping values; the range mapping clamps at
 * both ends and blends through lerp.
 */
package app.interpolation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import app.anim.CurveInterpolator;
import app.math.MathUtils;

public abstract class InterpolationUtils {
    public static final LinearInterpolator linearInterpolator;
    public static final CurveInterpolator easeInInterpolator;
    public static final CurveInterpolator easeOutInterpolator;
    public static final CurveInterpolator easeNoneInterpolator;

    static {
        linearInterpolator = new LinearInterpolator();
        easeInInterpolator = new CurveInterpolator(1);
        easeNoneInterpolator = new CurveInterpolator(0);
        easeOutInterpolator = new CurveInterpolator(2);
        new DecelerateInterpolator();
    }

    public static float lerp(float min, float max, float t) {
        return MathUtils.addScaledDifference(max, min, t, min);
    }

    public static float mapRangeClamped(float newMin, float newMax, float oldMin, float oldMax, float val) {
        // Clamping first means that oldMin equal to oldMax never reaches the division; mapping
        // range 2..4 onto 0..10, val 3 passes t 0.5 to lerp.
        if (val <= oldMin) return newMin;
        if (val >= oldMax) return newMax;
        return lerp(newMin, newMax, (val - oldMin) / (oldMax - oldMin));
    }

    public static int lerpRounded(float t, int min, int max) {
        // Example: min 2, max 10 and t 0.3 give 8 times 0.3, which rounds to 2, so the result is
        // 4.
        return min + Math.round((max - min) * t);
    }
}
