/*
 * Shows one level of the user's decks, either the top level or the contents of one folder, as a
 * table built by buildTableDef and shown in a SwipeRowLayout under a FooterView header, with an
 * EditBar and a sync status bar below. Taps on rows go through onRowClicked to study, a nested
 * DecksActivity, an editor or the purchase flow, while swipe actions go through onRowAction and
 * header menu ids through onMenuSelected. Screens pass their inputs through the shared extra-args
 * list of AppHelper, so every opening here sets those args just before openActivity, and onCreate
 * reads this screen's own args and clears them. Sync progress arrives as local "SyncProgress"
 * broadcasts, which drive the bottom bar and a 10-second auto-hide. The onStart step registers
 * this instance in AppSettings, and onRestart applies what happened on other screens, saves, and
 * rebuilds the table.
 */
package com.elrarix.flashcards.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.deck.Deck;
import app.deck.GlobalOptions;
import app.deck.DeckImporter;
import app.deck.SyncManager;
import app.dictionary.PinyinHelper;
import app.model.DeckInfo;
import app.settings.AppHelper;
import app.settings.AppSettings;
import app.sync.SyncLog;
import app.tableview.BaseActivity;
import app.tableview.EditBar;
import app.tableview.FooterView;
import app.tableview.SwipeRowLayout;

import callbacks.Callback;
import callbacks.DialogListener;
import callbacks.FooterActionListener;
import callbacks.RowClickListener;
import callbacks.TabListener;

import com.elrarix.flashcards.R;
import com.elrarix.flashcards.activity2.BrowserActivity;
import com.elrarix.flashcards.activity2.HelpActivity;
import com.elrarix.flashcards.activity2.PaidDecksActivity;
import com.elrarix.flashcards.features.sync.Cloud2Activity;
import com.elrarix.flashcards.features.tocfl.TocflActivity;
import com.elrarix.flashcards.features.translate.LanguageStore;
import com.elrarix.flashcards.features.wordlist.WordListActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import table.MenuSection;
import table.OptionGroup;
import table.TableDef;
import table.TableRow;
import table.TableSection;

public class DecksActivity extends BaseActivity {
	// state
	private SwipeRowLayout deckListView;
	/**
	 * Time of the last finished sync that scheduled the auto-hide. The delayed reset in
	 * onSyncProgress fires only while this still equals its own start time, and a new sync start
	 * sets it to 0, so an older timer then does nothing.
	 */
	private double syncStartTime;
	/**
	 * Decks shown as rows, in display order. onRowAction indexes straight into this list after
	 * removing the header offset, so its order must match the rows that buildTableDef emits.
	 */
	private ArrayList decks;
	/**
	 * Null on the top-level screen, or the folder deck whose children are listed. It picks the
	 * title, the header mode, which AppSettings slot points at this screen, and whether the sync
	 * handler and the sync-bar auto-hide are active.
	 */
	private Deck parentFolder;
	/**
	 * Set by a start broadcast and cleared by a reset broadcast. updateSyncBar shows the bottom
	 * bar only while this is true, cloud sync is on and the list is not in edit mode.
	 */
	private boolean syncInProgress;
	private AppSettings state;
	private LinearLayout bottomBar;
	private AppHelper app;
	private TextView statusText;
	/**
	 * When true, section 0 holds the extra header rows and the decks move to section 1. Both
	 * buildTableDef and the row handlers depend on that split.
	 */
	private boolean showHeaderRow;
	
	/**
	 * At most one of the two stats buttons is created, depending on premiumApp, and neither is
	 * created when getShowExamples is false. onRestart recolours whichever one exists.
	 */
	private ImageButton statsButton;
	private Button statsTextButton;

	private LinearLayout rootLayout;
	private GlobalOptions settings;
	
