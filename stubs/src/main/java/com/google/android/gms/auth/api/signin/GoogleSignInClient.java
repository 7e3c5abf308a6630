// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth):
// its sign-in intent opens LocalSignInActivity instead of Google's sign-in service. It replaces
// the real class.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(context, LocalSignInActivity.class);
        if (options.isIdTokenRequested()) {
            intent.putExtra(LocalSignInActivity.EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
        }
        return intent;
    }

    /**
     * The local sign-in keeps no session of its own, so there is nothing to end.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
