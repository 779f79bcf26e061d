/*
 * Shows a row with a number label, a seek bar and a close button, reporting through a Callback.
 * Releasing the seek bar reports its progress, and the close button reports -1. The label shows
 * progress plus one, so progress 0 to maxValue appears as 1 to maxValue + 1. The label tracks the
 * bar as it moves, but the callback fires only when the touch ends.
 */
package app.tableview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrarix.flashcards.R;

import app.settings.AppHelper;

import callbacks.Callback;

public class NumberSeekRow extends RelativeLayout {
    private static final AppHelper ui = AppHelper.getInstance();

    private Activity activity;
    private Callback listener;
    private TextView numberLabel;
    private SeekBar seekBar;

    public NumberSeekRow(Activity activity, int initialValue, int maxValue, boolean rowHighlighted, int style, Callback listener) {
        super(activity);

        this.activity = activity;
        this.listener = listener;

        // Any style except 2 gets a translucent rounded background with 14 dp corners. It is light
        // gray at alpha 40 when highlighted, and black at alpha 40 otherwise.
        if (style != 2) {
            float radius = ui.scaleDp(14);
            float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};

            RoundRectShape roundRectShape = new RoundRectShape(radii, null, null);
            ShapeDrawable backgroundFill = new ShapeDrawable(roundRectShape);
            Paint fillPaint = backgroundFill.getPaint();

            int grayValue = rowHighlighted ? 200 : 0;
            fillPaint.setColor(Color.argb(40, grayValue, grayValue, grayValue));

            setBackgroundDrawable(backgroundFill);
        }

        numberLabel = ui.createLabel(this.activity, "" + (initialValue + 1), false, 25, rowHighlighted ? Color.WHITE : Color.BLACK, 0, Gravity.CENTER, false);
        addView(numberLabel, ui.createRelativeLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30, 0, 0, 10, 0, 30, 80, 10, 0));

        seekBar = new SeekBar(this.activity);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateNumber(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onSeekFinished(seekBar);
            }
        });

        addView(seekBar, ui.createRelativeLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 45, 0, 0, 12, 0, 30, 85, 0, 10));

        // setValue runs after the listener is attached, so the progress change also refreshes the
        // label.
        setValue(initialValue, maxValue);

        ImageButton closeButton = ui.createImageButton(this.activity, R.drawable.button_record_close, 21, 26, 21, 26, 0);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onCloseClicked();
            }
        });

        if (style == 2) {
            // This is the 0–255 image alpha, so 170 dims the close icon.
            closeButton.setAlpha(170);
        }

        addView(closeButton, ui.createRelativeLayoutParams(90, ViewGroup.LayoutParams.MATCH_PARENT, 11, 0, 0, 0, 0, 0, 0, 0));
    }

    private void onCloseClicked() {
        // -1 can never be a progress value, so it marks a close.
        listener.onResult(-1, null);
    }

    private void updateNumber(SeekBar seekBar, int value, boolean fromUser) {
        numberLabel.setText(value + 1 + "");
    }

    private void onSeekFinished(SeekBar seekBar) {
        listener.onResult(this.seekBar.getProgress(), null);
    }

    /**
     * Setting the max before the value means the value is clamped to the new range. For example,
     * max 9 with value 12 gives progress 9 and label "10". The reset to 0 first also makes a
     * non-zero value count as a change, so the label updates.
     */
    public void setValue(int value, int maxValue) {
        seekBar.setProgress(0);
        seekBar.setMax(maxValue);
        seekBar.setProgress(value);
    }
}
