/*
 * Groups the text logs of one issue with its crash log and moves them to and from JSON, one key
 * per log. IssueManager has a LogCollector fill it and may then replace the crash log through
 * setCrashLog.
 */
package io.bugtags.library.obfuscated;

import java.io.IOException;

/**
 * 日志集合
 */
public class LogBundle implements JsonWriter.JsonSerializable {
    private String consoleLog;
    private String btgLog;
    private String userStep;
    private String userData;
    private ExceptionInfo crashLog;
    private String networkLog;

    public void setLogs(final String consoleLog,
                        final String btgLog,
                        final String userStep,
                        final String userData,
                        final String networkLog) {
        this.consoleLog = consoleLog;
        this.btgLog = btgLog;
        this.userStep = userStep;
        this.userData = userData;
        // setLogs always replaces the crash log with an empty one, so setCrashLog has to be called
        // after it.
        this.crashLog = new ExceptionInfo();
        this.networkLog = networkLog;
    }

    public void setCrashLog(ExceptionInfo crashLog) {
        this.crashLog = crashLog;
    }

    @Override
    public void toStream(final JsonWriter stream) throws IOException {
        stream.beginObject();
        stream.name("console_log").value(consoleLog);
        stream.name("btg_log").value(btgLog);
        stream.name("user_step").value(userStep);
        stream.name("user_data").value(userData);
        // crash_log is given the ExceptionInfo itself, and parse reads it back as an object
        // through optObject.
        stream.name("crash_log").value(crashLog);
        stream.name("network_log").value(networkLog);
        stream.endObject();
    }

    public void parse(final JsonObject jsonData) {

        consoleLog = jsonData.optString("console_log");
        btgLog = jsonData.optString("btg_log");
        userStep = jsonData.optString("user_step");
        userData = jsonData.optString("user_data");
        // A fresh ExceptionInfo is built on each parse and filled from the "crash_log" object that
        // toStream wrote.
        crashLog = new ExceptionInfo();
        crashLog.parse(jsonData.optObject("crash_log"));
        networkLog = jsonData.optString("network_log");
    }

}
