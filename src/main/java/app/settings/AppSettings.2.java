/*
 * Builds every settings screen definition the app can show and stores each one in the shared
 * screens map, keyed by whatever the group's f() returns. One long method creates an OptionGroup
 * per screen, registers it at once, fills it through calls on the group, and then reuses the same
 * local variable for the next screen. Which headers, footers and rows exist is decided once, at
 * build time, from the boolean edition and mode fields and from show-flags read through
 * getDeckDatabase() and appSettings. Those objects, screens, settings and languageCode must all be
 * ready before the method runs. Two helpers declared elsewhere in the class,
 * updatePartnerOptions() and fillSpacedRepetitionOptions(), are called right after their own
 * groups are registered.
 */
package app.settings;

import app.deck.GlobalOptions;
import app.deck.SyncManager;
import com.elrarix.flashcards.R;
import table.OptionGroup;
import table.OptionItem;
import java.util.HashMap;
import java.util.Locale;

// This file holds part 2 of 14 of the AppSettings class. It builds the menu trees for the
// settings screens. Members used here but declared in other parts of the class:
//   private void updatePartnerOptions()
//   public void fillSpacedRepetitionOptions()
//   public GlobalOptions getDeckDatabase()
public class AppSettings {
	public boolean featureFlag;
	/**
	 * When true, several rows are left out: Text Colors and vertical alignment on the font screen,
	 * Allow Pause and Clear Statistics in some variants, and the external-storage row in Other
	 * Options. In the advanced global menu it also adds Slideshow.
	 */
	public boolean encryptResponses;
	/**
	 * Changes wording and a few rows: the slideshow delay title, the hyphenated goal screen title,
	 * the Cards to Study header, and whether Deck Stats offers Exclude Slideshow Time or a Reset
	 * entry.
	 */
	public boolean altGoalMode;
	/**
	 * Selects the partner branches of Deck Options, Sound and Cards to Study, relabels Cards to
	 * Study on the GTown deck menu, and hides Show Bar on the simple timer screen.
	 */
	public boolean partnerEdition;
	/**
	 * Picks the lite footer text in both global menus and, in the basic one, drops the Support and
	 * Rate rows. In the advanced menu it hides Mail PDF Files.
	 */
	public boolean customLite;
	public int menuState;
	/**
	 * Mostly read as the first half of '!animateCards || ...' tests. When it is false, every such
	 * row is added without consulting the deck database. When it is true, the matching
	 * deck-database flag decides. It also chooses the full or compact Add Deck and Edit Deck
	 * menus.
	 */
	public boolean animateCards;
	private SyncManager deckSettings;
	/**
	 * Adds the Show English toggle to Other Options and suppresses the Download Font footer.
	 */
	private boolean forceEnglish;
	/**
	 * Only prefixes are tested, through startsWith. "en" adds Privacy Policy and the alternate
	 * mouse control row, and "de" or "ko" choose the credit footers. A null value would throw at
	 * the first test.
	 */
	public String languageCode;
	/**
	 * Supplies every translated label through translate(), plus the market URL check, the package
	 * id, the dpi text and the German/Korean test. All such text is fixed at the moment this
	 * method runs.
	 */
	private AppUtil settings;
	public boolean stateFlag;
	/**
	 * Raw map from each group's f() result to the group. This method only calls put. A later put
	 * with an equal key replaces the earlier group, and entries left from a previous run stay
	 * unless overwritten.
	 */
	private HashMap screens;
	/**
	 * Adds the TOCFL sync, script, exam and update-check rows. Together with isChineseApp it also
	 * adds the two colouring toggles on Tone Colors.
	 */
	public boolean isTocfl;
	public int menuMode;
	public boolean settingFlag;
	/**
	 * Read directly, not through getDeckDatabase(), for the MC hide-answer timer rows on both
	 * Timers screens. It must therefore be non-null before the method is called.
	 */
	private GlobalOptions appSettings;
	/**
	 * The widest gate in this method. It adds sync, notifications, language, videos, privacy, card
	 * links and many advanced rows, and selects the full Sound, Add Deck and Edit Deck layouts.
	 */
	public boolean cloudSyncEnabled;
	/**
	 * Together with isTocfl it replaces the single Tone Colors row with a sync row plus Tone
	 * Colors. It also hides Other Options, picks the Chinese footer, and adds the colouring
	 * toggles.
	 */
	public boolean isChineseApp;
	/**
	 * Adds About to the advanced global menu and Clear Statistics to the full deck menu. It can
	 * hide Card Animation and the view extras, and it selects the last Sound layout.
	 */
	public boolean useJapaneseTheme;
	/**
	 * Switches many screens to a browse-style layout, changes back labels, and is the only
	 * condition under which the Browse Only deck screens are registered.
	 */
	public boolean applyToAllDecks;
	/**
	 * Adds Slideshow, Mail PDF Files (outside lite) and, on the Control screen, Study Buttons even
	 * without cloud sync.
	 */
	public boolean extendedMenus;

