package androidx.core.graphics.drawable;

/**
 * A small stand-in for androidx's IconCompat: only resource icons (type 2).
 */
public final class IconCompat {
    public static final int TYPE_RESOURCE = 2;

    public final int type;
    public final int resId;

    private IconCompat(int type, int resId) {
        this.type = type;
        this.resId = resId;
    }

    /** A resource icon. */
    public static IconCompat createWithResource(int resId) {
        return new IconCompat(TYPE_RESOURCE, resId);
    }

    public int getType() {
        return type;
    }

    public int getResId() {
        return resId;
    }
}
