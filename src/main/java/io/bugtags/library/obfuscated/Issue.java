/*
 * Gathers the parts of a report and stores them. toStream writes id, type, token, status, content
 * and the nested device, logs and image objects. save writes that JSON into the issue's folder.
 * load reads it back and rebuilds each part, and remove deletes the folder's files and then the
 * folder. The folder must be set through setDir or load before save or remove.
 */
package io.bugtags.library.obfuscated;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One report: its logs, device facts, text and screenshot. Stored as issue.json in its own folder.
 */
public class Issue implements JsonWriter.JsonSerializable {
    private static final String FILE_NAME = "issue.json";

    private String id;
    private int type;
    private String token;
    private DeviceInfo deviceInfo;
    private LogBundle logBundle;
    /**
     * Empty instead of null, so an issue without a description writes an empty string.
     */
    private String content = "";
    private ImageAttachment image;
    /**
     * 0 new, 2 waiting for retryUpload.
     */
    private int status;
    /**
     * Null until setDir or load; save and remove use it directly.
     */
    private File dir;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public LogBundle getLogBundle() {
        return logBundle;
    }

    public void setLogBundle(LogBundle logBundle) {
        this.logBundle = logBundle;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ImageAttachment getImage() {
        return image;
    }

    public void setImage(ImageAttachment image) {
        this.image = image;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDir(String dir) {
        this.dir = new File(dir);
    }

    @Override
    public void toStream(JsonWriter stream) throws IOException {
        stream.beginObject();
        stream.name("id").value(id);
        stream.name("type").value(type);
        stream.name("token").value(token);
        stream.name("status").value(status);
        stream.name("content").value(content);
        // load reads the keys device, logs and image back, so renaming one here needs the same
        // change there.
        stream.name("device").value(deviceInfo);
        stream.name("logs").value(logBundle);
        stream.name("image").value(image);
        stream.endObject();
    }

    /**
     * Writes the issue into its folder, made if absent. A failure is logged.
     */
    public void save() {
        // Also creates missing parent folders, and does nothing if the folder already exists.
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, FILE_NAME))) {
            // The whole JSON is built as a string first, then written, replacing any earlier
            // issue.json.
            out.write(JsonWriter.toString(this));
        } catch (IOException e) {
            Logger.error("save issue failed: ", e);
        }
    }

    public void load(File dir) throws IOException, JSONException {
        this.dir = dir;
        // readAll closes the file stream after reading.
        String text = new String(HttpRequest.readAll(new FileInputStream(new File(dir, FILE_NAME))),
                StandardCharsets.UTF_8);
        JsonObject json = new JsonObject(text);
        id = json.optString("id");
        type = json.optInt("type");
        token = json.optString("token");
        status = json.optInt("status");
        content = json.optString("content");
        // A stored issue has no context or options. parse restores the options from the JSON.
        deviceInfo = new DeviceInfo(null, 0, null);
        deviceInfo.parse(json.optObject("device"));
        logBundle = new LogBundle();
        logBundle.parse(json.optObject("logs"));
        // Reset first, so loading into a reused Issue does not keep an earlier image. The image is
        // rebuilt only when the JSON holds one, so an issue saved without a screenshot loads with
        // null.
        image = null;
        if (json.optJSONObject("image") != null) {
            image = new ImageAttachment();
            image.parse(json.optObject("image"));
        }
    }

    public void remove() {
        // listFiles returns null when the folder is missing; then only the folder delete is tried.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }

    @Override
    public String toString() {
        return "Issue id: " + id + " type: " + type + " status: " + status + " dir: " + dir;
    }
}
