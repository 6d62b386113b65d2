// Stand-in for the ad SDK (no ad service here): the user's consent, which is "no consent" unless
// a test grants it.
package adsdk;

import android.content.Context;

public final class Consent {
    private static boolean granted;

    public static Consent get(Context context) {
        return new Consent();
    }

    public boolean canRequestAds() {
        return granted;
    }

    /** Only tests call this. */
    public static void grantForTest(boolean granted) {
        Consent.granted = granted;
    }
}
