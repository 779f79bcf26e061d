/*
 * Renders one of many deck settings screens, chosen by a mode string that arrives in AppHelper's
 * shared extra-argument list. onCreate reads the mode, deck, word list and optional subgroup,
 * builds a TableDef for that mode with buildTableDef, and shows it in a TableListView. Taps and
 * long presses come back through onRowEvent, which branches on the same mode strings. It either
 * changes deck or global options in place, rebuilds the table through refreshTable, or opens
 * another screen. Often that screen is a new instance of this activity with a different mode, set
 * up through setExtraArgs before openActivity. The Add List screen fetches server data through API
 * requests whose callbacks rebuild the table when results arrive.
 */
package com.elrarix.flashcards.features.wordlist;

import android.os.Bundle;
import android.widget.LinearLayout;

import callbacks.Callback;
import callbacks.DialogListener;
import callbacks.RowClickListener;
import callbacks.TabListener;

import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity.StudyActivity;
import com.elrarix.flashcards.features.tts.TtsManager;
import com.elrarix.flashcards.features.wordlist.WordListStore.WordList;
import com.elrarix.flashcards.features.wordlist.WordListStore.WordListGroup;
import com.elrarix.flashcards.features.wordlist.WordListStore.WordListSubgroup;

import app.deck.Card;
import app.deck.Deck;

import app.dictionary.PinyinHelper;
import app.dictionary.PinyinHelper.UpdateRequest;
import app.dictionary.PinyinHelper.WordListInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.settings.AppHelper;
import app.settings.AppSettings;

import table.OptionGroup;
import table.OptionItem;
import table.TableDef;
import table.TableRow;
import table.TableSection;

import app.tableview.BaseActivity;
import app.tableview.EditBar;
import app.tableview.FooterView;
import app.tableview.TableListView;

/**
 * The mode string is fixed once in onCreate and drives both buildTableDef and onRowEvent, so a new
 * mode needs matching branches in both methods and usually a tab name in onCreate.
 */
public class WordListActivity extends BaseActivity {

	/**
	 * Shared helper used here for navigation, passing arguments between screens, dialogs, alerts,
	 * translation and API requests.
	 */
	private static final AppHelper navigator = AppHelper.getInstance();
	private static final AppSettings appState = AppSettings.getInstance();
	private FooterView titleBar;
	private TableListView tableView;
	/**
	 * Screen key taken from extra argument 0; compared with equals, except the SoundSide screens,
	 * which are matched with startsWith.
	 */
	private String mode;
	private Deck deck;
	/**
	 * Taken from extra argument 2 and only set for word-list screens; when it is non-null,
	 * onRestart skips the table rebuild.
	 */
	private WordList wordList;
	/**
	 * Set only when the extra arguments hold a fourth element; WordList_ShowWords reads its card
	 * ids, and the tab title uses its name.
	 */
	private WordListSubgroup card;
	/**
	 * Null until the Add List screen first builds its table; it is then set to an empty list
	 * before the request starts, so later builds take the display branch instead of requesting
	 * again.
	 */
	public ArrayList remoteLists;

	/**
	 * Appends four sections after whatever tableDef already holds: word lists, study mode,
	 * direction, and a final Manage Lists / Advanced section. Each row goes into
	 * getSections().size() - 1, which is the section just added. Both callers place exactly one
	 * section before these, so they land at section indexes 1 to 4, the type numbers openRowTarget
	 * dispatches on.
	 */
	private void addStudyOptions(TableDef tableDef) {
		// Counts are computed only while listsProcessed is false, so the addedCount and
		// activeCount shown below are filled in before the rows read them.
		if (!deck.getOrCreateWordListSync().listsProcessed)
			deck.getOrCreateWordListSync().processListsCountOnly();
		TableSection section = tableDef.addSection(deck.getOptions().isUseAlternate() ?
			 "Cards to Study: Use Alternate" : "Cards to Study / Word Lists", null, true);
		// The red header marks that the alternate word-list selections are the ones in effect.
		if (deck.getOptions().isUseAlternate()) section.colorName = "Red";
		for (WordList list : deck.getOrCreateWordListSync().getLists()) {
			// Each list row shows its counts as "added / active", for example "12 / 40", and
			// carries the WordList as its tag for openRowTarget to open.
			tableDef.addRow(tableDef.getSections().size() - 1, 6, list.name,
				 list.addedCount + " / " + list.activeCount, null, null, true, true, list);
		}
		tableDef.addSection("Mode", null);
		// Exactly one mode option is checked: Spaced Repetition when the options mode is 3;
		// otherwise Slideshow when isDueOnly is true, else Basic Study. With mode 3, Spaced
		// Repetition is checked whatever isDueOnly returns. openRowTarget reads the row index
		// back: 0 is Basic Study, 1 is Spaced Repetition, 2 is Slideshow.
		tableDef.addOption(tableDef.getSections().size() - 1, 14, "Basic Study", null,
			 deck.getOptions().getMode() != 3 && !deck.isDueOnly(), null).selectable = true;
		tableDef.addOption(tableDef.getSections().size() - 1, 14, "Spaced Repetition", "",
			 deck.getOptions().getMode() == 3, null).selectable = true;
		tableDef.addOption(tableDef.getSections().size() - 1, 14, "Slideshow", "",
			 deck.getOptions().getMode() != 3 && deck.isDueOnly(), null).selectable = true;
		tableDef.addSection("Direction", null, true);
		// One option per merged child deck, checked when its kind is 1, and tagged with that deck.
		// The Study row in onRowEvent refuses to start unless at least one merged deck has kind 1.
		for (Deck childDeck : deck.getMergedList())
			tableDef.addOption(tableDef.getSections().size() - 1,
				 deck.getTimeLimit() == 2 ? 14 : 13,
				 childDeck.getDisplayName(), "", childDeck.getKind() == 1, childDeck).selectable = true;
		// This untitled section becomes section 4, which openRowTarget handles by row key.
		tableDef.addSection("", null);
		tableDef.addRow(tableDef.getSections().size() - 1, 3, "Manage Lists", null, "", null, true, true, null);
		tableDef.addRow(tableDef.getSections().size() - 1, 3, "Advanced", null, "", null, true, true, null);
	}

