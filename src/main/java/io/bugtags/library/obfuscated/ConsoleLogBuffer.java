/*
 * Captures console output by replacing System.out and System.err with print streams over
 * LineCopier. LineCopier writes each byte on to the old stream and collects finished lines into
 * one shared queue of up to 1000 lines. The first constructor call installs the wrappers. get and
 * clear read and reset the shared queue under its lock.
 */
package io.bugtags.library.obfuscated;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * The last lines the process writes to System.out and System.err. The streams are wrapped once per
 * process and still get everything.
 */
public class ConsoleLogBuffer {
    private static final BoundedQueue<String> lines = new BoundedQueue<String>(1000);
    private static boolean installed = false;

    public ConsoleLogBuffer() {
        synchronized (lines) {
            if (!installed) {
                installed = true;
                // Autoflush is on, so println output is flushed through to the old stream without
                // an explicit flush.
                System.setOut(new PrintStream(new LineCopier(System.out), true));
                System.setErr(new PrintStream(new LineCopier(System.err), true));
            }
        }
    }

    public String get() {
        synchronized (lines) {
            return TextUtils.join("\n", lines);
        }
    }

    public void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }

    private static class LineCopier extends OutputStream {
        private final OutputStream target;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LineCopier(OutputStream target) {
            this.target = target;
        }

        @Override
        public synchronized void write(int b) throws java.io.IOException {
            target.write(b);
            // Bytes are decoded only at a newline, so a multibyte UTF-8 character is never split.
            // A carriage return before the newline stays in the line. A final line without a
            // newline stays pending.
            if (b != '\n') {
                line.write(b);
                return;
            }
            synchronized (lines) {
                lines.add(new String(line.toByteArray(), StandardCharsets.UTF_8));
            }
            line.reset();
        }

        @Override
        public void flush() throws java.io.IOException {
            target.flush();
        }
    }
}
