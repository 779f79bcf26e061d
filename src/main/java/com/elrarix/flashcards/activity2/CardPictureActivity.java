/*
 * Shows one picture from a card full screen in a WebView and lets the user save it to the device
 * gallery or delete it. The card and picture index come from the shared extra args.
 * buildPictureHtml turns the stored file into a small HTML page; when the deck is frozen it first
 * decrypts the file into a temporary copy, which onStop removes. For decks that are not frozen,
 * the header offers saving and the footer offers a two-step delete, with three buttons switched
 * between an idle state and a confirm state.
 */
package com.elrarix.flashcards.activity2;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.deck.Card;

import app.model.AesCipher;

import app.settings.AppHelper;
import app.settings.AppSettings;

import app.tableview.BaseActivity;
import app.tableview.FooterView;

import callbacks.TabListener;

public class CardPictureActivity extends BaseActivity {

  private final AppHelper appState = AppHelper.getInstance();
  private final AppSettings appSettings = AppSettings.getInstance();
  private Card pictureCard;  // Card has side that has the picture
  /**
   * Zero-based; the title shows it plus one, so index 0 reads as Picture 1.
   */
  private int pictureIndex;
  private FooterView headerView;
  private Button deleteButton;
  private Button cancelButton;
  private Button confirmDeleteButton;
  /**
   * Set only when a frozen deck's picture is decrypted, and null otherwise, so onStop has nothing
   * to delete in that case.
   */
  private String tempPicturePath;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (restartedAfterLowMemory) return;
    pictureCard = (Card)appState.getExtraArgs().get(0);
    pictureIndex = (Integer)appState.getExtraArgs().get(1);
    appState.getExtraArgs().clear();
    LinearLayout linearLayout = new LinearLayout(this);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    // Header mode 32 is offered only for decks that are not frozen; action 32 saves the picture to
    // the gallery.
    int addHeaderViewMode = !pictureCard.getDeck().isFrozen() ? 32 : 0;
    headerView = new FooterView(this, "Picture " + (pictureIndex+1), true,
        11, addHeaderViewMode, new TabListener() {
          @Override
          public void onAction(int action) { handleHeaderAction(action); }
        });
    linearLayout.addView(headerView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    setTitle(headerView.getTitle());
    WebView webView = new WebView(this);
    webView.setBackgroundColor(Color.BLACK);
    webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setAllowFileAccess(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      webView.getSettings().setAllowFileAccess(true);
    }
    webView.clearCache(true);
    String html = buildPictureHtml();
    // The base URL is null, so the img tag relies on the absolute file: path built in
    // buildPictureHtml.
    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    linearLayout.addView(webView, appState.createLinearParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1, 0, 0));

