/*
 * Opens a full-screen WebView on a given URL, with JavaScript enabled and pinch zoom but no
 * on-screen zoom buttons, and places a close button and a back button at the top right. Back first
 * walks the WebView's own history and reports "Back" to the callback only when there is nothing
 * left to go back to; close always reports "Close". In both cases the overlay passes itself as the
 * first callback argument, and the caller decides how to remove it.
 */
package app.tableview;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import callbacks.Callback;
import app.settings.AppHelper;

public class BrowserOverlay extends RelativeLayout {

    private static final AppHelper ui = AppHelper.getInstance();
    private Callback callback;
    private WebView webView;

    private ImageButton wrongButton;
    private ImageButton backButton;

    public BrowserOverlay(Context context, String url, int inset, Callback callback) {
        super(context);

        this.callback = callback;

        webView = new WebView(context);

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= 30)
            settings.setAllowFileAccess(true);
        // With a WebViewClient set, clicked links load inside this WebView instead of being handed
        // to another app.
        webView.setWebViewClient(new WebViewClient() {});
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        webView.setBackgroundColor(Color.WHITE);
        // Overview mode together with a wide viewport shows desktop-width pages zoomed out to fit
        // the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.loadUrl(url);

        // Both buttons use drawables looked up by name at runtime, with this same variant suffix.
        String suffix = "bs";
        int res = ui.getDrawableResId(context, "button_wrong_" + suffix);
        this.wrongButton = ui.createImageButton(context, res, 0, 0, inset, 53 - inset, 7);
        this.wrongButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { onClose(); }
        });
        addView(this.wrongButton, ui.createRelativeLayoutParams(100, 100, RelativeLayout.ALIGN_PARENT_RIGHT, 0, 10, 0, 0, 3, 3, 0));

        res = ui.getDrawableResId(context, "button_back_" + suffix);
        this.backButton = ui.createImageButton(context, res, 0, 0, inset, 53 - inset, 7);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { onBack(); }
        });
        // The layout parameters match the close button's except for 103 in place of 3, so back
        // sits beside close rather than on top of it.
        addView(this.backButton, ui.createRelativeLayoutParams(100, 100, RelativeLayout.ALIGN_PARENT_RIGHT, 0, 10, 0, 0, 103, 3, 0));
    }

    // Internal methods

    private void onBack() {
        // WebView history is used up before control goes back to the caller.
        if (webView.canGoBack())
            webView.goBack();
        else
            callback.onResult(this, "Back");
    }

    private void onClose() {
        callback.onResult(this, "Close");
    }
}
