package math;

public final class MathHelper {

    /** GLSL's smoothstep: 0 at or below e0, 1 at or above e1, a smooth curve between. */
    public static float smoothstep(float e0, float e1, float x) {
        float t = Math.min(Math.max((x - e0) / (e1 - e0), 0.0f), 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }
}
