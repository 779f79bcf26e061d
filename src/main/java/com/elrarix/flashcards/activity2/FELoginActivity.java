/*
 * Starts a browser-based OAuth2 login with Cram and reads the redirect when control returns to
 * this activity. onCreate takes a scope flag and a result callback from the shared extra-args list
 * and builds a header and an empty table. It then generates a random state token and opens the
 * authorize URL in an external browser. The redirect URI arrives through onNewIntent, which only
 * stores it, and onStart checks it and passes either an error message or the code to the callback.
 */
package com.elrarix.flashcards.activity2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.math.BigInteger;
import java.security.SecureRandom;

import app.deck.CramApi;
import app.settings.AppHelper;
import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;
import callbacks.Callback;
import callbacks.RowClickListener;
import callbacks.TabListener;
import table.TableDef;
import table.TableRow;

public class FELoginActivity extends BaseActivity {
	
	Callback authCallback;
	private final AppHelper activityHelper = AppHelper.getInstance();
	private TableListView accountSelectView;
	private FooterView cramLoginView;
	private Uri callbackUri;
	/**
	 * Sent as the state parameter and compared with the state in the redirect, so a redirect
	 * carrying any other value is rejected.
	 */
	private String oAuthState;

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		if (restartedAfterLowMemory)
			return;
		// The extra args must hold a Boolean at index 0 and a Callback at index 1; they are
		// cleared once read.
		boolean writeScope = ((Boolean) activityHelper.getExtraArgs().get(0)).booleanValue();
		authCallback = (Callback) activityHelper.getExtraArgs().get(1);
		activityHelper.getExtraArgs().clear();
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
    	cramLoginView = new FooterView(this, "Cram Login", true, 11, 0, new TabListener() {
			public void onAction(int index) { }
		});
    	linearLayout.addView(cramLoginView, -1, -2);
		accountSelectView = new TableListView(this, new TableDef(), false, new RowClickListener() {
			public void onRowClick(TableRow row, boolean isRight) { }
		});
		linearLayout.addView(accountSelectView, activityHelper.createLinearParams(-1, -2, 1, 0, 0));
		initLayout(linearLayout);  
		// 130 random bits written in base 32 give a token of at most 26 characters.
		oAuthState = new BigInteger(130, new SecureRandom()).toString(32);
		String authUrl;
		// False requests the read scope only; true requests read_write_delete.
		if (!writeScope) {
			authUrl = String.format(java.util.Locale.US, "https://api.cram.com/oauth2/authorize/?client_id=%s&scope=read&state=%s&redirect_uri=%s&response_type=code", 
	    			CramApi.getClientId(), oAuthState, CramApi.getRedirectUri());
		}
		else
			authUrl = String.format(java.util.Locale.US, "https://api.cram.com/oauth2/authorize/?client_id=%s&scope=read_write_delete&state=%s&redirect_uri=%s&response_type=code", 
	    			CramApi.getClientId(), oAuthState, CramApi.getRedirectUri());
	    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(authUrl));
	    this.startActivity(intent);
    }
 
    @Override
    protected void onNewIntent(Intent intent)
    {
    	// Only stores the URI; onStart reads it.
    	callbackUri = intent.getData();
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	if (callbackUri != null) {
    		String oAuthCode = null;
    		String errorString = null;
		    // Denial is checked before state, so a cancelled login reports "Login canceled." even
		    // without a matching state; a missing or different state gives "Login failed."
		    if (callbackUri.toString().indexOf("error=access_denied") != -1)
    			errorString = "Login canceled.";
    		else if ((oAuthState == null) || !oAuthState.equals(callbackUri.getQueryParameter("state")))
    			errorString = "Login failed.";
    		else {
    			oAuthCode = callbackUri.getQueryParameter("code");
    			// An empty code counts as missing, so the callback gets either a message with a
    			// null code or a non-empty code with a null message.
    			if ((oAuthCode == null) || (oAuthCode.length() == 0)) {
    				oAuthCode = null;
    				errorString = "Auth code not found.";
    			}
    		}
    		// Cleared before the callback so a later onStart does not report the same redirect
    		// again.
    		callbackUri = null;
    		authCallback.onResult(errorString, oAuthCode);
    	}
    }
}
