package com.elrarix.flashcards.activity;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.deck.Card;
import app.deck.CardTheme;
import app.deck.Deck;
import app.deck.DeckOptions;
import app.deck.GlobalOptions;
import app.deck.TemplateSet;
import app.model.AesCipher;
import app.model.CardFlag;
import app.model.Color2;
import app.model.DeckStats;
import app.model.Metrics;
import app.model.ReviewItem;
import app.search.MatchRule;
import app.settings.AppHelper;
import app.settings.AppSettings;
import app.tableview.BaseActivity;
import app.tableview.DrawingView;
import app.tableview.FooterView;
import app.tableview.HtmlPageView;
import app.tableview.ProgressWipeView;
import app.tableview.TableListView;

import callbacks.Callback;
import callbacks.RowClickListener;
import callbacks.TabListener;

import com.elrarix.flashcards.activity2.HelpActivity;
import com.elrarix.flashcards.activity2.QuizResultActivity;
import com.elrarix.flashcards.activity2.StudyNoteActivity;

import java.util.ArrayList;
import java.util.Locale;

import table.TableDef;
import table.TableRow;

/**
 * Studies a deck's queue. Extra args are (deck, cards, position, 0): without cards the deck's own
 * queue is studied (resumed when unfinished); with cards those become the queue, starting at
 * position. A side is one line of the deck's layout; tapping turns to the next. Answers go to
 * Deck.answerCard. In the deck's browse mode the queue is only paged through, by hand or as a
 * slideshow.
 */
public class StudyActivity extends BaseActivity {
	private final AppHelper helper = AppHelper.getInstance();
	private final AppSettings appState = AppSettings.getInstance();
	private GlobalOptions settings;
	private Deck deck;
	private Card card;
	private Deck cardDeck;
	private boolean browse, quiz, multipleChoice, onCard;
	private int direction, side, lastSide;
	private double startTime, shownAt;

	private FooterView header;
	private RelativeLayout cardFrame;
	private LinearLayout choiceBar;
	private GestureDetector gestures;
	private ProgressWipeView bar;
	private MediaPlayer player;
	private boolean paused, sliding;
	private long slideFrom;
	private Button playButton;
	private final Handler clock = new Handler();
	private final long openedAt = SystemClock.uptimeMillis();
	private final Runnable replay = new Runnable() { public void run() { if (player != null) player.start(); } };
	private final Runnable slide = new Runnable() { public void run() { onSlide(); } };
	private final Runnable alarm = new Runnable() { public void run() { if (cardDeck.getOptions().isAlarmForceWrong()) answer(0, null); } };
	private final Runnable timeUp = new Runnable() { public void run() { endRun(); } };
	private MatchRule.SourceMap links;
	private View drawBox;
	// Text Align's Auto, Left, Center, Right; Paint Background's Medium, Light, Strong, Off.
	private static final String[] ALIGNS = {"center", "left", "center", "right"};
	private static final int[] PAINT_BACKGROUNDS = {0x40808080, 0x20808080, 0x60808080, 0};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (restartedAfterLowMemory) return;
		settings = appState.getDeckDatabase();

		deck = (Deck) helper.getExtraArgs().get(0);
		ArrayList cards = (ArrayList) helper.getExtraArgs().get(1);
		int position = (Integer) helper.getExtraArgs().get(2);
		helper.getExtraArgs().clear();
		if (cards != null) {
			// The given cards replace the study list, the card at position first.
			deck.resetStudyState();
			for (int i = 0; i < cards.size(); i++)
				deck.getStudyQueue().add(cards.get((position + i) % cards.size()));
			deck.resetSelected();
		} else {
			// A finished run starts over; rebuildQueue keeps an unfinished one.
			if (deck.getStudyQueue().size() != 0 && deck.getPosition() >= deck.getStudyQueue().size()) {
				deck.resetStudyState();
				deck.rebuildQueue(true);
			}
			// In mode 3 rebuildQueue(true) only counts the queues; this call moves the one offered
			// (new and learning cards when several are) into the study list.
			if (deck.getStudyQueue().size() == 0 && deck.getOptions().getMode() == 3)
				deck.setStudyMode(deck.cardsLeft > 2 ? 0 : deck.cardsLeft);
			if (deck.getStudyQueue().size() == 0)
				deck.rebuildQueue(false);
			// -1 marks a queue not started yet.
			if (deck.getPosition() == -1)
				deck.resetSelected();
		}
		if (deck.getCurrentCard() == null) {
			finish();
			return;
		}
		browse = deck.isDueOnly();
		quiz = !browse && (deck.getOptions().isQuiz() || deck.getOptions().isMultipleChoice());
		multipleChoice = !browse && deck.getOptions().isMultipleChoice();
		startTime = helper.nowSeconds();
		if (quiz && deck.getStudyAnswers().size() == 0) {
			// A new quiz keeps its first "Quiz Card Count" cards (0 is all); it records the given
			// answers and leaves the schedule alone.
			int count = deck.getOptions().getQuizCardCount();
			while (count != 0 && deck.getStudyQueue().size() > count) deck.getStudyQueue().remove(count);
			while (count != 0 && deck.getNestedCards().size() > count) deck.getNestedCards().remove(count);
			deck.setAutoBury(true);
			deck.setAverageEase(startTime);
		}

