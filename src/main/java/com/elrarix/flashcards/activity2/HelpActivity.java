/*
 * Shows the in-app help as a tree of topics, which is built once from a tab-separated text file
 * into static fields that every instance of the activity shares. Each instance shows one topic,
 * either as a list of its child topics and related links or, when the topic has HTML, as a page in
 * a WebView. Tapping a row opens a new instance and passes the chosen topic through the helper's
 * extra args. A search bar filters all topics by title, text or HTML. German titles and text are
 * looked up lazily by help id and cleared when the language changes. The jump-to-top action queues
 * the ancestor topics so that onStart reopens them one at a time.
 */
package com.elrarix.flashcards.activity2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import com.elrarix.flashcards.R;

import callbacks.RowClickListener;
import callbacks.TabListener;

import table.TableDef;
import table.TableRow;

import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

import app.settings.AppHelper;
import app.settings.AppSettings;

public class HelpActivity extends BaseActivity {
	private final AppHelper settings = AppHelper.getInstance();
	private final AppSettings prefs = AppSettings.getInstance();

	/**
	 * Root of the topic tree, titled "Help". It is null until loadTopics runs, and that method
	 * builds it only once per process.
	 */
	static private HelpTopic rootTopic;
	/**
	 * Flat list of every topic, root first, then in file order. Title lookup, search and the reset
	 * after a language change all use it.
	 */
	static private ArrayList allTopics;
	/**
	 * The topic added most recently at each level. A new entry at level N is attached under the
	 * latest level N-1 topic, so the file must list each parent before its children.
	 */
	static private HelpTopic latestLevel1Topic,latestLevel2Topic,latestLevel3Topic,latestLevel4Topic;
	static private HelpTopic latestLevel5Topic,latestLevel6Topic;

	/**
	 * Language code that the cached translations belong to. When prefs.languageCode differs from
	 * it in onCreate, every topic's translation is cleared.
	 */
	static private String lastLanguage;

	/**
	 * Ancestor topics queued by the jump action, outermost first. Each onStart takes the head of
	 * the queue and opens it.
	 */
	static private ArrayList pendingTopics = new ArrayList();

	/**
	 * Set to 1 when the activity is opened with "Top_Global" and 2 with "Top_Deck", otherwise 0. A
	 * value other than 0 changes both the title and the target of an "Options" link.
	 */
	private int mode;
	private HelpTopic currentTopic;
	/**
	 * True when the current topic has HTML. The list is then hidden and the WebView is shown,
	 * except while a search is active.
	 */
	private boolean hasWebView;

	private LinearLayout rootLayout;
	private FooterView header;
	private TableListView listView;
	private WebView webView;
	private TextView titleView;

	private LinearLayout searchBar;
	private LinearLayout searchRow;
	private EditText searchEdit;
	/**
	 * searching is set once search is entered and the header button is switched to type 19.
	 * searchActive is set while the query is not empty. searchShown stops the layout listener from
	 * bringing back the title bar before the keyboard has appeared.
	 */
	private boolean searching;
	private boolean searchActive;
	private ArrayList searchResults;
	private boolean searchShown;

	/**
	 * Node of the help tree. The raw strings come from the file, and each getter first tries a
	 * translated version that is loaded on the first call.
	 */
	private static class HelpTopic {
		private final AppHelper settings = AppHelper.getInstance();
		private final AppSettings prefs = AppSettings.getInstance();
		public String title;
		public String text;
		public String html;
		public int level;
		/**
		 * Position among the parent's children, used when a search result is opened inside its
		 * parent.
		 */
		public int index;
		public HelpTopic parent;
		public int helpId;
		ArrayList links;
		ArrayList children;

		private String localTitle;
		private String localText;
		private String localHtml;
		/**
		 * Set on the first lookup even when no translation is found, so the lookup runs only once
		 * until reset is called.
		 */
		private boolean localized;

