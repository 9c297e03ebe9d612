package common;

import android.content.Context;
import android.content.SharedPreferences;

/** What the SDK keeps between runs, in the app's SharedPreferences. */
public class UserPrefs {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sdk_user", Context.MODE_PRIVATE);
    }

    public static String getDeviceId(Context context) {
        return prefs(context).getString("device_id", "");
    }

    public static void saveDeviceId(Context context, String deviceId) {
        prefs(context).edit().putString("device_id", deviceId).apply();
    }

    public static String getAccessToken(Context context) {
        return prefs(context).getString("access_token", "");
    }

    public static void saveAccessToken(Context context, String accessToken) {
        prefs(context).edit().putString("access_token", accessToken).apply();
    }

    public static String getUserName(Context context) {
        return prefs(context).getString("user_name", "");
    }

    public static void saveUserName(Context context, String userName) {
        prefs(context).edit().putString("user_name", userName).apply();
    }

    public static void saveGuest(Context context, boolean guest) {
        prefs(context).edit().putBoolean("guest", guest).apply();
    }

    public static String getSavedPrimary(Context context) {
        return prefs(context).getString("saved_primary", "");
    }

    public static String getSavedSecondary(Context context) {
        return prefs(context).getString("saved_secondary", "");
    }
}
