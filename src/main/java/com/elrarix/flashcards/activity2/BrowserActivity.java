/*
 * Shows a web page in a WebView under a header bar, taking the URL and title from the shared extra
 * args that the opening screen fills. onCreate picks the header modes, JavaScript and HTTP
 * credentials from the app's package id and the applyToAllDecks setting. It then starts the load
 * and shows a loading dialog, which the WebViewClient dismisses when the first page finishes. The
 * client also closes the screen once sign-in reaches the member page, answers HTTP auth with
 * credentials parsed from the URL, and replaces the register link with a dialog that opens it in
 * an outside app. Header taps go to handleHeaderAction.
 */
package com.elrarix.flashcards.activity2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import app.deck.GlobalOptions;

import app.settings.AppHelper;
import app.settings.AppSettings;

import app.tableview.BaseActivity;
import app.tableview.FooterView;

import callbacks.TabListener;

import java.util.Locale;

public class BrowserActivity extends BaseActivity {

  private final AppHelper appState = AppHelper.getInstance();
  private final AppSettings appSettings = AppSettings.getInstance();
  private GlobalOptions pageSettings;
  private FooterView headerView;
  private WebView webView;
  /**
   * Set by the first onPageFinished, so the loading dialog is dismissed once and not again for
   * later pages or redirects.
   */
  private boolean pageLoaded;
  /**
   * Both stay null unless onCreate parses them from the URL; a null user makes
   * onReceivedHttpAuthRequest cancel the request.
   */
  private String authUser;
  private String authPassword;
  /**
   * True only when the screen opened on the sign-in download URL; only then does reaching the
   * member page store the member flag and close the screen.
   */
  private boolean fromSignIn;
  /**
   * Records whether onCreate turned JavaScript on, so onPause swaps the page only when scripts
   * could be running.
   */
  private boolean javaScriptEnabled;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (restartedAfterLowMemory) return;
    pageSettings = appSettings.getDeckDatabase();
    // The caller puts the URL at index 0 and the title at index 1. The list is cleared right after
    // reading, so later screens do not see these values.
    String url = (String)appState.getExtraArgs().get(0);
    String title = (String)appState.getExtraArgs().get(1);
    appState.getExtraArgs().clear();
    if (url.endsWith("signin.html?download")) fromSignIn = true;
    LinearLayout linearLayout = new LinearLayout(this);
    linearLayout.setOrientation(LinearLayout.VERTICAL);

    // The listed package ids always get right mode 25, whatever applyToAllDecks says;
    // handleHeaderAction treats action 25 as going back.
    int headerViewRightMode = appSettings.applyToAllDecks ? 24 : 25;
    if (appState.getPackageId().equals("com.fillmore.jp.e-boki3") || appState.getPackageId().equals("com.fillmore.jp.kiken")
        || appState.getPackageId().equals("com.fillmore.jp.far") || appState.getPackageId().equals("com.fillmore.jp.aa")
        || appState.getPackageId().equals("com.fillmore.jp.bec") || appState.getPackageId().equals("com.fillmore.jp.reg1")
        || appState.getPackageId().equals("com.fillmore.jp.reg2") || appState.getPackageId().equals("com.fillmore.jp.cpafarlite")
        || appState.getPackageId().equals("com.fillmore.jp.batic"))
      headerViewRightMode = 25;
    int headerViewLeftMode = 0;
    // Left mode 26 is used only while the MemberAreaEntered preference is not 1; action 26 opens
    // PaidDecksActivity.
    if (appSettings.applyToAllDecks && appState.getPackageId().equals("com.fillmore.jp.dokugaku")
        && appState.getPrefInt("MemberAreaEntered") != 1)
      headerViewLeftMode = 26;
    headerView = new FooterView(this, title, true, headerViewRightMode, headerViewLeftMode,
        new TabListener() {
          @Override
          public void onAction(int action) { handleHeaderAction(action); }
        });
    linearLayout.addView(headerView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    setTitle(headerView.getTitle());

    WebViewClient webViewClient = new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        if (!pageLoaded) appState.dismissDialog();
        pageLoaded = true;
        // Ends the sign-in flow: when a screen that began at sign-in lands on the member page,
        // Gyosei2Member is saved as 1 and the browser closes.
        if (url.contains("http://learning.publisher.example/mypage") && fromSignIn) {
          appState.putIntSave("Gyosei2Member", 1);
          finish();
        }
      }

