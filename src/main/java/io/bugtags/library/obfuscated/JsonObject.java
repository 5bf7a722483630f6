/*
 * Extends org.json's JSONObject with a helper that builds an object from a string map and with a
 * nested-object getter that never returns null. fromMap copies each pair; a pair that org.json
 * rejects is printed as a stack trace and skipped, so the result can hold fewer entries than the
 * map.
 */
package io.bugtags.library.obfuscated;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * org.json's object with a JsonObject view of nested objects.
 */
public class JsonObject extends JSONObject {

    public JsonObject() {
    }

    public JsonObject(String json) throws JSONException {
        super(json);
    }

    public static JsonObject fromMap(Map<String, String> map) {
        JsonObject object = new JsonObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                // With org.json, a null value removes the key rather than storing a null.
                object.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    /**
     * An absent or non-object entry gives an empty JsonObject, so parse methods can read it.
     */
    public JsonObject optObject(String name) {
        JSONObject nested = optJSONObject(name);
        try {
            // The nested object is copied by round-tripping it through its text, because a plain
            // JSONObject cannot be cast to this subclass.
            return nested == null ? new JsonObject() : new JsonObject(nested.toString());
        } catch (JSONException e) {
            return new JsonObject();
        }
    }
}
