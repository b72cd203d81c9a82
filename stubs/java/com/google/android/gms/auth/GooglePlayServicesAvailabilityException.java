/*
 * Stand-in for com.google.android.gms.auth.GooglePlayServicesAvailabilityException
 * (play-services-auth-base): the served GoogleAccountCredential catches it, so it must exist; the
 * local sign-in needs no Play services and never throws it.
 */
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
