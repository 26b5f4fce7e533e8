// Stand-in for Play Services' task listener (com.google.android.gms.tasks); Play Services is not rebuilt.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
