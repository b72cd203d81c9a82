/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth).
 * The sign-in intent opens SignInHubActivity, which signs in the one local account.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    static final String LOCAL_EMAIL = "local@localhost";
    static final String LOCAL_NAME = "Local user";

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInHubActivity.class);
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
