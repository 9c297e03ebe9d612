/*
 * Reports whether the app may post notifications and opens the system screen where the user can
 * change that. Both methods read the shared UnityActivity.appContext, so it must be set before
 * either one is called. On older releases the check falls back to AppOpsManager through
 * reflection.
 */
package com.velnolix.notification;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.Settings;

import com.velnolix.new_sg_main.UnityActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PermissionUtils {

    public static boolean areNotificationsEnabled() {
        Context context = UnityActivity.appContext;
        // From API 24, NotificationManager answers directly, with no reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
        } else {
            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            Class appOpsClass;
            try {
                // checkOpNoThrow and OP_POST_NOTIFICATION are not public on these releases, so
                // they are looked up by name.
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                // The field is static, so Field.get ignores its argument and returns the constant
                // op code.
                int value = (Integer) opPostNotificationValue.get(Integer.class);

                // Only MODE_ALLOWED counts as enabled; any other mode returns false.
                return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
            } catch (NoSuchMethodException | NoSuchFieldException | InvocationTargetException
                    | IllegalAccessException | RuntimeException | ClassNotFoundException e) {
                // If any reflection step fails, the method reports notifications as enabled
                // instead of blocking the caller.
                return true;
            }
        }
    }


    public static void openNotificationsSetting() {
        Context context = UnityActivity.appContext;
        try {
            Intent intent = new Intent();
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                context.startActivity(intent);

            } else {
                // Before API 26 the same action is sent, but the settings screen reads the package
                // and uid from the extras "app_package" and "app_uid" instead of
                // EXTRA_APP_PACKAGE.
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // A failure to open settings is only logged; callers get no signal.
            e.printStackTrace();
            System.out.println(" cxx   pushPermission 有问题");
        }

    }

}
