// Stand-in for MSAL (Microsoft Authentication Library, com.microsoft.identity.client), which can't
// be had here: only the members the app calls. Sign-in needs no page: it signs in at once with a
// local account and hands out an access token (a random string), through the same callbacks, on
// the main thread, as the real library. The account and its token are kept in the stand-in's own
// SharedPreferences file, as MSAL keeps its cache, until signOut. The configuration resource is
// not read.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;

import java.util.UUID;

public class PublicClientApplication implements ISingleAccountPublicClientApplication {
    private static final String CACHE = "msal_stand_in";
    private static final String LOCAL_ACCOUNT = "onedrive.user@localhost";

    private final SharedPreferences cache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PublicClientApplication(Context context) {
        cache = context.getApplicationContext().getSharedPreferences(CACHE, Context.MODE_PRIVATE);
    }

    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            final IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        final PublicClientApplication application = new PublicClientApplication(context);
        application.mainHandler.post(new Runnable() {
            public void run() {
                listener.onCreated(application);
            }
        });
    }

    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, final AuthenticationCallback callback) {
        final String username = loginHint != null && loginHint.length() > 0 ? loginHint : LOCAL_ACCOUNT;
        final String token = UUID.randomUUID().toString().replace("-", "");
        cache.edit().putString("username", username).putString("accessToken", token).commit();
        mainHandler.post(new Runnable() {
            public void run() {
                callback.onSuccess(new Result(username, token));
            }
        });
    }

    @Override
    public void acquireTokenSilentAsync(String[] scopes, String authority, final SilentAuthenticationCallback callback) {
        final String username = cache.getString("username", null);
        final String token = cache.getString("accessToken", null);
        mainHandler.post(new Runnable() {
            public void run() {
                if (username == null || token == null) {
                    callback.onError(new MsalException("no_current_account", "There is no signed-in account."));
                } else {
                    callback.onSuccess(new Result(username, token));
                }
            }
        });
    }

    @Override
    public void signOut(final SignOutCallback callback) {
        cache.edit().remove("username").remove("accessToken").commit();
        mainHandler.post(new Runnable() {
            public void run() {
                callback.onSignOut();
            }
        });
    }

    private static class Result implements IAuthenticationResult, IAccount {
        private final String username;
        private final String accessToken;

        Result(String username, String accessToken) {
            this.username = username;
            this.accessToken = accessToken;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public IAccount getAccount() {
            return this;
        }

        public String getUsername() {
            return username;
        }
    }
}