	/**
	 * Missing boolean extras read as false, so an intent that carries only a message is handled as
	 * a progress update.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override 
		public void onReceive(Context context, Intent intent) { 
			String msg = intent.getStringExtra("Msg");
			boolean start = intent.getBooleanExtra("Start", false);
			boolean done = intent.getBooleanExtra("Done", false);
			boolean reset = intent.getBooleanExtra("Reset", false);
			onSyncProgress(msg, start, done, reset);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After a restart caused by low memory, the method returns before any field or view is set
		// up.
		if (restartedAfterLowMemory) {
			return;
		} else {
			getWindow().setBackgroundDrawable(new ColorDrawable(0xffffffff));
		}
		
		//state
		app = AppHelper.getInstance();
		state = AppSettings.getInstance();
		settings = state.getDeckDatabase();
		// On a first creation, index 0 of the shared args holds the deck list and index 1 holds
		// the parent folder, as written by onRowClicked. The list is cleared so the next screen
		// does not see stale args. On recreation the screen falls back to the full top-level list
		// with no folder.
		if (savedInstanceState == null) {
			decks = (ArrayList)app.getExtraArgs().get(0);
			parentFolder = (Deck)app.getExtraArgs().get(1);
			app.getExtraArgs().clear();
		} else {
			decks = state.getItems();
			parentFolder = null;
		}
		// The header section is used only on the top-level screen of some variants, and only when
		// the database asks for the special layout. The two checks below can turn it on as well.
		showHeaderRow = (state.publisherApp || state.learnModeApp || state.encryptResponses) && settings.getUseSpecialLayout() && parentFolder == null;
		// In the Chinese-app variant, a trailing folder (type 4) is lifted into the header.
		// buildTableDef then leaves that folder out of the deck rows.
		if (state.isChineseApp && decks.size() != 0 && ((Deck)decks.get(decks.size() - 1)).getType() == 4) {
			showHeaderRow = true;
		}
		
		// Shows the one-time training-video tip as a header row until onRowClicked stores
		// VideoMsgShown.
		if (state.cloudSyncEnabled && app.getPrefInt("VideoMsgShown") == 0) {
			showHeaderRow = true;
		}
		
		//interface
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		// The title is chosen by the later overrides winning. On the top level, for example, a
		// learn-mode or Chinese app shows "Home" even when flagOpen set it to "Content Areas"
		// first.
		String title = parentFolder == null ? app.translate("Decks") : parentFolder.getDisplayName();
		if (state.flagOpen && parentFolder == null) {
			title = "Content Areas";
		}
		if ((state.learnModeApp || state.isChineseApp) && parentFolder == null) {
			title = app.translate("Home");
		}
		
		// The last matching assignment wins. For example, a publisher app without premium or
		// animated learn mode gets 3, and the Chinese-app flag forces 0 in every case.
		int buttonType = 13;
		if (state.learnModeApp && state.animateCards) {
			buttonType = 10;
		} else if (state.premiumApp) {
			buttonType = 31;
		} else if (state.publisherApp) {
			buttonType = 3;
		}
		
		if (state.isChineseApp) {
			buttonType = 0;
		}
		
		// The header mode is 1 on the top level and 11 inside a folder. Menu taps are sent to
		// onMenuSelected as integer ids.
		deckView = new FooterView(this, title, false, (parentFolder == null ? 1 : 11), buttonType, new TabListener() {
			@Override
			public void onAction(int menuId) {
				onMenuSelected(menuId);
			}
		});
		rootLayout.addView(deckView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setTitle(deckView.getTitle());
		
		RelativeLayout deckListContainer = new RelativeLayout(this);
		rootLayout.addView(deckListContainer, app.createLinearParams(-1, -2, 1, 0, 0));
		
		LinearLayout deckListContainerLayout = new LinearLayout(this);
		deckListContainerLayout.setOrientation(LinearLayout.VERTICAL);
		deckListContainer.addView(deckListContainerLayout, -1, -1);
		
		// Swipe actions arrive as an action id string and a row index. onRowAction removes the
		// header offset from the index.
		Callback rowActionCallback = new Callback() {
			@Override
			public void onResult(Object actionId, Object index) {
				onRowAction((String)actionId, (Integer)index);
			}
		};
		
		deckListView = new SwipeRowLayout(this, buildTableDef(), !state.isChineseApp, new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean squareTapped) {
				onRowClicked(row);
			}
		}, rowActionCallback);
		if (state.cloudSyncEnabled) {
			deckListView.initViews();
		}
		// deckList, deckView and editBar are not declared in this class, so they are inherited
		// fields that the base class uses too.
		deckList = deckListView.getDeckList();
		if (!state.isChineseApp) {
			deckList.highlightEnabled = true;
		}
		deckListContainerLayout.addView(deckListView, app.createLinearParams(-1, -2, 1, 0, 0));
		
		// By Java precedence this reads ((!cloudSyncEnabled && animateCards) || customLite) ?
		// false : true. For example, customLite alone gives false, so the edit bar is built with
		// mode 3 instead of 4.
		boolean showEditBar = !state.cloudSyncEnabled && state.animateCards || state.customLite ? false : true;
		editBar = new EditBar(this, showEditBar ? 4 : 3, deckView, deckList, new FooterActionListener() {
			@Override
			public void onAction(int buttonIndex) {
				onBottomBarAction(buttonIndex);
			}
		});
		deckListContainerLayout.addView(editBar, ViewGroup.LayoutParams.FILL_PARENT, app.scaleDp(68));
		// The edit bar is attached to both the header and the list, so that entering or leaving
		// edit mode updates all three views together.
		deckView.setFooterEditView(editBar);
		deckList.bindControllers(deckView, editBar);
		// The floating stats button sits over the list inside the RelativeLayout. Premium apps get
		// a text button and the others get a tinted image button.
		if (settings.getShowExamples()) {
			View button;		
			if (!state.premiumApp) {
				statsButton = app.createStyledImageButton(this, R.drawable.general_stats_button, 0, 0, 0, 2, 0, state.getDeckDatabase().getSkin().getTintColor());
				button = statsButton;
			} else {
				statsTextButton = app.createButton(this, "Stats", false, 26, state.getDeckDatabase().getSkin().getTintColor(), 0, 0, 0, 2, 0);
				button = statsTextButton;
			}
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openStats();
				}
			});
			button.setContentDescription(app.translate("Statistics"));
			deckListContainer.addView(button, app.createRelativeParams(70, 70, 14, 0, 12, 0));
		}
		
		//bottom bar
		bottomBar = new LinearLayout(this);
		bottomBar.setOrientation(LinearLayout.HORIZONTAL);
		bottomBar.setBackgroundColor(AppSettings.getInstance().getDeckDatabase().getSkin().getBackgroundColor());
		rootLayout.addView(bottomBar, ViewGroup.LayoutParams.FILL_PARENT, app.scaleDp(68));
		
		statusText = app.createWrapLabel(this, null, false, 22, state.getDeckDatabase().getSkin().getTextColor(), 0, 16, false, false);
		bottomBar.addView(statusText, app.createLinearParams(-2, -1, 1, 30, 0));
		View coinView = app.createStyledImageButton(this, R.drawable.general_circles, 35, 35, 18, 18, 0, state.getDeckDatabase().getSkin().getTextColor());
		coinView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSyncMenu();
			}
		});
		coinView.setContentDescription("Sync Menu");
		bottomBar.addView(coinView, app.createLinearParams(-2, -1, 0, 0, 5));
		if (parentFolder != null && state.cloudSyncOn && state.syncStatusText != null) {
			statusText.setText(state.syncStatusText);
		} else {
			bottomBar.setVisibility(View.GONE);
		}
		
		// The alternate-colour flag must be set before initLayout installs the root view.
		altColors = true;
		initLayout(rootLayout);
		// Paired with the unregister call in onDestroy. Broadcasts therefore reach this screen for
		// its whole lifetime, and also while it is paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("SyncProgress"));

		// At most one variant-specific notice is shown, the first branch that matches, and only
		// when state.isModified() is true.
		if (state.isModified()) {
			if (state.cloudSyncEnabled && state.customLite) {
				app.showAlert("Lite Version", "Reminder: This is a DEMO version, allowing you to try out the app risk free.  This version has a limit of 6 decks and 6 cards per deck. || Android Lite 1 Time Msg", 1, null);
			} else if (state.cloudSyncEnabled && state.betaVersion) {
				app.showAlert("Beta Version", "This is a beta version and will expire on 4/30/2013.\nThanks for helping to test.", 1, null);
			} else if (state.flagOpen && state.customLite) {
				app.showAlert("Lite Version", "Reminder: This is a DEMO version, allowing you to try out the app risk free.  The paid version contains our complete set of over 2,500 flash cards.", 1, null);
			} else if (state.publisherApp && app.getPackageId().equals("com.partnerco.jp.kaibo")) {
				app.showAlert("", "「購入画面に進む」をタップして、まずはダイジェスト版（無料）をダウンロードください。", 1, null);
			}
		}
		
		if (state.crashedDuringSync) {
			app.showAlert(null, "The app crashed during a sync.\nSync has been turned off.", 1, null);
		}
		if (state.isFinishActivitiesEnabled()) {
			app.showAlert(null, "This app requires the following Android setting to be OFF:\n\nDeveloper options > Don't keep activities\n   (near bottom).", 1, null);
		}
		
		// The pref is stored before the alert is shown, so this message appears once per install
		// for that package, whichever of the two texts is picked.
		if (state.publisherApp && app.getPackageId().equals("com.partnerco.jp.kiken") && app.getPrefInt("DOHMsgShown_2014_05") != 1) {
			app.putIntSave("DOHMsgShown_2014_05", 1);
			if (state.isModified()) {
				app.showAlert("", "まずメニュー上部の「お知らせ」をご覧ください。効果的な使用方法についてご説明しております。", 1, null);
			} else {
				app.showAlert("", "演習問題を追加しました。ダウンロードして下さい。", 1, null);
			}
		}
		
		// If the package lookup fails, versionCode stays 0 and the key becomes "WhatsNewShown0".
		// When isModified is true the key is only marked, without an alert. Otherwise the alert
		// appears once per version, with text picked by the language-code prefix.
		if (state.cloudSyncEnabled) {
			int versionCode = 0;
			try {
				versionCode = state.getApplication().getPackageManager().getPackageInfo(state.getApplication().getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
			String key = "WhatsNewShown" + versionCode;
			if (state.isModified()) {
				app.putIntSave(key, 1);
			} else if (app.getPrefInt(key) != 1) {
				app.putIntSave(key, 1);
				String title2 = "App Updated";
				String msg = "• General improvements";
				if (state.languageCode.startsWith("de")) {
					title2 = "App-Update";
					msg = "• Allgemeine Verbesserungen";
				} else if (state.languageCode.startsWith("ko")) {
					title2 = "업데이트 완료";
					msg = "• 성능 개선";
				}
				app.showAlert(title2, msg, 1, null);
			}
		}
		
		// Runs after every check above that reads isModified, so those checks see the value from
		// before this call.
		if (state.isModified()) {
			state.setHidden(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Must pair with the registration in onCreate, or the manager would keep a reference to
		// this destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops sync callbacks from reaching a paused screen. onStart installs the handler again,
		// but only on the top-level screen.
		state.syncHandler = null;
	}
	
	@Override
	protected void onRestart() {
		// Debug mode forces the skin refresh below, so a database loaded in debug mode is redrawn
		// with its own colours.
		if (state.isDebugMode()) {
			settings.setSkinChanged(true);
		}
		super.onRestart();
		// The image button is recoloured by decoding the drawable again and tinting it, while the
		// text button only changes its text colour. The guard is the same test onCreate used to
		// decide which button exists.
		if (settings.getSkinChanged()) {
			if (settings.getShowExamples() && !state.premiumApp) {
				Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.general_stats_button);
				Bitmap tintedIcon = app.tintBitmap(iconBitmap, state.getDeckDatabase().getSkin().getTintColor());
				statsButton.setImageBitmap(tintedIcon);
			} else if (settings.getShowExamples() && state.premiumApp) {
				statsTextButton.setTextColor(state.getDeckDatabase().getSkin().getTintColor());				
			}
			bottomBar.setBackgroundColor(AppSettings.getInstance().getDeckDatabase().getSkin().getBackgroundColor());
		}
		// Cleared after the skin is applied so the refresh runs once per change.
		settings.setSkinChanged(false);
		if (state.isDebugMode()) {
			// A restored database was loaded into a new list of decks.
			decks = state.getItems();
			deckView.refresh();
			state.setDebugMode(false);
		} else {
			// Applies the effects of a study session that just ended on the current deck. Mode 3
			// without resume always restarts, mode 2 restarts only when undo is on and the deck,
			// or for type 3 any child deck, is hidden, and expanded decks are reset and unflipped.
			Deck curDeck = state.getCurrentDeck();
			if (curDeck != null && curDeck.getOptions() != null && curDeck.getOptions().getMode() == 3 && !curDeck.getOptions().isResumeEnabled()) {
				curDeck.resetStudyState();
			}
			if (curDeck != null && curDeck.getOptions() != null && curDeck.getOptions().getMode() == 2 && settings.isUndoEnabled() && !curDeck.getOptions().isResumeEnabled()) {
				boolean hasCard = curDeck.isHidden();
				if (curDeck.getType() == 3) {
					for (Deck subDeck : (ArrayList<Deck>)curDeck.getChildDecks())
						if (subDeck.isHidden()) {
							hasCard = true;
						}
				}
				if (hasCard) {
					curDeck.resetStudyState();
				}
			}
			// Every mode-2 deck is recalculated, whether or not it was reset above.
			if (curDeck != null && curDeck.getOptions() != null && curDeck.getOptions().getMode() == 2) {
				curDeck.recalculate(true);
			}
			if (curDeck != null && curDeck.isExpanded()) {
				curDeck.resetStudyState();
				curDeck.setFlipped(false);
			}
		}
		
		// A zero pending count means no follow-up screen, so the main-deck selection is dropped.
		if (state.getSomeCount() == 0) {
			state.setMainDeck(null);
		}
		
		// Saves first, then rebuilds the table, so the stats computed in buildTableDef reflect the
		// session that just ended.
		state.saveAll();
		deckList.setTableDef(buildTableDef());

		// The static flag is cleared before the reset, so the reload happens once even if reset
		// leads back here.
		if (LanguageStore.needsReload) {
			LanguageStore.needsReload = false;
			state.reset();
			deckView.setTitle("Decks", true);
		}
		
		// The count acts as a follow-up code. 1 opens the card list, 2 the combo editor, 3 the
		// folder editor and 6 the sync log, each for the current deck, and other non-zero values
		// only reset the sort order.
		if (state.getSomeCount() != 0) {
			int count = state.getSomeCount();
			state.setSortOrder(0);
			if (count == 1) {
				state.setSortOrder(0);
				app.openActivityWithArgs(this, CardListActivity.class, null, state.getCurrentDeck(), 0, null, null, false);
			} else if (count == 2) {
				openComboEditor(state.getCurrentDeck());
			} else if (count == 3) {
				openFolderEditor(state.getCurrentDeck());					
			} else if (count == 6) {
				OptionGroup group = (OptionGroup)state.getTranslationMap().get("Sync Log");
				app.setExtraArgs(group, state.getDataStore());
				app.openActivity(this, ScreenActivity.class);
			}
		}
		// The dialog callback calls state.showDbError only after the user dismisses the alert.
		if (state.showDbErrorFlag) {
			DialogListener dc = new DialogListener() {
				@Override
				public void onDialogResult(String buttonName, String path, int buttonIndex) {
					state.showDbError();
				}
			};
			app.showAlert(null, "You will need to restart the app for the zoom changes to take place.\n\nThe app will now close.", 1, dc);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Registers this screen in the shared state. The current deck becomes the parent folder,
		// or null on the top level, and the top-level and folder screens use separate slots.
		state.setDecksActivity(this);
		state.setCurrentDeck(parentFolder);
		if (parentFolder == null) {
			state.decksScreen = this;
			state.decksActivity2 = null;
		} else {
			state.decksActivity2 = this;
		}
		// Runs only on the first start after a load, because setLoaded(false) follows. More than
		// two recorded sync crashes turn sync off and reset the counter before checkSync runs.
		if (state.isLoaded()) {
			if (state.cloudSyncOn && app.getPrefInt("SyncCrashCount") > 2) {
				state.cloudSyncOn = false;
				app.putIntSave("SyncCrashCount", 0);
				String msg = app.translate("Sync has been turned off.") + "\n" + app.translate("(too many errors)");
				app.showAlert(null, msg, 1, null);
			}
			state.checkSync();
		}
		state.setLoaded(false);
		
		// Runs only when the export message has not been shown and at least 1800 seconds have
		// passed since exportMsgShownDate. With a date of 1000, for example, the check runs only
		// once nowSeconds is past 2800. SyncRunnable dismisses the loading dialog shown here.
		if (state.flagOpen && !state.isConnected && !state.exportMsgShown && app.nowSeconds() > state.exportMsgShownDate + 30 * 60) {
			app.showLoadingDialog(this);
			new Thread(new SyncRunnable()).start();
		}
		
		// A build flagged for a specific device family shows an error on other hardware.
		// Dismissing the error ends the app through crashWithMessage.
		if (state.isKindle && !app.isAmazonDevice()) {
			DialogListener dc = new DialogListener() {
				@Override
				public void onDialogResult(String buttonName, String path, int buttonIndex) {
					app.crashWithMessage("Kindle device not found.");
				}
			};
			app.showAlert("Error!", "This version of Flashcards Deluxe is designed only to run on Kindle devices.", 1, dc);			
		}
		
		if (state.isChromeApp && !app.isChromeOs()) {
			DialogListener dc = new DialogListener() {
				@Override
				public void onDialogResult(String buttonName, String path, int buttonIndex) {
					app.crashWithMessage("This version only works in Chrome.");
				}
			};
			app.showAlert("Error!", "This version of Flashcards Deluxe is designed only to run in Chrome.", 1, dc);			
		}
		
		// Only the top-level screen installs a sync handler, so folder screens never call
		// onSyncStateChanged through it.
		if (parentFolder == null) {
			state.syncHandler = new Callback() {
				@Override
				public void onResult(Object control, Object ret) {
					onSyncStateChanged();
				}
			};
		}
		
		// The sync indicator stays only while a result waits for the user. A result that changed
		// state while this screen was away is applied now, but only when no sync is running.
		if (!state.getSyncManager().resultPending) {
			deckView.hideSync();
		}
		if (!state.syncInProgress && state.getSyncManager().resultPending && state.getSyncManager().stateChanged) {
			onSyncStateChanged();
		}

		// Due dates are stored in milliseconds and compared in seconds. The first run schedules
		// 5-day and 7-day dates (432000 and 604800 seconds ahead). Because the branches are
		// chained with else, one start shows at most one message: passing the 5-day date moves it
		// 5 days on, otherwise passing the 7-day date moves it a year on.
		if (state.publisherApp && app.getPackageId().equals("com.partnerco.jp.dokugaku") && app.getPrefInt("Gyosei2Member") == 1) {
			double te = app.getPrefLong("Day5DueDate_2014_01") / 1000.0;
			double fe = app.getPrefLong("Day7DueDate_2014_01") / 1000.0;
			double ct = app.nowSeconds();
			if (te == 0) {
				app.putLongSave("Day5DueDate_2014_01", (long)((ct + 5 * 24 * 3600) * 1000));
				app.putLongSave("Day7DueDate_2014_01", (long)((ct + 7 * 24 * 3600) * 1000));
			} else if (ct > te) {
				app.putLongSave("Day5DueDate_2014_01", (long)((ct + 5 * 24 * 3600) * 1000));
				app.showAlert("", "常に全体の中でのその条文の位置づけを意識して取り組んで下さい。最初はキツいかもしれませんが、必ず力がつきます！", 1, null);
			} else if (ct > fe) {
				app.putLongSave("Day7DueDate_2014_01", (long)((ct + 365 * 24 * 3600) * 1000));
				app.showAlert("", "ウォーキングしながら暗記すると脳が活性化してよく覚えられます！", 1, null);
			}
		}
		
		// Same pattern with one date. The first run sets it 2 days ahead, and each later start
		// past the date shows the message and moves it 5 days on.
		if (state.publisherApp && app.getPackageId().equals("com.partnerco.jp.kiken")) {
			double te = app.getPrefLong("DueDate_2014_05") / 1000.0;
			double ct = app.nowSeconds();
			if (te == 0) {
				app.putLongSave("DueDate_2014_05", (long)((ct + 2 * 24 * 3600) * 1000));
			} else if (ct > te) {
				app.putLongSave("DueDate_2014_05", (long)((ct + 5 * 24 * 3600) * 1000));
				app.showAlert("", "１日３～４単位ずつ学習してください。約２０日で完成するように作成しております。", 1, null);
			}
		}
	}
	
	private void onRowClicked(TableRow tr) {
		int section = tr.getSectionIndex();
		int pos = tr.getRowIndex();
		// Header rows are never decks. What they open depends on the variant and, for publisher
		// packages, on the row position pos in the order buildTableDef added them.
		if (showHeaderRow && section == 0) {
			// The cloud-sync header is the video tip. Tapping it removes the header, rebuilds the
			// table, and stores VideoMsgShown so onCreate does not add it again.
			if (state.cloudSyncEnabled) {
				showHeaderRow = false;
				deckList.setTableDef(buildTableDef());
				String msg = "Training videos are available in Settings at top-left.";
				if (app.isGermanOrKorean()) {
					msg = app.translate("Training videos (in English) are available in Settings at top-left.");
				}
				app.showAlert(null, msg, 1, null);
				app.putIntSave("VideoMsgShown", 1);
			} else if (!deckView.getInEdit()) {
				// The Chinese-app header row is the trailing folder. Its children and the folder
				// itself go into args 0 and 1, the layout onCreate expects.
				if (state.isChineseApp) {
					Deck subDeck = (Deck)decks.get(decks.size() - 1);
					app.setExtraArgs(subDeck.getChildDecks(), subDeck);
					app.openActivity(this, DecksActivity.class);
				} else if (app.getPackageId().equals("com.partnerco.jp.e-boki3")) {
					if (pos == 0) {
						app.setExtraArgs(null, "", "", "", 1);
						app.openActivity(this, PaidDecksActivity.class);
					} else {
						app.setExtraArgs(null, "", "", "", 0);
						app.openActivity(this, PaidDecksActivity.class);
					}
				} else if (app.getPackageId().equals("com.partnerco.jp.kiken")) {
					if (pos == 0) {
						app.setExtraArgs("https://notices.example/kiken/pub", "お知らせ");
						app.openActivity(this, BrowserActivity.class);
					} else if (pos == 1) {
						app.setExtraArgs(null, "", "", "", 1);
						app.openActivity(this, PaidDecksActivity.class);
					} else {
						app.setExtraArgs(null, "", "", "", 0);
						app.openActivity(this, PaidDecksActivity.class);
					}
				} else if (app.getPackageId().equals("com.partnerco.jp.cpafarlite") && pos == 1) {
					String uri = "";
					if (app.getPackageId().equals("com.partnerco.jp.cpafarlite")) {
						uri = "market://details?id=com.partnerco.jp.far";
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(uri));
					startActivity(intent);
				} else if (app.getPackageId().equals("com.partnerco.jp.far") || app.getPackageId().equals("com.partnerco.jp.aa") || app.getPackageId().equals("com.partnerco.jp.bec") || app.getPackageId().equals("com.partnerco.jp.reg1") || app.getPackageId().equals("com.partnerco.jp.reg2") || app.getPackageId().equals("com.partnerco.jp.cpafarlite") || app.getPackageId().equals("com.partnerco.jp.batic")) {
					String url = "https://notices.example/cpa/pub";
					if (app.getPackageId().equals("com.partnerco.jp.batic")) {
						url = "https://notices.example/batic/pub";
					}
					app.setExtraArgs(url, "当社からのお知らせ");
					app.openActivity(this, BrowserActivity.class);
				} else {
					app.setExtraArgs(null, "", "", "", pos);
					app.openActivity(this, PaidDecksActivity.class);
				}
			}
		} else {
			// Deck rows carry their Deck as the row tag, and it becomes the main deck before any
			// editor or study screen reads it.
			Deck item = (Deck)tr.getTag();
			state.setMainDeck(item);
			// If no price has been loaded yet, a purchase starts and its result arrives in
			// onPurchaseResult. premiumRequestPending stays set until that result comes back.
			if (state.premiumApp && item.isOpen() && !state.premiumPaid) {
				// Without an offer token the store is initialised first, and its callback later
				// passes an error string or null to onPurchaseResult. With a token the upgrade
				// screen opens directly.
				if (state.getSettingsStore().getOfferToken() == null) {
					state.premiumRequestPending = true;
					Callback dc = new Callback() {
						@Override
						public void onResult(Object control, Object ret) {
							onPurchaseResult((String)control);
						}
					};
					state.getSettingsStore().init(this, dc);
				} else {
					showUpgradeDialog();
				}
			} else if (deckView.getInEdit()) {
				// In reorder mode, the first selected row is the source and the tapped row is the
				// target. Both are row indexes within the section.
				if (deckList.getInReorder()) {
					int oldPos = deckList.getInitalSelectedReorderTableRow().getRowIndex();
					int newPos = tr.getRowIndex();
					state.moveDeck(oldPos, newPos, parentFolder);
				} else {
					openDeckEditor(item);
				}
			} else {
				// A folder opens a nested DecksActivity with args 0 and 1 as onCreate reads them.
				if (item.getType() == 4) {
					app.setExtraArgs(item.getChildDecks(), item);
					app.openActivity(this, DecksActivity.class);
				} else {
					if (state.premiumApp && item.getType() != 3) {
						item.unlinkFromOthers(false);
					}
					// Prepares the study state before rebuilding the queue: mode 3 without resume
					// restarts, and expanded decks are reset and unflipped.
					if (item.getOptions().getMode() == 3 && !item.getOptions().isResumeEnabled()) {
						item.resetStudyState();
					}
					if (item.isExpanded()) {
						item.resetStudyState();
						item.setFlipped(false);
					}
					item.rebuildQueue(true);
					// A study-options screen is needed for learn mode when a deck has no
					// description, for any deck described as "Select", and for root decks that do
					// not skip study options. For example, a root deck with no description in a
					// plain app goes to WordListActivity.
					boolean needSelect = (state.learnModeApp && item.getDescription() == null) || (item.getDescription() != null && item.getDescription().equals("Select"));
					if (item.isRootDeck && !item.getOptions().skipStudyOptions()) {
						needSelect = true;
					}
					if (!needSelect) {
						// Study screen args are the current deck followed by null and two zeros.
						app.setExtraArgs(state.getCurrentDeck(), null, 0, 0);
						app.openActivity(this, StudyActivity.class);
					} else {
						String key = "Select Decks";
						if ((item.getDescription() != null && item.getDescription().equals("Select"))) {
							if (state.learnModeApp) {
								key = "Learn Mode + Select Decks";
							}
							OptionGroup group = (OptionGroup)state.getTranslationMap().get(key);
							if (state.learnModeApp) {
								int mode = item.getOptions().getMode();
								group.findItem("Study Mode 1").setChecked(mode != 1);
							}
							// Learn mode uses column 2. The same value is passed to setSection and
							// to every added row.
							int columns = 1;
							if (state.learnModeApp) {
								columns = 2;
							}
							group.setSection(columns);
							ArrayList flattenedDecks = Deck.flattenForReview(decks, true, false, false, 0, false);
							// Paid premium users get the decks outside folders first (priority2 of
							// 0), then each run of folder decks preceded by one toggle row for its
							// folder. For example, with A outside and B and C in folder F, the
							// rows are A, toggle F, B, C. lastParent holds the previous parent's
							// id so that only the first deck of a run emits the toggle.
							if (AppSettings.getInstance().premiumApp && AppSettings.getInstance().premiumPaid) {
								for (Object deckObj : flattenedDecks) {
									Deck deck = (Deck)deckObj;
									if (deck.getPriority2() == 0) {
										group.b(columns, "Combo Edit Source Deck", deck.getDisplayName(), "Bool", null, 0, null, null, null, false, 0, deck);
									}
								}
								// decks inside folders are listed under a toggle row for their folder
								int lastParent = 0;
								for (Object deckObj : flattenedDecks) {
									Deck deck = (Deck)deckObj;
									if (deck.getPriority2() != 0) {
										Deck parentDeck = Deck.findByOrd(AppSettings.getInstance().getItems(), deck.getPriority2(), false);
										if (parentDeck.getDeckId() != lastParent) {
											group.b(columns, "Combo Edit Folder Toggle", parentDeck.getDisplayName(), "Button", null, 0, null, null, null, false, 0, parentDeck);
										}
										lastParent = parentDeck.getDeckId();
										group.b(columns, "Combo Edit Source Deck", deck.getDisplayName(), "Bool", null, 0, null, null, null, false, 0, deck);
									}
								}
							} else {
								// Otherwise open decks are skipped unless premium is paid, and
								// everything else is listed in flattened order.
								for (Object deckObj : flattenedDecks) {
									Deck deck = (Deck)deckObj;
									if (deck.isOpen() && !AppSettings.getInstance().premiumPaid) {
										continue;
									}
									group.b(columns, "Combo Edit Source Deck", deck.getDisplayName(), "Bool", null, 0, null, null, null, false, 0, deck);
								}
							}
							
							app.setExtraArgs(group, state.getDataStore());
							app.openActivity(this, ScreenActivity.class);
						} else if (state.learnModeApp) {
							key = "Learn Mode";
							OptionGroup group = (OptionGroup)state.getTranslationMap().get(key);
							if (state.learnModeApp) {
								int mode = item.getOptions().getMode();
								group.findItem("Study Mode 1").setChecked(mode != 1);
							}
							app.setExtraArgs(group, state.getDataStore());
							app.openActivity(this, ScreenActivity.class);
						} else if (item.isRootDeck) {
							app.setExtraArgs("StudyOptions", item, null);
							app.openActivity(this, WordListActivity.class);
						}
					}
				}
			}
		}
	}
	
	private void onPurchaseResult(String error) {
		// Cleared first, so a failed or successful result both end the pending request. The
		// message below is picked by the first substring of the package id that matches, in the
		// same order as showUpgradeDialog.
		state.premiumRequestPending = false;
		if (error != null) {
			String msg = "These materials are part of the paid version.";
			if (app.getPackageId().contains("collo")) {
				msg = "These materials are part of the paid version, which includes 11,212 phrases.";
			} else if (app.getPackageId().contains("essentialsjp")) {
				msg = "These materials are part of the paid version, which includes 3,415 phrases.";
			} else if (app.getPackageId().contains("essentialsch")) {
				msg = "These materials are part of the paid version, which includes 2,501 phrases.";
			} else if (app.getPackageId().contains("essentialsko")) {
				msg = "These materials are part of the paid version, which includes 2,108 phrases.";
			} else if (app.getPackageId().contains("idiom")) {
				msg = "These materials are part of the paid version, which includes all 500 idioms.";
			} else if (app.getPackageId().contains("common")) {
				msg = "These materials are part of the paid version, which includes all 200 common English mistakes by Japanese learners.";
			} else if (app.getPackageId().contains("advvocabjp")) {
				msg = "These materials are part of the paid version, which includes all 3,342 vocabulary.";
			} else if (app.getPackageId().contains("advvocabko")) {
				msg = "These materials are part of the paid version, which includes all 2,809 vocabulary.";
			}
			app.showAlert(null, String.format(Locale.US, "%s\n\n%s", app.translate(msg), app.translate("Unable to connect to App Store.")), 1, null);
		} else {
			// On success, a busy store marks premium as paid and rebuilds the table so rows lose
			// their locked state. Otherwise the upgrade screen is shown.
			if (state.getSettingsStore().isBusy()) {
				state.markPremiumPaid(null);
				deckList.setTableDef(buildTableDef());
			} else {
				showUpgradeDialog();
			}
		}
	}
	
	/**
	 * Fills the footer of the first section of the "Single Premium" group with three lines: the
	 * package-specific message, the upgrade question and the offer token. It then opens the group
	 * in ScreenActivity.
	 */
	private void showUpgradeDialog() {
		OptionGroup optionGroup = (OptionGroup)state.getTranslationMap().get("Single Premium");
		MenuSection ms = (MenuSection)optionGroup.getItems().get(0);
		String msg = "These materials are part of the paid version.";
		if (app.getPackageId().contains("collo")) {
			msg = "These materials are part of the paid version, which includes 11,212 phrases.";
		} else if (app.getPackageId().contains("essentialsjp")) {
			msg = "These materials are part of the paid version, which includes 3,415 phrases.";
		} else if (app.getPackageId().contains("essentialsch")) {
			msg = "These materials are part of the paid version, which includes 2,501 phrases.";
		} else if (app.getPackageId().contains("essentialsko")) {
			msg = "These materials are part of the paid version, which includes 2,108 phrases.";
		} else if (app.getPackageId().contains("idiom")) {
			msg = "These materials are part of the paid version, which includes all 500 idioms.";
		} else if (app.getPackageId().contains("common")) {
			msg = "These materials are part of the paid version, which includes all 200 common English mistakes by Japanese learners.";
		} else if (app.getPackageId().contains("advvocabjp")) {
			msg = "These materials are part of the paid version, which includes all 3,342 vocabulary.";
		} else if (app.getPackageId().contains("advvocabko")) {
			msg = "These materials are part of the paid version, which includes all 2,809 vocabulary.";
		}
		ms.setFooter(String.format(Locale.US, "\n%s\n%s\n%s\n", app.translate(msg), app.translate("Do you want to upgrade?"), state.getSettingsStore().getOfferToken()));
		app.setExtraArgs(optionGroup, state.getDataStore());
		app.openActivity(this, ScreenActivity.class);
	}
	
