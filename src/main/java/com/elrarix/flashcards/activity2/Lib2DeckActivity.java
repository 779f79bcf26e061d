/*
 * Shows a library deck's details and card list in a table and lets the user download it or
 * re-download it over an existing local copy. onCreate reads three extra arguments, builds a title
 * bar and an empty table, then calls loadDeckDetails. That method fetches and parses the deck
 * text, fills three sections, and starts a batch loader whose loadThumbnail calls put images into
 * rows of the third section. Row clicks reach onTableAction, which either picks a folder and
 * starts a download or, after confirmation, runs updateExistingDeck; its import result goes to
 * onLibraryDeckResult, which closes the screen on success.
 */
package com.elrarix.flashcards.activity2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.LinearLayout;

import app.deck.Card;
import app.deck.Deck;
import app.deck.DeckImporter;
import app.deck.GlobalOptions;

import app.library.LibraryManager;

import app.model.BatchLoader;
import app.model.DocumentInfo;
import app.model.SpellStore;

import app.util.App;

import callbacks.Callback;
import callbacks.DialogListener;
import callbacks.ImageLoader;
import callbacks.RowClickListener;
import callbacks.TabListener;

import app.settings.AppHelper;
import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import table.TableDef;
import table.TableRow;
import table.TableSection;

import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

public class Lib2DeckActivity extends BaseActivity {
	private final AppHelper utils = AppHelper.getInstance();
	private final AppSettings app = AppSettings.getInstance();
	private final static App dialogs = App.getInstance();
	private final static LibraryManager libraryLoader = LibraryManager.getInstance();
	private FooterView titleBar;
	private TableListView cardTable;
	private app.library.Deck deckInfo;
	private GlobalOptions deckOptions;
	private boolean deckExists, forceReload;

	/**
	 * Pairs a row position in the card section with the image URL to fetch for that row.
	 */
	private class ImageRequest {
		public int index;
		public String url;
		public ImageRequest(int index, String url) {
			this.index = index; this.url = url;
		}
	}

	private TableDef createTableDef() {
		return new TableDef();
	}
		
	/**
	 * Handles the import result map: a non-null "ErrorMsg" shows an alert and keeps the screen
	 * open, otherwise the deck is removed from the pending list and the activity finishes.
	 */
	private void onLibraryDeckResult(HashMap results) {
		String error = (String)results.get("ErrorMsg");
		if (error != null) {
			utils.showAlert("Download Error", error, 1, null);
			return;
		}
		LibraryManager.getInstance().removePendingDeck(deckInfo);
		finish();
	}
	
	/**
	 * Dispatches on the row key; the "Download TTS" row only stores its checked state in
	 * dueCheckDone.
	 */
	private void onTableAction(final TableRow row) {
		row.clearSelection();
		String selText = row.getKey();
		if (selText.equals("Download TTS")) {
			app.dueCheckDone = row.isChecked();
		}
		else if (selText.equals("Download")) {
			// Reset so that selectedFolder only holds a value set by the folder callback below.
			libraryLoader.selectedFolder = null;
			if (!deckExists)
			{
				libraryLoader.chooseFolderForGroup (libraryLoader.currentGroup, deckInfo, this, new App.FolderCallback() {
				    @Override
				    public void onResult(String folderName) {
				        libraryLoader.selectedFolder = folderName;
						app.getRandom().downloadLibrary(deckInfo);
					}
				});
			}
			else {
				DialogListener callback = new DialogListener() {
					@Override
					public void onDialogResult(String mesg, String title, int button) {
						// Only button 1 proceeds to the update; any other button leaves the deck
						// as it is.
						if (button == 1) updateExistingDeck();
					}
				};
				utils.showAlert("Re-download Library Deck?", "Your existing cards will be replaced." + '\n' +
					"(Card statistics will be maintained.) " + "||" + " Update Confirm", 2, callback);
			}
		}
	}
	
	private void onTitleAction(int selIndex) {
	}
	
	
	/**
	 * Returns null after setting a row image, or "error" when the data is empty, starts with
	 * markup or cannot be decoded; a non-null path from the fetch is returned as is.
	 */
	private String loadThumbnail(int batchIndex, Object item, String url2, String url) {
		ImageRequest imageReq = (ImageRequest)item;
		DocumentInfo docInfo = utils.getUrlNoCache(imageReq.url);
		String result = docInfo.path;
		if (result != null) return result;

		if (docInfo.data.length == 0) return "error";
		// data starting with '<' is markup, not an image
		if (docInfo.data[0] == '<') return "error";
	
		BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
		boundsOptions.inPurgeable = true;
		boundsOptions.inInputShareable = true;
		Bitmap downloadedBitmap = BitmapFactory.decodeByteArray(docInfo.data, 0, docInfo.data.length, boundsOptions);
		if (downloadedBitmap == null) return "error";

		Point orgSize = new Point (downloadedBitmap.getWidth(), downloadedBitmap.getHeight());
		Point newSize = utils.fitWithin (orgSize, new Point(100, 100));

		// Scales only when either side exceeds the fitted size, so images already within the
		// 100x100 box keep their bitmap.
		Bitmap resizedBitmap = orgSize.x > newSize.x || orgSize.y > newSize.y ? Bitmap.createScaledBitmap(downloadedBitmap, newSize.x, newSize.y, false) : downloadedBitmap;
		// Section 2 is the card section built in loadDeckDetails, and its rows were added in
		// deckSpells order, so the request index is the row position.
		TableSection section = (TableSection)cardTable.getTableDef().getSections().get(2);
		final TableRow row = (TableRow)section.getRows().get(imageReq.index);
		row.setImage(resizedBitmap);

		// The view refresh is posted through the shared handler rather than done directly inside
		// this loader callback.
		utils.getHandler().post(new Runnable() { @Override public void run() {
			cardTable.refreshRowView(row); } });
		return null;
	}
	
