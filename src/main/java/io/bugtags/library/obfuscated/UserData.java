/*
 * Keeps user-supplied key/value strings in a map. Every put, remove or clear sends the whole map,
 * as the JSON from get, to the dispatcher, so it always receives the full current set and never
 * just the change.
 */
package io.bugtags.library.obfuscated;

import java.util.HashMap;

public class UserData implements LogSource {
    private LogDispatcher logDispatcher;
    private HashMap<String, String> data = new HashMap<String, String>();

    public void setLogDispatcher(LogDispatcher logDispatcher) {
        this.logDispatcher = logDispatcher;
    }

    public void put(String key, String value) {
        try {
            data.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        dispatchAll();
    }

    public void remove(String key) {
        try {
            data.remove(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        dispatchAll();
    }

    public void clear() {
        this.data.clear();

        dispatchAll();
    }

    /**
     * Does nothing until setLogDispatcher has supplied a dispatcher; get still returns the map.
     */
    public void dispatchAll() {
        if (this.logDispatcher != null) {
            this.logDispatcher.dispatch(this, get());
        }
    }

    public String get() {
        return JsonObject.fromMap(data).toString();
    }

    @Override
    public int type() {
        return 2;
    }
}
