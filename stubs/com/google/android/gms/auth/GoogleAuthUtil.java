// Stand-in for Play Services' GoogleAuthUtil (com.google.android.gms.auth); Google's sign-in service is not
// rebuilt. It gives an access token for a Google account that the device's AccountManager holds and refuses
// any other account.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final Map<String, String> tokens = new HashMap<>();

    private GoogleAuthUtil() {
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName))
                return tokens.computeIfAbsent(accountName + " " + scope, key -> UUID.randomUUID().toString());
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static synchronized void clearToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
