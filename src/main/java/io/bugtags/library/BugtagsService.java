/*
 * A service that does nothing: onBind returns null, so it cannot be bound, and it overrides no
 * other callback.
 */
package io.bugtags.library;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Declared in the manifest and named in the configuration; nothing starts it.
 */
public class BugtagsService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
