// Stand-in for the Google sign-in service (not served): a signed-in account: its fields come from the sign-in screen's result and are kept as JSON.
package com.google.android.gms.auth.api.signin;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {

    static final String[] FIELDS = {"id", "email", "displayName", "givenName", "familyName", "idToken", "serverAuthCode"};

    private final JSONObject fields;

    GoogleSignInAccount(JSONObject fields) {
        this.fields = fields;
    }

    static GoogleSignInAccount fromExtras(Bundle extras) throws JSONException {
        JSONObject fields = new JSONObject();
        for (String name : FIELDS) {
            fields.putOpt(name, extras.getString(name));
        }
        return fields.has("id") ? new GoogleSignInAccount(fields) : null;
    }

    String toJson() {
        return fields.toString();
    }

    private String field(String name) {
        return fields.optString(name, null);
    }

    public String getId() {
        return field("id");
    }

    public String getEmail() {
        return field("email");
    }

    public String getDisplayName() {
        return field("displayName");
    }

    public String getGivenName() {
        return field("givenName");
    }

    public String getFamilyName() {
        return field("familyName");
    }

    public String getIdToken() {
        return field("idToken");
    }

    public String getServerAuthCode() {
        return field("serverAuthCode");
    }
}