		/**
		 * Translates only for language codes starting with "de" and when the deck database allows
		 * it. The root is looked up under the key "Help". Any other topic is looked up as "Help_"
		 * + helpId, and a result that still starts with "Help_" counts as no translation.
		 */
		private void loadLocalized() {
			if (localized)
				return;
			localized = true;

			if (!prefs.languageCode.startsWith("de"))
				return;
			if (prefs.getDeckDatabase().isTranslationDisabled())
				return;
			if (title.equals("Help")) {
				localTitle = settings.translate("Help");
				return;
			}

			String result = settings.translate("Help_" + helpId);
			if (result.startsWith("Help_"))
				return;

			// translated entries hold title and text separated by a literal "\t"
			String[] parts = result.split("\\\\t",-1);
			// The -1 limit keeps a trailing empty part, so the input "A\tB|C" gives the title "A"
			// and the text "B\nC". The input "A\t" changes only the title. Any count of parts
			// other than two is ignored.
			if (parts.length == 2) {
				String l1 = parts[0];
				String l2 = parts[1];
				if (l1.length() != 0) {
					localTitle = l1;
					if (l2.length() != 0) {
						// Localized text replaces whichever original field is set, and text is
						// checked first. For HTML, "|" becomes "<br>" and U+2223 becomes a literal
						// "|".
						if (text != null)
							localText = l2.replace("|","\n");
						else if (html != null)
							localHtml = l2.replace("|","<br>").replace("\u2223","|");
					}
				}
			}
		}

		/**
		 * Clears the cached translation of this topic and of its links, so the next getter loads
		 * it again for the current language. Child topics are not reset here, so onCreate resets
		 * every entry in allTopics.
		 */
		public void reset() {
			localized = false;
			localTitle = null;
			localText = null;
			localHtml = null;
			if (links != null) {
				for (Object obj : links) {
					HelpLink helpLink = (HelpLink)obj;
					helpLink.reset();
				}
			}
		}
		public String getHtml() {
			if (!localized)
				loadLocalized();
			return localHtml != null ? localHtml : html;
		}
		public String getTitle() {
			if (!localized)
				loadLocalized();
			return localTitle != null ? localTitle : title;
		}
		public String getText() {
			if (!localized)
				loadLocalized();
			return localText != null ? localText : text;
		}
	}

	/**
	 * Cross-reference from one topic to another, named by title. The target is resolved in
	 * loadTopics after the whole file has been read.
	 */
	private static class HelpLink {
		private final AppHelper settings = AppHelper.getInstance();
		private final AppSettings prefs = AppSettings.getInstance();
		public String title;
		/**
		 * Set by loadTopics. Links whose title matches no topic are removed there, so a link that
		 * remains always has a target.
		 */
		public HelpTopic topic;
		public int helpId;

		private String localTitle;
		private boolean localized;

		private void loadLocalized() {
			if (localized)
				return;
			localized = true;

			if (!prefs.languageCode.startsWith("de"))
				return;
			if (prefs.getDeckDatabase().isTranslationDisabled())
				return;

			String result = settings.translate("Help_" + helpId);
			if (result.startsWith("Help_"))
				return;

			// Uses the same "\t" format as topics, but only the title part is taken.
			String[] parts = result.split("\\\\t",-1);
			if (parts.length == 2) {
				String l1 = parts[0];
				if (l1.length() != 0)
					localTitle = l1;
			}
		}

