/*
 * A fluent builder for host options. Each setter stores one flag and returns this so that calls
 * chain, and the getters give the values to the agent through AgentOptions. Network tracking and
 * user sign-in are not in that interface. They reach the agent only through the static form
 * methods, which build AgentConfiguration and UiConfiguration. The flags are copied at those
 * calls, so a setter called later does not change configurations already formed.
 */
package io.bugtags.library;

import io.bugtags.agent.AgentConfiguration;
import io.bugtags.library.obfuscated.AgentOptions;
import io.bugtags.library.obfuscated.UiConfiguration;

/**
 * The host's options. Crashes, console log, user steps and network are tracked by default;
 * location, crash screenshots, Wi-Fi only uploads and async start are off; user sign-in is on.
 */
public class BugtagsOptions implements AgentOptions {
    private boolean trackingConsoleLog = true;
    private boolean trackingCrashLog = true;
    private boolean trackingUserSteps = true;
    /**
     * Read only by formAgentConfiguration, and so it decides whether Agent installs the network
     * log.
     */
    private boolean trackingNetwork = true;
    private boolean trackingLocation = false;
    private boolean crashWithScreenshot = false;
    private boolean uploadDataOnlyViaWiFi = false;
    private boolean startAsync = false;
    /**
     * Read only by formUiConfiguration.
     */
    private boolean enableUserSignIn = true;
    private Runnable startCallback;

    public BugtagsOptions setTrackingConsoleLog(boolean trackingConsoleLog) {
        this.trackingConsoleLog = trackingConsoleLog;
        return this;
    }

    public BugtagsOptions setTrackingCrashLog(boolean trackingCrashLog) {
        this.trackingCrashLog = trackingCrashLog;
        return this;
    }

    public BugtagsOptions setTrackingUserSteps(boolean trackingUserSteps) {
        this.trackingUserSteps = trackingUserSteps;
        return this;
    }

    public BugtagsOptions setTrackingNetwork(boolean trackingNetwork) {
        this.trackingNetwork = trackingNetwork;
        return this;
    }

    public BugtagsOptions setTrackingLocation(boolean trackingLocation) {
        this.trackingLocation = trackingLocation;
        return this;
    }

    public BugtagsOptions setCrashWithScreenshot(boolean crashWithScreenshot) {
        this.crashWithScreenshot = crashWithScreenshot;
        return this;
    }

    public BugtagsOptions setUploadDataOnlyViaWiFi(boolean uploadDataOnlyViaWiFi) {
        this.uploadDataOnlyViaWiFi = uploadDataOnlyViaWiFi;
        return this;
    }

    public BugtagsOptions setStartAsync(boolean startAsync) {
        this.startAsync = startAsync;
        return this;
    }

    public BugtagsOptions setEnableUserSignIn(boolean enableUserSignIn) {
        this.enableUserSignIn = enableUserSignIn;
        return this;
    }

    /**
     * Runs on the thread that called init once the agent has started.
     */
    public BugtagsOptions setStartCallback(Runnable startCallback) {
        this.startCallback = startCallback;
        return this;
    }

    /**
     * The six is-getters of AgentOptions are the flags DeviceInfo records with each issue under
     * its options keys.
     */
    @Override
    public boolean isTrackingConsoleLog() {
        return trackingConsoleLog;
    }

    @Override
    public boolean isTrackingCrashLog() {
        return trackingCrashLog;
    }

    @Override
    public boolean isTrackingUserSteps() {
        return trackingUserSteps;
    }

    @Override
    public boolean isTrackingLocation() {
        return trackingLocation;
    }

    @Override
    public boolean isCrashWithScreenshot() {
        return crashWithScreenshot;
    }

    @Override
    public boolean isUploadDataOnlyViaWiFi() {
        return uploadDataOnlyViaWiFi;
    }

    @Override
    public Runnable getStartCallback() {
        return startCallback;
    }

    /**
     * Not part of AgentOptions, so it has to be read from this class directly.
     */
    public boolean isStartAsync() {
        return startAsync;
    }

    /**
     * Static, taking the options as a parameter. It reads the private field, which is the only way
     * the network flag leaves this class.
     */
    public static AgentConfiguration formAgentConfiguration(BugtagsOptions options) {
        return new AgentConfiguration(options.trackingNetwork);
    }

    public static UiConfiguration formUiConfiguration(BugtagsOptions options) {
        return new UiConfiguration(options.enableUserSignIn);
    }
}
