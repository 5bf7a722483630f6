/*
 * Relies on the host forwarding each dispatched touch to onDispatchTouchEvent, and does nothing
 * until a step recorder is set. Only the lifting of a finger counts; the tapped view is found by
 * walking the activity's view tree with screen coordinates.
 */
package io.bugtags.library.obfuscated;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Turns the host's touches into user steps: on a tap, the clickable view under the finger goes to
 * the step recorder.
 */
public class ViewTracking {

    public interface ViewClickListener {
        void onViewClicked(View view);
    }

    /**
     * Marks the library's own screens, which user steps leave out.
     */
    public interface BugtagsMarker {
    }

    private ViewClickListener stepRecorder;

    public void setStepRecorder(ViewClickListener stepRecorder) {
        this.stepRecorder = stepRecorder;
    }

    public void onDispatchTouchEvent(Activity activity, MotionEvent event) {
        // Only ACTION_UP counts, so a press, a drag and then a lift count as a tap wherever the
        // finger was lifted.
        if (stepRecorder == null || event.getActionMasked() != MotionEvent.ACTION_UP) return;
        // Raw coordinates are relative to the screen, matching getLocationOnScreen in the search,
        // so window offsets cancel out.
        View tapped = findClickable(activity.getWindow().getDecorView(),
                (int) event.getRawX(), (int) event.getRawY());
        if (tapped != null) {
            stepRecorder.onViewClicked(tapped);
        }
    }

    /**
     * The deepest visible clickable view under the point, topmost child first.
     */
    private View findClickable(View view, int x, int y) {
        int[] origin = new int[2];
        view.getLocationOnScreen(origin);
        // Hidden views and points outside the view's on-screen bounds end this branch; the right
        // and bottom edges are exclusive, so for a view at x 100 that is 50 wide, x 150 misses it.
        if (view.getVisibility() != View.VISIBLE || x < origin[0] || y < origin[1]
                || x >= origin[0] + view.getWidth() || y >= origin[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried from last to first because later children draw on top, so the
            // topmost view under the finger wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findClickable(group.getChildAt(i), x, y);
                if (found != null) return found;
            }
        }
        // A leaf that is not clickable, or a group with no clickable child under the point,
        // returns null, so a clickable ancestor takes the tap instead.
        return view.isClickable() ? view : null;
    }
}
