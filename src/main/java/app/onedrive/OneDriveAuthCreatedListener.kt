/*
 * Handles MSAL's answer to client creation during signIn: on success it stores the client and
 * starts interactive sign-in; on failure it reports ("", message) to the sign-in callback.
 */
package app.onedrive

import android.app.Activity
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.exception.MsalException

internal class OneDriveAuthCreatedListener(private val activity: Activity, private val callback: (String, String) -> Unit) : IPublicClientApplication.ISingleAccountApplicationCreatedListener {
    override fun onCreated(application: ISingleAccountPublicClientApplication) {
        // The client must be stored first, because launchSignIn reads it from the shared field.
        OneDriveAuth.setClientApp(application)
        OneDriveAuth.signInWith(OneDriveAuth, activity, callback)
    }

    override fun onError(exception: MsalException) {
        callback("", exception.localizedMessage ?: "OneDrive create client app error")
    }
}
