package app.compat;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;

import java.util.Objects;

import notification.AppOpsApi29;
import notification.AppOpsCompat;
import text.Strings;

/**
 * Registers dynamic receivers; a not-exported request with no permission is turned into one
 * guarded by the app's own permission.
 */
public abstract class ReceiverCompat {

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        // Flag 4 is RECEIVER_NOT_EXPORTED. Without a broadcast permission, the receiver is
        // protected by "<package>.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION" instead, so only
        // holders of it can deliver broadcasts to it.
        if ((flags & 4) != 0 && broadcastPermission == null) {
            String str = context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
            int iMyPid = android.os.Process.myPid();
            int iMyUid = android.os.Process.myUid();
            String packageName = context.getPackageName();
            int checkPermission = context.checkPermission(str, iMyPid, iMyUid);
            // 0 = granted, -1 = permission denied, -2 = app op denied
            int checkResult = -1;
            // checkResult stays -1 when the permission is denied or no package exists for the uid,
            // so either case throws below.
            check: {
                if (checkPermission != -1) {
                    String strPermissionToOp = AppOpsCompat.permissionToOp(str);
                    if (strPermissionToOp != null) {
                        if (packageName == null) {
                            String[] packagesForUid = context.getPackageManager().getPackagesForUid(iMyUid);
                            if (packagesForUid == null || packagesForUid.length <= 0) {
                                break check;
                            }
                            packageName = packagesForUid[0];
                        }
                        int iMyUid2 = android.os.Process.myUid();
                        String packageName2 = context.getPackageName();
                        int iCheckOp;
                        // For this process's own uid and package on API 29+, both the calling uid
                        // and this process's op package must pass the app op.
                        if (iMyUid2 == iMyUid && Objects.equals(packageName2, packageName)) {
                            if (Build.VERSION.SDK_INT >= 29) {
                                AppOpsManager appOpsManager = AppOpsApi29.getAppOpsManager(context);
                                iCheckOp = AppOpsApi29.checkOpNoThrow(appOpsManager, strPermissionToOp, Binder.getCallingUid(), packageName);
                                if (iCheckOp == 0) {
                                    iCheckOp = AppOpsApi29.checkOpNoThrow(appOpsManager, strPermissionToOp, iMyUid, AppOpsApi29.getOpPackageName(context));
                                }
                            } else {
                                iCheckOp = AppOpsCompat.checkOpNoThrow(AppOpsCompat.getSystemService(context, AppOpsManager.class), strPermissionToOp, packageName);
                            }
                        } else {
                            iCheckOp = AppOpsCompat.checkOpNoThrow(AppOpsCompat.getSystemService(context, AppOpsManager.class), strPermissionToOp, packageName);
                        }
                        if (iCheckOp != 0) {
                            checkResult = -2;
                        } else {
                            checkResult = 0;
                        }
                    } else {
                        // A permission with no app op counts as granted once checkPermission has
                        // passed.
                        checkResult = 0;
                    }
                }
            }
            if (checkResult != 0) {
                throw new RuntimeException(Strings.concat("Permission ", str,
                        " is required by your application to receive broadcasts, please add it to your manifest"));
            }
            // Registered with the derived permission; no flags are forwarded on this path.
            return context.registerReceiver(receiver, filter, str, scheduler);
        }
        // API 33 and later take every flag (exported 2, not exported 4); earlier ones only bit 1.
        return context.registerReceiver(receiver, filter, broadcastPermission, scheduler, Build.VERSION.SDK_INT >= 33 ? flags : flags & 1);
    }

    public static ComponentName startForegroundService(Context context, Intent service) {
        return context.startForegroundService(service);
    }
}
