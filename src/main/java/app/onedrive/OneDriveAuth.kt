/*
 * Wraps an MSAL single-account client for OneDrive app-folder access: interactive sign-in, silent
 * token fetch and sign-out. The client is cached in one shared field, created either lazily inside
 * getClientApp or during signIn. The blocking helpers post each MSAL call to the main looper and
 * make the calling thread sleep-poll a shared done flag until an MSAL callback sets it. Results
 * come back as strings, where an empty error string means success.
 */
package app.onedrive

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.SilentAuthenticationCallback
import com.microsoft.identity.client.exception.MsalException
import com.elrarix.flashcards.R
import app.settings.AppContext
import app.log.ErrorReporter
import kotlin.jvm.internal.Ref

object OneDriveAuth {
    /**
     * Shared by every caller; set by getClientApp, by setClientApp and by the creation listener
     * used in signIn.
     */
    private var clientApp: ISingleAccountPublicClientApplication? = null
    /**
     * Limits the token to the app's own OneDrive folder.
     */
    private val scopes = arrayOf("Files.ReadWrite.AppFolder")
    private val authority = "https://login.microsoftonline.com/common"

    fun setClientApp(clientApp: ISingleAccountPublicClientApplication?) {
        OneDriveAuth.clientApp = clientApp
    }

    /**
     * Lets the creation listener start sign-in once the client exists.
     */
    fun signInWith(oneDriveAuth: OneDriveAuth, activity: Activity, callback: (String, String) -> Unit) {
        return oneDriveAuth.launchSignIn(activity, callback)
    }

    // Runs the MSAL call on the main thread and waits for its callback
    private fun acquireToken(publicClientApp: ISingleAccountPublicClientApplication): Pair<String, String> {
        // Waiting on this thread while the main looper runs the posted call only ends if the
        // caller is not itself the main thread; otherwise the posted runnable never runs and the
        // loop never exits.
        val h = Handler(Looper.getMainLooper())
        val done = Ref.BooleanRef()
        // Starts empty, so a failed fetch returns ("", message) and a successful one returns
        // (token, "").
        val token = Ref.ObjectRef<String>().apply { element = "" }
        val error_msg = Ref.ObjectRef<String>().apply { element = "" }

        h.post {
            acquireTokenSilentlyOnMain(publicClientApp, token, done, error_msg)
        }

        // The callbacks write done on the main thread; reading and writing it under the same lock
        // makes the true value visible to this polling thread, which checks every 10 ms.
        while (!synchronized(done) { done.element }) {
            Thread.sleep(10)
        }
        return Pair(token.element, error_msg.element)
    }

