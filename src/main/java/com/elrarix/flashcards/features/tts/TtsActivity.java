/*
 * Drives a table-based screen for a deck's text-to-speech setup, with the mode chosen by the
 * screenType string among the launch args: the main per-side summary, engine choice, Android
 * language and voice lists, Polly lists, the iSpeech list, and cached-file deletion. Each
 * drill-down reopens this same activity with new args, and onRowSelected dispatches taps by screen
 * type, section index and row tag. Voice picks write a type code (0 none, 99 Android, 90 Polly, 91
 * iSpeech) plus one voice key into the deck options and set settings.dataChanged. Bulk download
 * and delete run on threads that post back to the main handler to save and rebuild the table,
 * while cloud samples are cached as mp3 files and played through one MediaPlayer.
 */
package com.elrarix.flashcards.features.tts;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity2.HelpActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.deck.Card;
import app.deck.Deck;
import app.settings.AppContext;
import app.settings.AppHelper;
import app.settings.AppSettings;
import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;
import callbacks.ActionHandler;
import callbacks.Callback;
import callbacks.RowClickListener;
import callbacks.TabListener;
import table.OptionGroup;
import table.OptionItem;
import table.TableDef;
import table.TableRow;

public class TtsActivity extends BaseActivity {
	
	/**
	 * Package-visible so the downloader tasks can reach the main-thread handler.
	 */
	static AppContext globals = AppContext.getInstance();
	private static final AppHelper utils = AppHelper.getInstance();
	private static final AppSettings settings = AppSettings.getInstance();

	private String screenType;
	private Deck deck;
	/**
	 * Zero-based deck side being configured; launch arg 2, and on the main screen the tag of the
	 * tapped voice row.
	 */
	private int voiceIndex;
	/**
	 * Language passed as launch arg 3; it must be set for the VoiceSelectAndroid2 and
	 * VoiceSelectPolly2 screens, which read it directly.
	 */
	private TtsManager.TtsLanguage voiceEntry;
	private TableListView tableView;
	private FooterView headerView;
	private ActionHandler screenHandler;
	/**
	 * True while the voice-data poll loop is running; onPause clears it, which ends the loop at
	 * its next tick.
	 */
	private boolean downloading;
	
	private MediaPlayer mediaPlayer;
	/**
	 * Name of the most recently requested sample file; downloaders compare against it before
	 * playing.
	 */
	public String currentFileName;
	
	static {
		// Runs at class load; onCreate calls it again, and the containsKey guard keeps the second
		// call from replacing the group.
		registerOptionsScreen();
	}
	
	/**
	 * Builds the "TTS Options New" option group and stores it in the shared translation map,
	 * returning early if it is already there.
	 */
	private static void registerOptionsScreen() {
		HashMap<String,Object> options = settings.getTranslationMap();
		if (options.containsKey("TTS Options New")) return;
		OptionGroup item = new OptionGroup("TTS Options New", "TTS Options", "Help: Text to Speech (TTS)", "Modal Done", null);
		options.put(item.f(), item);
		{
			item.d("", null);
			item.a(-1, "TTS Alternate Text", "Alternative TTS Text", "Value 1", "List Current Deck");
			item.a(-1, "TTS Ignore Text in Paren", "Ignore Text in  (  )", "Value 1", "List Current Deck");
			item.d("Android Engine Only", "Custom HTML available:\n<pause 1.0>\n<pause-twospace 1.0>\n<pause-period 1.0>\n<pause-newline 1.0>");
			item.b(-1, "TTS Pause TwoSpace", "Pause after Two Spaces", "Value 1", "Edit Current Deck", 4, utils.translate("In Seconds")+"\n0.0 - 60.0", null, null, false, 0, null);
			item.b(-1, "TTS Pause Period", "Pause after Period", "Value 1", "Edit Current Deck", 4, utils.translate("In Seconds")+"\n0.0 - 60.0", null, null, false, 0, null);
			item.b(-1, "TTS Pause Newline", "Pause after New Line", "Value 1", "Edit Current Deck", 4, utils.translate("In Seconds")+"\n0.0 - 60.0", null, null, false, 0, null);
		}
	}
	
