/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (play-services-auth):
 * the local account of the GoogleSignIn stand-in.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * Holds only an email and display name; getAccount builds a new "com.google" Account from the
 * email.
 */
public class GoogleSignInAccount {
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
