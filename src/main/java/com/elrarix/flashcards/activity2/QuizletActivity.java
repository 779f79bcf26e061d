/*
 * A Quizlet set browser in which each instance runs in one of five modes, read from the helper's
 * shared extra arguments, and opens further instances of itself for the next level: home, search,
 * the user's sets, another user's sets, and one set's details. onCreate builds a footer, an
 * optional search bar, a table and an optional bottom bar, then starts any load the mode needs.
 * Each network call runs on a new thread and posts its DocumentInfo back through the helper's
 * handler to a response method, which rebuilds the whole table. Login state, token and sort
 * choices live in the shared AppSettings singleton, and option screens open as ScreenActivity
 * driven by actionHandler.
 */
package com.elrarix.flashcards.activity2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.deck.Deck;
import app.deck.QuizletApi;

import app.model.BatchLoader;
import app.model.DocumentInfo;
import app.model.SpellStore;

import app.settings.AppHelper;
import app.settings.AppSettings;

import callbacks.ActionHandler;
import callbacks.Callback;
import callbacks.ImageLoader;
import callbacks.RowClickListener;
import callbacks.TabListener;

import com.elrarix.flashcards.R;
import com.elrarix.flashcards.activity.ScreenActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import table.OptionGroup;
import table.OptionItem;
import table.TableDef;
import table.TableRow;
import table.TableSection;

import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

public class QuizletActivity extends BaseActivity {

	private final AppHelper helper = AppHelper.getInstance();
	private final AppSettings settings = AppSettings.getInstance();
	/**
	 * Chosen once in onCreate from the first extra argument; nearly every method branches on it,
	 * and each branch of onItemSelected opens a new instance with the next mode.
	 */
	private int mode; // 0=Home, 1=Search, 2=MySets, 3=OtherSets, 4=Details
	private LinearLayout rootLayout;
	private FooterView footerView;
	private EditText searchField;
	private TextView resultCountView;
	private TableListView tableListView;
	private LinearLayout bottomBar;
	private Button showMoreButton;
	private int userId;
	private String deckKey;
	private String screenTitle;
	private boolean needsLogin;
	/**
	 * Set by onLoginResult and consumed, then cleared, in onRestart while in mode 2.
	 */
	private String pendingMessage;
	private String pendingAuthCode;
	private boolean finished;
	/**
	 * Page requested by the next runSearch; resetSearch sets it to 1 and showMore increments it.
	 */
	private int pageNumber;
	/**
	 * Search results from every page fetched since the last resetSearch, so Show More appends
	 * rather than replaces; only created in modes 1 and 2.
	 */
	ArrayList resultSets;
	/**
	 * Set by openOptions so onRestart can tell a return from the options screen apart from other
	 * restarts.
	 */
	private boolean returnedFromOptions;
	private int savedRetrievalOrder;
	private int savedSortBy;
	private ActionHandler actionHandler;

	/**
	 * Pairs a card's row index in the third table section with the image URL to fetch for it; used
	 * as the queue data of the thumbnail loader.
	 */
	private class Setting {
		public int rowIndex;
		public String imageUrl;
		public Setting(int rowIndex_, String imageUrl_) {
			rowIndex = rowIndex_;
			imageUrl = imageUrl_;
		}
	}

	/**
	 * Only the home mode gets rows here, and row index 0 versus 1 is what onItemSelected uses to
	 * choose between my sets and search; other modes start with an empty table until a response
	 * fills it.
	 */
	private TableDef buildRootTable() {
		TableDef tableDef = new TableDef();
		if (mode == 0) {
			tableDef.addSection(null, null);
			tableDef.addRow(tableDef.getSections().size() - 1, 3, "my Quizlet.com sets", null, "", null, true, true, null);
			tableDef.addRow(tableDef.getSections().size() - 1, 3, "Search", null, "", null, true, true, null);
		}
		return tableDef;
	}

	// === Action Handler Methods ===

	public ArrayList getOptionList(OptionItem item) {
		return null;
	}

	/**
	 * Maps stored integer settings to the labels shown in the options screen; onItemValueChanged
	 * performs the reverse mapping, so the label strings in both must match exactly.
	 */
	public String getItemValue(OptionItem item) {
		String itemName = item.getKey();
		if (itemName.equals("Retrieve Order")) {
			if (settings.quizletRetrieveOrder == 1) return "Most Recent"; else return "Most Studied";
		} else if (itemName.equals("Sort By")) {
			if (settings.quizletSortBy == 1) return "Card Count"; else return "Standard";
		} else if (itemName.equals("Quizlet User")) {
			return settings.quizletUser;
		}
		return null;
	}

	public String getDisplayValue(OptionItem item, String value) {
		return null;
	}

	public String getOptionValue(OptionItem item, Deck deck, Deck card) {
		return null;
	}

