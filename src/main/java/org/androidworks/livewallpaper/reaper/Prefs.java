/*
 * Settings activity that shows a live preview view above a preference list, both working on the
 * private preferences named after the package. onCreate sets that file name before inflating the
 * preferences, places the preview in the layout's frame, and loads ads only when consent allows
 * it. Pause and resume are passed on to the preview so it follows the activity.
 */
package org.androidworks.livewallpaper.reaper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.FrameLayout;

import adsdk.AdLoader;
import adsdk.Consent;
import ads.PrefsAdListener;
import engine.PreferenceEngine;

/**
 * The settings screen: a live preview above the preference list, both on the package-named
 * private preferences.
 */
@SuppressWarnings("deprecation")
public class Prefs extends PreferenceActivity {
    public Consent consent;
    public PreferenceEngine preview;

    public static int getColorMode(SharedPreferences prefs) {
        // The mode is stored as a string and parsed to int; the default is mode 1, and a
        // non-numeric value throws NumberFormatException.
        return Integer.parseInt(prefs.getString("color_mode", "1"));
    }

    public static int getCameraMode(SharedPreferences prefs) {
        return Integer.parseInt(prefs.getString("camera_mode", "2"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource so the preference screen reads and writes
        // the package-named file, not the default one.
        getPreferenceManager().setSharedPreferencesName(getPackageName());
        setContentView(R.layout.prefs);
        // PreferenceEngine has no (Context, AttributeSet) constructor, so it is added here, not
        // inflated.
        preview = new PreferenceEngine(this);
        FrameLayout frame = findViewById(R.id.preview_frame);
        frame.addView(preview);
        addPreferencesFromResource(R.xml.preferences);

        consent = Consent.get(this);
        if (consent.canRequestAds()) {
            loadAds();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        preview.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        preview.onResume();
    }

    public void loadAds() {
        AdLoader.load(this, new PrefsAdListener(this)::onAdLoadFailed);
    }
}
