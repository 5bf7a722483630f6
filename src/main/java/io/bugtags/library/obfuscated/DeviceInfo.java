/*
 * Holds device facts, the invocation event, the option flags and a location, and writes them as
 * one JSON object. For a live issue, the constructor records the options and collect fills in the
 * facts from the context. For a stored issue, parse rebuilds everything from the JSON that
 * toStream wrote. collect, toStream and parse are synchronized, so a collect on the background
 * thread cannot interleave with a write.
 */
package io.bugtags.library.obfuscated;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Device facts written with each issue and uploaded by DataUploader, with the invocation event and
 * options the agent started with and the last location.
 */
public class DeviceInfo implements JsonWriter.JsonSerializable {
    /**
     * The key order must match the values array in collect. LinkedHashMap keeps this order in the
     * output.
     */
    private static final String[] FACTS =
            {"model", "os_version", "package", "app_version", "screen", "locale", "network"};
    /**
     * Index i pairs with the i-th getter in the constructor's values array, so both lists must
     * change together.
     */
    private static final String[] OPTIONS = {"console_log", "crash_log", "user_steps", "location",
            "crash_with_screenshot", "upload_only_via_wifi"};

    private final Context context;
    /**
     * Starts at latitude and longitude 0. It changes only through getLocation or parse.
     */
    private final Location location = new Location("bugtags");
    private final Map<String, String> facts = new LinkedHashMap<String, String>();
    private final Map<String, Boolean> options = new LinkedHashMap<String, Boolean>();
    private int invocationEvent;

    /**
     * context and options are null for an issue loaded from storage; parse fills it then.
     */
    public DeviceInfo(Context context, int invocationEvent, AgentOptions options) {
        this.context = context;
        this.invocationEvent = invocationEvent;
        // Without options the map stays empty, and the options object is written as {}.
        if (options != null) {
            boolean[] values = {options.isTrackingConsoleLog(), options.isTrackingCrashLog(),
                    options.isTrackingUserSteps(), options.isTrackingLocation(),
                    options.isCrashWithScreenshot(), options.isUploadDataOnlyViaWiFi()};
            for (int i = 0; i < OPTIONS.length; i++) {
                this.options.put(OPTIONS[i], values[i]);
            }
        }
    }

    public Context getContext() {
        return context;
    }

    public Location getLocation() {
        return location;
    }

    public synchronized void collect(Context context) {
        String appVersion = null;
        try {
            // A missing package leaves appVersion null, which is written as an empty string.
            appVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("no package info: ", e);
        }
        // Wi-Fi is checked first, so a device with both kinds of network reports wifi. With no
        // network it reports none.
        String network = NetworkUtils.isWifiConnected(context) ? "wifi"
                : NetworkUtils.isNetworkAvailable(context) ? "mobile" : "none";
        String[] values = {Build.MODEL, Build.VERSION.RELEASE, context.getPackageName(),
                appVersion == null ? "" : appVersion,
                ScreenSize.getScreenWidth() + "x" + ScreenSize.getScreenHeight(),
                Locale.getDefault().toString(), network};
        for (int i = 0; i < FACTS.length; i++) {
            facts.put(FACTS[i], values[i]);
        }
    }

    @Override
    public synchronized void toStream(final JsonWriter stream) throws IOException {
        stream.beginObject();
        for (Map.Entry<String, String> fact : facts.entrySet()) {
            stream.name(fact.getKey()).value(fact.getValue());
        }
        stream.name("invocation_event").value(invocationEvent);
        // The coordinates are always written, and are 0 when never set.
        stream.name("latitude").value(location.getLatitude());
        stream.name("longitude").value(location.getLongitude());
        stream.name("options").beginObject();
        for (Map.Entry<String, Boolean> option : options.entrySet()) {
            stream.name(option.getKey()).value(option.getValue());
        }
        stream.endObject();
        stream.endObject();
    }

    public synchronized void parse(JsonObject jsonData) {
        for (String name : FACTS) {
            // Only facts present in the JSON are replaced; absent keys keep their earlier value.
            if (jsonData.has(name)) {
                facts.put(name, jsonData.optString(name));
            }
        }
        invocationEvent = jsonData.optInt("invocation_event");
        // Missing coordinates become 0.
        location.setLatitude(jsonData.optDouble("latitude", 0));
        location.setLongitude(jsonData.optDouble("longitude", 0));
        JsonObject storedOptions = jsonData.optObject("options");
        for (String name : OPTIONS) {
            if (storedOptions.has(name)) {
                options.put(name, storedOptions.optBoolean(name));
            }
        }
    }
}