	/**
	 * Builds a new TableDef for the current mode each time it is called, from onCreate,
	 * refreshTable and the WordList Toggle All handler. A mode with no branch returns an empty
	 * table. For AddList, the first call also starts the server request and returns a table with
	 * no sections.
	 */
	private TableDef buildTableDef() {
		TableDef tableDef = new TableDef();

		if (mode.equals("StudyOptions")) {
			//
			// Study options for deck
			//
			tableDef.addSection("", null);
			// The Study row sits alone in section 0, which onRowEvent treats as the start button.
			tableDef.addRow(tableDef.getSections().size() - 1, 3, "Study", null, "", null, false, true, null);
			addStudyOptions(tableDef);
			tableDef.addSection("", null);
		}
		else if (mode.equals("DirectionOptions")) {
			boolean questionChinese;
			// The question side comes from the renderer cell type at (1, 1, 1, 2) and is read
			// inversely when position3 is non-zero. For example, position3 0 with cell type 0
			// gives questionChinese true and the label "Chinese".
			int flag = deck.getRenderer().getCellType(1, 1, 1, 2);
			if (deck.getPosition3() == 0)
				questionChinese = flag == 0;
			else
				questionChinese = flag != 0;
			boolean showSpelling = deck.getOptions().isSpelling();
			// 0 means spelling is off; otherwise it is the stored level plus one, so stored levels
			// 0 to 2 become 1 to 3. For example, a stored level 1 gives 2, which shows "Pinyin".
			// The SpellingAnswer handler reverses this mapping.
			int spellingLevel = showSpelling ? deck.getOptions().getSpellingLevel() + 1 : 0;
			String spellingText;
			if (spellingLevel == 0)
				spellingText = "Off";
			else if (spellingLevel == 1)
				spellingText = "Chinese";
			else if (spellingLevel == 2)
				spellingText = "Pinyin";
			else // 3
				spellingText = "Tone";
			// Position3 0 shows Question and Spelling, 1 shows only Spelling, and any other value
			// shows the sound-based Question labels with Spelling.
			if (deck.getPosition3() == 0) {
				tableDef.addSection("", null);
				tableDef.addRow(-1, 6, "Question",
					 questionChinese ? "Chinese" : "Chinese + Pinyin", "", "", true, true, null);
				tableDef.addRow(-1, 6, "Spelling Answer", spellingText, "Spelling", "", true, true, null);
			}
			else if (deck.getPosition3() == 1) {
				tableDef.addSection("", null);
				tableDef.addRow(-1, 6, "Spelling Answer", spellingText, "Spelling", "", true, true, null);
			}
			else {
				tableDef.addSection("", null);
				tableDef.addRow(-1, 6, "Question",
					 questionChinese ? "Pinyin + Sound" : "Sound Only", "", "", true, true, null);
				tableDef.addRow(-1, 6, "Spelling Answer", spellingText, "Spelling", "", true, true, null);
			}

			// Sound
			tableDef.addSection("Sound", null, true);
			// The keys "Side 1" and "Side 2" fall through to the final else branch of the
			// DirectionOptions handler, which opens the matching SoundSide screen.
			tableDef.addRow(-1, 6, "Side 1", PinyinHelper.getSoundLabel(deck, 0), "", "", true, true, null);
			tableDef.addRow(-1, 6, "Side 2", PinyinHelper.getSoundLabel(deck, 1), "", "", true, true, null);

			// Global sound settings
			tableDef.addSection("", null);
			tableDef.addSection("Sound - Global", null, true);
			// Voice names come from the parent deck's system voice keys at index 0 for Chinese and
			// 2 for English. These are the same indexes the ChineseVoice and EnglishVoice screens
			// read, and those screens are opened with the parent deck.
			String chineseVoiceText = TtsManager.getVoiceDisplayName(deck.getParentDeck().getOptions().getSystemVoiceKeys()[0]);
			String englishVoiceText = TtsManager.getVoiceDisplayName(deck.getParentDeck().getOptions().getSystemVoiceKeys()[2]);
			String playLocationText = "Center";
			// The delay-seconds value of the deck database selects the label: 1 is Left, 2 is
			// Right, and any other value is Center. The Sound screen uses the same mapping.
			if (globalState.settings.getDeckDatabase().getDelaySeconds() == 1)
				playLocationText = "Left";
			else if (globalState.settings.getDeckDatabase().getDelaySeconds() == 2)
				playLocationText = "Right";
			tableDef.addRow(-1, 6, "Chinese Voice", chineseVoiceText, "", "", true, true, null);
			tableDef.addRow(-1, 6, "English Voice", englishVoiceText, "", "", true, true, null);
			tableDef.addRow(-1, 6, "Play Button Location", playLocationText, "", "", true, true, null);
		}
		else if (mode.equals("Question")) {
			// Here the boolean is the reverse of DirectionOptions' questionChinese. Option tags 0
			// and 1 are read back in onRowEvent as answerSide. Only position3 0 and 2 get options;
			// any other value leaves the table empty.
			int flag = deck.getRenderer().getCellType(1, 1, 1, 2);
			boolean isChinese = deck.getPosition3() == 0 ? flag != 0 : flag == 0;
			if (deck.getPosition3() == 0) {
				tableDef.addSection("", null);
				tableDef.addOption(-1, 14, "Chinese", "", !isChinese, 0);
				tableDef.addOption(-1, 14, "Chinese + Pinyin", "", isChinese, 1);
			}
			else if (deck.getPosition3() == 2) {
				tableDef.addSection("", null);
				tableDef.addOption(-1, 14, "Pinyin + Sound", "", !isChinese, 0);
				tableDef.addOption(-1, 14, "Sound Only", "", isChinese, 1);
			}
		}
		else if (mode.equals("SpellingAnswer")) {
			boolean showSpelling = deck.getOptions().isSpelling();
			int spellingLevel = showSpelling ? deck.getOptions().getSpellingLevel() + 1 : 0;
			tableDef.addSection("", null);
			// Each option's tag equals its level index for the handler; "Chinese" is offered only
			// when position3 is not 0.
			tableDef.addOption(-1, 14, "Off", "", spellingLevel == 0, 0);
			if (deck.getPosition3() != 0)
				tableDef.addOption(-1, 14, "Chinese", "", spellingLevel == 1, 1);
			tableDef.addOption(-1, 14, "Pinyin", "", spellingLevel == 2, 2);
			tableDef.addOption(-1, 14, "Tone", "", spellingLevel == 3, 3);
		}
		else if (mode.equals("DeckOptions")) {
			// Non-root decks get two headings and no rows, so nothing on this screen can be
			// tapped.
			if (!deck.isRootDeck) {
				tableDef.addSection(" ", null, false);
				tableDef.addSection("No options are available for Introduction decks.", null, true);
			}
			else {
				tableDef.addSection("", null, false);
				// The checkbox is alone in section 0, which the handler detects as type 0. When it
				// is on, the study sections follow as sections 1 to 4.
				tableDef.addOption(tableDef.getSections().size() - 1, 13, "Move Study Options", "Move Study Options Here",
					 deck.getOptions().isMoveStudyOptions(), null);
				if (deck.getOptions().isMoveStudyOptions())
					addStudyOptions(tableDef);
			}
		}
		else if (mode.equals("CardsToStudy")) {
			tableDef.addSection("Word Lists", null, true);
			// Toggling this option saves the word lists immediately in the CardsToStudy handler.
			tableDef.addOption(tableDef.getSections().size() - 1, 13, "Use Alt", "Use Alternate WL Selections",
				 deck.getOptions().isUseAlternate(), null);
			tableDef.addSection("Additional Criteria", null, true);
			tableDef.addRow(tableDef.getSections().size() - 1, 6, "Streak", deck.getOptions().getShowStreakText(), "", "", true, true, null);
			tableDef.addRow(tableDef.getSections().size() - 1, 6, "Interval", deck.getOptions().getShowIntervalText(), "", "", true, true, null);
			tableDef.addRow(tableDef.getSections().size() - 1, 6, "Excluded", deck.getOptions().getShowExcludedText(), "", "", true, true, null);
			tableDef.addRow(tableDef.getSections().size() - 1, 6, "Flagged", deck.getOptions().getShowFlaggedText(), "", "", true, true, null);
			tableDef.addRow(tableDef.getSections().size() - 1, 6, "Review Count", deck.getOptions().getShowReviewCountText(), "", "", true, true, null);
			// The loop keeps the text of each merged deck in turn and stops at the first one that
			// is not "All". "All" is shown only when every deck reports it, or when the list is
			// empty. For example, texts "All" then "> 5" give "> 5".
			if (deck.getTimeLimit() == 1 || deck.getTimeLimit() == 3) {
				String additionalStreakInterval = "All";
				for (Deck childDeck : deck.getMergedList()) {
					String text = childDeck.getOptions().getAdditionalText();
					additionalStreakInterval = text;
					if (!text.equals("All")) break;
				}
				tableDef.addRow(tableDef.getSections().size() - 1, 6, "Additional Streak / Interval", additionalStreakInterval, "", "", true, true, null);
			}
		}
		else if (mode.equals("CardsToStudy_Alt")) {
			for (Deck childDeck : deck.getMergedList()) {
				// The direction option is used as an index into the merged list, so it must be a
				// valid position. The CardsToStudy_AltDir handler stores a sibling's
				// directionIndex into it.
				Deck otherDeck = deck.getMergedList().get(childDeck.getOptions().getDirection());
				tableDef.addSection(childDeck.getDisplayName(), null, true);
				// Rows carry their child deck as tag so the handler knows which deck's option to
				// edit.
				tableDef.addRow(-1, 6, "Other Direction", otherDeck.getDisplayName(), "", "", true, true, childDeck);
				tableDef.addRow(-1, 6, "Streak", childDeck.getOptions().getOtherStreakText(), "", "", true, true, childDeck);
				tableDef.addRow(-1, 6, "Interval", childDeck.getOptions().getOtherIntervalText(), "", "", true, true, childDeck);
			}
		}
		else if (mode.equals("CardsToStudy_AltDir")) {
			tableDef.addSection(null, null, false);
			// The deck here is a child deck passed from CardsToStudy_Alt, so its siblings come
			// from the parent's merged list. Its own row is shown but disabled, so a deck cannot
			// be chosen as its own other direction.
			for (Deck childDeck : deck.getParentDeck().getMergedList()) {
				boolean disabled = deck == childDeck;
				boolean checked = deck.getOptions().getDirection() == childDeck.getOptions().getDirectionIndex();
				TableRow row = tableDef.addOption(-1, 14, childDeck.getDisplayName(), "", checked, childDeck);
				if (disabled)
					row.setDisabled(true);
			}
		}
		else if (mode.equals("BasicStudyOptions")) {
			tableDef.addSection("", null, false);
			tableDef.addOption(-1, 13, "Random", "", deck.getOptions().isRandom(), null);
			tableDef.addOption(-1, 13, "Repeat Missed", "", deck.getOptions().isRepeatMissed(), null);
		}
		else if (mode.equals("Slideshow")) {
			tableDef.addSection("", null, false);
			// These first rows are untagged, which is how the Slideshow handler tells them from
			// the per-deck rows below, which are tagged with their child deck.
			tableDef.addRow(-1, 6, "Auto Shut-Off", globalState.settings.getSettingValue(new OptionItem("Auto Shut-Off")), "", "", true, true, null);
			tableDef.addOption(-1, 13, "Slide Show Repeat", "", globalState.settings.getDeckDatabase().getSyncEnabled(), null);
			for (Deck childDeck : deck.getMergedList()) {
				// Section titles are blank when timeLimit is 2; otherwise each merged deck gets a
				// section named after it.
				tableDef.addSection(deck.getTimeLimit() == 2 ? "" : childDeck.getDisplayName(), null, true);
				tableDef.addRow(-1, 6, "Side 1 Delay",
					 globalState.settings.describeOption(new OptionItem("Slideshow Delay 1"), deck, childDeck), "", null, true, true, childDeck);
				tableDef.addRow(-1, 6, "Side 2 Delay",
					 globalState.settings.describeOption(new OptionItem("Slideshow Delay 2"), deck, childDeck), "", null, true, true, childDeck);
				tableDef.addRow(-1, 0, "Delay After Sound", null, null, null, true, true, childDeck);
			}
		}
		else if (mode.equals("Slideshow_AfterSound")) {
			tableDef.addSection("Chinese", null, true);
			// The deck here is the child deck passed from the Slideshow screen. Options ending in
			// 1 are the Chinese ones and those ending in 3 are English, and section 0 against
			// section 1 tells the handler which suffix to edit.
			tableDef.addRow(-1, 6, "Seconds",
				 globalState.settings.describeOption(new OptionItem("Slide Delay After Sound Sec 1"), deck.getParentDeck(), deck), "", null, true, true, deck); 
			tableDef.addRow(-1, 6, "% of Sound Length",
				 globalState.settings.describeOption(new OptionItem("Slide Delay After Sound Perc 1"), deck.getParentDeck(), deck), "", null, true, true, deck); 
			tableDef.addSection("English", null, true);
			tableDef.addRow(-1, 6, "Seconds",
				 globalState.settings.describeOption(new OptionItem("Slide Delay After Sound Sec 3"), deck.getParentDeck(), deck), "", null, true, true, deck); 
			tableDef.addRow(-1, 6, "% of Sound Length",
				 globalState.settings.describeOption(new OptionItem("Slide Delay After Sound Perc 3"), deck.getParentDeck(), deck), "", null, true, true, deck); 
		}
		else if (mode.equals("Sound")) {
			// Each merged deck adds two sections, and the second repeats the untagged Play Button
			// Location row. The handler matches rows by key, so the section layout does not affect
			// it.
			for (Deck childDeck : deck.getMergedList()) {
				tableDef.addSection(deck.getTimeLimit() == 2 ? "" : childDeck.getDisplayName(), null, true);
				tableDef.addRow(-1, 6, "Side 1", PinyinHelper.getSoundLabel(childDeck, 0), "", "", true, true, childDeck);
				tableDef.addRow(-1, 6, "Side 2", PinyinHelper.getSoundLabel(childDeck, 1), "", "", true, true, childDeck);
				tableDef.addSection(" ", null, false);
				tableDef.addRow(-1, 6, "Play Button Location", globalState.settings.getDeckDatabase().getDelaySeconds() == 1 ? "Left" :
								globalState.settings.getDeckDatabase().getDelaySeconds() == 2 ? "Right" : "Center", "", "", true, true, null);
			}
		}
		else if (mode.startsWith("SoundSide")) {
			// "SoundSide1" gives side 0 and any other SoundSide mode gives 1, while the screens
			// that open it name the sides 1 and 2.
			int side = mode.equals("SoundSide1") ? 0 : 1;
			// Sound numbers are 0 for none, 1 for Chinese and 3 for English. The handler maps the
			// tapped row index 0, 1, 2 back to 0, 1, 3.
			int soundNum = PinyinHelper.getSoundNum(deck, side);
			tableDef.addSection(deck.getDisplayName(), null, true);
			tableDef.addOption(-1, 14, "None", "", soundNum == 0, null);
			tableDef.addOption(-1, 14, "Chinese", "", soundNum == 1, null);
			tableDef.addOption(-1, 14, "English", "", soundNum == 3, null);
			tableDef.addSection("", null, false);
			// Play counts and delays are indexed by soundNum - 1, so Chinese reads index 0 and
			// English reads index 2. With no sound the value is null and both rows are disabled
			// below.
			TableRow row1 = tableDef.addRow(-1, 6, "Play Count",
				 soundNum == 0 ? null : "" + deck.getOptions().getPlayCounts()[soundNum - 1], "",
				 null, true, true, null);
			TableRow row2 = tableDef.addRow(-1, 6, "Repeat Delay",
				 soundNum == 0 ? null : "" + deck.getOptions().getPlayDelays()[soundNum - 1], "",
				 null, true, true, null);
			if (soundNum == 0) {
				row1.setDisabled(true);
				row2.setDisabled(true);
			}
			// Auto Play is in section 2, which reaches the handler's last else branch.
			tableDef.addSection("", "Double tap the play sound button in the study screen to toggle auto-play on/off.", true);
			tableDef.addOption(-1, 13, "Auto Play", "", PinyinHelper.isSoundFlagSet(deck, side), null);
		}
		else if (mode.equals("ChineseVoice") || mode.equals("EnglishVoice")) {
			boolean chineseFlag = mode.equals("ChineseVoice");
			String chineseEnglishCode = chineseFlag ? "Chinese" : "English";
			String voiceId = TtsManager.getVoiceDisplayName(deck.getOptions().getSystemVoiceKeys()[chineseFlag ? 0 : 2]);
			// Only available engines are listed, with only the languages whose code contains
			// "Chinese" or "English". The engine's section is added at its first match, so an
			// engine with no match adds no empty header.
			for (TtsManager.TtsEngine ttsEngine : TtsManager.ttsEngines)
				if (ttsEngine.available) {
					boolean sectionAdded = false;
					for (TtsManager.TtsLanguage ttsLanguage : ttsEngine.languages)
						if (ttsLanguage.code.contains(chineseEnglishCode)) {
							if (!sectionAdded) {
								tableDef.addSection(ttsEngine.label, null);
								sectionAdded = true;
							}
							String displayName = ttsLanguage.displayName;
							// The current voice is found by comparing display names, and the
							// TtsLanguage tag is what the handler writes back.
							boolean checked = displayName.equals(voiceId);
							tableDef.addOption(-1, 14, displayName, null, checked, ttsLanguage);
						}
				}
		}
		else if (mode.equals("WordList")) {
			// Flag 1 holds the alternate selections and flag 0 the normal ones, so the two sets
			// are stored and toggled separately on each subgroup.
			int altFlag = deck.getOptions().isUseAlternate() ? 1 : 0;
			for (WordListGroup group : wordList.groups) {
				// Main-deck groups with empty names get no title, and only the first group's
				// section carries the long-press hint.
				tableDef.addSection(wordList.isMainDeck() && group.name.length() == 0 ? null : group.name, 
					 wordList.groups.indexOf(group) == 0 ? "Long-press to view words." : null);
				for (WordListSubgroup subgroup : group.subgroups)
					tableDef.addOption(tableDef.getSections().size() - 1, 13, subgroup.name, null,
						 subgroup.isFlagSet(altFlag), subgroup).selectable = true;
				// Groups with three or more subgroups get a Toggle All row tagged with the group.
				if (group.subgroups.size() >= 3)
					tableDef.addRow(tableDef.getSections().size() - 1, 3, "Toggle All", null, "", null, false, true, group);
			}
			tableDef.addSection("", null);
		}
		else if (mode.equals("WordList_ShowWords")) {
			//
			// List the words
			//
			Deck chineseDeck = deck.getTimeLimit() != 2 ? deck : Deck.findByTag(globalState.settings.getItems(), 1, true);
			tableDef.addSection(null, null, false);
			for (Integer cardId : (ArrayList<Integer>) card.cardIds)
				if (cardId > 0 && cardId <= chineseDeck.getVisibleCards().size()) {
					Card cardItem = (Card)chineseDeck.getVisibleCards().get(cardId - 1);
					tableDef.addRow(-1, 0,
						 String.format(Locale.US, "%s [%s]  %s", "", "", ""), null, null, null, false, false, null);
				}
		}
		else if (mode.equals("ManageLists")) {
			tableDef.addSection("", null);
			tableDef.addRow(tableDef.getSections().size() - 1, 0, "Add List", null, "", null, true, true, null);
			tableDef.addRow(tableDef.getSections().size() - 1, 0, "Delete List", null, "", null, true, true, null);
			tableDef.addRow(tableDef.getSections().size() - 1, 0, "Reorder Lists", null, "", null, true, true, null);
		}
		else if (mode.equals("AddList")) {
			// On the first build, this marks the request as started, shows a loading dialog and
			// asks the server for word lists, then returns an empty table. The callback appends
			// the lists and rebuilds, which lands in the else branch. After an error, remoteLists
			// stays empty and no new request is made on later rebuilds.
			if (remoteLists == null) {
				remoteLists = new ArrayList();
				Callback requestResultCallback = new Callback() {
					@Override
					public void onResult(Object errorMessageO, Object resultO) {
						String errorMessage = (String)errorMessageO;
						HashMap result = (HashMap)resultO;
						navigator.dismissDialogs();
						if (errorMessage != null)
							navigator.showAlert("Error", errorMessage, 1, null);
						else {
							UpdateRequest updateResult = UpdateRequest.fromMap(result);
							remoteLists.addAll(updateResult.wordLists);
							refreshTable();
						}
					}
				};
				navigator.showLoadingDialogFor(WordListActivity.this);
				AppHelper.startApiRequest("GetWordLists", new HashMap(), "Vocab", PinyinHelper.getServerUrl(), requestResultCallback);
			}
			else {
				tableDef.addSection("", null);
				
				for (WordListInfo remoteListInfo : (ArrayList<WordListInfo>) remoteLists)
					if (remoteListInfo.deckId == deck.getTimeLimit()) {
						boolean alreadyAdded = deck.getOrCreateWordListSync().findListById(remoteListInfo.id) != null;
						TableRow row = tableDef.addRow(tableDef.getSections().size() - 1, 2, remoteListInfo.name, remoteListInfo.text, null, null, false, true, remoteListInfo);
						if (alreadyAdded) row.setDisabled(true);
					}
			}
		}
		else if (mode.equals("DeleteList")) {
			tableDef.addSection("", null);
			// Lists with id 1 or lower are never offered for deletion.
			for (WordList list : deck.getOrCreateWordListSync().getLists())
				if (list.id > 1)
					tableDef.addRow(tableDef.getSections().size() - 1, 2, list.name, list.description, null, null, false, true, list);
		}
		else if (mode.equals("ReorderLists")) {
			tableDef.addSection("", null);
			// Every list is shown in stored order, so a row index equals the list's position,
			// which moveList in the handler relies on.
			for (WordList list : deck.getOrCreateWordListSync().getLists())
				tableDef.addRow(tableDef.getSections().size() - 1, 2, list.name, list.description, null, null, false, true, list);
		}
		return tableDef;
	}

