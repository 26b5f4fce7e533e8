// Stand-in for Play Services' GoogleSignInAccount; Google's sign-in service is not rebuilt.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.auth.GoogleAuthUtil;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Unlike Play Services' profile name, this gives the email before '@'.
     */
    public String getDisplayName() {
        return email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
    }

    public Account getAccount() {
        return new Account(email, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
    }
}