	public void onItemValueChanged(OptionItem item, String value, ScreenActivity activity) {
		String itemName = item.getKey();
		if (itemName.equals("Retrieve Order")) {
			// Any label other than "Most Recent" stores 0, so an unknown value falls back to the
			// most studied order.
			settings.quizletRetrieveOrder = value.equals("Most Recent") ? 1 : 0;
		} else if (itemName.equals("Sort By")) {
			settings.quizletSortBy = value.equals("Card Count") ? 1 : 0;
		} else if (itemName.equals("Quizlet User")) {
			settings.quizletUser = value;
			// The listed sets belong to the previous user, so the table is emptied until a new
			// load runs.
			clearTable();
		}
	}

	public void onItemAction(OptionItem item, ScreenActivity activity) {
		String itemName = item.getKey();
		// The login screen reports back through the callback to onLoginResult, which stores the
		// outcome for onRestart to act on.
		if (itemName.equals("Login")) {
			clearTable();
			Callback callback = new Callback() {
				public void onResult(Object result1, Object result2) { onLoginResult((String)result1, (String)result2); } 
			};
			helper.setExtraArgs(false, callback);
			helper.openActivity(this, QuizletLoginActivity.class);
			return;
		} else if (itemName.equals("Logout")) {
			// Clearing the token makes openLoginOrLogout pick the login group next time, since
			// that choice depends only on quizletTokenString.
			settings.quizletUser = null;
			settings.quizletTokenString = null;
			settings.quizletCanWrite = false;
			activity.showScreen("Quizlet Login");
			clearTable();
		} else if (itemName.equals("Done")) {
			// finished tells onRestart in mode 2 to reload the sets for the user entered on the
			// options screen.
			finished = true;
			helper.setBlocked(true);
			activity.finish();
		}
	}

	public String getItemLabel(OptionItem item) {
		return null;
	}

	public void onOptionApplied(OptionItem item, String value, Deck deck, Deck card, boolean hasChildren) {
	}

	// === App Methods ===