	/**
	 * Handles rows of the study sections built by addStudyOptions, using the section index as the
	 * type: 1 is word lists, 2 is mode, 3 is direction and 4 is Manage Lists / Advanced.
	 * StudyOptions calls it, and so does DeckOptions while Move Study Options is on.
	 */
	private void openRowTarget(TableDef tableDef, TableRow row, boolean longPress) {	
		int type = row.getSectionIndex();
		int index = row.getRowIndex();
		if (type == 1) {
			if (row.getTag() != null) {
				WordList list = (WordList)row.getTag();
				navigator.setExtraArgs("WordList", deck, list);
				navigator.openActivity(this, WordListActivity.class);
			}
		}
		else if (type == 2) {
			if (!longPress) {
				// A tap on mode index 1 (Spaced Repetition) sets card order 3, and index 0 or 2
				// sets 1 when random is on, else 0. Excluded is true only for index 2. For
				// example, Slideshow with random on gives order 1 and excluded true. Study state
				// is then reset.
				deck.getOptions().setCardOrder(index == 1 ? 3 : deck.getOptions().isRandom() ? 1 : 0);
				deck.setExcluded(index == 2);
				deck.resetStudyState();
			}
			else if (row.getKey().equals("Basic Study"))
				navigator.openActivityWithArgs(this, WordListActivity.class, "BasicStudyOptions", deck, null);
			else if (row.getKey().equals("Spaced Repetition")) {
				// The spaced-repetition options are filled before the group is looked up by name
				// in the translation map.
				globalState.settings.fillSpacedRepetitionOptions();
				OptionGroup group = (OptionGroup)globalState.settings.getTranslationMap().get("Spaced Repetition - Deck");
				navigator.openActivityWithArgs(this, ScreenActivity.class, group, globalState.settings.getDataStore());
			}
			else if (row.getKey().equals("Slideshow"))
				navigator.openActivityWithArgs(this, WordListActivity.class, "Slideshow", deck, null);
		}
		else if (type == 3) {
			Deck childDeck = (Deck)row.getTag();
			if (!longPress) {
				// A checked direction row sets sub-deck index 1, and an unchecked one sets 0. A
				// long press opens that child deck's direction options.
				childDeck.setSubDeckIndex(row.isChecked() ? 1 : 0);
				deck.resetStudyState();
			}
			else
				navigator.openActivityWithArgs(this, WordListActivity.class, "DirectionOptions", childDeck, null);
		}
		else if (type == 4) {
			if (row.getKey().equals("Manage Lists")) {
				navigator.setExtraArgs("ManageLists", deck, null);
				navigator.openActivity(this, WordListActivity.class);
			}
			else if (row.getKey().equals("Advanced")) {
				navigator.setExtraArgs("CardsToStudy", deck, null);
				navigator.openActivity(this, WordListActivity.class);
			}
		}
	}

