/*
 * Reacts to system broadcasts for a WallpaperEngine, with the mode fixed at construction. Mode 0
 * copies the current power-save state into the engine's renderer. Any other mode handles the
 * user-present and screen on/off actions, and only screen-on does any work: it queries the
 * keyguard lock state.
 */
package app.gl;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public final class WallpaperEventReceiver extends BroadcastReceiver {
    public final int mode;
    public final WallpaperEngine engine;

    public WallpaperEventReceiver(WallpaperEngine engine, int mode) {
        this.mode = mode;
        this.engine = engine;
    }
    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            default: {
                if (intent.getAction() == Intent.ACTION_USER_PRESENT) {
                    // nothing to do
                }
                else if (intent.getAction() == Intent.ACTION_SCREEN_OFF) {
                    // nothing to do
                }
                else if (intent.getAction() == Intent.ACTION_SCREEN_ON) {
                    KeyguardManager mKeyguardManager = (KeyguardManager) engine.wallpaper.getSystemService(Context.KEYGUARD_SERVICE);
                    mKeyguardManager.isKeyguardLocked();
                }
                break;
            }
            case 0: {
                // The renderer is checked for null because the receiver can fire at any time.
                if (engine.renderer != null) {
                    PowerManager pm = (PowerManager) engine.wallpaper.getSystemService(Context.POWER_SERVICE);
                    engine.renderer.lowPowerMode = pm.isPowerSaveMode();
                }
                break;
            }
        }
    }
}
