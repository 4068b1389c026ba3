package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google sign-in (play-services-auth is not served, and it needs the Play services
 * app). The sign-in screen's result carries the account as the extras EXTRA_ID, EXTRA_EMAIL,
 * EXTRA_DISPLAY_NAME and EXTRA_PHOTO_URL; a result without EXTRA_ID signed nobody in.
 */
public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_PHOTO_URL = "photo_url";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Null when there is no result at all. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        GoogleSignInAccount account = null;
        if (data.hasExtra(EXTRA_ID)) {
            String photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
            account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_EMAIL),
                    data.getStringExtra(EXTRA_DISPLAY_NAME), photoUrl == null ? null : Uri.parse(photoUrl));
        }
        return new GoogleSignInResult(account);
    }

    /**
     * This does nothing in this stub, whereas Play services' signOut signs the account out and
     * returns a PendingResult.
     */
    public void signOut(GoogleApiClient client) {
    }
}