	/**
	 * Dispatches every tap and long press for the current mode, choosing the action by section
	 * index or row key. Option setters take effect at once; only the word-list branches call
	 * saveLists.
	 */
	private void onRowEvent(TableRow row, boolean longPress) {
		int type = row.getSectionIndex();
		row.getRowIndex();
		TableDef tableDef = row.getTableDef();

		if (mode.equals("StudyOptions")) {
			if (type == 0) {
				// Study row
				boolean goodToLeave = false;
				// Starting a study session needs at least one merged deck of the app's current
				// deck with kind 1. The queue is rebuilt on this screen's deck, and StudyActivity
				// receives the current deck.
				for (Deck childDeck : appState.getCurrentDeck().getMergedList())
					if (childDeck.getKind() == 1) { goodToLeave = true; break; }
				if (!goodToLeave)
					navigator.showAlert(null, "Please select a direction.", 1, null);
				else {
					deck.rebuildQueue(true);
					navigator.setExtraArgs(appState.getCurrentDeck(), null, 0, 0);
					navigator.openActivity(this, StudyActivity.class);
				}
			}
			else if (type >= 1 && type <= 4)
				openRowTarget(tableDef, row, longPress);
		}
		else if (mode.equals("DirectionOptions")) {
			if (row.getKey().equals("Question"))
				navigator.openActivityWithArgs(this, WordListActivity.class, "Question", deck, null);
			else if (row.getKey().equals("Spelling Answer"))
				navigator.openActivityWithArgs(this, WordListActivity.class, "SpellingAnswer", deck, null);
			else if (row.getKey().equals("Chinese Voice") || row.getKey().equals("English Voice")) {
				// Removing the space turns the row key into the mode name, so "Chinese Voice"
				// becomes "ChineseVoice".
				String chineseEnglishLabel = row.getKey().replace(" ", "");
				// If no engines are loaded yet, they are initialised behind a loading dialog, and
				// the voice screen opens from the callback.
				if (TtsManager.hasTtsEngines()) {
					navigator.setExtraArgs(chineseEnglishLabel, deck.getParentDeck(), null);
					navigator.openActivity(this, WordListActivity.class);
				}
				else {
					navigator.showLoadingDialogFor(this);
					TtsManager.initTtsEngines(new Callback() {
						@Override
						public void onResult(Object tag, Object result) {
							navigator.dismissDialogs();
							navigator.setExtraArgs(chineseEnglishLabel, deck.getParentDeck(), null);
							navigator.openActivity(WordListActivity.this, WordListActivity.class);
						}			
					});
				}
			}
			else if (row.getKey().equals("Play Button Location")) {
				OptionItem item = new OptionItem("Play Button Location", null, null,
					 "List", 0, null, null, null, false, 0, null);
				navigator.openActivityWithArgs(this, ScreenActivity.class, item, 0, null, null, appState.getDataStore());
			}
			else {
				// Any remaining key is Side 1 or Side 2, which becomes mode "SoundSide1" or
				// "SoundSide2".
				int side = row.getKey().equals("Side 1") ? 1 : 2;
				navigator.setExtraArgs("SoundSide" + side, deck, null);
				navigator.openActivity(this, WordListActivity.class);
			}
		}
		else if (mode.equals("Question")) {
			int answerSide = (Integer)row.getTag();
			boolean sidesSwitched;
			// Sides count as switched for Chinese + Pinyin (tag 1) at position3 0, or for Pinyin +
			// Sound (tag 0) at position3 2. Switched writes cell type 2 and scale -30; otherwise 0
			// and 1. The non-zero type is what buildTableDef reads back as the checked option.
			if ((deck.getPosition3() == 0 && answerSide != 0) || (deck.getPosition3() == 2 && answerSide == 0))
				sidesSwitched = true;
			else
				sidesSwitched = false;
			deck.getRenderer().setCellType(1, 1, 1, 2, sidesSwitched ? 2 : 0);
			deck.getRenderer().setCellScale(1, 1, 1, 2, sidesSwitched ? -30 : 1);
			// At position3 2 without a switch, cell (1, 1, 1, 7) is set to 1 if it was 0.
			if (deck.getPosition3() == 2 && !sidesSwitched)
				if (deck.getRenderer().getCellType(1, 1, 1, 7) == 0)
					deck.getRenderer().setCellType(1, 1, 1, 7, 1);
		}
		else if (mode.equals("SpellingAnswer")) {
			int spellingLevel = (Integer)row.getTag();
			// Tag 0 turns spelling off, and tag n turns it on with stored level n - 1; for
			// example, Tone (tag 3) stores 2.
			if (spellingLevel == 0) {
				deck.getOptions().setSpelling(false);
				deck.getOptions().setSpellingLevel(0);
			}
			else {
				deck.getOptions().setSpelling(true);
				deck.getOptions().setSpellingLevel(spellingLevel - 1);
			}
		}
		else if (mode.equals("DeckOptions")) {
			if (type == 0) {	// checkbox "Move Study Options Here"
				deck.getOptions().setMoveStudyOptions(row.isChecked());
				// Rebuilding shows or hides the study sections to match the new checkbox state.
				refreshTable();
			}
			else if (deck.getOptions().isMoveStudyOptions() && row.getSectionIndex() >= 1 && row.getSectionIndex() <= 4)
				openRowTarget(tableDef, row, longPress);
			else if (row.getKey().equals("Basic Study"))
				navigator.openActivityWithArgs(this, WordListActivity.class, "BasicStudyOptions", deck, null);
			else if (row.getKey().equals("Spaced Repetition")) {
				globalState.settings.fillSpacedRepetitionOptions();
				OptionGroup group = (OptionGroup)globalState.settings.getTranslationMap().get("Spaced Repetition - Deck");
				navigator.openActivityWithArgs(this, ScreenActivity.class, group, globalState.settings.getDataStore());
			}
			else if (row.getKey().equals("Slideshow"))
				navigator.openActivityWithArgs(this, WordListActivity.class, "Slideshow", deck, null);
			else if (row.getKey().equals("Sound"))
				navigator.openActivityWithArgs(this, WordListActivity.class, "Sound", deck, null);
		}
		else if (mode.equals("CardsToStudy")) {
			// Changing the alternate option saves the lists, so the choice persists with the
			// word-list data.
			if (row.getKey().equals("Use Alt")) {
				deck.getOptions().setUseAlternate(row.isChecked());
				deck.getOrCreateWordListSync().saveLists(false);
			}
			else {
				// Cards are refreshed before any criteria screen opens.
				deck.refreshCards();
				if (row.getKey().equals("Additional Streak / Interval")) {
					navigator.setExtraArgs("CardsToStudy_Alt", deck, null);
					navigator.openActivity(this, WordListActivity.class);
				}
				else {
					// The deck is placed in the settings fields cardStoreA and statsFilter before
					// the option editor opens.
					globalState.settings.cardStoreA = deck;
					globalState.settings.statsFilter = deck;
					OptionItem item = null;

					// Streak, Interval and Review Count items carry a second comparison item (">"
					// or "<") as their last argument; Flagged and Excluded have none.
					if (row.getKey().equals("Streak")) {
						OptionItem item2 = new OptionItem("Show Streak GT", ">", "Bool", null, null, null);
						item = new OptionItem("Show Streak", null, null, "List", 0, null, "Show Streak", "Bool", false, 0, item2);
					}
					else if (row.getKey().equals("Interval")) {
						OptionItem item2 = new OptionItem("Show Interval GT", ">", "Bool", null, null, null);
						item = new OptionItem("Show Interval", null, null, "List", 0, null, "Show Interval", "Bool", false, 0, item2);
					}
					else if (row.getKey().equals("Flagged"))
						item = new OptionItem("Show Flagged", null, null, "List", 0, null, null, null, false, 0, null);
					else if (row.getKey().equals("Excluded"))
						item = new OptionItem("Show Excluded", null, null, "List", 0, null, null, null, false, 0, null);
					else if (row.getKey().equals("Review Count")) {
						OptionItem item2 = new OptionItem("Show Review Count LT", "<", "Bool", null, null, null);
						item = new OptionItem("Show Review Count", null, null, "List", 0, null, "Show Review Count", "Bool", false, 0, item2);
					}

					navigator.setExtraArgs(item, 0, null, null, appState.getDataStore());
					navigator.openActivity(this, ScreenActivity.class);
				}
			}
		}
		else if (mode.equals("CardsToStudy_Alt")) {
			if (row.getKey().equals("Other Direction")) {
				// The row's tag is the child deck, which becomes the deck of the
				// CardsToStudy_AltDir screen.
				navigator.setExtraArgs("CardsToStudy_AltDir", row.getTag(), null);
				navigator.openActivity(this, WordListActivity.class);
			}
			else if (row.getKey().equals("Streak") || row.getKey().equals("Interval")) {
				globalState.settings.cardStoreA = deck;
				// Here statsFilter is the child deck from the row, while cardStoreA remains this
				// screen's deck.
				globalState.settings.statsFilter = (Deck)row.getTag();
				boolean isStreak = row.getKey().equals("Streak");
				OptionItem item2 = new OptionItem(isStreak ? "Other Streak GT" : "Other Interval GT", ">", "Bool", null, null, null);
				OptionItem item = new OptionItem(isStreak ? "Other Streak" : "Other Interval",
					 isStreak ? "Show Streak" : "Show Interval", null, "List", 0, null, null, "Bool", false, 0, item2);
				navigator.setExtraArgs(item, 0, null, null, appState.getDataStore());
				navigator.openActivity(this, ScreenActivity.class);
			}
		}
		else if (mode.equals("CardsToStudy_AltDir")) {
			Deck childDeck = (Deck)row.getTag();
			// The chosen sibling's directionIndex becomes this deck's direction, the value
			// CardsToStudy_Alt uses as an index into the merged list.
			deck.getOptions().setDirection(childDeck.getOptions().getDirectionIndex());
		}
		else if (mode.equals("BasicStudyOptions")) {
			if (row.getKey().equals("Random")) {
				deck.getOptions().setRandom(row.isChecked());
				// Turning random on or off also sets card order 1 or 0 and resets the study state.
				deck.getOptions().setCardOrder(deck.getOptions().isRandom() ? 1 : 0);
				deck.resetStudyState();
			}
			else if (row.getKey().equals("Repeat Missed")) {
				deck.getOptions().setRepeatMissed(row.isChecked());
			}
		}
		else if (mode.equals("Slideshow")) {
			// Untagged rows are the global Auto Shut-Off and Slide Show Repeat rows; tagged rows
			// belong to one child deck.
			if (row.getTag() == null) {
				if (row.getKey().equals("Auto Shut-Off")) {
					OptionItem item = new OptionItem("Auto Shut-Off", null, null, "List", 0, null, null, null, false, 0, null);
					navigator.openActivityWithArgs(this, ScreenActivity.class, item, 0, null, null, appState.getDataStore());
				}
				else if (row.getKey().equals("Slide Show Repeat")) {
					globalState.settings.getDeckDatabase().setSyncEnabled(row.isChecked());
				}
			}
			else {
				Deck childDeck = (Deck)row.getTag();
				if (row.getKey().equals("Side 1 Delay") || row.getKey().equals("Side 2 Delay")) {
					// The option names "Slideshow Delay 1" and "Slideshow Delay 2" match the names
					// buildTableDef describes, and the hint limits values to 1 to 45 seconds.
					int i = row.getKey().equals("Side 1 Delay") ? 1 : 2;
					OptionItem item = new OptionItem("Slideshow Delay " + i, "Side " + i + " Delay", null, "Edit Current Deck", 4,
						 "In Seconds\nValid values: 1 to 45", null, null, false, 0, null);
					navigator.openActivityWithArgs(this, ScreenActivity.class, item, 5, deck, childDeck, appState.getDataStore());
				}
				else if (row.getKey().equals("Delay After Sound"))
					navigator.openActivityWithArgs(this, WordListActivity.class, "Slideshow_AfterSound", childDeck, null);
			}
		}
		else if (mode.equals("Slideshow_AfterSound")) {
			// Rows of section 0 edit the Chinese options (suffix 1). All other rows edit the English
			// ones (suffix 3), matching the option names the table was built from.
			int index = row.getSectionIndex() == 0 ? 1 : 3;	// 1 = Chinese, 3 = English
			// The hints limit seconds to 0 to 45 and percentages to 0 to 400. Both editors receive
			// the parent deck and this child deck, as in buildTableDef.
			if (row.getKey().equals("Seconds")) {
				OptionItem item = new OptionItem(index == 1 ? "Slide Delay After Sound Sec 1" : "Slide Delay After Sound Sec 3",
					 "Seconds", null, "Edit Current Deck", 4, "In Seconds\nValid values: 0 to 45", null, null, false, 0, null);
				navigator.openActivityWithArgs(this, ScreenActivity.class, item, 5, deck.getParentDeck(), deck, appState.getDataStore());
			}
			else {
				OptionItem item = new OptionItem(index == 1 ? "Slide Delay After Sound Perc 1" : "Slide Delay After Sound Perc 3",
					 "% of Sound Length", null, "Edit Current Deck", 4, "Valid values: 0 to 400", null, null, false, 0, null);
				navigator.openActivityWithArgs(this, ScreenActivity.class, item, 5, deck.getParentDeck(), deck, appState.getDataStore());
			}
		}
		else if (mode.equals("Sound")) {
			if (row.getKey().equals("Play Button Location")) {
				OptionItem item = new OptionItem("Play Button Location", null, null, "List", 0, null, null, null, false, 0, null);
				navigator.openActivityWithArgs(this, ScreenActivity.class, item, 0, null, null, appState.getDataStore());
			}
			else {
				int i = row.getKey().equals("Side 1") ? 1 : 2;
				// Side rows open a SoundSide screen for the child deck tagged on the row.
				navigator.setExtraArgs("SoundSide" + i, row.getTag(), null);
				navigator.openActivity(this, WordListActivity.class);
			}
		}
		else if (mode.startsWith("SoundSide")) {
			int side = mode.equals("SoundSide1") ? 0 : 1;
			if (row.getSectionIndex() == 0) {
				// Row indexes 0, 1, 2 map to sound numbers 0, 1, 3, and the rebuild updates the
				// enabled state and values of Play Count and Repeat Delay.
				int soundNum = row.getRowIndex() == 0 ? 0 : row.getRowIndex() == 1 ? 1 : 3;
				PinyinHelper.setSoundNum(deck, side, soundNum);
				refreshTable();
			}
			else if (row.getSectionIndex() == 1) {
				// Option names take the current sound number as suffix, so English edits "Play
				// Count 3" and "Play Delay 3", the same slots read by soundNum - 1.
				int soundNum = PinyinHelper.getSoundNum(deck, side);
				if (row.getKey().equals("Play Count")) {
					OptionItem item = new OptionItem("Play Count " + soundNum, "Play Count", null, "Edit Current Deck", 5,
						 "Play sound X times\nValid values: 1 to 100.  Default = 1 || Play Count Footer", null, null, false, 0, null);
					navigator.openActivityWithArgs(this, ScreenActivity.class, item, 5, deck.getParentDeck(), deck, appState.getDataStore());
				}
				else if (row.getKey().equals("Repeat Delay")) {
					OptionItem item = new OptionItem("Play Delay " + soundNum, "Repeat Delay", null, "Edit Current Deck", 5,
						 "Delay X seconds between repeats\nValid values: 0 to 100.  Default = 0 || Repeat Delay Footer", null, null, false, 0, null);
					navigator.openActivityWithArgs(this, ScreenActivity.class, item, 5, deck.getParentDeck(), deck, appState.getDataStore());
				}
			}
			else
				PinyinHelper.setSubDeckFlag(deck, side, row.isChecked());
		}
		else if (mode.equals("ChineseVoice") || mode.equals("EnglishVoice")) {
			boolean chineseFlag = mode.equals("ChineseVoice");
			TtsManager.TtsLanguage ttsLanguage = (TtsManager.TtsLanguage)row.getTag();
			// The voice is written to the decks found by tags 1, 2 and 3 among the settings items,
			// at voice index 0 for Chinese or 2 for English.
			for (int i = 1; i <= 3; i++)
				Deck.findByTag(globalState.settings.getItems(), i, true).getOptions().setVoice(chineseFlag ? 0 : 2, ttsLanguage.toLanguageKey());
		}
		else if (mode.equals("WordList")) {
			// Toggle All inverts each subgroup's flag on its own, so two checked and one unchecked
			// become two unchecked and one checked. A single row takes its checkbox state. Both
			// paths save the lists and reset the study state.
			if (!longPress) {
				int altFlag = deck.getOptions().isUseAlternate() ? 1 : 0;
				if (row.getKey().equals("Toggle All")) {
					for (WordListSubgroup subgroup : ((WordListGroup)row.getTag()).subgroups)
						subgroup.setFlag(altFlag, !subgroup.isFlagSet(altFlag));
					deck.getOrCreateWordListSync().saveLists(false);
					tableView.setTableDef(buildTableDef());
				}
				else {
					((WordListSubgroup)row.getTag()).setFlag(altFlag, row.isChecked());
					deck.getOrCreateWordListSync().saveLists(false);
				}
				deck.resetStudyState();
			}
			else if (!row.getKey().equals("Toggle All")) {
				navigator.setExtraArgs("WordList_ShowWords", deck, wordList, row.getTag());
				navigator.openActivity(this, WordListActivity.class);
			}
		}
		else if (mode.equals("ManageLists")) {
			if (row.getKey().equals("Add List")) {
				navigator.setExtraArgs("AddList", deck, null);
				navigator.openActivity(this, WordListActivity.class);
			}
			else if (row.getKey().equals("Delete List")) {
				navigator.setExtraArgs("DeleteList", deck, null);
				navigator.openActivity(this, WordListActivity.class);
			}
			else if (row.getKey().equals("Reorder Lists")) {
				navigator.setExtraArgs("ReorderLists", deck, null);
				navigator.openActivity(this, WordListActivity.class);
			}
		}
		else if (mode.equals("AddList")) {
			final WordListInfo info = (WordListInfo)row.getTag();
			// Only button 1 of the two-button confirmation continues; any other button returns
			// without a request.
			DialogListener dialogListener = new DialogListener() {
				@Override
				public void onDialogResult(String text, String reason, int button) {
					if (button != 1)
						return;
					Callback requestResultCallback = new Callback() {
						@Override
						public void onResult(Object errorMessageO, Object resultO) {
							String errorMessage = (String)errorMessageO;
							HashMap result = (HashMap)resultO;
							globalState.helper.dismissDialogs();
							if (errorMessage != null)
								globalState.helper.showAlert("Error", errorMessage, 1, null);
							else {
								UpdateRequest updateResult = UpdateRequest.fromMap(result);
								// The response must hold exactly one word list; a null or
								// differently sized list shows an error instead.
								if (updateResult.wordLists == null || updateResult.wordLists.size() != 1)
									globalState.helper.showAlert("Error", "Invalid response from server.", 1, null);
								else {
									WordListStore.addListFromApi((WordListInfo)updateResult.wordLists.get(0));
									refreshTable();
								}
							}
						}
					};
					globalState.helper.showLoadingDialogFor(WordListActivity.this);
					UpdateRequest request = new UpdateRequest();
					request.wordListId = info.id;
					AppHelper.startApiRequest("GetListText", request.toMap(), "Vocab", PinyinHelper.getServerUrl(), requestResultCallback);
				}
			};			
			globalState.helper.showAlert("Add List?", info.name, 2, dialogListener);
		}
		else if (mode.equals("DeleteList")) {
			// Deletion is refused while two or fewer lists exist; with exactly 2, only the alert
			// is shown.
			if (deck.getOrCreateWordListSync().getLists().size() <= 2)
				globalState.helper.showAlert(null, "You can't delete the last word list.", 1, null);
			else {
				final WordList list = (WordList)row.getTag();
				DialogListener dialogListener = new DialogListener() {
					@Override
					public void onDialogResult(String text, String reason, int button) {
						if (button != 1)
							return;
						// The list is removed only after button 1 confirms, and the rebuild drops
						// its row.
						deck.getOrCreateWordListSync().deleteList(list);
						refreshTable();
					}
				};			
				globalState.helper.showAlert("Delete List?", list.name, 2, dialogListener);
			}
		}
		else if (mode.equals("ReorderLists")) {
			// The source index is the row where the reorder began, and the target is the row that
			// triggered the event; both are list positions because this screen shows every list in
			// order.
			int fromIndex = tableView.getInitalSelectedReorderTableRow().getRowIndex();
			int toIndex = row.getRowIndex();
			deck.getOrCreateWordListSync().moveList(fromIndex, toIndex);
		}
	}

