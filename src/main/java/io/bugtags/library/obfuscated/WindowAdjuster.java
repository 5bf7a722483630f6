package io.bugtags.library.obfuscated;

import android.graphics.Point;
import android.view.View;

public class WindowAdjuster {
    public interface Callback {
        Point adjustWindowSize(Point size);

        boolean shouldIgnore(View view);
    }

    public static void setCallback(Callback callback) {
    }
}
