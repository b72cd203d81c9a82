/*
 * Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (play-services-auth-base):
 * what the GoogleAuthUtil stand-in throws for an account that is not signed in.
 */
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {

    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
