/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthException (play-services-auth-base), which
 * GoogleAccountCredential.getToken declares and DriveServiceHelper catches.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
