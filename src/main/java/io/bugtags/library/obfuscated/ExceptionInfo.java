/*
 * Captures a Throwable's class name, message and printed stack trace as three strings, and moves
 * them to and from JSON under the keys name, reason and stack. LogBundle holds one as its crash
 * log.
 */
package io.bugtags.library.obfuscated;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionInfo implements JsonWriter.JsonSerializable {
    /**
     * 异常类名
     */
    private String name;

    /**
     * 异常描述
     */
    private String reason;

    /**
     * 堆栈
     */
    private String stackTrace;

    public ExceptionInfo() {
        // Empty strings instead of nulls, so an issue without a crash still writes three empty
        // values.
        this.name = "";
        this.reason = "";
        this.stackTrace = "";
    }


    public ExceptionInfo(Throwable e) {

        String msg = e.getMessage();
        String className = e.getClass().getName();
        // With no message the class name stands in: new IllegalStateException() gives
        // "java.lang.IllegalStateException" as both name and reason.
        if (msg == null) {
            msg = className;
        }
        this.name = className;


        this.reason = msg;

        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        e.printStackTrace(out);
        // Closing flushes the PrintWriter, so the full trace, causes included, is in the
        // StringWriter before it is read.
        out.close();

        this.stackTrace = sw.toString();
    }

    public void parse(final JsonObject jsonData) {
        this.name = jsonData.optString("name");
        this.reason = jsonData.optString("reason");
        this.stackTrace = jsonData.optString("stack");
    }

    @Override
    public void toStream(final JsonWriter stream) throws IOException {
        stream.beginObject();
        stream.name("name").value(this.name);
        stream.name("reason").value(this.reason);
        stream.name("stack").value(this.stackTrace);
        stream.endObject();
    }


}
