// Stand-in for the Google sign-in service (not served): a plain client: it starts the sign-in screen and forgets the kept account on sign-out and revoke.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra("requestEmail", options.requestEmail);
        intent.putExtra("idTokenClientId", options.idTokenClientId);
        intent.putExtra("serverAuthCodeClientId", options.serverAuthCodeClientId);
        return intent;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(GoogleSignIn.appContext);
        return account != null
                ? Task.forResult(account)
                : Task.<GoogleSignInAccount>forException(new ApiException(4, "SIGN_IN_REQUIRED"));
    }

    public Task<Void> signOut() {
        GoogleSignIn.keep(null);
        return Task.forResult(null);
    }

    /**
     * Revoking here only forgets the kept account, just as signOut does, whereas the public client
     * also revokes the access the user granted the app.
     */
    public Task<Void> revokeAccess() {
        GoogleSignIn.keep(null);
        return Task.forResult(null);
    }
}