	/**
	 * Registers all screens in a fixed order. Each block creates a group, puts it into screens
	 * straight away, and then appends headers and rows in display order. The map holds the same
	 * object the later calls modify, so filling after the put is enough. Because the local
	 * variable is reassigned at every block, rows for a screen must be appended before the next
	 * new OptionGroup.
	 */
	private void buildGlobalOptionsMenus() {
		OptionGroup group;
		// The last constructor argument is "Back" when applyToAllDecks is set and "Options"
		// otherwise. The basic variant below always passes "Options".
		group = new OptionGroup("Global Options - Adv", "Global Options",
		"Help: Top_Global", "Modal Done", (applyToAllDecks ? "Back" : "Options"));
		screens.put(group.f(), group);
		group.d(null, null);
		// These four rows share one gate shape. With animateCards off they are always present.
		// With it on, each needs its own deck-database flag; for example, Card Theme needs
		// getShowHeaderIcons() to be true. Because || short-circuits, getDeckDatabase() is called
		// here only when animateCards is on.
		if (!animateCards || getDeckDatabase().getShowHeaderIcons())
            group.a(0, "Card Theme", null, "Value 1", "Callback");
		if (!animateCards || getDeckDatabase().getShowKanaOnly())
            group.a(0, "App Theme", null, "Value 1", "Callback");
		if (!animateCards || getDeckDatabase().getShowPlayer())
            group.a(0, "Control", null, "Button L w Arrow", "Screen: Control");
		if (!animateCards || getDeckDatabase().getShowBrowseCounts())
            group.a(0, "Global View Menu", "View", "Button L w Arrow", "Screen: Global View Menu");
		// Slideshow appears when either extendedMenus or encryptResponses is set, and points at
		// the Slideshow screen built further down.
		if (extendedMenus || encryptResponses)
            group.a(0, "Slideshow", null, "Button L w Arrow", "Screen: Slideshow");
		// Cloud Sync passes a null target, unlike the rows around it that name a screen or
		// "Callback".
		if (cloudSyncEnabled)
            group.a(0, "Cloud Sync", "Sync", "Button L w Arrow", null);
		// Neither the Chinese app nor TOCFL: one Tone Colors row, with o(true) applied to the row
		// that a(...) returns. Otherwise a sync row comes first and Tone Colors follows without
		// that call.
		if (!(isChineseApp || isTocfl))
            group.a(0, "Tone Colors", null, "Button L w Arrow", null).o(true);
		else {
			// The title is "Sync" in the Chinese app. A TOCFL-only build (isTocfl true,
			// isChineseApp false) gets "Tocfl Sync".
			group.a(0, "Tocfl Sync", (isChineseApp ? "Sync" : "Tocfl Sync"), "Button L w Arrow", null);
			group.a(0, "Tone Colors", null, "Button L w Arrow", null);
			}
		if (cloudSyncEnabled)
            group.a(0, "Notifications", null, "Button L w Arrow", "Callback");
		if (cloudSyncEnabled)
            group.a(0, "App Language", null, "Button L w Arrow", null);
		// Other Options is offered only when applyToAllDecks and isChineseApp are both off. With
		// applyToAllDecks on, Lock Orientation is placed directly in this menu instead.
		if (!applyToAllDecks && !isChineseApp)
            group.a(0, "Other Options", "Other", "Button L w Arrow", "Screen: Other Options");
		if (applyToAllDecks)
            group.a(0, "Lock Orientation", null, "Bool", null);
		if (isTocfl)
            group.a(0, "Tocfl Trad Simp", "Simplified / Trad.", "Value 1", "List");
		// The second text argument explains the Taiwan choice, and the final argument is an empty
		// string where most c calls pass null or a key.
		if (isTocfl)
            group.c(0, "Tocfl Location Exam", "Location / Exam", "Value 1", "List", "Taiwan: 1) Focus on Taiwan's pronunciation 2) Show difficulty level of words based on TOCFL instead of HSK exam.", "");

		// The first matching case picks the footer. Cloud sync outranks the Chinese app, so
		// cloudSyncEnabled and isChineseApp both true gives the full or lite text. Every branch
		// makes exactly one d call, so the count of d calls before the next section is the same in
		// all four cases, including the empty one.
		if (cloudSyncEnabled && !customLite)
		    group.d("\nFlashcards Deluxe\nVersion 4.76\n", null);
		else if (cloudSyncEnabled && customLite)
		    group.d("\nFlashcards Deluxe Lite:\nmax 6 decks, 6 cards per deck\nVersion 4.76\n", null);
        else if (isChineseApp)
            group.d("\nài Chinese\nVersion 0.1\n", null);
        else
            group.d("", null);
		// Opens the section whose rows below pass 2, apart from Training Videos, which passes -1.
		group.d(null, null);
		// Mail PDF Files needs extendedMenus and is withheld from the lite build even then.
		if (extendedMenus && !customLite)
            group.a(2, "Mail PDF Files", null, "Button", null);
		// When isGermanOrKorean() is true, the title gets an "(in English)" suffix; otherwise it
		// is plain "Training Videos".
		if (cloudSyncEnabled)
            group.a(-1, "Training Videos", !settings.isGermanOrKorean() ? "Training Videos" : "Training Videos (in English)", "Button",
            null);
		// The label is built as "<translated Support / Feedback> (<translated Email in lower
		// case>)". With English text this gives "Support / Feedback (email)". The replace then
		// swaps one Arabic wording of the email word for another and leaves other languages
		// unchanged. The basic menu builds the same label without this swap.
		if (cloudSyncEnabled || encryptResponses || isChineseApp)
            group.a(2, "Support / Feedback", String.format(Locale.US, "%s (%s)", settings.translate("Support / Feedback"),
            settings.translate("Email").toLowerCase()).replace("البريد الإلكتروني", "إيميل"), "Button", null);
		// The Rate row appears only when marketUrl() returns non-null.
		if (settings.marketUrl() != null)
            group.a(2, "Rate in Play Store", null, "Button", null);
        // Privacy Policy needs cloud sync and an English language code. A code such as "en-GB"
        // also passes because only the prefix is tested.
        if (cloudSyncEnabled && languageCode.startsWith("en"))
            group.a(2, "Privacy Policy", null, "Button", null);
        // This button and the matching one in the basic menu both use "Callback", which lets the
        // user move between the two global menus.
        if (cloudSyncEnabled)
            group.a(2, "Show Basic Menu - Global", "Show Basic Menu", "Button", "Callback");
		if (useJapaneseTheme)
            group.a(2, "About", "About", "Button L w Arrow", "Screen: About");
		if (isTocfl)
			group.a(2, "Tocfl Check for Updates", "Check for Updates", "Button", null);
        // Credit footer for German and Korean. Other languages get an empty d call, so this menu
        // always ends with a final section when cloud sync is on.
        if (cloudSyncEnabled) {
			if (languageCode.startsWith("de"))
				group.d("Übersetzung: Lena Beispiel", null);
			else if (languageCode.startsWith("ko"))
				group.d("Translation: translator.example", null);
			else
				group.d("", null);
            }

		// Basic Menu
		group = new OptionGroup("Global Options - Basic", "Global Options",
		"Help: Top_Global", "Modal Done", "Options");
		screens.put(group.f(), group);
		group.d(null, null);
		// The basic global menu never reads animateCards or the deck-database flags. Card Theme,
		// Control and View are always present and point at the basic Control and View screens.
		group.a(0, "Card Theme", null, "Value 1", "Callback");
		group.a(0, "Control", null, "Button L w Arrow", "Screen: Control - Basic");
		group.a(0, "Global View Menu Basic", "View", "Button L w Arrow", "Screen: Global View Menu Basic");
		// Both the full and lite branches make two d calls before their rows, so the rows after
		// this block sit in the same section in either case. Lite keeps only Training Videos.
		if (!customLite) {
            // Like several texts in this method, the footer carries a " || " suffix followed by a
            // short key; it is passed on unchanged.
            group.d("\nFlashcards Deluxe\nVersion 4.76\n || Version", null);
			group.d(null, null);
			if (cloudSyncEnabled)
                group.a(-1, "Training Videos",
                !settings.isGermanOrKorean() ? "Training Videos" : "Training Videos (in English)", "Button", null);
			// Same label shape as in the advanced menu, but without the Arabic wording swap.
			if (cloudSyncEnabled)
                group.a(2, "Support / Feedback", String.format(Locale.US, "%s (%s)", settings.translate("Support / Feedback"),
				settings.translate("Email").toLowerCase()), "Button", null);
			if (settings.marketUrl() != null)
				group.a(2, "Rate in Play Store", null, "Button", null); }
		else {
            group.d("\nFlashcards Deluxe Lite:\nmax 6 decks, 6 cards per deck\nVersion 4.76\n", null);
			group.d(null, null);
			if (cloudSyncEnabled)
                group.a(-1, "Training Videos",
                !settings.isGermanOrKorean() ? "Training Videos" : "Training Videos (in English)", "Button", null); }
        if (cloudSyncEnabled && languageCode.startsWith("en"))
            group.a(2, "Privacy Policy", null, "Button", null);
        // Added in both full and lite, so the basic menu always offers a way back to the advanced
        // one.
        group.a(2, "Show Advanced Menu - Global", "Show Advanced Menu", "Button", "Callback");
		// Unlike the advanced menu there is no else branch, so languages other than German and
		// Korean get no closing d call here.
		if (cloudSyncEnabled) {
			if (languageCode.startsWith("de"))
				group.d("Übersetzung: Lena Beispiel", null);
			else if (languageCode.startsWith("ko"))
				group.d("Translation: translator.example", null); }

        // GTown menu. Card Theme, App Theme and Other Options depend only on animateCards being
        // off, with no deck-database lookup.
        group = new OptionGroup("Global Options - GTown", "Options", "Help: Top_Global", "Modal Done", "Options");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Card Options", null, "Button L w Arrow", "Screen: Card Options");
        if (!animateCards)
            group.a(0, "Card Theme", null, "Value 1", "Callback");
        if (!animateCards)
            group.a(0, "App Theme", null, "Value 1", "Callback");
        group.a(0, "Sounds", null, "Button L w Arrow", "Screen: Sounds - GTown");
        group.a(0, "Global View Menu", "View", "Button L w Arrow", "Screen: View - GTown");
        if (!animateCards) {
            group.a(0, "Other Options", "Other", "Button L w Arrow", "Screen: Other Options"); }
        group.d("", null);
        // About GT has a null target, unlike the advanced menu's About row, which names "Screen:
        // About".
        group.a(1, "About GT", "About", "Button L w Arrow", null);

        // Registered with only a footer text and no rows, for the case where no decks exist yet.
        group = new OptionGroup("Global Options - GTown - No Decks", "Global Options", "Help: Top_Global", "Modal Done", "Options");
        screens.put(group.f(), group);
        group.d(null, "\nAdd study material first before setting options.");

        group = new OptionGroup("Card Options", null, null, null, "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        // The b call takes a longer argument list than a. Most b calls in this method fill its
        // trailing positions with null, false, 0 and null, and the final position receives an
        // OptionItem only on a few rows.
        group.b(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order", "Card Order Options", false, 0, null);
        group.a(0, "Repeat Missed", "Repeat Missed Cards", "Bool", null);

        // Sounds for GTown. Confirmation Play names "Confirmation Sounds" as its last argument,
        // while Confirmation Volume passes null there.
        group = new OptionGroup("Sounds - GTown", "Sounds", null, null, "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "TTS Speed", null, "Value 1", "List Current Deck");
        group.a(0, "Auto Play Sound", null, "Bool", null);
        group.a(0, "MC Play Answer", "Mult Choice: Play Answer", "Bool", null);
        group.d("", null);
        group.c(1, "Confirmation Play", "Play Confirmation", "Value 1",
        "List Current Deck", null, "Confirmation Sounds");
        group.c(1, "Confirmation Volume", "Confirmation Volume", "Value 1", "List Current Deck", null, null);

        // GTown view screen. It reuses the global key "Card Theme" with the title "Card Color" and
        // puts Lock Orientation in its own second section.
        group = new OptionGroup("View - GTown", "View", null, "Help: View", null);
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Card Theme", "Card Color", "Value 1", "Callback");
        group.a(0, "Font Size 1", "Font Size", "Value 1", "List Current Deck");
        group.a(0, "Flip Style Toggle", "Card Flip Animation", "Bool", null);
        group.a(0, "Flip Speed", "Card Flip Speed", "Value 1", "List");
        group.a(0, "Show Status Bar", null, "Bool", null);
        group.d("", null);
        group.a(1, "Lock Orientation", null, "Bool", null);

        // Keys carry numeric suffixes that do not follow display order: "Study Mode 3" (Multiple
        // Choice) is listed before "Study Mode 2" (Timed Quiz). Code that maps a suffix to a
        // position cannot assume they match.
        group = new OptionGroup("Learn Mode", "Study Options", null, "Help: Study Modes", null);
        screens.put(group.f(), group);
        group.d("Choose the direction:", null);
        group.a(0, "Language Mode 0", "Arabic → English", "List Item", null);
        group.a(0, "Language Mode 1", "English → Arabic", "List Item", null);
        group.d("Choose the study mode:", null);
        group.a(1, "Study Mode 0", "Practice", "List Item", null);
        group.a(1, "Study Mode 1", "Spelling", "List Item", null);
        group.a(1, "Study Mode 3", "Multiple Choice", "List Item", null);
        group.a(1, "Study Mode 2", "Timed Quiz", "List Item", null);
        // Both texts are empty. The continue button sits at index 2, after the third d call.
        group.d("", "");
        group.a(2, "Select Decks Continue", "Yallah!", "Button", null);

        // Same as Learn Mode, plus a "Choose the lesson(s):" header with no rows of its own. That
        // extra header moves the continue button from index 2 to 3.
        group = new OptionGroup("Learn Mode + Select Decks", "Study Options", null, "Help: Study Modes", null);
        screens.put(group.f(), group);
        group.d("Choose the direction:", null);
        group.a(0, "Language Mode 0", "Arabic → English", "List Item", null);
        group.a(0, "Language Mode 1", "English → Arabic", "List Item", null);
        group.d("Choose the study mode:", null);
        group.a(1, "Study Mode 0", "Practice", "List Item", null);
        group.a(1, "Study Mode 1", "Spelling", "List Item", null);
        group.a(1, "Study Mode 3", "Multiple Choice", "List Item", null);
        group.a(1, "Study Mode 2", "Timed Quiz", "List Item", null);
        group.d("Choose the lesson(s):", null);
        group.d("", "");
        group.a(3, "Select Decks Continue", "Yallah!", "Button", null);

        // Partner edition menus:
        group = new OptionGroup("Global Options - Partner", "Global Options", "Help: Top_Global", "Modal Done", "Options");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Card Theme", null, "Value 1", "Callback");
        group.a(0, "App Theme", null, "Value 1", "Callback");
        group.d("", null);
        group.a(1, "Show Status Bar", null, "Bool", null);
        group.a(1, "Lock Orientation", null, "Bool", null);
        group.d("", null);
        // Version footer for the partner menu, passed as its own header after an empty one.
        group.d("\nVersion 4.76", null);
        // Called after the partner group is already in screens, so that group can be reached by
        // its key while the helper runs.
        updatePartnerOptions();

        // Ends with a "Decks to Include" header and no rows after it in this method.
        group = new OptionGroup("Select Decks", "Selected Decks", null, null, null);
        screens.put(group.f(), group);
        group.d("", null);
        group.a(0, "Select Decks Continue", "Study", "Button", null);
        group.d("Decks to Include", null);

        // Only the header is added here; no rows follow it in this method.
        group = new OptionGroup("Select Decks Quiz", "Take a Quiz", null, null, null);
        screens.put(group.f(), group);
        group.d("Decks to Include", null);

		// The four signalling styles are plain buttons. Study Buttons needs cloud sync or extended
		// menus, while the basic Control variant below needs cloud sync alone.
		group = new OptionGroup("Control", null, null, "Help: Control", "Back");
		screens.put(group.f(), group);
		group.d("Signaling wrong and correct", null);
		group.a(0, "Standard", null, "Button", null);
		group.a(0, "Show Correct & Wrong Buttons", null, "Button", null);
		group.a(0, "Love to Tap", null, "Button", null);
		group.a(0, "Easy Scroll", null, "Button", null);
		group.d("", null);
        if (cloudSyncEnabled || extendedMenus)
		    group.a(1, "Study Buttons", null, "Button L w Arrow", null);
		group.d("", null);
		group.a(2, "Advanced", null, "Button L w Arrow", "Screen: Control - Advanced");
		// Registered straight after Control and reuses the same local, so Control must be complete
		// before this line.
		group = new OptionGroup("Control - Advanced", "Control", null, "Help: Control", "Back");
		screens.put(group.f(), group);
		group.d("", null);
		group.c(0, "Play Button Location", null, "Value 1", "List", "\nIf you use \"Tap Bottom\", you'll want to move the sound play button off to one side so as to not interfere. || Play Loc Footer", null);
		group.c(0, "Swipe Sensitivity", null, "Value 1", "List", "\nIf your taps are being interpreted as swipes too often, set the sensitivity to Low. || Swipe Sens Footer", null);
		group.a(0, "Hold to Zoom", null, "Bool", null);
		group.a(0, "Hold to Exit Zoom", null, "Bool", null);
		// Four gesture sections, numbered 1 to 4. Swipe sections name "Swipe Commands" and tap
		// sections name "Tap Commands". Standard and Browse use the same five swipe and four tap
		// directions and differ only in the key prefix.
		group.d("Standard Mode - Swipe", null);
		group.c(1, "Gesture Standard Left", "Left", "Value 1", "List", null, "Swipe Commands");
		group.c(1, "Gesture Standard Right", "Right", "Value 1", "List", null, "Swipe Commands");
		group.c(1, "Gesture Standard Up", "Up", "Value 1", "List", null, "Swipe Commands");
		group.c(1, "Gesture Standard Down", "Down", "Value 1", "List", null, "Swipe Commands");
		group.c(1, "Gesture Standard Tap", "Tap", "Value 1", "List", null, "Swipe Commands");
		group.d("Standard Mode - Tap", null);
		group.c(2, "Gesture Standard Tap Left", "Tap Left", "Value 1", "List", null, "Tap Commands");
		group.c(2, "Gesture Standard Tap Right", "Tap Right", "Value 1", "List", null, "Tap Commands");
		group.c(2, "Gesture Standard Tap Top", "Tap Top", "Value 1", "List", null, "Tap Commands");
		group.c(2, "Gesture Standard Tap Bottom", "Tap Bottom", "Value 1", "List", null, "Tap Commands");
		group.d("Browse Mode - Swipe", null);
		group.c(3, "Gesture Browse Left", "Left", "Value 1", "List", null, "Swipe Commands");
		group.c(3, "Gesture Browse Right", "Right", "Value 1", "List", null, "Swipe Commands");
		group.c(3, "Gesture Browse Up", "Up", "Value 1", "List", null, "Swipe Commands");
		group.c(3, "Gesture Browse Down", "Down", "Value 1", "List", null, "Swipe Commands");
		group.c(3, "Gesture Browse Tap", "Tap", "Value 1", "List", null, "Swipe Commands");
		group.d("Browse Mode - Tap", null);
		group.c(4, "Gesture Browse Tap Left", "Tap Left", "Value 1", "List", null, "Tap Commands");
		group.c(4, "Gesture Browse Tap Right", "Tap Right", "Value 1", "List", null, "Tap Commands");
		group.c(4, "Gesture Browse Tap Top", "Tap Top", "Value 1", "List", null, "Tap Commands");
		group.c(4, "Gesture Browse Tap Bottom", "Tap Bottom", "Value 1", "List", null, "Tap Commands");
		group.d("Bluetooth Controller", null);
		// The controller row passes -1 instead of a section number.
		group.c(-1, "BtCmd_X", "X Button", "Value 1", "List", null, null);
        // Only English language codes get the alternate mouse toggle, inside its own untitled
        // section.
        if (languageCode.startsWith("en")) {
            group.d("", null);
            group.a(-1, "MouseAltControl", "Alternate Mouse Control", "Bool", null); }
		group.d("", null);

        // Same four buttons as Control, with an explanatory footer on the first section and no
        // Advanced entry.
        group = new OptionGroup("Control - Basic", "Control", null, "Help: Control", "Back");
        screens.put(group.f(), group);
        group.d("Signaling wrong and correct", "\n\"Show Correct & Wrong Buttons\" will allow you to tap your answer at the bottom of the screen.\n\n\"Love to Tap\" will allow you to tap your answer at edges of the screen.\n\nSee help above for more information.");
        group.a(0, "Standard", null, "Button", null);
        group.a(0, "Show Correct & Wrong Buttons", null, "Button", null);
        group.a(0, "Love to Tap", null, "Button", null);
        group.a(0, "Easy Scroll", null, "Button", null);
        group.d("", null);
        if (cloudSyncEnabled)
            group.a(1, "Study Buttons", null, "Button L w Arrow", null);

        // Every row here passes -1, while the d calls that separate them depend on flags.
        group = new OptionGroup("Global View Menu", "View", null, "Help: View", null);
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(-1, "Card Flip Animation", null, "Bool", null);
        // True whenever animateCards is off. With it on, useJapaneseTheme and applyToAllDecks must
        // both be off. For example, animateCards on with useJapaneseTheme on gives false, so Card
        // Animation is omitted.
        if ((!useJapaneseTheme && !applyToAllDecks) || !animateCards)
            group.a(-1, "Card Animation", null, "Button L w Arrow", "Screen: Card Animation");
        group.d("", null);
        // The footer text states 12 to 40 with a default of 18, and passes 5 in the numeric slot
        // that other edit rows also fill.
        group.b(-1, "Minimum Font Size", null, "Value 1", "Edit", 5, "Valid values: 12 - 40\nDefault = 18 || Minimum Font Size Footer", null, null, false, 0, null);
        if ((!useJapaneseTheme && !applyToAllDecks) || !animateCards) {
            // Reached only when the gate above is true. Without cloud sync and with animateCards
            // on, only Show Status Bar is added, and only if encryptResponses is off. Every other
            // case, for instance animateCards off, adds all three value rows plus a section with
            // Deck Listing and Advanced.
            if (!cloudSyncEnabled && animateCards) {
                if (!encryptResponses)
                    group.a(-1, "Show Status Bar", null, "Bool", null); }
            else {
                group.a(-1, "Show Status Bar", null, "Bool", null);
                group.a(-1, "Picture Above Text", null, "Bool", null);
                group.c(-1, "Show Footer", null, "Value 1", "List All Deck", "\nSource deck name is only shown when studying combination decks. || Show Footer Footer", "Show Footer");
                group.d("", null);
                group.a(-1, "Deck Listing", null, "Button L w Arrow", "Screen: View Settings - Deck Listing");
                group.a(-1, "Advanced", null, "Button L w Arrow", "Screen: View Settings - Adv"); } }

        // The basic view screen holds only the flip animation toggle.
        group = new OptionGroup("Global View Menu Basic", "View", null, "Help: View", null);
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(-1, "Card Flip Animation", null, "Bool", null);

        // Flip and New Card sections each offer a style and a speed list.
        group = new OptionGroup("Card Animation", null, null, "Help: Card Animation", "Back");
        screens.put(group.f(), group);
        group.d("Flip", null);
        group.a(0, "Flip Style", "Style", "Value 1", "List");
        group.a(0, "Flip Speed", "Speed", "Value 1", "List");
        group.d("New Card", null);
        group.a(1, "Slide Style", "Style", "Value 1", "List");
        group.a(1, "Slide Speed", "Speed", "Value 1", "List");

        group = new OptionGroup("View Settings - Deck Listing", "Deck Listing", null, "Help: Deck Listing", null);
        screens.put(group.f(), group);
        // The header is two translated lines joined by a blank line, for example "Show along right
        // side:\n\nStandard Decks" when the translations keep the English text.
        group.d(String.format(Locale.US, "%s\n\n%s", settings.translate("Show along right side:"),
        settings.translate("Standard Decks")), null);
        group.a(0, "DeckListShowCardCount", "Card Count", "Bool", null);
        // Section numbers 0 to 4 follow the five headers: standard decks, combination decks,
        // folders, short term goal and spaced repetition.
        group.d("Combination Decks", null);
        group.a(1, "DeckListShowComboCardCount", "Card Count", "Bool", null);
        group.a(1, "DeckListShowComboDeckCount", "Deck Count", "Bool", null);
        group.d("Folders", null);
        group.a(2, "DeckListShowFolderDeckCount", "Deck Count", "Bool", null);
        group.d("Short Term Goal", null);
        group.a(3, "DeckListShowGoalProgPerc", "Progress %", "Bool", null);
        group.d("Spaced Repetition", null);
        group.a(4, "DeckListShowSRDueCount", "Due Count", "Bool", null);
        group.a(4, "DeckListShowSRNewCount", "New Count", "Bool", null);
        group.a(4, "DeckListShowSRProgPerc", "Progress %", "Bool", null);
        group.a(4, "DeckListShowSRProgScore", "Score", "Bool", null);
        group.a(4, "DeckListShowSRCardCount", "Card Count", "Bool", null);

        group = new OptionGroup("View Settings - Adv", "View", null, "Help: View - Advanced", null);
        screens.put(group.f(), group);
        group.d(null, null);
        // The footer appends settings.dpiDescription() at build time, so it shows the value that
        // was current when this method ran.
        group.b(0, "Zoom Factor", null, "Value 1", "Edit", 4, "Affects size of everything in app.\nValid values: 0.8 to 3.0.  Default = 1\nRequires restart.  " + settings.dpiDescription() + " || Zoom Factor Footer", null, null, false, 0, null);
        group.d("", null);
        group.a(1, "Flash Correct/Wrong", null, "Bool", null);
        group.a(1, "Show Flag Icon", null, "Bool", null);
        group.a(1, "Show Notes Icon", null, "Bool", null);
        group.a(1, "Show More Info Icon", null, "Bool", null);
        group.a(1, "Show Summary Screen", "Show Summary", "Bool", null);
        group.d("", null);
        group.a(2, "Show Statistics", null, "Bool", null);
        group.a(2, "Show Icons", null, "Bool", null);
        group.a(2, "Enable Hidden Icons", null, "Bool", null);
        group.d("", null);
        group.a(3, "Enable Encrypted Export", null, "Bool", null);

        group = new OptionGroup("Slideshow", null, null, null, null);
        screens.put(group.f(), group);
        group.d(null, null);
        // Read once, this value decides how many per-side delay rows follow. getDeckDatabase() is
        // called here regardless of animateCards.
        int layoutMode = getDeckDatabase().getLayoutMode();
        // Under altGoalMode the first row is just "Delay"; otherwise it is "Side 1 Delay", which
        // matches the "Side N Delay" titles below.
        String title = (altGoalMode ? "Delay" : "Side 1 Delay");
        group.b(0, "Slideshow Delay 1", title, "Value 1", "Edit All Deck", 4, "In Seconds\nValid values: 0.5 to 45", null, null, false, 0, null);
        // The thresholds are cumulative. A layoutMode of 3 yields rows for sides 1, 2 and 3; 1 or
        // less yields only side 1; any value from 5 up yields all five.
        if (layoutMode >= 2)
            group.b(0, "Slideshow Delay 2", "Side 2 Delay", "Value 1", "Edit All Deck", 4, "In Seconds\nValid values: 0.5 to 45", null, null, false, 0, null);
        if (layoutMode >= 3)
            group.b(0, "Slideshow Delay 3", "Side 3 Delay", "Value 1", "Edit All Deck", 4, "In Seconds\nValid values: 0.5 to 45", null, null, false, 0, null);
        if (layoutMode >= 4)
            group.b(0, "Slideshow Delay 4", "Side 4 Delay", "Value 1", "Edit All Deck", 4, "In Seconds\nValid values: 0.5 to 45", null, null, false, 0, null);
        if (layoutMode >= 5)
            group.b(0, "Slideshow Delay 5", "Side 5 Delay", "Value 1", "Edit All Deck", 4, "In Seconds\nValid values: 0.5 to 45", null, null, false, 0, null);
        // Translated at build time and passed with a leading newline as the second text of an
        // untitled section.
        String legend = "\n" + settings.translate("Start slideshow from Browse Mode.");
        group.d("", legend);
        group.a(1, "Auto Shut-Off", null, "Value 1", "List");
        // Repeat is hidden under applyToAllDecks, leaving only Auto Shut-Off in that section.
        if (!applyToAllDecks)
            group.a(1, "Slide Show Repeat", "Repeat", "Bool", null);

        group = new OptionGroup("Notifications", null, null, "Help: Notifications", null);
        screens.put(group.f(), group);
        group.d("Spaced Repetition Notifications", null);
        group.a(0, "Message Alerts", "Notifications On", "Bool", null);
        group.d("Notify after ___ cards due", null);
        // Both thresholds state 1 to 250 with a default of 5 in their footers. The group ends with
        // a "Decks to include" header and no rows here.
        group.b(1, "Notify Total Due Count", "Total Due", "Value 1", "Edit", 5, "Valid values: 1 to 250.  Default = 5", null, null, false, 0, null);
        group.b(1, "Notify One Deck Due Count", "Single Deck Due", "Value 1", "Edit", 5, "Valid values: 1 to 250.  Default = 5", null, null, false, 0, null);
        group.d("Decks to include", null);

        group = new OptionGroup("Sync Select Location", "Sync", null, null, null);
        screens.put(group.f(), group);
        // Plain text headers between the rows carry the descriptions. The second location row is
        // numbered 3 because two more d calls come between it and the first location row.
        group.d("Sync can be used to automatically backup your flashcards to the cloud and to help keep multiple devices in sync.", null);
        // Passes "Recommended" as the second text of the header that holds the first location row.
        group.d("Sync Location", "Recommended");
        group.a(1, "Sync Location - App Server", "App Server", "Button L w Arrow", null);
        group.d("Flashcards are synchronized using Flashcards Deluxe servers.  Sync is fully automatic.  This option is recommended.", null);
        group.d("\n", null);
        group.a(3, "Sync Location - Dropbox", "Dropbox", "Button L w Arrow", null);
        group.d("Flashcards are synchronized using Dropbox.  Sync is not fully automatic.", null);

        group = new OptionGroup("Sync w Loc", "Sync", null, "Help: Sync (Dropbox)", null);
        screens.put(group.f(), group);
        group.d("", null);
        group.a(0, "Sync Now", null, "Button", null);
        group.d("", null);
        group.a(1, "Sync Setup", "Setup", "Button L w Arrow", null);
        // Log opens Sync Log, and Sync Location opens Sync Change Location, both through "Screen:
        // " targets.
        group.a(1, "Sync Log", "Log", "Button L w Arrow", "Screen: Sync Log");
        group.a(1, "Sync Location", null, "Value 1", "Screen: Sync Change Location");

        group = new OptionGroup("Sync Change Location", "Sync Location", null, null, null);
        screens.put(group.f(), group);
        group.d("", null);
        group.a(0, "Sync Change Location", "Change", "Button", null);

        // Two log screens: this one has a Last Error section before the log text, and the "WO
        // Error" one below has only the log text.
        group = new OptionGroup("Sync Log", null, null, null, null);
        screens.put(group.f(), group);
        group.d("Last Error", null);
        group.a(0, "Log Last Error", null, "Text", null);
        group.d("Sync Log", null);
        group.a(1, "Log Text", null, "Text", null);

        group = new OptionGroup("Sync Log WO Error", "Sync Log", null, null, null);
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Log Text", null, "Text", null);

        group = new OptionGroup("Other Options", "Other", null, "Help: Other", null);
        screens.put(group.f(), group);
        group.d("Card Text Entry", null);
        group.a(0, "Auto Correct", null, "Bool", null);
        group.a(0, "Auto Capitalize", null, "Bool", null);
        group.d("", null);
        group.a(1, "Lock Orientation", null, "Bool", null);
        group.a(1, "Copy to Pasteboard", null, "Bool", null);

        // The Show English toggle joins the second section only when forceEnglish is set.
        if (forceEnglish) {
            group.a(1, "Force English", "Show English", "Bool", null);
        }
        group.d("", null);
        group.a(2, "Enter Promo Code", null, "Button", null);
        // Looks up the row added just above by its key string and applies o(true). The two
        // literals must stay identical.
        group.k("Enter Promo Code").o(true);
        group.d(null, null);
        // Store Media passes true in the position where almost every other b call here passes
        // false. It is omitted under encryptResponses.
        if (!encryptResponses)
            group.b(-1, "Store Media on External Storage", null, "Bool", null, 0, null, null, null, true, 0, null);

        // The same two rows as the first section of Other Options, registered as a group of their
        // own.
        group = new OptionGroup("Auto Correct", null, "None", null, null);
        screens.put(group.f(), group);
        group.d("Card Text Entry", null);
        group.a(0, "Auto Correct", null, "Bool", null);
        group.a(0, "Auto Capitalize", null, "Bool", null);

        group = new OptionGroup("Deck Stats Options", "Options", "Help: Deck Statistics (view)", "Modal Done", null);
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "First Day of Week", null, "Value 1", "List");
        // Exactly one of the two following rows is added, depending on altGoalMode.
        if (!altGoalMode)
            group.a(0, "Exclude Slideshow Time", null, "Bool", null);
        if (altGoalMode)
            group.a(0, "Clear Statistics Menu", "Reset", "Button L w Arrow", null);

        // Both constructions use the same key. Only the help argument and the back label depend on
        // applyToAllDecks.
        group = (!applyToAllDecks ? new OptionGroup("Deck Options - Adv", "Deck Options", "Help: Deck Options", "Modal Done", "Options") : new OptionGroup("Deck Options - Adv", "Deck Options", null, "Modal Done", "Back"));
        screens.put(group.f(), group);
        group.d(null, null);
        group.b(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order", "Card Order Options", false, 0, null);
        // The deck-database flag is negated here: with animateCards on, Repeat Missed appears only
        // when getHideRepeatMissed() is false.
        if (!animateCards || !getDeckDatabase().getHideRepeatMissed())
            group.c(0, "Repeat Missed", null, "Value 1", "List Current Deck", null, "Repeat Missed");
        // Built unconditionally because the Show Side First row in this group and the one in Deck
        // Options - Basic below both receive this same instance as their last argument.
        OptionItem toDelete = new OptionItem("Stat Direction", "Statistics Set", "Value 1", "List Current Deck", 0, null, "Statistics Set", null, false, 0, null);
        // Three exclusive branches. The full menu needs applyToAllDecks and partnerEdition both
        // off. With applyToAllDecks on, the browse-style menu is built even if partnerEdition is
        // also on. The partner branch runs only for partnerEdition with applyToAllDecks off.
        if (!applyToAllDecks && !partnerEdition) {
            if (!animateCards || getDeckDatabase().getShowLegend())
                group.b(0, "Show Side First", null, "Value 1", "List Current Deck", 0, null, "Show Side First", "Value 1", false, 0, toDelete);
            group.d("", null);
            group.a(1, "Cards to Study", null, "Button L w Arrow", null);
            // Font / Alignment uses useJapaneseTheme rather than a deck-database flag.
            if (!animateCards || !useJapaneseTheme)
                group.a(1, "Font / Alignment", null, "Button L w Arrow", "Screen: Font / Alignment");
            if (!animateCards || getDeckDatabase().getShowSound())
                group.a(1, "Sound", null, "Button L w Arrow", "Screen: Sound");
            group.d("", null);
            // Each tool row uses a deck-database flag whose name differs from the row: Multiple
            // Choice reads getShowAudioHints(), Spelling getShowFlipAnim(), Drawing
            // getShowSentences() and Timers getShowPronunciation(). The Quiz Modal screen reads
            // the first two for the same rows.
            if (!animateCards || getDeckDatabase().getShowAudioHints())
                group.a(2, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");
            if (!animateCards || getDeckDatabase().getShowFlipAnim())
                group.a(2, "Spelling", null, "Button L w Arrow", "Screen: Spelling");
            if (!animateCards || getDeckDatabase().getShowSentences())
                group.a(2, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
            // The title joins the translations of "Timers" and "Slideshow" with " / ".
            if (!animateCards || getDeckDatabase().getShowPronunciation())
                group.a(2, "Timers", settings.translate("Timers") + " / " + settings.translate("Slideshow"), "Button L w Arrow", "Screen: Timers");
            group.d("", null);
            if (!animateCards || getDeckDatabase().getShowIntro())
                group.a(3, "Card Layout", null, "Value 1", "Callback");
            if (cloudSyncEnabled)
                group.a(3, "Advanced Layout", null, "Bool", null);
            // Clear Statistics joins the layout section only in the Japanese theme.
            if (useJapaneseTheme)
                group.a(3, "Clear Statistics Menu", "Clear Statistics", "Button L w Arrow", null);
            if (cloudSyncEnabled) {
                group.d("", null);
                group.a(4, "Card Links", null, "Button L w Arrow", null); }
            }
        else if (applyToAllDecks) {
            if (getDeckDatabase().getShowLegend())
                group.b(0, "Show Side First", null, "Value 1", "List", 0, null, "Show Side First", null, false, 0, null);
            group.d("", null);
            // Font Size is omitted for two specific package ids, compared with equals against
            // getPackageId().
            if (!settings.getPackageId().equals("com.fillmore.jp.e-boki3") && !settings.getPackageId().equals("com.fillmore.jp.kiken"))
                group.a(1, "Font Size 1", "Font Size", "Value 1", "List");
            group.a(1, "Cards to Study", null, "Button L w Arrow", null);
            // The simple timer row uses getShowPronunciation(), the same flag that gates Timers in
            // the full branch.
            if (getDeckDatabase().getShowPronunciation())
                group.a(1, "Timer", null, "Button L w Arrow", "Screen: Timer Simple");
            group.d("", null);
            if (getDeckDatabase().getShowSentences())
                group.a(2, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
            group.a(2, "Browse Mode", null, "Bool", null);
            }
        else if (partnerEdition) {
            if (getDeckDatabase().getShowLegend())
                group.b(0, "Show Side First", null, "Value 1", "List Current Deck", 0, null, "Show Side First", null, false, 0, null);
            // Card Layout is always present in the partner branch, with no flag check.
            group.a(0, "Card Layout", null, "Value 1", "Callback");
            group.d("", null);
            group.a(1, "Cards to Study", "Cards to Include", "Button L w Arrow", null);
            group.a(1, "Font / Alignment", null, "Button L w Arrow", "Screen: Font / Alignment");
            group.a(1, "Sound", null, "Button L w Arrow", "Screen: Sound");
            group.a(1, "Timer", null, "Button L w Arrow", "Screen: Timer Simple");

            group.d("", null);
            group.a(2, "Clear Statistics Menu", "Clear Statistics", "Button L w Arrow", null);
            }
        group = new OptionGroup("Deck Options - GTown", "Deck Options", "Help: Deck Options", "Modal Done", "Options");
        screens.put(group.f(), group);
        group.d(null, null);
        // Partner edition relabels the row. Otherwise null is passed as the title, as many rows
        // here do.
        String combined = (partnerEdition ? "Cards to Include" : null);
        group.a(0, "Cards to Study", combined, "Button L w Arrow", null);
        group.a(0, "Clear Statistics Menu", "Reset", "Button L w Arrow", null);

        // Registered with no headers or rows.
        group = new OptionGroup("Deck Options - SubLayout Top", "Deck Options", "Help: Deck Options", "Modal Done", "Options");
        screens.put(group.f(), group);

        group = new OptionGroup("Deck Options - ComboType2 Top", "Deck Options", "Help: Deck Options", "Modal Done", "Options");
        screens.put(group.f(), group);
        group.d(null, null);
        // Passes null where the other Card Order rows pass "Card Order Options".
        group.b(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order", null, false, 0, null);
        group.d("", null);

        group = new OptionGroup("Deck Options - SubLayout", "Deck Options", null, "Help: Deck Options", "Options");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Cards to Study", null, "Button L w Arrow", null);
        group.d("", null);
        group.a(1, "Card Layout", null, "Button L w Arrow", "Callback");
        group.c(1, "Stat Direction", "Statistics Set", "Value 1", "List Current Deck", null, "Statistics Set");
        group.d("", null);
        group.c(2, "Repeat Missed", null, "Value 1", "List Current Deck", null, "Repeat Missed");
        group.a(2, "Font / Alignment", null, "Button L w Arrow", "Screen: Font / Alignment");
        group.a(2, "Sound", null, "Button L w Arrow", "Screen: Sound");
        group.d("", null);
        group.a(3, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");
        group.a(3, "Spelling", null, "Button L w Arrow", "Screen: Spelling");
        group.a(3, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
        // Timers opens the subLayoutOn variant, which has only the side 1 → 2 timer section.
        group.a(3, "Timers", settings.translate("Timers") + " / " + settings.translate("Slideshow"), "Button L w Arrow", "Screen: Timers - subLayoutOn");
        if (cloudSyncEnabled) {
            group.d("", null);
            group.a(4, "Card Links", null, "Button L w Arrow", null); }

        group = new OptionGroup("Deck Options - ComboType2", "Deck Options", null, "Help: Deck Options", "Options");
        screens.put(group.f(), group);
        // Two d calls come before any row, so the first section stays empty and rows begin at 1.
        group.d(null, null);
        group.d("", null);
        group.a(1, "Cards to Study", null, "Button L w Arrow", null);
        group.a(1, "Font / Alignment", null, "Button L w Arrow", "Screen: Font / Alignment");
        group.a(1, "Sound", null, "Button L w Arrow", "Screen: Sound");
        group.d("", null);
        group.a(2, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");
        group.a(2, "Spelling", null, "Button L w Arrow", "Screen: Spelling");
        group.a(2, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
        group.a(2, "Timers", settings.translate("Timers") + " / " + settings.translate("Slideshow"), "Button L w Arrow", "Screen: Timers - subLayoutOn");
        group.d("", null);
        group.a(3, "Card Layout", null, "Button L w Arrow", "Callback");
        group.a(3, "Advanced Layout", null, "Bool", null);
        // Finds the Advanced Layout row just added by its key and applies n(true). The key literal
        // must match the a call above.
        group.k("Advanced Layout").n(true);
        if (cloudSyncEnabled) {
            group.d("", null);
            group.a(4, "Card Links", null, "Button L w Arrow", null); }

        // These three Browse Only groups exist only under applyToAllDecks. Their Cards to Study
        // rows open "Cards to Study Browse Only", which is also registered only under
        // applyToAllDecks further down, so the two conditions must change together.
        if (applyToAllDecks) {
            group = new OptionGroup("Deck Options - Browse Only", "Deck Options", null, "Modal Done", "Back");
            screens.put(group.f(), group);
            group.d(null, null);
            group.b(0, "Show Side First", null, "Value 1", "List", 0, null, "Show Side First", null, false, 0, null);
            group.a(0, "Cards to Study", null, "Button L w Arrow", "Screen: Cards to Study Browse Only");
            // Same as Browse Only without Show Side First.
            group = new OptionGroup("Deck Options - Browse Only 1 Side", "Deck Options", null, "Modal Done", "Back");
            screens.put(group.f(), group);
            group.d(null, null);
            group.a(0, "Cards to Study", null, "Button L w Arrow", "Screen: Cards to Study Browse Only");

            // Adds an Auto Play Sound toggle in a second section.
            group = new OptionGroup("Deck Options - Browse Only w Sound", "Deck Options", null, "Modal Done", "Back");
            screens.put(group.f(), group);
            group.d(null, null);
            group.b(0, "Show Side First", null, "Value 1", "List", 0, null, "Show Side First", null, false, 0, null);
            group.a(0, "Cards to Study", null, "Button L w Arrow", "Screen: Cards to Study Browse Only");
            group.d("", null);
            group.a(1, "Auto Play Sound", null, "Bool", null);
            }

        // The basic deck menu adds every tool row without flag checks and ends with a button to
        // the advanced deck menu.
        group = new OptionGroup("Deck Options - Basic", "Deck Options", "Help: Deck Options", "Modal Done", "Options");
        screens.put(group.f(), group);
        group.d(null, null);
        group.b(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order", "Card Order Options", false, 0, null);
        group.c(0, "Repeat Missed", null, "Value 1", "List Current Deck", null, "Repeat Missed");
        // Receives the same toDelete instance as the advanced deck menu's Show Side First row.
        group.b(0, "Show Side First", null, "Value 1", "List Current Deck", 0, null, "Show Side First", "Value 1", false, 0, toDelete);
        group.d("", null);
        group.a(1, "Sound", null, "Button L w Arrow", "Screen: Sound");
        group.a(1, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");
        group.a(1, "Spelling", null, "Button L w Arrow", "Screen: Spelling");
        group.a(1, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
        group.a(1, "Browse Mode", null, "Bool", null);
        group.d("", null);
        group.a(2, "Show Advanced Menu - Deck", "Show Advanced Menu", "Button", "Callback");

        group = new OptionGroup("Multiple Choice", null, null, "Help: Multiple Choice", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Multiple Choice", null, "Value 1", "List Current Deck");
        group.d("", null);
        group.a(1, "Max Options", "Number of Options", "Value 1", "List Current Deck");
        group.a(1, "MC Play Answer", "Play Answer", "Value 1", "List Current Deck");
        group.a(1, "Limit Options to Category", null, "Value 1", "List Current Deck");
        group.a(1, "Next Card After Wrong", null, "Value 1", "List Current Deck");
        group.c(1, "MC Show Detail After", "Show Detail After", "Value 1", "List Current Deck", null, "Show Detail After");

        group.a(1, "MC Question Height", "Question Height", "Value 1", "List Current Deck");
        // Game Speed also appears on the Game screen. Here it passes "Speed Game" right after the
        // footer text, where the Game screen passes null.
        group.b(1, "Game Speed", null, "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0.5 to 30", "Speed Game", null, false, 0, null);
        group.d("Custom Answers", null);
        group.a(2, "Custom in Order", "Order Custom Answers", "Value 1", "List Current Deck");
        group.a(2, "Ignore Custom Choices", "Ignore Custom Answers", "Value 1", "List Current Deck");
        group.d("", null);
        group.a(3, "Timers", null, "Button L w Arrow", "Screen: Timers");

        group = new OptionGroup("Spelling", null, null, "Help: Spelling", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Spelling", null, "Value 1", "List Current Deck");
        group.d("", null);
        group.a(1, "Spell Clear Answer After Wrong", "Clear Answer After Wrong", "Value 1", "List Current Deck");
        group.a(1, "Spell Show Char Count", "Show Character Count", "Value 1", "List Current Deck");
        group.a(1, "Spell Case Sensitive", "Case Sensitive", "Value 1", "List Current Deck");
        group.a(1, "Spell Ignore Punctuation", "Ignore Punctuation", "Value 1", "List Current Deck");
        group.a(1, "Spell Ignore Diacritics", "Ignore Diacritics", "Value 1", "List Current Deck");
        group.a(1, "Spell Play Answer", "Play Answer", "Value 1", "List Current Deck");
        group.a(1, "Spell Show Detail After", "Show Detail After", "Value 1", "List Current Deck");
        group.a(1, "Spell Multiple Correct", "Multiple Correct Answers", "Value 1", "List Current Deck");
        // The footer gives 20 to 80 with a default of 50, and "Spelling" follows the footer text.
        group.b(1, "Keyboard Height %", null, "Value 1", "Edit", 5, "Height of keyboard as % of screen height.\nValid values: 20 to 80.  Default = 50 || Keyboard Height %", "Spelling", null, false, 0, null);
        group.d("Advanced", null);
        // The footer is the translated "Side 2" wrapped in double quotes, for example "\"Side
        // 2\"".
        group.c(2, "Spell Answer Text", "Answer Text", "Value 1", "List Current Deck", String.format(Locale.US, "\"%s\"", settings.translate("Side 2")), null);

        group = new OptionGroup("Timers", settings.translate("Timers") + " / " + settings.translate("Slideshow"), null, "Help: Timers / Slideshow", "Back");
        screens.put(group.f(), group);
        // A Slideshow header holding only a footer and no rows, so the alarm rows start at 1.
        group.d("Slideshow", "Start slideshow from Browse Mode.");
        group.d("Alarm Timer", null);
        group.a(1, "Alarm", "Timer", "Value 1", "List Current Deck");
        group.b(1, "Alarm Delay", "Duration", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0.5 to 300.  Default = 6", null, null, false, 0, null);
        group.a(1, "Alarm Vibrate", "Vibrate", "Value 1", "List Current Deck");
        group.a(1, "Alarm Force Wrong", "Mark Wrong On Expire", "Value 1", "List Current Deck");
        group.a(1, "Alarm Show Bar", "Show Bar", "Value 1", "List Current Deck");
        // The header has two parts: the translated "Advanced Timers", a blank line, then "Side 1 →
        // 2" with "Side" translated.
        group.d(String.format(Locale.US, "%s\n\n%s", settings.translate("Advanced Timers"), String.format(Locale.US, "%s 1 → 2", settings.translate("Side"))), null);
        group.b(2, "Timer Hide Question 1", "Hide Question Timer", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0 to 30.  Default = 0", null, null, false, 0, null);
        // Both hide-answers timer rows depend on appSettings, not on getDeckDatabase().
        if (appSettings.getShowAudioHints())
            group.b(2, "Timer MC Hide Answers 1", "Hide MC Answers Timer", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0 to 30.  Default = 0", null, null, false, 0, null);
        group.a(2, "Timer Wait for Sound 1", "Wait for Sound to Play", "Value 1", "List Current Deck");
        group.d(String.format(Locale.US, "%s 2 → 1", settings.translate("Side")), null);
        group.b(3, "Timer Hide Question 2", "Hide Question Timer", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0 to 30.  Default = 0", null, null, false, 0, null);
        if (appSettings.getShowAudioHints())
            group.b(3, "Timer MC Hide Answers 2", "Hide MC Answers Timer", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0 to 30.  Default = 0", null, null, false, 0, null);
        group.a(3, "Timer Wait for Sound 2", "Wait for Sound to Play", "Value 1", "List Current Deck");

        // Same as Timers, except that the advanced header is a single line and there is no side 2
        // → 1 section.
        group = new OptionGroup("Timers - subLayoutOn", settings.translate("Timers") + " / " + settings.translate("Slideshow"), null, "Help: Timers", "Back");
        screens.put(group.f(), group);
        group.d("Slideshow", "Start slideshow from Browse Mode.");
        group.d("Alarm Timer", null);
        group.a(1, "Alarm", "Timer", "Value 1", "List Current Deck");
        group.b(1, "Alarm Delay", "Duration", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0.5 to 300.  Default = 6", null, null, false, 0, null);
        group.a(1, "Alarm Vibrate", "Vibrate", "Value 1", "List Current Deck");
        group.a(1, "Alarm Force Wrong", "Mark Wrong On Expire", "Value 1", "List Current Deck");
        group.a(1, "Alarm Show Bar", "Show Bar", "Value 1", "List Current Deck");
        group.d(settings.translate("Advanced Timers"), null);
        group.b(2, "Timer Hide Question 1", "Hide Question Timer", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0 to 30.  Default = 0", null, null, false, 0, null);
        if (appSettings.getShowAudioHints())
            group.b(2, "Timer MC Hide Answers 1", "Hide MC Answers Timer", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0 to 30.  Default = 0", null, null, false, 0, null);
        group.a(2, "Timer Wait for Sound 1", "Wait for Sound to Play", "Value 1", "List Current Deck");

        // Registered with no headers or rows.
        group = new OptionGroup("Slide Delay After Sound", "Delay After Sound", null, "Help: Slideshow", "Back");
        screens.put(group.f(), group);

        group = new OptionGroup("Timer Simple", "Timer", null, "Help: Timers", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Alarm", "Timer", "Value 1", "List Current Deck");
        group.b(0, "Alarm Delay", "Duration", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0.5 to 300.  Default = 6", null, null, false, 0, null);
        group.a(0, "Alarm Vibrate", "Vibrate", "Value 1", "List Current Deck");
        group.a(0, "Alarm Force Wrong", "Mark Wrong On Expire", "Value 1", "List Current Deck");
        // With only one d call, every row is in section 0. Show Bar is left out for partner
        // edition.
        if (!partnerEdition)
            group.a(0, "Alarm Show Bar", "Show Bar", "Value 1", "List Current Deck");

        group = new OptionGroup("Game", "Game Options", "Help: Speed Game", "Modal Done", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.b(0, "Game Speed", null, "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0.5 to 30", null, null, false, 0, null);
        group.a(0, "Max Options", "# of Options", "Value 1", "List Current Deck");
        group.d("", null);
        group.a(1, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");
        group.d("", null);
        group.a(2, "Reset High Score", null, "Button", null);

        // Holds only a footer pointing to the deck options and the reset button, which is numbered
        // 1 after the second d call.
        group = new OptionGroup("Game - Adv Layout", "Game Options", "Help: Speed Game", "Modal Done", "Back");
        screens.put(group.f(), group);
        group.d(null, "See Deck Options > Multiple Choice for settings.");
        group.d("\n", null);
        group.a(1, "Reset High Score", null, "Button", null);

        group = new OptionGroup("Quiz Modal", "Quiz", "Help: Quiz", "Modal Done", "Back");
        screens.put(group.f(), group);
        group.d("", null);
        // The footers state 0 as "All Cards" for the count and "No time limit" for the minutes.
        group.b(0, "Quiz Card Count", "# of Cards", "Value 1", "Edit Current Deck", 5, "0 = All Cards", null, null, false, 0, null);
        group.b(0, "Quiz Time Limit", "Time Limit", "Value 1", "Edit Current Deck", 5, "In Minutes\n0 = No time limit", null, null, false, 0, null);
        group.a(0, "Quiz Feedback", "Answer Feedback", "Value 1", "List Current Deck");
        group.d("", null);
        // The Multiple Choice and Spelling links use the same deck-database flags as in the full
        // deck menu.
        if (getDeckDatabase().getShowAudioHints())
            group.a(1, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");
        if (getDeckDatabase().getShowFlipAnim())
            group.a(1, "Spelling", null, "Button L w Arrow", "Screen: Spelling");

        // The partner quiz adds a decks row and uses "Edit" and "List" where the standard quiz
        // uses the Current Deck variants.
        group = new OptionGroup("Quiz Modal Partner", "Quiz", "None", "Modal Done", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Quiz Decks to Include", "Decks to Include", "Value 1", "Callback");
        group.d("", null);
        group.b(1, "Quiz Card Count", "# of Cards", "Value 1", "Edit", 5, "0 = All Cards", null, null, false, 0, null);
        group.b(1, "Quiz Time Limit", "Time Limit", "Value 1", "Edit", 5, "In Minutes\n0 = No time limit", null, null, false, 0, null);
        group.a(1, "Quiz Feedback", "Answer Feedback", "Value 1", "List");

        group = new OptionGroup("Quiz Modal GTown", "Quiz", "None", "Modal Done", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.b(0, "Quiz Card Count", "# of Cards", "Value 1", "Edit Current Deck", 5, "0 = All Cards", null, null, false, 0, null);
        group.b(0, "Quiz Time Limit", "Time Limit", "Value 1", "Edit Current Deck", 5, "In Minutes\n0 = No time limit", null, null, false, 0, null);
        group.a(0, "Quiz Feedback", "Immediate Feedback", "Value 1", "List Current Deck");

        group = new OptionGroup("Quiz In Quiz", "Quiz", "None", "Modal Done", "Back");
        screens.put(group.f(), group);
        group.d("", null);
        group.a(0, "Quiz Exit", "Exit Quiz", "Button", "Callback");

        group = new OptionGroup("Quiz Only Intro", "Quiz", "None", "Modal Done", "Back");
        screens.put(group.f(), group);
        group.d("", null);
        // Same row as on Quiz In Quiz, with n(true) applied to the returned row.
        group.a(0, "Quiz Exit", "Exit Quiz", "Button", "Callback").n(true);

        group = new OptionGroup("Font / Alignment", null, null, "Help: Font / Alignment", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Font Name 1-5", "Font", "Value 1", "Callback");
        group.a(0, "Font Size 1-5", "Font Size", "Value 1", "Screen: Font Size 1-5");
        // Text Colors and Text Vertical Align are both left out under encryptResponses.
        if (!encryptResponses)
            group.a(0, "Text Colors", null, "Value 1", "Screen: Text Colors");
        group.a(0, "Text Align 1-5", "Text Align", "Value 1", "Screen: Text Align 1-5");
        if (!encryptResponses) {
            group.c(0, "Text Vertical Align", null, "Value 1", "List Current Deck", null, null);
        }

        group = new OptionGroup("Text Colors", null, null, null, "Back");
        screens.put(group.f(), group);
        // The header key ends with an underscore, as it stands.
        group.d("Text Colors_", null);
        group.a(0, "Theme Default", null, "List Item", null);
        group.a(0, "Custom", "Custom | Font Colors", "List Item", null);

        group = new OptionGroup("Text Colors Custom", "Text Colors", null, null, "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        // One colour picker for all text, then one for each of the five text sides in a second
        // section.
        group.a(0, "All Text Color", null, "Value 1 Color", "Color Picker");
        group.d("", null);
        group.a(1, "Text Color 1", "Text 1", "Value 1 Color", "Color Picker");
        group.a(1, "Text Color 2", "Text 2", "Value 1 Color", "Color Picker");
        group.a(1, "Text Color 3", "Text 3", "Value 1 Color", "Color Picker");
        group.a(1, "Text Color 4", "Text 4", "Value 1 Color", "Color Picker");
        group.a(1, "Text Color 5", "Text 5", "Value 1 Color", "Color Picker");

        // Both variants share the key. altGoalMode changes the title and help text wording, and
        // below it supplies a lowercase "after" label for Remove After Reach Goal.
        group = (altGoalMode ? new OptionGroup("Goal - Deck", "Short-Term Goal", null, "Help: Short-Term Goal Settings", "Back") : new OptionGroup("Goal - Deck", "Short Term Goal", null, "Help: Short Term Goal Settings", "Back"));
        screens.put(group.f(), group);
        group.d(null, null);
        group.c(0, "Target Streak", null, "Value 1", "List Current Deck", null, "Target Streak");
        group.c(0, "Reduce Streak", "Reduce Streak (on wrong)", "Value 1", "List Current Deck", null, "Reduce Streak");
        group.c(0, "Remove After Reach Goal", (altGoalMode ? "Remove after Reach Goal" : null), "Value 1", "List Current Deck", null, "Remove After Reach Goal");
        // New Cards Shown, Min Cards in Set and Flash Progress Bars need cloud sync; the other
        // goal rows are always present.
        if (cloudSyncEnabled)
            group.c(0, "Goal New Cards Shown", "New Cards Shown", "Value 1", "List Current Deck", null, "New Cards Shown");
        group.c(0, "Goal Max Cards in Round", "Max Cards in Round", "Value 1", "List Current Deck", null, "Max Cards in Round (Goal)");
        if (cloudSyncEnabled)
            group.c(0, "Goal Min Cards in Set", "Min Cards in Set", "Value 1", "List Current Deck", null, "Min Cards in Set (Goal)");
        if (cloudSyncEnabled)
            group.c(0, "Flash Goal Bars", "Flash Progress Bars", "Value 1", "List Current Deck", null, "Flash Progress Bars");

        group = new OptionGroup("Spaced Repetition - Deck", "Spaced Repetition", null, "Help: Spaced Repetition Settings", "Back");
        screens.put(group.f(), group);
        // Runs after the group is in screens. The local is reassigned on the next line, so nothing
        // more is appended to this group through the variable.
        fillSpacedRepetitionOptions();
        group = new OptionGroup("Font Size 1-5", "Font Size", null, null, null);
        screens.put(group.f(), group);
        group.d(null, null);

        group = new OptionGroup("Font Name 1-5", "Font", null, null, null);
        screens.put(group.f(), group);
        group.d(null, null);

        group = new OptionGroup("Download Font", null, null, null, null);
        screens.put(group.f(), group);
        // The footer appears only with cloud sync on and forceEnglish off; otherwise null is
        // passed.
        group.d(null, ((cloudSyncEnabled && !forceEnglish) ? "\nIf you are looking for another style of font, contact us." : null));

        group = new OptionGroup("Text Align 1-5", "Text Align", null, null, null);
        screens.put(group.f(), group);
        group.d(null, "\nAuto: If there are less than six lines of text, text is centered, otherwise it's left-justified. || Auto Align Footer");

        group = new OptionGroup("Drawing", "Drawing", null, "Help: Drawing", null);
        screens.put(group.f(), group);
        group.d("Turn drawing on for sides:", null);
        // An untitled section holds the translated footer, with a newline before it, and the
        // Advanced link.
        group.d("", String.format(Locale.US, "\n%s", settings.translate("If ON, a drawing box will appear at the bottom of the cards where you can hand-write your answer with your finger.  Drawings are not saved. || Drawing Footer 2")));
        group.a(1, "Advanced", null, "Button L w Arrow", "Screen: Drawing - Advanced");

        group = new OptionGroup("Drawing - Advanced", "Drawing", null, "Help: Drawing", null);
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Pen Width", null, "Value 1", "List");
        group.a(0, "Pen Color", null, "Value 1 Color", "Color Picker");
        group.a(0, "Paint Background", "Background", "Value 1", "List");
        group.d("", null);
        group.a(1, "Paint Show Eraser", "Show Eraser", "Bool", null);
        group.a(1, "Paint Show Undo", "Show Undo", "Bool", null);
        group.a(1, "Paint Full Screen", "Full Screen", "Bool", null);

        group = new OptionGroup("Cards to Study Main", "Cards to Study", null, "Help: Cards to Study", "Back");
        screens.put(group.f(), group);
        // The first header is null under altGoalMode and "Show" otherwise.
        group.d((altGoalMode ? null : "Show"), null);
        if (applyToAllDecks) {
            group.c(0, "Show Excluded", "Excluded", "Value 1", "List", null, "Show Excluded");
            group.c(0, "Show Flagged", "Flagged", "Value 1", "List", null, null); }
        else {
        	// Each linked OptionItem is created for its own row and passed as the last b argument.
        	// Streak and interval use ">", and review count below uses "<".
        	OptionItem streakTo = new OptionItem("Show Streak GT", ">", "Bool", null, null, null);
            group.b(0, "Show Streak", "Streak", "Value 1", "List", 0, null, "Show Streak", (altGoalMode ? null : "Bool"), false, 0, streakTo);
            // The Interval row depends on getShowReadings().
            if (getDeckDatabase().getShowReadings()) {
                OptionItem intervalTo = new OptionItem("Show Interval GT", ">", "Bool", null, null, null);
                group.b(0, "Show Interval", "Interval", "Value 1", "List", 0, null, null, "Bool", false, 0, intervalTo); }
            group.c(0, "Show Excluded", "Excluded", "Value 1", "List", null, "Show Excluded");
            group.c(0, "Show Flagged", "Flagged", "Value 1", "List", null, null);
            // Review Count with its "<" item appears for cloud sync or partner. Card Range needs
            // cloud sync and Max # of Cards needs partner, so a partner build without cloud sync
            // gets Review Count and Max but no range.
            if (cloudSyncEnabled || partnerEdition) {
                OptionItem reviewTo = new OptionItem("Show Review Count LT", "<", "Bool", null, null, null);
                group.b(0, "Show Review Count", "Review Count", "Value 1", "List", 0, null, "Show Review Count", "Bool", false, 0, reviewTo);
                if (cloudSyncEnabled)
                    group.a(0, "Range of Cards Main", "Card Range", "Value 1", "Callback");
                if (partnerEdition)
                    group.b(0, "Show Max Cards", "Max # of Cards", "Value 1", "Edit", 5, null, "Max # of Cards", null, false, 0, null);
                }
            if (cloudSyncEnabled) {
                group.c(0, "Other Streak Interval", "Additional Streak / Interval", "Value 1", "Screen: Other Streak Interval", null, null); }
            if (altGoalMode) {
            	// altGoalMode adds a Review Count row with no linked item.
            	group.b(0, "Show Review Count", "Review Count", "Value 1", "List", 0, null, "Show Review Count", null, false, 0, null); }
            }
        group.d((!applyToAllDecks ? "Select Categories to Study" : ""), null);
        // Under applyToAllDecks the section header is empty and the first category row is titled
        // just "Category".
        String name = (!applyToAllDecks ? "Category 1" : "Category");
        group.a(1, "Select Cat to Study 1", name, "Value 1", "Callback");
        group.a(1, "Select Cat to Study 2", "Category 2", "Value 1", "Callback");
        group.a(1, "Select Cat to Study 3", "Category 3", "Value 1", "Callback");
        group.a(1, "Select Cat to Study 4", "Category 4", "Value 1", "Callback");
        group.d("", null);
        // The footer is built as "<Default>: <And>" from two translations.
        group.c(2, "Category And / Or", "And / Or", "Value 1", "List", settings.translate("Default") + ": " + settings.translate("And"), "And / Or");
        if (applyToAllDecks) {
            group.d("", null);
            group.a(3, "Reset All Excluded", null, "Button", null);
            group.a(3, "Reset All Flagged", null, "Button", null); }

        // The Off and On variants share the "Range of Cards" toggle. On adds the from/to fields
        // and the apply-after toggle.
        group = new OptionGroup("Range of Cards Off", "Card Range", null, null, null);
        screens.put(group.f(), group);
        group.d("", null);
        group.a(0, "Range of Cards", "Card Range", "Bool", null);

        group = new OptionGroup("Range of Cards On", "Card Range", null, null, null);
        screens.put(group.f(), group);
        group.d("", null);
        group.a(0, "Range of Cards", "Card Range", "Bool", null);
        group.d("", null);
        group.b(1, "Range From Card", "From Card #", "Value 1", "Edit", 5, null, null, null, false, 0, null);
        group.b(1, "Range To Card", "To Card #", "Value 1", "Edit", 5, null, null, null, false, 0, null);
        group.d("", "* Apply after other \"Cards to Study\" filtering");
        group.a(2, "Range Apply After", "Apply After *", "Bool", null);

        group = new OptionGroup("Other Streak Interval", null, null, null, null);
        screens.put(group.f(), group);
        group.d("", null);
        group.a(0, "Other Statistics Set", "Statistics Set", "Value 1", "List");
        group.d("", null);
        // The streak and interval rows each get their own ">" item, built the same way as on the
        // Cards to Study screen.
        OptionItem otherSreakTo = new OptionItem("Other Streak GT", ">", "Bool", null, null, null);
        group.b(0, "Other Streak", "Streak", "Value 1", "List", 0, null, null, "Bool", false, 0, otherSreakTo);
        OptionItem otherIntervalTo = new OptionItem("Other Interval GT", ">", "Bool", null, null, null);
        group.b(0, "Other Interval", "Interval", "Value 1", "List", 0, null, null, "Bool", false, 0, otherIntervalTo);

        // Registered with no headers or rows.
        group = new OptionGroup("Cards to Study Cat Select", "Category X", null, "Modal Done", "Back");
        screens.put(group.f(), group);

        group = new OptionGroup("Cards to Study Known", "Cards to Study", null, null, "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Show Known", "Show", "Value 1", "List");
        group.a(0, "Show Flagged Only", null, "Bool", null);
        group.d("", null);
        group.a(1, "Reset All to Unknown", null, "Button", null);
        group.a(1, "Reset All Flagged", null, "Button", null);

        // Created under the same applyToAllDecks condition as the Browse Only deck screens that
        // link here.
        if (applyToAllDecks) {
            group = new OptionGroup("Cards to Study Browse Only", "Cards to Study", null, null, "Back");
            screens.put(group.f(), group);
            group.d(null, null);
            group.a(0, "Show Flagged Only", null, "Bool", null);
            group.d("", null);
            group.a(1, "Reset All Flagged", null, "Button", null); }

        group = new OptionGroup("Sound", null, null, "Help: Sound", null);
        screens.put(group.f(), group);
        // Four exclusive Sound layouts are chosen in this order: cloud sync, partner edition,
        // non-Japanese theme, Japanese theme.
        if (cloudSyncEnabled) {
            group.d(null, null);
            if (cloudSyncEnabled || (altGoalMode && !animateCards))
                group.a(0, "TTS", "Text to Speech (TTS)", "Button L w Arrow", "Callback");
            group.d("", null);
            group.a(1, "Play Count - All Sides", "Play Count", "Value 1", "Callback");
            group.a(1, "Play Delay - All Sides", "Repeat Delay", "Value 1", "Callback");
            group.a(1, "Volume - All Sides", "Volume", "Value 1", "Callback");
	        group.c(1, "Sound Auto Play", "Auto Play Sound", "Value 1", "List Current Deck", "Double-tap sound play button to toggle Auto-Play on/off.", null);
	        group.c(1, "Sound Allow Pause", "Allow Pause", "Value 1", "List Current Deck", null, "Allow Pause");
            group.d("Confirmation Sounds", null);
            group.c(2, "Confirmation Play", "Play Confirmation", "Value 1", "List Current Deck", null, "Confirmation Sounds");
            // Confirmation Theme passes true in the position where most b calls pass false, and
            // reads "List All Deck" like the volume row.
            group.b(2, "Confirmation Theme", "Theme", "Value 1", "List All Deck", 0, null, null, null, true, 0, null);
            group.c(2, "Confirmation Volume", "Volume", "Value 1", "List All Deck", null, null);
            group.d(String.format(Locale.US, "\n%s", settings.translate("Global")), null);
            group.a(3, "Enable Double-Tap", null, "Bool", null); }
        else if (partnerEdition) {
            group.d(null, null);
	        group.a(0, "TTS Speed", null, "Value 1", "List Current Deck");
            group.d(null, null);
            group.a(1, "Auto Play Sound", null, "Bool", null); }
        else if (!useJapaneseTheme) {
            group.d(null, null);
            // Cloud sync is off on this path, so TTS is added only when altGoalMode is on and
            // animateCards is off.
            if (cloudSyncEnabled || (altGoalMode && !animateCards))
                group.a(0, "TTS", "Text to Speech (TTS)", "Button L w Arrow", "Callback");
            group.d("", null);
            group.a(1, "Play Count - All Sides", "Play Count", "Value 1", "Callback");
            group.a(1, "Play Delay - All Sides", "Repeat Delay", "Value 1", "Callback");
            group.a(1, "Volume - All Sides", "Volume", "Value 1", "Callback");
            // Allow Pause is left out under encryptResponses.
            if (!encryptResponses)
                group.a(1, "Sound Allow Pause", "Allow Pause", "Value 1", "List Current Deck");
            group.d(String.format(Locale.US, "\n%s", settings.translate("Global")), null);
            group.a(2, "Auto Play Sound", null, "Bool", null);
            if (cloudSyncEnabled) {
                group.a(2, "Enable Double-Tap", null, "Bool", null); }
            }
        else {
            // Japanese theme. With animateCards on and getShowSound() false, only the three
            // confirmation rows appear. Otherwise play count, delay and volume come first and the
            // confirmation rows move to section 1.
            if (animateCards && !getDeckDatabase().getShowSound()) {
                group.d("Confirmation Sounds", null);
                group.c(0, "Confirmation Play", "Play Confirmation", "Value 1", "List All Deck", null, null);
                group.c(0, "Confirmation Theme", "Theme", "Value 1", "List All Deck", null, null);
                group.c(0, "Confirmation Volume", "Volume", "Value 1", "List All Deck", null, null); }
            else {
                group.d(null, null);
                group.a(0, "Play Count - All Sides", "Play Count", "Value 1", "Callback");
                group.a(0, "Play Delay - All Sides", "Repeat Delay", "Value 1", "Callback");
                group.a(0, "Volume - All Sides", "Volume", "Value 1", "Callback");
                group.d("Confirmation Sounds", null);
                group.c(1, "Confirmation Play", "Play Confirmation", "Value 1", "List All Deck", null, null);
                group.c(1, "Confirmation Theme", "Theme", "Value 1", "List All Deck", null, null);
                group.c(1, "Confirmation Volume", "Volume", "Value 1", "List All Deck", null, null);
                group.d("\nGlobal", null);
                group.a(2, "Auto Play Sound", null, "Bool", null);
		group.a(2, "Enable Double-Tap", null, "Bool", null); }
            }

        // The three per-side screens are registered with a single empty header and no rows here.
        group = new OptionGroup("Play Count - All Sides", "Play Count", null, "Help: Play Count", null);
        screens.put(group.f(), group);
        group.d(null, null);

        group = new OptionGroup("Play Delay - All Sides", "Repeat Delay", null, "Help: Repeat Delay", null);
        screens.put(group.f(), group);
        group.d(null, null);

        group = new OptionGroup("Volume - All Sides", "Volume", null, null, null);
        screens.put(group.f(), group);
        group.d(null, null);

        group = new OptionGroup("Add Deck", null, null, "Help: Adding Decks", "Back");
        screens.put(group.f(), group);
        // The full add-deck menu appears when cloud sync is on or animateCards is off. Otherwise
        // only the empty deck, combination deck and folder rows are offered.
        if (cloudSyncEnabled || !animateCards) {
            group.d("", null);
            group.a(0, "Guide Me", null, "Button w Arrow", null);
            group.d("", null);
            // These b calls pass a drawable resource id in the position just before the last
            // argument, where other calls pass 0.
            group.b(1, "Shared Library", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_fcd_library, null);
            group.b(1, "Dropbox", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_dropbox, null);
            group.b(1, "Google Drive", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_google, null);
            group.b(1, "OneDrive", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_onedrive, null);
            group.a(1, "Add Private Deck Menu", "Private Deck", "Button w Arrow", null);
            group.d("", null);
            group.a(2, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");
            group.a(2, "Create Combo Deck", "Combination Deck", "Button w Arrow", "Screen: Create Combo Deck");
            group.a(2, "New Folder", null, "Button w Arrow", "Screen: New Folder");
            group.d("", null);
            group.d("", null);
            group.b(3, "Local Storage", null, "Button w Arrow", null, 0, null, null, null, false, 0, null);
            group.a(3, "Quizlet Info", "Quizlet", "Button w Arrow", null); }
        else {
            group.d(null, null);
            group.a(0, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");
            group.d("", null);
            group.a(1, "Create Combo Deck", "Combination Deck", "Button w Arrow", "Screen: Create Combo Deck");
            group.a(1, "New Folder", null, "Button w Arrow", "Screen: New Folder"); }

        // Add Deck from Folder
        group = new OptionGroup("Add Deck from Folder", "Add Deck", null, "Help: Adding Decks", "Back");
        screens.put(group.f(), group);
        if (cloudSyncEnabled || !animateCards) {
            group.d("", null);
            group.a(0, "Guide Me", null, "Button w Arrow", null);
            group.d("", null);
            group.b(1, "Shared Library", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_fcd_library, null);
            group.b(1, "Dropbox", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_dropbox, null);
            group.b(1, "Google Drive", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_google, null);
            group.b(1, "OneDrive", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_onedrive, null);
            group.a(1, "Add Private Deck Menu", "Private Deck", "Button w Arrow", null);
            group.d("", null);
            group.a(2, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");
            group.a(2, "Create Combo Deck", "Combination Deck", "Button w Arrow", "Screen: Create Combo Deck");
            group.d("", null);
            group.d("", null);
            group.b(3, "Local Storage", null, "Button w Arrow", null, 0, null, null, null, false, 0, null);
            group.a(3, "Quizlet Info", "Quizlet", "Button w Arrow", null); }
        else {
            group.d(null, null);
            group.a(0, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");
            group.d("", null);
            group.a(1, "Create Combo Deck", "Combination Deck", "Button w Arrow", "Screen: Create Combo Deck");
            group.a(1, "New Folder", null, "Button w Arrow", "Screen: New Folder"); }

        group = new OptionGroup("Guide Me", null, null, "Help: Adding Decks", "Back");
        screens.put(group.f(), group);
        group.d("I want to download pre-made sets:", null);
        group.b(0, "Shared Library", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_fcd_library, null);
        // The header joins two translations with a blank line between them.
        group.d(settings.translate("I want to make my own flashcards...") + "\n\n" + settings.translate("Within the app:"), null);
        group.a(1, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");
        group.d("Using Excel:", null);
        group.b(2, "Dropbox", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_dropbox, null);
        group.b(2, "OneDrive", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_onedrive, null);
        group.d("Using an online spreadsheet:", "* recommended if you're not sure");
        group.b(3, "Google Drive", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_google, null);
        // A long header joined from two translations with a single space.
        group.d(settings.translate("I'd rather not use Dropbox or Google Drive and instead create my flashcards in any spreadsheet or") + " " + settings.translate("text editor and use the app's website to transfer my flashcards to the app (no account required):"), null);
        group.a(4, "Add Private Deck Menu", "Private Deck", "Button w Arrow", null);
        // Ends with a d call whose text is a single space rather than empty.
        group.d(" ", null);

        group = new OptionGroup("Quizlet Info", null, null, null, "Back");
        screens.put(group.f(), group);
        // Text only: two headers carry fixed step-by-step instructions, and no rows are added.
        group.d("Quizlet no longer allows Flashcards Deluxe to download their material directly.", null);
        group.d("\nYou can still transfer text-only flashcards from Quizlet:\n\n1) At quizlet.com, view the set you want to transfer\n\n2) Tap the round blue button with 3 dots ... (near the top under the set name)\n\n3) Export\n\n4) Click \"Copy Text\"\n\nYou can now paste into a spreadsheet... or into our website and transfer using the steps below:\n\n5) Go to flashcards.example and click \"Upload\" at top-right\n\n6) Enter a deck code (you create; used to find your flashcards)\n\n7) Enter a deck name\n\n8) Paste your copied text into the \"Flashcard Text\" box\n\n9) Click \"Upload Flashcards\"\n\n10) In Flashcards Deluxe, tap + (add deck), Private Deck, and enter your Deck Code, Download", null);

        group = new OptionGroup("Add Empty Deck", "Empty Deck", null, "Help: Empty Deck", null);
        screens.put(group.f(), group);
        group.d("Add Cards Manually", null);
        // Deck Name is a "Value 2" edit row with 1 in the numeric slot. The same key is reused by
        // Create Combo Deck, Edit Deck, Edit Combo Deck and Paid Deck Options, and by the folder
        // screens with the title Folder Name.
        group.b(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
        group.a(0, "Add Empty Deck", "Create Deck", "Button", null);

        group = new OptionGroup("Create Combo Deck", "Combination Deck", null, "Help: Combination Deck", null);
        screens.put(group.f(), group);
        group.d(null, "\nA combination deck allows you to group multiple decks together and study them as a group. || Create Combination Footer");
        group.b(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
        group.a(0, "Create Combo Deck", "Create", "Button", null);
        group.d("Advanced", null);
        group.a(1, "Combo Type 2", "Settings by Sub-deck", "Bool", null);

        group = new OptionGroup("New Folder", null, null, null, null);
        screens.put(group.f(), group);
        group.d(null, "\nFolders can help organize large number of decks.  Folders only affect the listing of decks. || Create Folder Footer");
        group.b(0, "Deck Name", "Folder Name", "Value 2", "Edit", 1, null, null, null, false, 0, null);
        group.a(0, "Create Folder", "Create", "Button", null);

        // Edit Deck
        group = new OptionGroup("Edit Deck", null, null, "Help: Editing / Sharing Decks", "Deck");
        screens.put(group.f(), group);
        // The full edit menu is chosen by the same condition as Add Deck. The compact menu keeps
        // only the name, Edit Cards and, outside encryptResponses, Clear Statistics.
        if (cloudSyncEnabled || !animateCards) {
            group.d(null, null);
            group.b(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
            // Deck Code passes 2 in the numeric slot, where Deck Name passes 1.
            group.b(0, "Deck Code", null, "Value 2", "Edit", 2, "A deck code is used when downloading and exporting a private deck.", null, null, false, 0, null);
            group.d("", null);
            group.a(1, "Update Cards", "Download / Update", "Button w Arrow", null);
            group.a(1, "Export Deck Menu", "Export / Share", "Button w Arrow", null);
            group.d("", null);
            group.a(2, "Edit Cards", null, "Button w Arrow", null);
            group.a(2, "Clear Statistics Menu", "Clear Statistics", "Button w Arrow", null);
            group.a(2, "Edit Deck - Advanced", "Advanced", "Button w Arrow", null); }
        else {
            group.d(null, null);
            group.b(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
            group.d("", null);
            group.a(1, "Edit Cards", null, "Button w Arrow", null);
            if (!encryptResponses) {
                group.a(1, "Clear Statistics Menu", "Clear Statistics", "Button w Arrow", null); }
            }
        group = new OptionGroup("Edit Deck - Adv - Private", "Edit Deck", null, "Help: Editing / Sharing Decks", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        // Media Dir passes 3 in the numeric slot and names "Media Dir" after its footer.
        group.b(0, "Media Dir", null, "Value 2", "Edit", 3, "A web URL where your pictures and sounds can be found. || Media Dir Footer", "Media Dir", null, false, 0, null);
        group.c(0, "Media Deck", null, "Value 2", "List", null, "Media Deck");
        group.d("", null);
        group.a(1, "No Parse Html", "Don't Parse HTML", "Bool", null);
        group.a(1, "MathJax", null, "Bool", null);
        group.d("", null);
        group.a(2, "Push Back Due Menu", "Push Back Due Dates", "Button w Arrow", null);

        group = new OptionGroup("Edit Deck - Adv - Public", "Edit Deck", null, "Help: Push Back Due Dates", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Push Back Due Menu", "Push Back Due Dates", "Button w Arrow", null);

        group = new OptionGroup("Push Back Due Dates", null, null, "Help: Push Back Due Dates", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        // The footer gives -100 to 100 days and passes 4 in the numeric slot.
        group.b(0, "Push Back Days", "Days", "Value 1", "Edit", 4, "Valid values: -100 to 100", null, null, false, 0, null);
        group.d("", null);
        group.a(1, "Push Back Due Dates", null, "Button", null);
        group.d("", null);

        group = new OptionGroup("Edit Combo Deck", null, null, "Help: Combination Deck", null);
        screens.put(group.f(), group);
        group.d(null, null);
        group.b(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
        group.a(0, "Clear Statistics Menu", "Clear Statistics", "Button w Arrow", null);
        // A combination deck's Advanced row opens the public variant, which offers only Push Back
        // Due Dates.
        group.a(0, "Advanced", null, "Button w Arrow", "Screen: Edit Deck - Adv - Public");
        group.d("Decks to include in combination:", null);

        group = new OptionGroup("Edit Folder", null, null, "Help: Folders", null);
        screens.put(group.f(), group);
        group.d(null, null);
        group.b(0, "Deck Name", "Folder Name", "Value 2", "Edit", 1, null, null, null, false, 0, null);
        group.d("Decks to include in folder:", null);

        group = new OptionGroup("Paid Deck Options", "Premium Deck", null, null, "Deck");
        screens.put(group.f(), group);
        group.d(null, null);
        group.b(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
        group.d("", null);
        group.a(1, "Edit Cards", null, "Button", null);
        // Under encryptResponses the paid deck menu has only its name and Edit Cards.
        if (!encryptResponses) {
            group.a(1, "Clear Statistics Menu", "Clear Statistics", "Button w Arrow", null);
            group.a(1, "Edit Deck - Advanced", "Advanced", "Button w Arrow", null);
            group.d("", null);
            group.a(2, "Description", null, "Value 2 Lib", null);
            }

        group = new OptionGroup("Clear Statistics Menu 1", "Clear Statistics", null, "Help: Clear Statistics", "Deck");
        screens.put(group.f(), group);
        group.d("Clear:", null);
        group.a(0, "Clear Progress", "Progress", "Bool", null);
        group.a(0, "Clear Exclude Status", settings.translate("Status") + ": " + settings.translate("Exclude"), "Bool", null);
        group.a(0, "Clear Flag", "Flag", "Bool", null);
        group.d("", null);
        group.a(1, "Clear Statistics", "Clear Statistics", "Button", null);

        // Same keys as Clear Statistics Menu 1, relabelled and with an untitled first section.
        group = new OptionGroup("Clear Statistics Menu 1 GTown", "Reset", null, "Help: Reset", "Deck");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Clear Progress", "Reset progress Statistics", "Bool", null);
        group.a(0, "Clear Exclude Status", "Include all cards", "Bool", null);
        group.a(0, "Clear Flag", "Remove all flags", "Bool", null);
        group.d("", null);
        group.a(1, "Clear Statistics", "Save Settings", "Button", null);

        // Menus 2 to 4 follow one pattern. For each statistics set k from 1 to N there is a
        // section with "Clear Progress k" and "Clear Exclude Status k", then Flag in section N and
        // the button in section N+1. For example, Menu 3 has pairs in sections 0 to 2, Flag in 3
        // and the button in 4.
        group = new OptionGroup("Clear Statistics Menu 2", "Clear Statistics", null, "Help: Clear Statistics", "Deck");
        screens.put(group.f(), group);
        group.d(null, null);
        // Labels are built by concatenating translations with the set number, for example
        // "Progress 2" and "Status: Exclude 2" when the translations keep the English text.
        group.a(0, "Clear Progress 1", settings.translate("Progress") + " 1", "Bool", null);
        group.a(0, "Clear Exclude Status 1", settings.translate("Status") + ": " + settings.translate("Exclude") + " 1", "Bool", null);
        group.d("", null);
        group.a(1, "Clear Progress 2", settings.translate("Progress") + " 2", "Bool", null);
        group.a(1, "Clear Exclude Status 2", settings.translate("Status") + ": " + settings.translate("Exclude") + " 2", "Bool", null);
        group.d("", null);
        group.a(2, "Clear Flag", "Flag", "Bool", null);
        group.d("", null);
        group.a(3, "Clear Statistics", "Clear Statistics", "Button", null);

        group = new OptionGroup("Clear Statistics Menu 3", "Clear Statistics", null, "Help: Clear Statistics", "Deck");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Clear Progress 1", settings.translate("Progress") + " 1", "Bool", null);
        group.a(0, "Clear Exclude Status 1", settings.translate("Status") + ": " + settings.translate("Exclude") + " 1", "Bool", null);
        group.d("", null);
        group.a(1, "Clear Progress 2", settings.translate("Progress") + " 2", "Bool", null);
        group.a(1, "Clear Exclude Status 2", settings.translate("Status") + ": " + settings.translate("Exclude") + " 2", "Bool", null);
        group.d("", null);
        group.a(2, "Clear Progress 3", settings.translate("Progress") + " 3", "Bool", null);
        group.a(2, "Clear Exclude Status 3", settings.translate("Status") + ": " + settings.translate("Exclude") + " 3", "Bool", null);
        group.d("", null);
        group.a(3, "Clear Flag", "Flag", "Bool", null);
        group.d("", null);
        group.a(4, "Clear Statistics", "Clear Statistics", "Button", null);

        group = new OptionGroup("Clear Statistics Menu 4", "Clear Statistics", null, "Help: Clear Statistics", "Deck");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Clear Progress 1", settings.translate("Progress") + " 1", "Bool", null);
        group.a(0, "Clear Exclude Status 1", settings.translate("Status") + ": " + settings.translate("Exclude") + " 1", "Bool", null);
        group.d("", null);
        group.a(1, "Clear Progress 2", settings.translate("Progress") + " 2", "Bool", null);
        group.a(1, "Clear Exclude Status 2", settings.translate("Status") + ": " + settings.translate("Exclude") + " 2", "Bool", null);
        group.d("", null);
        group.a(2, "Clear Progress 3", settings.translate("Progress") + " 3", "Bool", null);
        group.a(2, "Clear Exclude Status 3", settings.translate("Status") + ": " + settings.translate("Exclude") + " 3", "Bool", null);
        group.d("", null);
        group.a(3, "Clear Progress 4", settings.translate("Progress") + " 4", "Bool", null);
        group.a(3, "Clear Exclude Status 4", settings.translate("Status") + ": " + settings.translate("Exclude") + " 4", "Bool", null);
        group.d("", null);
        group.a(4, "Clear Flag", "Flag", "Bool", null);
        group.d("", null);
        group.a(5, "Clear Statistics", "Clear Statistics", "Button", null);

        group = new OptionGroup("Send Feedback", null, "None", "Modal Cancel", null);
        screens.put(group.f(), group);
        group.d("", null);
        // The comment field uses "Value 2 Comment" and passes 0 in the numeric slot.
        group.b(0, "Feedback Comment", "Comment", "Value 2 Comment", "Edit", 0, null, null, null, false, 0, null);
        group.d("", null);
        group.a(1, "Feedback Send", "Send", "Button", null);
        group.d("", null);
        group.a(2, "Feedback Info", "Send", "Text", null);

        // Single Premium
        group = new OptionGroup("Single Premium", "Upgrade?", null, null, null);
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Single Premium Purchase", "Purchase", "Button", null);

        group = new OptionGroup("Tone Colors", null, null, null, null);
        screens.put(group.f(), group);
        // The colouring toggles for characters and pinyin appear only in Chinese or TOCFL builds,
        // inside an extra untitled section.
        if (isChineseApp || isTocfl) {
            group.d("", null);
            group.a(-1, "Color Characters", null, "Bool", null);
            group.a(-1, "Color Pinyin", null, "Bool", null);
        }
        group.d("Light Background", null);
        // Light-background keys run from "Tone Color 0" to "Tone Color 4" and are titled Tone 1 to
        // Tone 5.
        for (int n = 0; n < 5; n++)
            group.a(-1, "Tone Color " + n, "Tone " + (n + 1), "Value 1 Color", "Color Picker");
        group.d("Dark Background", null);
        // Dark-background keys continue from 5: n=2 gives key "Tone Color 7" titled "Tone 3".
        // Changing either loop's offset would make the two palettes share keys.
        for (int n = 0; n < 5; n++)
            group.a(-1, "Tone Color " + (n + 5), "Tone " + (n + 1), "Value 1 Color", "Color Picker");
        group.d("", null);
        // The reset button passes -1, like every row on this screen.
        group.a(-1, "Tone Colors Reset", "Reset to Defaults", "Button", null);

        group = new OptionGroup("About", null, null, null, null);
        screens.put(group.f(), group);
        group.d(null, null);
        // The About screen holds a single text row.
        group.a(0, "About", null, "Text", null);

        group = new OptionGroup("Publishing Simple", "Publishing", null, null, null);
        screens.put(group.f(), group);
        group.d(null, null);
        // A Production UI toggle and a restart button in one untitled section.
        group.a(0, "Pub Prod UI", "Production UI", "Bool", null);
        group.a(0, "Pub Restart App", "Quit App to Restart", "Button", null);
	}

}
