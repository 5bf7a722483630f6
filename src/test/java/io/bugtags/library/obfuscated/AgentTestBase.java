/*
 * Common setup for the agent tests. Before each test it clears the agent's private static started
 * flag by reflection so init runs again. It also remembers the JVM-wide default crash handler,
 * starts ReportServer on a free port over a fresh temporary folder, and points
 * BugtagsAgentImpl.serverEnvironment at it. After each test it waits for pending background work,
 * stops the server and puts the handler back. The helpers start the agent and drain the background
 * thread and main looper. They also read what the server saved under issues/ and what the agent
 * still keeps in its storage folder.
 */
package io.bugtags.library.obfuscated;

import android.app.Application;

import io.bugtags.library.BugtagsOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.ReportServer;

/**
 * Starts the report server stand-in in process and points the agent at it.
 */
public abstract class AgentTestBase {
    static final String APP_KEY = "test-app-key";

    @Rule
    public TemporaryFolder serverDir = new TemporaryFolder();
    ReportServer server;
    Application application;
    private Thread.UncaughtExceptionHandler hostHandler;

    /**
     * Each test is a fresh process to the agent: not started, and the JVM's crash handler back after.
     */
    @Before
    public void startServer() throws Exception {
        Field started = BugtagsAgentImpl.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);
        // Saved because starting the agent installs its own default uncaught-exception handler.
        hostHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Port 0 lets the system pick a free port, read back through server.port(). The server
        // accepts only requests signed for APP_KEY.
        server = ReportServer.start(0, serverDir.getRoot(), APP_KEY);
        BugtagsAgentImpl.serverEnvironment = new ServerEnvironment("http://127.0.0.1:" + server.port(), "test");
        application = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        drain();
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(hostHandler);
    }

    /**
     * Starts with invocation event 0 and waits for the start work. The cast fails if the start did
     * not put a BugtagsAgentImpl into AgentHolder.
     */
    BugtagsAgentImpl start(BugtagsOptions options) throws Exception {
        BugtagsAgentImpl.init(application, APP_KEY, 0, options);
        drain();
        return (BugtagsAgentImpl) AgentHolder.getAgent();
    }

    /**
     * Waits until every task given to the background thread so far has run.
     */
    static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The marker counts down only after the tasks queued before it on the background thread.
        // Idling the main looper afterwards runs whatever those tasks posted to the main thread.
        BackgroundExecutor.execute(done::countDown);
        done.await(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    File[] received(String suffix) {
        // listFiles gives null until the server has created the issues folder, hence the empty
        // array.
        File[] files = new File(serverDir.getRoot(), "issues").listFiles((d, name) -> name.endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    /**
     * The one issue the server received, as JSON.
     */
    JsonObject receivedIssue() throws Exception {
        File[] issues = received(".json");
        // Fails unless exactly one issue arrived, which is why tests delete the previous .json
        // before a second send.
        if (issues.length != 1) throw new AssertionError(issues.length + " issues received");
        return new JsonObject(new String(Files.readAllBytes(issues[0].toPath()), StandardCharsets.UTF_8));
    }

    File[] stored() {
        // The agent's own folder of issues it has not sent.
        File[] issues = new File(SdkCore.getStorage()).listFiles();
        return issues == null ? new File[0] : issues;
    }
}
