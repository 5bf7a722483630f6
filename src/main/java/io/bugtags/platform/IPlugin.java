/*
 * The two calls the agent makes on each registered plugin. AgentTest shows a log call arriving as
 * type 4, and a user data change arriving as type 2 with its JSON.
 */
package io.bugtags.platform;

import io.bugtags.library.obfuscated.JsonObject;

/**
 * A host's plugin: it hears every log line and every listener entry of the server's config.
 */
public interface IPlugin {
    /**
     * type is the LogSource type of the line's source.
     */
    void dispatch(int type, String message);

    void addListener(JsonObject listener);
}
