/*
 * No-argument hook run after an issue is created or sent.
 */
package io.bugtags.library.obfuscated;

public interface TaskCallback {
    void run();
}