	@SuppressWarnings("deprecation") 
	private void speakText(TextToSpeech tts, Voice voiceData, Locale locale, String text) {
		// A Voice takes precedence over the locale; QUEUE_FLUSH drops whatever this engine was
		// already saying.
		if (voiceData != null)  tts.setVoice(voiceData);
		else tts.setLanguage(locale);
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
	}
	
	/**
	 * Header position 1 opens the TTS options screen and 10 opens help; any other position does
	 * nothing.
	 */
	private void onHeaderButton(int side) {
		if (side == 1) {
			OptionGroup item = (OptionGroup)globals.settings.getTranslationMap().get("TTS Options New");
			utils.openActivityAnimatedWithArgs(this, ScreenActivity.class, item, globals.settings.getDataStore());
		}
		else if (side == 10) utils.openActivityAnimatedWithArgs(this, HelpActivity.class, "Text to Speech (TTS)");
	}
	
	private void scheduleDownloadCheck() {
		// Re-posts itself every 1000 ms with no attempt limit, and stops only when downloading is
		// cleared or the first voice reports installed.
		utils.getHandler().postDelayed(new Runnable() { @Override public void run() {	// check on downloading every second
			if (!downloading) return;
			TtsManager.loadLanguageVoices(voiceEntry);
			// Assumes loadLanguageVoices leaves at least one voice in the list.
			if (voiceEntry.voices.get(0).installed) {
				downloading = false;
				refreshTable();
			}
			else scheduleDownloadCheck();
		}}, 1000);
	}
	
