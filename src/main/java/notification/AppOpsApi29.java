/*
 * Static wrappers over Context and AppOpsManager: one fetches the manager by class, one checks an
 * op for a uid and package without throwing, one gives the package name used for op checks.
 */
package notification;

import android.app.AppOpsManager;
import android.content.Context;

/** The AppOpsManager calls made on API 29 and later. */
public final class AppOpsApi29 {
    public static AppOpsManager getAppOpsManager(Context context) {
        return context.getSystemService(AppOpsManager.class);
    }

    @SuppressWarnings("deprecation")
    public static int checkOpNoThrow(AppOpsManager appOps, String op, int uid, String packageName) {
        return appOps.checkOpNoThrow(op, uid, packageName);
    }

    public static String getOpPackageName(Context context) {
        return context.getOpPackageName();
    }
}
