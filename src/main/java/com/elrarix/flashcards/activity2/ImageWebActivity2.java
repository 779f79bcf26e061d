/*
 * Lets the user search the web for an image and save one into a card's media slot. onCreate reads
 * five positional extra arguments from the shared helper and builds a vertical layout: title bar,
 * search field, WebView and a bottom options bar. It may then run the search at once. A long-press
 * on an image in the WebView reaches onCreateContextMenu, which decodes an inline data URI or
 * downloads the image on a background thread. applyImage then scales the image to fit
 * maxImageSize, saves it into the card and finishes. Static fields remember the last card, slot
 * and query so that reopening the same slot restores the previous search.
 */
package com.elrarix.flashcards.activity2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrarix.flashcards.R;
import com.elrarix.flashcards.activity.ScreenActivity;

import app.deck.Card;
import app.deck.Deck;

import app.model.DocumentInfo;

import app.util.App;

import callbacks.ActionHandler;
import callbacks.TabListener;

import app.settings.AppContext;
import app.settings.AppHelper;
import app.settings.AppSettings;

import table.OptionGroup;
import table.OptionItem;

import app.tableview.BaseActivity;
import app.tableview.FooterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ImageWebActivity2 extends BaseActivity {
    	
	/**
	 * Shared singletons; store also carries the extra arguments passed between activities and the
	 * saved preferences.
	 */
	private final AppHelper store = AppHelper.getInstance();
	private final AppSettings appState = AppSettings.getInstance();
	/**
	 * Created in onCreate and handed to the settings screen together with the option group in
	 * openSettings.
	 */
	private ActionHandler settingsListener;

	/**
	 * Text placed in the search field on create; may be replaced by lastSearchText.
	 */
	private String initialSearch;
	private boolean autoSearch;
	/**
	 * Longest allowed side of the saved image; larger images are scaled down in applyImage.
	 */
	private int maxImageSize;
	private Card cardEditor;
	/**
	 * Media slot of cardEditor that the chosen image is saved into.
	 */
	private int imageIndex;
	
	/**
	 * Kept across instances of this activity: the card and slot of the last opening, and the last
	 * query sent by runImageSearch. They refill the search field when the same slot is opened
	 * again with no initial text.
	 */
	static Card lastCardEditor = null;
	static int lastCardIndex = 0;
	static String lastSearchText = null;
	
	private LinearLayout rootLayout;
	private LinearLayout optionsBar;
	private FooterView titleBar;
	private EditText searchField;
	private WebView webView;
	
    /**
     * Builds the settings option group and stores it in the translation map under its name, so
     * later calls return early once the key exists. The group holds a list option for which card
     * text autofills the search and a boolean Quick Search option.
     */
    private void registerSettings() {
		final HashMap map = appState.getTranslationMap();
		if (map.containsKey("Web Image Settings"))
			return;
		OptionGroup t = new OptionGroup("Web Image Settings", "Image Search", "None", "Modal Done", null);
		map.put(t.f(), t);
		t.d(null, "\n");

		t.a(0, "Autofill Search Text", null, "Value 1", "List");
		
		t.a(0, "Quick Search", null, "Bool", null);
				
		t.d(getHelpText(), null);
    }

    private String getHelpText() {
    	return "To select an image:\n\n1) Tap small image to show larger version (for better quality)\n2) Long-press image";
    }
    
    /**
     * Null input or bytes that do not decode as a bitmap show a toast and leave the activity open.
     * Otherwise the size is fitted into a maxImageSize square, and the card stores the bitmap with
     * a flag telling whether it has an alpha channel.
     */
    private void applyImage(byte [] pd) {
    	Bitmap bmp = (pd != null ? BitmapFactory.decodeByteArray(pd, 0, pd.length) : null);
		if (bmp == null) {
			Toast.makeText(this, "Not a valid image.", Toast.LENGTH_SHORT).show();
			return;
		}
		Point pt = new Point(bmp.getWidth(), bmp.getHeight());
		pt = store.fitWithin(pt, new Point(maxImageSize, maxImageSize));
		// Scales only when the fitted size is smaller than the bitmap, so small images are never
		// enlarged.
		if (bmp.getWidth() > pt.x || bmp.getHeight() > pt.y)
			bmp = Bitmap.createScaledBitmap(bmp, pt.x, pt.y, false);
		cardEditor.saveMedia(bmp, imageIndex, null, bmp.hasAlpha());
		// Saving the image ends the picker; the caller sees the new media in the card.
		finish();
    }
    
    /**
     * Runs on every global layout of rootLayout. The gap between the window root height and the
     * layout's usable height is scaled by 100/scaleDp(100), and above 200 the bottom bar is
     * hidden. For example, with scaleDp(100)=300 and a 900px gap, heightDiff is 300, so the bar
     * hides while the keyboard is up.
     */
    private void updateOptionsVisibility() {
		int rootHeight = rootLayout.getRootView().getHeight();
		int containterHeight=(rootLayout.getHeight() - rootLayout.getPaddingBottom());
		float heightDiff = (rootHeight - containterHeight)*( 100f / ((float)store.scaleDp(100)));
		// a large height difference means the soft keyboard is showing
		if ((int)heightDiff>200 ) {
			optionsBar.setVisibility(View.GONE);
		} else {
			// Showing the bar is deferred to a later message on the main thread instead of
			// changing the view inside the layout callback.
			new Handler().post(new Runnable() {
			    public void run() {
			    	optionsBar.setVisibility(View.VISIBLE);
			    }
			});
		}
    }
    /**
     * Passes the group built by registerSettings and the listener through the helper's extra
     * arguments, which the settings screen reads when it opens.
     */
    private void openSettings() {
		OptionGroup optGroup = (OptionGroup) appState.getTranslationMap().get("Web Image Settings");
		store.setExtraArgs(optGroup, settingsListener);
		store.openActivityAnimated(this, ScreenActivity.class);
    }
    
    /**
     * Remembers the raw query for the next opening, URL-encodes it as UTF-8 and loads an
     * image-search results page with safe search on. The first search ever, tracked by the saved
     * ImageSearchMsgShow preference, also shows the help text once.
     */
    private void runImageSearch(String search) {
		lastSearchText = search;
		search = AppHelper.getInstance().urlEncodeUtf8(search);
		String url = String.format(Locale.US, "https://www.google.com/search?tbm=isch&safe=active&q=%s", search);
		webView.loadUrl(url);
		if (AppHelper.getInstance().getPrefInt("ImageSearchMsgShow") == 0) {
			AppHelper.getInstance().putIntSave("ImageSearchMsgShow", 1);
			AppHelper.getInstance().showAlert(null, getHelpText(), 1, null);
		}
    }
    
    /// event handlers
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		// When the base activity reports a restart after low memory, nothing is built here.
 		if (restartedAfterLowMemory)
 			return;

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Resize mode makes the layout shrink when the keyboard opens, which is what
        // updateOptionsVisibility measures.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The caller must supply at least these five values in this order: search text (may be
        // null), auto-search flag, max image size, card and slot index. The flag and both integers
        // are unboxed, so they must not be null. The list is cleared afterwards so the next
        // activity starts empty.
        this.initialSearch = (String) store.getExtraArgs().get(0);
		this.autoSearch = (Boolean)store.getExtraArgs().get(1);
		this.maxImageSize = (Integer)store.getExtraArgs().get(2); 
		this.cardEditor = (Card)store.getExtraArgs().get(3);
		this.imageIndex = (Integer)store.getExtraArgs().get(4);
		store.getExtraArgs().clear();

		// Reopening for the same card object and slot with no initial text restores the last
		// query.
		if ((cardEditor == lastCardEditor) && (imageIndex == lastCardIndex) && (this.initialSearch == null))
			this.initialSearch = lastSearchText;
		lastCardEditor = cardEditor;
		lastCardIndex = imageIndex;
		
		// Adapter given to the settings screen; each callback forwards to a method of this
		// activity.
		settingsListener = new ActionHandler() {
			 @Override public void setValue(OptionItem item, String string, ScreenActivity activity) { setSettingValue(item, string, activity); }
			 @Override public ArrayList getChoices(OptionItem item) { return getSettingChoices(item); }
			 @Override public String getValue(OptionItem item) { return getSettingValue(item); }
			 @Override public String validateValue(OptionItem option, String choice) { return getSettingDescription(option, choice); }
			 @Override public void onButton(OptionItem item, ScreenActivity activity) { onSettingClicked(item, activity); }
			 @Override public String getAllDecksValue(OptionItem item) { return getSettingTooltip(item); }
			 @Override public void onValueChanged(OptionItem option, String choice, Deck deck, Deck optionalDeck, boolean wasRemoved) { onSettingListChanged(option, choice, deck, optionalDeck, wasRemoved); }
			 @Override public String getDeckValue(OptionItem option, Deck gmds, Deck deck) { return getSettingSummary(option, gmds, deck); }
		};
        registerSettings();

		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
        // Re-checks the bottom bar on every layout pass, such as when the keyboard opens or
        // closes.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			public void onGlobalLayout() { updateOptionsVisibility(); }
        });
		
		titleBar = new FooterView(this, "Image Search", true, 11, 0, new TabListener() {
			@Override
			public void onAction(int mainMenuItem) { ImageWebActivity2.this.onBarItemSelected(mainMenuItem); } });
		rootLayout.addView(titleBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setTitle(titleBar.getTitle());
		
		LinearLayout searchLayout = new LinearLayout(this);
		searchLayout.setOrientation(LinearLayout.HORIZONTAL);
		searchLayout.setBackgroundColor(appState.getDeckDatabase().getSkin().getSearchBarTintColor());
		// don't want to show keyboard on create
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setFocusable(true); 
		linearLayout.setFocusableInTouchMode(true);
		// Zero width, so this focus holder takes no space in the search row.
		searchLayout.addView(linearLayout, 0, LinearLayout.LayoutParams.MATCH_PARENT);
		
		searchField = new EditText(this);
		searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, store.scaleDp(24));
		searchField.setSingleLine();
		searchField.setTextColor(Color.WHITE);
		searchField.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		searchField.setHint(store.translate("Search").toLowerCase());
		searchField.setHintTextColor(0x70FFFFFF);
		searchField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		searchField.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) {  }
			public void afterTextChanged(Editable s) { updateClearIcon(s); }
		});
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) { return onSearchAction(exampleView, actionId, event); }
		});
		// Clears the field when a touch is released within 70 scaled dp of its right edge while
		// the clear icon is shown. It returns false so the EditText still handles the touch
		// normally.
		searchField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (searchField.getCompoundDrawables()[2] == null)
		    		return false;
		    	if (event.getAction() != MotionEvent.ACTION_UP)
		    		return false;
		    	// tap on the clear icon at the right edge
		    	if (event.getX() > searchField.getWidth() - store.scaleDp(70)) {
		    		searchField.setText("");
		    		searchField.setCompoundDrawables(null, null, null, null);
		    	}
		    	return false;
			}
		});
		searchLayout.addView(searchField, store.linearParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1, 10, 0, 5, 1));
		rootLayout.addView(searchLayout, ViewGroup.LayoutParams.MATCH_PARENT, store.scaleDp(68));

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps links loading inside this WebView instead of handing them to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		// A long-press on the page then calls onCreateContextMenu, which is where an image is
		// picked.
		registerForContextMenu(webView);
		rootLayout.addView(webView, store.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0));
		
		// options buttomBar
		optionsBar = new LinearLayout(this);
		optionsBar.setOrientation(LinearLayout.HORIZONTAL);
		optionsBar.setBackgroundColor(AppSettings.getInstance().getDeckDatabase().getSkin().getToolbarTintColor());
		rootLayout.addView(optionsBar, ViewGroup.LayoutParams.MATCH_PARENT, store.scaleDp(68));
		
		View btn = store.createButton(this, "Options", true, 23, AppSettings.getInstance().getDeckDatabase().getSkin().getBarButtonColor(), 0, 0,0,0, 1);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { openSettings(); }
		});
		optionsBar.addView(btn, store.createLinearParams(130, LinearLayout.LayoutParams.MATCH_PARENT, 0, 8, 8));
		
		// Empty view with weight 1 pushes the Options and Back buttons to opposite ends of the
		// bar.
		View lbl = new View(this);
		optionsBar.addView(lbl, store.createLinearParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1, 0, 0));

		View ok_btn = store.createButton(this, "Back", true, 23, AppSettings.getInstance().getDeckDatabase().getSkin().getBarButtonColor(), 0, 0,0,0, 1);
		ok_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { goBackOrFinish(); }
		});
		optionsBar.addView(ok_btn, store.createLinearParams(160, LinearLayout.LayoutParams.MATCH_PARENT, 0, 8, 8));
    	
		initLayout(rootLayout);
		// Setting the text also shows the clear icon through the text watcher. Auto-search runs
		// only when initial text exists, and without auto-search the field takes focus for typing.
		if (initialSearch != null)
			searchField.setText(initialSearch);
		if (autoSearch && initialSearch != null)
			runImageSearch(searchField.getText().toString());
		if (!autoSearch)
			searchField.requestFocus();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only long-presses on an image, alone or inside a link, are handled; anything else shows
		// a toast. The hit-test extra holds the image URL.
		WebView.HitTestResult result = webView.getHitTestResult();
		int type = result.getType();
		if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
			String extra = result.getExtra();
			if (extra == null || extra.length() == 0)
				return;
	    	if (extra.startsWith("data")) {
	    		// inline data URI: the part after the comma is base64
		    	String [] imageUri = extra.split(",", -1);
	    		AppContext gc = AppContext.getInstance();
	    		byte[] pd = gc.decodeBlob(imageUri[1]);
	    		// applyImage rejects decoded bytes that are not an image, with a toast.
	    		applyImage(pd);
	    	}
	    	else {
				// Any other URL is fetched on a new thread behind a loading dialog. The result is
				// posted back through the app's handler, which dismisses the dialog before using
				// the data.
				store.showLoadingDialog(ImageWebActivity2.this);
				new Thread(new Runnable() { 
					public void run() {
						final DocumentInfo di = store.getUrlNoCache(extra);
						App.getInstance().handler.post(new Runnable() {
							public void run() {
								store.dismissDialog();
								if (di.path != null) {
									Toast.makeText(ImageWebActivity2.this, "Unable to download.", Toast.LENGTH_SHORT).show();
									return;
								}
								applyImage(di.data);
							}
						});
					}
				}).start();
	    	}
		} else
			Toast.makeText(this, "Not a valid image.", Toast.LENGTH_SHORT).show();		
	}

	public String getSettingTooltip(OptionItem option) {
		return null;
	}
	
	/**
	 * Called by the settings screen. For autofill, Off stores 0 and any other choice stores its
	 * last character parsed as a number, so "Text 3" stores 3 in the card's deck options. Quick
	 * Search stores 1 for YES and 0 otherwise as a saved preference.
	 */
	public void setSettingValue(OptionItem option, String value, ScreenActivity activity) {
		String name = option.getKey();
		if (name.equals("Autofill Search Text")) {
			if (value.equals("Off"))
				cardEditor.getDeck().getOptions().setSearchSide(0);
			else
				cardEditor.getDeck().getOptions().setSearchSide(AppHelper.getInstance().parseIntSafe(value.substring(value.length()-1)));

		} else if (name.equals("Quick Search"))
			store.putIntSave("WebImageQuickSearch", value.equals("YES") ? 1 : 0);
	}

	public String getSettingSummary(OptionItem option, Deck gmds, Deck deck) {
		return null;
	}

	/**
	 * Inverse of setSettingValue: side 0 reads as Off and side n as "Text n". The preference reads
	 * YES for any nonzero value, and unknown keys give null.
	 */
	public String getSettingValue(OptionItem option) {
		String name = option.getKey();
		if (name.equals("Autofill Search Text"))
			if (cardEditor.getDeck().getOptions().getSearchSide() == 0)
				return "Off";
			else
				return String.format(Locale.US, "Text %d", cardEditor.getDeck().getOptions().getSearchSide());
		else if (name.equals("Quick Search"))
			return store.getPrefInt("WebImageQuickSearch") != 0 ? "YES" : "NO";
		return null;
	}

	/**
	 * Only the autofill option has a choice list; its last characters are the digits
	 * setSettingValue parses.
	 */
	public ArrayList getSettingChoices(OptionItem option) {
		String name = option.getKey();
		if (name.equals("Autofill Search Text"))
			return store.toArrayList("Off", "Text 1", "Text 2", "Text 3", "Text 4", "Text 5");
		return null;
	}
	
	public String getSettingDescription(OptionItem option, String choice) {
		return null;
	}
	
	public void onSettingClicked(OptionItem option, ScreenActivity activity) {
	}
	
    public void onSettingListChanged(OptionItem option, String choice, Deck deck, Deck deckDestination, boolean wasMoved) { 
    }	
    
    private void onBarItemSelected(int mainMenuItem) {
    	
    }

    /**
     * Runs on the keyboard's Done action. It drops focus and hides the keyboard, then searches
     * only when the field is not empty. Returning false leaves the event unconsumed.
     */
    private boolean onSearchAction(TextView exampleView, int actionId, KeyEvent event) {

    	searchField.clearFocus();
		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(exampleView.getWindowToken(), 0);
		
		if (!searchField.getText().toString().equals("")) {
			runImageSearch(searchField.getText().toString());
		}
		return false;
    }
    
    /**
     * Shows the clear icon at the right end whenever the field has text and removes it when empty.
     * The drawable is created only when none is set, so typing does not reload it on each change.
     * Its bounds are set because setCompoundDrawables draws using the drawable's own bounds.
     */
    private void updateClearIcon(final Editable s) {
        if (s.toString().length() == 0) {
        	searchField.setCompoundDrawables(null, null, null, null);
            return;
        }
        if (searchField.getCompoundDrawables()[2] == null) {
        	Drawable img = getResources().getDrawable(R.drawable.general_clear);
        	img.setBounds(0, 0, store.scaleDp(30), store.scaleDp(30));
        	searchField.setCompoundDrawables(null, null, img, null);
        }
    }
    
    /**
     * The Back button steps back through the WebView's history and closes the activity only when
     * there is no earlier page.
     */
    private void goBackOrFinish() {
        if (webView.canGoBack())
        	webView.goBack();
        else
            finish();
    }

}
