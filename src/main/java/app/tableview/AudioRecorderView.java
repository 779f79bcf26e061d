/*
 * Shows a horizontal strip of image buttons that records microphone audio into a temporary MPEG-4
 * file and plays back whatever media the bound card exposes at the bound index. bind must run
 * before any button is used, because playback, saving and button visibility all read the bound
 * card and index. The recorder and player fields are the view's state: updateButtons decides which
 * buttons show from whether either one is non-null, so every start and stop path ends by calling
 * it. Stopping with save hands the temp file to the card and notifies the listener. The close
 * button, built only for the bottom-panel layout, discards an active recording and reports
 * cancellation.
 */
package app.tableview;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elrarix.flashcards.R;

import app.deck.Card;
import app.model.AesCipher;
import callbacks.RecordingListener;
import app.settings.AppHelper;
import app.settings.AppSettings;

public class AudioRecorderView extends LinearLayout {

    private static final AppHelper ui = AppHelper.getInstance();
    private static final AppSettings settings = AppSettings.getInstance();

    private Activity activity;
    private RecordingListener listener;
    private ImageButton recordButton;
    private ImageButton stopButton;
    private ImageButton playButton;
    private ImageButton playStopButton;

    private Card    note;
    /**
     * Media slot on the bound card; -1 means no slot, so no recording is assumed and the record
     * button stays invisible.
     */
    private int  index;
    private boolean hasRecording;
    /**
     * Every recording writes to this one path under the base path, and a saved recording passes
     * this path to the card.
     */
    private String tempPath;

    private MediaRecorder recorder;
    private MediaPlayer player;


