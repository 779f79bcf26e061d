// Stand-in for MSAL (com.microsoft.identity.client): what a sign-in or token request hands back.
// Only the members the app calls.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    String getAccessToken();

    IAccount getAccount();
}
