// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth): Google's
// sign-in service can't be had here, so the client signs in the local account of
// LocalSignInActivity. It replaces the real class.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /**
     * The account in the result of LocalSignInActivity, or an ApiException with the status that
     * the result carries (12501 when no account was chosen; 8, an internal error, without a
     * result).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra(LocalSignInActivity.EXTRA_EMAIL)) {
            return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(LocalSignInActivity.EXTRA_ID_TOKEN)));
        }
        Status status = data == null ? Status.RESULT_INTERNAL_ERROR
                : new Status(data.getIntExtra(LocalSignInActivity.EXTRA_STATUS, Status.RESULT_INTERNAL_ERROR.getStatusCode()));
        return Tasks.forException(new ApiException(status));
    }
}
