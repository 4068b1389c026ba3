package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in (play-services-auth is not served): a sign-in's outcome.
 */
public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
