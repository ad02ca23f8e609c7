/*
 * Reads and writes the player's settings, each stored as a single key in the app's default
 * SharedPreferences. Each setting has a static getter that supplies a fixed default when the key
 * is absent and a setter that stores the new value. Writes go through apply(), so they land in
 * memory at once and reach disk in the background; a get right after a set sees the new value. No
 * instance or cached state is kept, so every call looks the preferences up again from the given
 * Context.
 */
package kr.ixtevio.lib.zoneplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The player's settings, kept in the app's default preferences.
 */
public class ConfigurationManager {

    /**
     * These strings name the stored entries; renaming one leaves values saved under the old key
     * unread, and the getter falls back to its default.
     */
    private static final String KEY_ALLOW_DATA_NETWORK = "allow-data-network";
    private static final String KEY_USE_DOWNLOAD_NOTIFICATION = "use-download-notification";
    private static final String KEY_PLAY_END_ALERT = "play-end-alert";
    private static final String KEY_USE_EXT_SDCARD = "use-ext-sdcard";
    private static final String KEY_DEBUG = "debug";
    private static final String KEY_ALLOW_MIRACAST = "allow-miracast";
    private static final String KEY_ALLOW_CAPTURE = "allow-capture";
    private static final String KEY_ALLOW_RATE_4X = "allow-rate-4x";
    private static final String KEY_ALLOW_NON_DRM_AUTH = "allow-non-drm-auth";
    private static final String KEY_DECODER_MODE = "decoder-mode";
    private static final String KEY_ROTATION = "rotation";
    private static final String KEY_FAST_SEEK_TIME = "fast-seek-time";
    private static final String KEY_IS_ADMIN = "is-admin";

    /** Index of "자동" in array/decoder_option. */
    private static final int DEFAULT_DECODER_MODE = 3;
    /**
     * Default for getFastSeekTime, so a fresh install skips 10 seconds until another value is
     * stored.
     */
    private static final int DEFAULT_FAST_SEEK_TIME = 10;

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static boolean getBoolean(Context context, String key, boolean defValue) {
        // Returns defValue only when the key is absent; a key stored with a non-boolean type makes
        // getBoolean throw ClassCastException.
        return prefs(context).getBoolean(key, defValue);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        // apply() returns without waiting for the disk write and reports no failure, unlike
        // commit().
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getAllowDataNetwork(Context context) {
        // Off until setAllowDataNetwork stores true.
        return getBoolean(context, KEY_ALLOW_DATA_NETWORK, false);
    }

    public static void setAllowDataNetwork(Context context, boolean value) {
        putBoolean(context, KEY_ALLOW_DATA_NETWORK, value);
    }

    public static boolean getUseDownloadNotification(Context context) {
        // One of only two settings here that default to true; the other is getPlayEndAlert.
        return getBoolean(context, KEY_USE_DOWNLOAD_NOTIFICATION, true);
    }

    public static void setUseDownloadNotification(Context context, boolean value) {
        putBoolean(context, KEY_USE_DOWNLOAD_NOTIFICATION, value);
    }

    public static boolean getPlayEndAlert(Context context) {
        return getBoolean(context, KEY_PLAY_END_ALERT, true);
    }

    public static void setPlayEndAlert(Context context, boolean value) {
        putBoolean(context, KEY_PLAY_END_ALERT, value);
    }

    public static boolean getUseExtSDCard(Context context) {
        return getBoolean(context, KEY_USE_EXT_SDCARD, false);
    }

    public static void setUseExtSDCard(Context context, boolean value) {
        putBoolean(context, KEY_USE_EXT_SDCARD, value);
    }

    public static boolean getDebug(Context context) {
        return getBoolean(context, KEY_DEBUG, false);
    }

    public static void setDebug(Context context, boolean value) {
        putBoolean(context, KEY_DEBUG, value);
    }

    public static boolean getAllowMiracast(Context context) {
        return getBoolean(context, KEY_ALLOW_MIRACAST, false);
    }

    public static void setAllowMiracast(Context context, boolean value) {
        putBoolean(context, KEY_ALLOW_MIRACAST, value);
    }

    public static boolean getAllowCapture(Context context) {
        return getBoolean(context, KEY_ALLOW_CAPTURE, false);
    }

    public static void setAllowCapture(Context context, boolean value) {
        putBoolean(context, KEY_ALLOW_CAPTURE, value);
    }

    public static boolean getAllowRate4x(Context context) {
        return getBoolean(context, KEY_ALLOW_RATE_4X, false);
    }

    public static void setAllowRate4x(Context context, boolean value) {
        putBoolean(context, KEY_ALLOW_RATE_4X, value);
    }

    public static boolean getAllowNonDRMAuth(Context context) {
        return getBoolean(context, KEY_ALLOW_NON_DRM_AUTH, false);
    }

    public static void setAllowNonDRMAuth(Context context, boolean value) {
        putBoolean(context, KEY_ALLOW_NON_DRM_AUTH, value);
    }

    /** Index into array/decoder_option. */
    public static int getDecoderMode(Context context) {
        // Nothing here range-checks the stored index: a saved value comes back as is, and an empty
        // store yields 3.
        return prefs(context).getInt(KEY_DECODER_MODE, DEFAULT_DECODER_MODE);
    }

    /**
     * Stores value as given, without checking it against the size of the option array.
     */
    public static void setDecoderMode(Context context, int value) {
        putInt(context, KEY_DECODER_MODE, value);
    }

    /** Index into array/rotation_option. */
    public static int getRotation(Context context) {
        // Index 0 is the default when nothing has been stored.
        return prefs(context).getInt(KEY_ROTATION, 0);
    }

    public static void setRotation(Context context, int value) {
        putInt(context, KEY_ROTATION, value);
    }

    /** Seconds that one skip moves the player. */
    public static int getFastSeekTime(Context context) {
        return prefs(context).getInt(KEY_FAST_SEEK_TIME, DEFAULT_FAST_SEEK_TIME);
    }

    public static void setFastSeekTime(Context context, int value) {
        putInt(context, KEY_FAST_SEEK_TIME, value);
    }

    public static boolean getIsAdmin(Context context) {
        // False unless setIsAdmin has stored true.
        return getBoolean(context, KEY_IS_ADMIN, false);
    }

    public static void setIsAdmin(Context context, boolean value) {
        putBoolean(context, KEY_IS_ADMIN, value);
    }
}
