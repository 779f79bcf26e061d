/*
 * Lets the user edit a Color2 with red, green, blue and optional opacity sliders on a 0–100 scale,
 * with the result shown over a checkerboard preview. onCreate takes the color, an alpha flag, a
 * payload and a Callback from the helper's extra-argument list, then builds one row per channel
 * plus an All row that drives the three color bars together. Every slider change, whether dragged
 * or nudged by tapping a label or value, flows through onSeekChanged, which redraws the preview
 * and sets the changed flag. onPause reads the bars back into a new Color2 and hands it, with the
 * payload, to the callback only if something changed.
 */
package com.elrarix.flashcards.activity2;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrarix.flashcards.R;

import app.model.Color2;

import app.tableview.BaseActivity;
import app.tableview.FooterView;

import app.settings.AppSettings;
import app.settings.AppHelper;

import callbacks.Callback;

public class ColorPickerActivity extends BaseActivity {
	private final AppSettings appSettings = AppSettings.getInstance();
	private final AppHelper helper = AppHelper.getInstance();
	private RelativeLayout preview;
	private SeekBar redBar;
	private SeekBar greenBar;
	private SeekBar blueBar;
	private SeekBar allBar;
	private SeekBar opacityBar;
	private TextView redValue;
	private TextView greenValue;
	private TextView blueValue;
	private TextView allValue;
	private TextView opacityValue;
	/**
	 * Set by the first slider change after setup; it gates the callback in onPause and the
	 * one-time opacity jump in onSeekChanged. It stays false when onCreate returns early, so
	 * onPause then never reads the unbuilt bars.
	 */
	private boolean changed;
	private FooterView footer;
	private Color2 color;
	private boolean hasAlpha;
	private Object payload;
	private Callback callback;
	
	private void adjustValue(View v) {
		// Tags come from onCreate: labels carry their row index (0, 1, 2, 4) and value texts carry
		// the index plus 5 (5, 6, 7, 9); the All row has no tag or listener.
		int tag = (int)(Integer)((TextView)v).getTag();
		// Tags 4 and 9 fall through to the opacity bar. Example: tapping the Green value (tag 6)
		// picks greenBar, and with inc +1 it moves from 40 to 41.
		ProgressBar bar = tag == 0 || tag == 5 ? redBar : tag == 1 || tag == 6 ? greenBar : tag == 2 || tag == 7 ? blueBar : opacityBar;
		// Labels (tags 0-4) step down by one, value texts (tags 5 and up) step up by one
		int inc = tag <= 4 ? -1 : 1;
		// setProgress fires the bar's change listener, so the preview and value text update
		// through onSeekChanged; ProgressBar clamps the result to 0..100, so a tap at either end
		// changes nothing.
		bar.setProgress(bar.getProgress() + inc);
	}
	
