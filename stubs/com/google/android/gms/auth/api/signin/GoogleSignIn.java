// Stand-in for Play Services' GoogleSignIn; Google's sign-in service is not rebuilt. The sign-in screen's
// result names the signed-in account under AccountManager.KEY_ACCOUNT_NAME; without one, sign-in failed.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null)
            return Tasks.forException(new Exception("12501: sign-in cancelled"));
        return Tasks.forResult(new GoogleSignInAccount(name));
    }
}
