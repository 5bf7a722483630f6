/*
 * Holds the settings one agent runs with. The four-argument constructor stores the app, key,
 * invocation event and options, then seeds the tracking and Wi-Fi flags from the options.
 * BugtagsAgentImpl and its modules then read and change the fields at runtime: invocationEvent,
 * three tracking flags, the Wi-Fi flag and both callbacks. trackingLocation and
 * crashWithScreenshot have private setters, so they keep the values taken from the options.
 */
package io.bugtags.library.obfuscated;

import android.app.Application;

public class PlatformConfiguration {
    private AgentOptions options;
    private String appKey;
    private Application application;
    private int invocationEvent;
    /**
     * Both start false. A configuration that never receives setNetworkEnabled(true) makes
     * isNetworkReady and canStart return false.
     */
    private boolean disabled = false;
    private boolean networkEnabled = false;
    private int logLevel;
    private boolean trackingCrashLog;
    private boolean trackingConsoleLog;
    private boolean trackingUserSteps;
    private boolean trackingLocation;
    private boolean crashWithScreenshot;
    private boolean uploadOnlyViaWifi;
    /**
     * Read by the listeners in BugtagsAgentImpl.initModules at the moment an issue is created or
     * sent; null means no callback runs.
     */
    private TaskCallback issueSentCallback;
    private TaskCallback issueCreateCallback;
    /**
     * Set by BugtagsAgentImpl to BugtagsActivity and BugtagsService.
     */
    private Class activityClass;
    private Class serviceClass;

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public String getAppKey() {
        return appKey;
    }

    public int getInvocationEvent() {
        return invocationEvent;
    }

    public void setInvocationEvent(int invocationEvent) {
        this.invocationEvent = invocationEvent;
    }

    public AgentOptions getOptions() {
        return options;
    }

    public Class getActivityClass() {
        return activityClass;
    }

    public void setActivityClass(Class activityClass) {
        this.activityClass = activityClass;
    }

    public void setServiceClass(Class serviceClass) {
        this.serviceClass = serviceClass;
    }

    public Class getServiceClass() {
        return serviceClass;
    }

    /**
     * Leaves options, appKey and application null, and every flag false or zero.
     */
    public PlatformConfiguration() {

    }

    /**
     * options must be non-null, because its flags are read at once.
     */
    public PlatformConfiguration(Application application, String appKey, int invocationEvent, AgentOptions options) {
        this.application = application;
        this.appKey = appKey;
        this.invocationEvent = invocationEvent;
        this.options = options;
        setTrackingConsoleLog(options.isTrackingConsoleLog());
        setTrackingCrashLog(options.isTrackingCrashLog());
        setTrackingUserSteps(options.isTrackingUserSteps());
        setTrackingLocation(options.isTrackingLocation());
        setCrashWithScreenshot(options.isCrashWithScreenshot());
        setUploadDataOnlyViaWiFi(options.isUploadDataOnlyViaWiFi());
    }

    public void setNetworkEnabled(boolean networkEnabled) {
        this.networkEnabled = networkEnabled;
    }

    /**
     * Logs an error on every call while network is off, so code that checks it repeatedly also
     * logs repeatedly.
     */
    public boolean isNetworkEnabled() {
        if (!networkEnabled) Logger.error("Bugtags SDK network is disabled, may be you are using debug sdk!");
        return this.networkEnabled;
    }

    public void setTrackingCrashLog(boolean trackingCrashLog) {
        this.trackingCrashLog = trackingCrashLog;
    }

    public boolean isTrackingCrashLog() {
        return this.trackingCrashLog;
    }

    public void setTrackingConsoleLog(boolean trackingConsoleLog) {
        this.trackingConsoleLog = trackingConsoleLog;
    }

    public boolean isTrackingConsoleLog() {
        return this.trackingConsoleLog;
    }

    public void setTrackingUserSteps(boolean trackingUserSteps) {
        this.trackingUserSteps = trackingUserSteps;
    }

    public boolean isTrackingUserSteps() {
        return this.trackingUserSteps;
    }

    public boolean isTrackingLocation() {
        return trackingLocation;
    }

    /**
     * Private, so only the constructor sets it, from the options.
     */
    private void setTrackingLocation(boolean trackingLocation) {
        this.trackingLocation = trackingLocation;
    }

    public boolean isCrashWithScreenshot() {
        return crashWithScreenshot;
    }

    private void setCrashWithScreenshot(boolean crashWithScreenshot) {
        this.crashWithScreenshot = crashWithScreenshot;
    }

    public void setUploadDataOnlyViaWiFi(boolean uploadDataOnlyViaWiFi) {
        this.uploadOnlyViaWifi = uploadDataOnlyViaWiFi;
    }

    public boolean isUploadOnlyViaWifi() {
        return this.uploadOnlyViaWifi;
    }

    public void setIssueSentCallback(TaskCallback issueSentCallback) {
        this.issueSentCallback = issueSentCallback;
    }

    public TaskCallback getIssueSentCallback() {
        return this.issueSentCallback;
    }

    public void setIssueCreateCallback(TaskCallback issueCreateCallback) {
        this.issueCreateCallback = issueCreateCallback;
    }

    public TaskCallback getIssueCreateCallback() {
        return this.issueCreateCallback;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public Application getApplication() {
        return this.application;
    }

    public boolean isDisabled() {
        return this.disabled;
    }
}
