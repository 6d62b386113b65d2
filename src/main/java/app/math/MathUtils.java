package app.math;

public final class MathUtils {
    /** (a - b) * t + c; lerp(min, max, t) is addScaledDifference(max, min, t, min). */
    public static float addScaledDifference(float a, float b, float t, float c) {
        return (a - b) * t + c;
    }
}
