// Stand-in for Play Services' task listener (com.google.android.gms.tasks); Play Services is not rebuilt.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
