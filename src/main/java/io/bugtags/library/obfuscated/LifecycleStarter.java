/*
 * Receives the configuration during agent construction; onStart does nothing.
 */
package io.bugtags.library.obfuscated;

public class LifecycleStarter {
    public void onStart(PlatformConfiguration configuration) {
    }
}
