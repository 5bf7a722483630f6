/*
 * Static holder filled by init. getUuid and getAccessToken read SharedPreferences, so they need
 * init to have run first; the other values are plain static fields. The token is new on each init,
 * while the uuid is created once and then kept in the private preferences file across restarts.
 */
package io.bugtags.library.obfuscated;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

/**
 * What each request says of this install and start: app key, SDK version, ids and language. The
 * package name goes with the device info instead.
 */
public class Session {
    private static final int OS_TYPE_ANDROID = 1;
    private static SharedPreferences preferences;
    private static String appKey;
    private static String sdkVersion;
    private static String token;
    private static ServerEnvironment serverEnvironment;

    public static void init(Context context, String appKey, String packageName,
                            ServerEnvironment serverEnvironment, String sdkVersion) {
        Session.preferences = context.getSharedPreferences("bugtags_session", Context.MODE_PRIVATE);
        Session.appKey = appKey;
        Session.serverEnvironment = serverEnvironment;
        Session.sdkVersion = sdkVersion;
        // A new random value on every init, so it identifies this run of the process, not the
        // install.
        Session.token = UUID.randomUUID().toString();
        // Written only when missing, so later inits keep the same id; apply saves asynchronously,
        // but the in-memory preferences already hold the value for getUuid.
        if (!preferences.contains("uuid")) {
            preferences.edit().putString("uuid", UUID.randomUUID().toString()).apply();
        }
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    public static String getToken() {
        return token;
    }

    public static String getUuid() {
        return preferences.getString("uuid", "");
    }

    /**
     * Empty until a sign-in stores one.
     */
    public static String getAccessToken() {
        return preferences.getString("access_token", "");
    }

    /**
     * Always 1, the value this class uses for Android.
     */
    public static int getOsType() {
        return OS_TYPE_ANDROID;
    }

    public static String getLang() {
        // Read on each call, so a locale change shows up in the next request; it gives only the
        // language code, without the region.
        return Locale.getDefault().getLanguage();
    }

    public static ServerEnvironment getServerEnvironment() {
        return serverEnvironment;
    }
}
