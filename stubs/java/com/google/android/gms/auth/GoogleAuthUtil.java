// Stand-in for GoogleAuthUtil of Google Play services (com.google.android.gms.auth), the Google sign-in, which
// can't be had here (a sign-in service): only the members the app calls. getToken needs no consent page: it signs
// the device account in at once and hands out an access token (a random string) for the scope; the token is kept
// in the stand-in's own SharedPreferences file until clearToken. Like the real one it may block, so the app calls
// it off the main thread.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    private static final String CACHE = "google_auth_stand_in";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws IOException {
        SharedPreferences cache = context.getApplicationContext().getSharedPreferences(CACHE, Context.MODE_PRIVATE);
        String key = account.name + " " + scope;
        String token = cache.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            cache.edit().putString(key, token).commit();
        }
        return token;
    }

    public static void clearToken(Context context, String token) throws IOException {
        SharedPreferences cache = context.getApplicationContext().getSharedPreferences(CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cache.edit();
        for (String key : cache.getAll().keySet()) {
            if (token != null && token.equals(cache.getString(key, null))) {
                editor.remove(key);
            }
        }
        editor.commit();
    }
}
