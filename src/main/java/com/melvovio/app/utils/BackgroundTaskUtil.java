package com.melvovio.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs named background tasks: a task's work runs off the main thread and its result comes back
 * on the main thread. A running task can be looked up and cancelled by its name.
 */
public class BackgroundTaskUtil {

    /**
     * A task owner: doInBackground does the named work off the main thread, the other calls run
     * on the main thread.
     */
    public interface IBackgroundTask {

        Context getContext();

        Object doInBackground(String name, Object param);

        void onTaskCompleted(String name, Object result);

        void onTaskCancelled(String name);

        void onTaskProgress(String name, Object progress);
    }

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final HashMap<String, Future<?>> running = new HashMap<>();
    private static final HashMap<String, IBackgroundTask> owners = new HashMap<>();

    public static synchronized boolean isTaskRunning(String name) {
        Future<?> future = running.get(name);
        return future != null && !future.isDone();
    }

    public static synchronized void cancelTask(String name) {
        Future<?> future = running.remove(name);
        IBackgroundTask owner = owners.remove(name);
        if (future != null && future.cancel(true)) {
            new Handler(Looper.getMainLooper()).post(() -> owner.onTaskCancelled(name));
        }
    }

    public static synchronized void startTask(IBackgroundTask task, String name, Object param) {
        owners.put(name, task);
        running.put(name, executor.submit(() -> {
            Object result = task.doInBackground(name, param);
            new Handler(Looper.getMainLooper()).post(() -> task.onTaskCompleted(name, result));
        }));
    }
}
