/*
 * Opens a full-height editor on the note text of a Card passed in as the first extra argument.
 * When the header's control 7 fires, the trimmed text is written back to that card and the screen
 * closes.
 */
package com.elrarix.flashcards.activity2;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.deck.Card;
import app.settings.AppHelper;
import app.settings.AppSettings;
import app.tableview.BaseActivity;
import app.tableview.FooterView;

import callbacks.TabListener;

public class StudyNoteActivity extends BaseActivity {

	private final AppHelper config = AppHelper.getInstance();
	private final AppSettings appData = AppSettings.getInstance();
	
	private FooterView header;
	private EditText editor;
	private Card note;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.restartedAfterLowMemory) return;

		// The keyboard is shown as soon as the screen opens, and the window shrinks to make room
		// for it so the editor stays visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Arguments arrive through a shared list; it is cleared right after reading so the next
		// screen does not pick up this card.
		note = (Card)config.getExtraArgs().get(0);
		config.getExtraArgs().clear();
		
        LinearLayout mainView = new LinearLayout(this);
		mainView.setOrientation(LinearLayout.VERTICAL);

		header = new FooterView(this, "Notes", true, 5, 7, new TabListener() {
			@Override
			public void onAction(int controlType) { onHeaderAction(controlType); }
		});
		mainView.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setTitle(header.getTitle());
		
        editor = new EditText(this);
        editor.setGravity(Gravity.TOP);
        editor.setClickable(false);
        editor.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, config.scaleDp(30));
        editor.setPadding(config.scaleDp(20), config.scaleDp(15), config.scaleDp(20), config.scaleDp(15));
        editor.setVerticalScrollBarEnabled(true);
        // The two deck settings pick the keyboard behaviour independently: getShowCardCount
        // switches between auto-correct and no suggestions, and getAutoAdvance adds sentence
        // capitalisation. For example, if only getAutoAdvance is true, the editor gets
        // capitalisation with no suggestions.
        if (appData.getDeckDatabase().getShowCardCount() && appData.getDeckDatabase().getAutoAdvance()) {
        	editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        } else if (appData.getDeckDatabase().getShowCardCount()) {
            	editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        } else if (appData.getDeckDatabase().getAutoAdvance()) {
        	editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else {            
        	editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        // This is called after setInputType so that the plain text class set above still allows
        // the text to wrap over many lines.
        editor.setSingleLine(false);
        // A StateListDrawable entry with an empty state set matches every state, so the background
        // stays white whether the editor is focused, pressed or idle.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[0], new ColorDrawable(Color.WHITE));
        editor.setBackgroundDrawable(drawable);		
        
		mainView.addView(editor, config.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1, 0, 0));
		editor.setText(note.getMediaText());
        if (editor.getText() != null) {
        	// Places the cursor after the last character so typing continues the existing note.
        	editor.setSelection(editor.getText().length());
        }	

		this.initLayout(mainView);					
	}
	
	private void onHeaderAction(int controlType) {
		if (controlType == 7) {
			// A note that is empty after tabs are removed and whitespace is trimmed is stored as
			// null rather than as an empty string.
			String text = editor.getText().toString().trim().replace("\t", "");
			if (text.equals("")) {
				text = null;
			}
			note.setDisplayText(text);
			this.finish();
		}
	}
		
}
