// Stand-in for the Google sign-in service (not served): the sign-in entry points that the extension calls; the last signed-in account is kept in the app's preferences.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignIn {

    private static final String PREFERENCES = "com.google.android.gms.signin";
    private static final String ACCOUNT = "account";

    /**
     * Set only by getClient, and keep and silentSignIn read it, so both throw a
     * NullPointerException if no client was made first; the public library needs no such call
     * order.
     */
    static Context appContext;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient(options);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String json = preferences(context).getString(ACCOUNT, null);
        try {
            return json == null ? null : new GoogleSignInAccount(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    static void keep(GoogleSignInAccount account) {
        SharedPreferences.Editor editor = preferences(appContext).edit();
        if (account == null) {
            editor.remove(ACCOUNT);
        } else {
            editor.putString(ACCOUNT, account.toJson());
        }
        editor.commit();
    }

    /** The sign-in screen's result: the account's fields in the intent's extras. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = null;
        try {
            account = data != null && data.getExtras() != null ? GoogleSignInAccount.fromExtras(data.getExtras()) : null;
        } catch (JSONException e) {
            account = null;
        }
        if (account == null) {
            return Task.forException(new ApiException(12501, "SIGN_IN_CANCELLED"));
        }
        keep(account);
        return Task.forResult(account);
    }
}
