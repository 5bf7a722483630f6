/*
 * Caches two pairs of pixel sizes in static fields for code that has no Context. The first pair is
 * the full physical display from getRealMetrics; the second is the app's display metrics from its
 * resources, which can leave out system decorations.
 */
package io.bugtags.library.obfuscated;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Display and window sizes in pixels; 0 before init.
 */
public class ScreenSize {
    private static int screenWidth;
    private static int screenHeight;
    private static int width;
    private static int height;

    /**
     * Calling this again refreshes all four values; the cached sizes stay as they were until it is
     * called again.
     */
    public static void init(Context context) {
        DisplayMetrics real = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(real);
        screenWidth = real.widthPixels;
        screenHeight = real.heightPixels;
        // Screenshot reads its GL frame at this window size, not at the real display size.
        DisplayMetrics window = context.getResources().getDisplayMetrics();
        width = window.widthPixels;
        height = window.heightPixels;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }
}
