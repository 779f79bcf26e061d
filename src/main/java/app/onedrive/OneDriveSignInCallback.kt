/*
 * Turns MSAL's interactive sign-in outcome into the (username, error) callback pair: success gives
 * the account username with an empty error, while an error or cancel gives an empty username and a
 * message.
 */
package app.onedrive

import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalException

internal class OneDriveSignInCallback(private val callback: (String, String) -> Unit) : AuthenticationCallback {
    override fun onSuccess(authenticationResult: IAuthenticationResult) {
        callback(authenticationResult.account.username, "")
    }
    
    override fun onError(exception: MsalException) {
        callback("", exception.localizedMessage ?: "OneDrive sign in error")
    }
    
    override fun onCancel() {
        callback("", "Canceled")
    }
}
