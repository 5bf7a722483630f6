/*
 * Coordinates two threads through static volatile state. A caller of nextFrame publishes a
 * one-shot latch in request and blocks on it. The GL thread's next onDrawFrame sees the latch,
 * reads the pixels into frame and releases the latch. nextFrame is synchronized, so only one
 * request is outstanding at a time.
 */
package io.bugtags.library.obfuscated;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/**
 * Hands the host's GL frame to ScreenshotTaker. The host calls onDrawFrame from its renderer at
 * the end of each frame; the first call marks it as a GL app. A screenshot then asks for a frame
 * and waits up to WAIT_MS for the next onDrawFrame to read it. The GL surface is taken to fill the
 * window (ScreenSize.getWidth() x getHeight()).
 */
public class Screenshot {
    private static final long WAIT_MS = 300;

    private static volatile boolean glApp = false;
    private static volatile CountDownLatch request;
    private static volatile Bitmap frame;

    public static void onDrawFrame(GL10 gl) {
        glApp = true;
        // Copied to a local so that nextFrame resetting request to null cannot swap the latch
        // between the check and countDown.
        CountDownLatch waiting = request;
        // A count of 0 means an earlier frame already served this request, so later frames skip
        // the costly read.
        if (waiting == null || waiting.getCount() == 0) return;
        try {
            frame = readFrame(gl, ScreenSize.getWidth(), ScreenSize.getHeight());
        } catch (Exception | OutOfMemoryError e) {
            Logger.warn("read GL frame failed: ", e);
        }
        // Counted down even after a failed read, so the waiter returns at once, and then finds
        // frame null.
        waiting.countDown();
    }

    /**
     * The next GL frame, or null for a non-GL app (no wait) or when none comes in time.
     */
    static synchronized Bitmap nextFrame() {
        if (!glApp) return null;
        // Cleared before the latch is published, so a frame that arrived late for an earlier,
        // timed-out request is not returned.
        frame = null;
        CountDownLatch latch = new CountDownLatch(1);
        request = latch;
        try {
            // The await result is ignored; after a timeout, frame is simply still null unless the
            // GL thread wrote it meanwhile.
            latch.await(WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and goes on to return whatever frame
            // holds.
            Thread.currentThread().interrupt();
        }
        request = null;
        Bitmap result = frame;
        // Cleared so that the static field does not keep the bitmap alive after handing it over.
        frame = null;
        return result;
    }

    /**
     * Reads RGBA pixels; GL rows start at the bottom, so they are flipped.
     */
    private static Bitmap readFrame(GL10 gl, int width, int height) {
        // Before ScreenSize.init the sizes are 0, so no pixels are read.
        if (width <= 0 || height <= 0) return null;
        // Four bytes per pixel: a 1080 x 1920 window needs 8294400 bytes here, plus an int array
        // of the same byte size below.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Output row y reads GL row height-1-y; with height 1920, output row 0 takes GL
                // row 1919.
                int i = ((height - 1 - y) * width + x) * 4;
                // The bytes come as R, G, B, A while Color.argb takes alpha first; & 0xff turns
                // each signed byte into 0 to 255.
                pixels[y * width + x] = Color.argb(buffer.get(i + 3) & 0xff, buffer.get(i) & 0xff,
                        buffer.get(i + 1) & 0xff, buffer.get(i + 2) & 0xff);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
