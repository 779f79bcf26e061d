/*
 * Runs an OAuth authorization-code login in the browser. onCreate reads the access flag and a
 * callback from the shared extra args, shows an empty table, and opens the authorize URL with a
 * random state. The redirect arrives through onNewIntent, and onStart then checks it and passes
 * either an error or the code to the callback.
 */
package com.elrarix.flashcards.activity2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import app.deck.QuizletApi;

import app.settings.AppHelper;

import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

import callbacks.Callback;
import callbacks.RowClickListener;
import callbacks.TabListener;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Locale;

import table.TableDef;
import table.TableRow;

public class QuizletLoginActivity extends BaseActivity {

	Callback callback;
	private final AppHelper util = AppHelper.getInstance();
	private TableListView table;
	private FooterView header;
	private Uri redirectUri;
	private String state;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (restartedAfterLowMemory) return;
		boolean writeAccess = (boolean) util.getExtraArgs().get(0);
		callback = (Callback) util.getExtraArgs().get(1);
		util.getExtraArgs().clear();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		header = new FooterView(this, "Quizlet Login", true, 11, 0, new TabListener() {
			public void onAction(int index) { }
		});
		layout.addView(header, -1, -2);
		setTitle(header.getTitle());
		table = new TableListView(this, new TableDef(), false, new RowClickListener() {
			public void onRowClick(TableRow row, boolean isRight) { }
		});
		layout.addView(table, util.createLinearParams(-1, -2, 1, 0, 0));
		initLayout(layout);

		state = createState();
		String url;
		// Without write access only the read scope is requested; with it, write_set and
		// write_group are added, and %%20 produces the encoded spaces.
		if (!writeAccess)
			url = String.format(Locale.US, "https://quizlet.com/authorize/?response_type=code&client_id=%s&scope=read&state=%s&redirect_uri=%s", QuizletApi.getClientId(), state, QuizletApi.getRedirectUri());
		else
			url = String.format(Locale.US, "https://quizlet.com/authorize/?response_type=code&client_id=%s&scope=read%%20write_set%%20write_group&state=%s&redirect_uri=%s", QuizletApi.getClientId(), state, QuizletApi.getRedirectUri());
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private static String createState() {
		// 130 random bits written in base 32, so the state has at most 26 characters.
		return new BigInteger(130, new SecureRandom()).toString(32);
	}

	protected void onNewIntent(Intent intent) {
		// Only stores the redirect Uri; checking it is left to onStart.
		redirectUri = intent.getData();
	}

	protected void onStart() {
		super.onStart();
		// A denied login is checked first, then a state mismatch, then a missing code; the Uri is
		// cleared so each redirect is delivered to the callback once.
		if (redirectUri == null) return;
		String error = null;
		String code = null;
		if (redirectUri.toString().indexOf("error=access_denied") != -1)
			error = "Login canceled.";
		else if (state == null || !state.equals(redirectUri.getQueryParameter("state")))
			error = "Login failed.";
		else {
			code = redirectUri.getQueryParameter("code");
			if (code == null || code.length() == 0) {
				error = "Auth code not found.";
				code = null;
			}
		}
		redirectUri = null;
		callback.onResult(error, code);
	}
}
