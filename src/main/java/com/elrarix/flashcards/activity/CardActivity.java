/*
 * CardActivity shows one card's details as a table whose sections follow the ordered rowTypes list
 * chosen in onCreate, and a row click is routed by section to another screen: ScreenActivity (fed
 * option items or groups from the shared translation map), the category, picture or sound screens,
 * or feedback. ScreenActivity calls back through actionHandler into getValueText, getChoices,
 * setValue, validateValue and onActionClicked, so edits made there land on the card here.
 * currentSide (1-based) is set before side, picture or lookup screens open and is read later when
 * images are saved or lookups start, while statIndex picks the stage whose statistics are shown.
 * Dictionary lookup, translate-all and TTS download run on plain threads and post their results
 * back through appHelper's handler. The table is rebuilt after images or audio change and on
 * restart.
 */
package com.elrarix.flashcards.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.elrarix.flashcards.R;
import com.elrarix.flashcards.activity2.CardPictureActivity;
import com.elrarix.flashcards.activity2.CardSoundActivity;
import com.elrarix.flashcards.activity2.ImageWebActivity2;
import com.elrarix.flashcards.features.feedback.FeedbackActivity;
import com.elrarix.flashcards.features.tts.TtsManager;
import com.elrarix.flashcards.features.wordlist.WordListStore;

