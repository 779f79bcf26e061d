/*
 * Shows one sound slot of a card: the card's field text sits above an AudioRecorderView bound to
 * that slot, with a footer for a two-step delete. The card and index come from the shared extra
 * args. hasSound records whether the slot holds media. It sets the starting visibility of the
 * Delete button, becomes false after a delete and becomes true when the recorder reports a
 * finished recording. Deleting clears the slot's media and binds the recorder again, and onPause
 * resets the recorder.
 */
package com.elrarix.flashcards.activity2;

import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.deck.Card;

import app.settings.AppHelper;
import app.settings.AppSettings;

import app.tableview.AudioRecorderView;
import app.tableview.BaseActivity;
import app.tableview.FooterView;

import callbacks.RecordingListener;

public class CardSoundActivity extends BaseActivity {

  private final AppHelper appState = AppHelper.getInstance();
  private Card soundCard;  // Card has side that has the sound
  private int soundIndex;
  private FooterView headerView;
  private AudioRecorderView soundRecorder;
  private Button deleteButton;
  private Button cancelButton;
  private Button confirmDeleteButton;

  /**
   * Kept in step with the slot, going false on delete and true on a finished recording, so the
   * Delete button matches what the slot holds.
   */
  private boolean hasSound;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (restartedAfterLowMemory) return;
    soundCard = (Card)appState.getExtraArgs().get(0);
    soundIndex = (Integer)appState.getExtraArgs().get(1);
    appState.getExtraArgs().clear();
    hasSound = soundCard.getMediaUri(soundIndex, false) != null;
    LinearLayout linearLayout = new LinearLayout(this);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    // Zero-based index shown plus one. No listener is passed, so header taps get no handling from
    // this screen.
    headerView = new FooterView(this, "Sound " + (soundIndex+1), true,
        11, 0, null);
    linearLayout.addView(headerView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    setTitle(headerView.getTitle());

    RelativeLayout relativeLayout = new RelativeLayout(this);
    relativeLayout.setBackgroundColor(AppSettings.getInstance().getDeckDatabase().getSkin().getBackgroundColor());
    linearLayout.addView(relativeLayout, appState.createLinearParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2, 0, 0));
    TextView textView = appState.createLabel(this, "", false, 30, Color.BLACK,
        0, Gravity.TOP, false);
    // ScrollingMovementMethod lets long field text scroll inside the label instead of being cut
    // off.
    textView.setMovementMethod(new ScrollingMovementMethod());
    textView.setVerticalScrollBarEnabled(true);
    textView.setText(soundCard.getFieldText(soundIndex));
    textView.setTextColor(AppSettings.getInstance().getDeckDatabase().getSkin().getTextColor());
    relativeLayout.addView(textView, appState.createRelativeLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, 0, 0, 10, 10, 10, 10));

    // A cancel is sent to onRecordingStarted, whose body is empty, so it changes nothing; a stop
    // marks the slot as holding sound.
    RecordingListener recordingListener = new RecordingListener() {
      @Override
      public void onRecordingCancelled() { CardSoundActivity.this.onRecordingStarted(); }
      @Override
      public void onRecordingStopped() { CardSoundActivity.this.onRecordingFinished(); }
    };
    soundRecorder = new AudioRecorderView(this, false, false, recordingListener);
    linearLayout.addView(soundRecorder, appState.createLinearParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1, 0, 0));
    soundRecorder.bind(soundCard, soundIndex);

    // Footer bar
    LinearLayout relativeLayout2 = new LinearLayout(this);
    relativeLayout2.setOrientation(LinearLayout.HORIZONTAL);
    relativeLayout2.setBackgroundColor(AppSettings.getInstance().getDeckDatabase().getSkin().getToolbarTintColor());
    linearLayout.addView(relativeLayout2, ViewGroup.LayoutParams.MATCH_PARENT, appState.scaleDp(68));
    deleteButton = appState.createButton(this, "Delete", true, 23, AppSettings.getInstance().getDeckDatabase().getSkin().getBarButtonColor(),
        0, 0, 0, 0, Gravity.CENTER_HORIZONTAL);
    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { showConfirmButtons(); }
    });
    relativeLayout2.addView(deleteButton, appState.createLinearParams(130, ViewGroup.LayoutParams.MATCH_PARENT, 0, 5, 5));
    // Delete starts visible only when the slot already has sound; a frozen deck then hides it in
    // either case.
    deleteButton.setVisibility(hasSound ? View.VISIBLE : View.INVISIBLE);
    if (soundCard.getDeck().isFrozen()) deleteButton.setVisibility(View.INVISIBLE);
    cancelButton = appState.createButton(this, "Cancel", true, 23, AppSettings.getInstance().getDeckDatabase().getSkin().getBarButtonColor(),
        0, 0, 0, 0, Gravity.CENTER_HORIZONTAL);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { showDeleteButtonOnly(); }
    });
    relativeLayout2.addView(cancelButton, appState.createLinearParams(130, ViewGroup.LayoutParams.MATCH_PARENT, 0, 5, 5));
    // Footer buttons start in the idle state: Cancel is removed and the confirm button is hidden
    // but keeps its space at the right.
    cancelButton.setVisibility(View.GONE);
    relativeLayout2.addView(new View(this), appState.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT,  // Spacer
        ViewGroup.LayoutParams.MATCH_PARENT, 1, 0, 0));
    confirmDeleteButton = appState.createButton(this, "Delete", true, 22, AppSettings.getInstance().getDeckDatabase().getSkin().getBarButtonColor(),
        0, 0, 0, 0, Gravity.LEFT);
    confirmDeleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { confirmDelete(); }
    });
    relativeLayout2.addView(confirmDeleteButton, appState.linearParamsWithMargins(130, ViewGroup.LayoutParams.MATCH_PARENT,
        0, 5, 5, 7, 6));
    confirmDeleteButton.setVisibility(View.INVISIBLE);

    initLayout(linearLayout);
  }

  @Override
  protected void onPause() {
    super.onPause();
    soundRecorder.reset();
  }

  private void showDeleteButtonOnly() {
    deleteButton.setVisibility(View.VISIBLE);
    cancelButton.setVisibility(View.GONE);
    confirmDeleteButton.setVisibility(View.INVISIBLE);
  }

  private void confirmDelete() {
    deleteButton.setVisibility(View.INVISIBLE);
    cancelButton.setVisibility(View.GONE);
    confirmDeleteButton.setVisibility(View.INVISIBLE);
    hasSound = false;
    // Passing null clears this slot's media; binding again then gives the recorder the card as it
    // is after the change.
    soundCard.setVideoFile(null, soundIndex);
    soundRecorder.bind(soundCard, soundIndex);
  }

  private void showConfirmButtons() {
    // Confirm state: Delete is removed so Cancel takes its slot, and the confirm button appears at
    // the right.
    deleteButton.setVisibility(View.GONE);
    cancelButton.setVisibility(View.VISIBLE);
    confirmDeleteButton.setVisibility(View.VISIBLE);
  }

  private void onRecordingStarted() {
  }

  private void onRecordingFinished() {
    // Only Delete is shown again; Cancel and the confirm button keep whatever visibility they
    // already had.
    hasSound = true;
    deleteButton.setVisibility(View.VISIBLE);
  }

}
