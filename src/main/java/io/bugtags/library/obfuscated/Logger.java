/*
 * Static logging front for the agent: every level method funnels into one step that filters by
 * level and joins the parts before handing them to android.util.Log.
 */
package io.bugtags.library.obfuscated;

import android.util.Log;

/**
 * One log tag for the whole agent. Each call joins its parts into one line; lines below the level
 * set by setLogLevel (android.util.Log numbers) are dropped.
 */
public class Logger {
    private static final String TAG = "Bugtags";
    /**
     * Starts at VERBOSE, the lowest Log priority, so every line prints until setLogLevel raises
     * it.
     */
    private static int logLevel = Log.VERBOSE;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void error(Object... parts) {
        print(Log.ERROR, parts);
    }

    public static void warn(Object... parts) {
        print(Log.WARN, parts);
    }

    public static void info(Object... parts) {
        print(Log.INFO, parts);
    }

    public static void debug(Object... parts) {
        print(Log.DEBUG, parts);
    }

    public static void verbose(Object... parts) {
        print(Log.VERBOSE, parts);
    }

    private static void print(int level, Object... parts) {
        // Log priorities rise from VERBOSE (2) to ERROR (6): with the level at WARN (5), warn and
        // error print while info and below return before any string is built.
        if (level < logLevel) return;
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            // Parts are appended with no separator, so callers supply their own spacing, as in
            // "send issue failed: " followed by the exception.
            line.append(part);
        }
        Log.println(level, TAG, line.toString());
    }
}
