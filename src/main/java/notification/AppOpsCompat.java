/*
 * Static wrappers that map a permission to its app-op name, fetch a system service by class and
 * note an op for a package.
 */
package notification;

import android.app.AppOpsManager;
import android.content.Context;

public final class AppOpsCompat {
    public static String permissionToOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    public static <T> T getSystemService(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }

    @SuppressWarnings("deprecation")
    public static int checkOpNoThrow(AppOpsManager appOps, String op, String packageName) {
        // The op's mode comes back as an int instead of an exception.
        return appOps.noteProxyOpNoThrow(op, packageName);
    }
}