	/**
	 * onRowSelected reads the section index and row order produced here, so adding or reordering
	 * sections means updating both methods together.
	 */
	private TableDef buildTableDef() {
		TableDef def = new TableDef();
		if (screenType.equals("Main")) {
			int sideCount = deck.getMaxNewLevel();
			boolean needsDownload = false;
			boolean canDelete = false;
			// One scan sets both button states and stops early once both are true.
			for (Card card: deck.getVisibleCards()) {
				String prefix = card.getDeck().getDeckPrefix(false);
				for (int side = 0; side < sideCount; side++) {
					int code = deck.getOptions().getVoiceTypes()[side];
					String mediaName = card.getMediaName(side);
					// Codes 1 to 98 are voices that need audio files; 0 (none) and 99 (Android,
					// spoken live) need none.
					boolean tts = (code > 0 && code < 99);
					boolean ttsMedia = (mediaName != null && mediaName.startsWith("tts_"));
					boolean mediaCached = (ttsMedia && utils.fileExists(prefix + mediaName));
					// Needs a download when the side has no media, or has tts_ media whose file is
					// missing; other media, such as a recording, blocks it. Example: code 90,
					// media null, rendered text present gives needsDownload true.
					if (tts && (mediaName == null || (ttsMedia && !mediaCached))) {
						CharSequence renderedText = card.getRenderedFieldAt(side);
						if (renderedText != null) needsDownload = true;
					}
					// canDelete is declared outside the card loop, so one cached file anywhere in
					// the deck enables deletion.
					if (mediaCached) canDelete = true;
				}
				if (canDelete && needsDownload) break;
			}
			// Section 0; each row is tagged with its side so a tap can open the voice chooser for
			// that side.
			def.addSection("TTS Voice", null, true);
			for (int side = 0; side < sideCount; side++) {
				def.addRow(-1, 6, "Voice "+(side+1), TtsManager.getSlotLabel(deck, side), "", null, true, true, side);
			}
			def.addSection("", null, false);
			// Section 1.
			def.addButtonRow(-1, 3, "Download Sound", "", false, true, null).setEnabled(needsDownload);
			def.addSection("TTS Speed", null, true);
			for (int side = 0; side < sideCount; side++) {
				// Section 2; the row key ends in "Speed", which onRowSelected matches.
				def.addRow(-1, 6, "Voice "+(side+1)+" Speed", TtsManager.getSignedOffset(deck, side), "", null, true, true, side);
			}
			def.addSection("", null, false);
			def.addButtonRow(-1, 0, "Delete Existing TTS Files", "", true, true, null).setEnabled(canDelete);
			def.addSection("Sample Text", null, true);
			for (int side = 0; side < sideCount; side++) {
				// The sample text comes from the first card in getCardList2, or is null when that
				// list is empty.
				String text = deck.getCardCount2() > 0 ? deck.getCardList2().get(0).getFieldText(side) : null;
				def.addRow(-1, 7, "Text "+(side+1), text, "", null, false, true, null).maxLength = 100;
			}
		}
		else if (screenType.equals("VoiceSelectMain")) {
			// Section 0 here; a tap on any row in it resets the voice, and the "None" row is shown
			// only when a voice is set.
			def.addSection("Current Voice", null, true);
			String slotDescription = TtsManager.getSlotDescription(deck, voiceIndex);
			def.addButtonRow(-1, 1, slotDescription != null ? slotDescription : utils.translate("None"), null, false, false, null);
			if (slotDescription != null) {
				def.addButtonRow(-1, 3, "None", "", false, true, null);
			}
			// Section 1: row 0 is Android and row 1 is Polly, matched by subKind in onRowSelected.
			def.addSection("TTS Engines", "* requires mp3 download", true);
			def.addButtonRow(-1, 0, "Android", "", true, true, null);
			def.addButtonRow(-1, 0, "Amazon Polly", utils.translate("Amazon Polly")+" *", true, true, null); 
		}
		else if (screenType.equals("VoiceSelectAndroid")) {
			// While loadingEngines is true, languages appear as buttons that drill into the
			// per-voice screen; otherwise they are options selected directly.
			boolean loadRequired = TtsManager.loadingEngines;
			String voiceKey = TtsManager.getVoiceCode(deck, voiceIndex);
			for (TtsManager.TtsEngine engine: TtsManager.ttsEngines) {
				if (engine.available) {
					def.addSection(engine.label, null, true);
					for (TtsManager.TtsLanguage language: engine.languages) {
						// The option is checked when the language key equals the side's stored
						// voice key.
						if (!loadRequired) def.addOption(-1, 17, language.displayName, null, language.toLanguageKey().equals(voiceKey), language);
						else def.addButtonRow(-1, 0, language.displayName, null, true, true, language);
					}
				}
			}
			def.addSection(null, "");
		}
		else if (screenType.equals("VoiceSelectAndroid2")) {
			String voiceKey = TtsManager.getVoiceCode(deck, voiceIndex);
			// Reads the first voice, so voiceEntry must hold at least one voice.
			boolean downloaded = voiceEntry.voices.get(0).installed;
			if (downloaded) {
				def.addSection(voiceEntry.displayName, null);
				// The Default row has a null tag, which onRowSelected stores as the language key;
				// named voice rows are listed only when there are two or more.
				def.addRow(-1, 14, "Default", null, "", null, 0, false, false, voiceEntry.toLanguageKey().equals(voiceKey), downloaded, !downloaded, false, null);
				if (voiceEntry.voices.size() > 1) {
					for (TtsManager.TtsVoice voice: voiceEntry.voices) {
						def.addRow(-1, 14, voice.displayName, null, null, null, 0, false, false, voice.toVoiceKey().equals(voiceKey), downloaded, !downloaded, false, voice);
					}
				}
			}
			else {
				def.addSection(voiceEntry.displayName, null);
				// Shown when the voice data is not installed yet, and it starts the poll loop.
				def.addButtonRow(-1, 3, "Download", "", false, true, null);
			}
			def.addSection(null, "");
		}
		else if (screenType.equals("VoiceSelectPolly")) {
			// Polly languages are buttons that open the per-voice screen with the language as
			// voiceEntry.
			ArrayList<TtsManager.TtsLanguage> polly = TtsManager.getPollyVoices();
			def.addSection("", null, false);
			for (TtsManager.TtsLanguage language: polly) {		
				def.addButtonRow(-1, 0, language.displayName, null, true, true, language);
			}
			def.addSection(null, "");
				
		}
		else if (screenType.equals("VoiceSelectPolly2")) {
			String voiceKey = TtsManager.getVoiceCode(deck, voiceIndex);
			def.addSection(voiceEntry.displayName, null, false);
			for (TtsManager.TtsVoice voice: voiceEntry.voices) {
				// Each voice is checked when its Polly key equals the stored cloud key.
				def.addOption(-1, 14, voice.displayName, null, voice.toPollyKey().equals(voiceKey), voice);
			}
			def.addSection(null, "");			
		}
		else if (screenType.equals("VoiceSelectISpeech")) {
			String voiceKey = TtsManager.getVoiceCode(deck, voiceIndex);
			ArrayList<TtsManager.TtsLanguage> ispeech = TtsManager.getISpeechVoices();
			def.addSection("", null, false);
			for (TtsManager.TtsLanguage language: ispeech) {
				def.addOption(-1, 14, language.displayName, null, language.toIspeechKey().equals(voiceKey), language);
			}
			def.addSection(null, "");			
		}
		else if (screenType.equals("Delete")) {
			// Sides with no cached tts_ file get no section, so section indexes do not match
			// sides; each delete row is tagged with its side instead.
			int sideCount = deck.getMaxNewLevel();
			for (int side = 0; side < sideCount; side++) {
				boolean canDelete = false;
				for (Card card: deck.getVisibleCards()) {
					String mediaName = card.getMediaName(side);
					boolean ttsMedia = (mediaName != null && mediaName.startsWith("tts_"));
					// Here a file counts as cached when getMediaUri returns non-null, while the
					// main screen checks the file path directly.
					boolean mediaCached = (ttsMedia && card.getMediaUri(side, true) != null);
					if (mediaCached) canDelete = true;
					if (canDelete) break;
				}
				if (canDelete) {
					def.addSection("Voice "+(side+1), null, true);
					String slotDescription = TtsManager.getSlotDescription(deck, side);
					def.addButtonRow(-1, 1, slotDescription != null ? slotDescription : utils.translate("None"), null, false, false, null);
					def.addButtonRow(-1, 3, "Delete Existing TTS Files", "", false, true, side);
				}
			}
		}
		return def;
	}
	
