/*
 * Installs one shared handler as the JVM default uncaught-exception handler, chained in front of
 * whatever handler was installed before. Listeners are weak keys, so registering the same one
 * twice keeps one entry and collected listeners drop out. On a crash, every listener runs first,
 * then the previous handler or a stderr dump, and then the process is killed.
 */
package io.bugtags.library.obfuscated;

import java.util.Iterator;
import java.util.WeakHashMap;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private WeakHashMap<CrashListener, Boolean> listeners;

    // 监听者 listener 只保持弱引用，当其被回收之后，CrashHandler 也会随之丢弃
    public static void register(CrashListener listener) {
        final Thread.UncaughtExceptionHandler ueh = Thread.getDefaultUncaughtExceptionHandler();
        CrashHandler handler;
        // Reuses an installed CrashHandler, so repeated register calls never stack handlers on top
        // of each other.
        if (ueh instanceof CrashHandler) {
            handler = (CrashHandler) ueh;
        } else {
            handler = new CrashHandler(ueh);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        handler.listeners.put(listener, true);
    }

    public static void unregister(CrashListener listener) {
        final Thread.UncaughtExceptionHandler ueh = Thread.getDefaultUncaughtExceptionHandler();
        if (ueh instanceof CrashHandler) {
            CrashHandler handler = (CrashHandler) ueh;
            handler.listeners.remove(listener);
            // When the last listener is gone the previous handler is put back; WeakHashMap's size
            // also drops for listeners already collected.
            if (handler.listeners.size() == 0) {
                Thread.setDefaultUncaughtExceptionHandler(handler.defaultHandler);
            }
        }
    }

    private CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.listeners = new WeakHashMap<>();
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Iterator<CrashListener> iterator = this.listeners.keySet().iterator();
        while (iterator.hasNext()) {
            CrashListener listener = iterator.next();
            listener.onCrash(t, e);
        }

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            System.err.printf("Exception in thread \"%s\" \n", t.getName());
            e.printStackTrace(System.err);
        }

        // Reached only if the previous handler returns; the process is then killed, with
        // System.exit(10) following.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