	private void buildOptionGroups() {
		// Three option groups are built once and stored in the shared translation map; openOptions
		// and openLoginOrLogout later fetch them from that map by the names "Quizlet Options",
		// "Quizlet Login" and "Quizlet Logout".
		HashMap translationMap = settings.getTranslationMap();
		// The presence of the options group marks that all three groups were already added, so
		// later screens skip rebuilding them.
		if (translationMap.containsKey("Quizlet Options")) return;

		OptionGroup group1 = new OptionGroup("Quizlet Options", null, "None", "Modal Done", null);
		translationMap.put(group1.f(), group1);

		group1.d("Sort By", null);
		group1.a(0, "Standard", null, "List Item", null);
		group1.a(0, "Card Count", null, "List Item", null);

		OptionGroup group2 = new OptionGroup("Quizlet Login", "Set User", "None", "Modal Done", null);
		translationMap.put(group2.f(), group2);
		group2.d("\n", "\n");
		group2.a(0, "Login", null, "Button", null);
		group2.d("Or, enter your Username to view only Public sets", null);
		group2.b(1, "Quizlet User", "Username", "Value 2", "Edit", 2, "This is your Quizlet.com username. || Quizlet User Footer 1", null, null, false, 0, null);
		group2.a(1, "Done", null, "Button", null);

		OptionGroup group3 = new OptionGroup("Quizlet Logout", "Set User", "None", "Modal Done", null);
		translationMap.put(group3.f(), group3);
		group3.d("\n", null);
		group3.a(0, "Logout", null, "Button", null);
		group3.a(0, "Quizlet User", "Username", "Value 2 No Edit", null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class flags a restart after low memory, no setup is done and the extra
		// arguments are not read.
		if (restartedAfterLowMemory) return;
		getWindow().setBackgroundDrawable(new ColorDrawable(0xffffffff));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Parse Args
		mode =  (Integer)helper.getExtraArgs().get(0);
		if (mode == 3) {
			userId = (Integer)helper.getExtraArgs().get(1);
			screenTitle = (String)helper.getExtraArgs().get(2);
		} else if (mode == 4) {
			deckKey = (String)helper.getExtraArgs().get(1);
		}
		// The argument list is shared through the helper, so it is emptied once read and later
		// screens see nothing stale.
		helper.getExtraArgs().clear();

		// Init local data
		if (mode == 1 || mode == 2) {
			resultSets = new ArrayList();
			// Forwards each callback of the options screen to the matching method of this
			// activity; most of those return null or do nothing.
			actionHandler = new ActionHandler() {
				public void setValue(OptionItem item, String value, ScreenActivity activity) {
					QuizletActivity.this.onItemValueChanged(item, value, activity);
				}
				public ArrayList getChoices(OptionItem item) {
					return QuizletActivity.this.getOptionList(item);
				}
				public String getValue(OptionItem item) {
					return QuizletActivity.this.getItemValue(item);
				}
				public String validateValue(OptionItem item, String value) {
					return QuizletActivity.this.getDisplayValue(item, value);
				}
				public void onButton(OptionItem item, ScreenActivity activity) {
					QuizletActivity.this.onItemAction(item, activity);
				}
				public String getAllDecksValue(OptionItem item) {
					return QuizletActivity.this.getItemLabel(item);
				}
				public void onValueChanged(OptionItem item, String value, Deck deck, Deck card, boolean hasChildren) {
					QuizletActivity.this.onOptionApplied(item, value, deck, card, hasChildren);
				}
				public String getDeckValue(OptionItem item, Deck deck, Deck card) {
					return QuizletActivity.this.getOptionValue(item, deck, card);
				}
			};
			buildOptionGroups();
		}
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		if (mode == 1) {
			// Runs on every layout pass so the bottom bar can hide while the soft keyboard takes
			// up the screen.
			rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					updateBottomBar();
				}
			});
		}

		// Create footer
		String screenTitle1 = null;
		if (mode == 0) {
			screenTitle1 = "Quizlet";
		} else if (mode == 1) {
			screenTitle1 = "Quizlet Search";
		} else if (mode == 2) {
			screenTitle1 = "My Quizlet Sets";
		} else if (mode == 4) {
			screenTitle1 = "Quizlet Deck";
		} else {
			// Mode 3 uses the group or user name passed by the caller as its title.
			screenTitle1 = screenTitle;
		}
		boolean useFooterLine = true;
		// The extra value 27 is given to the footer only in search mode on Kindle; handleAction
		// reacts to that same action code.
		rootLayout.addView(footerView = new FooterView(this, screenTitle1, useFooterLine, 11, (mode == 1 && settings.isKindle ? 27 : 0), new TabListener() {
			public void onAction(int action) { handleAction(action); } 
		}), -1, -2);
		setTitle(footerView.getTitle());

		// Create Filter Bar
		if (mode == 1) {
			LinearLayout searchLayout_ = new LinearLayout(this);
			searchLayout_.setOrientation(LinearLayout.HORIZONTAL);
			searchLayout_.setBackgroundColor(settings.getDeckDatabase().getSkin().getBackgroundColor());

			// Zero-width but focusable, so it takes no space yet gives focus a place to go when
			// the search field drops it.
			LinearLayout hiddenRow = new LinearLayout(this);
			hiddenRow.setFocusable(true);
			hiddenRow.setFocusableInTouchMode(true);
			searchLayout_.addView(hiddenRow, 0, -1);

			searchField = new EditText(this);
			searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, helper.scaleDp(26));
			searchField.setSingleLine();
			searchField.setTextColor(0xffffffff);
			searchField.getBackground().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
			searchField.setHint(helper.translate("Search").toLowerCase());
			searchField.setHintTextColor(0x70ffffff);
			searchField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);

			searchField.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) { onSearchTextChanged(s); }
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
			});
			searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					return onSearchEditorAction(v, actionId, event);
				}
			});
			// A tap released within the rightmost 70 dp, while the clear icon is shown, empties
			// the field and removes the icon; returning false lets the field still handle the
			// touch as usual.
			searchField.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (searchField.getCompoundDrawables()[2] != null &&
							event.getAction() == MotionEvent.ACTION_UP &&
							event.getX() > searchField.getWidth() - helper.scaleDp(70)) {
						searchField.setText("");
						searchField.setCompoundDrawables(null, null, null, null);
					}
					return false;
				}
			});
			// The field takes the remaining width by weight, and the count label to its right has
			// a fixed width.
			searchLayout_.addView(searchField, helper.linearParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, -1, 1, 10, 0, 5, 1));

			resultCountView = helper.createLabel(this, "", false, 25, 0xffffffff, 0, 21, false);
			searchLayout_.addView(resultCountView, helper.createLinearParams(100, -1, 0, 0, 10));

			rootLayout.addView(searchLayout_, -1, helper.scaleDp(68));

			searchField.requestFocus();
		}

		// Create table contents
		tableListView = new TableListView(this, buildRootTable(), false, new RowClickListener() {
			public void onRowClick(TableRow row, boolean altButton) { onItemSelected(row); }
		});
		rootLayout.addView(tableListView, helper.createLinearParams(-1, -2, 1, 0, 0));

		// Create bottom bar
		if (mode == 0 || mode == 1 || mode == 2) {
			bottomBar = new LinearLayout(this);
			bottomBar.setOrientation(LinearLayout.HORIZONTAL);
			bottomBar.setBackgroundColor(AppSettings.getInstance().getDeckDatabase().getSkin().getTextColor());
			rootLayout.addView(bottomBar, -1, helper.scaleDp(68));

			if (mode == 0) {
				View view1 = new View(this);
				bottomBar.addView(view1, helper.createLinearParams(-2, -1, 1, 0, 0));
				TextView footerLabel = helper.createWrapLabel(this, "Powered by Quizlet.com", true, 20, settings.getDeckDatabase().getSkin().getBarButtonColor(), 0, 16, false, true);
				bottomBar.addView(footerLabel, helper.createLinearParams(-2, -1, 0, 0, 20));
			} else if (mode == 1) {
				Button button = helper.createButton(this, "Options", true, 23, settings.getDeckDatabase().getSkin().getBarButtonColor(), 0, 0, 0, 0, 1);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) { openOptions(); }
				});
				bottomBar.addView(button, helper.createLinearParams(130, -1, 0, 8, 8));

				View view1 = new View(this);
				bottomBar.addView(view1, helper.createLinearParams(-2, -1, 1, 0, 0));

				showMoreButton = helper.createButton(this, "Show More", true, 23, settings.getDeckDatabase().getSkin().getBarButtonColor(), 0, 0, 0, 0, 1);
				showMoreButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) { showMore(); }
				});
				bottomBar.addView(showMoreButton, helper.createLinearParams(160, -1, 0, 8, 8));
				// Hidden until a response reports more pages than have been fetched.
				showMoreButton.setVisibility(View.INVISIBLE);
			} else if (mode == 2) {
				Button button = helper.createButton(this, "Set User", true, 23, settings.getDeckDatabase().getSkin().getBarButtonColor(), 0, 0, 0, 0, 1);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) { openLoginOrLogout(); }
				});
				bottomBar.addView(button, helper.createLinearParams(130, -1, 0, 8, 8));

				View view1 = new View(this);
				bottomBar.addView(view1, helper.createLinearParams(-2, -1, 1, 0, 0));

				TextView footerLabel = helper.createWrapLabel(this, "Powered by Quizlet.com", true, 20, settings.getDeckDatabase().getSkin().getBarButtonColor(), 0, 16, false, true);
				bottomBar.addView(footerLabel, helper.createLinearParams(-2, -1, 0, 0, 20));
			}
		}

		// Init screen contents
		initLayout(rootLayout);
		// In my sets mode without a stored user, the login screen is deferred to onStart;
		// otherwise the sets load at once.
		if (mode == 2) {
			if (settings.quizletUser == null) needsLogin = true;
			else {
				loadUserSets();
			}
		} else if (mode == 4) {
			loadSetDetails();
		} else if (mode == 3) {
			loadUserSets();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The flag is cleared first so the login screen opens only on the first start, not on
		// every later return.
		if (mode == 2 && needsLogin) {
			needsLogin = false;
			openLoginOrLogout();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (mode == 1) {
			if (returnedFromOptions) {
				returnedFromOptions = false;
				// The search is rerun only when a sort or order setting differs from the snapshot
				// taken in openOptions; unchanged options keep the current results.
				if (settings.quizletRetrieveOrder != savedRetrievalOrder ||
						settings.quizletSortBy != savedSortBy) resetSearch();
			}
		} else if (mode == 2) {
			// A message from the login screen takes precedence over an auth code, and both are
			// cleared afterwards so each is handled on one restart only.
			if (pendingMessage != null) helper.showAlert(null, pendingMessage, 1, null);
			else if (pendingAuthCode != null) loginWithCode(pendingAuthCode);
			else if (finished) {
				finished = false;
				if (settings.quizletUser != null) {
					clearTable();
					loadUserSets();
				}
			}
			pendingMessage = null;
			pendingAuthCode = null;
		}
	}

	private void handleAction(int action) {
		// Action 27 is handled like pressing the done key in the search field.
		if (action == 27) {
			onSearchEditorAction(resultCountView, 0, null);
		}
	}

	private void onItemSelected(TableRow row) {
		// Selection is cleared before opening the next screen so the row is not left highlighted
		// on return.
		row.clearSelection();
		int idx = row.getRowIndex();

		if (mode == 0) {
			// Row 0 opens my sets (mode 2) and any other row opens search (mode 1), matching the
			// row order in buildRootTable.
			if (idx == 0) {
				helper.setExtraArgs(2);
				helper.openActivity(this, QuizletActivity.class);
			} else {
				helper.setExtraArgs(1);
				helper.openActivity(this, QuizletActivity.class);
			}
		} else if (mode == 1) {
			// Each search row carries its set map as the tag; the set id becomes the key of the
			// details screen.
			HashMap set = (HashMap)row.getTag();
			String deckKey1 = helper.toStringValue(set.get("id"));
			helper.setExtraArgs(4, deckKey1);
			helper.openActivity(this, QuizletActivity.class);
		} else if (mode == 2) {
			HashMap obj = (HashMap)row.getTag();
			String name = helper.toStringValue(obj.get("name"));
			// In my sets mode, set entries carry a title but no name, so a missing name marks a
			// set and a present name marks a class, which opens a mode 3 screen with its id and
			// name.
			if (name == null) {
				String deckKey1 = helper.toStringValue(obj.get("id"));
				helper.setExtraArgs(4, deckKey1);
				helper.openActivity(this, QuizletActivity.class);
				return;
			}

			int userId_ = helper.toIntValue(obj.get("id"));
			name = helper.toStringValue(obj.get("name"));
			helper.setExtraArgs(3, userId_, name);
			helper.openActivity(this, QuizletActivity.class);
		} else if (mode == 3) {
			HashMap set = (HashMap)row.getTag();
			String deckKey1 = helper.toStringValue(set.get("id"));
			helper.setExtraArgs(4, deckKey1);
			helper.openActivity(this, QuizletActivity.class);
		} else if (mode == 4) {
			// In details mode every row selection starts the download of the shown set.
			settings.getRandom().downloadQuizlet(deckKey);
		}
	}

	private void onLoginResult(String user, String token) {
		// The user value is stored as a message and the token as an auth code; onRestart shows the
		// message if there is one, otherwise exchanges the code.
		pendingMessage = user;
		pendingAuthCode = token;
		helper.setBlocked(true);
		settings.getActivity().finish();
	}

	/**
	 * Called by the batch loader per queued Setting; it returns null on success, and a non-null
	 * value (a path from the helper or "error") otherwise.
	 */
	private String loadThumbnail(int taskId, Object queueData, String title, String subtitle) {
		Setting info = (Setting)queueData;
		DocumentInfo result = helper.getUrlNoCache(info.imageUrl);
		if (result.path != null) return result.path;

		int maxWidth = 80, maxHeight = 80;
		// A body starting with '<' is markup rather than image data, so it is rejected like an
		// empty one.
		if (result.data.length == 0) return "error";
		if (result.data[0] == '<') return "error";
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		Bitmap bitmap = BitmapFactory.decodeByteArray(result.data, 0, result.data.length, options);
		if (bitmap == null) return "error";
		Point sizePoint = helper.fitWithin(new Point(bitmap.getWidth(), bitmap.getHeight()), new Point(maxWidth, maxHeight));
		// The bitmap is only ever scaled down: a 40x30 image stays as is, while one larger than
		// the size fitWithin returns for the 80x80 box is resized to that size.
		if (bitmap.getWidth() > sizePoint.x || bitmap.getHeight() > sizePoint.y) {
			bitmap = Bitmap.createScaledBitmap(bitmap, sizePoint.x, sizePoint.y, false);
		}
		{
			// Card rows sit in the third section built by onSetDetailsResponse, and rowIndex is
			// the card's position there.
			TableRow row = (TableRow)((TableSection)tableListView.getTableDef().getSections().get(2)).getRows().get(info.rowIndex);
			row.setImage(bitmap);

			final TableRow row_ = row;
			// The row view refresh is posted to the helper's handler rather than done directly in
			// the loader callback.
			helper.getHandler().post(new Runnable() { public void run() {
				tableListView.refreshRowView(row_);
			}});
		}
		return null;
	}

	private void clearTable() {
		tableListView.setTableDef(new TableDef());
	}

	/**
	 * Estimates the keyboard height as the gap between the root view and this layout, converted to
	 * dp-like units by dividing by the scale of 100 dp; with a scale of 2, a 600 px gap gives 300,
	 * which is above 200 and hides the bar.
	 */
	private void updateBottomBar() {
		if (mode != 1) return;
		int rootHeight = rootLayout.getRootView().getHeight();
		int contentHeight = rootLayout.getHeight() - rootLayout.getPaddingBottom();
		int keyboardHeight = rootHeight - contentHeight;
		final int imeHeight = (int)(keyboardHeight * (100.0f / helper.scaleDp(100)));

		if (imeHeight > 200) {
			bottomBar.setVisibility(View.GONE);
		} else {
			new Handler().post(new Runnable() { public void run() {
				bottomBar.setVisibility(View.VISIBLE);
			}});
		}
	}

	private void openOptions() {
		// Current settings are snapshotted so onRestart can detect whether the options screen
		// changed them.
		returnedFromOptions = true;
		savedRetrievalOrder = settings.quizletRetrieveOrder;
		savedSortBy = settings.quizletSortBy;
		HashMap translationMap = settings.getTranslationMap();
		OptionGroup group = (OptionGroup)translationMap.get("Quizlet Options");
		helper.setExtraArgs(group, actionHandler);
		helper.openActivityAnimated(this, ScreenActivity.class);
	}

	private void openLoginOrLogout() {
		HashMap translationMap = settings.getTranslationMap();
		// The presence of a token, not of a user name, decides which group opens; a user who only
		// entered a name still sees the login group.
		OptionGroup group = (OptionGroup)translationMap.get(settings.quizletTokenString == null ? "Quizlet Login" : "Quizlet Logout");
		helper.setExtraArgs(group, actionHandler);
		helper.openActivityAnimated(this, ScreenActivity.class);
	}

	private void showMore() {
		// The next page is fetched with the same query text; its results are appended to
		// resultSets in onSearchPageResponse.
		++pageNumber;
		runSearch();
	}

	private void loginWithCode(String code) {
		// networkBusy stays true until the matching response method clears it on the main thread.
		settings.networkBusy = true;
		new Thread(new AuthCodeTask(code)).start();
	}

	private void loadSetDetails() {
		helper.showLoadingDialog(this);
		settings.networkBusy = true;
		new Thread(new SetDetailsTask(deckKey)).start();
	}

	private void loadUserSets() {
		helper.showLoadingDialog(this);
		settings.networkBusy = true;
		new Thread(new UserSetsTask(userId)).start();
	}

	private void resetSearch() {
		// Pages restart at 1 and accumulated results, count label, Show More and table are all
		// cleared before the new query runs.
		pageNumber = 1;
		resultSets.clear();
		resultCountView.setText("");
		showMoreButton.setVisibility(View.INVISIBLE);
		tableListView.setTableDef(new TableDef());
		runSearch();
	}

	private void runSearch() {
		helper.showLoadingDialog(this);
		settings.networkBusy = true;
		// The query is read from the field at call time, so Show More uses whatever text is in the
		// field then.
		new Thread(new SearchTask(searchField.getText().toString(), pageNumber)).start();
	}

	private boolean onSearchEditorAction(TextView view, int actionId, KeyEvent event) {
		searchField.clearFocus();
		InputMethodManager inputManager = (InputMethodManager)QuizletActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		// An empty field only hides the keyboard; returning false leaves the editor's default
		// handling in place.
		if (!searchField.getText().toString().equals("")) {
			resetSearch();
		}
		return false;
	}

	private void onSearchTextChanged(Editable s) {
		// Results shown no longer match the edited text, so Show More is hidden until the next
		// response.
		showMoreButton.setVisibility(View.INVISIBLE);
		if (s.toString().length() == 0) {
			searchField.setCompoundDrawables(null, null, null, null);
		} else if (searchField.getCompoundDrawables()[2] == null) {
			Drawable img = getResources().getDrawable(R.drawable.general_clear);
			img.setBounds(0, 0, helper.scaleDp(30), helper.scaleDp(30));
			searchField.setCompoundDrawables(null, null, img, null);
		}
	}

	/**
	 * Orders set maps by title and GroupByName orders group maps by name, both case-sensitive,
	 * with a missing value treated through nonNullString.
	 */
	private static class SetByTitle implements Comparator {
		public int compare(Object obj1, Object obj2) {
			HashMap map1 = (HashMap)obj1;
			HashMap map2 = (HashMap)obj2;
			return AppHelper.getInstance().nonNullString(AppHelper.getInstance().toStringValue(map1.get("title"))).compareTo(AppHelper.getInstance().nonNullString(AppHelper.getInstance().toStringValue(map2.get("title"))));
		}
	}

	private static class GroupByName implements Comparator {
		public int compare(Object obj1, Object obj2) {
			HashMap map1 = (HashMap)obj1;
			HashMap map2 = (HashMap)obj2;
			return AppHelper.getInstance().nonNullString(AppHelper.getInstance().toStringValue(map1.get("name"))).compareTo(AppHelper.getInstance().nonNullString(AppHelper.getInstance().toStringValue(map2.get("name"))));
		}
	}

	private static class SetByTermCount implements Comparator {
		public int compare(Object obj1, Object obj2) {
			HashMap map1 = (HashMap)obj1;
			HashMap map2 = (HashMap)obj2;
			int value1 = AppHelper.getInstance().toIntValue(map1.get("term_count"));
			int value2 = AppHelper.getInstance().toIntValue(map2.get("term_count"));
			// Higher term counts come first: a set with 30 terms sorts ahead of one with 12; equal
			// counts fall back to a case-insensitive title order.
			if (value1 < value2) return 1;
			if (value1 > value2) return -1;
			String title1 = map1.get("title") == null ? "" : (String)map1.get("title");
			String title2 = map2.get("title") != null ? (String)map2.get("title") : "";
			return title1.toLowerCase().compareTo(title2.toLowerCase());
		}
	}

	private void onTokenResponse(final DocumentInfo result) {
		helper.dismissDialog();
		settings.networkBusy = false;
		// A non-null path signals a failed request: the alert shows it with the mimeType and the
		// method stops before touching settings or the table.
		if (result.path != null) {
			helper.showAlert(result.mimeType, result.path, 1, null);
			return;
		}
		HashMap meta = (HashMap)result.attributes;
		// Token and user are stored in the shared settings before loading sets, so
		// openLoginOrLogout then offers the logout group.
		settings.quizletTokenString = helper.toStringValue(meta.get("access_token"));
		settings.quizletUser = helper.toStringValue(meta.get("user_id"));
		loadUserSets();
	}

	private void onSetDetailsResponse(final DocumentInfo result) {
		helper.dismissDialog();
		settings.networkBusy = false;
		if (result.path != null) {
			helper.showAlert(result.mimeType, result.path, 1, null);
			return;
		}

		HashMap meta = (HashMap)result.attributes;
		ArrayList entries = QuizletApi.toCards((ArrayList)meta.get("terms"), true);

		int countAll = entries.size();
		// At most 200 cards are listed; for 350 terms the header reads "200 of 350 Cards Shown",
		// for 1 term "1 Card", for 5 terms "5 Cards".
		int countMax = helper.minOf(countAll, 200);
		String cardText = countAll == countMax ?
				String.format(Locale.US, "%d %s", countAll, (helper.translate(countAll == 1 ? "Card" : "Cards"))) :
				String.format(Locale.US, "%d of %d Cards Shown", countMax, countAll);
		// The cast fails if the response lacks a numeric modified_date.
		double modifiedTime = ((Number)meta.get("modified_date")).doubleValue();
		String imageUrl;

		TableDef def = new TableDef();
		def.setShowHeader(false); def.setRowHeight(120);
		def.addSection(null, null);
		def.addRow(0, 8, "Name", helper.toStringValue(meta.get("title")), "", null, false, false, null);
		def.addRow(0, 3, "Download", null, "", null, false, true, null);
		def.addSection("", null);
		String descriptionText = helper.toStringValue(meta.get("description"));
		// Long descriptions are cut to their first 2000 characters before display.
		if (descriptionText != null && descriptionText.length() > 2000) descriptionText = descriptionText.substring(0, 2000);
		def.addRow(1, 8, "Description", descriptionText, "", null, false, false, null);
		def.addRow(1, 7, "Card Count", "" + countAll, "", null, false, false, null);
		def.addRow(1, 7, "Creator", helper.toStringValue(meta.get("created_by")), "", null, false, false, null);
		def.addRow(1, 7, "Updated", helper.formatSeconds(modifiedTime, 1), "", null, false, false, null);
		// This third section (index 2) holds the card rows, whose indexes loadThumbnail relies on
		// when it attaches images.
		def.addSection(cardText, null);
		for (int ii = 0; ii < countMax; ++ii) {
			SpellStore card = (SpellStore)entries.get(ii);
			def.addRow(2, 23, card.getText(0), card.getText(1), null, null, false, false, null);
		}
		tableListView.setTableDef(def);

		// Kickoff background load of images
		ArrayList entries1 = new ArrayList();
		// Only the listed cards with an image URL are queued, each with its row index; without
		// any, no loader starts.
		for (int ii = 0; ii < countMax; ++ii) {
			SpellStore card = (SpellStore)entries.get(ii);
			imageUrl = card.getImageUrl(1);
			if (imageUrl != null) entries1.add(new Setting(ii, imageUrl));
		}
		if (entries1.size() == 0) return;
		new BatchLoader().start2(0, entries1, null, null, 5, false, new ImageLoader() {
			public String load(BatchLoader queue, Object queueData) {
				return loadThumbnail(queue.getTaskId(), queueData, queue.getTitle(), queue.getSubtitle());
			}
		}, null);
	}

	private void onSearchPageResponse(final DocumentInfo result) {
		helper.dismissDialog();
		settings.networkBusy = false;
		if (result.path != null) {
			helper.showAlert(result.mimeType, result.path, 1, null);
			return;
		}

		HashMap meta = (HashMap)result.attributes;
		int searchCount = helper.toIntValue(meta.get("total_results"));
		int pageCount = helper.toIntValue(meta.get("total_pages"));
		ArrayList entries = (ArrayList)meta.get("sets");
		// Pages accumulate: each response's sets join the earlier ones, and the whole table is
		// rebuilt from the combined list.
		resultSets.addAll(entries);

		// Shows fetched versus total on two lines, for example "50\n/ 1200".
		resultCountView.setText(String.format(Locale.US, "%d\n/ %d", resultSets.size(), searchCount));
		// Sorting happens after appending, so with card count ordering newly fetched sets can land
		// between earlier ones.
		if (settings.quizletSortBy == 1) Collections.sort(resultSets, new SetByTermCount());
		// Show More stays visible while pages remain; with pageNumber 2 of 5 it is shown, at 5 of
		// 5 hidden.
		showMoreButton.setVisibility(pageNumber >= pageCount ? View.INVISIBLE : View.VISIBLE);

		TableDef def = new TableDef();
		def.addSection(null, null);
		for (int ii = 0; ii < resultSets.size(); ++ii) {
			HashMap info = (HashMap)resultSets.get(ii);
			String setName = helper.toStringValue(info.get("title"));
			String itemCount = helper.toStringValue(info.get("term_count"));

			// The set map becomes the row tag that onItemSelected reads its id from.
			def.addRow(0, 18, setName, itemCount, null, null, 0, true, true, false, true, false, false, info);
		}
		tableListView.setTableDef(def);
	}

	private void onSetListResponse(final DocumentInfo result) {
		helper.dismissDialog();
		settings.networkBusy = false;
		if (result.path != null) {
			helper.showAlert(result.mimeType, result.path, 1, null);
			return;
		}

		TableDef def = new TableDef();
		// Another user's sets (mode 3) form one untitled section with no favorites or classes;
		// mode 2 builds up to three titled sections.
		boolean oneSection = mode == 3;

		HashMap meta = (HashMap)result.attributes;
		{
			ArrayList entries = (ArrayList)meta.get("sets");
			// Each section is added only when its list is present and non-empty, and rows always
			// go into the section added last.
			if (entries != null && entries.size() != 0) {
				def.addSection(oneSection ? null : helper.translate("My Sets"), null);
				Collections.sort(entries, new SetByTitle());
				for (int ii = 0; ii < entries.size(); ++ii) {
					HashMap info = (HashMap)entries.get(ii);
					String setName = helper.toStringValue(info.get("title"));
					String itemCount = helper.toStringValue(info.get("term_count"));

					def.addRow(def.getSections().size() - 1, 18, setName, itemCount, null, null, 0, true, true, false, true, false, false, info);
				}
			}
		}
		if (!oneSection) {
			ArrayList entries = (ArrayList)meta.get("favorite_sets");
			if (entries != null && entries.size() != 0) {
				def.addSection(helper.translate("My Favorites"), null);
				Collections.sort(entries, new SetByTitle());
				for (int ii = 0; ii < entries.size(); ++ii) {
					HashMap info = (HashMap)entries.get(ii);
					String setName = helper.toStringValue(info.get("title"));
					String itemCount = helper.toStringValue(info.get("term_count"));

					def.addRow(def.getSections().size() - 1, 18, setName, itemCount, null, null, 0, true, true, false, true, false, false, info);
				}
			}

			entries = (ArrayList)meta.get("groups");
			if (entries != null && entries.size() != 0) {
				def.addSection(helper.translate("My Classes"), null);
				Collections.sort(entries, new GroupByName());
				for (int ii = 0; ii < entries.size(); ++ii) {
					HashMap info = (HashMap)entries.get(ii);
					String setName = helper.toStringValue(info.get("name"));
					// Class rows show the number of sets in the class rather than a term count.
					String itemCount = helper.toStringValue(info.get("set_count"));

					def.addRow(def.getSections().size() - 1, 18, setName, itemCount, null, null, 0, true, true, false, true, false, false, info);
				}
			}
		}
		tableListView.setTableDef(def);
	}

	// === Background Task Classes ===

	private class AuthCodeTask implements Runnable {
		String code;
		public AuthCodeTask(String code_) { code = code_; }
		/**
		 * Runs the network call on its own thread and posts the result back through the helper's
		 * handler, where the response method touches views; the other three tasks follow the same
		 * pattern.
		 */
		public void run() {
			final DocumentInfo result = QuizletApi.exchangeAuthCode(code);
			helper.getHandler().post(new Runnable() { public void run() { onTokenResponse(result); } });
		}
	}

	private class SetDetailsTask implements Runnable {
		String setId;
		public SetDetailsTask(String setId_) { setId = setId_; }
		public void run() {
			final DocumentInfo result = QuizletApi.fetchSet(setId);
			helper.getHandler().post(new Runnable() { public void run() { onSetDetailsResponse(result); } });
		}
	}

	private class SearchTask implements Runnable {
		String query;
		int page;
		public SearchTask(String query_, int page_) { query = query_; page = page_; }
		public void run() {
			final DocumentInfo result = QuizletApi.searchSets(query, page);
			helper.getHandler().post(new Runnable() { public void run() { onSearchPageResponse(result); } });
		}
	}

	private class UserSetsTask implements Runnable {
		int userId;
		public UserSetsTask(int userId_) { userId = userId_; }
		public void run() {
			// The id is copied into the task when the thread starts.
			final DocumentInfo result = QuizletApi.fetchUser(userId);
			helper.getHandler().post(new Runnable() { public void run() { onSetListResponse(result); } });
		}
	}
}
