/*
 * Immutable pair of values; only the URL has a getter, while the name shows up just in toString,
 * before the URL.
 */
package io.bugtags.library.obfuscated;

/**
 * The report server: its base URL and a name for the logs.
 */
public class ServerEnvironment {
    private final String url;
    private final String name;

    public ServerEnvironment(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return name + " " + url;
    }
}
