/*
 * Each startTask wraps doInBackground in a FutureTask, keeps it in a shared map under its name and
 * runs it on a cached thread pool. When it finishes, done() drops the map entry and posts the
 * result or the cancellation to the main thread. isTaskRunning and cancelTask read the same map,
 * so they only see tasks that were started and have not finished.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Runs named background tasks: doInBackground on a worker thread, then onTaskCompleted with its
 * result on the main thread, or onTaskCancelled when the task was cancelled or its work threw.
 */
public class BackgroundTaskUtil {

    public interface IBackgroundTask {

        Context getContext();

        Object doInBackground(String taskName, Object parameter);

        void onTaskCompleted(String taskName, Object result);

        void onTaskCancelled(String taskName);

        void onTaskProgress(String taskName, Object progress);
    }

    private static final ExecutorService workers = Executors.newCachedThreadPool();
    private static final Map<String, FutureTask<Object>> running = new ConcurrentHashMap<>();

    public static void startTask(final IBackgroundTask task, final String taskName, final Object parameter) {
        FutureTask<Object> future = new FutureTask<Object>(() -> task.doInBackground(taskName, parameter)) {
            @Override
            protected void done() {
                // Removes the entry only if it still maps to this future, so a finished older task
                // with the same name leaves a newer one in place.
                running.remove(taskName, this);
                Handler main = new Handler(Looper.getMainLooper());
                try {
                    // This throws CancellationException after cancelTask and ExecutionException
                    // when doInBackground threw; both end in onTaskCancelled.
                    Object result = get();
                    main.post(() -> task.onTaskCompleted(taskName, result));
                } catch (Exception e) {
                    AppConfig.Dev.log("BackgroundTaskUtil", taskName + " did not complete: " + e);
                    main.post(() -> task.onTaskCancelled(taskName));
                }
            }
        };
        // The task is stored before it runs, so done() always finds its entry to remove.
        running.put(taskName, future);
        workers.execute(future);
    }

    /** True while a task of this name is in flight. */
    public static boolean isTaskRunning(String taskName) {
        return running.containsKey(taskName);
    }

    public static void cancelTask(String taskName) {
        FutureTask<Object> future = running.get(taskName);
        if (future != null) {
            // This interrupts the worker and triggers done(), which reports onTaskCancelled.
            future.cancel(true);
        }
    }
}
