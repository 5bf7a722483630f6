/*
 * Sends one request to the current Session environment's URL plus the path, with the headers set
 * earlier, an optional body, and 15-second connect and read timeouts. The answer is read whole as
 * UTF-8 and parsed as a JsonObject; an empty answer gives an empty object. JSON errors are
 * rethrown as IOException, so callers handle one exception type. The connection is disconnected on
 * every path.
 */
package io.bugtags.library.obfuscated;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * One request to the report server over HttpURLConnection. A status other than 2xx is an
 * IOException.
 */
public class HttpRequest {
    private final String method;
    private final String path;
    /**
     * Keeps insertion order, and setting a name twice keeps the last value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public HttpRequest(String method, String path) {
        this.method = method;
        this.path = path;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public JsonObject send(String contentType, byte[] body) throws IOException {
        // The base URL is read at send time, so a change to the environment affects requests sent
        // afterwards.
        URL url = new URL(Session.getServerEnvironment().getUrl() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                // Set only when there is a body, and after the caller's headers, so it replaces
                // any Content-Type given through setHeader.
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            // Example: 204 passes with an empty body and gives {}. 404 or 500 becomes an
            // IOException that names the method, URL and status.
            if (status < 200 || status > 299) {
                throw new IOException(method + " " + url + " answered " + status);
            }
            // Reached only for 2xx, so the error body is never read.
            String answer = new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
            return answer.isEmpty() ? new JsonObject() : new JsonObject(answer);
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }

    public JsonObject sendJson(String json) throws IOException {
        return send("application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // Reads in 8 KB chunks until the end of the stream. The stream is closed here, so callers
        // do not close it.
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toByteArray();
    }
}
