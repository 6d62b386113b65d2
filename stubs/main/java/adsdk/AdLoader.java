// Stand-in for the ad SDK (no ad service here): every load fails with no fill (code 3), delivered
// on the main looper.
package adsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public final class AdLoader {
    public static void load(Context context, Consumer<SdkError> onFailed) {
        new Handler(Looper.getMainLooper()).post(() -> onFailed.accept(new SdkError(3, "No ad service available")));
    }
}