	private void onRowSelected(TableRow row) {
		// Section index, row index and tag of the tapped row together pick the action.
		int kind = row.getSectionIndex();
		Object data = row.getTag();
		int subKind = row.getRowIndex();
		if (screenType.equals("Main")) {
			// The tag of a voice row is its side, passed on as voiceIndex.
			if (kind == 0) utils.openActivityWithArgs(this, TtsActivity.class, "VoiceSelectMain", deck, row.getTag(), null);
			else if (row.getKey().endsWith("Speed")) {
				int side = (Integer)data;
				// The key "Speed N" carries side+1 in its last character, which applySpeed and
				// getSpeedLabel parse back, so only sides 1 to 9 round-trip. Example: side 2 gives
				// "Speed 3", which maps back to index 2.
				OptionItem item = new OptionItem("Speed "+(side+1), "Voice "+(side+1)+" Speed", null, "List", 0, null, null, null, false, 0, null);
				utils.openActivityWithArgs(this, ScreenActivity.class, item, 0, null, null, screenHandler);
			}
			else if (row.getKey().equals("Download Sound")) {
				if (!utils.isNetworkAvailable()) { utils.showAlert(null, "No internet connection.", 1, null); return; }
				boolean iSpeechFound = false;
				// Checks the first five entries whatever the side count, so getVoiceTypes must
				// have at least five. Codes 1 to 89 and 91 count as iSpeech and stop the whole
				// download.
				for (int side = 0; side < 5; side++) {
					int code = deck.getOptions().getVoiceTypes()[side];
					if ((code > 0 && code < 90) || code == 91) iSpeechFound = true;
				}
				if (iSpeechFound) { utils.showAlert(null, "iSpeech voices are no longer supported.  Please select another voice.", 1, null); return; }
				utils.showLoadingDialogFor(this);
				// The conversion runs off the main thread; saving, closing the dialogs and
				// rebuilding the table are posted back to the main handler.
				new Thread(new Runnable() { @Override public void run() {
					TtsManager.convertMissingAudio(deck, null, false);
					globals.helper.getHandler().post(new Runnable() { @Override public void run() {
						globals.settings.saveAll();
						globals.helper.dismissDialogs();
						globals.helper.dismissProgress();
						globals.settings.dataChanged = true;
						refreshTable();
					}});
				}}).start();
			}
			else if (row.getKey().equals("Delete Existing TTS Files")) {
				utils.openActivityWithArgs(this, TtsActivity.class, "Delete", deck, 0, null);
			}
		}
		else if (screenType.equals("VoiceSelectMain")) {
			if (kind == 0) {
				// Clearing a side: type 0 and both voice keys set to null.
				deck.getOptions().setVoiceType(voiceIndex, 0);
				deck.getOptions().setSystemVoiceKey(voiceIndex, null);
				deck.getOptions().setCloudVoiceKey(voiceIndex, null);
				settings.dataChanged = true;
				refreshTable();
			}
			else if (kind == 1) {
				if (subKind == 0) {				
					// Opens the Android list at once if engines exist; otherwise it waits behind a
					// loading dialog for initTtsEngines to call back.
					if (TtsManager.hasTtsEngines()) {
						utils.openActivityWithArgs(this, TtsActivity.class, "VoiceSelectAndroid", deck, voiceIndex, null);
					}
					else {
						globals.helper.showLoadingDialog(this);
						TtsManager.initTtsEngines(new Callback() { @Override public void onResult(Object result1, Object result2) {
							globals.helper.dismissDialog();
							utils.openActivityWithArgs(TtsActivity.this, TtsActivity.class, "VoiceSelectAndroid", deck, voiceIndex, null);
						}});
					}
				}
				else if (subKind == 1) utils.openActivityWithArgs(this, TtsActivity.class, "VoiceSelectPolly", deck, voiceIndex, null);
				else if (subKind == 2) utils.openActivityWithArgs(this, TtsActivity.class, "VoiceSelectISpeech", deck, voiceIndex, null);
			}
		}
		else if (screenType.equals("VoiceSelectAndroid")) {
			// While engines are still loading, a tap drills into the voice screen; otherwise it
			// selects the language, stores type 99 and clears the cloud key.
			if (TtsManager.loadingEngines) {
				TtsManager.TtsLanguage language = (TtsManager.TtsLanguage)data;
				utils.openActivityWithArgs(this, TtsActivity.class, "VoiceSelectAndroid2", deck, voiceIndex, language);
			}
			else {
				TtsManager.TtsLanguage language = (TtsManager.TtsLanguage)data;
				deck.getOptions().setVoiceType(voiceIndex, 99);
				deck.getOptions().setSystemVoiceKey(voiceIndex, language.toLanguageKey());
				deck.getOptions().setCloudVoiceKey(voiceIndex, null);
				settings.dataChanged = true;
				if (language.sampleSentence != null) {
					TextToSpeech tts = language.engine.tts;
					tts.setLanguage(language.locale);
					// The sample uses the side's stored speed step, converted into a rate
					// multiplier.
					tts.setSpeechRate(TtsManager.getSpeedMultiplier(deck.getOptions().getTtsSpeeds()[voiceIndex]));
					tts.speak(language.sampleSentence, TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		}
		else if (screenType.equals("VoiceSelectAndroid2")) {
			if (row.getKey().equals("Download")) {
				if (!utils.isNetworkAvailable()) { utils.showAlert(null, "No internet connection.", 1, null); return; }
				// Guards against starting a second poll loop while one is running.
				if (!downloading) {
					TextToSpeech tts = voiceEntry.engine.tts;
					// Speaks an empty string with the language set before polling for the install.
					speakText(tts, null, voiceEntry.locale, "");
					Toast.makeText(this, utils.translate("Downloading..."), Toast.LENGTH_SHORT).show();
					downloading = true;
					scheduleDownloadCheck();
				}
			}
			else {
				TtsManager.TtsVoice voice = (TtsManager.TtsVoice)data;
				deck.getOptions().setVoiceType(voiceIndex, 99);
				// A null tag means the Default row, which stores the language key instead of a
				// voice key.
				deck.getOptions().setSystemVoiceKey(voiceIndex, voice != null ? voice.toVoiceKey() : voiceEntry.toLanguageKey());
				deck.getOptions().setCloudVoiceKey(voiceIndex, null);
				settings.dataChanged = true;
				if (voiceEntry.sampleSentence != null) {
					TextToSpeech tts = voiceEntry.engine.tts;
					if (voice == null) speakText(tts, null, voiceEntry.locale, voiceEntry.sampleSentence);
					else speakText(tts, voice.voice, null, voiceEntry.sampleSentence);
				}
			}
		}
		else if (screenType.equals("VoiceSelectPolly")) {
			TtsManager.TtsLanguage language = (TtsManager.TtsLanguage)data;
			utils.openActivityWithArgs(this, TtsActivity.class, "VoiceSelectPolly2", deck, voiceIndex, language);
		}
		else if (screenType.equals("VoiceSelectPolly2")) {
			TtsManager.TtsVoice voice = (TtsManager.TtsVoice)data;
			// Polly picks store type 90 and the cloud key, and clear the system key.
			deck.getOptions().setVoiceType(voiceIndex, 90);
			deck.getOptions().setCloudVoiceKey(voiceIndex, voice.toPollyKey());
			deck.getOptions().setSystemVoiceKey(voiceIndex, null);
			settings.dataChanged = true;
			if (voiceEntry.sampleSentence != null) playSample(voice, null, voiceEntry.sampleSentence);
		}
		else if (screenType.equals("VoiceSelectISpeech")) {
			TtsManager.TtsLanguage language = (TtsManager.TtsLanguage)data;
			// iSpeech picks store type 91 and the cloud key.
			deck.getOptions().setVoiceType(voiceIndex, 91);
			deck.getOptions().setCloudVoiceKey(voiceIndex, language.toIspeechKey());
			deck.getOptions().setSystemVoiceKey(voiceIndex, null);
			settings.dataChanged = true;
			if (language.sampleSentence != null) playSample(null, language, language.sampleSentence);
		}
		else if (screenType.equals("Delete")) {
			// The delete row's tag is its side; the files are cleared on a thread and the table is
			// rebuilt on the main handler.
			final int side = (Integer)data;
			utils.showLoadingDialogFor(this);
			new Thread(new Runnable() { @Override public void run() {
				TtsManager.clearCachedAudio(deck, side);
				globals.helper.getHandler().post(new Runnable() { @Override public void run() {
					globals.settings.saveAll();
					globals.helper.dismissDialogs();
					globals.settings.dataChanged = true;
					refreshTable();
				}});
			}}).start();
		}
	}
	
	/**
	 * Stops and releases any earlier player, so only one sample sounds at a time. On any failure
	 * the new player is released and left null without a message.
	 */
	final void playFile(String filePath) {
		if (mediaPlayer != null) { try { mediaPlayer.stop(); } catch (Exception e) {} mediaPlayer.release(); mediaPlayer = null; }
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			mediaPlayer.setVolume(1.0f, 1.0f);
			mediaPlayer.start();
		} catch (Exception e) { mediaPlayer.release(); mediaPlayer = null; }
	}
	
	/**
	 * Samples are cached per voice and speed. Example: Polly voice with codes L and G at speed -2
	 * gives "Polly L G -2.mp3". A cached file plays at once; otherwise currentFileName is set
	 * before the download thread starts, so only the newest request plays when it lands.
	 */
	private void playSample(TtsManager.TtsVoice voice, TtsManager.TtsLanguage iSpeech, String sampleSentence) {
		String baseDirectory = globals.settings.getBasePath()+"SampleTtsMp3/";
		// The app crashes with a message if the cache directory is missing and cannot be created.
		if (!globals.helper.fileExists(baseDirectory)) if (!globals.helper.makeDirectories(baseDirectory)) globals.helper.crashWithMessage("SampleTtsMp3 directory could not be created.");
		int speed = deck.getOptions().getTtsSpeeds()[voiceIndex];
		String fileName = voice != null ? String.format(Locale.US, "Polly %s %s %d.mp3", voice.languageCode, voice.genderCode, speed) : String.format(Locale.US, "iSpeech %s %d.mp3", iSpeech.voiceId, speed);
		String filePath = baseDirectory+fileName;
		if (globals.helper.fileExists(filePath)) playFile(filePath);
		else {
			currentFileName = fileName;
			if (voice != null) new Thread(new PollyDownloader(this, voice, speed, sampleSentence, filePath, fileName)).start();
			else new Thread(new ISpeechDownloader(this, iSpeech, speed, sampleSentence, filePath, fileName)).start();		
		}
	}
	
	private void refreshTable() {
		// Replaces the whole table, so all button states and checkmarks are recomputed from the
		// deck.
		tableView.setTableDef(buildTableDef());
	}
	
	/**
	 * This and the next empty method are ActionHandler callbacks this activity does not need.
	 */
	public void onScreenEnter(OptionItem item, final ScreenActivity screen) {
	}
	
	public void onScreenChanged(OptionItem item, String value, Deck oldDeck, Deck newDeck, boolean enableApply) {
	}
	
	/**
	 * Recovers the side from the key's last character and drops a leading "+" before parsing.
	 * Example: key "Speed 2" with value "+3" stores 3 at index 1.
	 */
	public void applySpeed(OptionItem item, String value, ScreenActivity screen) {
		String itemName = item.getKey();
		if (itemName.startsWith("Speed ")) {
			int side = utils.parseIntSafe(itemName.substring(itemName.length() -1));
			if (value.startsWith("+")) value = value.substring(1);
			deck.getOptions().setTtsSpeed(side-1, utils.parseIntSafe(value));
		}
	}
	/**
	 * Returning null here makes validateValue return null for every item.
	 */
	public String getInitialValue(OptionItem item, String defaultValue) {
		return null;
	}
	
	@SuppressWarnings("deprecation")
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (restartedAfterLowMemory) return;
		screenType = (String)utils.getExtraArgs().get(0);
		deck = (Deck)utils.getExtraArgs().get(1);
		// Unboxing needs a non-null Integer at position 2 for every screen type.
		voiceIndex = (Integer)utils.getExtraArgs().get(2);
		voiceEntry = (TtsManager.TtsLanguage)utils.getExtraArgs().get(3);
		utils.getExtraArgs().clear();
		
		// Adapts the picker callbacks to this activity; it is handed to ScreenActivity when a
		// speed row is opened.
		screenHandler = new ActionHandler() {
			@Override public ArrayList getChoices(OptionItem item) { return TtsActivity.this.getListItems(item); }
			@Override public String validateValue(OptionItem item, String defaultValue) { return TtsActivity.this.getInitialValue(item, defaultValue); }
			@Override public String getAllDecksValue(OptionItem item) { return TtsActivity.this.getHeaderText(item); }
			@Override public String getValue(OptionItem item) { return TtsActivity.this.getSpeedLabel(item); }
			@Override public void onButton(OptionItem item, ScreenActivity screen) { TtsActivity.this.onScreenEnter(item, screen); }
			@Override public void onValueChanged(OptionItem item, String value, Deck oldDeck, Deck newDeck, boolean enableApply) { TtsActivity.this.onScreenChanged(item, value, oldDeck, newDeck, enableApply); }
			@Override public void setValue(OptionItem item, String value, ScreenActivity screen) { TtsActivity.this.applySpeed(item, value, screen); }
			@Override public String getDeckValue(OptionItem item, Deck oldDeck, Deck newDeck) { return TtsActivity.this.getFooterText(item, oldDeck, newDeck); }
		};
		
		registerOptionsScreen();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		// Screens with no mapping, such as Delete, use the raw screen type as their title before
		// translation.
		String title = screenType;
		if (screenType.equals("Main")) title = "TTS";
		else if (screenType.equals("VoiceSelectMain")) title = "Voice "+(voiceIndex+1);
		else if (screenType.startsWith("VoiceSelectAndroid")) title = "Android";
		else if (screenType.startsWith("VoiceSelectPolly")) title = "Amazon Polly";
		else if (screenType.startsWith("VoiceSelectISpeech")) title = "iSpeech";
		title = utils.translate(title);
		
		int icon = screenType.equals("Main") ? 34 : 0;
		headerView = new FooterView(this, title, false, 11, icon, new TabListener() { @Override public void onAction(int position) { TtsActivity.this.onHeaderButton(position); } });
		layout.addView(headerView, -1, -2);
		
		setTitle(headerView.getTitle());
		// Long presses are handled the same as taps.
		tableView = new TableListView(this, buildTableDef(), false, new RowClickListener() { @Override public void onRowClick(TableRow row, boolean longDown) { TtsActivity.this.onRowSelected(row); } });
		layout.addView(tableView, utils.createLinearParams(-1, -2, 1, 0,0));
		initLayout(layout);
		
		// A one-time tip for the Android list when engines are not loading; the flag is saved
		// before the alert, so it shows once even if dismissed at once.
		if ((screenType.equals("VoiceSelectAndroid")) && (!TtsManager.loadingEngines)) {
			int shown = utils.getPrefInt("TtsPre21_2019_06");
			if (shown == 1) return;
			utils.putIntSave("TtsPre21_2019_06", 1);
			utils.showAlert("Tip", "Not all languages may currently be installed.  Selecting a language will auto-install Google voice data.", 1, null);
		}
	}
	
	/**
	 * Clearing downloading ends any poll loop; onRestart rebuilds the table so changes made in
	 * child screens show on return.
	 */
	@Override protected void onPause() { super.onPause(); downloading = false; }
	@Override protected void onRestart() { super.onRestart(); refreshTable(); }
	@Override protected void onDestroy() {
		// Stopping can throw in some player states, so it is guarded, and the player is still
		// released.
		if (mediaPlayer != null) { try { mediaPlayer.stop(); } catch (Exception e) {} mediaPlayer.release(); mediaPlayer = null; }
		super.onDestroy();
	}
	public String getHeaderText(OptionItem item) { return null; }
	public String getFooterText(OptionItem item, Deck oldDeck, Deck currentDeck) { return null; }
	public ArrayList getListItems(OptionItem item) {
		String itemName = item.getKey();
		// Speed choices are the strings -5 to +5; any other key crashes with a message.
		if (itemName.startsWith("Speed ")) return utils.toArrayList("-5", "-4", "-3", "-2", "-1", "0", "+1", "+2", "+3", "+4", "+5");
		utils.crashWithMessage("Unknown item name in screenGetList: "+itemName);	return null;
	}
	/**
	 * Positive speeds get a "+" so they match the list entries. Example: 3 gives "+3", 0 gives
	 * "0", -2 gives "-2".
	 */
	public String getSpeedLabel(OptionItem item) {
		String itemName = item.getKey();
		if (itemName.startsWith("Speed ")) {
			int side = utils.parseIntSafe(itemName.substring(itemName.length() -1));
			int speed = deck.getOptions().getTtsSpeeds()[side-1];
			String prefix = speed > 0 ? "+" : "";
			return String.format(Locale.US, "%s%d", prefix, speed);
		}
		else return null;
	}
}
