/*
 * Asked by IssueManager.onCrash for a screenshot, reported back as a file path through the
 * callback.
 */
package io.bugtags.library.obfuscated;

public interface AppendixHandler {
    void attachAppendix(ScreenshotTaker.ScreenshotCallback listener);
}
