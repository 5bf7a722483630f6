/*
 * Routes two screenshot questions to one callback: the size to capture and whether a view is left
 * out. The callback sits in a static volatile field that any thread may replace or clear. Each
 * query reads the field once into a local, so a concurrent setCallback(null) between the null
 * check and the call cannot cause a NullPointerException.
 */
package io.bugtags.library.obfuscated;

import android.graphics.Point;
import android.view.View;

/**
 * Tells ScreenshotTaker how big a screenshot is and which views it leaves out, through the
 * callback the agent sets.
 */
public class WindowAdjuster {
    public interface Callback {
        Point adjustWindowSize(Point size);

        boolean shouldIgnore(View view);
    }

    private static volatile Callback callback;

    public static void setCallback(Callback callback) {
        WindowAdjuster.callback = callback;
    }

    /**
     * The screenshot size for a window of the given size; the size itself without a callback.
     */
    public static Point adjustWindowSize(Point size) {
        Callback current = callback;
        return current == null ? size : current.adjustWindowSize(size);
    }

    /**
     * True when the view must not show in screenshots; false without a callback.
     */
    public static boolean shouldIgnore(View view) {
        Callback current = callback;
        return current != null && current.shouldIgnore(view);
    }
}
