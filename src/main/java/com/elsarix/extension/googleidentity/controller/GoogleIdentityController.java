/*
 * Wraps Google Sign-In for an extension context: setup builds a GoogleSignInClient from the
 * options, and until it has run, signIn, signInSilently, signOut, disconnect, isSignedIn and
 * getToken return false without acting. Outcomes come back asynchronously as named events with
 * JSON payloads through the context's dispatchEvent. The boolean return values only say whether
 * work was started. Interactive sign-in launches an activity under a request code, and
 * onActivityResult sends the matching result to the same handler that silent sign-in uses.
 * getToken posts to an OAuth2 token endpoint with OkHttp and reports the reply as a token event.
 * dispose clears the setup flag, so the guarded methods return false again.
 */
package com.elsarix.extension.googleidentity.controller;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.googleidentity.events.GoogleIdentityEvent;
import com.elsarix.extension.googleidentity.utils.Errors;
import com.elsarix.extension.googleidentity.utils.Logger;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIdentityController extends ActivityStateListener
{
    /**
     * Log tag passed to every Logger.d call in this class.
     */
    private static final String TAG = GoogleIdentityController.class.getSimpleName();

    /**
     * Request code given to startActivityForResult; onActivityResult handles only results that
     * carry this code.
     */
    private static final int RC_SIGN_IN = 5432345;

    /**
     * Set to true only by setup and to false by dispose; the guarded methods check it before
     * touching _client.
     */
    private boolean                _isSetup = false;
    /**
     * Kept after setup so that getToken can send serverClientID as the OAuth client_id.
     */
    private GoogleIdentityOptions  _options = null;
    private IExtensionContext      _extContext;
    /**
     * Created in setup and cleared in dispose, so it is non-null whenever _isSetup is true.
     */
    private GoogleSignInClient     _client = null;


    /**
     * Stores the context only; no sign-in client exists until setup is called.
     */
    public GoogleIdentityController ( IExtensionContext extensionContext )
    {
        super();
        _extContext = extensionContext;
    }


    public void dispose ()
    {
        _isSetup = false;
        _client = null;
        _extContext = null;
    }





    public boolean isSupported ()
    {
        return true;
    }


    /**
     * options and its serverClientID and scopes must be non-null, because all three are
     * dereferenced. The method always returns true. Calling it again replaces the client with one
     * built from the new options.
     */
    public boolean setup (GoogleIdentityOptions options)
    {
        Logger.d(TAG, "setup( [%s, %s, %s] )", options.clientID, options.serverClientID, options.scopes.toString());

        _options = options;

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);

        if (_options.requestEmail) builder.requestEmail();

        // Both requests take serverClientID as their argument, so an empty serverClientID skips
        // them even when the matching flag is true.
        if (options.requestIdToken && options.serverClientID.length() > 0) {
            builder.requestIdToken(options.serverClientID);
        }

        if (options.requestServerAuthCode && options.serverClientID.length() > 0) {
            builder.requestServerAuthCode(options.serverClientID);
        }

        // Each scope string becomes its own requested Scope, in list order; an empty list requests
        // none beyond the defaults.
        for (String scope : options.scopes) {
            builder.requestScopes(new Scope(scope));
        }
        GoogleSignInOptions gso = builder.build();

        // The client is bound to the activity the context returns at setup time.
        _client = GoogleSignIn.getClient(_extContext.getActivity(), gso);

        _isSetup = true;

        // Dispatched after _isSetup is set, so a listener that reacts by calling signIn finds the
        // controller ready.
        _extContext.dispatchEvent("googleidentity:setupcomplete", "{}");

        return true;
    }


    /**
     * Reads the account that Google Sign-In last cached for this activity; it does not contact the
     * server.
     */
    public boolean isSignedIn ()
    {
        Logger.d(TAG, "isSignedIn()");

        boolean result = false;
        if (_isSetup) {
            // Check for existing Google Sign In account, if the user is already signed in
            // the GoogleSignInAccount will be non-null.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(_extContext.getActivity());
            if (account != null) {
                result = true;
            }
        }
        return result;
    }


    /**
     * A true result means only that the sign-in screen was launched. Success or failure arrives
     * later through onActivityResult and handleSignInResult as a signin or error event.
     */
    public boolean signIn ()
    {
        Logger.d(TAG, "signIn()");

        boolean result = false;
        if (_isSetup) {
            //
            // Sign in
            Intent signInIntent = _client.getSignInIntent();
            _extContext.getActivity().startActivityForResult(signInIntent, RC_SIGN_IN);

            result = true;
        }
        return result;
    }


    public boolean signInSilently ()
    {
        Logger.d(TAG, "signInSilently()");

        boolean result = false;
        if (_isSetup) {
            // The task completes later; its result is reported through handleSignInResult, the
            // same path used by interactive sign-in.
            Task<GoogleSignInAccount> task = _client.silentSignIn();
            task.addOnCompleteListener(
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                            handleSignInResult(task);
                        }
                    });
            result = true;
        }
        return result;
    }


    public boolean signOut ()
    {
        Logger.d(TAG, "signOut()");

        boolean result = false;
        if (_isSetup) {
            // The listener does not inspect the task, so the signout event is sent whether
            // sign-out succeeded or failed.
            _client.signOut().addOnCompleteListener(
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            _extContext.dispatchEvent("googleidentity:signout", "{}");
                        }
                    });
            result = true;
        }
        return result;
    }


    public boolean disconnect ()
    {
        Logger.d(TAG, "disconnect()");

        boolean result = false;
        if (_isSetup) {
            //
            // Revoke all access so the next time the user wants to sign in it will be require re-authorization
            _client.revokeAccess().addOnCompleteListener(
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            _extContext.dispatchEvent("googleidentity:disconnect", "{}");
                            // Google Sign-In account disconnected
                        }
                    });
            result = true;
        }
        return result;
    }


    /**
     * Returns an empty string when no account is cached. Unlike the guarded methods, it does not
     * check _isSetup.
     */
    public String getUserJSONString ()
    {
        Logger.d(TAG, "getUser()");

        String json = "";

        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(_extContext.getActivity());
        if (account != null) {
            json = GoogleIdentityEvent.formatForEvent(account);
        }

        return json;
    }


    /**
     * With a null refreshToken the account's server auth code is exchanged under grant_type
     * authorization_code; otherwise refreshToken is sent under grant_type refresh_token.
     */
    public boolean getToken (final String clientSecret, String refreshToken)
    {
        Logger.d(TAG, "getToken()");

        boolean result = false;
        // isSignedIn also requires setup, so getToken returns false both before setup and when no
        // account is cached.
        if (isSignedIn()) {
            // Declared final so that the async callback can read it, for the ID token fallback and
            // the event payload.
            final GoogleSignInAccount account        = GoogleSignIn.getLastSignedInAccount(_extContext.getActivity());

            // Set up an OAuth2 code exchange or refresh
            OkHttpClient client = new OkHttpClient();

            RequestBody requestBody = new FormEncodingBuilder()
                    .add("grant_type", refreshToken == null ? "authorization_code" : "refresh_token")
                    .add("client_id", _options.serverClientID)
                    .add("client_secret", clientSecret)
                    .add("redirect_uri", "")
                    .add(refreshToken == null ? "code" : "refresh_token",
                            refreshToken == null
                            ? account.getServerAuthCode()
                            : refreshToken
                    )
                    .build();

            // The endpoint can be overridden with the googleidentity.tokenUrl system property;
            // otherwise the Google OAuth2 v4 token URL is used.
            Request request = new Request.Builder()
                    .url(System.getProperty("googleidentity.tokenUrl", "https://www.googleapis.com/oauth2/v4/token"))
                    .post(requestBody)
                    .build();

            // enqueue returns at once and the callbacks run later on an OkHttp thread, so a true
            // return means only that the request was queued.
            client.newCall(request).enqueue( new Callback() {
                        // Transport failures are reported with code 1000; errors returned by the
                        // server use code 0, so listeners can tell the two apart.
                        public void onFailure(Request request, IOException e) {
                            _extContext.dispatchEvent("googleidentity:token:failed", GoogleIdentityEvent.formatErrorForEvent(
                                    e.getMessage(),
                                    1000,
                                    e.getLocalizedMessage()
                            ));
                        }

                        public void onResponse(Response response) throws IOException {
                            try {
                                // The body can be read only once; the whole string is parsed
                                // below.
                                String resp = response.body().string();

                                JSONObject jsonObject = new JSONObject(resp);
                                String error = "";
                                String errorDescription = "";

                                // The presence of an error key alone marks the reply as failed; a
                                // missing error_description is sent as an empty string.
                                if (jsonObject.has("error")) {
                                    if (jsonObject.has("error")) {
                                        error = jsonObject.getString("error");
                                    }
                                    if (jsonObject.has("error_description")) {
                                        errorDescription = jsonObject.getString("error_description");
                                    }
                                    _extContext.dispatchEvent("googleidentity:token:failed", GoogleIdentityEvent.formatErrorForEvent(
                                            error,
                                            0,
                                            errorDescription
                                    ));

                                } else {

                                    // When the reply has no id_token, the ID token the account
                                    // received at sign-in is reported in its place.
                                    String idToken = jsonObject.has("id_token")
                                            ? jsonObject.getString("id_token")
                                            : account.getIdToken();

                                    // This local shadows the refreshToken parameter; it is null
                                    // when the reply omits a refresh_token.
                                    String refreshToken = jsonObject.has("refresh_token")
                                            ? jsonObject.getString("refresh_token")
                                            : null;

                                    String accessToken = jsonObject.has("access_token")
                                            ? jsonObject.getString("access_token")
                                            : null;

                                    _extContext.dispatchEvent("googleidentity:token:updated", GoogleIdentityEvent.formatForEvent(
                                            account,
                                            idToken,
                                            refreshToken,
                                            accessToken
                                    ));
                                }

                            } catch (JSONException e) {
                                // A body that is not valid JSON goes only to
                                // Errors.handleException, and no token event is dispatched.
                                Errors.handleException(e);
                            }
                        }
                    });

            result = true;
        }
        return result;
    }


    //
    // Handle the result of the sign in
    //
    private void handleSignInResult (Task<GoogleSignInAccount> task)
    {
        try {
            // Signed in successfully
            GoogleSignInAccount account = task.getResult(ApiException.class);
            _extContext.dispatchEvent("googleidentity:signin", GoogleIdentityEvent.formatForEvent(account));

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            checkAccountOrDispatchError(
                    e.getMessage(),
                    e.getStatusCode()
            );

        } catch (Exception e) {
            checkAccountOrDispatchError(
                    e.getMessage(),
                    0
            );
        }
    }


    /**
     * A cached account takes priority over the error. For example, if a silent sign-in fails with
     * status 4 but an account is still cached, listeners receive signin rather than error.
     */
    private void checkAccountOrDispatchError (String message, int errorCode)
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(_extContext.getActivity());
        if (account != null) {
            _extContext.dispatchEvent("googleidentity:signin", GoogleIdentityEvent.formatForEvent(account));
        } else {
            _extContext.dispatchEvent("googleidentity:error", GoogleIdentityEvent.formatErrorForEvent(
                    message,
                    errorCode
            ));
        }
    }




    /**
     * The superclass is called first. Results with any other request code pass through untouched.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Forwards the result to ActivityStateListener before this class checks the request code.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }



}