	/**
	 * Replaces the whole table with a fresh build, so any option changed since is read again from
	 * the deck.
	 */
	private void refreshTable() {
		tableView.setTableDef(buildTableDef());
	}

	private void onTitleButton(int id) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (restartedAfterLowMemory)
			return;
		mode = (String)navigator.getExtraArgs().get(0);
		deck = (Deck)navigator.getExtraArgs().get(1);
		wordList = (WordList)navigator.getExtraArgs().get(2);
		// The fourth slot is optional; only word-list long presses supply it.
		if (navigator.getExtraArgs().size() >= 4)
			card = (WordListSubgroup)navigator.getExtraArgs().get(3);
		navigator.getExtraArgs().clear();

		LinearLayout linLayout = new LinearLayout(this);
		linLayout.setOrientation(LinearLayout.VERTICAL);
		
		// Tab titles come from the mode; unlisted modes fall back to the subgroup name, then the
		// list name, then the mode string itself.
		String tabName = mode.equals("StudyOptions") ? "Study Options" : mode.equals("CardsToStudy") ? "Cards to Study" :
			 mode.equals("CardsToStudy_Alt") ? "Additional Streak / Interval" : mode.equals("CardsToStudy_AltDir") ? "Other Direction" :
				 mode.equals("ManageLists") ? "Manage Lists" : mode.equals("AddList") ? "Add List" :
					 mode.equals("DeleteList") ? "Delete List" : mode.equals("ReorderLists") ? "Reorder Lists" :
						 mode.equals("DeckOptions") ? "Study Options" : mode.equals("DirectionOptions") ? deck.getDisplayName() : 
							 mode.equals("Question") ? "Question" : 
								 mode.equals("SpellingAnswer") ? "Spelling" : mode.equals("BasicStudyOptions") ? "Basic Study" :
									 mode.equals("SoundSide1") ? "Sound Side 1" : mode.equals("SoundSide2") ? "Sound Side 2" : 
										 mode.equals("ChineseVoice") ? "Chinese Voice" : mode.equals("EnglishVoice") ? "English Voice" :
											 mode.equals("Slideshow_AfterSound") ? "Delay After Sound" : 
												 card != null ? card.name : wordList != null ? wordList.name : mode;
		tabName = navigator.translate(tabName);

