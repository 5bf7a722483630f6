/*
 * A read-only view of the host's options. BugtagsOptions implements it, and DeviceInfo copies its
 * six flags into each issue.
 */
package io.bugtags.library.obfuscated;

/**
 * The host's options as the agent reads them.
 */
public interface AgentOptions {
    boolean isTrackingConsoleLog();

    boolean isTrackingCrashLog();

    boolean isTrackingUserSteps();

    boolean isTrackingLocation();

    boolean isCrashWithScreenshot();

    boolean isUploadDataOnlyViaWiFi();

    Runnable getStartCallback();
}
