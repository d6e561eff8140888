/*
 * Runs BackgroundTask work on one shared background thread and posts the result to the main
 * looper. For each task, countScreenshots and then onResultReceived run in that order, on
 * different threads.
 */
package app.capture;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a task's work on a background thread and hands its result to the main thread.
 */
public class BackgroundTaskRunner {

    /**
     * With a single thread, tasks submitted from anywhere run one at a time, in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static <T> void execute(BackgroundTask<T> task) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // If this throws, nothing is posted and onResultReceived is never called for the task.
            T result = task.countScreenshots();
            mainHandler.post(() -> task.onResultReceived(result));
        });
    }

    public abstract static class BackgroundTask<T> {
        /** Runs off the main thread. */
        public abstract T countScreenshots();

        /** Runs on the main thread with what countScreenshots returned. */
        public abstract void onResultReceived(T result);
    }
}
