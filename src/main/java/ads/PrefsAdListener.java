/*
 * Handles a failed ad load: logs the error's code and message when an error is given, then asks
 * prefs to load ads again if consent still allows requesting ads.
 */
package ads;

import adsdk.SdkError;

import android.util.Log;

import org.androidworks.livewallpaper.reaper.Prefs;

public final class PrefsAdListener {
    public final Prefs prefs;

    public PrefsAdListener(Prefs prefs) {
        this.prefs = prefs;
    }

    public final void onAdLoadFailed(SdkError error) {
        Prefs prefs = this.prefs;
        if (error != null) {
            Log.w("PrefsWithAds", error.errorCode + ": " + error.message);
        }
        if (prefs.consent.canRequestAds()) {
            prefs.loadAds();
        }
    }
}
