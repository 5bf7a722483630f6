/*
 * Drives BugtagsAgentImpl end to end under Robolectric against the in-process ReportServer set up
 * by AgentTestBase. Each test starts the agent, then causes logs, feedback, exceptions or config
 * requests. It drains the background thread and reads what the server saved or what the agent kept
 * in its storage folder. Issue JSON is checked by its type (4 after sendFeedback, 3 after onCrash,
 * 1 after createIssue), content and device model. It also checks the logs object with its btg_log,
 * console_log, user_data, network_log, user_step and crash_log entries.
 */
package io.bugtags.library.obfuscated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import io.bugtags.library.BugtagsOptions;
import io.bugtags.platform.IPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AgentTest extends AgentTestBase {

    /**
     * A one-button activity; its button is the target of the tap and of trackView in
     * issueCarriesEveryLog.
     */
    public static class HostActivity extends Activity {
        Button button;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            button = new Button(this);
            button.setText("Go");
            setContentView(button);
        }
    }

    @Test
    public void startsSyncOrAsyncBehindNullAgentAndChecksTheEvent() throws Exception {
        // An array so the lambda can count. It must reach 1 after the async start and 2 after the
        // second, synchronous start, so the start callback runs once per init.
        final int[] callbacks = {0};
        Runnable callback = () -> callbacks[0]++;
        CountDownLatch gate = new CountDownLatch(1);
        // Occupies the background executor until gate opens, so the async start cannot finish yet
        // and the holder must still give NULL_AGENT.
        BackgroundExecutor.execute(() -> await(gate));
        BugtagsAgentImpl.init(application, APP_KEY, 0, new BugtagsOptions().setStartAsync(true).setStartCallback(callback));
        assertSame(AgentHolder.NULL_AGENT, AgentHolder.getAgent());
        gate.countDown();
        // drain queues a marker behind the start task, so once it returns the real agent is
        // installed and the callback has run.
        drain();
        assertTrue(AgentHolder.getAgent() instanceof BugtagsAgentImpl);
        assertEquals(1, callbacks[0]);

        assertTrue(start(new BugtagsOptions().setStartCallback(callback)).isStarted());
        assertEquals(2, callbacks[0]);

        // Events -1 and 3 must be refused with a RuntimeException; the tests use 0, 1 and 2 as
        // accepted values.
        for (int event : new int[]{-1, 3}) {
            try {
                BugtagsAgentImpl.init(application, APP_KEY, event, new BugtagsOptions());
                fail("event " + event + " accepted");
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void issueCarriesEveryLog() throws Exception {
        BugtagsAgentImpl agent = start(new BugtagsOptions());
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // tap sends one ACTION_UP at the button's centre; the steps log below must then hold
        // exactly two click entries for this Button.
        tap(agent, activity);
        agent.trackView(activity.button);
        agent.log("logged line");
        System.out.println("console line");
        agent.setUserData("plan", "gold");
        ((HttpURLConnection) new URL(BugtagsAgentImpl.serverEnvironment.getUrl() + "/host").openConnection()).getResponseCode();
        agent.sendFeedback("it broke");
        drain();

        JsonObject issue = receivedIssue();
        assertEquals(4, issue.optInt("type"));
        assertEquals("it broke", issue.optString("content"));
        assertEquals("robolectric", issue.optObject("device").optString("model"));
        JsonObject logs = issue.optObject("logs");
        assertTrue(logs.optString("btg_log").endsWith(": logged line"));
        assertTrue(logs.optString("console_log").contains("console line"));
        // user_data is the map set through setUserData, serialised as a JSON object.
        assertEquals("{\"plan\":\"gold\"}", logs.optString("user_data"));
        assertTrue(logs.optString("network_log").contains("/host"));
        String steps = logs.optString("user_step");
        assertTrue(steps.contains(HostActivity.class.getName() + ": onResumed"));
        // split gives one more piece than there are matches, so length - 1 counts the click
        // entries; the whole steps text is the failure message.
        assertEquals(steps, 2, steps.split("Event:\\(click\\) ViewId:\\(resource ID=-1\\) Type:\\(android.widget.Button\\)").length - 1);
        // A successful send leaves nothing in the agent's storage folder.
        assertEquals(0, stored().length);
    }

    @Test
    public void trackingSwitchesAndClearAllDataEmptyTheLogs() throws Exception {
        BugtagsAgentImpl agent = start(new BugtagsOptions());
        agent.log("logged line");
        agent.setUserData("plan", "gold");
        Robolectric.buildActivity(HostActivity.class).setup();
        System.out.println("console line");
        // Clears the log line, user data, console line and the first activity's steps. The two
        // switches after it keep the later console line and activity steps out, so all four
        // entries come back empty ("{}" for user data).
        agent.clearAllData();
        agent.setTrackingConsoleLog(false);
        agent.setTrackingUserSteps(false);
        System.out.println("console line");
        Robolectric.buildActivity(HostActivity.class).setup();
        agent.sendFeedback("after clear");
        drain();

        JsonObject logs = receivedIssue().optObject("logs");
        assertEquals("", logs.optString("btg_log"));
        assertEquals("", logs.optString("console_log"));
        assertEquals("", logs.optString("user_step"));
        assertEquals("{}", logs.optString("user_data"));
    }

    @Test
    public void exceptionsAndCrashesAreSentWithTheirTrace() throws Exception {
        BugtagsAgentImpl agent = start(new BugtagsOptions());
        // Starting installs the agent's CrashHandler as the JVM-wide default; AgentTestBase
        // restores the previous handler after each test.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        agent.sendException(new IllegalStateException("bad state"));
        drain();
        JsonObject crash = receivedIssue().optObject("logs").optObject("crash_log");
        assertEquals("java.lang.IllegalStateException", crash.optString("name"));
        assertEquals("bad state", crash.optString("reason"));

        // receivedIssue insists on exactly one .json, so the first issue is deleted before the
        // second send.
        received(".json")[0].delete();
        // onCrash is called directly, so no thread dies. The result is a type 3 issue whose
        // crash_log reason is the class name here, since this exception has no message.
        agent.onCrash(Thread.currentThread(), new NullPointerException());
        drain();
        JsonObject issue = receivedIssue();
        assertEquals(3, issue.optInt("type"));
        assertEquals("java.lang.NullPointerException", issue.optObject("logs").optObject("crash_log").optString("reason"));
    }

    @Test
    public void offlineIssuesWaitForRetryOrTheNextStart() throws Exception {
        // With WiFi-only upload on, Robolectric's default network state is not ready, so the
        // feedback stays in storage instead of being sent.
        BugtagsAgentImpl agent = start(new BugtagsOptions().setUploadDataOnlyViaWiFi(true));
        assertFalse(agent.isNetworkReady());
        agent.sendFeedback("offline one");
        drain();
        assertEquals(0, received(".json").length);
        assertEquals(1, stored().length);

        agent.setUploadDataOnlyViaWiFi(false);
        // After lifting the restriction, retryUpload sends the stored issue with its saved content
        // and device info and removes it from storage.
        agent.retryUpload();
        drain();
        JsonObject retried = receivedIssue();
        assertEquals("offline one", retried.optString("content"));
        assertEquals("robolectric", retried.optObject("device").optString("model"));
        assertEquals(0, stored().length);

        received(".json")[0].delete();
        agent.setUploadDataOnlyViaWiFi(true);
        agent.sendFeedback("offline two");
        drain();
        // Calling init again also uploads issues left in storage, here the second offline one.
        start(new BugtagsOptions());
        assertEquals("offline two", receivedIssue().optString("content"));
        assertEquals(0, stored().length);
    }

    @Test
    public void rejectedSendIsKeptForRetry() throws Exception {
        // This key's SHA-256 differs from the sign ReportServer expects, so the server answers
        // every request with 401.
        BugtagsAgentImpl.init(application, "other-key", 0, new BugtagsOptions());
        AgentHolder.getAgent().sendFeedback("rejected");
        drain();
        assertEquals(0, received(".json").length);
        Issue issue = new Issue();
        issue.load(stored()[0]);
        // The rejected issue is kept in storage rather than dropped, and its status reads 2.
        assertEquals(2, issue.getStatus());
    }

    @Test
    public void createdIssueIsSentWithBothCallbacks() throws Exception {
        BugtagsAgentImpl agent = start(new BugtagsOptions());
        final int[] calls = {0, 0};
        agent.setIssueCreateCallback(() -> calls[0]++);
        agent.setIssueSentCallback(() -> calls[1]++);
        // createIssue hands the callback an issue to fill; addIssueListener then puts it on the
        // send path that fires both callbacks once each.
        agent.createIssue((manager, issue) -> {
            issue.setContent("from the report screen");
            agent.addIssueListener(issue);
        });
        // Two drains: the first runs the task that builds the issue, and that task queues the send
        // that the second drain waits for.
        drain();
        drain();
        JsonObject issue = receivedIssue();
        assertEquals(1, issue.optInt("type"));
        assertEquals("from the report screen", issue.optString("content"));
        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);
    }

    @Test
    public void configAndDataSyncWithTheServer() throws Exception {
        // GET /config answers with this file, so the agent reads invocation_event and listener
        // from it.
        Files.write(new File(serverDir.getRoot(), "config.json").toPath(),
                "{\"invocation_event\":0,\"listener\":{\"event\":\"tap\"}}".getBytes(StandardCharsets.UTF_8));
        // Init asks for invocation event 2, yet currentInvocationEvent is 0 once the config has
        // arrived, so the server's invocation_event wins.
        BugtagsAgentImpl.init(application, APP_KEY, 2, new BugtagsOptions());
        drain();
        BugtagsAgent agent = AgentHolder.getAgent();
        assertEquals(0, agent.currentInvocationEvent());
        // The startup POST /data, saved by the server as one file, carries the device info.
        File[] data = new File(serverDir.getRoot(), "data").listFiles();
        assertEquals(1, data.length);
        assertTrue(new String(Files.readAllBytes(data[0].toPath()), StandardCharsets.UTF_8).contains("\"model\":\"robolectric\""));

        RecordingPlugin plugin = new RecordingPlugin();
        agent.registerPlugin(plugin);
        final List<JsonObject> configs = new ArrayList<>();
        // requestConfig passes the parsed config to the first callback and an error to the second;
        // as used here, either one may be null.
        agent.requestConfig(configs::add, null);
        agent.syncData();
        drain();
        assertEquals("tap", configs.get(0).optObject("listener").optString("event"));
        assertEquals("tap", plugin.listeners.get(0).optString("event"));
        // syncData posts a second data file.
        assertEquals(2, new File(serverDir.getRoot(), "data").listFiles().length);

        // With the server stopped, the config request fails and the error callback must run
        // exactly once.
        server.stop();
        final List<Exception> failures = new ArrayList<>();
        agent.requestConfig(null, failures::add);
        drain();
        assertEquals(1, failures.size());
    }

    @Test
    public void locationGoesIntoTheDeviceInfo() throws Exception {
        LocationManager manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // The shadow's last known GPS fix is what the first issue's device info carries when
        // location tracking is on.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(31.2, 121.5));
        BugtagsAgentImpl agent = start(new BugtagsOptions().setTrackingLocation(true));
        agent.sendFeedback("here");
        drain();
        assertEquals(31.2, receivedIssue().optObject("device").optDouble("latitude"), 1e-9);

        received(".json")[0].delete();
        // A new fix delivered to location listeners, once the main looper runs, replaces the old
        // one in the next issue.
        shadowOf(manager).simulateLocation(location(40.0, 116.4));
        ShadowLooper.idleMainLooper();
        agent.sendFeedback("moved");
        drain();
        assertEquals(116.4, receivedIssue().optObject("device").optDouble("longitude"), 1e-9);
    }

    @Test
    public void pluginsHearEachLogWhileRegistered() throws Exception {
        BugtagsAgentImpl agent = start(new BugtagsOptions());
        RecordingPlugin plugin = new RecordingPlugin();
        assertTrue(agent.registerPlugin(plugin));
        // Registering the same plugin a second time returns false.
        assertFalse(agent.registerPlugin(plugin));
        agent.log("one");
        agent.setUserData("k", "v");
        agent.unregisterPlugin(plugin);
        agent.log("two");
        // Only the two calls made while registered arrive, so "two" is never heard. Each message
        // starts with its type: 4 for the log line, which has a prefix before ": one", and 2 for
        // user data as JSON.
        assertEquals(2, plugin.messages.size());
        assertTrue(plugin.messages.get(0).startsWith("4 ") && plugin.messages.get(0).endsWith(": one"));
        assertEquals("2 {\"k\":\"v\"}", plugin.messages.get(1));
    }

    @Test
    public void annotationSurvivesJsonAndParcel() throws Exception {
        // Pixel positions depend on the screen size, so ScreenSize is set up first. Half the
        // screen width must come out as x 0.5 in both copies.
        ScreenSize.init(application);
        Annotation annotation = new Annotation().setDescription("here").setPixelX(ScreenSize.getScreenWidth() / 2)
                .setPixelY(30).setDirection(1).setType(5).setPriority(2).setAssignee("dev");
        Annotation fromJson = new Annotation();
        fromJson.parse(new JsonObject(JsonWriter.toString(annotation)));
        Parcel parcel = Parcel.obtain();
        annotation.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Annotation fromParcel = Annotation.CREATOR.createFromParcel(parcel);
        for (Annotation copy : new Annotation[]{fromJson, fromParcel}) {
            // The first token of toString is cut off before comparing, so only the fields after it
            // must match between original and copy.
            assertEquals(annotation.toString().replaceAll("^\\S+", ""), copy.toString().replaceAll("^\\S+", ""));
            assertTrue(copy.toString().contains(" x: 0.5 "));
        }
    }

    /**
     * Keeps each dispatch as "type message" and each listener, in arrival order.
     */
    static class RecordingPlugin implements IPlugin {
        final List<String> messages = new ArrayList<>();
        final List<JsonObject> listeners = new ArrayList<>();

        @Override
        public void dispatch(int type, String message) {
            messages.add(type + " " + message);
        }

        @Override
        public void addListener(JsonObject listener) {
            listeners.add(listener);
        }
    }

    /**
     * Builds a lone ACTION_UP at the button's centre in screen coordinates and hands it to the
     * agent as if the activity had dispatched it; no ACTION_DOWN comes before it.
     */
    private static void tap(BugtagsAgent agent, HostActivity activity) {
        int[] origin = new int[2];
        activity.button.getLocationOnScreen(origin);
        float x = origin[0] + activity.button.getWidth() / 2f;
        float y = origin[1] + activity.button.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        agent.onDispatchTouchEvent(activity, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * The 20-second cap keeps a gate that never opens from holding the background thread forever;
     * an interrupt is set again on the thread.
     */
    private static void await(CountDownLatch gate) {
        try {
            gate.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
