/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi (play-services-auth): only
 * revokeAccess, which signs the local account out at once and reports success.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {

    /**
     * Takes what GoogleSignInClient.asGoogleApiClient returns.
     */
    public PendingResult<Status> revokeAccess(GoogleSignInClient client) {
        client.signOut();
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