	private void onRowAction(String actionId, int index) {
		// the header section's rows come before the decks
		if (showHeaderRow) {
			// With a header, table index 2 maps to deck 0 and index 5 to deck 3. Indexes 0 and 1
			// become negative and are ignored by the check below.
			index -= 2;
		}
		if (index >= 0) {
			if (actionId.equals("EditDeck")) {
				// An index past the list shows the position in an alert and closes the open swipe
				// row instead of throwing.
				if (index >= 0 && index < decks.size()) {
					openDeckEditor((Deck)decks.get(index));
				} else {
					app.showAlert(null, "Deck not found.\nIf you can reproduce this problem, please contact us so we can try to fix.\nPosition: " + index, 1, null);
					deckListView.closeIfOpen();
				}
			} else if (actionId.equals("DeleteDeck")) {
				if (index >= 0 && index < decks.size()) {
					final Deck deck = (Deck)decks.get(index);
					// A non-empty folder is refused before any confirmation. deleteDeck repeats
					// this check for the bottom-bar path.
					if (deck.getType() == 4 && deck.getChildDecks().size() != 0) {
						app.showAlert(null, "You can't delete a folder when decks are still inside.", 1, null);
						deckListView.closeIfOpen();
						return;
					}
					DialogListener d = new DialogListener() {
						@Override
						public void onDialogResult(String buttonName, String path, int buttonIndex) {
							// Button index 1 confirms, and the table is rebuilt only after a
							// deletion. Any other button just closes the swipe row.
							if (buttonIndex == 1) {
								deleteDeck(deck);
								deckListView.closeIfOpen();
								refreshDeckList();
							} else {
								deckListView.closeIfOpen();
							}
						}
					};
					app.showAlert("Delete Deck?", deck.getDisplayName(), 2, d);
				} else {
					app.showAlert(null, "Deck not found.\nIf you can reproduce this problem, please contact us so we can try to fix.\nPosition: " + index, 1, null);
					deckListView.closeIfOpen();
				}
			}
		}
	}
	
