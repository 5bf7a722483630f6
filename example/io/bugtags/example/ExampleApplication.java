/*
 * Before any activity exists, sets the server environment the agent uses and starts the agent with
 * default options. The system properties example.server and example.appKey can override the server
 * URL and the app key.
 */
package io.bugtags.example;

import android.app.Application;

import io.bugtags.library.BugtagsOptions;
import io.bugtags.library.obfuscated.BugtagsAgentImpl;
import io.bugtags.library.obfuscated.ServerEnvironment;

import java.io.IOException;

/**
 * Example host application: points the agent at the report server and starts it.
 */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before init, so the agent starts with this environment already in place.
        BugtagsAgentImpl.serverEnvironment = new ServerEnvironment(
                System.getProperty("example.server", "http://127.0.0.1:8099"), "example");
        try {
            BugtagsAgentImpl.init(this, System.getProperty("example.appKey", "example-key"), 0, new BugtagsOptions());
        } catch (IOException e) {
            // A failed start is rethrown unchecked, so the application fails to create instead of
            // running without the agent.
            throw new RuntimeException(e);
        }
    }
}