import callbacks.ActionHandler;
import callbacks.DialogListener;
import callbacks.RowClickListener;
import callbacks.TabListener;
import app.deck.Card;
import app.deck.Deck;
import app.dictionary.PinyinHelper;
import app.model.ClipboardHolder;
import app.model.DictionaryEntry;
import app.model.DocumentInfo;
import app.model.ItemEntry;
import app.settings.AppHelper;
import app.settings.AppSettings;
import table.OptionGroup;
import table.OptionItem;
import table.TableDef;
import table.TableRow;
import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CardActivity extends BaseActivity {
	private AppHelper appHelper;
	private AppSettings appSettings;
	/**
	 * The card being shown, taken from the first extra argument in onCreate.
	 */
	private Card card;
	/**
	 * The card's own deck, which may differ from baseDeck; lookup codes, languages, pictures and
	 * sounds are read from it.
	 */
	private Deck deck;
	/**
	 * The deck passed in by the caller; its options decide study mode, status choices, known mode
	 * and the statistics shown.
	 */
	private Deck baseDeck;
    private boolean showCloseButton;
    private FooterView footer;
    /**
     * Lower bound for the number of sides buildTableDef shows, from deck.getMaxNewLevel().
     */
    private int minCount;
    private TableListView table;
    /**
     * 1-based side that the next lookup, image save or picture search applies to.
     */
    private int currentSide;
    /**
     * 0-based stage whose values the Statistics group reports through getValueText.
     */
    private int statIndex;
    /**
     * Parallel lists filled lazily by getLanguageNames and getLanguageCodes; the same index links
     * a name to its code.
     */
    ArrayList languageNames;
    ArrayList languageCodes;
    /**
     * When true, text, picture, sound and category rows are added as not editable, and the Delete
     * and wrong-answer sections are left out.
     */
    private boolean readOnly;
	/**
	 * Section kinds in display order; buildTableDef adds exactly one section per entry in this
	 * order, so a row's section index is also its index here.
	 */
	private ArrayList rowTypes;
	/**
	 * Keys for the extra rows added to the Notes section, in order.
	 */
	private ArrayList extraKeys;
    /**
     * DictionaryEntry results of the last definition lookup; written on the lookup thread, read by
     * the Definitions screen and applySelectedDefinitions, and its indexes match the Definition
     * items' tags.
     */
    ArrayList definitions;
	private ActionHandler actionHandler;
	/**
	 * The ScreenActivity that started the current lookup; translated or selected text is appended
	 * to it.
	 */
	ScreenActivity definitionScreen;
    /**
     * Both flags start from the DefinHidePOS and DefinHideSentence prefs (0 means include) and
     * shape the text that applySelectedDefinitions builds.
     */
    boolean includePos;
    boolean includeSentence;
    /**
     * Handles a tap on the main table; the row type comes from the section index, and the row
     * index picks the side, category, stage or answer within that section.
     */
    private void onTableRowClicked(TableRow row) {
		int sect = row.getSectionIndex();
		int row2 = row.getRowIndex();
		// This works because each rowTypes entry yields one section in the same order (see
		// buildTableDef).
		String type = (String)rowTypes.get(sect);
		if (type == "Text") {
            // The Send Feedback row can sit in the Text section, so it is checked before the row
            // is treated as a side.
            if (row.getKey() != null && row.getKey().equals("Send Feedback")) {
                appHelper.openActivityAnimatedWithArgs(this, FeedbackActivity.class, "Top", card, null);
                return;
            }
			// currentSide is stored so that a later Side button in ScreenActivity
			// (onActionClicked) looks up the side being edited.
			currentSide = row2 + 1;
			String sideText = getSideText(row2);
			OptionGroup group = (OptionGroup)appSettings.getTranslationMap().get("Card Detail Items");
			OptionItem item = group.findItem("Side " + currentSide);
			// The side editor gets a button only when a lookup is set for this side; e.g. row 1
			// with lookup code 1 gives extra "Translate: <text of side 1>".
			item.setSubType(sideText == null ? null : "Button");
			item.setExtra(sideText);
			appHelper.setExtraArgs(item, 0, null, null, actionHandler);
			appHelper.openActivity(this, ScreenActivity.class);
		} else if (type == "Category") {
			// The category screen receives the card and a 1-based category number.
			appHelper.setExtraArgs(1, null, card, row2 + 1);
			appHelper.openActivity(this, CategoryActivity.class);
		} else if (type == "Status") {
			// The row tag names what was tapped: "Status N", "Statistics", "Flag" or "Known", as
			// set in buildTableDef.
			String tag = (String)row.getTag();
			if (tag.startsWith("Status ")) {
				OptionGroup group = (OptionGroup)appSettings.getTranslationMap().get("Card Detail Items");
				OptionItem item = group.findItem(tag);
				appHelper.setExtraArgs(item, 0, null, null, actionHandler);
				appHelper.openActivity(this, ScreenActivity.class);
			} else if (tag.equals("Statistics")) {
				// Stage count is the highest stage with a non-zero ease; e.g. ease 0 at stages 4
				// and 3 but non-zero at 2 gives 2 stages, and 1 is the minimum since stage 1 is
				// not checked.
				int stages = 4;
				if (card.getEaseAt(3) == 0) {
					stages = 3;
					if (card.getEaseAt(2) == 0) {
						stages = 2;
						if (card.getEaseAt(1) == 0) {
							stages = 1;
						}
					}
				}
				// With one stage the Statistics group opens directly for stage 0; otherwise a
				// selector lists "Statistics 1".."Statistics N" buttons that onActionClicked
				// handles.
				OptionGroup group = (OptionGroup)appSettings.getTranslationMap().get(stages == 1 ? "Statistics" : "Statistic Select");
				if (stages == 1) {
					statIndex = 0;
					group.setTitle(row.getKey());
					double dueTime = 0;
					// A due time exists only in base deck mode 3 once the stage has reps and an
					// ease; Due Now is enabled only while dueTime stays 0.
					if (baseDeck.getOptions().getMode() == 3 && card.getRepsAt(statIndex) != 0 && card.getEaseAt(statIndex) != 0) {
						dueTime = card.getDueTime(statIndex);
					}
					if (group.findItem("Due Now") != null) {
						group.findItem("Due Now").setEnabled(dueTime == 0);
					}
				} else {
					group.setSection(0);
					for (int i = 0; i < stages; i++) {
						group.a(0, "Statistics " + (i + 1), appHelper.translate("Statistics") + " " + (i + 1), "Button L w Arrow", null);
					}
				}
	            appHelper.setExtraArgs(group, actionHandler);
	            appHelper.openActivity(this, ScreenActivity.class);
			} else if (tag.equals("Flag")) {
				// Checkbox rows write their new checked state straight to the card.
				card.setSuspended(row.isChecked());
			} else if (tag.equals("Known")) {
				card.setFlagAt(row.isChecked(), 0);
			}
		} else if (type == "Picture") {
			// A side with no picture offers the add-picture dialog, unless priority2 is set on the
			// deck, which gets an alert instead; an existing picture opens the viewer for that
			// side.
			if (card.getMediaFile(row2) == null) {
                if (deck.getPriority2() != 0) {
                    appHelper.showAlert(null, "You can't set pictures for decks that use the \"Media Deck\" setting.", 1, null);
                } else {
                    showPictureOptions(row2);
                }
			} else {
				appHelper.setExtraArgs(card, row2);
				appHelper.openActivity(this, CardPictureActivity.class);
			}
		} else if (type == "Sound") {
			// The TTS download runs off the UI thread; taskRunning stays true until
			// DownloadTtsTask's posted callback clears it.
			if (row.getKey().equals("Download TTS")) {
				appHelper.showLoadingDialog(this);
				appSettings.taskRunning = true;
				new Thread(new DownloadTtsTask()).start();
			} else {
				appHelper.setExtraArgs(card, row2);
				appHelper.openActivity(this, CardSoundActivity.class);
			}
		} else if (type == "Notes") {
            // Notes rows are tagged with the matching Card Detail Items key (Notes, Extra Info,
            // Extra Info 2), so the tag picks the editor.
            if (!row.getKey().equals("Send Feedback")) {
                OptionGroup group = (OptionGroup)appSettings.getTranslationMap().get("Card Detail Items");
                OptionItem item = group.findItem((String)row.getTag());
                appHelper.setExtraArgs(item, 0, null, null, actionHandler);
                appHelper.openActivity(this, ScreenActivity.class);
            } else {
                // The feedback screen reads the card from cacheEntry; the comment is cleared so an
                // earlier draft does not carry over.
                appSettings.cacheEntry = card;
                appSettings.feedbackComment = null;
                OptionGroup group = (OptionGroup)appSettings.getTranslationMap().get("Send Feedback");
                appHelper.setExtraArgs(group, appSettings.getDataStore());
                appHelper.openActivity(this, ScreenActivity.class);
            }
        } else if (type == "Multiple Choice Wrong Answers") {
			OptionGroup group = (OptionGroup)appSettings.getTranslationMap().get("Card Detail Items");
			// Row N of this section edits the "Answer N+1" item.
			OptionItem item = group.findItem("Answer " + (row2 + 1));
			appHelper.setExtraArgs(item, 0, null, null, actionHandler);
			appHelper.openActivity(this, ScreenActivity.class);
		} else if (type == "Lookup") {
			// Lookup items are rebuilt on every open so they follow the deck's current lookup
			// codes and languages.
			buildLookupItems();
            OptionGroup group = (OptionGroup)appSettings.getTranslationMap().get("Translate / Define");
            appHelper.setExtraArgs(group, actionHandler);
            appHelper.openActivity(this, ScreenActivity.class);
		} else if (type == "Quick List") {
			// The word list is saved on every toggle; saving clears the lists' dirty flags, so the
			// save is not repeated.
			if (row.isChecked()) {
				deck.getOrCreateWordListSync().addCard(card);
			} else {
				deck.getOrCreateWordListSync().removeCard(card);
			}
			deck.getOrCreateWordListSync().saveLists(false);
			if (row.isChecked()) {
				// The loaded flag is set only when a card is added, not when one is removed.
				WordListStore.listsLoaded = true;
			}
		} else if (type == "Delete Card") {
			// Deletion happens only if the alert returns button 1; the deck is reset, counts
			// refreshed, marked fresh, and this screen closes.
			DialogListener listener = new DialogListener() {
				@Override
				public void onDialogResult(String name, String value, int buttonId) {
					if (buttonId == 1) {
						deck.resetState();
						deck.removeCard(card, false);
						deck.refreshCounts(false, false);
						deck.fresh = true;
						finish();
					}
				}
			};
			appHelper.showAlert(null, "Delete Card?", 2, listener);
		}
	}
	/**
	 * Turns a stored lookup code into its choice text: 1-5 translate from that text and 6-10
	 * define text code-5; e.g. 7 gives "Define Text 2", and 0 or any other value gives "None".
	 */
	private String getLookupCode(int code) {
		if (code >= 1 && code <= 5) {
			return "Translate Text " + code;
		} else if (code >= 6 && code <= 10) {
			return "Define Text " + (code - 5);
		} else {
			return "None";
		}
	}
	/**
	 * Inverse of getLookupCode, using the last character as the text number; e.g. "Define Text 2"
	 * gives 2+5 = 7, while "None" or null gives 0.
	 */
	private int parseLookupCode(String text) {
		if (text == null) return 0;
		int num = appHelper.parseIntSafe(text.substring(text.length() - 1));
		if (text.startsWith("Translate Text ")) {
			return num;
		} else if (text.startsWith("Define Text ")) {
			return num + 5;
		} else {
			return 0;
		}
	}
	/**
	 * Runs on the UI thread after DictionaryLookupTask; an error wins, translated text (success)
	 * is appended to the calling screen, and definitions open a selection screen.
	 */
	private void showDefinitions(boolean success, String definPlain, String error) {
		appHelper.dismissDialog();
		appSettings.taskRunning = false;
	    if (error != null) {
			appHelper.showAlert(null, error, 1, null);
	    } else if (success) {
			definitionScreen.appendText(definPlain, true);
		} else {
			// One Definition item per entry is added, tagged with its index so getValueText and
			// setValue can find the entry; the label reads "pos headword<TAB>example".
			OptionGroup group = (OptionGroup)appSettings.getTranslationMap().get("Definitions");
			group.setSection(0);
			int index = 0;
			for (DictionaryEntry entry : (ArrayList<DictionaryEntry>)definitions) {
				group.b(0, "Definition", String.format(Locale.US, "%s %s\t%s", entry.partOfSpeech, entry.headword == null ? "" : entry.headword, entry.example == null ? "" : entry.example), "Definition", null, 0, null, null, null, false, 0, index);
				index++;
			}
			appHelper.setExtraArgs(group, actionHandler);
			appHelper.openActivityAnimated(definitionScreen, ScreenActivity.class);
		}
	}
	/**
	 * Builds the lookup caption for a 0-based side; lookup codes exist for sides 0-4 only, so
	 * later sides and code 0 return null.
	 */
	private String getSideText(int side) {
		if (side >= 5) return null;
		int lookupCode = deck.getOptions().getLookupCodes()[side];
		if (lookupCode == 0) return null;
		// Maps the code to the source field: e.g. code 3 gives field 2 (translate from text 3),
		// and code 8 gives field 2 (define text 3).
		int fieldIndex = lookupCode - (lookupCode <= 5 ? 1 : 6);
		String fieldText = card.getRenderedFieldAt(fieldIndex);
		if (fieldText == null) return null;
		return String.format(Locale.US, "%s: %s", appHelper.translate(lookupCode <= 5 ? "Translate" : "Define"), fieldText);
	}
	/**
	 * Joins every selected definition, separated by a blank line, and appends the result to the
	 * screen that ran the lookup.
	 */
	private void applySelectedDefinitions() {
		String defin = "";
		for (DictionaryEntry entry : (ArrayList<DictionaryEntry>)definitions) {
			if (entry.selected) {
				String line = entry.partOfSpeech;
				if (includePos) {
					if (entry.headword != null && entry.headword.length() != 0) line = line + " " + entry.headword;
				}
				if (includeSentence) {
					if (entry.example != null && entry.example.length() != 0) {
						// The example sentence is wrapped in the app's gray color markup after the
						// part of speech and optional headword.
						line = String.format(Locale.US, "%s <color gray>%s</color>", line, entry.example);
					}
				}
				defin = String.format(Locale.US, "%s%s%s", defin, defin.length() == 0 ? "" : "\n\n", line);
			}
		}
		definitionScreen.appendText(defin, false);
	}
	/**
	 * Handles the add-picture dialog: section 0 picks an image source and closes the dialog,
	 * section 1 cycles the maximum picture size.
	 */
	private void onPictureOptionClicked(TableRow row) {
		Dialog dialog = row.getTableDef().getDialog();
		int section = row.getSectionIndex();
		int index = row.getRowIndex();
		if (section == 0) {
			if (row.getKey().equals("Camera")) {
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes to a fixed temp file that onActivityResult reads for request
				// code 1.
				String tempPath = appSettings.getBasePath() + "Temp/Camera.jpg";
				Uri tempUri = null;
				if (appSettings.getSdkVersion() >= 24) {
					appHelper.saveBytesToFile(new byte[0], tempPath);
					File file = new File(tempPath);
					tempUri = FileProvider.getUriForFile(this, appHelper.getPackageId() + ".provider", file);
				} else {
					tempUri = Uri.fromFile(new File(tempPath));
				}
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
				startActivityForResult(cameraIntent, 1);
			} else if (row.getKey().equals("Library")) {
				// The library result returns as request code 2 and is read through the content
				// resolver in onActivityResult.
				Intent pictureIntent = new Intent(Intent.ACTION_PICK);
				pictureIntent.setType("image/*");
				startActivityForResult(pictureIntent, 2);
			} else if (row.getKey().equals("Clipboard")) {
				// The clipboard image is loaded and scaled down to fit maxSize, saved to the
				// current side, and the clipboard path is cleared so the option goes away.
				int maxSize = getPictureMaxSize();
				Bitmap bitmap = appHelper.loadFileBitmap(ClipboardHolder.imagePath, maxSize, maxSize);
				Point size = appHelper.fitWithin(new Point(bitmap.getWidth(), bitmap.getHeight()), new Point(maxSize, maxSize));
				if (bitmap.getWidth() > size.x || bitmap.getHeight() > size.y) {
					bitmap = Bitmap.createScaledBitmap(bitmap, size.x, size.y, false);
				}
				card.saveImage(bitmap, currentSide - 1);
				ClipboardHolder.imagePath = null;
				table.setTableDef(buildTableDef());
			} else if (row.getKey().equals("Online Search")) {
				int maxSize = getPictureMaxSize();
				String searchText = null;
				// searchSide is 1-based and 0 means no search text, so search text comes from
				// field searchSide-1.
				if (card.getDeck().getOptions().getSearchSide() != 0) {
					searchText = card.getRenderedFieldAt(card.getDeck().getOptions().getSearchSide() - 1);
				}
				boolean quickSearch = appHelper.getPrefInt("WebImageQuickSearch") != 0;
				appHelper.setExtraArgs(searchText, quickSearch, maxSize, card, currentSide - 1);
				appHelper.openActivity(this, ImageWebActivity2.class);
			}
			dialog.dismiss();
		} else {
			// cycle through the available maximum picture sizes
			int maxSize = getPictureMaxSize();
			// Size cycles 800 -> 1024 -> 1600 -> 2400 -> 800; any value not in the chain, such as
			// 500, also goes to 800.
			int newSize = 800;
            if (maxSize == 800) {
                newSize = 1024;
            } else if (maxSize == 1024) {
                newSize = 1600;
            } else if (maxSize == 1600) {
                newSize = 2400;
            }
            appHelper.putIntSave("PicSelectMaxSize", newSize);
			// The new size is shown in the row label, and the dialog's table (id 1 from
			// showPictureOptions) is told its rows changed.
			row.setValue(appHelper.translate("Max size") + ": " + newSize);
			((TableListView)dialog.findViewById(1)).notifyRowsChanged();
		}
	}
	/**
	 * Starts a translate or define lookup for currentSide, which the side editor or the Lookup
	 * Text in Edit value set earlier.
	 */
	private void startTranslateLookup(ScreenActivity activity) {
        int i = currentSide - 1;
        int lookupCode = deck.getOptions().getLookupCodes()[i];
        // The source text is the field the code points at, and its language is the source; the
        // target language belongs to the side being edited, and definitions need neither.
        int fieldIndex = lookupCode - (lookupCode <= 5 ? 1 : 6);
        String source = deck.getOptions().getLanguages()[fieldIndex];
        String target = deck.getOptions().getLanguages()[i];
    	boolean translate = lookupCode <= 5;
		String error = null;
		if (lookupCode == 0) {
			error = "No lookup defined.";
		} else if (translate) {
			if (source == null) {
				error = "No source language defined.";
			} else if (target == null) {
				error = "No target language defined.";
			}
		}
		if (error != null) {
			appHelper.showAlert(null, error, 1, null);
		} else {
			// The lookup thread later reports through showDefinitions, which appends to or opens
			// screens from this activity.
			definitionScreen = activity;
			appHelper.showLoadingDialog(activity);
			appSettings.taskRunning = true;
			new Thread(new DictionaryLookupTask(fieldIndex, source, target, translate)).start();
		}
	}
	/**
	 * Per side 0-4, the source field index for a translate code, or -1; e.g. codes {0,1,0,0,0}
	 * give {-1,0,-1,-1,-1}, so text 2 is translated from text 1.
	 */
	int translateSlots[] = new int[5];
	/**
	 * Fills translateSlots from the deck's lookup codes and checks every translate pair has both
	 * languages before starting TranslateAllTask; the first missing language stops the check.
	 */
	private void startTranslateAll(ScreenActivity activity) {
		for (int i = 0; i < 5; i++) {
			int code = deck.getOptions().getLookupCodes()[i];
			if (code >= 1 && code <= 5) {
				translateSlots[i] = code - 1;
			} else {
				translateSlots[i] = -1;
			}
		}
		String error = null;
		for (int i = 0; i < 5; i++) {
			if (translateSlots[i] == -1) continue;
			String source = deck.getOptions().getLanguages()[translateSlots[i]];
			String target = deck.getOptions().getLanguages()[i];
			if (source == null) {
				error = "No source language defined.";
			} else if (target == null) {
				error = "No target language defined.";
			}
			if (error != null) break;
		}
		if (error != null) {
			appHelper.showAlert(null, error, 1, null);
		} else {
			appHelper.updateProgressDialog(activity, "Translating...", 0);
			new Thread(new TranslateAllTask()).start();
		}
	}
	/**
	 * Shows the add-picture dialog for a 0-based side; currentSide is set first so the chosen
	 * image is saved to that side.
	 */
	private void showPictureOptions(int index) {
		currentSide = index + 1;
		PackageManager pc = getPackageManager();
		boolean cameraFound = pc.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		TableDef tableDef = new TableDef();
		tableDef.addSection(null, null);
		// Clipboard appears only when an image path is held, and Camera only when the device
		// reports a camera feature.
		if (ClipboardHolder.imagePath != null) tableDef.addRow(0, 3, "Clipboard", null, "", null, false, true, null);
		if (cameraFound) tableDef.addRow(0, 3, "Camera", null, "", null, false, true, null);
		tableDef.addRow(0, 3, "Library", null, "", null, false, true, null);
		tableDef.addRow(0, 3, "Online Search", null, "", null, false, true, null);
		tableDef.addSection("", null);
		tableDef.addRow(1, 3, appHelper.translate("Max size") + ": " + getPictureMaxSize(), null, null, null, false, true, null);
		TableListView picturesTable = new TableListView(this, tableDef, false,
			new RowClickListener() {
				@Override
				public void onRowClick(TableRow row, boolean longPress) {
					onPictureOptionClicked(row);
				}
			});
		// The id lets onPictureOptionClicked find this table in the dialog again to refresh the
		// size row.
		picturesTable.setId(1);
		appHelper.showTableDialog("Add Picture", picturesTable, true);
	}
	/**
	 * Registers the option groups this screen uses in the shared translation map, once; all are
	 * added in this one call, so the presence of "Statistics" means the others exist too.
	 */
	private void ensureOptionGroups() {
		HashMap groups = appSettings.getTranslationMap();
		if (groups.containsKey("Statistics")) return;
		// selector
		OptionGroup group = new OptionGroup("Statistic Select", "Statistics", null, null, null);
		groups.put(group.f(), group);
		group.d(null, null);
		// statistics
		group = new OptionGroup("Statistics", null, null, "Help: Statistics", null);
		groups.put(group.f(), group);
		group.d(null, null);
		group.a(0, "Review Count", null, "Value 1 No Edit", null);
		group.a(0, "Correct Count", null, "Value 1 No Edit", null);
		// Statistic rows depend on spaced repetition and altGoalMode at the time the groups are
		// first built; a later change is not picked up while the groups stay in the map.
		if (!appSettings.getDeckDatabase().isSpacedRepetition()) {
			group.a(0, "Last Reviewed", "Last Review", "Value 1 No Edit", null);
		}
		group.d(!appSettings.altGoalMode ? "Goal / Leitner" : "", null);
		group.a(1, "Streak", "Streak | Card Detail", "Value 1 No Edit", null);
		group.a(1, "Show Counter", "Rounds Until Shown", "Value 1 No Edit", null);
		if (appSettings.getDeckDatabase().isSpacedRepetition() && !appSettings.altGoalMode) {
			group.d("Spaced Repetition", null);
			group.a(2, "Current Interval", null, "Value 1 No Edit", null);
			group.a(2, "Last Reviewed", "Last Review", "Value 1 No Edit", null);
			group.a(2, "Due", "Due | Date", "Value 1 No Edit", null);
			group.a(2, "Due Now", null, "Button", null);
		}
		// Card detail
		group = new OptionGroup("Card Detail Items", null, null, null, null);
		groups.put(group.f(), group);
		group.d(null, null);
		group.a(0, "Side 1", null, null, "Edit");
		group.a(0, "Side 2", null, null, "Edit");
		group.a(0, "Side 3", null, null, "Edit");
		group.a(0, "Side 4", null, null, "Edit");
		group.a(0, "Side 5", null, null, "Edit");
		group.a(0, "Side 6", null, null, "Edit");
		group.a(0, "Side 7", null, null, "Edit");
		group.a(0, "Side 8", null, null, "Edit");
		group.a(0, "Side 9", null, null, "Edit");
		group.a(0, "Status 1", "Status", null, "List");
		group.a(0, "Status 2", null, null, "List");
		group.a(0, "Status 3", null, null, "List");
		group.a(0, "Status 4", null, null, "List");
		group.c(0, "Notes", null, null, "Edit", null, "Notes");
		group.c(0, "Extra Info", null, null, "Edit", null, "Extra Info");
		group.c(0, "Extra Info 2", null, null, "Edit", null, "Extra Info 2");
		group.a(0, "Answer 1", null, null, "Edit");
		group.a(0, "Answer 2", null, null, "Edit");
		group.a(0, "Answer 3", null, null, "Edit");
		group.a(0, "Answer 4", null, null, "Edit");
		// Dictionary lookup
		group = new OptionGroup("Translate / Define", null, "Help: Translate / Define", "Modal Done", null);
		groups.put(group.f(), group);
		// Dictionary definitions
		group = new OptionGroup("Definitions", null, "Cancel", "Modal Done", null);
		groups.put(group.f(), group);
		group.d("Select Definitions", null);
		group.d("", "Definitions by WordNet. Princeton University.");
		group.a(1, "Include Part of Speech", null, "Bool", null);
		group.a(1, "Include Example Sentence", null, "Bool", null);
	}

	/**
	 * Returns the text between each <tag> and its closing tag, e.g. "a<li>x</li><li>y</li>" gives
	 * [x, y]; returns null for null content, no opening tag, or any piece without a closing tag.
	 */
	private ArrayList extractTaggedValues(String content, String tag) {
		if (content == null) return null;
		String[] parts = content.split(String.format(Locale.US, "<%s>", tag));
		if (parts.length == 1) return null;
		ArrayList values = new ArrayList();
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i];
			int pos = part.indexOf(String.format(Locale.US, "</%s>", tag));
			if (pos == -1) return null;
			String value = part.substring(0, pos);
			values.add(value);
		}
		return values;
	}
	/**
	 * Worker that fetches a translation or WordNet page for one field and posts the outcome to
	 * showDefinitions on the UI thread.
	 */
	private class DictionaryLookupTask implements Runnable {
		int lookupIndex;
		String sourceLang;
		String targetLang;
		boolean useTranslateApi;
		public DictionaryLookupTask(int lookupIndex, String sourceLang, String targetLang, boolean useTranslateApi) {
			this.lookupIndex = lookupIndex;
			this.sourceLang = sourceLang;
			this.targetLang = targetLang;
			this.useTranslateApi = useTranslateApi;
		}
		@Override
		public void run() {
			String search = appHelper.urlEncodeUtf8(card.getRenderedFieldAt(lookupIndex));
			// The translate request's key comes from appSettings.getKey(3); the define request is
			// a plain WordNet search page fetch.
			String url = useTranslateApi ? String.format(Locale.US, "https://www.googleapis.com/language/translate/v2?q=%s&source=%s&target=%s&format=text&key=%s", search, sourceLang, targetLang, appSettings.getKey(3)) :
										String.format(Locale.US, "http://wordnetweb.princeton.edu/perl/webwn?s=%s", search);
			DocumentInfo docInfo = appHelper.getRequest(url);
			// success marks the translate path (text to append), not the outcome; showDefinitions
			// checks the error first.
			final boolean success = useTranslateApi;
			String error = null;
			String defin = "";
			// The code treats count as the HTTP status, title as the response body and a non-null
			// path as a failed request.
			if (docInfo.count == 403 && docInfo.title != null && docInfo.title.contains("Daily Limit Exceeded")) {
				error = "Daily limit exceeded (all users).\nPlease try again tomorrow.\nSorry for the inconvenience.";
			} else if (docInfo.path != null) {
				error = "An unknown error occurred.  Are you connected to the internet?";
			} else if (useTranslateApi) {
				JSONParser parser = new JSONParser();
				HashMap map = null;
				try {
					// A body that does not parse leaves map null, reported as an invalid response.
					map = (HashMap)parser.parse(docInfo.title);
				} catch (ParseException pe) {
				}
				if (map == null) {
					error = "Invalid response.";
				} else {
					HashMap map2 = (HashMap)map.get("error");
					HashMap map3 = (HashMap)map.get("data");
					if (map2 != null) {
						error = appHelper.toStringValue(map2.get("message"));
					} else {
						// Several translations are joined with newlines in response order.
						for (HashMap translation : (ArrayList<HashMap>)map3.get("translations")) {
							defin = String.format(Locale.US, "%s%s%s", defin, defin.length() == 0 ? "" : "\n", appHelper.toStringValue(translation.get("translatedText")));
						}
					}
				}
			} else {
				// The shared definitions list is cleared here, on the worker thread, before new
				// results are added.
				if (definitions == null) definitions = new ArrayList();
				definitions.clear();
				if (docInfo.title.contains("Your search did not return any results.")) {
					error = "Word not found in dictionary.";
				} else {
					ArrayList parts = extractTaggedValues(docInfo.title, "li");
					if (parts == null) {
						error = "Unknown dictionary format.";
					} else {
						for (String part : (ArrayList<String>)parts) {
							DictionaryEntry entry = parseDictionaryEntry(part);
							if (entry != null) {
								definitions.add(entry);
							} else {
								// An unparsable list item still adds a placeholder entry, so entry
								// indexes stay in line with the li items.
								entry = new DictionaryEntry("Error reading dictionary item.", "", "");
								definitions.add(entry);
							}
						}
					}
				}
			}
			final String error2 = error;
			final String defin2 = defin;
			appHelper.getHandler().post(new Runnable() {
				@Override
				public void run() {
					showDefinitions(success, defin2, error2);
				}
			});
		}
	}
	/**
	 * Number of fields filled by TranslateAllTask; read by the progress updates and the final
	 * alert.
	 */
	int translatedCount;
	/**
	 * Worker that translates every empty target field across the deck using translateSlots, then
	 * posts onTranslateAllFinished.
	 */
	private class TranslateAllTask implements Runnable {
		@Override
		public void run() {
			// First pass counts the empty target fields, giving the progress denominator.
			int count = 0;
			for (Card card : (ArrayList<Card>)deck.getCardList2()) {
				for (int i = 0; i < 5; i++) {
					if (translateSlots[i] == -1) continue;
					if (card.getRenderedFieldAt(i) == null) count++;
				}
			}
			final int count2 = count;
			translatedCount = 0;
			String error = null;
			for (Card card : (ArrayList<Card>)deck.getCardList2()) {
				for (int i = 0; i < 5; i++) {
					if (translateSlots[i] == -1) continue;
					if (card.getRenderedFieldAt(i) != null) continue;
					// After the first error the remaining fields are skipped, but the loops run to
					// the end.
					if (error != null) continue;
					appHelper.getHandler().post(new Runnable() {
						@Override
						public void run() {
							// Progress is posted before each request; e.g. 3 of 12 done shows 25.
							appHelper.setProgressValue(translatedCount * 100 / count2);
						}
					});
					int sourceIndex = translateSlots[i];
					String source = deck.getOptions().getLanguages()[sourceIndex];
					String target = deck.getOptions().getLanguages()[i];
					String search = appHelper.urlEncodeUtf8(card.getRenderedFieldAt(sourceIndex));
					String url = String.format(Locale.US, "https://www.googleapis.com/language/translate/v2?q=%s&source=%s&target=%s&format=text&key=%s", search, source, target, appSettings.getKey(3));
					DocumentInfo docInfo = appHelper.getRequest(url);
					if (docInfo.count == 403 && docInfo.title != null && docInfo.title.contains("Daily Limit Exceeded")) {
						error = "Daily limit exceeded (all users).\nPlease try again tomorrow.\nSorry for the inconvenience.";
					} else if (docInfo.path != null) {
						error = "An unknown error occurred.  Are you connected to the internet?";
					} else {
						JSONParser parser = new JSONParser();
						HashMap map = null;
						try {
							map = (HashMap)parser.parse(docInfo.title);
						} catch (ParseException pe) {
						}
						if (map == null) {
							error = "Invalid response.";
						} else {
							HashMap map2 = (HashMap)map.get("error");
							HashMap map3 = (HashMap)map.get("data");
							if (map2 != null) {
								error = appHelper.toStringValue(map2.get("message"));
							} else {
								String defin = "";
								for (HashMap translation : (ArrayList<HashMap>)map3.get("translations")) {
									defin = String.format(Locale.US, "%s%s%s", defin, defin.length() == 0 ? "" : "\n", appHelper.toStringValue(translation.get("translatedText")));
								}
								// The field is updated on the worker thread right after each
								// successful response.
								card.updateField(defin, i);
								translatedCount++;
							}
						}
					}
				}
			}
			final String error2 = error;
			appHelper.getHandler().post(new Runnable() {
				@Override
				public void run() {
					onTranslateAllFinished(error2);
				}
			});
		}
	}
	/**
	 * On error only the alert shows and saveAll is not called here; on success everything is
	 * saved, the deck is marked fresh and the count is reported.
	 */
	private void onTranslateAllFinished(String error) {
		appHelper.dismissProgress();
		if (error != null) {
			appHelper.showAlert(null, error, 1, null);
		} else {
			appSettings.saveAll();
			deck.fresh = true;
			appHelper.showAlert(null, String.format(Locale.US, "%s\n%s: %d", appHelper.translate("Done."), appHelper.translate("Translated"), translatedCount), 1, null);
		}
	}
	/**
	 * Creates missing TTS audio for the card off the UI thread; rank 0 in the result means failure
	 * and key holds its message, otherwise the table is rebuilt to show the new sounds.
	 */
	private class DownloadTtsTask implements Runnable {
		@Override
		public void run() {
			final ItemEntry result = TtsManager.convertMissingAudio(deck, card, false);
			appHelper.getHandler().post(new Runnable() {
				@Override
				public void run() {
					appHelper.dismissDialog();
					appSettings.taskRunning = false;
					if (result.rank == 0) {
						appHelper.showAlert(null, result.key == null ? "Error" : result.key, 1, null);
					} else {
						table.setTableDef(buildTableDef());
					}
				}
			});
		}
	}
	/**
	 * Rebuilds the Translate / Define group from the deck's current lookup codes: a Lookup Code
	 * row per text, Language rows where needed, and a Translate All button.
	 */
	private void buildLookupItems() {
        OptionGroup group = (OptionGroup)appSettings.getTranslationMap().get("Translate / Define");
		group.clear();
		int i;
		boolean lookupTranslate[] = new boolean[5];
		for (i = 0; i < 5; i++) lookupTranslate[i] = false;
		boolean lookupDefine[] = new boolean[5];
		for (i = 0; i < 5; i++) lookupDefine[i] = false;
		boolean langFound = false;
		for (i = 0; i < 5; i++) {
			int code = deck.getOptions().getLookupCodes()[i];
			if (code >= 1 && code <= 5) {
				// A translate code marks both the target side and its source field as needing a
				// language, and marks the target for the missing-text check; e.g. side 2 with code
				// 1 marks texts 1 and 2.
				lookupTranslate[i] = lookupDefine[i] = true;
				lookupTranslate[code - 1] = true;
				langFound = true;
			}
		}
		group.d(null, String.format(Locale.US, "%s\n%s\n%s", appHelper.translate("Translations require languages set below."), appHelper.translate("Definitions are English only."), appHelper.translate("Lookup performed in text edit screen or below.")));
		int end = group.getItems().size() - 1;
		for (i = 0; i < 5; i++) {
			// Each Lookup Code item is tagged with its 0-based side, read back by getChoices,
			// getValueText and setValue.
			group.b(end, "Lookup Code", "Text " + (i + 1), "Value 1", "List", 0, null, null, null, false, 0, i);
		}
		if (langFound) {
			group.d("Language", null);
			end = group.getItems().size() - 1;
			for (i = 0; i < 5; i++) {
				if (lookupTranslate[i]) group.b(end, "Language", "Text " + (i + 1), "Value 1", "List", 0, null, null, null, false, 0, i);
			}
			boolean missing = false;
			// Scans baseDeck for any card whose translate target is still empty; the scan stops at
			// the first one.
			for (Card card : (ArrayList<Card>)baseDeck.getCardList2()) {
				for (i = 0; i < 5; i++) {
					if (lookupDefine[i]) {
						if (card.getRenderedFieldAt(i) == null) {
							missing = true;
							break;
						}
					}
				}
				if (missing) break;
			}
			// enabled holds when the card's deck is baseDeck and some target text is missing; its
			// negation is passed when the Translate All item is added.
			boolean enabled = card.getDeck() == baseDeck && missing;
			group.d("", null);
			group.b(group.getItems().size() - 1, "Translate All", "Translate All Missing Text", "Button", null, 0, null, null, null, !enabled, 0, null);
		}
	}
	/**
	 * Builds the main table: one section per rowTypes entry, in order, with counts of sides,
	 * categories and stages taken from the card's content.
	 */
	private TableDef buildTableDef() {
		int side, maxSide, lastSide, maxLastSide, status;
		TableDef tableDef = new TableDef();
		tableDef.setShowHeader(false);
		// At least 3 sides show; 4 if field or media at index 2 exists, 5 if any exists at index 3
		// or 4, then raised to minCount.
		side = 3;
		maxSide = 5;
		if (card.getRenderedFieldAt(4) != null || card.getMediaFile(4) != null || card.getMediaName(4) != null
				|| card.getRenderedFieldAt(3) != null || card.getMediaFile(3) != null || card.getMediaName(3) != null) {
			side = 5;
		} else if (card.getRenderedFieldAt(2) != null || card.getMediaFile(2) != null || card.getMediaName(2) != null) {
			side = 4;
		}
		if (side < minCount) side = minCount;
		// Read-only cards drop the last side if it is empty; e.g. text only on sides 1-2 gives 3,
		// then 2.
		if (readOnly && side <= maxSide) {
			if (card.getRenderedFieldAt(side - 1) == null && card.getMediaFile(side - 1) == null && card.getMediaName(side - 1) == null) side--;
		}
		// Category count comes from the highest tag set on the card, is raised to the deck's
		// highest used level, and read-only cards drop the last one if the card lacks it.
		maxLastSide = lastSide = 1;
		if (card.hasTags(3) || card.hasTags(2)) {
			lastSide = 4;
		} else if (card.hasTags(1)) {
			lastSide = 3;
		} else if (card.hasTags(0)) {
			lastSide = 2;
		}
		if (deck.getCardsOfLevel(3).size() != 0) {
			maxLastSide = 4;
		} else if (deck.getCardsOfLevel(2).size() != 0) {
			maxLastSide = 3;
		} else if (deck.getCardsOfLevel(1).size() != 0) {
			maxLastSide = 2;
		} else if (deck.getCardsOfLevel(0).size() != 0) {
			maxLastSide = 1;
		} else {
			maxLastSide = 0;
		}
		if (lastSide < maxLastSide) lastSide = maxLastSide;
		if (readOnly && !card.hasTags(lastSide - 1)) lastSide--;
		// Status rows run to the highest stage with a non-zero ease (as in onTableRowClicked);
		// altGoalMode always shows one.
		status = 1;
		if (card.getEaseAt(3) != 0) {
			status = 4;
		} else if (card.getEaseAt(2) != 0) {
			status = 3;
		} else if (card.getEaseAt(1) != 0) {
			status = 2;
		}
		if (appSettings.altGoalMode) status = 1;
		for (Object obj : rowTypes) {
			String rowType = (String)obj;
			if (rowType == "Name") {
				tableDef.addSection(null, null);
				tableDef.addRow(tableDef.getSections().size() - 1, 7, "Source Deck", deck.getDisplayName(), "", null, false, false, null);
			} else if (rowType == "Text") {
				// Text sides extend to 6-9 when the card has text in fields 5-8, the highest
				// winning; partner builds then cap the count.
				int textSides = side;
				if (card.getRenderedFieldAt(8) != null) textSides = 9;
				else if (card.getRenderedFieldAt(7) != null) textSides = 8;
				else if (card.getRenderedFieldAt(6) != null) textSides = 7;
				else if (card.getRenderedFieldAt(5) != null) textSides = 6;
				if (appSettings.partnerBuild && textSides > 5) {
					if (appHelper.getPackageId().contains("idiom")) {
						textSides = 5;
					} else {
						textSides = 4;
					}
				}
				if (appSettings.partnerBuild && appHelper.getPackageId().contains("advvocab")) {
					if (textSides > 3) textSides = 3;
				}
				String title = String.format(Locale.US, "%s 1-%d", appHelper.translate("Text"), textSides);
				if (appSettings.altGoalMode) title = "MSA, Variation, English";
				if (deck.isOpen) {
					title = "";
				}
				if (deck.isAutoPlay()) {
					title = appHelper.translate("This deck is protected");
				}
				tableDef.addSection(title, null);
				for (int i = 0; i < textSides; i++) {
					String separator = null;
					if (appSettings.altGoalMode && i < 2 && !appHelper.nonNullString(card.getDeck().getDescription()).equals("Intro")) separator = "Arabic"; 
					String text = card.getFieldText(i);
					// The deck's target side (1-based) shows the next card's text instead of its
					// own, except in a root deck.
					if (card.getDeck().getOptions().getTargetSide() == i + 1 && !deck.isRootDeck) {
						text = card.getNextCardText();
					}
					// Root decks show tone numbers converted for texts 2 and 5.
					if (deck.isRootDeck) {
						if (i == 1) {
							text = PinyinHelper.convertToneNumbers(text);
						} else if (i == 4) {
							text = PinyinHelper.convertToneNumbers(text);
						}
					}
					tableDef.addRow(tableDef.getSections().size() - 1, 1, text, null, null, null, !readOnly, !readOnly, separator);
				}
				if (card.getDeck().getOptions().getFeedbackEmail() != null) {
					tableDef.addRow(-1, 3, "Send Feedback", null, "", null, false, true, null);
				}
			} else if (rowType == "Category") {
				String title = "";
				tableDef.addSection(title, null);
				for (int i = 0; i < lastSide; i++) {
					// Semicolon-separated entries are shown with commas.
					tableDef.addRow(tableDef.getSections().size() - 1, 7, String.format(Locale.US, "Category %d", i + 1), card.getEntriesText(i).replace(";", ","), "", null, !readOnly, !readOnly, null);
				}
			} else if (rowType == "Status") {
				String title = "";
				tableDef.addSection(title, null);
				// Known mode shows Known and Flag checkboxes only; otherwise a row per stage, then
				// Statistics and Flag, with tags matching onTableRowClicked.
				if (!baseDeck.getOptions().isKnownMode()) {
					for (int i = 0; i < status; i++) {
						// With more than one stage each title is "Status N", prefixed by "* " on
						// the deck's current status index when auto status is off and the deck is
						// not marked.
						title = status == 1 ? appHelper.translate("Status") : String.format(Locale.US, "%s%s %d", !baseDeck.getOptions().isAutoStatus() && !baseDeck.isMarked() && baseDeck.getOptions().getCurrentStatusIndex() == i ? "* " : "", appHelper.translate("Status"), i + 1);
						// The Card Detail Items group must exist here, which is why onCreate calls
						// ensureOptionGroups before building the table.
						OptionItem item = ((OptionGroup)appSettings.getTranslationMap().get("Card Detail Items")).findItem(String.format(Locale.US, "Status %d", i + 1));
						tableDef.addRow(tableDef.getSections().size() - 1, 7, title, getValueText(item), null, "", true, true, "Status " + (i + 1));
					}
					tableDef.addRow(tableDef.getSections().size() - 1, 0, "Statistics", null, "", null, true, true, "Statistics");
					tableDef.addOption(tableDef.getSections().size() - 1, 13, "Flag", "", card.isSuspended(), "Flag");
				} else {
					tableDef.addOption(tableDef.getSections().size() - 1, 13, "Known", "", card.isFlaggedAt(0), "Known");
					tableDef.addOption(tableDef.getSections().size() - 1, 13, "Flag", "", card.isSuspended(), "Flag");
				}
			} else if (rowType == "Multiple Choice Wrong Answers") {
				String title = appHelper.translate("Multiple Choice Wrong Answers");
				tableDef.addSection(title, null);
				for (int i = 0; i < 4; i++) {
					tableDef.addRow(tableDef.getSections().size() - 1, 7, String.format(Locale.US, "Answer %d", i + 1), card.getRawFieldAt(i), "", null, true, true, null);
				}
			} else if (rowType == "Picture") {
				tableDef.addSection("", null);
				for (int i = 0; i < side; i++) {
					Bitmap image = card.loadBitmap(i, appHelper.scaleDp(100), appHelper.scaleDp(100));
					if (image == null) {
						tableDef.addRow(tableDef.getSections().size() - 1, 7, deck.getPictureAt(i), null, "", null, !readOnly, !readOnly, null);
					} else {
						// 23x30 bitmaps stand for a missing file, 48 high ones for a video
						if (image.getWidth() == 23 && image.getHeight() == 30) {
							tableDef.addRow(tableDef.getSections().size() - 1, 9, deck.getPictureAt(i), null, "", null, R.drawable.general_sound_missing, !readOnly, false, false, true, false, false, null);
						} else if (image.getHeight() == 48) {
							tableDef.addRow(tableDef.getSections().size() - 1, 9, deck.getPictureAt(i), null, "", null, R.drawable.general_video_icon, !readOnly, false, false, true, false, false, null);
						} else {
							// Real pictures are shown as thumbnails fitted within 140 by 140.
							Point size = appHelper.fitWithin(new Point(image.getWidth(), image.getHeight()), new Point(140, 140));
							Bitmap bitmap = Bitmap.createScaledBitmap(image, size.x, size.y, false);
							tableDef.addRow(tableDef.getSections().size() - 1, 10, deck.getPictureAt(i), null, "", null, !readOnly, !readOnly, bitmap);
						}
					}
				}
			} else if (rowType == "Sound") {
				String title = "";
				tableDef.addSection(title, null);
				for (int i = 0; i < side; i++) {
					String uri = card.getMediaUri(i, false);
					// A sound row shows the missing-sound icon when its URI points at a file that
					// does not exist.
					boolean exists = uri != null && appHelper.fileExists(uri);
					if (uri == null) {
						tableDef.addRow(tableDef.getSections().size() - 1, 7, deck.getSoundPath(i), null, "", null, !readOnly, !readOnly, null);
					} else {
						tableDef.addRow(tableDef.getSections().size() - 1, 9, deck.getSoundPath(i), null, "", null, exists ? R.drawable.general_sound : R.drawable.general_sound_missing, !readOnly, false, false, true, false, false, null);
					}
				}
				// At most one Download TTS row is added, once any of the first five voice types is
				// in 1..98; the loop breaks after it.
				for (int i = 0; i < 5; i++) {
					int soundCode = deck.getOptions().getVoiceTypes()[i];
					if (soundCode > 0 && soundCode < 99) {
						boolean missing = false;
						String path = card.getDeck().getDeckPrefix(false);
						for (int j = 0; j < 5; j++) {
							int soundCode2 = deck.getOptions().getVoiceTypes()[j];
							String fileName = card.getMediaName(j);
							boolean hasSound = soundCode2 > 0 && soundCode2 < 99;
							boolean isDefault = fileName != null && fileName.startsWith("tts_");
							boolean exists = isDefault && appHelper.fileExists(path + fileName);
							// The row is enabled only when some side with a voice type and text
							// has no sound, or a tts_ file that is not on disk.
							if (hasSound && (fileName == null || isDefault && !exists)) {
								if (card.getRenderedFieldAt(j) != null) missing = true;
							}
						}
						TableRow downloadRow = tableDef.addRow(tableDef.getSections().size() - 1, 3, "Download TTS", null, "Download TTS | Command", null, false, true, null);
						if (!missing) {
							downloadRow.setEnabled(false);
						}
						break;
					}
				}
			} else if (rowType == "Notes") {
				String title = "";
				tableDef.addSection(title, null);
				tableDef.addRow(tableDef.getSections().size() - 1, 7, "Notes", card.getMediaText(), "", null, true, true, "Notes");
				// Extra rows follow extraKeys order from onCreate; only Extra Info is editable,
				// and only when not read-only.
				for (Object obj2 : extraKeys) {
					String extraKey = (String)obj2;
					if (extraKey == "ExtraInfo1") {
						tableDef.addRow(tableDef.getSections().size() - 1, 7, "Extra Info", card.getFrontText(), "", null, !readOnly, !readOnly, "Extra Info");
					} else if (extraKey == "ExtraInfo2") {
						tableDef.addRow(tableDef.getSections().size() - 1, 7, appSettings.getDeckDatabase().getExtraInfoLabel(), card.getBackText(), "", null, false, false, "Extra Info 2");
					} else if (extraKey == "ID") {
						tableDef.addRow(tableDef.getSections().size() - 1, 7, "ID", "" + card.getCardId(), "", null, false, false, null);
					} else if (extraKey == "SendFeedback") {
						tableDef.addRow(-1, 3, "Send Feedback", null, "", null, true, true, null);
					}
				}
			} else if (rowType == "Lookup") {
				tableDef.addSection("", " ");
				tableDef.addRow(tableDef.getSections().size() - 1, 3, "Translate / Define", null, "", null, false, true, null);
			} else if (rowType == "Quick List") {
				// The checkbox starts from whether the deck's word list already holds this card.
				final boolean enabled = deck.getOrCreateWordListSync().containsCard(card);
				tableDef.addSection("", null);
				tableDef.addOption(tableDef.getSections().size() - 1, 13, "Quick List", "", enabled, null);
			} else if (rowType == "Delete Card") {
				tableDef.addSection("", " ");
				tableDef.addRow(-1, 3, "Delete Card", null, "", null, false, true, null);
			}
		}
		return tableDef;
	}

	
	/**
	 * Returns no deck summary for any item; reached through actionHandler.getDeckValue.
	 */
	public String getSummaryText(OptionItem item, Deck deck, Deck baseDeck) {
		return null;
	}
	/**
	 * Supplies list choices for ScreenActivity: status values depend on base deck mode, and lookup
	 * codes leave out the side's own text; e.g. side index 1 gets None, Translate Text 1,3,4,5 and
	 * Define Text 1,3,4,5.
	 */
	public ArrayList getChoices(OptionItem item) {
		String key = item.getKey();
		if (key.startsWith("Status ")) {
			if (baseDeck.getOptions().getMode() != 3) {
				return appHelper.toArrayList("Active", "Exclude");
			} else {
				return appHelper.toArrayList("Pending", "New", "Active", "Exclude");
			}
		} else if (key.equals("Lookup Code")) {
			int index = (Integer)item.getTag();
			ArrayList list = new ArrayList();
			list.add("None");
			for (int i = 0; i < 5; i++) {
				if (i != index) list.add("Translate Text " + (i + 1));
			}
			for (int i = 0; i < 5; i++) {
				if (i != index) list.add("Define Text " + (i + 1));
			}
			return list;
		} else if (key.equals("Language")) {
			return getLanguageNames();
		} else {
			return null;
		}
	}
	/**
	 * No hint text for any item; reached through actionHandler.getAllDecksValue.
	 */
	public String getHintText(OptionItem item) {
		return null;
	}
	/**
	 * Current value of an option item for ScreenActivity, read from the card, the deck options or
	 * this screen's fields.
	 */
	public String getValueText(OptionItem item) {
		String key = item.getKey();
		if (key.equals("Side 1")) {
			return card.getRenderedFieldAt(0);
		} else if (key.equals("Side 2")) {
			return card.getRenderedFieldAt(1);
		} else if (key.equals("Side 3")) {
			return card.getRenderedFieldAt(2);
		} else if (key.equals("Side 4")) {
			return card.getRenderedFieldAt(3);
		} else if (key.equals("Side 5")) {
			return card.getRenderedFieldAt(4);
		} else if (key.equals("Side 6")) {
			return card.getRenderedFieldAt(5);
		} else if (key.equals("Side 7")) {
			return card.getRenderedFieldAt(6);
		} else if (key.equals("Side 8")) {
			return card.getRenderedFieldAt(7);
		} else if (key.equals("Side 9")) {
			return card.getRenderedFieldAt(8);
		} else if (key.equals("Notes")) {
			return card.getMediaText();
		} else if (key.equals("Extra Info")) {
			return card.getFrontText();
		} else if (key.equals("Extra Info 2")) {
			return card.getBackText();
		} else if (key.equals("Answer 1")) {
			// Answer items read raw fields 0-3, not the rendered side text.
			return card.getRawFieldAt(0);
		} else if (key.equals("Answer 2")) {
			return card.getRawFieldAt(1);
		} else if (key.equals("Answer 3")) {
			return card.getRawFieldAt(2);
		} else if (key.equals("Answer 4")) {
			return card.getRawFieldAt(3);
		} else if (key.startsWith("Status ")) {
			// The stage comes from the key's last digit, e.g. "Status 3" gives index 2; mode 3
			// reports four states from flag and stage, other modes only Exclude or Active.
			int statusIndex = appHelper.parseIntSafe(key.substring(key.length() - 1)) - 1;
			if (baseDeck.getOptions().getMode() != 3) {
				return card.isFlaggedAt(statusIndex) ? "Exclude" : "Active";
			} else if (card.isFlaggedAt(statusIndex)) {
				return "Exclude";
			} else if (card.getStageAt(statusIndex) == 0) {
				return "Pending";
			} else if (card.getStageAt(statusIndex) == 1) {
				return "New";
			} else {
				return "Active";
			}
		} else if (key.equals("Review Count")) {
			return String.format(Locale.US, "%d", card.getReviewFlag(statIndex));
		} else if (key.equals("Correct Count")) {
			// Percentage is rounded to nearest; e.g. 7 correct of 9 reviews gives 77.8 + 0.5,
			// shown as "7 (78%)", and 0 reviews gives 0%.
			return String.format(Locale.US, "%d (%d%%)", card.getCorrectAt(statIndex), card.getReviewFlag(statIndex) == 0 ? 0 : (int)(((float)card.getCorrectAt(statIndex) / (float)card.getReviewFlag(statIndex)) * 100.0 + 0.5));
		} else if (key.equals("Streak")) {
			return String.format(Locale.US, "%d", card.getStatusAt(statIndex));
		} else if (key.equals("Show Counter")) {
			// Stored -2 is shown as 1 and -1 as 0; other levels are shown as stored.
			return String.format(Locale.US, "%d", (card.getFieldLevel(statIndex) == -2) ? 1 : (card.getFieldLevel(statIndex) == -1) ? 0 : card.getFieldLevel(statIndex));
		} else if (key.equals("Current Interval")) {
			if (card.getRepsAt(statIndex) == 0) return "";
			return Card.formatInterval(card.getRepsAt(statIndex), false);
		} else if (key.equals("Last Reviewed")) {
			if (card.getEaseAt(statIndex) == 0) return "";
			return appHelper.formatSeconds(card.getEaseAt(statIndex), 0);
		} else if (key.equals("Due")) {
			if (card.getRepsAt(statIndex) != 0 && card.getEaseAt(statIndex) != 0) {
				return appHelper.formatSeconds(card.getDueTime(statIndex), 0);
			}
			return "";
		} else if (key.equals("Lookup Code")) {
			int index = (Integer)item.getTag();
			return getLookupCode(deck.getOptions().getLookupCodes()[index]);
		} else if (key.equals("Language")) {
			int index = (Integer)item.getTag();
			return languageNameForCode(deck.getOptions().getLanguages()[index]);
		} else if (key.equals("Lookup Text in Edit")) {
			int index = (Integer)item.getTag();
			// Reading this value also sets currentSide, so a Side button pressed next looks up the
			// same side.
			currentSide = index + 1;
			return getSideText(index);
		} else if (key.equals("Definition")) {
			int index = (Integer)item.getTag();
			// Bounds are checked because the Definition items may outlive a newer, shorter lookup
			// result.
			if (definitions.size() > index && ((DictionaryEntry)definitions.get(index)).selected) {
				return "YES";
			} else {
				return "NO";
			}
		} else if (key.equals("Include Part of Speech")) {
			return includePos ? "YES" : "NO";
		} else if (key.equals("Include Example Sentence")) {
			return includeSentence ? "YES" : "NO";
		} else {
			return null;
		}
	}
	/**
	 * Writes an edited value from ScreenActivity back to the card, the deck options or this
	 * screen's flags.
	 */
	public void setValue(OptionItem item, String value, ScreenActivity activity) {
		String key = item.getKey();
		// In a root deck a card with ordinal 0 is added to the deck before its first side edit;
		// the length check limits this to "Side 1".."Side 9".
		if (deck.isRootDeck && key.startsWith("Side ") && key.length() == 6 && card.getCardOrdinal() == 0) {
			deck.resetState();
			deck.addCard(card, false);
			deck.refreshCounts(false, true);
		}
		if (key.equals("Side 1")) {
			card.updateField(value, 0);
		} else if (key.equals("Side 2")) {
			card.updateField(value, 1);
		} else if (key.equals("Side 3")) {
			card.updateField(value, 2);
		} else if (key.equals("Side 4")) {
			card.updateField(value, 3);
		} else if (key.equals("Side 5")) {
			card.updateField(value, 4);
		} else if (key.equals("Side 6")) {
			card.updateField(value, 5);
		} else if (key.equals("Side 7")) {
			card.updateField(value, 6);
		} else if (key.equals("Side 8")) {
			card.updateField(value, 7);
		} else if (key.equals("Side 9")) {
			card.updateField(value, 8);
		} else if (key.equals("Notes")) {
			card.setDisplayText(value);
		} else if (key.equals("Extra Info")) {
			card.setFrontText(value);
		} else if (key.equals("Extra Info 2")) {
			card.setBackText(value);
		} else if (key.equals("Answer 1")) {
			card.setFieldTag(value, 0);
		} else if (key.equals("Answer 2")) {
			card.setFieldTag(value, 1);
		} else if (key.equals("Answer 3")) {
			card.setFieldTag(value, 2);
		} else if (key.equals("Answer 4")) {
			card.setFieldTag(value, 3);
		} else if (key.startsWith("Status ")) {
			int statusIndex = appHelper.parseIntSafe(key.substring(key.length() - 1)) - 1;
			// Mode 3 sets flag and rank together (Pending 0, New 1, Active 2); other modes keep
			// only the Exclude flag.
			if (baseDeck.getOptions().getMode() != 3) {
				card.setFlagAt(value.equals("Exclude"), statusIndex);
			} else if (value.equals("Exclude")) {
				card.setFlagAt(true, statusIndex);
			} else {
				card.setFlagAt(false, statusIndex);
				card.setRankAt(value.equals("Pending") ? 0 : value.equals("New") ? 1 : 2, statusIndex);
			}
			// altGoalMode copies the flag between the first two stages: index 0 copies to 1, any
			// other copies to 0.
			if (appSettings.altGoalMode) {
				card.setFlagAt(card.isFlaggedAt(statusIndex), statusIndex == 0 ? 1 : 0);
			}
		} else if (key.equals("Lookup Code")) {
			int index = (Integer)item.getTag();
			int code = parseLookupCode(value);
			deck.getOptions().setLookupCode(index, code);
			// Rebuilding makes Language rows and the Translate All button follow the new code.
			buildLookupItems();
		} else if (key.equals("Language")) {
			int index = (Integer)item.getTag();
			// An unknown name stores null; "None" stores the empty code.
			String lang = languageCodeForName(value);
			deck.getOptions().setLanguage(index, lang);
		} else if (key.equals("Definition")) {
			int index = (Integer)item.getTag();
			if (definitions.size() > index) {
				((DictionaryEntry)definitions.get(index)).selected = value.equals("YES");
			}
		} else if (key.equals("Include Part of Speech")) {
			includePos = value.equals("YES");
			// The prefs store the inverse (1 means hide), matching how onCreate reads them.
			appHelper.putIntSave("DefinHidePOS", includePos ? 0 : 1);
		} else if (key.equals("Include Example Sentence")) {
			includeSentence = value.equals("YES");
			appHelper.putIntSave("DefinHideSentence", includeSentence ? 0 : 1);
		}
	}
	/**
	 * Returns a message when a lite mode is on, import is enabled and the deck has more than 6
	 * cards; null otherwise.
	 */
	public String validateValue(OptionItem item, String value) {
		if (appSettings.cloudSyncEnabled && appSettings.importEnabled) {
			if (deck.getCardList2().size() > 6) {
				return "Lite version: cannot edit default decks.\n(You can delete them.)";
			}
		}
		if (appSettings.customLite && appSettings.importEnabled) {
			if (deck.getCardList2().size() > 6) {
				return "Lite version: cannot edit default decks.\nYou can create a new deck and add up to 6 cards.";
			}
		}
		return null;
	}
	/**
	 * Nothing to do on change; edits are applied in setValue.
	 */
	public void onValueChanged(OptionItem item, String value, Deck deck, Deck baseDeck, boolean finished) {
	}
	/**
	 * Handles buttons pressed in ScreenActivity screens opened from here.
	 */
	public void onActionClicked(OptionItem item, ScreenActivity activity) {
		String key = item.getKey();
		if (key.startsWith("Statistics ")) {
	        OptionGroup group = (OptionGroup)appSettings.getTranslationMap().get("Statistics");
			// The stage comes from the key's last digit, e.g. "Statistics 3" sets statIndex 2,
			// before the Statistics group is opened.
			statIndex = appHelper.parseIntSafe(key.substring(key.length() - 1)) - 1;
			group.setTitle(item.getLabel());
			double dueTime = 0;
			if (baseDeck.getOptions().getMode() == 3 && card.getRepsAt(statIndex) != 0 && card.getEaseAt(statIndex) != 0) {
				dueTime = card.getDueTime(statIndex);
			}
			if (group.findItem("Due Now") != null) {
				group.findItem("Due Now").setEnabled(dueTime == 0);
			}
            appHelper.setExtraArgs(group, actionHandler);
            appHelper.openActivity(activity, ScreenActivity.class);
		} else if (key.equals("Due Now")) {
			// Sets the stage's last review to now, then reloads the screen so the Due values are
			// read again.
			card.setLastReviewAt(appHelper.nowSeconds(), statIndex);
			activity.reload();
		} else if (key.startsWith("Side ")) {
			// Side buttons exist only when getSideText found a lookup, so currentSide was already
			// set.
			startTranslateLookup(activity);
		} else if (key.equals("Translate All")) {
			startTranslateAll(activity);
		} else if (key.equals("Define Modal Done")) {
			applySelectedDefinitions();
		}
	}
	/**
	 * Maps a stored language code to its display name: null gives "None", a code not in the list
	 * gives "Unknown", e.g. "fr" gives "French".
	 */
	private String languageNameForCode(String code) {
		if (code == null) return "None";
		int index = getLanguageCodes().indexOf(code);
		if (index == -1) return "Unknown";
		return (String)getLanguageNames().get(index);
	}
	/**
	 * Maps a display name back to its code, null when the name is not in the list.
	 */
	private String languageCodeForName(String name) {
		if (name == null) return null;
		int index = getLanguageNames().indexOf(name);
		if (index == -1) return null;
		return (String)getLanguageCodes().get(index);
	}
	private ArrayList getLanguageNames() {
		if (languageNames == null) {
			languageNames = appHelper.toArrayList("None", "English", "Arabic", "Catalan", "Chinese, Simplified", "Chinese, Traditional", "Czech", "Danish", "Dutch", "Filipino", "Finnish", "French", "German", "Greek", "Hebrew", "Hungarian", "Indonesian", "Italian", "Japanese", "Korean", "Latin", "Norwegian", "Polish", "Portuguese", "Russian", "Spanish", "Swedish", "Thai", "Turkish", "Ukrainian", "Vietnamese", "Yiddish");
		}
		return languageNames;
	}
	private ArrayList getLanguageCodes() {
		if (languageCodes == null) {
			languageCodes = appHelper.toArrayList("", "en", "ar", "ca", "zh-CN", "zh-TW", "cs", "da", "nl", "tl", "fi", "fr", "de", "el", "iw", "hu", "id", "it", "ja", "ko", "la", "no", "pl", "pt", "ru", "es", "sv", "th", "tr", "uk", "vi", "yi");
		}
		return languageCodes;
	}
	/**
	 * A stored size in 200..2400 is used; anything else, such as an unset pref, falls back to 800
	 * on small screens and 1024 otherwise.
	 */
	private int getPictureMaxSize() {
		int maxSize = appHelper.getPrefInt("PicSelectMaxSize");
		if (maxSize >= 200 && maxSize <= 2400) return maxSize;
		return appHelper.isSmallScreen() ? 800 : 1024;
	}
	/**
	 * Pulls part of speech, the parenthesised headword and the italic example out of one WordNet
	 * list item, walking the markers in order; any missing marker gives null.
	 */
	private DictionaryEntry parseDictionaryEntry(String str) {
		int pos = str.indexOf("<a class=\"pos\"> ");
		if (pos == -1) return null;
		// 16 is the length of the part-of-speech marker including its trailing space, so str
		// starts at the part of speech.
		str = str.substring(pos + 16);
		pos = str.indexOf(" ");
		if (pos == -1) return null;
		String pos2 = str.substring(0, pos);
		str = str.substring(pos);
		pos = str.indexOf("(");
		if (pos == -1) return null;
		str = str.substring(pos + 1);
		pos = str.indexOf(") <i>");
		if (pos == -1) return null;
		String headword = str.substring(0, pos);
		// 5 skips the ") <i>" marker, leaving the example sentence up to "</i>".
		str = str.substring(pos + 5);
		pos = str.indexOf("</i>");
		if (pos == -1) return null;
		String sentence = str.substring(0, pos);
		return new DictionaryEntry(headword, pos2, sentence);
	}

	/**
	 * Receives the camera (1) or library (2) image, rotates it upright, scales it to the max size
	 * and saves it to the current side.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Bitmap bitmap = null;
			int rotation = -1;
			int maxSize = getPictureMaxSize();
			if (requestCode == 1) {
				String tempPath = appSettings.getBasePath() + "Temp/Camera.jpg";
				// An unreadable EXIF block leaves the orientation normal, so no rotation is
				// applied.
				int orientation = 1;
				try {
					ExifInterface exif = new ExifInterface(tempPath);
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				} catch (Exception e) {
				}
				rotation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 :
					orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 :
					orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
				bitmap = appHelper.loadFileBitmap(tempPath, maxSize, maxSize);
				// The temp file is deleted once loaded; the bitmap no longer needs it.
				appHelper.deleteFile(tempPath);
				if (bitmap != null && (rotation == 90 || rotation == 180 || rotation== 270)) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
			} else {
				Uri imageUri = data.getData();
				if (imageUri != null) {
					bitmap = appHelper.loadUriBitmap(getContentResolver(), imageUri, maxSize, maxSize);
				}
				// Library images take rotation from the MediaStore orientation column; without a
				// cursor or row it stays -1 and no rotation is applied.
				String[] columns = { MediaStore.Images.Media.ORIENTATION };
				Cursor cursor = imageUri == null ? null : getContentResolver().query(imageUri, columns, null, null, null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) rotation = cursor.getInt(0);
					} finally {
						cursor.close();
					}
				}
				if (bitmap != null && (rotation == 90 || rotation == 180 || rotation== 270)) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
			}
			if (bitmap != null) {
				// Scaling happens after rotation so the fit uses the upright width and height.
				Point size = appHelper.fitWithin(new Point(bitmap.getWidth(), bitmap.getHeight()), new Point(maxSize, maxSize));
				if (bitmap.getWidth() > size.x || bitmap.getHeight() > size.y) {
					bitmap = Bitmap.createScaledBitmap(bitmap, size.x, size.y, false);
				}
				card.saveImage(bitmap, currentSide - 1);
				table.setTableDef(buildTableDef());
			}
		}
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class sets this flag when restoring after the process was killed; setup is
        // skipped then.
        if (restartedAfterLowMemory) return;
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		// init
		appHelper = AppHelper.getInstance();
		appSettings = AppSettings.getInstance();
		// The caller passes card, base deck and a from-list flag as extra args; they are cleared
		// right after so later screens do not see them.
		card = (Card)appHelper.getExtraArgs().get(0);
		baseDeck = (Deck)appHelper.getExtraArgs().get(1);
		boolean fromList = (Boolean)appHelper.getExtraArgs().get(2);
		appHelper.getExtraArgs().clear();
		deck = card.getDeck();
		minCount = deck.getMaxNewLevel();
		boolean showSourceDeck = false;
		if (baseDeck.getType() == 3) showSourceDeck = true;
        // The close button shows only when the screen was not opened from a list and the base deck
        // type is not 3; several read-only cases hide it.
        showCloseButton = !showSourceDeck && !fromList;
		if (appSettings.animateCards && appSettings.getDeckDatabase().isMixedMode()) {
			showCloseButton = false;
			readOnly = true;
		} else if (deck.isOpen && !deck.isRootDeck) {
			showCloseButton = false;
			readOnly = true;
		}
		if (deck.isRootDeck) readOnly = true;
		if (deck.isAutoPlay()) {
			showCloseButton = false;
			readOnly = true;
		}
		// Picture and sound sections appear only when the database supports them and the card is
		// editable or already has media on one of its first five sides; open decks hide both.
		boolean picturesEnabled = appSettings.getDeckDatabase().hasPictures() && (!readOnly || card.getMediaFile(0) != null || card.getMediaFile(1) != null || card.getMediaFile(2) != null || card.getMediaFile(3) != null || card.getMediaFile(4) != null);
		boolean soundsEnabled = appSettings.getDeckDatabase().hasSounds() && (!readOnly || card.getMediaName(0) != null || card.getMediaName(1) != null || card.getMediaName(2) != null || card.getMediaName(3) != null || card.getMediaName(4) != null);
		if (deck.isOpen) picturesEnabled = soundsEnabled = false;
		// The order of these additions is the order of sections on screen.
		this.rowTypes = new ArrayList();
		if (showSourceDeck) this.rowTypes.add("Name");
		this.rowTypes.add("Text");
		if (deck.isRootDeck && deck.getTimeLimit() != 2) this.rowTypes.add("Quick List");
		if (!readOnly || card.hasTags(0) || card.hasTags(1) || card.hasTags(2) || card.hasTags(3)) {
			if (!appSettings.cloudSyncOn && !appSettings.altGoalMode && !deck.isOpen) this.rowTypes.add("Category");
		}
		this.rowTypes.add("Status");
		if (picturesEnabled) this.rowTypes.add("Picture");
		if (soundsEnabled) this.rowTypes.add("Sound");
		this.rowTypes.add("Notes");
		int wrongAnswers = 0;
		baseDeck.refreshStudyList();
		// The wrong-answers section counts as needed when any deck in the base deck's study list
		// uses multiple choice.
		for (Deck deck2 : (ArrayList<Deck>)baseDeck.getStudyList()) {
			if (deck2.getOptions().isMultipleChoice()) wrongAnswers = 1;
		}
		if (!readOnly && (wrongAnswers != 0 || card.getRawFieldAt(0) != null || card.getRawFieldAt(1) != null || card.getRawFieldAt(2) != null || card.getRawFieldAt(3) != null)) this.rowTypes.add("Multiple Choice Wrong Answers");
		this.extraKeys = new ArrayList();
		if (!deck.isOpen) {
			if ((appSettings.cloudSyncEnabled && !deck.isAutoPlay()) || card.getFrontText() != null) this.extraKeys.add("ExtraInfo1");
			if (card.getBackText() != null) this.extraKeys.add("ExtraInfo2");
			if (card.getCardId() != 0) this.extraKeys.add("ID");
			if (appSettings.cloudSyncEnabled && !deck.isAutoPlay()) this.rowTypes.add("Lookup");
		}
		if (deck.isRootDeck) this.extraKeys.add("SendFeedback");
		if (!readOnly) this.rowTypes.add("Delete Card");
		// Bridges ScreenActivity callbacks to this activity's methods; getAllDecksValue goes to
		// getHintText and getDeckValue to getSummaryText.
		this.actionHandler = new ActionHandler() {
			@Override
			public void setValue(OptionItem item, String value, ScreenActivity activity) {
				CardActivity.this.setValue(item, value, activity);
			}
			@Override
			public ArrayList getChoices(OptionItem item) {
				return CardActivity.this.getChoices(item);
			}
			@Override
			public String getValue(OptionItem item) {
				return CardActivity.this.getValueText(item);
			}
			@Override
			public String validateValue(OptionItem item, String value) {
				return CardActivity.this.validateValue(item, value);
			}
			@Override
			public void onButton(OptionItem item, ScreenActivity activity) {
				CardActivity.this.onActionClicked(item, activity);
			}
			@Override
			public String getAllDecksValue(OptionItem item) {
				return CardActivity.this.getHintText(item);
			}
			@Override
			public void onValueChanged(OptionItem item, String value, Deck deck, Deck baseDeck, boolean finished) {
				CardActivity.this.onValueChanged(item, value, deck, baseDeck, finished);
			}
			@Override
			public String getDeckValue(OptionItem item, Deck deck, Deck baseDeck) {
				return CardActivity.this.getSummaryText(item, deck, baseDeck);
			}
		};
		// Must run before buildTableDef, whose Status section reads the Card Detail Items group.
		ensureOptionGroups();
		this.includePos = appHelper.getPrefInt("DefinHidePOS") == 0;
		this.includeSentence = appHelper.getPrefInt("DefinHideSentence") == 0;
		// layout
        LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
        // The footer's close button reports action 2, handled by onFooterAction.
        footer = new FooterView(this, "Card", true, 11, showCloseButton ? 2 : 0,
				new TabListener() {
					@Override
					public void onAction(int tag) {
						onFooterAction(tag);
					}
				});
		layout.addView(footer, -1, -2);
        setTitle(footer.getTitle());
        table = new TableListView(this, buildTableDef(), false,
			new RowClickListener() {
				@Override
				public void onRowClick(TableRow row, boolean longPress) {
					onTableRowClicked(row);
				}
			});
		layout.addView(table, appHelper.createLinearParams(-1, -2, 1, 0, 0));
        initLayout(layout);
    }
	/**
	 * navState 1 closes this screen shortly after resuming and moves the state to 2; state 2
	 * resets to 0 and opens the Side 1 editor; the 100 ms delay lets the resume finish first.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (appSettings.navState == 1) {
			appSettings.navState = 2;
			appHelper.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onFooterAction(2); 
				}
			}, 100);
		} else if (appSettings.navState == 2) {
			appSettings.navState = 0;
			appHelper.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
			        OptionGroup group = (OptionGroup)appSettings.getTranslationMap().get("Card Detail Items");
					OptionItem item = group.findItem("Side 1");
					appHelper.setExtraArgs(item, 0, null, null, actionHandler);
					appHelper.openActivity(CardActivity.this, ScreenActivity.class);
				}
			}, 100);
		}
	}
	/**
	 * Rebuilds the table on return from another screen so edits made there show.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		table.setTableDef(buildTableDef());
	}
    /**
     * Action 2 (close) sets sort order 4 before finishing.
     */
    private void onFooterAction(int tag) {
        switch (tag) {
        case 2 :
			appSettings.setSortOrder(4);
        	finish();
        	break;
        }
    }
}
