/*
 * Runs all background work in order on one thread. So DataUploader's config request and data
 * upload, queued in that order, never overlap.
 */
package io.bugtags.library.obfuscated;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared background thread; tasks run in the order they are given.
 */
public class BackgroundExecutor {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
