package io.bugtags.agent.network;

import android.text.TextUtils;

import io.bugtags.library.obfuscated.BoundedQueue;
import io.bugtags.library.obfuscated.LogDispatcher;
import io.bugtags.library.obfuscated.LogSource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The network log, one per process: the last connections, each a time-stamped line.
 */
public class TransactionQueue implements LogSource {
    private static final TransactionQueue instance = new TransactionQueue();

    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    private final BoundedQueue<String> transactions = new BoundedQueue<String>(1000);
    private LogDispatcher logDispatcher;

    public static TransactionQueue getInstance() {
        return instance;
    }

    public void setLogDispatcher(LogDispatcher logDispatcher) {
        this.logDispatcher = logDispatcher;
    }

    public synchronized void add(String transaction) {
        String line = dateFormat.format(new Date()) + ": " + transaction;
        transactions.add(line);
        if (logDispatcher != null) {
            logDispatcher.dispatch(this, line);
        }
    }

    @Override
    public int type() {
        return 3;
    }

    public synchronized String get() {
        return TextUtils.join("\n", transactions);
    }

    public synchronized void clear() {
        transactions.clear();
    }
}