	private void onSeekChanged(SeekBar bar, int progress, boolean fromUser) {
		// On the first change, a fully transparent color becomes opaque
		if (opacityBar.getProgress() == 0 && changed != true) {
			// Setting changed before the nested setProgress matters: that call re-enters
			// onSeekChanged for opacityBar, and the flag keeps it from taking this branch again.
			changed = true;
			opacityBar.setProgress(100);
		}
		changed = true;
		// Each of the three setProgress calls re-enters this method for its own bar and refreshes
		// that bar's value text; the outer call then redraws the preview with all three equal.
		if (bar == allBar) {
			redBar.setProgress(bar.getProgress());
			greenBar.setProgress(bar.getProgress());
			blueBar.setProgress(bar.getProgress());
		}
		// Without alpha support the opacity is fixed at 100 whatever opacityBar holds; that bar is
		// not placed in the layout then.
		Color2 thisColor = new Color2(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress(),
		                            (hasAlpha ? opacityBar.getProgress() : 100), 100);
		preview.setBackgroundColor(thisColor.toArgb());
		if (bar == redBar) {
			redValue.setText("" + redBar.getProgress());
		}
		if (bar == greenBar) {
			greenValue.setText("" + greenBar.getProgress());
		}
		if (bar == blueBar) {
			blueValue.setText("" + blueBar.getProgress());
		}
		if (bar == opacityBar) {
			opacityValue.setText("" + opacityBar.getProgress());
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a low-memory restart the extra arguments are not read and no views are built, so
		// the fields stay null and changed stays false.
		if (restartedAfterLowMemory) {
			return;
		}
		// The caller must put the color, hasAlpha flag, payload and callback at positions 0 to 3;
		// the list is cleared once they are read.
		color = (Color2) helper.getExtraArgs().get(0);
		hasAlpha = (Boolean) helper.getExtraArgs().get(1);
		payload = (Object) helper.getExtraArgs().get(2);
		callback = (Callback) helper.getExtraArgs().get(3);
		helper.getExtraArgs().clear();
		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);

		footer = new FooterView(this, "Choose Color", true, 11, 0, null);
		panel.addView(footer, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setTitle(footer.getTitle());
		
		// Labels default to black and switch to white when helper.isFewerCards returns true for
		// mid-grey against the skin's active background; with no skin they stay black.
		int textColor = Color.BLACK;
		if (appSettings.getDeckDatabase().getSkin() != null) {
			Color2 backColor = new Color2(0xFF808080);
			if (helper.isFewerCards(backColor, new Color2(appSettings.getDeckDatabase().getSkin().getActiveBackgroundColor()))) {
				textColor = Color.WHITE;
			}
		}
		RelativeLayout innerPanel = new RelativeLayout(this);
		innerPanel.setBackgroundColor(Color.BLACK);
		panel.addView(innerPanel, helper.linearParamsWithMargins(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1, 30, 30, 30, 10));

		// Tiled checkerboard behind the preview so transparency is visible
		RelativeLayout alphaPreview = new RelativeLayout(this);
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inPurgeable = true;
		bitmapOptions.inInputShareable = true;
		BitmapDrawable bitmap = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.general_alpha_back, bitmapOptions));
		bitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		alphaPreview.setBackgroundDrawable(bitmap);
		innerPanel.addView(alphaPreview, helper.createRelativeLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT,
		                   0, 0, 0, 0, 8, 8, 8, 8));

		// Added after alphaPreview with the same params, so it covers the checkerboard and any
		// transparency in the color lets the pattern show through.
		preview = new RelativeLayout(this);
		preview.setBackgroundColor(color.toArgb());
		innerPanel.addView(preview, helper.createRelativeLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT,
		                   0, 0, 0, 0, 8, 8, 8, 8));

		final SeekBar.OnSeekBarChangeListener seekChanged = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				onSeekChanged(bar, progress, fromUser);
			}
			
			public void onStartTrackingTouch(SeekBar bar) {
			}
			
			public void onStopTrackingTouch(SeekBar bar) {
			}
		};
		
		View.OnClickListener adjustClick = new View.OnClickListener() {
			public void onClick(View v) {
				adjustValue(v);
			}
		};
		
		redBar = new SeekBar(this);
		greenBar = new SeekBar(this);
		blueBar = new SeekBar(this);
		allBar = new SeekBar(this);
		opacityBar = new SeekBar(this);

		redValue = helper.createLabel(this, "" + color.getRedPercent(), false, 24, textColor, 0, 21, false);
		greenValue = helper.createLabel(this, "" + color.getGreenPercent(), false, 24, textColor, 0, 21, false);
		blueValue = helper.createLabel(this, "" + color.getBluePercent(), false, 24, textColor, 0, 21, false);
		allValue = helper.createLabel(this, "", false, 24, textColor, 0, 21, false);
		opacityValue = helper.createLabel(this, "" + color.getAlphaPercent(), false, 24, textColor, 0, 21, false);

		// Rows 0 to 3 are Red, Green, Blue and All; row 4, Opacity, is built only when hasAlpha is
		// true.
		for (int i = 0; i <= (hasAlpha ? 4 : 3); i += 1) {
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);

			String labelText = (i == 0 ? "Red" : i == 1 ? "Green" : i == 2 ? "Blue" : i == 3 ? "All" : "Opacity");
			TextView label = helper.createLabel(this, labelText, true, 26, textColor, 0, 16, false);
			if (i!= 3) {
				label.setClickable(true);
				label.setTag(i);
				label.setOnClickListener(adjustClick);
			}
			row.addView(label, helper.linearParamsWithMargins(100, LinearLayout.LayoutParams.MATCH_PARENT, 0, 25, 0, 0, 0));

			SeekBar seekBar = (i == 0 ? redBar : i == 1 ? greenBar : i == 2 ? blueBar : i == 3 ? allBar : opacityBar);
			// The All bar starts at the shared value when red, green and blue are equal, otherwise
			// at 0. Example: 40/40/40 gives 40, while 40/50/40 gives 0.
			int progress = (i == 0 ? color.getRedPercent() : i == 1 ? color.getGreenPercent() : i == 2 ? color.getBluePercent() : i == 3
			               ? (color.getRedPercent() == color.getGreenPercent() && color.getGreenPercent() == color.getBluePercent() ? color.getRedPercent() : 0) : color.getAlphaPercent());
			seekBar.setMax(100);
			seekBar.setProgress(progress);
			// The listener is attached after the initial setProgress, so filling in the starting
			// values neither runs onSeekChanged nor sets changed.
			seekBar.setOnSeekBarChangeListener(seekChanged);
			row.addView(seekBar, helper.linearParamsWithMargins(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1, 0, 0, 15, 15));

			TextView valueView = (i == 0 ? redValue : i == 1 ? greenValue : i == 2 ? blueValue : i == 3 ? allValue : opacityValue);
			if (i != 3) {
				valueView.setClickable(true);
				valueView.setTag(i + 5);
				valueView.setOnClickListener(adjustClick);
			}
			row.addView(valueView,
						helper.linearParamsWithMargins(60, LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, 20, 0, 0));

			panel.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		
		LinearLayout bottomPadding = new LinearLayout(this);
		panel.addView(bottomPadding, LinearLayout.LayoutParams.MATCH_PARENT, helper.scaleDp(20));
		
		initLayout(panel);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so after a change the callback can receive the color more than once
		// if the screen is paused repeatedly.
		if (changed) {
			Color2 thisColor = new Color2(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress(), 
										(hasAlpha ? opacityBar.getProgress() : 100), 100);
			callback.onResult(thisColor, payload);
		}
	}	
}
