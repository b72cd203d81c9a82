/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthUtil (play-services-auth-base), which needs
 * the Play services host. The served GoogleAccountCredential calls these two methods: a token is
 * handed out only for the account that the local sign-in (GoogleSignIn stand-in) has signed in.
 */
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /**
     * "local:" + the account name; an account that is not signed in needs the user first.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws UserRecoverableAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(accountName)) {
            throw new UserRecoverableAuthException("Not signed in: " + accountName);
        }
        return "local:" + accountName;
    }

    /**
     * Tokens are not cached, so there is nothing to clear.
     */
    public static void clearToken(Context context, String token) {
    }
}