	private void loadDeckDetails() {
		utils.showLoadingDialog(this);
		
		libraryLoader.loadDeck(deckInfo.id, true, false, new LibraryManager.DeckResultCallback() {
		    @Override
		    public void onResult(String error, app.library.Deck libDeck) {
		        // Dismissed before the error check so the loading dialog closes on both paths.
		        utils.dismissDialog();
		        if (error != null) {
					utils.showAlert("Error", error, 1, null);
		        	return;
		        }
		    	
	        	ArrayList<SpellStore> deckSpells = new ArrayList();
	        	HashMap deckParams = new HashMap();
	        	// Fills deckSpells and deckParams; a non-null return is an error message, and the
	        	// empty table from onCreate stays in place.
	        	String err = DeckImporter.parseDeckText(libDeck.text, deckSpells, deckParams);
	        	if (err != null)
	        	{
	   				utils.showAlert("Error", err, 1, null);
		        	return;
	        	}
	        	
				TableDef tableDef = new TableDef();
				tableDef.setEditable(false);
				tableDef.setValueWidth(120);
	        	
				tableDef.addSection(null, null);
				tableDef.addRow(tableDef.getSections().size() - 1, 8, "Name", deckInfo.name, "", null, false, false, null);
					
				app.dueCheckDone = false;
				// The action caption reads "Download" for a new deck and "Update" when a local
				// copy exists.
				tableDef.addRow(tableDef.getSections().size() - 1, 3, "Download", null, !deckExists ? "Download" : "Update", null, false, true, null);

				tableDef.addSection("", null);
				tableDef.addRow(tableDef.getSections().size() - 1, 8, "Description", deckInfo.description, "", null, false, false, null);
				tableDef.addRow(tableDef.getSections().size() - 1, 7, "Card Count", "" + deckInfo.cardCount, "", null, false, false, null);
				tableDef.addRow(tableDef.getSections().size() - 1, 7, "Author", deckInfo.author, "", null, false, false, null);
				tableDef.addRow(tableDef.getSections().size() - 1, 7, "Updated", utils.formatDate(deckInfo.updatedDate, 1), "", null, false, false, null);
				tableDef.addRow(tableDef.getSections().size() - 1, 7, "Protected", libDeck.protect ? "Yes" : "No", "", null, false, false, null);
				// The download count row appears only when the user owns the deck.
				if (deckInfo.isOwner) tableDef.addRow(tableDef.getSections().size() - 1, 7, "Downloads", "" + deckInfo.downloadCount, "", null, false, false, null);
				// When fewer cards were parsed than the library reports, e.g. 20 of 150, the
				// caption reads "20 of 150 cards shown"; otherwise it is the count with "Card" for
				// 1 and "Cards" for any other number.
				String caption = deckInfo.cardCount > deckSpells.size() ? String.format(utils.translate("%d of %d cards shown"), deckSpells.size(), deckInfo.cardCount) :
					String.format(Locale.US, "%d %s", deckInfo.cardCount, deckInfo.cardCount == 1 ? utils.translate("Card") : utils.translate("Cards"));
				tableDef.addSection(caption, null);
				
				for (SpellStore spell : deckSpells)
				{
					// Joins texts 0 through the highest non-null of 4, 3 or 2 with tabs, falling
					// back to texts 0 and 1. For example, text 2 set and texts 3 and 4 null gives
					// three fields. Each field is stripped of markup and passed through
					// nonNullString.
					String caption2 = spell.getText(4) != null ? utils.nonNullString(Card.stripMarkup(spell.getText(0), null)) + "\t" +
							utils.nonNullString(Card.stripMarkup(spell.getText(1), null)) + "\t" + utils.nonNullString(Card.stripMarkup(spell.getText(2), null)) + "\t" +
							utils.nonNullString(Card.stripMarkup(spell.getText(3), null)) + "\t" + utils.nonNullString(Card.stripMarkup(spell.getText(4), null)) :
						spell.getText(3) != null ? utils.nonNullString(Card.stripMarkup(spell.getText(0), null)) + "\t" +
							utils.nonNullString(Card.stripMarkup(spell.getText(1), null)) + "\t" + utils.nonNullString(Card.stripMarkup(spell.getText(2), null)) + "\t" + 
							utils.nonNullString(Card.stripMarkup(spell.getText(3), null)) :
						spell.getText(2) != null ? utils.nonNullString(Card.stripMarkup(spell.getText(0), null)) + "\t" +
							utils.nonNullString(Card.stripMarkup(spell.getText(1), null)) + "\t" + utils.nonNullString(Card.stripMarkup(spell.getText(2), null)) :
						utils.nonNullString(Card.stripMarkup(spell.getText(0), null)) + "\t" + utils.nonNullString(Card.stripMarkup(spell.getText(1), null));
					
					tableDef.addRow(tableDef.getSections().size() - 1, 20, caption2, null, null, null, false, false, null);
				}
				cardTable.setTableDef(tableDef);
				
				// One request per card that has an image, preferring image URL 1 over 0; i keeps
				// the card's row position.
				ArrayList<ImageRequest> imageURLs = new ArrayList();
				for (int i = 0; i < deckSpells.size(); i++)
				{
					SpellStore spell = deckSpells.get(i);
					String url = spell.getImageUrl(1);
					if (url == null) url = spell.getImageUrl(0);
					if (url != null)
					{
						// A value starting with "|" and longer than 30 characters is turned into a
						// media-store URL from the 26 characters after the bar (substring 1 to
						// 27).
						if (url.startsWith("|") && url.length() > 30)
							url = "https://media-store.example/media/" + url.substring(1, 27);
						imageURLs.add(new ImageRequest(i, url));
					}
				}
				if (imageURLs.size() != 0)
				{
					BatchLoader imageLoader = new BatchLoader();
					// Each batch item is forwarded to loadThumbnail, which also receives the
					// loader's task id, title and subtitle.
					imageLoader.start2(0, imageURLs, null, null, 5, false, new ImageLoader() { @Override public String load(BatchLoader loader, Object item) {
						return loadThumbnail(loader.getTaskId(), item, loader.getTitle(), loader.getSubtitle()); } }, null);
				}
		    }
		});
	}
		