    public AudioRecorderView(Activity activity, boolean bottomPanel, boolean darkMode, RecordingListener listener) {
        super(activity);

        this.activity = activity;
        this.listener = listener;
        this.tempPath = settings.getBasePath() + "TempRecording.mp4";

        this.setOrientation(HORIZONTAL);

        if (bottomPanel) {
            // All eight radii are equal, so all four corners get the same rounding.
            final float r = ui.scaleDp(14);
            ShapeDrawable shape = new ShapeDrawable(new RoundRectShape
                (new float[]{r, r, r, r, r, r, r, r}, null, null));
            // Both themes use the same alpha (40 equals 0x28): a translucent light grey on dark, a
            // translucent black on light.
            shape.getPaint().setColor(darkMode ? Color.argb(40, 200, 200, 200) : Color.argb(0x28, 0, 0, 0));
            this.setBackgroundDrawable(shape);
        }
        else {
            AppSettings session = AppSettings.getInstance();
            this.setBackgroundColor(session.getDeckDatabase().getSkin().getBackgroundColor());
        }

        this.recordButton = ui.createImageButton(activity, R.drawable.button_record_record, 26, 26, 26, 26, 0);
        this.recordButton.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { onRecordClick(); } });
        // Record and stop share the same layout parameters and only one is visible at a time; stop
        // starts GONE so it takes no space.
        addView(this.recordButton, ui.linearParamsWithMargins(100, bottomPanel ? -1 : 100, 0, bottomPanel ? 20 : 50, 0, 0, 0));

        this.stopButton = ui.createImageButton(activity, R.drawable.button_record_stop, 26, 26, 26, 26, 0);
        this.stopButton.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { onStopClick(); } });
        this.stopButton.setVisibility(GONE);
        addView(this.stopButton, ui.linearParamsWithMargins(100, bottomPanel ? -1 : 100, 0, bottomPanel ? 20 : 50, 0, 0, 0));

        // A blank view between the record and play groups acts as a spacer.
        addView(new View(activity), ui.createLinearParams(-2, -1, 1, 0, 0));

        this.playButton = ui.createImageButton(activity, R.drawable.button_record_play, 26, 26, 26, 26, 0);
        this.playButton.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { onPlayClick(); } });
        addView(this.playButton, ui.linearParamsWithMargins(100, bottomPanel ? -1 : 100, 0, 0, bottomPanel ? 0 : 50, 0, 0));

        this.playStopButton = ui.createImageButton(activity, R.drawable.button_record_stop, 26, 26, 26, 26, 0);
        this.playStopButton.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { onStopPlayClick(); }
        });
        this.playStopButton.setVisibility(GONE);
        addView(this.playStopButton, ui.linearParamsWithMargins(100, bottomPanel ? -1 : 100, 0, 0, bottomPanel ? 0 : 50, 0, 0));

        if (bottomPanel) {
            addView(new View(activity), ui.createLinearParams(-2, -1, 1, 0, 0));

            ImageButton closeButton = ui.createImageButton(activity, R.drawable.button_record_close, 26, 26, 26, 26, 0);
            closeButton.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { onCloseClick(); } });
            addView(closeButton, ui.linearParamsWithMargins(100, -1, 0, 0, 20, 0, 0));
        }
    }

    // Methods

    private void playRecording() {
        // A null path means the card has nothing to play at this index, and the method does
        // nothing.
        String path = note.getMediaUri(index, true);
        if (path != null) {
            this.player = new MediaPlayer();
            // When playback ends on its own, stopPlayback releases the player and restores the
            // idle buttons.
            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) { stopPlayback(); }
            });
            try {
                // Unless the deck is auto-play the file path is given to the player as is; for
                // auto-play decks the bytes are decrypted with the cipher key and passed as a
                // base64 data URL.
                if (!note.getDeck().isAutoPlay())
                    this.player.setDataSource(path);
                else {
                    byte[] bytes = ui.readFileBytes(path);
                    // stopPlayback releases the player created above, so an unreadable file leaves
                    // no half-built player behind.
                    if (bytes == null) { stopPlayback(); return; }
                    bytes = AesCipher.decrypt(bytes, settings.getCipherKey());
                    String url = "data:audio/mp3;base64," + ui.toBase64(bytes);
                    this.player.setDataSource(url);
                }
                this.player.prepare();
                this.player.start();
                // The player is now non-null, so only the stop-play button shows.
                updateButtons();
            }
            catch (Exception error) {
                // Any failure in setup, prepare or start releases the player before the alert,
                // keeping the buttons in the idle state.
                stopPlayback();
                ui.showAlert(null, "Playback error: " + error.getLocalizedMessage(), 1, null);
            }
        }
    }

    private void startRecording() {
        // From API 23 the microphone needs a runtime permission; without it a request is made with
        // code 1 and the method returns with recorder still null, so the buttons are unchanged.
        if (settings.getSdkVersion() >= 23) {
            String s = Manifest.permission.RECORD_AUDIO;
            if (this.activity.checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
                this.activity.requestPermissions(new String[] { s }, 1);
                return;
            }
        }
        this.recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, then format, then encoder and its settings,
            // then output file, prepare and start. Here that gives AAC at 64 kbps and 44.1 kHz.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(this.tempPath);
            recorder.prepare();
            recorder.start();
            updateButtons();
        }
        catch (Exception error) {
            // Clearing the field keeps updateButtons from showing the recording state after a
            // failed start.
            recorder.release();
            this.recorder = null;
            ui.showAlert(null, "Recording error: " + error.getLocalizedMessage(), 1, null);
        }
    }

    private void stopPlayback() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
            updateButtons();
        }
    }

    /**
     * Ends the active recording; save decides whether the card receives the file.
     */
    private void stopRecording(boolean save) {
        try {
            this.recorder.stop();
        }
        catch (Exception error) {
            // stop throws when no valid audio was captured, for example right after start; save is
            // then forced off so the card never receives a broken file.
            save = false;
        }
        this.recorder.release();
        this.recorder = null;
        if (save) {
            note.setVideoFile(tempPath, index);
            // Makes the play button visible on the next updateButtons.
            this.hasRecording = true;
            if (listener != null) {
                listener.onRecordingStopped();
            }
        }
        updateButtons();
    }

    /**
     * Picks one of three button states: recording, playing or idle. INVISIBLE keeps a button's
     * space so the strip does not shift, while GONE is used for the button that shares its slot
     * with the visible one.
     */
    private void updateButtons() {
        if (this.recorder != null) {
            this.recordButton.setVisibility(GONE);
            this.stopButton.setVisibility(VISIBLE);
            this.playButton.setVisibility(INVISIBLE);
            this.playStopButton.setVisibility(GONE);
        }
        else {
            if (this.player != null) {
                this.recordButton.setVisibility(INVISIBLE);
                this.stopButton.setVisibility(GONE);
                this.playButton.setVisibility(GONE);
                this.playStopButton.setVisibility(VISIBLE);
            }
            else {
                this.recordButton.setVisibility(index == -1 ? INVISIBLE : VISIBLE);
                this.stopButton.setVisibility(GONE);
                this.playButton.setVisibility(this.hasRecording ? VISIBLE : INVISIBLE);
                this.playStopButton.setVisibility(GONE);
                // Auto-play decks never show the record button, whatever the index.
                if (note.getDeck().isAutoPlay())
                    this.recordButton.setVisibility(INVISIBLE);
            }
        }
    }

    // Public methods

    public void bind(Card note, int index) {
        // The card and index are stored before reset, but stopRecording(false) does not save, so a
        // recording in progress is dropped rather than given to the new card.
        this.note = note;
        this.index = index;
        if (index == -1)
            this.hasRecording = false;
        else {
            String path = note.getMediaUri(index, true);
            // The play button depends only on whether the card already reports media at this
            // index.
            this.hasRecording = (path != null);
        }
        reset();
        updateButtons();
    }

    /**
     * Stops whichever of recording or playback is active, with recording checked first, and never
     * saves.
     */
    public void reset() {
        if (this.recorder != null) {
            stopRecording(false);
        }
        else {
            if (this.player != null) {
                stopPlayback();
            }
        }
    }

    // Events

    void onCloseClick() {
        // Cancellation is reported even when nothing was recording.
        if (this.recorder != null) {
            stopRecording(false);
        }
        if (listener != null) {
            listener.onRecordingCancelled();
        }
    }

    void onPlayClick() {
        playRecording();
    }

    void onStopPlayClick() {
        stopPlayback();
    }

    void onRecordClick() {
        startRecording();
    }

    void onStopClick() {
        // The only path that saves a recording to the card.
        stopRecording(true);
    }
}
