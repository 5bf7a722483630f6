/*
 * Writes a screenshot path as an object with one path key, and parse restores it. Issue writes
 * this object under image. When loading, Issue rebuilds it only if that key holds an object.
 */
package io.bugtags.library.obfuscated;

import java.io.IOException;

/**
 * The screenshot of an issue, by its file path.
 */
public class ImageAttachment implements JsonWriter.JsonSerializable {
    private String filePath;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void toStream(JsonWriter stream) throws IOException {
        stream.beginObject();
        stream.name("path").value(filePath);
        stream.endObject();
    }

    public void parse(JsonObject jsonData) {
        this.filePath = jsonData.optString("path");
    }
}
