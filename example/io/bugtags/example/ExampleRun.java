/*
 * Drives the example under Robolectric. It builds and resumes ExampleActivity, then makes a down
 * and up touch pair at the centre of the button. It idles the main looper so the click runs. It
 * then calls user data, feedback and exception sending on the agent that ExampleApplication
 * started.
 */
package io.bugtags.example;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import io.bugtags.library.obfuscated.AgentHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the example host against the report server given by -Dexample.server: starts the app, taps
 * the button, sets a user data pair, and sends a feedback and an exception.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        View button = activity.findViewById(ExampleActivity.BUTTON_ID);
        int[] location = new int[2];
        button.getLocationOnScreen(location);
        // The centre of the button in screen coordinates. For example, location (0, 0) and size
        // 200x100 give (100, 50).
        float x = location[0] + button.getWidth() / 2f;
        float y = location[1] + button.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        // Both events go through the activity's dispatchTouchEvent, so the agent sees them before
        // the button does. The up event 50 ms later completes the tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A View performs its click through a posted message, so the looper must be idled before
        // the log call happens.
        ShadowLooper.idleMainLooper();

        AgentHolder.getAgent().setUserData("plan", "example");
        AgentHolder.getAgent().sendFeedback("example feedback");
        AgentHolder.getAgent().sendException(new IllegalStateException("example exception"));

        // The sends run on the agent's background thread; give them time to reach the server.
        Thread.sleep(3000);
    }
}
