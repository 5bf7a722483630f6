/*
 * Wraps android.util.JsonWriter so that each call returns this and calls can be chained, and adds
 * a value overload for objects that serialize themselves. A JsonSerializable writes its fields
 * through this same wrapper, so nested serializable values recurse through
 * value(JsonSerializable). toString runs a single value through a fresh wrapper over a
 * StringWriter and returns the text.
 */
package io.bugtags.library.obfuscated;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Chained wrapper of android.util.JsonWriter that also writes JsonSerializable values.
 */
public class JsonWriter {

    public interface JsonSerializable {
        void toStream(JsonWriter stream) throws IOException;
    }

    private final android.util.JsonWriter writer;

    public JsonWriter(Writer out) {
        this.writer = new android.util.JsonWriter(out);
    }

    public JsonWriter beginObject() throws IOException {
        writer.beginObject();
        return this;
    }

    public JsonWriter endObject() throws IOException {
        writer.endObject();
        return this;
    }

    public JsonWriter name(String name) throws IOException {
        writer.name(name);
        return this;
    }

    public JsonWriter value(String value) throws IOException {
        writer.value(value);
        return this;
    }

    public JsonWriter value(boolean value) throws IOException {
        writer.value(value);
        return this;
    }

    /**
     * The underlying writer is not set lenient, so it rejects NaN and infinite values.
     */
    public JsonWriter value(double value) throws IOException {
        writer.value(value);
        return this;
    }

    public JsonWriter value(long value) throws IOException {
        writer.value(value);
        return this;
    }

    public JsonWriter value(JsonSerializable value) throws IOException {
        // A null serializable becomes JSON null, so callers need no null check for optional nested
        // objects.
        if (value == null) {
            writer.nullValue();
        } else {
            // The object writes into this wrapper, so it must emit exactly one complete value,
            // such as a whole beginObject to endObject block, to keep the writer's nesting valid.
            value.toStream(this);
        }
        return this;
    }

    public void close() throws IOException {
        writer.close();
    }

    public static String toString(JsonSerializable value) throws IOException {
        StringWriter out = new StringWriter();
        JsonWriter writer = new JsonWriter(out);
        writer.value(value);
        // Closing before reading the text makes android.util.JsonWriter check that the document is
        // complete; if it is not, close throws IOException.
        writer.close();
        return out.toString();
    }
}