	private void openComboEditor(Deck deck) {
		// The "Advanced" item is shown only for mode 3. There is one checkbox row per listed deck,
		// skipping synced decks and, when the edited deck is synced, any deck that is sync-linked.
		// Type 3 decks get a " *" suffix.
		OptionGroup group = (OptionGroup)state.getTranslationMap().get("Edit Combo Deck");
		group.setTitle(deck.getDisplayName());
		group.findItem("Advanced").setHidden(deck.getOptions().getMode() != 3);
		group.setSection(1);
		for (Object item : Deck.filterCardList(state.getItems(), true, false, deck.isSynced())) {
			Deck curDeck = (Deck)item;
			if (curDeck.isSynced() || (deck.isSynced() && curDeck.getOptions().isSyncLinked())) {
				continue;
			}
			
			group.b(1, "Combo Edit Source Deck", curDeck.getDisplayName() + (curDeck.getType() == 3 ? " *" : ""), "Bool", null, 0, null, null, null, false, 0, curDeck);
		}
		app.setExtraArgs(group, state.getDataStore());
		app.openActivity(this, ScreenActivity.class);
	}
	
	private void openDeckEditor(Deck deck) {
		// Sets the main deck first, because every editor below reads it from the shared state.
		// Type 4 and type 3 have their own editors, and types 0 and 2 map to option-group keys.
		state.setMainDeck(deck);
		if (deck.getType() == 4) {
			openFolderEditor(deck);
		} else if (deck.getType() == 3) {
			openComboEditor(deck);
		} else {
			String key = null;
			if (deck.getType() == 0) {
				key = "Edit Deck";
			} else if (deck.getType() == 2) {
				key = "Paid Deck Options";
			}		
			OptionGroup group = (OptionGroup)state.getTranslationMap().get(key);
			group.setTitle(deck.getDisplayName());
			app.setExtraArgs(group, state.getDataStore());
			app.openActivity(this, ScreenActivity.class);
		}
	}

