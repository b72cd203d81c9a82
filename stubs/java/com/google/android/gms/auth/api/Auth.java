/*
 * Stand-in for com.google.android.gms.auth.api.Auth (play-services-auth): only GoogleSignInApi,
 * which the app uses to revoke the local sign-in.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }
}
