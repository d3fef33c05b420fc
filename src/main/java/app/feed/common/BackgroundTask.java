/*
 * Runs a one-shot job: execute marks it RUNNING and calls onPreExecute on the caller's thread, a
 * shared pool runs doInBackground, and the result is posted to the main looper. There the status
 * turns FINISHED before onPostExecute sees the result.
 */
package app.feed.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A task that runs doInBackground on a worker thread, between onPreExecute and onPostExecute on the
 * main thread. Its status goes PENDING, RUNNING, FINISHED; it runs once.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * One cached pool serves every task, so several tasks can run at the same time rather than one
     * after another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private volatile TaskStatus status = TaskStatus.PENDING;

    public final TaskStatus getStatus() {
        return status;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        // A second execute throws, even after the task has FINISHED.
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task runs once");
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        EXECUTOR.execute(() -> {
            Result result = doInBackground(params);
            new Handler(Looper.getMainLooper()).post(() -> {
                status = TaskStatus.FINISHED;
                onPostExecute(result);
            });
        });
        return this;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }
}
