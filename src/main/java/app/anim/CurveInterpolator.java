package app.anim;

import android.view.animation.Interpolator;

/**
 * Kind 0 is linear, 1 eases in (t²), 2 eases out (1 - (1 - t)²).
 */
public final class CurveInterpolator implements Interpolator {
    public final int kind;

    public CurveInterpolator(int kind) {
        this.kind = kind;
    }

    @Override
    public final float getInterpolation(float t) {
        switch (kind) {
            case 1:
                return t * t;
            case 2:
                return 1.0f - (1.0f - t) * (1.0f - t);
            default:
                return t;
        }
    }
}
