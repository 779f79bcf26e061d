/*
 * Runs Google's OAuth2 consent page inside an embedded WebView and reads the result from the page
 * title. onCreate takes the callback from the shared extra-args list, resets the session's sync
 * state and builds a header above the WebView. It then loads an auth URL that asks for offline
 * access and Drive scope and forces the approval prompt. After each page finishes loading, the
 * nested client calls checkTitle. That method invokes the callback only when the title shows a
 * denial or a success code and ignores every other page.
 */
package com.elrarix.flashcards.activity2;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import app.settings.AppHelper;
import app.tableview.BaseActivity;
import app.tableview.FooterView;
import callbacks.Callback;
import callbacks.TabListener;
import com.elrarix.flashcards.SessionManager;
import com.elrarix.flashcards.sync.GoogleOAuthConfig;

public class GoogleLoginActivity extends BaseActivity {
	
	private FooterView headerView;
	private WebView webView;
	Callback authCallback;

	private final AppHelper activityHelper = AppHelper.getInstance();
	private final SessionManager sessionManager = SessionManager.getInstance();

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		if (restartedAfterLowMemory)
			return;
    	// The extra args must hold a Callback at index 0; they are cleared once read.
    	authCallback = (Callback) activityHelper.getExtraArgs().get(0);
    	activityHelper.getExtraArgs().clear();
		sessionManager.getSyncState().reset();
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		headerView = new FooterView(this, "Google Login", true, 11, 0, new TabListener() {
			public void onAction(int index) { }
		});
		linearLayout.addView(headerView, -1, -2);
		String loadUrl = String.format(java.util.Locale.US, "https://accounts.google.com/o/oauth2/auth?access_type=offline&approval_prompt=force&client_id=%s&redirect_uri=%s&response_type=code&scope=https://www.googleapis.com/auth/drive", 
    			GoogleOAuthConfig.getClientId(), GoogleOAuthConfig.getRedirectUri());
		webView = new WebView(this);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setJavaScriptEnabled(true); 
	    webView.setBackgroundColor(Color.WHITE);
	    webView.getSettings().setLoadWithOverviewMode(true);
	    webView.getSettings().setUseWideViewPort(true);
		webView.loadUrl(loadUrl);
		GoogleWebViewClient webViewClient = new GoogleWebViewClient(this);
		webView.setWebViewClient(webViewClient);
		linearLayout.addView(webView, activityHelper.createLinearParams(-1, -2, 1, 0, 0));
		initLayout(linearLayout);
    }
    
    private void updateStatus(int aCount)
    {
    }
    
    public void checkTitle(WebView webView, String url)
    {
    	String title = webView.getTitle();
		String errorString = null;
		String oAuthCode = null;
		// Pages that have no title yet are ignored.
		if (title == null)
			return;
    	if (title.indexOf("error=access_denied") != -1)
			errorString = "Login canceled.";
    	else if (title.startsWith("Success code=")) {
    		// 13 is the length of "Success code=", so a title of "Success code=4/abc" yields
    		// "4/abc".
    		oAuthCode = title.substring(13);
    	}
		else
			return;
		// Receives a message with a null code on denial, or a null message with the code on
		// success.
		authCallback.onResult(errorString, oAuthCode);
    }

	/** Checks each loaded page's title for the result. */
	private static class GoogleWebViewClient extends WebViewClient {
		private final GoogleLoginActivity activity;

		GoogleWebViewClient(GoogleLoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs after every finished load; checkTitle reads only the view's title, not the url.
			activity.checkTitle(view, url);
		}
	}
}
