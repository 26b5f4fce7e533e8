// Stand-in for Play Services' GoogleSignInClient; Google's sign-in service is not rebuilt. Its intent is for
// the system's sign-in screen, which answers with the chosen account's name (AccountManager.KEY_ACCOUNT_NAME).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_ID_TOKEN_CLIENT_ID = "idTokenClientId";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : options.scopes)
            scopes.add(scope.getScopeUri());
        return new Intent(ACTION_SIGN_IN)
                .setPackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE)
                .putStringArrayListExtra(EXTRA_SCOPES, scopes)
                .putExtra(EXTRA_ID_TOKEN_CLIENT_ID, options.idTokenClientId);
    }
}
