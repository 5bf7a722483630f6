/*
 * No-op BugtagsAgent that AgentHolder hands out when no agent is set or the real one has not
 * finished starting, so callers can use any method without null checks. Every void method does
 * nothing, and each query returns a fixed value.
 */
package io.bugtags.library.obfuscated;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import io.bugtags.platform.IPlugin;

import javax.microedition.khronos.opengles.GL10;

class NullAgent implements BugtagsAgent {

    /**
     * Package-private, so only this package can create one. AgentHolder keeps a single shared
     * instance and recognises this type with instanceof.
     */
    NullAgent() {
    }

    @Override
    public boolean isStarted() {
        // Returns true so that AgentHolder.getAgent's start-failed branch never fires for this
        // agent; only the not-started message is logged.
        return true;
    }

    @Override
    public void invoke() {

    }

    @Override
    public void sendFeedback(String description) {

    }

    @Override
    public void sendException(Throwable exception) {

    }

    @Override
    public void log(String log) {

    }

    @Override
    public void setUserData(String key, String value) {

    }

    @Override
    public void removeUserData(String key) {

    }

    @Override
    public void removeAllUserData() {

    }

    @Override
    public void setTrackingConsoleLog(boolean track) {

    }

    @Override
    public void setTrackingCrashes(boolean track) {

    }

    @Override
    public void setTrackingUserSteps(boolean track) {

    }

    @Override
    public void setInvocationEvent(int invocationEvent) {

    }

    @Override
    public int currentInvocationEvent() {
        // Returns 0, the lowest event that the real agent's constructor accepts.
        return 0;
    }

    @Override
    public void setIssueCreateCallback(TaskCallback callback) {

    }

    @Override
    public void setIssueSentCallback(TaskCallback callback) {

    }

    @Override
    public void setUploadDataOnlyViaWiFi(boolean uploadDataOnlyViaWiFi) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onResume(Fragment fragment) {

    }

    @Override
    public void onPause(Fragment fragment) {

    }

    @Override
    public void onDispatchTouchEvent(Activity activity, MotionEvent event) {

    }

    @Override
    public void onDrawFrame(GL10 gl) {

    }

    @Override
    public boolean canStart() {
        // Returns false, as do isNetworkReady and registerPlugin, so callers treat the SDK as
        // unable to act. isEnableUserSignIn, by contrast, returns true.
        return false;
    }

    @Override
    public boolean isEnableUserSignIn() {
        return true;
    }

    @Override
    public boolean isNetworkReady() {
        return false;
    }

    @Override
    public void retryUpload() {

    }

    @Override
    public void trackView(View view) {

    }

    @Override
    public void addIssueListener(Issue issue) {

    }

    @Override
    public void createIssue(IssueCallback callback) {

    }

    @Override
    public void clearAllData() {

    }

    @Override
    public void startLocationTracking() {

    }

    @Override
    public void requestConfig(Callbacks.Success<JsonObject> successBlock, Callbacks.Failure failureBlock) {

    }

    @Override
    public void fetchConfig() {

    }

    @Override
    public void syncData() {

    }

    @Override
    public boolean registerPlugin(IPlugin plugin) {
        return false;
    }

    @Override
    public void unregisterPlugin(IPlugin plugin) {

    }
}
