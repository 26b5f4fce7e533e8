// Stand-in for Play Services' Tasks (com.google.android.gms.tasks); Play Services is not rebuilt.
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class Tasks {
    private Tasks() {
    }

    /** Runs the work on the executor; the task ends with its result or with what it threw. */
    public static <T> Task<T> call(Executor executor, Callable<T> work) {
        Task<T> task = new Task<>();
        executor.execute(() -> {
            try {
                task.succeed(work.call());
            } catch (Exception e) {
                task.fail(e);
            }
        });
        return task;
    }

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.succeed(result);
        return task;
    }

    public static <T> Task<T> forException(Exception e) {
        Task<T> task = new Task<>();
        task.fail(e);
        return task;
    }
}
