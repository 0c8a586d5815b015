package torvador.net.mydiarymylife.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's worker threads: executor for loading, background for other work off the main
 * thread. start and stop may each be called again while already started or stopped.
 */
public final class AppExecutors {
    public static ExecutorService executor;
    public static ExecutorService background;

    /**
     * Single-thread executors run their tasks one at a time, in submission order.
     */
    public static synchronized void start() {
        // Only a missing or shut-down executor is replaced, so a repeated start keeps queued work.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        if (background == null || background.isShutdown()) {
            background = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Work already submitted still runs; new work waits for the next start.
     */
    public static synchronized void stop() {
        if (executor != null) {
            // shutdown lets queued tasks finish. Submitting to a shut-down executor throws
            // RejectedExecutionException.
            executor.shutdown();
        }
        if (background != null) {
            background.shutdown();
        }
    }
}
