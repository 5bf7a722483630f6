/*
 * Exercises the on-screen side of the agent under Robolectric. The floating button, a shake and
 * invoke() each open BugtagsActivity with an intent whose EXTRA_SCREENSHOT names a PNG, which
 * reportScreenshot checks exists. Other tests fill in and send the report screen, and store a
 * crash with its screenshot for the next start. Another feeds GL frames so the screenshot shows
 * the pixels read back from a GL10 proxy. The floating button is found by UiController.FAB_TAG in
 * a window's decor view, and ShadowLooper.idleMainLooper runs main-thread posts between steps.
 */
package io.bugtags.library.obfuscated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import io.bugtags.library.BugtagsActivity;
import io.bugtags.library.BugtagsOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class UiTest extends AgentTestBase {

    /**
     * Its content notes how the floating button stands each time the window is drawn.
     */
    public static class HostActivity extends Activity {
        /**
         * Visibility of the floating button at each draw of the content. It proves the button was
         * hidden while the window was drawn for the screenshot.
         */
        final List<Integer> fabSeen = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The content view looks the button up on every draw; draws before the button exists
            // record nothing.
            setContentView(new View(this) {
                @Override
                protected void onDraw(Canvas canvas) {
                    View fab = fabOf(HostActivity.this);
                    if (fab != null) {
                        fabSeen.add(fab.getVisibility());
                    }
                }
            });
        }
    }

    @Test
    public void floatingButtonIsLeftOutOfTheScreenshotItOpens() throws Exception {
        BugtagsAgentImpl agent = start(new BugtagsOptions());
        HostActivity activity = resumedActivity(Color.BLUE);
        // Event 2 shows the floating button; after the looper runs, it is laid out with a non-zero
        // width.
        agent.setInvocationEvent(2);
        ShadowLooper.idleMainLooper();
        View fab = fabOf(activity);
        assertTrue(fab.getWidth() > 0);

        // Cleared so only the draws that follow the click count.
        activity.fabSeen.clear();
        fab.performClick();
        ShadowLooper.idleMainLooper();
        reportScreenshot(shadowOf(application).getNextStartedActivity());
        // Some draw during capture saw the button INVISIBLE, and afterwards it is VISIBLE again,
        // so it is hidden only while the screenshot is taken.
        assertTrue(activity.fabSeen.contains(View.INVISIBLE));
        assertEquals(View.VISIBLE, fab.getVisibility());

        // The report screen itself never gets the button. A host activity resumed later does,
        // until event 0 removes it.
        assertNull(fabOf(Robolectric.buildActivity(BugtagsActivity.class).setup().get()));
        Activity later = resumedActivity(Color.WHITE);
        assertNotNull(fabOf(later));
        agent.setInvocationEvent(0);
        ShadowLooper.idleMainLooper();
        assertNull(fabOf(later));
    }

    @Test
    public void shakeOpensTheReportScreenUntilTheEventIsNone() throws Exception {
        SensorManager sensors = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added to the shadow SensorManager before start so the agent has a
        // sensor to listen to.
        shadowOf(sensors).addSensor(accelerometer);
        BugtagsAgentImpl agent = start(new BugtagsOptions());
        resumedActivity(Color.WHITE);
        agent.setInvocationEvent(1);
        ShadowLooper.idleMainLooper();

        // Gravity alone (0, 0, 9.8) must not count as a shake, while 30 on x must open the report
        // screen.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.8f}).build());
        assertNull(shadowOf(application).getNextStartedActivity());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{30f, 0f, 9.8f}).build());
        reportScreenshot(shadowOf(application).getNextStartedActivity());

        agent.setInvocationEvent(0);
        ShadowLooper.idleMainLooper();
        // Event 0 unregisters every sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void invokeOpensTheReportScreenAtOnce() throws Exception {
        BugtagsAgentImpl agent = start(new BugtagsOptions());
        resumedActivity(Color.WHITE);
        // invoke opens the report screen with a screenshot directly, with no gesture.
        agent.invoke();
        ShadowLooper.idleMainLooper();
        reportScreenshot(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void reportScreenShowsTheUserAndSendsTheIssueWithToasts() throws Exception {
        // user_identifier from the server config must appear exactly once on the report screen.
        Files.write(new File(serverDir.getRoot(), "config.json").toPath(),
                "{\"user_identifier\":\"tester\"}".getBytes(StandardCharsets.UTF_8));
        BugtagsAgentImpl agent = start(new BugtagsOptions());
        resumedActivity(Color.WHITE);
        agent.invoke();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(application).getNextStartedActivity();
        File png = reportScreenshot(intent);

        // Built from the captured intent so the report screen gets the screenshot path.
        BugtagsActivity report = Robolectric.buildActivity(BugtagsActivity.class, intent).setup().get();
        View screen = report.getWindow().getDecorView();
        assertEquals(1, withText(screen, "tester").size());
        find(screen, EditText.class).setText("it broke");
        withText(screen, "Send").get(0).performClick();
        // The issue is built in the background, which then queues the send.
        drain();
        drain();

        JsonObject issue = receivedIssue();
        assertEquals(1, issue.optInt("type"));
        assertEquals("it broke", issue.optString("content"));
        // The issue JSON keeps the local screenshot path under image.path, while the PNG itself
        // arrives as the one .png file.
        assertEquals(png.getPath(), issue.optObject("image").optString("path"));
        assertEquals(1, received(".png").length);
        assertTrue(report.isFinishing());
        // A sending toast is shown at some point, and the sent toast is the latest one.
        assertTrue(ShadowToast.showedToast("Sending report"));
        assertEquals("Report sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void crashIsStoredWithItsScreenshotAndSentAtTheNextStart() throws Exception {
        // With crash screenshots on, onCrash stores the issue plus a screenshot file instead of
        // sending. The next start uploads both and empties storage.
        BugtagsAgentImpl agent = start(new BugtagsOptions().setCrashWithScreenshot(true));
        resumedActivity(Color.WHITE);
        agent.onCrash(Thread.currentThread(), new RuntimeException("boom"));
        drain();
        assertEquals(0, received(".json").length);
        assertEquals(1, stored().length);
        Issue saved = new Issue();
        saved.load(stored()[0]);
        assertTrue(new File(saved.getImage().getFilePath()).isFile());

        start(new BugtagsOptions());
        assertEquals("boom", receivedIssue().optObject("logs").optObject("crash_log").optString("reason"));
        assertEquals(1, received(".png").length);
        assertEquals(0, stored().length);
    }

    @Test
    public void glFrameShowsInTheNextScreenshot() throws Exception {
        final BugtagsAgentImpl agent = start(new BugtagsOptions());
        // With a transparent window, the checked pixel at (100, 200) must come from the GL frame.
        resumedActivity(Color.TRANSPARENT);
        // The proxy fills the buffer passed as glReadPixels' seventh argument with opaque pixels
        // of bytes 0x20, 0xC0, 0x40, 0xFF, and does nothing for any other method.
        final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glReadPixels")) {
                        ByteBuffer pixels = (ByteBuffer) args[6];
                        // i + 3 < capacity writes whole 4-byte pixels only, so a trailing partial
                        // pixel is left untouched.
                        for (int i = 0; i + 3 < pixels.capacity(); i += 4) {
                            pixels.put(i, (byte) 0x20).put(i + 1, (byte) 0xC0).put(i + 2, (byte) 0x40).put(i + 3, (byte) 0xFF);
                        }
                    }
                    return null;
                });
        // One frame is drawn first. Then another thread keeps calling onDrawFrame while invoke
        // runs here, so frames arrive from a second thread during the capture.
        agent.onDrawFrame(gl);
        final AtomicBoolean rendering = new AtomicBoolean(true);
        Thread renderer = new Thread(() -> {
            while (rendering.get()) {
                agent.onDrawFrame(gl);
            }
        });
        renderer.start();
        try {
            agent.invoke();
            ShadowLooper.idleMainLooper();
        } finally {
            // Stops and joins the renderer even if invoke throws, so no drawing thread outlives
            // the test.
            rendering.set(false);
            renderer.join();
        }
        File png = reportScreenshot(shadowOf(application).getNextStartedActivity());
        // Color.rgb sets alpha to 0xFF, matching the opaque pixels as ImageIO's getRGB returns
        // them in ARGB.
        assertEquals(Color.rgb(0x20, 0xC0, 0x40), pixel(png, 100, 200));
    }

    /**
     * A resumed host activity whose window has the given background.
     */
    private HostActivity resumedActivity(int background) {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(background));
        // Runs the main looper so the new background is applied before the test goes on.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View fabOf(Activity activity) {
        // Searches the whole decor view; null means that window has no floating button.
        return activity.getWindow().getDecorView().findViewWithTag(UiController.FAB_TAG);
    }

    /**
     * The screenshot file of a report screen intent, checked to exist.
     */
    private static File reportScreenshot(Intent intent) {
        assertEquals(BugtagsActivity.class.getName(), intent.getComponent().getClassName());
        File png = new File(intent.getStringExtra(BugtagsActivity.EXTRA_SCREENSHOT));
        assertTrue(png.isFile());
        return png;
    }

    private static int pixel(File png, int x, int y) throws Exception {
        return ImageIO.read(png).getRGB(x, y);
    }

    private static ArrayList<View> withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case, so
        // "Send" also matches longer labels.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