		titleBar = new FooterView(this, tabName, true, 11, 0, new TabListener() {
			@Override
			public void onAction(int id) {onTitleButton(id);}
		});
		linLayout.addView(titleBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setTitle(titleBar.getTitle());

		// Both taps and long presses go to onRowEvent with a flag telling them apart.
		tableView = new TableListView(this, buildTableDef(), false, new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean longPress) { onRowEvent(row, longPress);}
		});
		linLayout.addView(tableView, navigator.createLinearParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1, 0, 0));

		// Only these three modes get long-click handling, which matches the modes whose handlers
		// have long-press branches.
		if (mode.equals("WordList") || mode.equals("StudyOptions") || mode.equals("DeckOptions"))
			tableView.attachLongClickListener();

		if (mode.equals("ReorderLists")) {
			// The reorder screen adds a 68 dp edit bar bound to the table and starts reorder mode
			// at once, so row events here report moves.
			editBar = new EditBar(this, 2, null, tableView, null);
			linLayout.addView(editBar, LinearLayout.LayoutParams.MATCH_PARENT, navigator.scaleDp(68));
			tableView.bindControllers(null, editBar);
			editBar.show();
			editBar.beginReorder();
		}

		initLayout(linLayout);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (wordList == null)
			refreshTable();
		if (mode.equals("StudyOptions") && deck.getOptions().getMode() == 3)
			deck.resetStudyState();
	}

}
