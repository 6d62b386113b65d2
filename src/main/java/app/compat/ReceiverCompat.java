/*
 * Registers a runtime broadcast receiver and adapts its flags to the running API level. A
 * not-exported receiver with no broadcast permission is registered under the package-scoped
 * permission, but only after a check that this app holds it and, where the permission maps to an
 * app op, that the op is allowed; if either fails, it throws. startForegroundService passes
 * straight through to the Context.
 */
package app.compat;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;

import java.util.Objects;

import notification.AppOpsApi29;
import notification.AppOpsCompat;
import text.Strings;

public abstract class ReceiverCompat {

    /**
     * The flags are Context.RECEIVER_* bits. The result is whatever Context.registerReceiver
     * returns, which is the first sticky intent that matches the filter, or null.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        // Without a broadcast permission, a not-exported receiver is protected by
        // "<package>.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION" instead, so only holders of it can
        // deliver broadcasts to it.
        if ((flags & Context.RECEIVER_NOT_EXPORTED) != 0 && broadcastPermission == null) {
            String permission = context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
            int pid = android.os.Process.myPid();
            int uid = android.os.Process.myUid();
            String packageName = context.getPackageName();
            // The check uses this process's own pid and uid, so it asks whether this app holds the
            // permission, not whether a sender does.
            int checkPermission = context.checkPermission(permission, pid, uid);
            // 0 = granted, -1 = permission denied, -2 = app op denied
            int checkResult = -1;
            // Leaving this labelled block early, or skipping it because the permission is denied,
            // keeps checkResult at -1, and that leads to the exception below.
            check: {
                if (checkPermission != PackageManager.PERMISSION_DENIED) {
                    String op = AppOpsCompat.permissionToOp(permission);
                    if (op != null) {
                        // With no package name, the check falls back to the first package that
                        // shares the uid; if there is none, checkResult stays -1.
                        if (packageName == null) {
                            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
                            if (packagesForUid == null || packagesForUid.length <= 0) {
                                break check;
                            }
                            packageName = packagesForUid[0];
                        }
                        int myUid = android.os.Process.myUid();
                        String myPackageName = context.getPackageName();
                        int opMode;
                        // On API 29 and later, the op must be MODE_ALLOWED twice: for the Binder
                        // calling uid with this package, and then for this uid with the context's
                        // op package name.
                        if (myUid == uid && Objects.equals(myPackageName, packageName)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                AppOpsManager appOpsManager = AppOpsApi29.getAppOpsManager(context);
                                opMode = AppOpsApi29.checkOpNoThrow(appOpsManager, op, Binder.getCallingUid(), packageName);
                                if (opMode == AppOpsManager.MODE_ALLOWED) {
                                    opMode = AppOpsApi29.checkOpNoThrow(appOpsManager, op, uid, AppOpsApi29.getOpPackageName(context));
                                }
                            } else {
                                opMode = AppOpsCompat.checkOpNoThrow(AppOpsCompat.getSystemService(context, AppOpsManager.class), op, packageName);
                            }
                        } else {
                            opMode = AppOpsCompat.checkOpNoThrow(AppOpsCompat.getSystemService(context, AppOpsManager.class), op, packageName);
                        }
                        // Every mode other than MODE_ALLOWED, including ignored, errored and
                        // default, counts as an app-op denial.
                        if (opMode != AppOpsManager.MODE_ALLOWED) {
                            checkResult = -2;
                        } else {
                            checkResult = 0;
                        }
                    } else {
                        // A permission with no matching app op passes on the permission grant
                        // alone.
                        checkResult = 0;
                    }
                }
            }
            if (checkResult != 0) {
                throw new RuntimeException(Strings.concat("Permission ", permission,
                        " is required by your application to receive broadcasts, please add it to your manifest"));
            }
            // This overload takes no flags, so the flags are not passed on this path.
            return context.registerReceiver(receiver, filter, permission, scheduler);
        }
        // API 33 and later take every flag; earlier ones only RECEIVER_VISIBLE_TO_INSTANT_APPS.
        return context.registerReceiver(receiver, filter, broadcastPermission, scheduler,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? flags : flags & Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
    }

    /**
     * Calls Context.startForegroundService with no version check; that method exists only from API
     * 26.
     */
    public static ComponentName startForegroundService(Context context, Intent service) {
        return context.startForegroundService(service);
    }
}
