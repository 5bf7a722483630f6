/*
 * Called by CrashHandler on the crashing thread, before the previous default handler runs.
 */
package io.bugtags.library.obfuscated;

public interface CrashListener {
    void onCrash(Thread thread, Throwable throwable);
}
