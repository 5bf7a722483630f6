/*
 * Records user steps from view clicks and from activity and fragment lifecycle calls into a
 * BoundedQueue built with 1000, and sends each new step as one formatted line to the dispatcher.
 * onActivityResumed remembers the current activity weakly, and clicks are recorded only while that
 * activity is still reachable. Objects of the ViewTracking marker type, and the view tagged
 * UiController.FAB_TAG, are left out or given a fixed name. get returns every stored step, one per
 * line.
 */
package io.bugtags.library.obfuscated;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import java.lang.ref.WeakReference;

public class UserStepRecorder implements ViewTracking.ViewClickListener, LogSource {

    private LogDispatcher logDispatcher;

    /**
     * Every access to the queue holds its monitor.
     */
    private final BoundedQueue<UserStep> steps = new BoundedQueue<UserStep>(1000);
    private WeakReference<Activity> activityRef;

    public void setLogDispatcher(LogDispatcher logDispatcher) {
        this.logDispatcher = logDispatcher;
    }

    @Override
    public int type() {
        return 1;
    }

    public void clear() {
        clearSteps();
    }

    public String get() {
        return dumpSteps();
    }

    private void clearSteps() {
        synchronized (steps) {
            steps.clear();
        }
    }

    private void addStep(UserStep step) {
        synchronized (steps) {
            steps.add(step);
        }

        // Dispatch happens after the lock is released, so dispatcher code never runs while the
        // queue is held.
        dispatchStep(step);
    }

    protected void dispatchStep(UserStep step) {
        if (this.logDispatcher != null) {
            StringBuilder sbuilder = new StringBuilder();
            step.appendTo(sbuilder);
            this.logDispatcher.dispatch(this, sbuilder.toString());
        }
    }

    /**
     * 导出用户行为日志
     */
    private String dumpSteps() {
        StringBuilder buf;
        synchronized (steps) {
            buf = new StringBuilder();
            for (UserStep step : steps) {
                step.appendTo(buf);
                // Unlike ConsoleLogSource.get, every line here ends with "\n", the last one
                // included.
                buf.append("\n");
            }
        }
        return buf.toString();
    }

    private boolean isBugtagsObject(Object object) {
        return object instanceof ViewTracking.BugtagsMarker;
    }

    private boolean isFabView(View view) {
        if (view == null) return false;
        return UiController.FAB_TAG.equals(view.getTag());
    }

    @Override
    public void onViewClicked(View view) {
        // Clicks before any activity has resumed, or after it has been collected, are ignored,
        // because the step's name comes from that activity.
        if (activityRef == null || activityRef.get() == null) return;
        if (isBugtagsObject(activityRef.get())) return;
        // Taps on the view tagged UiController.FAB_TAG are not recorded.
        if (isFabView(view)) return;

        Activity activity = activityRef.get();

        UserStep step = new UserStep();
        step.setTime(System.currentTimeMillis());
        step.setEventType("tap");
        step.setEvent("click");
        step.setName(activity.getClass().getName());

        if (view != null) {
            String viewId;

            try {
                // A positive id is looked up as a resource entry name, so an id declared as btn_ok
                // gives "btn_ok"; any other id, such as View.NO_ID (-1), gives "resource ID=-1".
                if (view.getId() > 0) {
                    viewId = activity.getResources().getResourceEntryName(view.getId());
                } else {
                    viewId = String.format("resource ID=%d", view.getId());
                }
            } catch (Exception e) {
                // getResourceEntryName throws for ids that are not in the resources, so the
                // numeric form is used instead, and "@null" is the last resort.
                try {
                    viewId = String.format("resource ID=%d", view.getId());
                } catch (Exception ex) {
                    viewId = "@null";
                    ex.printStackTrace();
                }
            }


            step.setViewId(viewId);
            step.setViewType(view.getClass().getName());
        }

        addStep(step);
    }

    /**
     * Records the view as tapped, as a click on it would.
     */
    public void trackView(View view) {
        // Lets callers log a tap on a view explicitly; the same activity and tag checks apply.
        onViewClicked(view);
    }

    public void onActivityResumed(Activity activity) {
        // Held weakly so the recorder does not keep a finished activity alive; onViewClicked
        // depends on it.
        this.activityRef = new WeakReference<>(activity);

        String sName = activity.getClass().getName();
        String sEventType = "resume";
        // A marker activity is still recorded, but under a fixed name and event type, which
        // appendTo prints as the name alone.
        if (isBugtagsObject(activity)) {
            sName = "@bugtags";
            sEventType = "bugtags";
        }

        UserStep step = new UserStep();
        step.setEventType(sEventType)
                .setName(sName)
                .setTime(System.currentTimeMillis());
        addStep(step);
    }

    public void onActivityPaused(Activity activity) {
        String sName = activity.getClass().getName();

        // 排除Bugtags自身引起的中断
        if (isBugtagsObject(activity)) return;

        UserStep step = new UserStep();
        step.setEventType("pause")
                .setName(sName)
                .setTime(System.currentTimeMillis());
        addStep(step);
    }

    /**
     * 记录Fragment Resume
     */
    public void onFragmentResumed(Fragment fragment) {
        String sName = fragment.getClass().getName();
        String sEventType = "resume"; // 默认是Resume

        // Marker fragments are skipped entirely, unlike marker activities on resume.
        if (isBugtagsObject(fragment)) return;

        UserStep step = new UserStep();
        step.setEventType(sEventType)
                .setName(sName)
                .setTime(System.currentTimeMillis());
        addStep(step);
    }

    /**
     * 记录Fragment Pause
     */
    public void onFragmentPaused(Fragment fragment) {
        String sName = fragment.getClass().getName();

        // 排除Bugtags自身引起的中断
        if (isBugtagsObject(fragment)) return;

        UserStep step = new UserStep();
        step.setEventType("pause")
                .setName(sName)
                .setTime(System.currentTimeMillis());
        addStep(step);
    }
}
