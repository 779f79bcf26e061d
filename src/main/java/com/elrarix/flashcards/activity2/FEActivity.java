/*
 * Builds a browsing screen for remote flashcard sets in one of three modes: a home menu, a search
 * list or one set's details. onCreate reads the mode (and, for details, a set id) from the shared
 * extra args on helper, builds the layout, and fills the table through buildRootTable. Row clicks
 * open a new instance with new args, start login or logout, or start a download. Network calls run
 * in the private Runnable tasks, which post their DocumentInfo back to a response method. That
 * method clears the loading dialog and networkBusy, shows an alert when path is set, and otherwise
 * rebuilds the table from the parsed map.
 */
package com.elrarix.flashcards.activity2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.deck.CramApi;

import app.model.DocumentInfo;

import app.settings.AppHelper;
import app.settings.AppSettings;

import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

import callbacks.Callback;
import callbacks.RowClickListener;
import callbacks.TabListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import table.TableDef;
import table.TableRow;

/**
 * Cram's library screen, opened from "Cram" with mode 0 as "Quizlet Library" opens QuizletActivity,
 * and built on QuizletActivity's pattern. The mode comes from the first extra argument: 0 home
 * (Search, Login / Logout), 1 search, 2 set details with Download (the set id is the second
 * argument). Moving between screens opens a new instance of this class with fresh extra arguments.
 */
public class FEActivity extends BaseActivity {

	/**
	 * Both are process-wide singletons; arguments passed between screens live on helper, and login
	 * tokens and networkBusy live on settings, so other screens see the changes made here.
	 */
	private final AppHelper helper = AppHelper.getInstance();
	private final AppSettings settings = AppSettings.getInstance();
	/**
	 * Fixed once in onCreate; it decides the table rows, the click handling and whether the search
	 * bar exists.
	 */
	private int mode; // 0=Home, 1=Search, 2=Details
	/**
	 * Set only in mode 2, where both loadSetDetails and the Download row read it.
	 */
	private String setId;
	private FooterView footerView;
	/**
	 * searchField and resultCountView exist only in mode 1, so the search handlers that use them
	 * assume that mode.
	 */
	private EditText searchField;
	private TextView resultCountView;
	private TableListView tableListView;

