/*
 * Bridges agent events to the host's screens. setInvocationEvent stores the chosen event and posts
 * main-thread work that attaches or detaches the shake listener and the floating button.
 * ActivityMonitor's resume callback reapplies the button on each activity. A shake, a button click
 * and event 99 all lead to openReport, which takes a screenshot of the resumed activity and starts
 * the report activity. onStart must run before any event is set or any toast is shown, because
 * those paths read platformConfiguration.
 */
package io.bugtags.library.obfuscated;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import io.bugtags.library.BugtagsActivity;

/**
 * The agent's UI: the invocation event (none, shake, floating button), the report screen, crash
 * screenshots and send toasts. UI work runs on the main thread.
 */
public class UiController implements AppendixHandler, IssueSender.StartedListener, IssueSender.FinishedListener, ActivityMonitor.Listener {
    /**
     * Marks the added button so that updateFab can find it again in the decor and never adds a
     * second one.
     */
    static final String FAB_TAG = "X-COM-BUGTAGS-FAB-VIEW-TAG";
    /**
     * A reading this many times gravity counts as a shake.
     */
    private static final float SHAKE_THRESHOLD = 2.7f;
    /**
     * Shakes this soon after the one that opened the report screen are ignored.
     */
    private static final long SHAKE_GAP_MS = 1500;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlatformConfiguration platformConfiguration;
    /**
     * -1 matches no event, so the first setInvocationEvent call is never dropped as a repeat.
     */
    private volatile int event = -1;
    private volatile String userIdentifier;
    private SensorManager sensorManager;
    private SensorEventListener shakeListener;
    /**
     * Starts one gap in the past, so that even a shake right after boot, when elapsedRealtime is
     * small, passes the gap check.
     */
    private long lastShake = -SHAKE_GAP_MS;

    public UiController(UiConfiguration uiConfiguration) {
    }

    public void onStart(PlatformConfiguration platformConfiguration) {
        this.platformConfiguration = platformConfiguration;
        // Subscribes to resume callbacks so that the floating button follows the user from
        // activity to activity.
        ActivityMonitor.register(this);
    }

    /**
     * 0 none, 1 shake, 2 floating button; 99 opens the report screen once and keeps the current
     * event. A repeat of the current event is ignored unless vehemently.
     */
    public void setInvocationEvent(int event, boolean vehemently) {
        // Event 99 is handled before the repeat check and is never stored, so it can be sent any
        // number of times.
        if (event == 99) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    openReport();
                }
            });
            return;
        }
        // vehemently makes the refresh run again even when the event is unchanged.
        if (event == this.event && !vehemently) return;
        // Stored before posting, so the posted refresh and later sensor or button checks read the
        // new value; the field is volatile because callers may be on any thread.
        this.event = event;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateShake();
                // Only the activity resumed now is updated here; any other activity gets the
                // button or loses it through onResume.
                updateFab(ActivityMonitor.getResumedActivity());
            }
        });
    }

    public void setUserIdentifier(String identifier) {
        this.userIdentifier = identifier;
    }

    /**
     * Runs on the calling thread, so a crashing process gets the path before it ends.
     */
    @Override
    public void attachAppendix(ScreenshotTaker.ScreenshotCallback listener) {
        // With no resumed activity the callback still runs, receiving null instead of a path.
        Activity activity = ActivityMonitor.getResumedActivity();
        listener.onScreenshotTaken(activity == null ? null : ScreenshotTaker.take(activity));
    }

    @Override
    public void onSendStarted(Issue issue) {
        toast("Sending report");
    }

    @Override
    public void onSendFinished(Issue issue, boolean sent) {
        toast(sent ? "Report sent" : "Report not sent, will retry");
    }

    @Override
    public void onResume(Activity activity) {
        updateFab(activity);
    }

    @Override
    public void onPause(Activity activity) {
    }

    private void toast(final String text) {
        // Send callbacks can come from any thread, so the toast is always posted to the main
        // thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The application context keeps the toast independent of whichever activity is
                // showing.
                Toast.makeText(platformConfiguration.getApplication(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Screenshot of the resumed activity, then the report screen. Not opened over itself.
     */
    private void openReport() {
        Activity activity = ActivityMonitor.getResumedActivity();
        // Returns when a library screen is already in front, so a shake or a tap there does not
        // stack another report screen on top of it.
        if (activity instanceof ViewTracking.BugtagsMarker) return;
        Context context = activity != null ? activity : platformConfiguration.getApplication();
        Intent intent = new Intent(context, platformConfiguration.getActivityClass());
        if (activity == null) {
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK;
            // without it Android throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The screenshot is taken before the report screen starts, so it shows the app's screen;
        // it is null when it could not be made.
        intent.putExtra(BugtagsActivity.EXTRA_SCREENSHOT, activity == null ? null : ScreenshotTaker.take(activity));
        intent.putExtra(BugtagsActivity.EXTRA_USER_IDENTIFIER, userIdentifier);
        context.startActivity(intent);
    }

    /**
     * Listens to the accelerometer while the event is 1.
     */
    private void updateShake() {
        // Looked up on first use and kept for later calls.
        if (sensorManager == null) {
            sensorManager = (SensorManager) platformConfiguration.getApplication().getSystemService(Context.SENSOR_SERVICE);
        }
        // Only the two transitions act: leaving event 1 unregisters the listener and entering it
        // registers one, while repeats leave things as they are.
        if (event != 1 && shakeListener != null) {
            sensorManager.unregisterListener(shakeListener);
            shakeListener = null;
        } else if (event == 1 && shakeListener == null) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // On a device without an accelerometer shake opens nothing; shakeListener stays null,
            // so each later refresh tries again.
            if (accelerometer == null) return;
            shakeListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent sensorEvent) {
                    float x = sensorEvent.values[0];
                    float y = sensorEvent.values[1];
                    float z = sensorEvent.values[2];
                    // Acceleration in units of g: a phone at rest reads about 9.81 m/s², giving
                    // 1.0; a shake needs more than 2.7, about 26.5 m/s².
                    double force = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
                    long now = SystemClock.elapsedRealtime();
                    // One physical shake gives several readings above the threshold, so readings
                    // within 1500 ms of the last accepted one are dropped rather than opening the
                    // screen again.
                    if (force > SHAKE_THRESHOLD && now - lastShake > SHAKE_GAP_MS) {
                        lastShake = now;
                        openReport();
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            // Without a Handler argument the events arrive on the main looper, which is why
            // onSensorChanged can call openReport directly.
            sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Adds the floating button to an app activity while the event is 2, removes it otherwise.
     */
    private void updateFab(final Activity activity) {
        // No button is added on library screens or when no activity is resumed.
        if (activity == null || activity instanceof ViewTracking.BugtagsMarker) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Looking up the tag means a repeat call with event 2 finds the existing button and adds
        // nothing.
        View fab = decor.findViewWithTag(FAB_TAG);
        if (event == 2 && fab == null) {
            Button button = new Button(activity);
            button.setTag(FAB_TAG);
            button.setText("Bug");
            button.setTextColor(Color.WHITE);
            button.setBackgroundColor(Color.rgb(0xD3, 0x2F, 0x2F));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openReport();
                }
            });
            // Added last to the decor, which is a FrameLayout, so the button draws over the app's
            // content in the bottom end corner.
            decor.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        } else if (event != 2 && fab != null) {
            decor.removeView(fab);
        }
    }
}