	private void openFolderEditor(Deck deck) {
		// Lists every deck returned by filterCardList as a checkbox row under the folder's title.
		OptionGroup group = (OptionGroup)state.getTranslationMap().get("Edit Folder");
		group.setTitle(deck.getDisplayName());
		group.setSection(1);
		for (Object item : Deck.filterCardList(state.getItems(), true, false, true)) {
			Deck curDeck = (Deck)item;
			group.b(1, "Folder Edit Source Deck", curDeck.getDisplayName(), "Bool", null, 0, null, null, null, false, 0, curDeck);
		}
		app.setExtraArgs(group, state.getDataStore());
		app.openActivity(this, ScreenActivity.class);
	}
	
	private void setStatusText(String value) {
		statusText.setText(value);
		// Stored in the shared state as well, so a folder screen created later starts with the
		// same status in onCreate.
		state.syncStatusText = value;
	}
	
	public void refreshDeckList() {
		deckList.setTableDef(buildTableDef());
	}

	private TableDef buildTableDef() {
		// With a header, section 0 gets the variant rows and section 1 holds the decks, titled "My
		// Flashcards" except in cloud-sync and Chinese apps, which use an empty title. Without a
		// header, the decks are in section 0.
		TableDef def = new TableDef();
		if (showHeaderRow) {
			def.addSection(null, null);
			if (state.cloudSyncEnabled) {
				String msg = "Training videos are available in Settings at top-left.";
				if (app.isGermanOrKorean()) {
					msg = app.translate("Training videos (in English) are available in Settings at top-left.");
				}
				def.addRow(0, 36, msg, "OK", null, "", 0, false, false, false, true, false, false, null);
			} else if (state.isChineseApp) {
				Deck subDeck = (Deck)decks.get(decks.size() - 1);
				def.addRow(0, 18, subDeck.getDisplayName(), "", null, null, R.drawable.general_folder_yellow, false, true, false, true, false, false, subDeck);
			} else if (state.publisherApp) {
				// The row order for each package must match the positions that onRowClicked maps
				// to screens.
				if (app.getPackageId().equals("com.partnerco.jp.dokugaku")) {
					def.addRow(0, 0, "暗記カードの購入", null, null, null, 0, true, true, false, true, false, false, null);
					def.addRow(0, 0, "Webテキスト", null, null, null, 0, true, true, false, true, false, false, null);
					def.addRow(0, 0, "図解＆ナレーション講義", null, null, null, 0, true, true, false, true, false, false, null);
					def.addRow(0, 0, "Web会員向け特典", null, null, null, 0, true, true, false, true, false, false, null);
				} else if (app.getPackageId().equals("com.partnerco.jp.e-boki3")) {
					def.addRow(0, 0, "講義の視聴", null, null, null, 0, true, true, false, true, false, false, null);
					def.addRow(0, 0, "テキスト・問題集のダウンロード", null, null, null, 0, true, true, false, true, false, false, null);
				} else if (app.getPackageId().equals("com.partnerco.jp.kiken")) {
					def.addRow(0, 0, "お知らせ", null, null, null, 0, true, true, false, true, false, false, null);
					def.addRow(0, 0, "講義の視聴", null, null, null, 0, true, true, false, true, false, false, null);
					def.addRow(0, 0, "テキスト・問題集のダウンロード", null, null, null, 0, true, true, false, true, false, false, null);
				} else if (app.getPackageId().equals("com.partnerco.jp.far") || app.getPackageId().equals("com.partnerco.jp.aa") || app.getPackageId().equals("com.partnerco.jp.bec") || app.getPackageId().equals("com.partnerco.jp.reg1") || app.getPackageId().equals("com.partnerco.jp.reg2") || app.getPackageId().equals("com.partnerco.jp.batic")) {
					def.addRow(0, 0, "当社からのお知らせ", null, null, null, 0, true, true, false, true, false, false, null);
				} else if (app.getPackageId().equals("com.partnerco.jp.cpafarlite")) {
					def.addRow(0, 0, "当社からのお知らせ", null, null, null, 0, true, true, false, true, false, false, null);
					def.addRow(0, 0, "有料版購入はこちら", null, null, null, 0, true, true, false, true, false, false, null);
				} else if (app.getPackageId().equals("com.partnerco.jp.anki")) {
					def.addRow(0, 0, "Download Materials", null, "", null, 0, true, true, false, true, false, false, null); 
				} else {
					def.addRow(0, 0, "購入画面に進む", null, null, null, 0, true, true, false, true, false, false, null);
				}
			} else if (state.learnModeApp) {
				def.addRow(0, 0, "Purchase Flashcards", null, null, null, 0, true, true, false, true, false, false, null);
			} else if (state.encryptResponses) {
				def.addRow(0, 0, "Download Material", null, null, null, 0, true, true, false, true, false, false, null);
			}
			def.addSection(state.cloudSyncEnabled || state.isChineseApp ? "" : "My Flashcards", null);
		} else {
			def.addSection(null, null);
		}
		
		// One DeckInfo is reused, and computeStats overwrites it on each call, so each value is
		// copied into locals right away.
		DeckInfo info = new DeckInfo();
		for (Object item : decks) {
			Deck deck = (Deck)item;
			int stNew = 0;
			int stLearning = 0;
			int stReview = 0;
			double stRatio = 0;
			int stLapse = 0;
			int stTotal = 0;
			if (deck.getType() != 4) {
				deck.computeStats(info);
				stNew = info.newCount;
				stLearning = info.learningCount;
				stReview = info.reviewCount;
				stTotal = info.totalCount;
				stRatio = info.ratio;
				stLapse = info.lapseCount;
			} else {
				// a folder sums the stats of its decks
				for (Object item2 : deck.getChildDecks()) {
					Deck deck2 = (Deck)item2;
					deck2.computeStats(info);
					stNew += info.newCount;
					stLearning += info.learningCount;
					stReview += info.reviewCount;
					stTotal += info.totalCount;
					// The ratio of a folder is the sum of its children's ratios. For example,
					// children with 2.0 and 3.0 show 5.
					stRatio += info.ratio;
					stLapse += info.lapseCount;
				}
			}
			
			String text1 = null;
			// The percentage is getTotalCards over getCardCount2 times 100, where the 0.0001 keeps
			// values like 0.29 from truncating to 28. For example, 3 of 4 gives 75%, and a zero
			// count gives 0%.
			if (deck.getOptions() != null && deck.getOptions().getMode() == 2 && settings.getShowCounter()) {
				int cardCount2 = deck.getCardCount2();
				text1 = String.format(Locale.US, "%d%%", cardCount2 == 0 ? 0 : (int)(((deck.getTotalCards() / (float)(cardCount2)) + 0.0001) * 100));
			} else if (stTotal != 0 && (settings.getShowProgress() || settings.isReviewMode())) {
				// The first line uses stNew and stLearning, as "new / learning", "N Due" from
				// stNew, or "N New" from stLearning, depending on which display settings are on.
				if (settings.getShowProgress() && settings.isReviewMode() && stLearning != 0) {
					text1 = String.format(Locale.US, "%d / %d", stNew, stLearning);
				} else if (settings.getShowProgress()) {
					text1 = String.format(Locale.US, "%d %s", stNew, app.translate("Due"));
				} else {
					text1 = String.format(Locale.US, "%d %s", stLearning, app.translate("New"));
				}
			}
			
			// Premium type-3 rows drop the first line. The learn-mode empty string is still added
			// below, so it yields an empty first line.
			if (state.premiumApp && deck.getType() == 3) {
				text1 = null;
			} else if (state.learnModeApp && deck.getType() == 3 && deck.getOptions().getQuizMode() != 0) {
				text1 = "";
			}
			
			String text2 = null;
			// Example: 7 reviewed of 20 total gives 35%, and with confirm-delete also on, the
			// truncated ratio follows after a comma.
			if (stTotal != 0) {
				if (settings.getShowTimer() && settings.getConfirmDelete()) {
					text2 = String.format(Locale.US, "%d%%, %d", (int)(((stReview / (float)stTotal) + 0.0001) * 100), (int)(stRatio));
				} else if (settings.getShowTimer()) {
					text2 = String.format(Locale.US, "%d%%", (int)(((stReview / (float)stTotal) + 0.0001) * 100));
				} else if (settings.getConfirmDelete()) {
					text2 = String.format(Locale.US, "%d", (int)(stRatio));
				}
			}
			
			String text3 = null;
			// For type 3 and type 4 the third line counts the source decks, using related cards
			// when the deck is synced and child decks otherwise. Type 3 can also show a card
			// count, which is stLapse or getCardCount2 when that is 0, and always 0 for premium.
			if (deck.getType() == 3 || deck.getType() == 4) {
				ArrayList newCards;
				if (deck.isSynced()) {
					newCards = deck.getRelatedCards();
				} else {
					newCards = deck.getChildDecks();
				}
				int count = newCards.size();
				String deckCountStr;
				if (count == 1) {
					deckCountStr = app.translate("1 Deck");
				} else {
					deckCountStr = String.format(app.translate("%d Decks"), count);
				}
				text3 = deckCountStr;
				if (deck.getType() == 3) {
					int cardCount = 0;
					if (state.premiumApp) {
						cardCount = 0;
					} else {
						cardCount = stLapse;
						if (cardCount == 0)
							cardCount = deck.getCardCount2();
					}
					if (settings.getShuffleCards() && settings.getShowExample()) {
						text3 = String.format(Locale.US, "%d, %s", cardCount, deckCountStr);
					} else if (settings.getShuffleCards()) {
						text3 = String.format(Locale.US, "%d", cardCount);
					} else if (!settings.getShowExample()) {
						text3 = null;
					}
				} else if (!settings.getShowNotes()) {
					text3 = null;
				}
			} else if (settings.getAutoPlay() && (deck.getOptions().getMode() != 3 || !settings.getShowFurigana())) {
				int cardCount = stLapse;
				if (cardCount == 0) {
					cardCount = deck.getCardCount2();
				}
				text3 = String.format(Locale.US, "%d", cardCount);
			}
			
			// While cards are done, a mode-2 non-quiz deck is recalculated if it is not reviewed.
			// The counter then replaces the first line with lapses limit over due limit, where a
			// zero due limit gives 0%.
			if (state.cardsDone != 0 && deck.getOptions() != null && deck.getOptions().getMode() == 2 && deck.getOptions().getQuizMode() == 0) {
				if (!deck.isReviewed()) {
					deck.recalculate(false);
				}
				if (settings.getShowCounter()) {
					float ratio = (deck.getDueLimit() == 0 ? 0.0f : deck.getLapsesLimit() / (float)(deck.getDueLimit()));
					text1 = (int)(((ratio) + 0.0001) * 100) + "%";
				}
			}
			
			// Count mode overrides any of the three lines: the match count, its share of
			// getCardCount2, and the total card count when furigana is off.
			if (deck.getOptions() != null && deck.getOptions().isCountMode()) {
				int countVal = deck.countMatching();
				if (countVal != 0 && settings.getShowProgress()) {
					text1 = String.format(Locale.US, "%d", countVal);
				}
				if (countVal != 0 && settings.getShowTimer()) {
					text2 = String.format(Locale.US, "%d%%", (int)((double)countVal / deck.getCardCount2() * 100));
				}
				if (!settings.getShowFurigana()) {
					text3 = String.format(Locale.US, "%d", deck.getCardCount2());
				}
			}
			
			
			// Null lines are skipped and the rest are joined with newlines. For example, "75%" and
			// "12" become "75%\n12".
			ArrayList texts = new ArrayList();
			if (text1 != null) {
				texts.add(text1);
			}
			if (text2 != null) {
				texts.add(text2);
			}
			if (text3 != null) {
				texts.add(text3);
			}
			
			String joined = app.joinList(texts, "\n");
			// In the Chinese app with a header, the last deck is already shown as the header row,
			// so it is not added again here.
			if (!state.isChineseApp || !showHeaderRow || decks.indexOf(deck) != decks.size() - 1) {
				// Folders get the folder icon, and stNew > 0 is passed as a per-row flag. The deck
				// is the tag that the click and delete handlers read back.
				def.addRow(showHeaderRow ? 1 : 0, 18, deck.getDisplayName(), joined, null, null, deck.getType() == 4 ? R.drawable.general_folder_yellow : 0, false, true, stNew > 0, true, false, false, deck);
			}
		}
		
		return def;
	}
	
