/*
 * Mutable settings holder filled in before GoogleIdentityController.setup; by default it requests
 * email and an ID token, no server auth code, and no extra scopes.
 */
package com.elsarix.extension.googleidentity.controller;

import java.util.ArrayList;

public class GoogleIdentityOptions
{

    public String    clientID              = "";
    public String    serverClientID        = "";
    public boolean   requestEmail          = true;
    public boolean   requestIdToken        = true;
    public boolean   requestServerAuthCode = false;
    public ArrayList<String> scopes = new ArrayList<>();



    public GoogleIdentityOptions ()
    {

    }



}