    // Footer bar
    LinearLayout relativeLayout = new LinearLayout(this);
    relativeLayout.setOrientation(LinearLayout.HORIZONTAL);
    relativeLayout.setBackgroundColor(AppSettings.getInstance().getDeckDatabase().getSkin().getToolbarTintColor());
    linearLayout.addView(relativeLayout, ViewGroup.LayoutParams.MATCH_PARENT, appState.scaleDp(68));
    // Frozen decks get no footer, so their pictures cannot be deleted from this screen.
    if (pictureCard.getDeck().isFrozen()) relativeLayout.setVisibility(View.GONE);
    deleteButton = appState.createButton(this, "Delete", true, 23, AppSettings.getInstance().getDeckDatabase().getSkin().getBarButtonColor(),
        0, 0, 0, 0, Gravity.CENTER_HORIZONTAL);
    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { showConfirmButtons(); }
    });
    // Delete and Cancel have the same width and sit in the same place; hiding one with GONE lets
    // the other take its slot.
    relativeLayout.addView(deleteButton, appState.createLinearParams(130, ViewGroup.LayoutParams.MATCH_PARENT, 0, 5, 5));
    deleteButton.setVisibility(View.VISIBLE);
    cancelButton = appState.createButton(this, "Cancel", true, 23, AppSettings.getInstance().getDeckDatabase().getSkin().getBarButtonColor(),
        0, 0, 0, 0, Gravity.CENTER_HORIZONTAL);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { showDeleteButtonOnly(); }
    });
    relativeLayout.addView(cancelButton, appState.createLinearParams(130, ViewGroup.LayoutParams.MATCH_PARENT, 0, 5, 5));
    cancelButton.setVisibility(View.GONE);
    relativeLayout.addView(new View(this), appState.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT,  // Spacer
        ViewGroup.LayoutParams.MATCH_PARENT, 1, 0, 0));
    confirmDeleteButton = appState.createButton(this, "Delete", true, 22, AppSettings.getInstance().getDeckDatabase().getSkin().getBarButtonColor(),
        0, 0, 0, 0, Gravity.LEFT);
    confirmDeleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { confirmDelete(); }
    });
    relativeLayout.addView(confirmDeleteButton, appState.linearParamsWithMargins(130, ViewGroup.LayoutParams.MATCH_PARENT,
        0, 5, 5, 7, 6));
    // INVISIBLE, not GONE, keeps the confirm button's space at the right end, so the bar does not
    // shift when the button appears.
    confirmDeleteButton.setVisibility(View.INVISIBLE);

    initLayout(linearLayout);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // When request 1 is granted, the save action 32 runs again; a denial or any other request code
    // does nothing.
    if (requestCode == 1) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {  // Permission granted
        handleHeaderAction(32);
      }
    }
  }

  @Override
  protected void onStop() {
    // Removes the decrypted copy once the screen is no longer visible, so it does not stay in the
    // Temp folder.
    if (tempPicturePath != null) appState.deleteFile(tempPicturePath);
    super.onStop();
  }

  private String buildPictureHtml() {
    String picturePath = pictureCard.getMediaPath(pictureIndex, true);
    // filePicturePath keeps the raw path for reading the bytes, while picturePath may be rewritten
    // for use in the file: URL.
    String filePicturePath = picturePath;
    // A % in the file name would be read as an escape in the URL, so only the last path segment is
    // encoded and the parent folder part is kept as it is.
    if (picturePath != null && picturePath.indexOf("%") != -1)  // Percent-encode the file name
      picturePath = appState.parentUrlPath(picturePath) + appState.urlEncodeUtf8(appState.lastPathSegment(picturePath));
    String decryptedPicturePath = picturePath;
    // The stored bytes are decrypted with the app's cipher key and written to a fixed temp path
    // that the WebView can read. If reading or decryption returns null, the path becomes null and
    // the page reports the picture as missing.
    if (pictureCard.getDeck().isFrozen()) {
      tempPicturePath = appSettings.getBasePath() + "Temp/Picture.jpg";
      byte[] fileBytes = filePicturePath == null ? null : appState.readFileBytes(filePicturePath);
      if (fileBytes != null) fileBytes = AesCipher.decrypt(fileBytes, appSettings.getCipherKey());
      if (fileBytes != null) appState.writeBytesToFile(fileBytes, tempPicturePath);
      decryptedPicturePath = fileBytes != null ? tempPicturePath : null;
    }

    String html = "<html>";
    html += "<head><meta name='viewport' content='width=device-width, initial-scale=1, user-scalable=yes'/></head>";
    html += "<body style='background-color: rgb(0,0,0); color: rgb(255,255,255); margin-left: 0; margin-right: 0; margin-top: 0; margin-bottom: 0'>";
    html += "<div style='font-size: 40px'>";
    // A video link takes priority. After that, a null path, whether from a missing media path or a
    // failed decrypt, shows the missing message.
    if (appState.isVideoLink(pictureCard.getMediaFile(pictureIndex)))
      html += "<br>(video)";
    else if (decryptedPicturePath == null)
      html += "<br>Missing picture.";
    else
      html += "<img src=\"file:" + decryptedPicturePath + "\" width=" + appState.toDp(appState.getScreenWidth()) + " />";
    html += "</div>";
    html += "</body></html>";
    return html;
  }

  private void handleHeaderAction(int action) {
    // The toast is shown before insertImage is called; the media file name is used as both the
    // title and the description.
    if (action == 32) {
      Toast.makeText(getApplicationContext(), appState.translate("Saved to photo library."), Toast.LENGTH_SHORT).show();
      MediaStore.Images.Media.insertImage(
          getContentResolver(),
          pictureCard.loadBitmap(pictureIndex, 5000, 5000),
          pictureCard.getMediaFile(pictureIndex),
          pictureCard.getMediaFile(pictureIndex)
      );
    }
  }

  /**
   * Idle state: Delete shown, Cancel removed, and the confirm button hidden but still holding its
   * space.
   */
  private void showDeleteButtonOnly() {
    deleteButton.setVisibility(View.VISIBLE);
    cancelButton.setVisibility(View.GONE);
    confirmDeleteButton.setVisibility(View.INVISIBLE);
  }

  private void confirmDelete() {
    deleteButton.setVisibility(View.INVISIBLE);
    cancelButton.setVisibility(View.GONE);
    confirmDeleteButton.setVisibility(View.INVISIBLE);
    // Saving a null image clears the picture at this index, and the screen then closes because
    // there is nothing left to show.
    pictureCard.saveImage(null, pictureIndex);
    finish();
  }

  private void showConfirmButtons() {
    // Confirm state: Delete is removed so Cancel takes its slot, and the confirm button appears at
    // the right.
    deleteButton.setVisibility(View.GONE);
    cancelButton.setVisibility(View.VISIBLE);
    confirmDeleteButton.setVisibility(View.VISIBLE);
  }

}
