// Stand-in for MSAL (com.microsoft.identity.client): callback of an interactive sign-in, which the
// user may also cancel.
package com.microsoft.identity.client;

public interface AuthenticationCallback extends SilentAuthenticationCallback {
    void onCancel();
}
