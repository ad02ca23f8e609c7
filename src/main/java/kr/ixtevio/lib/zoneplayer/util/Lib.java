package kr.ixtevio.lib.zoneplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class Lib {

    private static final String TAG = "ZonePlayer";
    private static final String KEY_DEVICE_UUID = "device-uuid";

    public static void toaster(Context context, int resId) {
        toaster(context, resId, Toast.LENGTH_SHORT);
    }

    public static void toaster(Context context, int resId, int duration) {
        if (context == null) return;
        show(context, context.getString(resId), duration);
    }

    public static void toaster(Context context, String message) {
        if (context == null) return;
        show(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * Toasts need the main thread; callers on worker threads (the download service) get theirs
     * posted there.
     */
    private static void show(final Context context, final String message, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, duration).show();
                }
            });
        }
    }

    /**
     * A random id made on first use and kept in the app's preferences, so it stays the same for
     * the life of the install.
     */
    public static synchronized String getDeviceUUID(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String uuid = preferences.getString(KEY_DEVICE_UUID, null);
        if (StringUtil.isBlank(uuid)) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * The admin code for one device: the first 8 hex digits of SHA-256 over the device id and the
     * app's code, upper case.
     */
    public static String getAdminCode(String uuid, String code) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((uuid + ":" + code).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                builder.append(String.format(Locale.US, "%02X", hash[i]));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getModelName() {
        return Build.MODEL;
    }

    public static String getOsName() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Whether the installed version is lower than reqVersion, comparing dotted numbers part by
     * part: 1.1.7 is lower than 1.2 and 1.1.10. A part that is not a number counts as 0.
     */
    public static boolean isLowerReqVersion(Context context, String reqVersion) {
        String[] current = getAppVersionName(context).split("\\.");
        String[] required = reqVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(current.length, required.length); i++) {
            int c = i < current.length ? parseVersionPart(current[i]) : 0;
            int r = i < required.length ? parseVersionPart(required[i]) : 0;
            if (c != r) {
                return c < r;
            }
        }
        return false;
    }

    private static int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * One decimal place: 14.96 gives "15.0".
     */
    public static String formatFloat(float value) {
        return String.format(Locale.US, "%.1f", value);
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
