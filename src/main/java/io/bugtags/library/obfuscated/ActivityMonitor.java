/*
 * Tracks the host's foreground activity through Application lifecycle callbacks. On each resume it
 * keeps the activity weakly and tells every registered listener. On each pause it tells the
 * listeners as well. Only events after init are seen. Listeners can be added at any time from any
 * thread.
 */
package io.bugtags.library.obfuscated;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hears the host's activities resume and pause, without the host forwarding them, and keeps the
 * resumed one for the UI.
 */
public class ActivityMonitor {

    public interface Listener {
        void onResume(Activity activity);

        void onPause(Activity activity);
    }

    /**
     * Copy-on-write, so register can run while the callbacks iterate, and each loop works on a
     * snapshot.
     */
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private static Application application;
    /**
     * Weak, so a finished activity can be collected, and getResumedActivity then returns null. It
     * is not cleared on pause, so it can point to an activity that is paused but still alive.
     */
    private static WeakReference<Activity> resumed = new WeakReference<Activity>(null);

    /**
     * Registers the callbacks once per application. They arrive on the main thread, so the handler
     * is not needed to post them.
     */
    public static synchronized void init(Application app, Handler handler) {
        // A second init with the same application is ignored, so its callbacks are registered only
        // once. A different application registers another set.
        if (application == app) return;
        application = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumed = new WeakReference<Activity>(activity);
                for (Listener listener : listeners) {
                    listener.onResume(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                for (Listener listener : listeners) {
                    listener.onPause(activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static void register(Listener listener) {
        // A listener already present is not added again, so it is called once per event.
        listeners.addIfAbsent(listener);
    }

    public static Activity getResumedActivity() {
        return resumed.get();
    }
}
