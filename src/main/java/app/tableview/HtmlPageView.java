/*
 * Shows either a web address or locally generated HTML made of card text and an optional picture
 * in a WebView, with a close button and a back button. The constructor branches on the text:
 * anything starting with "http" loads as a URL on a white, wide viewport, while everything else
 * goes through loadContent, which wraps it in one of two templates depending on useDp. After each
 * page loads, the back button's visibility follows the WebView's history. pageStarted resets zoom
 * and viewport settings for each page and, when the back button caused the navigation, reloads the
 * stored generated page. Close destroys the WebView, deletes any decrypted temp picture and calls
 * the callback with nulls, while "link:" URLs reach the callback with the URL.
 */
package app.tableview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import app.deck.Deck;
import app.model.AesCipher;
import app.model.Color2;
import callbacks.Callback;
import app.settings.AppHelper;
import app.settings.AppSettings;

import java.util.Locale;

public class HtmlPageView extends RelativeLayout {

    private static final AppHelper ui = AppHelper.getInstance();
    private static final AppSettings settings = AppSettings.getInstance();

    private Callback listener;
    private Deck session;
    private WebView webView;

    private ImageButton wrongButton;
    private ImageButton backButton;

    private String picturePath;
    /**
     * The full generated document, kept so that going back to it can reload it from memory.
     */
    private String loadedHtml;
    /**
     * A hex colour string for the body CSS; the WebView's own background is set from the integer.
     */
    private String backgroundColor;
    private boolean darkTheme;
    private boolean hasImage;
    private boolean useDp;
    /**
     * Set by the back button and cleared by the next pageStarted, so it marks only the navigation
     * that goBack caused.
     */
    private boolean goingBack;

    public HtmlPageView(
        Context context, String html, String htmlStyle, String htmlHead, int backgroundColor,
        String imagePath, int imageWidth, Deck session, boolean darkTheme, boolean useDp, Callback callback
    ) {
        super(context);

        this.session = session;
        this.darkTheme = darkTheme;
        this.backgroundColor = new Color2(backgroundColor).toHashHex();
        // A picture turns on the zoom controls in pageStarted.
        this.hasImage = (imagePath != null);
        this.useDp = useDp;
        this.listener = callback;

        this.webView = new WebView(context);
        this.webView.setVerticalScrollBarEnabled(false);

        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= 30)
            settings.setAllowFileAccess(true);

        setWebViewToPlayVideo(this.webView);
        this.webView.setBackgroundColor(backgroundColor);
        WebViewClient client = new WebViewClient() {
            public void onPageFinished(WebView view, String url) { pageFinished(view, url); }
            public void onPageStarted(WebView view, String url, Bitmap favicon) { pageStarted(view, url); }
            // A card link ("link:" href of MatchRule) is handed to the callback, not loaded.
            public boolean shouldOverrideUrlLoading(WebView view, String url) { if (!url.startsWith("link:")) return false; listener.onResult(url, null); return true; }
        };
        this.webView.setWebViewClient(client);
        addView(this.webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // This matches "https" too; any other text is treated as HTML content.
        boolean hasUrl = html.startsWith("http");
        if (hasUrl) {
            webView.setBackgroundColor(Color.WHITE);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.loadUrl(html);
        }
        else
            loadContent(html, htmlStyle, htmlHead, imagePath, imageWidth);

        // URL pages are forced to a white background, so they take the same icon variant as the
        // light theme.
        String suffix = hasUrl || !this.darkTheme ? "bs" : "ws";
        this.wrongButton = ui.createImageButton(context, ui.getDrawableResId(context, "button_wrong_" + suffix), 20, 12, 12, 20, 7);
        this.wrongButton.setOnClickListener(new OnClickListener() { public void onClick(View view) { close(); } });
        // RIGHT_OF rules refer to siblings by id; this gives close the id 1.
        this.wrongButton.setId(1);
        addView(wrongButton, ui.createRelativeParams(80, 80, ALIGN_PARENT_RIGHT, 0, 10, 0));

        this.backButton = ui.createImageButton(context, ui.getDrawableResId(context, "button_back_" + suffix), 20, 12, 12, 20, 7);
        this.backButton.setOnClickListener(new OnClickListener() { public void onClick(View view) { goBack(); } });
        // Stays hidden until a finished page has history to go back to.
        this.backButton.setVisibility(INVISIBLE);
        addView(this.backButton, ui.createRelativeParams(80, 80, 0, RIGHT_OF, 10, 0));
    }

    // Internal methods

    private void goBack() {
        this.goingBack = true;
        this.webView.goBack();
    }

    private void close() {
        // After this the WebView field is null, so the view must not be used again.
        removeView(this.webView);
        this.webView.destroy();
        this.webView = null;

        // Set only when an auto-play deck wrote a decrypted copy of the picture.
        if (this.picturePath != null)
            ui.deleteFile(this.picturePath);

        listener.onResult(null, null);
    }

