/*
 * Builds and runs the SDK's working agent. The private constructor validates the invocation event
 * and fills a PlatformConfiguration; init publishes the instance through AgentHolder and then
 * calls start, either inline or on a background executor. start wires the step and log recorders,
 * issue storage, sender and manager, UI controller and location reporter, then starts uploading.
 * Most public methods forward to one of those modules or flip a flag in platformConfiguration,
 * which all the modules share. The class also acts as crash handler, log collector, header writer
 * and listener for modules it creates, and those hooks are registered only during start.
 */
package io.bugtags.library.obfuscated;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import io.bugtags.agent.Agent;
import io.bugtags.agent.AgentConfiguration;
import io.bugtags.agent.network.TransactionQueue;
import io.bugtags.library.BugtagsActivity;
import io.bugtags.library.BugtagsOptions;
import io.bugtags.library.BugtagsService;
import io.bugtags.platform.IPlugin;
import io.bugtags.platform.nat.NativeAppKeySign;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

public class BugtagsAgentImpl implements ActivityMonitor.Listener, BugtagsAgent, DataUploader.Listener, LocationReporter.Listener, LogCollector, CrashListener {
    private Agent agent;
    private AgentConfiguration agentConfiguration;
    private UiController uiController;
    private UiConfiguration uiConfiguration;
    /**
     * Static, so every instance shares it; it becomes true only after start returns. While it is
     * false, AgentHolder.getAgent hands out NULL_AGENT, so in async mode callers see the null
     * agent until the background start finishes.
     */
    private static volatile boolean started = false;
    private LifecycleStarter lifecycleStarter;
    private UserData userDataStore;
    private PlatformConfiguration platformConfiguration;
    /**
     * Public and mutable, but read only once, when initEnvironment initialises Session, so a
     * replacement must be assigned before start runs to have any effect.
     */
    public static ServerEnvironment serverEnvironment = new ServerEnvironment("https://api.bugtags.io", "online");
    private ViewTracking touchTracker;
    private UserStepRecorder userStepTracker;
    private ConsoleLogSource consoleLogger;
    private TransactionQueue transactionQueue;
    private ConsoleLogBuffer consoleLogBuffer;
    private IssueStorage issueStorage;
    private Handler handler;
    private IssueSender issueSender;
    private IssueManager issueReporter;
    private DeviceInfo deviceInfo;
    private LocationReporter locationReporter;
    private DataUploader dataUploader;
    private PluginManager pluginManager;

    /**
     * Builds only the configuration, UI controller and plugin manager; modules that need Session
     * and SdkCore are created later in start. Network is switched on here because canStart,
     * isNetworkReady and every resend check return false while it is off.
     */
    private BugtagsAgentImpl(Application application,
                             String apiKey,
                             int invocationEvent,
                             BugtagsOptions options) {

        // Only 0, 1 or 2 are accepted; for example 3 or -1 throws before any state is created.
        if (invocationEvent < 0
                || invocationEvent > 2) {
            throw new RuntimeException("event will be one of " +
                    "BTGInvocationEventNone, " +
                    "BTGInvocationEventShake, " +
                    "BTGInvocationEventBubble");
        }

        // These checks run only when Java assertions are enabled; otherwise a null passes straight
        // into PlatformConfiguration.
        assert application != null;
        assert apiKey != null;

        this.platformConfiguration = new PlatformConfiguration(application, apiKey, invocationEvent, options);
        this.platformConfiguration.setNetworkEnabled(true);
        this.platformConfiguration.setLogLevel(3);
        this.platformConfiguration.setActivityClass(BugtagsActivity.class);
        this.platformConfiguration.setServiceClass(BugtagsService.class);

        Logger.setLogLevel(this.platformConfiguration.getLogLevel());

        // Bound to the looper of the thread that calls init. The start callback is posted here, so
        // it runs on that thread even when start itself runs in the background.
        this.handler = new Handler(Looper.myLooper());
        this.lifecycleStarter = new LifecycleStarter();
        this.lifecycleStarter.onStart(this.platformConfiguration);

        this.agentConfiguration = BugtagsOptions.formAgentConfiguration(options);
        this.agent = new Agent(this.agentConfiguration);
        this.agent.onStart(this.platformConfiguration);

        this.uiConfiguration = BugtagsOptions.formUiConfiguration(options);
        this.uiController = new UiController(this.uiConfiguration);

        this.pluginManager = new PluginManager();
        this.pluginManager.onStart(this.platformConfiguration);
    }

