/*
 * Talks to the report server on the shared background thread. request fetches the config and
 * passes each field it finds to the listener. uploadAll collects device facts and posts them.
 * start queues both, and the single thread finishes the config request before the upload begins.
 * Every request takes its headers from the same listener.
 */
package io.bugtags.library.obfuscated;

import java.io.IOException;

/**
 * Fetches the config from the report server and applies it, and uploads the device info.
 */
public class DataUploader {

    /**
     * setHeaders is called for every new request. The other methods are called only when the
     * config holds the matching key.
     */
    public interface Listener {
        void setHeaders(HttpRequest request);

        void switchInvocationEvent(int event);

        void setUserIdentifier(String identifier);

        void addEventListener(JsonObject js);
    }

    private final PlatformConfiguration platformConfiguration;
    private final DeviceInfo deviceInfo;
    private final Listener listener;

    public DataUploader(PlatformConfiguration platformConfiguration, DeviceInfo deviceInfo, Listener listener) {
        this.platformConfiguration = platformConfiguration;
        this.deviceInfo = deviceInfo;
        this.listener = listener;
    }

    public void start() {
        request(null, null);
        uploadAll();
    }

    /**
     * Runs in the background; success or failure, either may be null, hears the outcome.
     */
    public void request(final Callbacks.Success<JsonObject> success, final Callbacks.Failure failure) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject config;
                try {
                    // HttpRequest reports a non-2xx status or an unparsable body as IOException,
                    // so this catch covers server errors as well as network failures.
                    config = newRequest("GET", "/config", listener).send(null, null);
                } catch (IOException e) {
                    Logger.warn("request config failed: ", e);
                    if (failure != null) {
                        failure.onFailure(e);
                    }
                    return;
                }
                // Each key is applied only if present. A config of {} changes nothing but still
                // counts as success.
                if (config.has("invocation_event")) {
                    listener.switchInvocationEvent(config.optInt("invocation_event"));
                }
                if (config.has("user_identifier")) {
                    listener.setUserIdentifier(config.optString("user_identifier"));
                }
                if (config.has("listener")) {
                    listener.addEventListener(config.optObject("listener"));
                }
                if (success != null) {
                    success.onSuccess(config);
                }
            }
        });
    }

    public void uploadAll() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Facts are collected again on each upload, so they reflect the network and
                    // screen at that moment.
                    deviceInfo.collect(platformConfiguration.getApplication());
                    newRequest("POST", "/data", listener).sendJson(JsonWriter.toString(deviceInfo));
                } catch (IOException e) {
                    // The only outcome of a failed upload is this log line; nothing is retried.
                    Logger.warn("upload data failed: ", e);
                }
            }
        });
    }

    /**
     * A request to the report server with the headers the listener writes.
     */
    static HttpRequest newRequest(String method, String path, Listener listener) {
        // Only the path is stored here. The server URL is joined to it when send runs.
        HttpRequest request = new HttpRequest(method, path);
        listener.setHeaders(request);
        return request;
    }
}
