/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth).
 * The sign-in intent carries the one local account; handing it back as the result and passing it
 * to GoogleSignIn.getSignedInAccountFromIntent signs that account in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String LOCAL_EMAIL = "local@localhost";
    static final String LOCAL_NAME = "Local user";

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * An intent for this app's own package; no activity answers it, so whoever starts it must
     * return it as the result itself.
     */
    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.setPackage(context.getPackageName());
        intent.putExtra(GoogleSignIn.EXTRA_EMAIL, LOCAL_EMAIL);
        intent.putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, LOCAL_NAME);
        return intent;
    }

    /**
     * The stand-in has no API client; the client itself is what GoogleSignInApi takes.
     */
    public GoogleSignInClient asGoogleApiClient() {
        return this;
    }

    void signOut() {
        GoogleSignIn.getPreferences(context).edit().clear().commit();
    }
}
