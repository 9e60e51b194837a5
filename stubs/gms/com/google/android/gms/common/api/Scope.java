// Stand-in for the Google sign-in service (not served): an OAuth scope, which the stand-in does not check.
package com.google.android.gms.common.api;

public class Scope {

    public Scope(String uri) {
    }
}