		LinearLayout mainView = new LinearLayout(this);
		mainView.setOrientation(LinearLayout.VERTICAL);
		// Browse mode pages with Previous and Next; Done leaves it. Studying, the gear opens the deck's options.
		header = new FooterView(this, deck.getDisplayName(), true, 11, browse ? 14 : 34, new TabListener() {
			@Override
			public void onAction(int controlType) { onHeaderAction(controlType); }
		});
		mainView.addView(header, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setTitle(header.getTitle());
		// The bar shows a card's Timer running out (Show Bar), or a quiz's Time Limit.
		bar = new ProgressWipeView(this, settings.getUseDarkTheme());
		mainView.addView(bar, LayoutParams.MATCH_PARENT, helper.scaleDp(6));
		if (quiz && deck.getOptions().getQuizTimeLimit() != 0) bar.start(deck.getOptions().getQuizTimeLimit() * 60);

		cardFrame = new RelativeLayout(this);
		mainView.addView(cardFrame, helper.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1, 0, 0));
		choiceBar = new LinearLayout(this);
		choiceBar.setOrientation(LinearLayout.VERTICAL);
		mainView.addView(choiceBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// The buttons the user set on StudyButtonActivity, in that order, and a notes button.
		LinearLayout buttonBar = new LinearLayout(this);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		buttonBar.setBackgroundColor(settings.getSkin().getBackgroundColor());
		mainView.addView(buttonBar, LayoutParams.MATCH_PARENT, helper.scaleDp(68));
		for (CardFlag flag : (ArrayList<CardFlag>) CardFlag.filterEnabled(browse ? settings.getBrowseButtons() : settings.getStudyButtons())) {
			final int code = flag.getCode();
			// Multiple choice is answered by its choices only, and a quiz is not browsed.
			if (multipleChoice && code <= 3 || quiz && code == 4) continue;
			addButton(buttonBar, code == 11 ? "" : flag.getLabel(), code);
		}
		addButton(buttonBar, "Notes", 0);

		gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) { onTap(e); return true; }
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) { return onSwipe(e1, e2); }
		});
		initLayout(mainView);
		showCard();
	}

	private void addButton(LinearLayout bar, String label, final int code) {
		Button button = helper.createButton(this, label, true, 24, settings.getSkin().getTextColor(), 0, 0, 0, 0, 1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { onStudyButton(code); }
		});
		bar.addView(button, helper.createLinearParams(0, LayoutParams.MATCH_PARENT, 1, 0, 0));
		if (code == 5) playButton = button;
	}

	// Shows the current card's first side, or ends the run when no card is left.
	private void showCard() {
		card = deck.getCurrentCard();
		if (card == null) {
			endRun();
			return;
		}
		cardDeck = deck.getCurrentCardDeck() == null ? deck : deck.getCurrentCardDeck();
		// The layout row: Show Side First's side 1 or 2, either at random, or each in turn.
		int first = cardDeck.getOptions().getShowSideFirst();
		direction = first == 2 ? 1 + (int) (Math.random() * 2) : first == 3 ? 1 + deck.getPosition() % 2 : first + 1;
		TemplateSet layout = TemplateSet.selectFor(cardDeck.getKind(), cardDeck);
		lastSide = layout.findLastFilled(card, TemplateSet.mapIndex(cardDeck.getKind()), direction);
		side = 1;
		shownAt = helper.nowSeconds();
		header.setTitle(String.format(Locale.US, "%d / %d", deck.getPosition() + 1, deck.cardCount()), false);
		showSide();
		choiceBar.removeAllViews();
		if (multipleChoice) {
			// The choices answer the second side of the layout.
			final int field = layout.getCellType(TemplateSet.mapIndex(cardDeck.getKind()), direction, 2, 1);
			for (ReviewItem item : (ArrayList<ReviewItem>) deck.buildReviewChoices(card, field, cardDeck)) {
				final ReviewItem choice = item;
				final String text = choice.text != null || field == 0 ? choice.text : choice.card.getRenderedFieldAt(field - 1);
				Button button = helper.createButton(this, text == null ? "" : text, false, 26, settings.getSkin().getTextColor(), 15, 15, 0, 0, 1);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { answer(choice.correct ? 1 : 0, choice.correct ? null : text); }
				});
				choiceBar.addView(button, LayoutParams.MATCH_PARENT, helper.scaleDp(60));
			}
		}
		cardShown();
	}

	// Side 0 shows every side at once. A side turned on at Drawing gets the drawing box.
	private void showSide() {
		showPage(card, cardDeck, direction, side == 0 ? 1 : side, side == 0 ? lastSide : side);
		if (side != 0 && cardDeck.getOptions().getDrawingColors()[side - 1] == 1) addDrawingBox();
		sideShown();
	}

	/**
	 * Shows lines from..to of a layout row of a card as its deck sets them: each text of
	 * TemplateSet.collectEntries in its font, size, alignment and colour, inside <textN> for the
	 * deck's card links (MatchRule); the lines' first picture in the page's picture slot, above the
	 * text with Picture Above Text; all on the card theme's card and background.
	 */
	private void showPage(Card c, Deck d, int row, int from, int to) {
		TemplateSet layout = TemplateSet.selectFor(d.getKind(), d);
		ArrayList texts = new ArrayList(), fields = new ArrayList(), scales = new ArrayList(), fonts = new ArrayList(), aligns = new ArrayList(), colors = new ArrayList();
		Metrics metrics = new Metrics();
		StringBuilder html = new StringBuilder(), head = new StringBuilder("<style>");
		String picture = null;
		for (int line = from; line <= to; line++) {
			fields.clear();
			layout.collectEntries(c, TemplateSet.mapIndex(d.getKind()), row, line, d, d, texts, fields, scales, fonts, aligns, colors, metrics);
			if (picture == null && metrics.count != 0) picture = c.getMediaPath(metrics.count - 1, true);
			if (texts.size() == 0) continue;
			html.append(html.length() == 0 ? "" : "<hr>").append("<div style='text-align: ").append(ALIGNS[(Integer) aligns.get(0)]).append("'>");
			for (int i = 0; i < texts.size(); i++) {
				// A positive scale is relative, a negative one a size; "* " fonts are files in Fonts/.
				String font = (String) fonts.get(i), color = (String) colors.get(i);
				float scale = (Float) scales.get(i);
				if (font.startsWith("* ")) head.append(String.format(Locale.US, "@font-face { font-family: '%s'; src: url('file:%sFonts/%s') } ", font, appState.getBasePath(), font.substring(2)));
				html.append(String.format(Locale.US, "<text%d><span style='font-size: %s; font-family: %s; color: %s'>%s</span></text%d>", fields.get(i),
						scale > 0 ? Math.round(scale * 100) + "%" : Math.round(-scale) + "px", font.startsWith("* ") ? "'" + font + "'" : font.length() == 0 ? "inherit" : font.toLowerCase(Locale.US),
						color.length() == 0 ? "inherit" : color.startsWith("rgba") ? color : "#" + color, texts.get(i), fields.get(i)));
			}
			html.append("</div>");
		}
		CardTheme theme = CardTheme.findById(d.getOptions().getCardTheme());
		if (theme.getBackgroundPicture() != null) head.append("body { background-image: url('").append(pictureUrl(theme.getBackgroundPicture())).append("'); background-size: cover } ");
		if (appState.pictureAboveText) head.append("body { display: flex; flex-direction: column-reverse; justify-content: flex-end } ");
		links = MatchRule.buildSourceMap(d, c, String.format(Locale.US, "<div style='background: %s %s; background-size: cover; color: %s; padding: 12px'>%s</div>",
				css(theme.getCardColor(from - 1)), theme.getCardPicture() == null ? "none" : "url('" + pictureUrl(theme.getCardPicture()) + "')", css(theme.getTextColor(from - 1)), html));
		cardFrame.removeAllViews();
		cardFrame.addView(new HtmlPageView(this, links.html, null, head.append("</style>").toString(), theme.getBackgroundColor().toArgb(), picture, helper.getScreenWidth() * 3 / 4, c.getDeck(),
				settings.getUseDarkTheme(), true, new Callback() {
			@Override
			public void onResult(Object obj0, Object obj1) { if (obj0 == null) leave(); else showLink((String) obj0); }
		}), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Each card shown: the deck's Timer (seconds) runs on it, shown running out with Show Bar, and
	 * answers it wrong when it runs out with Mark Wrong on; a quiz's Time Limit (minutes from its
	 * start) ends the quiz. With Spelling on, the answer is typed into a box under the card.
	 */
	private void cardShown() {
		DeckOptions options = cardDeck.getOptions();
		clock.removeCallbacks(alarm);
		clock.removeCallbacks(timeUp);
		if (!browse && options.isAlarm()) clock.postDelayed(alarm, (long) (options.getAlarmDelay() * 1000));
		if (!browse && options.isAlarm() && options.isAlarmShowBar()) bar.start(options.getAlarmDelay());
		if (quiz && deck.getOptions().getQuizTimeLimit() != 0) clock.postAtTime(timeUp, openedAt + deck.getOptions().getQuizTimeLimit() * 60000L);
		if (!browse && !multipleChoice && options.isSpelling()) choiceBar.addView(answerBox(), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	// Each side shown: its sound plays with Auto Play Sound on; while the slideshow runs the
	// side's delay (Side N Delay, seconds) turns it on.
	private void sideShown() {
		stopSound();
		if (side != 0 && cardDeck.getOptions().isSoundAutoPlay()) playSound();
		slideLater();
	}

	private void slideLater() {
		clock.removeCallbacks(slide);
		// A stored 50 is the page's 0.5 s.
		if (sliding && side != 0) { int delay = cardDeck.getOptions().getSlideshowDelays()[side - 1]; clock.postDelayed(slide, delay == 50 ? 500L : delay * 1000L); }
	}

	// The slideshow turns to the next side, after the last one to the next card; at the last card
	// it starts over with Repeat on, or else stops there as Auto Shut-Off (minutes) stops it.
	private void onSlide() {
		if (settings.getAutoFlipSeconds() != 0 && SystemClock.uptimeMillis() - slideFrom >= settings.getAutoFlipSeconds() * 60000L) {
			playOrPause();
			return;
		}
		if (side < lastSide) turn();
		else if (deck.getPosition() + 1 < deck.cardCount() || settings.getSyncEnabled()) onGesture(8);
		else playOrPause();
	}

	/**
	 * The shown side's sound (a recorded or a downloaded TTS file), played as AudioRecorderView
	 * plays it, an encrypted deck's decrypted: Play Count times, Repeat Delay seconds apart, at the
	 * side's Volume (percent).
	 */
	private void playSound() {
		stopSound();
		int field = TemplateSet.selectFor(cardDeck.getKind(), cardDeck).getCellType(TemplateSet.mapIndex(cardDeck.getKind()), direction, Math.max(side, 1), 1);
		String path = field == 0 || field > 5 ? null : card.getMediaUri(field - 1, true);
		if (path == null) return;
		final int index = field - 1;
		final int[] plays = {cardDeck.getOptions().getPlayCounts()[index]};
		float volume = cardDeck.getOptions().getVolumes()[index] / 100f;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) { if (--plays[0] > 0) clock.postDelayed(replay, cardDeck.getOptions().getPlayDelays()[index] * 1000L); }
		});
		try {
			if (!card.getDeck().isAutoPlay())
				player.setDataSource(path);
			else
				player.setDataSource("data:audio/mp3;base64," + helper.toBase64(AesCipher.decrypt(helper.readFileBytes(path), appState.getCipherKey())));
			player.prepare();
			player.setVolume(volume, volume);
			player.start();
		}
		catch (Exception ignored) {}
	}

	private void stopSound() {
		clock.removeCallbacks(replay);
		if (player != null) player.release();
		player = null;
		paused = false;
	}

	/**
	 * Play plays the side's sound, a paused one on. In browse mode it starts the slideshow too, and
	 * its button reads Pause until it is tapped again. Pause stops the slideshow, and pauses the
	 * sound with Allow Pause on or else stops it.
	 */
	private void playOrPause() {
		boolean play = browse ? !sliding : player == null || paused || !player.isPlaying();
		if (browse) {
			sliding = play;
			slideFrom = SystemClock.uptimeMillis();
			playButton.setText(new CardFlag(play ? 6 : 5, true).getLabel());
			slideLater();
		}
		if (play && paused) player.start();
		else if (play && (player == null || !player.isPlaying())) playSound();
		else if (!play && player != null && cardDeck.getOptions().isSoundAllowPause()) player.pause();
		else if (!play) stopSound();
		paused = !play && player != null;
	}

	// Spelling: Done on the keyboard answers the card with the typed text, right when it matches.
	private EditText answerBox() {
		final EditText box = new EditText(this);
		box.setSingleLine(true);
		box.setImeOptions(EditorInfo.IME_ACTION_DONE);
		box.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				answer(isSpelledRight(box.getText().toString()) ? 1 : 0, box.getText().toString());
				return true;
			}
		});
		return box;
	}

	// The answer is the layout's second side; with Multiple Correct Answers each of its ";" parts is right.
	private boolean isSpelledRight(String typed) {
		int field = TemplateSet.selectFor(cardDeck.getKind(), cardDeck).getCellType(TemplateSet.mapIndex(cardDeck.getKind()), direction, 2, 1);
		String answer = field == 0 || card.getRenderedFieldAt(field - 1) == null ? "" : card.getRenderedFieldAt(field - 1);
		for (String part : cardDeck.getOptions().isSpellMultipleCorrect() ? answer.split(";") : new String[] {answer})
			if (spelling(part).equals(spelling(typed))) return true;
		return false;
	}

	// A text as the Spelling options compare it: case, diacritics and punctuation (MatchRule's) left out unless they count.
	private String spelling(String text) {
		DeckOptions options = cardDeck.getOptions();
		text = options.isSpellCaseSensitive() ? text.trim() : text.trim().toLowerCase(Locale.ROOT);
		if (options.isSpellIgnoreDiacritics()) text = helper.removeDiacritics(text);
		StringBuilder kept = new StringBuilder();
		for (char c : text.toCharArray())
			if (!options.isSpellIgnorePunctuation() || MatchRule.getPunctuation().indexOf(c) == -1) kept.append(c);
		return kept.toString();
	}

	// Postpone (spaced repetition): the card is answered with 210-216, due again in 0 hours to 3 weeks.
	private void postpone() {
		final int[] hours = {0, 1, 8, 24, 72, 168, 504};
		TableDef table = new TableDef();
		table.addSection(null, null);
		for (int h : hours) table.addRow(0, 3, Card.formatInterval(h, false), null, "", null, false, true, null);
		helper.showTableDialog(helper.translate("Postpone"), new TableListView(this, table, false, new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean longPress) {
				row.getTableDef().getDialog().dismiss();
				answer(210 + row.getRowIndex(), null);
			}
		}), true);
	}

	// A card theme colour with its alpha.
	private static String css(Color2 color) {
		return String.format(Locale.US, "rgba(%d, %d, %d, %.3f)", color.getRedByte(), color.getGreenByte(), color.getBlueByte(), color.getAlpha());
	}

	// A card theme picture: "* " names are the user's pictures, the others the app's own.
	private String pictureUrl(String name) {
		String file = CardTheme.getPictureFile(name, helper.isPortrait());
		return name.startsWith("* ") ? "file:" + CardTheme.getPictureFolder() + file : "file:///android_res/drawable/" + file + ".png";
	}

	/**
	 * A tapped card link shows the linked card's sides. Links by word or character name no card:
	 * theirs is the card of the rule's deck whose linked text they are.
	 */
	private void showLink(String href) {
		ArrayList matches = MatchRule.findMatches(href, cardDeck, links);
		if (matches.size() == 0) return;
		MatchRule.Match match = (MatchRule.Match) matches.get(0);
		Deck page = match.rule.getPage() == null ? cardDeck : match.rule.getPage();
		Card linked = match.card;
		for (Card c : (ArrayList<Card>) page.getVisibleCards())
			if (linked == null && match.text.equalsIgnoreCase(c.getRenderedFieldAt(match.rule.getTextIndex()))) linked = c;
		if (linked != null) showPage(linked, page, 1, 1, TemplateSet.selectFor(page.getKind(), page).findLastFilled(linked, TemplateSet.mapIndex(page.getKind()), 1));
	}

	/**
	 * The drawing box at the bottom of the card; it takes Pen Width and Pen Color itself, Paint
	 * Background shades it, and Show Eraser and Show Undo give it those buttons.
	 */
	private void addDrawingBox() {
		int height = helper.getScreenHeight() / 4;
		final DrawingView drawing = new DrawingView(this, helper.getScreenWidth(), height, PAINT_BACKGROUNDS[settings.getFontScale()]);
		RelativeLayout box = new RelativeLayout(this);
		box.addView(drawing, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LinearLayout tools = new LinearLayout(this);
		box.addView(tools, helper.createRelativeParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, RelativeLayout.ALIGN_PARENT_RIGHT, 0, 0, 0));
		for (final String label : new String[] {"Eraser", "Undo"}) {
			if (label.equals("Eraser") ? settings.getRandomOrder() : settings.getShowBrowseTab()) continue;
			Button button = helper.createButton(this, label, true, 20, settings.getSkin().getTextColor(), 10, 10, 0, 0, 1);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { if (label.equals("Eraser")) drawing.clear(); else drawing.undo(); }
			});
			tools.addView(button, LayoutParams.WRAP_CONTENT, helper.scaleDp(44));
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cardFrame.addView(box, params);
		drawBox = box;
	}

	private void turn() {
		side = side % lastSide + 1;
		showSide();
	}

	// The time on the card goes to its deck's Time Studied (seconds, kept in 10-second units), as
	// DeckStatsActivity reads it.
	private void answer(int answer, String text) {
		if (deck.getCurrentCard() == null) return;
		DeckStats stats = card.getDeck().getStats().getOrCreateSlot(cardDeck.getOptions().thresholdFor(deck));
		stats.newCards.addPending(helper.nowSeconds() - shownAt);
		deck.answerCard(answer, text);
		showCard();
	}

	// Answers: 0 wrong, 1 correct, 2 strong correct, 3 unanswered.
	private void onStudyButton(int code) {
		if (code == 0) {
			helper.setExtraArgs(card);
			helper.openActivity(this, StudyNoteActivity.class);
		} else if (code <= 3) {
			answer(code - 1, null);
		} else if (code == 4) {
			setBrowse(true);
		} else if (code == 7) {
			helper.setExtraArgs(card, deck, false);
			helper.openActivity(this, CardActivity.class);
		} else if (code == 5 || code == 6) {
			playOrPause();
		} else if (code == 8) {
			card.setSuspended(!card.isSuspended());
		} else if (code == 9 || code == 13) {
			// Exclude, or Known in a deck's Known Mode: the same mark, which study leaves out.
			int slot = cardDeck.getOptions().thresholdFor(deck);
			card.setFlagAt(!card.isFlaggedAt(slot), slot);
		} else if (code == 10) {
			side = 0;
			showSide();
		} else if (code == 12) {
			helper.openActivityWithArgs(this, CardListActivity.class, null, deck, 0, null, null, false);
		} else if (code == 14) {
			postpone();
		} else if (code == 15) {
			turn();
		} else if (code == 16) {
			deck.removeCurrentItem();
			showCard();
		}
	}

	// Gesture codes as AppSettings keeps them: 1-3 answers, 4 undo, 5-7 flips, 8 next, 9 previous.
	private void onGesture(int code) {
		if (code >= 5 && code <= 7) {
			turn();
		} else if (browse && (code == 8 || code == 9)) {
			deck.skipCard(code == 8);
			showCard();
		} else if (!browse && !multipleChoice && code <= 3) {
			answer(code - 1, null);
		} else if (!browse && code == 4 && deck.getPosition() > 0) {
			deck.undoLastStep();
			showCard();
		}
	}

	// Taps in the outer quarters of the card use the tap-left/right/top/bottom settings unless they are N/A (15).
	private void onTap(MotionEvent e) {
		Rect rect = new Rect();
		cardFrame.getGlobalVisibleRect(rect);
		int x = (int) e.getX() - rect.left, y = (int) e.getY() - rect.top;
		int code = 15;
		if (x < rect.width() / 4) code = browse ? appState.browseTapLeftMeans : appState.standardTapLeftMeans;
		else if (x > rect.width() * 3 / 4) code = browse ? appState.browseTapRightMeans : appState.standardTapRightMeans;
		else if (y < rect.height() / 4) code = browse ? appState.browseTapTopMeans : appState.standardTapTopMeans;
		else if (y > rect.height() * 3 / 4) code = browse ? appState.browseTapBottomMeans : appState.standardTapBottomMeans;
		if (code == 15) code = browse ? appState.browseTapMeans : appState.cardCount;
		onGesture(code);
	}

	// Swipe sensitivity 1 is low, 2 turns swipes off.
	private boolean onSwipe(MotionEvent e1, MotionEvent e2) {
		if (e1 == null || appState.swipeSensitivity == 2) return false;
		float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
		if (Math.max(Math.abs(dx), Math.abs(dy)) < helper.scaleDp(appState.swipeSensitivity == 1 ? 120 : 60)) return false;
		if (Math.abs(dx) > Math.abs(dy))
			onGesture(dx < 0 ? (browse ? appState.browseLeftMeans : appState.cardsDone) : (browse ? appState.browseRightMeans : appState.gestureStdRight));
		else
			onGesture(dy < 0 ? (browse ? appState.browseUpMeans : appState.standardUpMeans) : (browse ? appState.browseDownMeans : appState.standardDownMeans));
		return true;
	}

	// Gestures are read over the card, after the card's own views have had the touch.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		if (cardFrame == null) return handled;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			Rect rect = new Rect();
			cardFrame.getGlobalVisibleRect(rect);
			onCard = rect.contains((int) ev.getX(), (int) ev.getY());
			// Strokes and buttons on the drawing box are no gestures.
			if (drawBox != null && drawBox.getParent() == cardFrame && drawBox.getGlobalVisibleRect(rect)) onCard &= !rect.contains((int) ev.getX(), (int) ev.getY());
		}
		if (onCard) gestures.onTouchEvent(ev);
		return handled;
	}

	// Header 11 is the back arrow (FooterView finishes), 16/17 next/previous, 18 done, 1 settings, 10 help.
	private void onHeaderAction(int controlType) {
		if (controlType == 1) {
			appState.setMainDeck(deck);
			helper.setExtraArgs(appState.getTranslationMap().get(appState.basicMenu ? "Deck Options - Basic" : "Deck Options - Adv"), appState.getDataStore());
			helper.openActivity(this, ScreenActivity.class);
		} else if (controlType == 10) {
			helper.setExtraArgs("");
			helper.openActivity(this, HelpActivity.class);
		} else if (controlType == 11) {
			leave();
		} else if (controlType == 16 || controlType == 17) {
			onGesture(controlType == 16 ? 8 : 9);
		} else if (controlType == 18) {
			setBrowse(false);
		}
	}

	// Leaving an unfinished quiz ends it; a study run is kept to resume.
	private void leave() {
		if (quiz && deck.getStudyAnswers().size() != 0)
			endRun();
		else
			finish();
	}

	// Browse mode is the deck's setting; the screen is opened again in the new mode.
	private void setBrowse(boolean on) {
		deck.setExcluded(on);
		helper.setExtraArgs(deck, null, 0, 0);
		helper.openActivity(this, StudyActivity.class);
		finish();
	}

	/**
	 * A quiz goes on to QuizResultActivity with (deck, correct, questions, unanswered, seconds);
	 * questions not reached are recorded as unanswered. A study run puts its answers into the
	 * schedule and clears the study lists.
	 */
	private void endRun() {
		if (quiz) {
			while (deck.getCurrentCard() != null)
				deck.answerCard(3, null);
			int correct = 0, unanswered = 0;
			for (Integer code : (ArrayList<Integer>) deck.getStudyAnswers()) {
				if (code == 1 || code == 2) correct++;
				else if (code != 0) unanswered++;
			}
			appState.saveAll();
			helper.setExtraArgs(deck, correct, deck.getStudyQueue().size(), unanswered, (int) (helper.nowSeconds() - startTime));
			helper.openActivity(this, QuizResultActivity.class);
		} else if (!browse) {
			deck.resetStudyState();
			appState.saveAll();
		}
		finish();
	}

	// Away from the screen no time runs out, no side turns and no sound plays; showCard starts them again.
	@Override
	protected void onStop() {
		super.onStop();
		clock.removeCallbacksAndMessages(null);
		stopSound();
		if (isFinishing() && bar != null) bar.stop();
	}

	// A card or its notes may have been edited.
	@Override
	protected void onRestart() {
		super.onRestart();
		showCard();
	}
}
