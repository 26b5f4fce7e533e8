// Stand-in for Play Services' GoogleSignInOptions; Google's sign-in service is not rebuilt.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GoogleSignInOptions {
    /**
     * Starts with no scopes, whereas Play Services' default also asks for the user's ID and basic
     * profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<>(), false, null);

    final List<Scope> scopes;
    final boolean email;
    final String idTokenClientId;

    private GoogleSignInOptions(List<Scope> scopes, boolean email, String idTokenClientId) {
        this.scopes = scopes;
        this.email = email;
        this.idTokenClientId = idTokenClientId;
    }

    public static final class Builder {
        private final List<Scope> scopes;
        private boolean email;
        private String idTokenClientId;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(options.scopes);
            email = options.email;
            idTokenClientId = options.idTokenClientId;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        /**
         * Duplicates stay listed here; Play Services keeps scopes in a set.
         */
        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            scopes.addAll(Arrays.asList(more));
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, email, idTokenClientId);
        }
    }
}
