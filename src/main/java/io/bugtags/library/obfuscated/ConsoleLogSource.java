/*
 * Keeps timestamped console lines in a BoundedQueue built with 1000 and forwards each new line to
 * the dispatcher, if one is set. Its synchronized methods share one lock over the queue and the
 * formatter.
 */
package io.bugtags.library.obfuscated;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConsoleLogSource implements LogSource {
    private LogDispatcher logDispatcher;

    /**
     * One shared formatter; only format uses it, and only append calls format, while holding the
     * lock.
     */
    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

    private BoundedQueue<String> entries = new BoundedQueue<String>(1000);


    public void setLogDispatcher(LogDispatcher logDispatcher) {
        this.logDispatcher = logDispatcher;
    }

    /**
     * 追加一条日志：加上时间后放入队列，并分发给 logDispatcher。
     */
    public synchronized void append(final String message) {
        if (message == null) {
            return;
        }
        // A message "x" becomes "yyyy-MM-dd HH:mm:ss.SSS: x", with the current time filled in.
        String line = format(message);
        entries.add(line);

        if (logDispatcher != null) {
            logDispatcher.dispatch(this, line);
        }
    }

    @Override
    public int type() {
        return 4;
    }

    public synchronized void clear() {
        entries.clear();
    }

    public synchronized String get() {

        StringBuilder buf = new StringBuilder();

        int idx = 0;
        int size = entries.size();
        for (String line : entries) {
            buf.append(line);

            // Puts "\n" between lines but not after the last: with two lines idx is 0, then 1, and
            // 1 < 1 fails, so "a" and "b" give "a\nb"; an empty queue gives "".
            if (idx++ < size - 1) {
                buf.append("\n");
            }
        }

        return buf.toString();
    }

    private String format(final String message) {
        return dateFormat.format(new Date()) + ": " + message;
    }


}