    public static void init(final Application application,
                            final String apiKey,
                            final int invocationEvent,
                            final BugtagsOptions options) throws IOException {
        // The constructor runs synchronously in both modes; only start can move to another thread.
        final BugtagsAgentImpl instance = new BugtagsAgentImpl(application, apiKey, invocationEvent, options);
        // Published before start, so until started becomes true getAgent returns NULL_AGENT rather
        // than this half-built instance.
        AgentHolder.setAgent(instance);

        Tracer.trace("before start");
        // Async: an IOException from start is printed, started stays false, and getAgent keeps
        // returning the null agent. Sync: the IOException propagates to the caller of init, and
        // started is never set.
        if (options.isStartAsync()) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        instance.start();
                        setStarted(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        setStarted(false);
                    }
                }
            });
        } else {
            instance.start();
            setStarted(true);
        }
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * Order matters. initEnvironment builds DeviceInfo and initialises Session and SdkCore, whose
     * storage initModules uses for IssueStorage and IssueManager. initModules creates
     * issueStorage, which initData resends from. The invocation event is applied last, after
     * uiController.onStart.
     */
    public void start() throws IOException {
        initEnvironment();
        Tracer.trace("initEnv");
        initModules();
        Tracer.trace("initModule");
        initData();
        Tracer.trace("initData");
        // The only call that passes true as the second argument; setInvocationEvent, invoke and
        // switchInvocationEvent all pass false.
        changeInvocationEvent(this.platformConfiguration.getInvocationEvent(), true);

        Logger.error(String.format("BUGTAGS: Bugtags v%s started successfully", "1.3.3"));

        // Posted rather than called directly, so the callback runs after start returns, on the
        // handler's thread.
        if (this.platformConfiguration.getOptions().getStartCallback() != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    platformConfiguration.getOptions().getStartCallback().run();
                }
            });
        }
    }

    /**
     * ScreenSize.init has to run before initModules, because the WindowAdjuster callback installed
     * there reads ScreenSize. Session.init takes the package name from DeviceInfo's context.
     */
    private void initEnvironment() {
        deviceInfo = new DeviceInfo(
                platformConfiguration.getApplication(),
                platformConfiguration.getInvocationEvent(), this.platformConfiguration.getOptions());
        Tracer.trace("environment");
        Session.init(platformConfiguration.getApplication(),
                platformConfiguration.getAppKey(),
                deviceInfo.getContext().getPackageName(),
                serverEnvironment,
                "1.3.3");
        Tracer.trace("SdkConfig");
        SdkCore.init(platformConfiguration.getApplication());
        Tracer.trace("KCache");
        ScreenSize.init(platformConfiguration.getApplication());
        Tracer.trace("DisplayCompat");
    }

    private void initModules() throws IOException {
        // userStepTracker is created first because touchTracker records through it. Each log
        // source reports to pluginManager.
        userStepTracker = new UserStepRecorder();
        userStepTracker.setLogDispatcher(this.pluginManager);
        touchTracker = new ViewTracking();
        touchTracker.setStepRecorder(userStepTracker);
        userDataStore = new UserData();
        userDataStore.setLogDispatcher(this.pluginManager);
        consoleLogger = new ConsoleLogSource();
        consoleLogger.setLogDispatcher(this.pluginManager);
        consoleLogBuffer = new ConsoleLogBuffer();
        transactionQueue = TransactionQueue.getInstance();
        transactionQueue.setLogDispatcher(this.pluginManager);
        // Ignores the incoming size and reports the full screen size from ScreenSize. A view is
        // skipped only when its tag equals UiController.FAB_TAG; a null view is not skipped.
        WindowAdjuster.setCallback(new WindowAdjuster.Callback() {
            @Override
            public Point adjustWindowSize(Point size) {
                return new Point(ScreenSize.getWidth(), ScreenSize.getHeight());
            }

            @Override
            public boolean shouldIgnore(View view) {
                return view != null && UiController.FAB_TAG.equals(view.getTag());
            }
        });
        uiController.onStart(this.platformConfiguration);
        ActivityMonitor.init(platformConfiguration.getApplication(), handler);
        ActivityMonitor.register(this);
        issueStorage = new IssueStorage(SdkCore.getStorage());
        issueReporter = new IssueManager(platformConfiguration, deviceInfo, SdkCore.getStorage());
        issueReporter.setLogCollector(this);
        // Crash handling is registered only when the option is on; setTrackingCrashes can register
        // or unregister it later.
        if (platformConfiguration.isTrackingCrashLog()) {
            CrashHandler.register(this);
        }
        // A single IssueSender is shared by storage (resends) and the manager (new issues). This
        // class writes its request headers through setHeaders.
        issueSender = new IssueSender(platformConfiguration);
        issueSender.setHeaderWriter(this);
        issueStorage.setIssueSender(issueSender);
        issueReporter.setIssueSender(issueSender);

        // The user callback is looked up when the event fires, so a setIssueCreateCallback call
        // made after start still applies. An exception it throws is printed and swallowed, so it
        // does not reach the issue pipeline.
        issueReporter.setIssueCreateListener(new IssueManager.IssueCreateListener() {
            @Override
            public void onIssueCreate() {
                Logger.debug("Initializer:" + Thread.currentThread().toString());
                if (platformConfiguration.getIssueCreateCallback() != null) {
                    try {
                        platformConfiguration.getIssueCreateCallback().run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Follows the same pattern for the sent callback: it is read at event time and any
        // exception is printed.
        issueSender.setSentListener(new IssueSender.SentListener() {
            @Override
            public void onIssueSent() {
                Logger.debug("Initializer:", Thread.currentThread().toString());
                if (platformConfiguration.getIssueSentCallback() != null) {
                    try {
                        platformConfiguration.getIssueSentCallback().run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        issueReporter.setAppendixHandler(uiController);
        issueSender.setStartedListener(uiController);
        issueSender.setFinishedListener(uiController);
        // Location fixes come back through updateLocation. startLocationTracking starts the
        // reporter only when location tracking was on in the options, since that flag has no
        // public setter.
        locationReporter = new LocationReporter(platformConfiguration, this);
        startLocationTracking();
    }

    /**
     * Uploading always starts. Stored issues are resent only if isNetworkReady passes at this
     * moment; otherwise they wait for retryUpload.
     */
    private void initData() {
        dataUploader = new DataUploader(platformConfiguration, deviceInfo, this);
        dataUploader.start();
        if (isNetworkReady()) {
            issueStorage.resendAll();
        }
    }

    /**
     * Keeps platformConfiguration and uiController in step; currentInvocationEvent reads the value
     * stored here.
     */
    private void changeInvocationEvent(int invocationEvent, boolean vehemently) {
        this.platformConfiguration.setInvocationEvent(invocationEvent);
        uiController.setInvocationEvent(invocationEvent, vehemently);
    }

    @Override
    public void invoke() {
        // Passes 99, which lies outside the 0 to 2 range the constructor checks; it is stored like
        // any other event.
        changeInvocationEvent(99, false);
    }

    @Override
    public void sendFeedback(String description) {
        this.issueReporter.submitFeedback(description);
    }

    @Override
    public void sendException(Throwable throwable) {
        this.issueReporter.submitException(throwable);
    }

    @Override
    public void log(String message) {
        consoleLogger.append(message);
    }

    @Override
    public void setUserData(String key, String value) {
        userDataStore.put(key, value);
    }

    @Override
    public void removeUserData(String key) {
        userDataStore.remove(key);
    }

    @Override
    public void removeAllUserData() {
        userDataStore.clear();
    }

    /**
     * Only the flag changes. fillLogs consults it when logs are gathered, and the console buffer
     * itself is left untouched.
     */
    @Override
    public void setTrackingConsoleLog(boolean track) {
        this.platformConfiguration.setTrackingConsoleLog(track);
    }

    @Override
    public void setTrackingCrashes(boolean track) {
        // Registers or unregisters the crash handler first, then records the flag.
        if (track) {
            CrashHandler.register(this);
        } else {
            CrashHandler.unregister(this);
        }
        this.platformConfiguration.setTrackingCrashLog(track);
    }

    @Override
    public void setTrackingUserSteps(boolean track) {
        this.platformConfiguration.setTrackingUserSteps(track);
        // Turning tracking off also drops steps already recorded. The resume and pause hooks below
        // return early while it is off, but trackView and touch dispatch still forward.
        if (!track) {
            userStepTracker.clear();
        }
    }

    @Override
    public void setInvocationEvent(int event) {
        changeInvocationEvent(event, false);
    }

    @Override
    public int currentInvocationEvent() {
        return this.platformConfiguration.getInvocationEvent();
    }

    @Override
    public void setIssueCreateCallback(TaskCallback callback) {
        this.platformConfiguration.setIssueCreateCallback(callback);
    }

    @Override
    public void setIssueSentCallback(TaskCallback callback) {
        this.platformConfiguration.setIssueSentCallback(callback);
    }

    @Override
    public void setUploadDataOnlyViaWiFi(boolean uploadDataOnlyViaWiFi) {
        this.platformConfiguration.setUploadDataOnlyViaWiFi(uploadDataOnlyViaWiFi);
    }

    @Override
    public void onResume(Activity activity) {
        if (!this.platformConfiguration.isTrackingUserSteps()) return;
        userStepTracker.onActivityResumed(activity);
    }

    @Override
    public void onPause(Activity activity) {
        if (!this.platformConfiguration.isTrackingUserSteps()) return;
        userStepTracker.onActivityPaused(activity);
    }

    @Override
    public void onResume(Fragment fragment) {
        if (!this.platformConfiguration.isTrackingUserSteps()) return;
        userStepTracker.onFragmentResumed(fragment);
    }

    @Override
    public void onPause(Fragment fragment) {
        if (!this.platformConfiguration.isTrackingUserSteps()) return;
        userStepTracker.onFragmentPaused(fragment);
    }

    @Override
    public void onDispatchTouchEvent(Activity activity, MotionEvent event) {
        touchTracker.onDispatchTouchEvent(activity, event);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Screenshot.onDrawFrame(gl);
    }

    /**
     * True only when the configuration is not disabled, no access token is held (null or empty),
     * and network is enabled. isNetworkEnabled, which logs when network is off, is reached only if
     * the first two checks pass.
     */
    @Override
    public boolean canStart() {
        return !platformConfiguration.isDisabled() &&
                TextUtils.isEmpty(Session.getAccessToken()) &&
                platformConfiguration.isNetworkEnabled();
    }

    @Override
    public boolean isEnableUserSignIn() {
        return this.uiConfiguration.isEnableUserSignIn();
    }

    /**
     * Example: network enabled, connected, Wi-Fi-only on and the device on mobile data, so
     * isWifiConnected is false and the method returns false. With Wi-Fi-only off, the same device
     * returns true.
     */
    @Override
    public boolean isNetworkReady() {
        if (platformConfiguration.getApplication() == null) {
            Logger.error("Bugtags context should not be null!");
            return false;
        }
        if (!platformConfiguration.isNetworkEnabled()) return false;
        Logger.info("isOnlyViaWifi:", platformConfiguration.isUploadOnlyViaWifi());
        if (NetworkUtils.isNetworkAvailable(platformConfiguration.getApplication())) {
            Logger.info("is connected!");
            if (!platformConfiguration.isUploadOnlyViaWifi()) {
                Logger.info("not only wifi!");
                return true;
            } else {
                boolean isConnected = NetworkUtils.isWifiConnected(platformConfiguration.getApplication());
                Logger.info("isConnectedWifi:", isConnected);
                return isConnected;
            }
        }
        return false;
    }

    /**
     * Resends only failed issues, and only when isNetworkReady passes; initData resends all stored
     * issues once at start.
     */
    @Override
    public void retryUpload() {
        if (isNetworkReady()) {
            issueStorage.resendFailed();
        }
    }

    @Override
    public void trackView(View view) {
        userStepTracker.trackView(view);
    }

    @Override
    public void addIssueListener(Issue issue) {
        issueReporter.sendAsync(issue);
    }

    @Override
    public void createIssue(IssueCallback callback) {
        issueReporter.createIssueAsync(1, callback);
    }

    /**
     * Clears the log, step, user-data and transaction buffers. Issues stored in issueStorage are
     * not touched.
     */
    @Override
    public void clearAllData() {
        consoleLogBuffer.clear();
        consoleLogger.clear();
        userStepTracker.clear();
        userDataStore.clear();
        transactionQueue.clear();
    }

    @Override
    public void startLocationTracking() {
        if (platformConfiguration.isTrackingLocation()) {
            locationReporter.start();
        }
    }

    @Override
    public void requestConfig(Callbacks.Success<JsonObject> success, Callbacks.Failure failure) {
        this.dataUploader.request(success, failure);
    }

    @Override
    public void fetchConfig() {
        // Issues the request with no success or failure callback.
        requestConfig(null, null);
    }

    @Override
    public void syncData() {
        this.dataUploader.uploadAll();
    }

    @Override
    public void updateLocation(Location location) {
        // Ignored when location or deviceInfo is null. Only longitude and latitude are copied.
        if (deviceInfo != null && location != null) {
            this.deviceInfo.getLocation().setLongitude(location.getLongitude());
            this.deviceInfo.getLocation().setLatitude(location.getLatitude());
        }
    }

    @Override
    public void switchInvocationEvent(int event) {
        // Only switches away from invocation event 2
        if (this.platformConfiguration.getInvocationEvent() != 2)
            return;
        Logger.error("change mode from:", this.platformConfiguration.getInvocationEvent(),
                " to:", event);
        changeInvocationEvent(event, false);
    }

    @Override
    public void setUserIdentifier(String identifier) {
        uiController.setUserIdentifier(identifier);
    }

    @Override
    public void addEventListener(JsonObject js) {
        pluginManager.addListener(js);
    }

    /**
     * Each value is read from Session on every request, so the headers always carry the current
     * access token.
     */
    @Override
    public void setHeaders(HttpRequest request) {
        request.setHeader("uuid", Session.getUuid());
        request.setHeader("access-token", Session.getAccessToken());
        request.setHeader("sdk-version", Session.getSdkVersion());
        request.setHeader("os-type", String.valueOf(Session.getOsType()));
        request.setHeader("lang", Session.getLang());
        // The sign header is computed from the app key on every request.
        request.setHeader("sign", NativeAppKeySign.encrypt(Session.getAppKey()));
    }

    /**
     * Reached only while this object is registered with CrashHandler.
     */
    @Override
    public void onCrash(Thread thread, Throwable throwable) {
        issueReporter.onCrash(thread, throwable);
    }

    @Override
    public boolean registerPlugin(IPlugin plugin) {
        return this.pluginManager.registerPlugin(plugin);
    }

    @Override
    public void unregisterPlugin(IPlugin plugin) {
        this.pluginManager.unregisterPlugin(plugin);
    }

    @Override
    public void fillLogs(LogBundle logs) {
        // Defaults to an empty string, so the console slot is filled even when console tracking is
        // off. Messages from log(), steps, user data and transactions are always included.
        String consoleLog = "";
        if (this.platformConfiguration.isTrackingConsoleLog()) {
            consoleLog = consoleLogBuffer.get();
        }
        logs.setLogs(consoleLog, consoleLogger.get(), userStepTracker.get(),
                userDataStore.get(), transactionQueue.get());
    }

    /**
     * Static like the field it sets, so init can call it from the background Runnable without an
     * instance.
     */
    private static void setStarted(boolean started) {
        BugtagsAgentImpl.started = started;
    }
}
