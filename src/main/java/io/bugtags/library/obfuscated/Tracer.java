/*
 * One static timestamp is shared by every caller: each trace prints the gap since the previous
 * trace anywhere in the process, or since the class was loaded for the first trace.
 */
package io.bugtags.library.obfuscated;

import android.os.SystemClock;

/**
 * Logs, at verbose, how long passed since the previous trace.
 */
public class Tracer {
    private static long last = SystemClock.elapsedRealtime();

    public static synchronized void trace(String label) {
        long now = SystemClock.elapsedRealtime();
        Logger.verbose("trace ", label, ": ", now - last, " ms");
        last = now;
    }
}