	private void deleteDeck(Deck deck) {
		// Repeated here because onBottomBarAction calls this without the swipe-path check.
		if (deck.getType() == 4 && deck.getChildDecks().size() != 0) {
			app.showAlert(null, "You can't delete a folder when decks are still inside.", 1, null);
			return;
		}
		
		// With undo enabled, the deck path is appended to a tab-separated list in
		// state.selectedFont and the change time is recorded. For example, "" becomes "A" and "A"
		// becomes "A\tB".
		if (state.getDeckDatabase().isUndoEnabled()) {
			state.selectedFont = app.nonNullString(state.selectedFont).equals("") ? SyncManager.getDeckPath(deck) : state.selectedFont + "\t" + SyncManager.getDeckPath(deck);
			state.syncModifiedDate = app.nowSeconds();
		}
		state.removeDeck(deck, parentFolder);
	}

	public void updateSyncBar() {
		if (!deckView.getInEdit() && state.cloudSyncOn && syncInProgress) {
			bottomBar.setVisibility(View.VISIBLE);
		} else {
			bottomBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Menu ids are 1 for global options, 2 for add deck, 3 to enter edit mode, 4 to leave it, 21
	 * for the sync action, 31 for stats and 10 for help. Any other id does nothing.
	 */
	private void onMenuSelected(int index) {
		if (index == 1) {
			// Learn mode makes the first flattened deck the main deck, so the options screen has a
			// deck to act on.
			if (state.learnModeApp) {
				ArrayList flattenedDecks = Deck.flattenForReview(state.getItems(), true, false, true, 0, false);
				if (flattenedDecks.size() != 0) {
					state.setMainDeck((Deck)flattenedDecks.get(0));
				}
			}
			OptionGroup optionGroup;
			if (state.premiumApp) {
				optionGroup = (OptionGroup)state.getTranslationMap().get("Global Options - Mentor");
			} else if (state.learnModeApp) {
				String key = "Global Options - GTown";
				if (state.getItems().size() == 0) {
					key = "Global Options - GTown - No Decks";
				}
				optionGroup = (OptionGroup)state.getTranslationMap().get(key);
			} else {
				String key = state.basicMenu ? "Global Options - Basic" : "Global Options - Adv";
				optionGroup = (OptionGroup)state.getTranslationMap().get(key);
			}
			// Scans the top level and one folder level for any deck with tone colours, where the
			// stop flag breaks out of both loops. The result toggles the "Tone Colors" item of the
			// advanced group whichever group is opened.
			if (!state.isChineseApp && !state.isTocfl) {
				boolean anyTone = false;
				for (Object item : state.getItems()) {
					Deck curDeck = (Deck)item;
					if (curDeck.getOptions() != null && curDeck.getOptions().getToneColors() != null) {
						anyTone = true;
						break;
					} else if (curDeck.getType() == 4) {
						boolean stop = false;
						for (Object item2 : curDeck.getChildDecks()) {
							Deck subDeck = (Deck)item2;
							if (subDeck.getOptions() != null && subDeck.getOptions().getToneColors() != null) {
								anyTone = true;
								stop = true;
								break;
							}
						}
						if (stop) {
							break;
						}
					}
				}
				OptionGroup optionGroup2 = (OptionGroup)state.getTranslationMap().get("Global Options - Adv");
				optionGroup2.findItem("Tone Colors").setHidden(!anyTone);
			}
			app.setExtraArgs(optionGroup, state.getDataStore());
			app.openActivityAnimated(this, ScreenActivity.class);
		} else if (index == 2) {
			addDeck();
			deckListView.closeIfOpen();
		} else if (index == 3) {
			if (state.cloudSyncEnabled && !state.deckEditMsgShown) {
				app.showAlert("Tip", "To update or export an existing deck, tap on the deck while in Edit mode.", 1, null);
				state.deckEditMsgShown = true;
			}
			// Null when stats are off or premium uses the text button. Hiding the button in edit
			// mode keeps it off the edited rows.
			if (statsButton != null) {
				statsButton.setVisibility(View.INVISIBLE);
			}
			updateSyncBar();
			deckListView.closeIfOpen();
		} else if (index == 4) {
			if (statsButton != null) {
				statsButton.setVisibility(View.VISIBLE);
			}
			updateSyncBar();
		} else if (index == 21) {
			onSyncAction();
		} else if (index == 31) {
			openStats();
		} else if (index == 10) {
			app.setExtraArgs("");
			app.openActivityAnimated(this, HelpActivity.class);
		}
	}

	private void openStats() {
		Deck deck = null;
		// The stored value 65000 opens the stats screen with no deck and the flags false, true,
		// skipping the lookup.
		if (state.statDefaultDeckId == 65000) {
			app.setExtraArgs(null, false, true);
			app.openActivityAnimated(this, DeckStatsActivity.class);
			return;
		} else if (state.statDefaultDeckId != 0) {
			deck = Deck.findByOrd(state.getItems(), state.statDefaultDeckId, true);
			// An id whose deck no longer exists is reset to 0, so later calls skip the lookup and
			// open the stats of all decks.
			if (deck == null) {
				state.statDefaultDeckId = 0;
			}
		}
		
		if (deck == null) {
			app.setExtraArgs(null, true, false);
			app.openActivityAnimated(this, DeckStatsActivity.class);
		} else {
			app.setExtraArgs(deck, false, true);
			app.openActivityAnimated(this, DeckStatsActivity.class);
		}
	}
	
	public void addDeck() {
		if (state.cloudSyncEnabled && state.customLite) {
			// The lite cloud-sync build stops at 6 decks, counted through filterCardList. For
			// example, a seventh add shows the limit alert.
			if (Deck.filterCardList(state.getItems(), true, false, false).size() >= 6) {
				app.showAlert(null, "Lite version has a limit of 6 decks.", 1, null);
				return;
			}
		}
		// A fresh Deck becomes the main deck so that the add screen edits it. The folder variant
		// of the screen is used inside a folder.
		state.setMainDeck(new Deck());
		String key = parentFolder == null ? "Add Deck" : "Add Deck from Folder";
		app.setExtraArgs(state.getTranslationMap().get(key), state.getDataStore());
		app.openActivity(this, ScreenActivity.class);				
	}

	private void onSyncAction() {
		// A pending result either opens the sync log or continues the sync. Either way the pending
		// flag is cleared, so a second tap just hides the indicator.
		if (state.getSyncManager().resultPending) {
			if (state.getSyncManager().showLog) {
				OptionGroup group = (OptionGroup)state.getTranslationMap().get("Sync Log");
				app.setExtraArgs(group, state.getDataStore());
				app.openActivity(this, ScreenActivity.class);
			} else {
				state.getSyncHelper().continueSync(this);
			}
			state.getSyncManager().resultPending = false;
		} else {
			deckView.hideSync();
		}
	}

	private void onBottomBarAction(int actionIndex) {
		if (actionIndex == 1) {
			// Deck rows are in section 1 when there is a header and in section 0 otherwise. The
			// table is rebuilt once after all marked decks are removed.
			int pos = showHeaderRow ? 1 : 0;
			ArrayList rows = ((TableSection)deckList.getTableDef().getSections().get(pos)).getRows();
			Iterator iterator = rows.iterator();
			while (iterator.hasNext()) {
				TableRow row = (TableRow)iterator.next();
				if (row.isMarkedForDelete()) {
					deleteDeck((Deck)row.getTag());
				}
			}
			deckList.setTableDef(buildTableDef());
		} else if (actionIndex == 3) {
			openBackupRestore();
		}
	}

	private void openBackupRestore() {
		state.getRandom();
		if (state.backupDisabled) {
			return;
		}
		// Moves the backup prompt state from 0 to 1 when the database helper is logged out and the
		// app storage is logged in. The state never moves back here.
		if (!state.getDbHelper().isLoggedIn() && state.getAppStorage().isLoggedIn() && state.backupPromptState == 0) {
			state.backupPromptState = 1;
		}
		OptionGroup group = (OptionGroup)state.getTranslationMap().get("Backup / Restore");
		app.setExtraArgs(group, state.getRandom().getNavCallback());
		app.openActivity(this, ScreenActivity.class);
	}

	private void onSyncProgress(String msg, boolean start, boolean done, boolean reset) {
		// The refresh message is tested first, so it never changes the sync state. After that,
		// start, reset, progress and done are handled in that order.
		if (msg != null && msg.equals("Refresh Deck List")) {
			refreshDeckList();
		} else if (start) {
			syncInProgress = true;
			syncStartTime = 0;
			updateSyncBar();
			setStatusText(msg);
		} else if (reset) {
			syncInProgress = false;
			updateSyncBar();
			setStatusText(null);
		} else {
			if (!done) {
				setStatusText(msg);
			} else { 
				// A finished sync shows the error status first, then the last warning, and
				// otherwise plain "Sync finished".
				if (SyncLog.getSyncStatus() != null) {
					setStatusText(app.translate("Sync error") + ": " + SyncLog.getSyncStatus());
				} else if (SyncLog.getLastWarning() != null) {
					setStatusText(app.translate("Sync finished") + "\n" + SyncLog.getLastWarning());
				} else {
					setStatusText(app.translate("Sync finished"));
				}
				
				// hide the sync bar after 10 seconds unless another sync has started since
				if (parentFolder == null && (SyncLog.getSyncStatus() == null || (SyncLog.getSyncStatus().equals("Internet not available.") || SyncLog.getSyncStatus().equals("No Wi-Fi available."))) && SyncLog.getWarningText() == null) {
					final double startTime = app.nowSeconds();
					syncStartTime = startTime;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// After 10000 ms (10 s) a reset broadcast is sent only if
							// syncStartTime still equals this run's time. A newer start sets it to
							// 0 and a newer finish sets a new time, so older timers end silently.
							if (startTime == syncStartTime) {
								Intent intent = new Intent("SyncProgress");
								intent.putExtra("Msg", "");
								intent.putExtra("Start", false);
								intent.putExtra("Done", false);
								intent.putExtra("Reset", true);
								LocalBroadcastManager.getInstance(globalState.application).sendBroadcast(intent);								
							}
						}
					}, 10000);
				}
			}
		}
	}

	private void onSyncStateChanged() {
		// Cleared first so onStart does not apply the same change twice. Without a log or an
		// update the indicator shows done and nothing is left pending.
		state.getSyncManager().stateChanged = false;
		if (state.getSyncManager().showLog || state.getSyncManager().hasPackUpdate || state.getSyncManager().hasUpdate) {
			deckView.showSyncReady();
		} else {
			deckView.showSyncDone();
			state.getSyncManager().resultPending = false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Hides the swipe overlay so it does not stay in the wrong place after rotation.
		deckListView.hideOverlay();
	}

	private void openSyncMenu() {
		// By Java precedence this reads (package id match && isTocfl) || isChineseApp. For
		// example, a Chinese app always opens the Tocfl screen, and other builds fall through to
		// the cloud screen.
		if (app.getPackageId().equals("com.elrarix.flashcards") && state.isTocfl || state.isChineseApp) {
			if (state.isChineseApp || PinyinHelper.isDevSync()) {
				app.openActivityAnimatedWithArgs(this, TocflActivity.class, "MainLoggedIn");
				return;
			}
		}
		app.openActivityAnimatedWithArgs(this, Cloud2Activity.class, "MainLoggedIn");
	}
	
	/**
	 * Runs on the thread started in onStart, and posts all UI work to the main handler.
	 */
	private class SyncRunnable implements Runnable {
		public SyncRunnable() {
		}
		@Override
		public void run() {
			// When the request's path comes back null, it begins a request, runs the license check
			// on the main thread and blocks this thread in awaitResult until that finishes.
			if (app.getRequest("https://google.com").path == null) {
				state.beginRequest();

				app.getHandler().post(new Runnable() {
				@Override
				public void run() {
					new DeckImporter().checkLicense();
				}});

				state.awaitResult();
			}

			// Posted on both branches, so the loading dialog from onStart is dismissed after the
			// check.
			app.getHandler().post(new Runnable() {
			@Override
			public void run() {
				app.dismissDialog();
			}});
		}
	}
}
