/*
 * Turns a signed-in Google account, or an error message and code, into the JSON text that the
 * extension sends as event data. The one-argument account form takes the ID token from the account
 * and leaves the refresh and access tokens null. The two-argument error form leaves the
 * description null. A JSONException while filling is logged, and the JSON built so far is still
 * returned.
 */
package com.elsarix.extension.googleidentity.events;

import com.elsarix.extension.googleidentity.utils.Errors;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON strings carried as the data of the extension's events.
 */
public class GoogleIdentityEvent
{

    public static String formatForEvent ( GoogleSignInAccount account )
    {
        return formatForEvent( account, account.getIdToken(), null, null );
    }


    public static String formatForEvent ( GoogleSignInAccount account, String idToken, String refreshToken, String accessToken )
    {
        JSONObject json = new JSONObject();
        try
        {
            // In org.json, putting a null value removes the key, so null names, codes or tokens
            // are left out of the text rather than written as null.
            json.put( "id", account.getId() );
            json.put( "email", account.getEmail() );
            json.put( "displayName", account.getDisplayName() );
            json.put( "givenName", account.getGivenName() );
            json.put( "familyName", account.getFamilyName() );
            json.put( "serverAuthCode", account.getServerAuthCode() );
            json.put( "idToken", idToken );
            json.put( "refreshToken", refreshToken );
            json.put( "accessToken", accessToken );
        }
        catch (JSONException e)
        {
            Errors.handleException( e );
        }
        return json.toString();
    }


    public static String formatErrorForEvent ( String message, int code )
    {
        return formatErrorForEvent( message, code, null );
    }


    public static String formatErrorForEvent ( String message, int code, String description )
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put( "message", message );
            json.put( "errorCode", code );
            json.put( "description", description );
        }
        catch (JSONException e)
        {
            Errors.handleException( e );
        }
        return json.toString();
    }


}
