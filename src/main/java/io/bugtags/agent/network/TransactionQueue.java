/*
 * The single network log of the process. The proxy selector in Agent appends each requested URI to
 * it. Storage and dispatch come from ConsoleLogSource, and type tells this source apart from the
 * others.
 */
package io.bugtags.agent.network;

import io.bugtags.library.obfuscated.ConsoleLogSource;

/**
 * The network log, one per process: the last connections, each a time-stamped line, kept and
 * dispatched as ConsoleLogSource keeps its lines.
 */
public class TransactionQueue extends ConsoleLogSource {
    private static final TransactionQueue instance = new TransactionQueue();

    public static TransactionQueue getInstance() {
        return instance;
    }

    @Override
    public int type() {
        return 3;
    }
}
