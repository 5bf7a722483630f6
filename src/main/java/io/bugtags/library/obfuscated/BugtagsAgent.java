/*
 * Contract that every caller uses to reach the SDK. AgentHolder returns either the working
 * BugtagsAgentImpl or the no-op NullAgent behind this type. Its methods cover feedback and
 * exception reports, logs and user data, tracking switches, activity, fragment and touch hooks,
 * network and config requests, and plugins.
 */
package io.bugtags.library.obfuscated;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import io.bugtags.platform.IPlugin;

import javax.microedition.khronos.opengles.GL10;

public interface BugtagsAgent {
    /**
     * AgentHolder.getAgent checks this for a non-null agent and hands out NULL_AGENT instead while
     * it returns false.
     */
    boolean isStarted();

    void invoke();

    void sendFeedback(String description);

    void sendException(Throwable exception);

    void log(String log);

    void setUserData(String key, String value);

    void removeUserData(String key);

    void removeAllUserData();

    void setTrackingConsoleLog(boolean track);

    void setTrackingCrashes(boolean track);

    void setTrackingUserSteps(boolean track);

    void setInvocationEvent(int invocationEvent);

    int currentInvocationEvent();

    void setIssueCreateCallback(TaskCallback callback);

    void setIssueSentCallback(TaskCallback callback);

    void setUploadDataOnlyViaWiFi(boolean uploadDataOnlyViaWiFi);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onResume(Fragment fragment);

    void onPause(Fragment fragment);

    void onDispatchTouchEvent(Activity activity, MotionEvent event);

    void onDrawFrame(GL10 gl);

    boolean canStart();

    boolean isEnableUserSignIn();

    boolean isNetworkReady();

    void retryUpload();

    void trackView(View view);

    void addIssueListener(Issue issue);

    void createIssue(IssueCallback callback);

    void clearAllData();

    void startLocationTracking();

    void requestConfig(Callbacks.Success<JsonObject> successBlock, Callbacks.Failure failureBlock);

    void fetchConfig();

    void syncData();

    boolean registerPlugin(IPlugin plugin);

    void unregisterPlugin(IPlugin plugin);
}