      @Override
      public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (authUser != null) handler.proceed(authUser, authPassword); else handler.cancel();
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the register page and shows the dialog
        // instead; every other URL returns false and loads in place.
        if (appSettings.applyToAllDecks && url.endsWith("learning.publisher.example/app/iphone/register.html")) {
          showRegisterDialog();
          return true;
        }
        return false;
      }
    };

    WebView newWebView = new WebView(this);
    newWebView.setBackgroundColor(Color.WHITE);
    newWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    newWebView.getSettings().setBuiltInZoomControls(true);
    newWebView.getSettings().setSupportZoom(true);
    newWebView.getSettings().setAllowFileAccess(true);
    // Passing true also drops cached files on disk, so pages are fetched again on each visit.
    newWebView.clearCache(true);
    newWebView.setWebViewClient(webViewClient);
    if (appSettings.applyToAllDecks && (appState.getPackageId().equals("com.fillmore.jp.dokugaku")
        || appState.getPackageId().equals("com.fillmore.jp.e-boki3") || appState.getPackageId().equals("com.fillmore.jp.kiken"))) {
      newWebView.getSettings().setJavaScriptEnabled(true);
      javaScriptEnabled = true;
    }
    if (appSettings.applyToAllDecks && appState.getPackageId().equals("com.fillmore.jp.e-boki3")) {
      // Extract user name and password embedded in the URL
      int colon1 = url.indexOf("//");
      int colon2 = url.indexOf(":", colon1);
      int at = url.indexOf("@", colon2);
      if (colon1 > 0 && colon2 > 0 && at > 0 && colon2 > colon1 && at > colon2) {
        authUser = url.substring(colon1+2, colon2);
        authPassword = url.substring(colon2+1, at);
      }
    }

    newWebView.loadUrl(url);
    linearLayout.addView(newWebView, appState.createLinearParams(LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT, 1, 0, 0));
    webView = newWebView;
    // In altGoalMode the layout goes through the base class's initLayout with altColors turned
    // off; otherwise it becomes the content view directly.
    if (appSettings.altGoalMode) { altColors = false; initLayout(linearLayout); }
    else setContentView(linearLayout);
    // The dialog is shown after loadUrl is called. WebViewClient callbacks come later on the UI
    // thread, after onCreate returns, so the dismiss in onPageFinished still follows this show.
    appState.showLoadingDialog(this);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Load an empty page so running scripts stop
    if (javaScriptEnabled) webView.loadUrl("file:///android_asset/nonexistent.html");
  }

  private void showRegisterDialog() {
    // The two prompt lines are joined with a newline; Locale.US keeps the formatting the same on
    // every device locale.
    String message = String.format(Locale.US, "%s\n%s", "アプリケーションを終了し", "サファリを開きますか？");
    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    alertDialog.setMessage(message);
    // Not cancelable, so the back key and outside taps cannot close it; the user must press a
    // button.
    alertDialog.setCancelable(false);
    // One listener serves both buttons. Only the positive button acts, handing the register page
    // to whatever app handles ACTION_VIEW; the negative button just lets the dialog close.
    DialogInterface.OnClickListener onCommit = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse("http://learning.publisher.example/app/iphone/register.html"));
          startActivity(intent);
        }
      }
    };
    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "キャンセル", onCommit);
    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "開く", onCommit);
    alertDialog.show();
  }

  private void handleHeaderAction(int action) {
    // Action 25 steps back through the WebView history and closes the screen only when there is no
    // page left to go back to.
    if (action == 25) {
      if (appState.getPackageId().equals("com.fillmore.jp.e-boki3") || appState.getPackageId().equals("com.fillmore.jp.kiken"))
        finish();
      if (webView.canGoBack()) webView.goBack(); else finish();
    }
    else if (action == 26) {
      // New extra args are set before PaidDecksActivity opens, in place of the URL and title this
      // screen already cleared.
      appState.setExtraArgs(null, "", "", "", 0);
      appState.openActivity(this, PaidDecksActivity.class);
    }
  }

}