    private void loadContent(String html, String htmlStyle, String htmlHead, String imagePath, int imageWidth) {
        String pictureHtml = "";
        if (imagePath != null) {
            // The decrypted copy always reuses one fixed path, so the cache is cleared before any
            // picture is referenced.
            this.webView.clearCache(true);
            // Keeps the raw path for reading bytes, because imagePath may be rewritten into URL
            // form below.
            String filePath = imagePath;
            // A path containing "%" has its last segment URL-encoded as UTF-8 and joined back onto
            // its parent path.
            if (imagePath.indexOf("%") != -1) {    // possibly URL-encoded
                String encoded = ui.lastPathSegment(imagePath);
                imagePath = ui.parentUrlPath(imagePath) + ui.urlEncodeUtf8(encoded);
            }
            // Unless the deck is auto-play the picture file is referenced in place; the width is
            // converted to dp when useDp is set.
            if (!this.session.isAutoPlay())
                pictureHtml = String.format(Locale.US, "<br><center><img width=\"%dpx\" src=\"file:%s\"></center>",
                    this.useDp ? ui.toDp(imageWidth) : imageWidth, imagePath);
            else {
                // For auto-play decks the file is decrypted into Temp/Picture.jpg; if reading or
                // decryption returns null the page shows no picture.
                this.picturePath = settings.getBasePath() + "Temp/Picture.jpg";
                byte[] bytes = ui.readFileBytes(filePath);
                if (bytes != null)
                    bytes = AesCipher.decrypt(bytes, settings.getCipherKey());
                if (bytes != null) {
                    ui.writeBytesToFile(bytes, this.picturePath);
                    pictureHtml = String.format(Locale.US, "<br><center><img width=\"%dpx\" src=\"file:%s\"></center>",
                        this.useDp ? ui.toDp(imageWidth) : imageWidth, this.picturePath);
                }
            }
        }

        // Density-independent template: a scalable viewport at device width and seven slots, in
        // order head, background colour, font size, extra body style, div style, text and picture.
        String fixedHtml =
            "<html><head><meta name='viewport' content='width=device-width, initial-scale=1, user-scalable=yes'/>%s</head>" +
                "<body style='background-color: %s; font-size: %d; margin-top: 45px; margin-bottom: 15px; %s " +
                "margin-left: 0; margin-right: 0;'>" +
                "<div dir='auto' style='%s'>%s</div>%s</body></html>";
        // Device-pixel template: the viewport is pinned to device dpi and there are six slots in
        // the same order, without the extra body style.
        if (!this.useDp)
            fixedHtml =
                "<html><head><meta name='viewport' content='target-densitydpi=device-dpi'/>%s</head>" +
                    "<body style='background-color: %s; margin-left: 0; margin-right: 0; font-size: %d; " +
                    "margin-top: 45px; margin-bottom: 15px'>" +
                    "<div dir='auto' style='%s'>%s</div>%s</body></html>";

        // Without a caller style, the text colour follows the theme and the margins are scaled
        // from 24/22 on small screens or 30/28 otherwise, then converted to dp when useDp is set.
        if (htmlStyle == null) {
            String color = this.darkTheme ? "white" : "black";
            int marginLeft = ui.scaleDpBase(ui.isSmallScreen() ? 24 : 30);
            int marginRight = ui.scaleDpBase(ui.isSmallScreen() ? 22 : 28);
            if (this.useDp) {
                marginLeft = ui.toDp(marginLeft);
                marginRight = ui.toDp(marginRight);
            }
            htmlStyle = String.format(Locale.US, "color: %s; margin-left: %d; margin-right: %d;", color, marginLeft, marginRight);
        }

        // Base size is 28 on small screens and 31 otherwise, scaled first and then converted to dp
        // when useDp is set.
        int fontSize = ui.scaleDp(ui.isSmallScreen() ? 28 : 31);
        if (this.useDp)
            fontSize = ui.toDp(fontSize);
        if (htmlHead == null)
            htmlHead = "";
        // The device-pixel template has no style slot in the body tag
        String content = this.useDp
            ? String.format(Locale.US, fixedHtml, htmlHead,
                this.backgroundColor, fontSize, htmlStyle, htmlStyle, html, pictureHtml)
            : String.format(Locale.US, fixedHtml, htmlHead,
                this.backgroundColor, fontSize, htmlStyle, html, pictureHtml);
        // A null base URL loads the document with no page origin to resolve paths against.
        this.webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        // Stored for pageStarted, which reloads it when the user goes back from another page.
        this.loadedHtml = content;
    }

    @SuppressLint("NewApi")
    private void setWebViewToPlayVideo(WebView webView) {
        // From API 17, media in the page may start playing without a user tap.
        if (settings.getSdkVersion() >= 17)
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    // Listeners

    public void pageFinished(WebView view, String url) {
        // Back is offered only when the WebView has history.
        this.backButton.setVisibility(this.webView.canGoBack() ? VISIBLE : INVISIBLE);
    }

    public void pageStarted(WebView view, String url) {
        // Settings are reapplied for each page because one view can move between generated HTML
        // and web URLs.
        boolean hasUrl = url.startsWith("http");
        // Going back to the generated page reloads it from the stored HTML
        if (this.goingBack && this.loadedHtml != null && !hasUrl) {
            this.goingBack = false;
            this.webView.loadDataWithBaseURL(null, this.loadedHtml, "text/html", "UTF-8", null);
        }

        // Cleared even when no reload happened, so a later normal navigation never triggers one.
        this.goingBack = false;
        // Zoom is offered only for web pages, pages with a picture, or density-independent
        // layouts.
        this.webView.getSettings().setBuiltInZoomControls(hasUrl || this.hasImage || this.useDp);
        // Hides the plus and minus buttons while pinch zoom stays available.
        if (this.useDp && settings.getSdkVersion()>= 11)
            this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setLoadWithOverviewMode(hasUrl);
        this.webView.getSettings().setUseWideViewPort(hasUrl);
        if (hasUrl)
            webView.setBackgroundColor(Color.WHITE);
    }
}