		public void reset() {
			localized = false;
			localTitle = null;
		}
		public String getTitle() {
			if (!localized)
				loadLocalized();
			return localTitle != null ? localTitle : title;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returns before building any views when restartedAfterLowMemory is set.
		if (restartedAfterLowMemory)
			return;

		boolean firstLevel = false;
		// Exactly one extra arg means the help was entered with a title string. Otherwise the
		// first arg is a HelpTopic object, passed by a row tap or by the pending queue.
		if (settings.getExtraArgs().size() == 1) {
			String topic = (String)settings.getExtraArgs().get(0);
			// With altGoalMode the title is blanked, which leads to the root unless some topic has
			// an empty title.
			if (prefs.altGoalMode)
				topic = "";

			if (rootTopic == null)
				loadTopics();
			// An unknown title falls back to the root. A topic found by title sets firstLevel,
			// which gives header action 12 (jump to top) instead of 11.
			currentTopic = findTopicByTitle(topic);
			if (currentTopic == null) {
				currentTopic = rootTopic;
				firstLevel = false;
			}
			else
				firstLevel = true;
			mode = topic.equals("Top_Global") ? 1 : topic.equals("Top_Deck") ? 2 : 0;
		}
		else {
			currentTopic = (HelpTopic)settings.getExtraArgs().get(0);
			firstLevel = false;
		}
		// The args are cleared so that the next activity does not read them again.
		settings.getExtraArgs().clear();
		hasWebView = currentTopic.html != null;

		// The first instance records the language. Later instances reset every topic's translation
		// when the language has changed since.
		if (lastLanguage == null)
			lastLanguage = prefs.languageCode;
		else if (!lastLanguage.equals(prefs.languageCode)) {
			lastLanguage = prefs.languageCode;
			for (Object obj : allTopics) {
				HelpTopic topic = (HelpTopic)obj;
				topic.reset();
			}
		}

		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		// Runs after every layout pass, so the search row and the title bar can be swapped when
		// the soft keyboard opens or closes.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				updateSearchVisibility();
			}
		});

		// Header action 0 at the root, 12 for a topic opened by title, and 11 otherwise.
		// handleHeaderAction reacts to 12 and 19.
		int headerAction = 0;
		if (currentTopic.level == 0)
			headerAction = 0;
		else if (firstLevel)
			headerAction = 12;
		else
			headerAction = 11;
		header = new FooterView(this,"Help",true,headerAction,8,new TabListener() {
			@Override
			public void onAction(int tab) {
				handleHeaderAction(tab);
			}
		});
		rootLayout.addView(header,-1,-2);
		setTitle(header.getTitle());

		// The list is built even for an HTML topic, because search results are shown in it.
		listView = new TableListView(this,buildTopicTable(),false,new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean selected) {
				HelpActivity.this.onRowClicked(row);
			}
		});
		listView.highlightEnabled = true;
		rootLayout.addView(listView,settings.createLinearParams(-1,-2,1,0,0));
		if (hasWebView) {
			listView.setVisibility(View.GONE);
			webView = new WebView(this);
			webView.setVerticalScrollBarEnabled(false);
			webView.setBackgroundColor(0xffffffff);
			WebSettings webSettings = webView.getSettings();
			webSettings.setAllowFileAccess(true);
			rootLayout.addView(webView,settings.createLinearParams(-1,-2,1,0,0));

            // Before SDK 19 the page uses a device-dpi viewport and larger top and bottom margins.
            // From SDK 19 on it uses a device-width viewport, and the pixel sizes are passed
            // through toDp first.
            String headNoShrink = "<html><head><meta name='viewport' content='target-densitydpi=device-dpi'/></head><body style='color: black; background-color: white; margin-left: %d; margin-right: %d; margin-top: 30; margin-bottom: 15'>%s</body></html>";
            String headShrink = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1, user-scalable=no'/></head><body style='color: black; background-color: white; margin-left: %d; margin-right: %d; margin-top: 15; margin-bottom: 7'>%s</body></html>";
			String head = prefs.getSdkVersion() < 19 ? headNoShrink : headShrink;

			int marginLeft = settings.scaleDpBase(settings.isSmallScreen() ? 21 : 27);
			int marginRight = settings.scaleDpBase(settings.isSmallScreen() ? 15 : 21);
			int headerSize = settings.scaleDp(27);
			int bodySize = settings.scaleDp(26);
			if (prefs.getSdkVersion() >= 19) {
				marginLeft = settings.toDp(marginLeft);
				marginRight = settings.toDp(marginRight);
				headerSize = settings.toDp(headerSize);
				bodySize = settings.toDp(bodySize);
			}

			String html = currentTopic.getHtml();
			// Replaces both characters, so a less-than sign followed by a space is not read as a
			// tag. For example, "a < b" becomes "a &lt;b".
			html = html.replace("< ", "&lt;");
			// Locale.US keeps the font sizes in ASCII digits. The result is then placed inside the
			// head template together with the margins.
			String body = String.format(Locale.US,"<div style='font-size: %d'><b>%s</b><br><br></div><div style='font-size: %d'>%s<br><br></div>",headerSize,currentTopic.getTitle(),bodySize,html);
			body = String.format(head,marginLeft,marginRight,body);
			webView.loadDataWithBaseURL(null,body,"text/html","UTF-8",null);
		}

		searchRow = new LinearLayout(this);
		searchRow.setOrientation(LinearLayout.HORIZONTAL);
		searchRow.setBackgroundColor(prefs.getDeckDatabase().getSkin().getSearchBarTintColor());

		LinearLayout focusLayout = new LinearLayout(this);
		focusLayout.setFocusable(true);
		focusLayout.setFocusableInTouchMode(true);
		searchRow.addView(focusLayout,0,-1);

		searchEdit = new EditText(this);
		searchEdit.setTextSize(0,settings.scaleDp(26));
		searchEdit.setSingleLine();
		searchEdit.setTextColor(0xffffffff);
		searchEdit.getBackground().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
		searchEdit.setHint(settings.translate("Search").toLowerCase());
		searchEdit.setHintTextColor(0x70ffffff);
		searchEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				HelpActivity.this.onSearchTextChanged(s);
			}
		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
				return HelpActivity.this.hideSearchKeyboard(v,actionId,e);
			}
		});
		searchEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// tap on the clear icon at the right edge empties the field
				if (searchEdit.getCompoundDrawables()[2] != null) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// A touch released within the rightmost scaleDp(70) pixels counts as a tap
						// on the clear icon. Returning false lets the EditText handle the touch as
						// usual.
						if (event.getX() > searchEdit.getWidth() - settings.scaleDp(70)) {
							searchEdit.setText("");
							searchEdit.setCompoundDrawables(null, null, null, null);
						}
					}
				}
				return false;
			}
		});
		searchRow.addView(searchEdit,settings.linearParamsWithMargins(-2,-1,1,10,10,5,1));
		rootLayout.addView(searchRow,-1,settings.scaleDp(68));
		// The search row starts hidden. The title bar with the search button is shown in its
		// place.
		searchRow.setVisibility(View.GONE);

		searchBar = new LinearLayout(this);
		searchBar.setOrientation(LinearLayout.HORIZONTAL);
		searchBar.setBackgroundColor(AppSettings.getInstance().getDeckDatabase().getSkin().getToolbarTintColor());
		rootLayout.addView(searchBar,-1,settings.scaleDp(68));

		titleView = settings.createLabel(this,"",false,22,0xffffffff,0,Gravity.CENTER_VERTICAL,false);
		titleView.setMaxLines(2);
		searchBar.addView(titleView,settings.createLinearParams(-2,-1,1,18,10));

		View view = settings.createImageButton(this,R.drawable.general_search,0,20,17,17,0);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearch();
			}
		});
		searchBar.addView(view,-2,-1);

		initLayout(rootLayout);

		updateTitle();

		// While topics are still queued, this screen is only a step in rebuilding the stack, so
		// its list and title are hidden. onRestart shows them again when the user comes back to
		// it.
		if (pendingTopics.size() != 0) {
			if (listView != null)
				listView.setVisibility(View.INVISIBLE);
			titleView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (listView != null)
			listView.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// reopen the queued topics one at a time to rebuild the navigation stack
		if (pendingTopics.size() != 0) {
			HelpTopic topic = (HelpTopic)pendingTopics.get(0);
			// The topic is removed before opening, so each onStart uses one entry. For a topic
			// under root > P1 > P2, the queue [P1, P2] makes root open P1 and P1 open P2.
			pendingTopics.remove(0);
			settings.setExtraArgs(topic,0);
			settings.openActivity(this,HelpActivity.class);
		}
	}

	private void showSearch() {
		// Only the first call resets the results and switches the header's right button to 19,
		// which cancels the search. Setting the text to null also fires the TextWatcher with an
		// empty query.
		if (!searching) {
			searching = true;
			searchActive = false;
			if (searchResults == null)
				searchResults = new ArrayList();
			searchResults.clear();
			searchEdit.setText(null);

			header.setRightButtonType(19);
			header.refresh();
		}
		// Keeps the layout listener from restoring the title bar until the keyboard has shown at
		// least once.
		searchShown = true;
		searchBar.setVisibility(View.GONE);
		searchRow.setVisibility(View.VISIBLE);
		searchEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEdit,0);
	}

	/**
	 * Builds a breadcrumb of the ancestors without the root. For root > A > B > C the loop
	 * produces "A > B > C", a level-1 topic shows only its own title, and the root shows none.
	 */
	private void updateTitle() {
		if (currentTopic.parent == null) {
			titleView.setText(null);
			return;
		}

		String t = currentTopic.getTitle();
		HelpTopic topic = currentTopic;
		for (;;) {
			topic = topic.parent;
			if (topic.parent == null)
				break;
			t = topic.getTitle() + " > " + t;
		}
		titleView.setText(t);
	}

	private void updateSearchVisibility() {
		// a large gap between the root view and the layout means the soft keyboard is shown
		int height = rootLayout.getRootView().getHeight();
		// Turns the pixel gap into base units of 100 per scaleDp(100). For example, if
		// scaleDp(100) is 300, a 900-pixel gap becomes 300, which is above 200 and so counts as
		// the keyboard being open.
		float factor = (float)(100.0f / settings.scaleDp(100));
		int delta = height - (rootLayout.getHeight() - rootLayout.getPaddingBottom());
		height = (int)(delta * factor);
		if (height > 200) {
			searchBar.setVisibility(View.GONE);
			searchRow.setVisibility(View.VISIBLE);
			// Clearing the flag here lets the title bar return once the keyboard closes.
			searchShown = false;
		}
		else if (!searchShown) {
			// Posted so that the visibility change runs after the current layout callback and not
			// during it.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					searchBar.setVisibility(View.VISIBLE);
					searchRow.setVisibility(View.GONE);
				}
			});
		}
	}

	private void handleHeaderAction(int mode) {
		// Action 19 during a search cancels it. It clears the results and the field, hides the
		// keyboard, shows the WebView again, rebuilds the topic list and restores button type 8.
		// Without an active search it blocks through the helper and finishes.
		if (mode == 19) {
			if (searching) {
				searching = false;
				searchResults.clear();
				searchEdit.setText(null);
				if (searchRow.getVisibility() == View.VISIBLE)
					hideSearchKeyboard(searchEdit,0,null);
				if (hasWebView) {
					listView.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
				}
				listView.setTableDef(buildTopicTable());
				header.setRightButtonType(8);
				header.refresh();
			}
			else {
				settings.setBlocked(true);
				finish();
			}
		}
		// jump to the top of help, queueing the ancestors to be reopened
		if (mode == 12) {
			// Collects every ancestor below the root, inserting each at the front, so the queue
			// ends up outermost first. Assumes the current topic has a parent, which holds for
			// action 12 because it is never given at the root.
			HelpTopic topic = currentTopic.parent;
			while (topic.parent != null) {
				pendingTopics.add(0,topic);
				topic = topic.parent;
			}
			settings.setExtraArgs(rootTopic,0);
			settings.launchActivity(this,HelpActivity.class,false,true);
		}
	}

	private boolean hideSearchKeyboard(TextView v, int actionId, KeyEvent e) {
		searchEdit.clearFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(),0);
		// Returning false lets the editor action continue with its default handling.
		return false;
	}

	private void addTopic(int level, String title, String text, String html, int helpId) {
		HelpTopic helpTopic = new HelpTopic();
		helpTopic.title = title;
		// Empty fields stay null, so the null checks elsewhere tell plain, text and HTML topics
		// apart.
		if (text.length() != 0)
			helpTopic.text = text;
		if (html.length() != 0)
			helpTopic.html = html;
		helpTopic.level = level;
		helpTopic.helpId = helpId;

		// Levels 1 to 7 are accepted. A level-7 topic is never stored as a latest topic, so
		// nothing can be placed under it.
		if (level < 1 || level > 7)
			settings.crashWithMessage("Level 8 not supported in Help.");
		HelpTopic parent = level == 1 ? rootTopic :
			                   level == 2 ? latestLevel1Topic :
				                   level == 3 ? latestLevel2Topic :
					                   level == 4 ? latestLevel3Topic :
						                   level == 5 ? latestLevel4Topic :
							                   level == 6 ? latestLevel5Topic :
								                   latestLevel6Topic;
		if (parent == null)
			settings.crashWithMessage("Parent does not exist in Help.");
		if (parent.children == null)
			parent.children = new ArrayList();
		// The index is the number of siblings present before this topic is added. For file levels
		// 1, 2, 2, 1, 2, topics B and C get indexes 0 and 1 under A, and E is placed under D.
		helpTopic.index = parent.children.size();
		helpTopic.parent = parent;
		parent.children.add(helpTopic);

		allTopics.add(helpTopic);

		if (level == 1)
			latestLevel1Topic = helpTopic;
		else if (level == 2)
			latestLevel2Topic = helpTopic;
		else if (level == 3)
			latestLevel3Topic = helpTopic;
		else if (level == 4)
			latestLevel4Topic = helpTopic;
		else if (level == 5)
			latestLevel5Topic = helpTopic;
		else if (level == 6)
			latestLevel6Topic = helpTopic;
	}

	private void addLink(int level, String title, int helpId) {
		HelpLink helpLink = new HelpLink();
		helpLink.title = title;
		helpLink.helpId = helpId;

		// A link is attached to the same parent that a topic at this level would get, which is the
		// latest topic one level up.
		if (level < 1 || level > 7)
			settings.crashWithMessage("Level 8 not supported in Help.");
		HelpTopic parent = level == 1 ? rootTopic :
			                   level == 2 ? latestLevel1Topic :
				                   level == 3 ? latestLevel2Topic :
					                   level == 4 ? latestLevel3Topic :
						                   level == 5 ? latestLevel4Topic :
							                   level == 6 ? latestLevel5Topic :
  						                       latestLevel6Topic;
		if (parent == null)
			settings.crashWithMessage("Parent does not exist in Help.");
		if (parent.links == null)
			parent.links = new ArrayList();
		parent.links.add(helpLink);
	}

	private void onSearchTextChanged(Editable s) {
		searchResults.clear();
		// Case-insensitive substring match, run against the translated title, text and HTML of
		// every topic, the root included. The HTML is matched with its markup.
		String text = s.toString().toLowerCase();
		if (text.length() != 0) {
			for (Object obj : allTopics) {
				HelpTopic topic = (HelpTopic)obj;
				if (topic.getTitle().toLowerCase().indexOf(text) != -1 ||
				    (topic.getText() != null && topic.getText().toLowerCase().indexOf(text) != -1) ||
				    (topic.getHtml() != null && topic.getHtml().toLowerCase().indexOf(text) != -1))
					searchResults.add(topic);
			}
		}

		// An empty query gives no results and restores the topic list, and for an HTML topic it
		// also brings back the WebView.
		searchActive = text.length() != 0;
		if (hasWebView) {
			listView.setVisibility(searchActive ? View.VISIBLE : View.GONE);
			webView.setVisibility(!searchActive ? View.VISIBLE : View.GONE);
		}

		listView.setTableDef(searchActive ? buildSearchResultsTable() : buildTopicTable());
		// The clear icon is removed when the field is empty and is added only when it is not
		// already present.
		if (s.toString().length() == 0)
			searchEdit.setCompoundDrawables(null,null,null,null);
		else if (searchEdit.getCompoundDrawables()[2] == null) {
			Drawable img = getResources().getDrawable(R.drawable.general_clear);
			img.setBounds(0,0,settings.scaleDp(30),settings.scaleDp(30));
			searchEdit.setCompoundDrawables(null,null,img,null);
		}
	}

	private void onRowClicked(TableRow row) {
		// Section 0 holds child topics or search results, and section 1 holds related links.
		int style = row.getSectionIndex();
		if (style == 0) {
			HelpTopic topic = (HelpTopic)row.getTag();
			// A search result with text is a row inside its parent's list, so the parent is opened
			// and the topic's index is passed as the second arg.
			if (searching && searchActive && topic.text != null)
				settings.setExtraArgs(topic.parent,topic.index);
			else {
				settings.setExtraArgs(topic,0);
			}
			settings.openActivity(this,HelpActivity.class);
		}
		else if (style == 1) {
			HelpLink helpLink = (HelpLink)row.getTag();
			HelpTopic topic = helpLink.topic;
			// In modes 1 and 2, an "Options" link leads to the "Global Options" or "Deck Options"
			// topic instead of its own target.
			if (mode != 0 && helpLink.title.equals("Options")) {
				String opt = mode == 1 ? "Global Options" : "Deck Options";
				topic = findTopicByTitle(opt);
			}
			settings.setExtraArgs(topic,0);
			settings.openActivity(this,HelpActivity.class);
		}
	}

	private TableDef buildSearchResultsTable() {
		TableDef table = new TableDef();
		table.setGrouped(false);
		table.addSection(settings.translate("Search Results"),null);

		for (Object obj : searchResults) {
			HelpTopic topic = (HelpTopic)obj;
			table.addRow(table.getSections().size() - 1,1,topic.getTitle(),null,null,null,true,true,topic);
		}
		return table;
	}

	private TableDef buildTopicTable() {
		TableDef table = new TableDef();
		table.addSection(currentTopic.getTitle(),null);

		if (currentTopic.children != null) {
			for (Object obj : currentTopic.children) {
				HelpTopic topic = (HelpTopic)obj;
				// A topic counts as having more to show when it has children or HTML, and this
				// value is passed as both row flags. Topics with text use style 25, which shows
				// the text inside the row.
				boolean hasChildren = topic.children != null && topic.children.size() != 0 || topic.html != null;
				if (topic.text == null)
					table.addRow(table.getSections().size() - 1,1,topic.getTitle(),null,null,null,hasChildren,hasChildren,topic);
				else
					table.addRow(table.getSections().size() - 1,25,topic.getTitle(),topic.getText(),null,null,hasChildren,hasChildren,topic);
			}
		}
		if (currentTopic.links != null) {
			table.addSection(settings.translate("Related Topics"),null);

			for (Object obj : currentTopic.links) {
				HelpLink helpLink = (HelpLink)obj;
				String title = helpLink.getTitle();
				// Compares the raw title, so translation does not affect the match. Only the
				// displayed title is replaced.
				if (mode == 1 && helpLink.title.equals("Options"))
					title = settings.translate("Global Options");
				if (mode == 2 && helpLink.title.equals("Options"))
					title = settings.translate("Deck Options");
				table.addRow(table.getSections().size() - 1,0,title,null,null,null,true,true,helpLink);
			}
		}
		return table;
	}

	private void loadTopics() {
		if (rootTopic != null)
			return;
		rootTopic = new HelpTopic();
		rootTopic.title = "Help";
		allTopics = new ArrayList();
		allTopics.add(rootTopic);

		// Lines are separated by CRLF, and the fields of a line by tabs: level, title, text, HTML,
		// link flag, then help id. Every non-empty line needs at least five fields, and a sixth
		// unless useJapaneseTheme is set, in which case helpId stays 0.
		String[] parts = settings.readTextFileEncoded("Help.txt",true).split("\r\n",-1);
		for (String line : parts) {
			if (line.length() != 0) {
				String[] fields = line.split("\t",-1);
				int n = 0;
				int level = settings.parseIntSafe(fields[n++]);
				String title = fields[n++];
				String text = fields[n++];
				String html = fields[n++];
				text = text.replace("|","\n");
				html = html.replace("|","<br>");
				// Runs after the "|" replacement, so U+2223 ends up as a literal "|". For example,
				// "a|b" becomes "a<br>b".
				html = html.replace("\u2223","|");
				boolean isLink = settings.parseBoolean(fields[n++]);
				int helpId = 0;
				if (!prefs.useJapaneseTheme)
					helpId = settings.parseIntSafe(fields[n++]);

				if (!isLink)
					addTopic(level,title,text,html,helpId);
				else
					addLink(level,title,helpId);
			}
		}

		// Resolved only after the whole file is read, so a link may name a topic listed later in
		// the file. The loop walks a copy, because unresolved links are removed from topic.links
		// during it.
		for (Object obj : allTopics) {
			HelpTopic topic = (HelpTopic)obj;
			if (topic.links != null && topic.links.size() != 0) {
				ArrayList links = new ArrayList();
				links.addAll(topic.links);
				for (Object obj2 : links) {
					HelpLink helpLink = (HelpLink)obj2;
					HelpTopic link = findTopicByTitle(helpLink.title);
					if (link != null)
						helpLink.topic = link;
					else
						topic.links.remove(helpLink);
				}
			}
		}
	}

	/**
	 * Returns the first topic in file order whose raw title matches, with the root, "Help",
	 * checked first, or null when none matches.
	 */
	private HelpTopic findTopicByTitle(String title) {
		for (Object obj : allTopics) {
			HelpTopic topic = (HelpTopic)obj;
			if (topic.title.equals(title))
				return topic;
		}
		return null;
	}
}
