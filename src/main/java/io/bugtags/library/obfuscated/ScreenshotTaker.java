/*
 * Renders an activity's window to a PNG and returns its path. take sizes the bitmap through
 * WindowAdjuster, asks Screenshot for a GL frame, hides the views WindowAdjuster marks as ignored
 * and draws the decor view. It then restores those views, lays the GL frame underneath and writes
 * the file. Any exception or out-of-memory error ends in a logged warning and a null result.
 */
package io.bugtags.library.obfuscated;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws an activity's window into a PNG in the app's cache dir.
 */
public class ScreenshotTaker {
    public interface ScreenshotCallback {
        void onScreenshotTaken(String filePath);
    }

    /**
     * The PNG's path, or null when it could not be made. The bitmap has the size WindowAdjuster
     * gives; views it ignores are hidden during the draw. A GL frame goes under the window, showing
     * where the window is clear (a SurfaceView clears its area).
     */
    public static String take(Activity activity) {
        try {
            View decor = activity.getWindow().getDecorView();
            Point size = WindowAdjuster.adjustWindowSize(new Point(decor.getWidth(), decor.getHeight()));
            // A decor that has not been laid out, or an adjusted size of zero, returns null before
            // any waiting or allocation.
            if (size.x <= 0 || size.y <= 0) return null;
            // For a GL app this can block for up to Screenshot's wait; for other apps it returns
            // null at once.
            Bitmap frame = Screenshot.nextFrame();
            Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            List<View> hidden = new ArrayList<View>();
            // Views already invisible or gone are not visited, so only the views this call changed
            // are made visible again afterwards.
            hideIgnored(decor, hidden);
            try {
                decor.draw(canvas);
            } finally {
                for (View view : hidden) {
                    view.setVisibility(View.VISIBLE);
                }
            }
            if (frame != null) {
                Paint paint = new Paint();
                // DST_OVER paints the frame only where the drawn window is transparent, so opaque
                // UI stays on top.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                canvas.drawBitmap(frame, 0, 0, paint);
            }
            // createTempFile puts a unique part between the prefix and the suffix, so repeated
            // screenshots do not overwrite each other; nothing here deletes the files.
            File file = File.createTempFile("bugtags_", ".png", activity.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file.getAbsolutePath();
        } catch (Exception | OutOfMemoryError e) {
            Logger.warn("screenshot failed: ", e);
            return null;
        }
    }

    private static void hideIgnored(View view, List<View> hidden) {
        if (view.getVisibility() != View.VISIBLE) return;
        // An ignored group is hidden as a whole, so its children are not visited.
        if (WindowAdjuster.shouldIgnore(view)) {
            view.setVisibility(View.INVISIBLE);
            hidden.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                hideIgnored(group.getChildAt(i), hidden);
            }
        }
    }
}