	/**
	 * Re-imports the library deck over its local copy; the first local deck whose rank equals the
	 * library id and whose depth limit is non-zero is taken as that copy.
	 */
	private void updateExistingDeck() {
		ArrayList<Deck> decks = Deck.filterCardList(app.getItems(), true, false, false);
		Deck exist = null;
		// find the local copy of this library deck
		for (Deck checkDeck : decks)
		{
			if (checkDeck.getRank() == deckInfo.id && checkDeck.getDepthLimit() != 0)
			{
				exist = checkDeck; break;
			}
		}
		// Without a matching local deck nothing is imported and only an alert is shown.
		if (exist == null) utils.showAlert(null, "No deck found to update.", 1, null);
		else {
			final Callback callback = new Callback() {
				@Override
				public void onResult(Object result, Object result2) {
					onLibraryDeckResult((HashMap)result); } };
		    
			HashMap params = new HashMap();
			params.put("SourceType", "Library");
			params.put("SourceID", "" + deckInfo.id);
			params.put("ExistingDeck", exist);
			// The import replaces the cards (Append false) while keeping existing files, and the
			// result goes to onLibraryDeckResult.
			params.put("KeepExistingFiles", true);
			params.put("Append", false);
			DeckImporter importer = new DeckImporter();
			importer.importDeckAsync(params, callback);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup and loading are skipped entirely when restartedAfterLowMemory is set.
		if (restartedAfterLowMemory) return;

		deckOptions = app.getDeckDatabase();
		// Extra arguments are read by position: 0 is the library deck, 1 whether it exists
		// locally, 2 the reload flag; the list is cleared once they are read.
		deckInfo = (app.library.Deck)utils.getExtraArgs().get(0);
		deckExists = (Boolean)utils.getExtraArgs().get(1);
		forceReload = (Boolean)utils.getExtraArgs().get(2);
		utils.getExtraArgs().clear();
		
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		String tabCaption = String.format(Locale.US, "%s %s", utils.translate("Library"), utils.translate("Deck"));
		titleBar = new FooterView(this, tabCaption, true, 11, 0, new TabListener() { @Override public void onAction(int selIndex) { onTitleAction(selIndex); } });
		mainLayout.addView(titleBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		setTitle(titleBar.getTitle());
		// Starts with an empty table definition that loadDeckDetails replaces once the deck text
		// is parsed.
		cardTable = new TableListView(this, createTableDef(), false, new RowClickListener() { @Override public void onRowClick(TableRow row, boolean isAlt) { onTableAction(row); } } );
		mainLayout.addView(cardTable, utils.createLinearParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1, 0, 0));

		initLayout(mainLayout);
		// Runs after initLayout so the table exists when the parsed rows and thumbnails arrive.
		loadDeckDetails();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
}