    /**
     * Both callbacks store their result before setting done, so the waiting thread reads a
     * complete result once the loop exits.
     */
    private fun acquireTokenSilentlyOnMain(publicClientApp: ISingleAccountPublicClientApplication,  token: Ref.ObjectRef<String>, done: Ref.BooleanRef, error_msg: Ref.ObjectRef<String>) {
        publicClientApp.acquireTokenSilentAsync(scopes, authority, object: SilentAuthenticationCallback {
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                token.element = authenticationResult.accessToken
                synchronized(done) { done.element = true }
            }

            override fun onError(exception: MsalException) {
                error_msg.element = exception.localizedMessage ?: "OneDrive acquire token error"
                synchronized(done) { done.element = true }
            }
        })
    }

    // Creates the client app on the main thread and waits for the result
    private fun createClientApp(context: Context): Pair<ISingleAccountPublicClientApplication?, String> {
        // Uses the same post-and-poll pattern as acquireToken, with the client or an error message
        // as the result.
        val h = Handler(Looper.getMainLooper())
        val done = Ref.BooleanRef()
        val client = Ref.ObjectRef<ISingleAccountPublicClientApplication?>()
        val error_msg = Ref.ObjectRef<String>().apply { element = "" }

        h.post {
            createClientAppOnMain(context, client, done, error_msg)
        }

        while (!synchronized(done) { done.element }) {
            Thread.sleep(10)
        }
        return Pair(client.element, error_msg.element)
    }

    private fun createClientAppOnMain(context: Context, client: Ref.ObjectRef<ISingleAccountPublicClientApplication?>, done: Ref.BooleanRef, error_msg: Ref.ObjectRef<String>) {
        // MSAL reads the client configuration from the bundled raw resource.
        PublicClientApplication.createSingleAccountPublicClientApplication(context, R.raw.onedrive_auth_config, object: IPublicClientApplication.ISingleAccountApplicationCreatedListener {
            override fun onCreated(application: ISingleAccountPublicClientApplication) {
                client.element = application
                synchronized(done) { done.element = true }
            }

            override fun onError(exception: MsalException) {
                error_msg.element = exception.localizedMessage ?: "OneDrive create client app error"
                synchronized(done) { done.element = true }
            }
        })
    }

    // Signs out on the main thread and waits for the result
    private fun signOutBlocking(publicClientApp: ISingleAccountPublicClientApplication): String {
        val h = Handler(Looper.getMainLooper())
        val done = Ref.BooleanRef()
        val error_msg = Ref.ObjectRef<String>().apply { element = "" }

        // Uses the same post-and-poll pattern; the result is only an error string, empty on
        // success.
        h.post {
            signOutOnMain(publicClientApp, done, error_msg)
        }

        while (!synchronized(done) { done.element }) {
            Thread.sleep(10)
        }
        return error_msg.element
    }

    private fun signOutOnMain(publicClientApp: ISingleAccountPublicClientApplication, done: Ref.BooleanRef, error_msg: Ref.ObjectRef<String>) {
        publicClientApp.signOut(object: ISingleAccountPublicClientApplication.SignOutCallback {
            override fun onSignOut() {
                synchronized(done) { done.element = true }
            }

            override fun onError(exception: MsalException) {
                error_msg.element = exception.localizedMessage ?: "sign out error"
                synchronized(done) { done.element = true }
            }
        })
    }

    /**
     * Creates the client on first use with the application context; a creation error is sent to
     * the error reporter, and the result is cached even when it is null.
     */
    private fun getClientApp(): ISingleAccountPublicClientApplication {
        if (clientApp == null) {
            val application = AppContext.getInstance().application
            val (clientApp, error_msg) = createClientApp(application)
            if (error_msg.isNotEmpty()) {
                ErrorReporter.factory.getInstance().report(error_msg)
            }
            OneDriveAuth.clientApp = clientApp
        }
        return clientApp!!
    }

    private fun launchSignIn(activity: Activity, callback: (String, String) -> Unit) {
        // Requires an existing client; signIn only calls this after checking, and the creation
        // listener calls it right after storing the client.
        val clientApp = OneDriveAuth.clientApp!!
        // The result reaches the caller through OneDriveSignInCallback as (username, "") or ("",
        // message).
        clientApp.signIn(activity, null, scopes, OneDriveSignInCallback(callback))
    }

    /**
     * Blocks until MSAL answers and returns (token, error message); exactly one of the two is
     * non-empty.
     */
    fun getToken(): Pair<String, String> {
        val (token, error_msg) = acquireToken(getClientApp())
        return Pair(token, error_msg)
    }

    fun signIn(activity: Activity, callback: (String, String) -> Unit) {
        if (clientApp != null) {
            launchSignIn(activity, callback)
        } else {
            // Created asynchronously; OneDriveAuthCreatedListener stores the client and then
            // continues into sign-in.
            PublicClientApplication.createSingleAccountPublicClientApplication(activity, R.raw.onedrive_auth_config, OneDriveAuthCreatedListener(activity, callback))
        }
    }

    fun signOut() {
        // Blocks until sign-out finishes; the returned error text is not passed on.
        signOutBlocking(getClientApp())
    }
}