	/**
	 * Only mode 0 gets rows here; modes 1 and 2 start with an empty table that a response method
	 * fills later. Rows go into the newest section via size() - 1, so after the second addSection
	 * the index is 1.
	 */
	private TableDef buildRootTable() {
		TableDef tableDef = new TableDef();
		if (mode == 0) {
			tableDef.addSection(null, null);
			tableDef.addRow(tableDef.getSections().size() - 1, 3, "Search", null, "", null, true, true, null);
			tableDef.addSection(null, null);
			// The login row shows the logged-in user and logs out; read access is enough to browse.
			if (settings.feTokenString == null)
				tableDef.addRow(tableDef.getSections().size() - 1, 3, "Login", null, "", null, true, true, null);
			else
				tableDef.addRow(tableDef.getSections().size() - 1, 3, "Logout", settings.feUser, "", null, true, true, null);
		}
		return tableDef;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class flags a restart after low memory, setup stops before the extra args
		// are read.
		if (restartedAfterLowMemory) return;
		getWindow().setBackgroundDrawable(new ColorDrawable(0xffffffff));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Parse Args
		mode = (Integer)helper.getExtraArgs().get(0);
		if (mode == 2) setId = (String)helper.getExtraArgs().get(1);
		// The args are cleared only after they are read, so the next screen opened does not see
		// stale values.
		helper.getExtraArgs().clear();

		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		String screenTitle = mode == 0 ? "Cram" : (mode == 1 ? "Cram Search" : "Cram Deck");
		rootLayout.addView(footerView = new FooterView(this, screenTitle, true, 11, 0, new TabListener() {
			public void onAction(int action) { }
		}), -1, -2);
		setTitle(footerView.getTitle());

		// Search bar: the search runs when the keyboard's Done action is pressed.
		if (mode == 1) {
			LinearLayout searchLayout = new LinearLayout(this);
			searchLayout.setOrientation(LinearLayout.HORIZONTAL);
			searchLayout.setBackgroundColor(settings.getDeckDatabase().getSkin().getBackgroundColor());

			searchField = new EditText(this);
			searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, helper.scaleDp(26));
			searchField.setSingleLine();
			searchField.setTextColor(0xffffffff);
			searchField.getBackground().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
			searchField.setHint(helper.translate("Search").toLowerCase());
			searchField.setHintTextColor(0x70ffffff);
			searchField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
			searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					return onSearchEditorAction(v);
				}
			});
			// The field takes the leftover width, leaving the fixed-width count label at the
			// right.
			searchLayout.addView(searchField, helper.linearParamsWithMargins(-2, -1, 1, 10, 0, 5, 1));

			resultCountView = helper.createLabel(this, "", false, 25, 0xffffffff, 0, 21, false);
			searchLayout.addView(resultCountView, helper.createLinearParams(100, -1, 0, 0, 10));

			rootLayout.addView(searchLayout, -1, helper.scaleDp(68));
			// Focus goes to the field so the user can type at once.
			searchField.requestFocus();
		}

		// The table is built after mode is known, since buildRootTable depends on it.
		tableListView = new TableListView(this, buildRootTable(), false, new RowClickListener() {
			public void onRowClick(TableRow row, boolean altButton) { onItemSelected(row); }
		});
		rootLayout.addView(tableListView, helper.createLinearParams(-1, -2, 1, 0, 0));

		initLayout(rootLayout);
		// Details are requested only after initLayout, so the table view exists when the response
		// replaces its contents.
		if (mode == 2) loadSetDetails();
	}

	private void onItemSelected(TableRow row) {
		// Clearing the highlight first means a row that only opens another screen does not stay
		// selected.
		row.clearSelection();
		if (mode == 0) {
			if (row.getKey().equals("Search")) {
				// The new instance reads this 1 as its mode.
				helper.setExtraArgs(1);
				helper.openActivity(this, FEActivity.class);
			} else if (row.getKey().equals("Login")) {
				Callback callback = new Callback() {
					public void onResult(Object result1, Object result2) { onLoginResult((String)result1, (String)result2); }
				};
				// The login screen receives false and the callback, which hands back an error or a
				// code to onLoginResult.
				helper.setExtraArgs(false, callback);
				helper.openActivity(this, FELoginActivity.class);
			} else if (row.getKey().equals("Logout")) {
				// Same fields as DeckSyncController's "Cram Logout".
				settings.feUser = null;
				settings.feTokenString = null;
				settings.feRefreshTokenString = null;
				settings.cramCanWrite = false;
				// With feTokenString now null, the rebuilt table shows Login instead of Logout.
				tableListView.setTableDef(buildRootTable());
			}
		} else if (mode == 1) {
			// The tag is the set map that onSearchPageResponse attached; its set_id becomes the
			// second arg, read in mode 2 as setId.
			HashMap set = (HashMap)row.getTag();
			helper.setExtraArgs(2, helper.toStringValue(set.get("set_id")));
			helper.openActivity(this, FEActivity.class);
		} else if (mode == 2) {
			// In details mode only the Download row acts; the other rows are display-only.
			if (row.getKey().equals("Download")) settings.getRandom().downloadFE(setId);
		}
	}

	/**
	 * The login screen's result: an error, or the code, which is exchanged for the token as
	 * DeckSyncController does after its Cram login.
	 */
	private void onLoginResult(String error, String code) {
		// The activity held in settings is finished, and this screen is registered as the current
		// one before any alert or dialog is shown.
		settings.getActivity().finish();
		settings.setActivity(this);
		if (error != null) {
			helper.showAlert(null, error, 1, null);
			return;
		}
		helper.showLoadingDialog(this);
		// networkBusy stays true until the response method clears it on the main thread.
		settings.networkBusy = true;
		new Thread(new AuthCodeTask(code)).start();
	}

	private boolean onSearchEditorAction(TextView view) {
		// Hides the keyboard and searches only for non-empty text.
		searchField.clearFocus();
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		// Empty text does nothing more; otherwise the old count and rows are cleared and page 1 is
		// requested.
		if (!searchField.getText().toString().equals("")) {
			resultCountView.setText("");
			tableListView.setTableDef(new TableDef());
			helper.showLoadingDialog(this);
			settings.networkBusy = true;
			new Thread(new SearchTask(searchField.getText().toString(), 1)).start();
		}
		// Returning false leaves the editor action unconsumed, so the default handling still runs.
		return false;
	}

	private void loadSetDetails() {
		helper.showLoadingDialog(this);
		settings.networkBusy = true;
		new Thread(new SetDetailsTask(setId)).start();
	}

	private void onTokenResponse(final DocumentInfo result) {
		helper.dismissDialog();
		settings.networkBusy = false;
		// A non-null path marks a failed call; mimeType and path become the alert's first two
		// arguments, and the tokens stay unchanged.
		if (result.path != null) {
			helper.showAlert(result.mimeType, result.path, 1, null);
			return;
		}
		HashMap map = result.attributes;
		settings.feUser = helper.toStringValue(map.get("user_name"));
		settings.feTokenString = helper.toStringValue(map.get("access_token"));
		settings.feRefreshTokenString = helper.toStringValue(map.get("refresh_token"));
		// The expiry is stored as an absolute time: for example, now 1000 plus expires_in 3600
		// gives 4600.
		settings.feTokenExpires = helper.nowSeconds() + helper.toIntValue(map.get("expires_in"));
		tableListView.setTableDef(buildRootTable());
	}

	private void onSearchPageResponse(final DocumentInfo result) {
		helper.dismissDialog();
		settings.networkBusy = false;
		if (result.path != null) {
			helper.showAlert(result.mimeType, result.path, 1, null);
			return;
		}
		HashMap meta = result.attributes;
		int searchCount = helper.toIntValue(meta.get("total_results"));
		ArrayList entries = (ArrayList)meta.get("sets");
		// A missing sets list is treated as empty, so the label then reads 0 against the reported
		// total.
		if (entries == null) entries = new ArrayList();
		// For example, 20 sets listed out of 135 total results gives "20\n/ 135" on two lines.
		resultCountView.setText(String.format(Locale.US, "%d\n/ %d", entries.size(), searchCount));

		TableDef def = new TableDef();
		def.addSection(null, null);
		for (int ii = 0; ii < entries.size(); ++ii) {
			HashMap info = (HashMap)entries.get(ii);
			String setName = helper.toStringValue(info.get("title"));
			String itemCount = helper.toStringValue(info.get("card_count"));
			// The whole set map is kept as the row's tag for the click handler in mode 1.
			def.addRow(0, 18, setName, itemCount, null, null, 0, true, true, false, true, false, false, info);
		}
		tableListView.setTableDef(def);
	}

	private void onSetDetailsResponse(final DocumentInfo result) {
		helper.dismissDialog();
		settings.networkBusy = false;
		if (result.path != null) {
			helper.showAlert(result.mimeType, result.path, 1, null);
			return;
		}
		HashMap meta = result.attributes;
		ArrayList cards = (ArrayList)meta.get("cards");
		if (cards == null) cards = new ArrayList();
		int countAll = cards.size();
		// As on the Quizlet screen, at most 200 cards are listed.
		int countMax = helper.minOf(countAll, 200);
		String cardText = countAll == countMax ?
				String.format(Locale.US, "%d %s", countAll, (helper.translate(countAll == 1 ? "Card" : "Cards"))) :
				String.format(Locale.US, "%d of %d Cards Shown", countMax, countAll);

		TableDef def = new TableDef();
		def.addSection(null, null);
		def.addRow(0, 8, "Name", helper.toStringValue(meta.get("title")), "", null, false, false, null);
		// Its key "Download" is what onItemSelected matches in mode 2.
		def.addRow(0, 3, "Download", null, "", null, false, true, null);
		def.addSection("", null);
		def.addRow(1, 8, "Description", helper.toStringValue(meta.get("description")), "", null, false, false, null);
		def.addRow(1, 7, "Card Count", "" + countAll, "", null, false, false, null);
		def.addRow(1, 7, "Creator", helper.toStringValue(meta.get("created_by")), "", null, false, false, null);
		// The three sections get indexes 0, 1 and 2, which are the first arguments of the addRow
		// calls.
		def.addSection(cardText, null);
		// Only the first countMax cards become rows.
		for (int ii = 0; ii < countMax; ++ii) {
			HashMap card = (HashMap)cards.get(ii);
			def.addRow(2, 23, helper.toStringValue(card.get("front")), helper.toStringValue(card.get("back")), null, null, false, false, null);
		}
		tableListView.setTableDef(def);
	}

	// === Background Task Classes ===
	// Each task makes its network call on its own thread and hands the result to a response
	// method through helper's handler, because those methods rebuild views.

	private class AuthCodeTask implements Runnable {
		/**
		 * Each task holds copies of its inputs, so later field changes on the activity do not
		 * affect a running request.
		 */
		String code;
		public AuthCodeTask(String code_) { code = code_; }
		public void run() {
			final DocumentInfo result = CramApi.exchangeAuthCode(code);
			// The result is posted to helper's handler because onTokenResponse changes views.
			helper.getHandler().post(new Runnable() { public void run() { onTokenResponse(result); } });
		}
	}

	private class SetDetailsTask implements Runnable {
		String setId;
		public SetDetailsTask(String setId_) { setId = setId_; }
		public void run() {
			// The id is the one captured when the task was created.
			final DocumentInfo result = CramApi.fetchSet(setId);
			helper.getHandler().post(new Runnable() { public void run() { onSetDetailsResponse(result); } });
		}
	}

	private class SearchTask implements Runnable {
		String query;
		/**
		 * The search handler always passes page 1.
		 */
		int page;
		public SearchTask(String query_, int page_) { query = query_; page = page_; }
		public void run() {
			final DocumentInfo result = CramApi.searchSets(query, page);
			helper.getHandler().post(new Runnable() { public void run() { onSearchPageResponse(result); } });
		}
	}
}
