/*
 * Stand-in for the sign-in screen of play-services-auth (SignInHubActivity), which the sign-in
 * intent opens. It signs in the one local account at once and returns it as its result.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignIn.getPreferences(this).edit()
                .putString(GoogleSignIn.EXTRA_EMAIL, GoogleSignInClient.LOCAL_EMAIL)
                .putString(GoogleSignIn.EXTRA_DISPLAY_NAME, GoogleSignInClient.LOCAL_NAME)
                .commit();
        setResult(RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_EMAIL, GoogleSignInClient.LOCAL_EMAIL)
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, GoogleSignInClient.LOCAL_NAME));
        finish();
    }
}
