// Stand-in for Play Services' Task (com.google.android.gms.tasks); Play Services is not rebuilt.
// Listeners run on the main thread, also those added after the task has ended.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        successListeners.add(listener);
        if (complete)
            deliver();
        return this;
    }

    public synchronized Task<T> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        if (complete)
            deliver();
        return this;
    }

    synchronized void succeed(T value) {
        result = value;
        complete = true;
        deliver();
    }

    synchronized void fail(Exception e) {
        exception = e;
        complete = true;
        deliver();
    }

    /** Hands the outcome to each listener not yet called, on the main thread. */
    private void deliver() {
        if (exception == null) {
            for (OnSuccessListener<? super T> listener : successListeners)
                main.post(() -> listener.onSuccess(result));
        } else {
            for (OnFailureListener listener : failureListeners)
                main.post(() -> listener.onFailure(exception));
        }
        successListeners.clear();
        failureListeners.clear();
    }
}
