package io.bugtags.library.obfuscated;

public class ScreenshotTaker {
    public interface ScreenshotCallback {
        void onScreenshotTaken(String filePath);
    }
}
