/*
 * Shows the outcome of a finished quiz as a table: a summary row, optional rows for the user name,
 * user info, emailing and submitting results, then per-card outcomes grouped into wrong, correct
 * and unanswered sections. onCreate reads the quiz deck and counts from the shared extra-args
 * list, derives the time text, the percentage and, with cloud sync on, the quiz type and mode, and
 * then builds the table with buildTable. Row taps go to handleRowAction. It opens edit screens
 * through an ActionHandler that reads and writes the user fields on AppSettings, emails an xlsx
 * built from buildReport(false), or submits results either through LibraryManager or through a
 * background UploadTask that posts buildReport(true). After an edit screen, onRestart sees
 * needsRefresh and rebuilds the table.
 */
package com.elrarix.flashcards.activity2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import app.deck.Card;
import app.deck.Deck;
import app.deck.GlobalOptions;
import app.deck.XlsxWriter;

import app.library.LibraryManager;
import app.library.QuizResult;

import app.model.DocumentInfo;
import app.model.ListSettings;

import app.settings.AppHelper;
import app.settings.AppSettings;

import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

import app.util.App;

import callbacks.ActionHandler;
import callbacks.RowClickListener;
import callbacks.TabListener;

import com.elrarix.flashcards.activity.CardListActivity;
import com.elrarix.flashcards.activity.ScreenActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import table.OptionItem;
import table.TableDef;
import table.TableRow;
import table.TableSection;

public class QuizResultActivity extends BaseActivity {
	
	private final AppHelper util = AppHelper.getInstance();
	private final AppSettings app = AppSettings.getInstance();
	private TableListView table;
	private FooterView header;
	private ActionHandler actionListener;
	private GlobalOptions session;
	private Deck quiz;
	/**
	 * Set when an edit screen is opened, so that onRestart rebuilds the table once with the edited
	 * user fields.
	 */
	private boolean needsRefresh;
	/**
	 * The counts and the duration come from the caller in onCreate and percent is derived from
	 * them; quizMode is set to 0, 1 or 2 only when cloud sync is on, and otherwise stays 0.
	 */
	private int correctCount, questionCount, unansweredCount, durationSec, percent, quizMode;
	private String timeText, quizType;
	private Bitmap correctIcon, wrongIcon, unansweredIcon;

	/**
	 * Builds a new TableDef from the current quiz and settings on every call, so each refresh
	 * replaces the whole table. It also changes card state: every visible card is unburied first,
	 * then each card with result code 0 is buried again.
	 */
	private TableDef buildTable() {
		TableDef def = new TableDef();
		
		// Overall result
		def.addSection(null, null);
		// Example: 7 correct of 10 questions with percent 70 gives "7 of 10 = 70%", with "of"
		// translated.
		String scoreText = String.format(Locale.US, "%d %s %d = %d%%", correctCount, this.util.translate("of"), questionCount, percent);
		String status;
		// With cloud sync on, the summary adds the deck name, the translated quiz type and the
		// formatted average ease on extra lines.
		if (app.cloudSyncEnabled)
			status = String.format(Locale.US, "%s %s\t%s: %s\n%s\n%s\n%s", this.util.translate("Score:"), scoreText, this.util.translate("Time"), timeText,
					this.quiz.getDisplayName(), this.util.translate(this.quizType), this.util.formatSeconds(this.quiz.getAverageEase(), 0));
		else
			status = String.format(Locale.US, "%s %s\t%s: %s", this.util.translate("Score:"), scoreText, this.util.translate("Time"), timeText);
		def.addRow(-1, 28, status, null, null, null, false, false, null);

		// The user and result rows appear only when import is not allowed.
		if (!app.allowImport) {
			// With user info enabled and a user token present, the user name row is not editable
			// and Submit Results is always offered; its last flags follow quiz.editing.
			if (app.quizUserInfoEnabled && app.userToken != null) {
				def.addRow(-1, 6, "User Name", app.quizUser, "", null, false, false, null);
				def.addRow(-1, 3, "Email Results", null, "", null, false, true, null);
				boolean editing = quiz.editing;
				def.addRow(-1, 3, "Submit Results", null, "", null, 0, false, false, false, !editing, editing, false, null);
			}
			else {
				// Otherwise the name, and the info when enabled, are editable, and Submit Results
				// appears only for a ranked, submittable quiz with a non-zero quizMode, which
				// onCreate sets only when cloud sync is on.
				def.addRow(-1, 6, "User Name", app.quizUser, "", null, true, true, null);
				if (app.quizUserInfoEnabled)
					def.addRow(-1, 6, "User Info", app.quizUserInfo, "", null, true, true, null);
				def.addRow(-1, 3, "Email Results", null, "", null, false, true, null);
				if (quiz.getRank() != 0 && quiz.isSubmittable() && quizMode != 0) {
					boolean editing = quiz.editing;
					def.addRow(-1, 3, "Submit Results", null, "", null, 0, false, false, false, !editing, editing, false, null);
				}
			}
		}
		
		// Correct, wrong, unanswered
		TableSection wrongSec = def.addSection(null, null);
		TableSection correctSec = def.addSection(null, null);
		TableSection unansweredSec = def.addSection(null, null);
		// Unburies every visible card, so that after the loop only the cards answered wrong in
		// this result are buried.
		for (Card card : this.quiz.getVisibleCards())
			card.setBuried(false);
		// getStudyAnswers holds the result codes. getActiveCards, getNestedCards and
		// getOrCreateCardList are read at the same index, so getActiveCards must be at least as
		// long. Codes 1 and 2 count as correct, 0 as wrong, and any other code as unanswered.
		for (int i = 0; i < this.quiz.getStudyAnswers().size(); i++) {
			Card card = this.quiz.getActiveCards().get(i);
			int result = this.quiz.getStudyAnswers().get(i);
			// Uses the nested deck at this index when there is one, otherwise the quiz. Side 2 is
			// used when that deck's Show Side First is Side 2, as the study screen shows it.
			int side = (i < quiz.getNestedCards().size() ? quiz.getNestedCards().get(i) : this.quiz).getOptions().getShowSideFirst() == 1 ? 2 : 1;
			boolean correct = result == 1 || result == 2;
			String title = card.getDueDescription(1, side, this.quiz, true);
			// With user info enabled, the row title comes from a fixed field number chosen by the
			// package id; any other package id keeps the due description.
			if (app.quizUserInfoEnabled) {
				if (util.getPackageId().contains("collo") || util.getPackageId().contains("essentials"))
					title = card.getFieldText(2);
				else
					if (util.getPackageId().contains("idiom"))
						title = card.getFieldText(3);
				else
					if (util.getPackageId().contains("academic"))
						title = card.getFieldText(1);
			}
			String def1 = card.getDueDescription(2, side, this.quiz, true);
			String wrongAnswer = null;
			// A recorded answer exists only for indexes inside getOrCreateCardList; beyond that it
			// stays null and the row shows just the correct answer.
			if (!correct && this.quiz.getOrCreateCardList().size() > i)
				wrongAnswer = this.quiz.getOrCreateCardList().get(i);
			if (correct) {
				TableRow row = correctSec.addRow(29, title, def1, null, null, 0, false, false, false, false, false, false, this.correctIcon);
				row.setStyle(1);
			}
			else {
				TableRow row = null;
				String definition;
				// Example: def1 "house" with the answer "haus" gives "house\thaus (wrong answer)";
				// a missing, empty or "<wrong>" answer shows only "house".
				if (wrongAnswer == null || wrongAnswer.length() == 0 || wrongAnswer.equals("<wrong>"))
					definition = String.format(Locale.US, "%s", def1);
				else
					definition = String.format(Locale.US, "%s\t%s (%s)", def1, wrongAnswer, util.translate("wrong answer"));
				// Only code 0 goes to the wrong section and buries the card; any other code that
				// is not correct is listed as unanswered. The row style takes the result code.
				if (result == 0) {
					row = wrongSec.addRow(29, title, definition, null, null, 0, false, false, false, false, false, false, this.wrongIcon);
					row.setStyle(result);
					card.setBuried(true);
				}
				else {
					row = unansweredSec.addRow(29, title, definition, null, null, 0, false, false, false, false, false, false, this.unansweredIcon);
					row.setStyle(result);
				}
			}
		}
		// Each total counts the section's rows against all answers, e.g. "Wrong: 3 of 10".
		wrongSec.setTitle(String.format(Locale.US, "%s: %d %s %d", util.translate("Wrong"), wrongSec.getRows().size(), util.translate("of"), this.quiz.getStudyAnswers().size()));
		correctSec.setTitle(String.format(Locale.US, "%s: %d %s %d", util.translate("Correct"), correctSec.getRows().size(), util.translate("of"), this.quiz.getStudyAnswers().size()));
		// The unanswered section is dropped when it is empty, while the wrong and correct sections
		// stay even when empty.
		if (unansweredSec.getRows().size() == 0)
			def.getSections().remove(unansweredSec.getIndex());
		else unansweredSec.setTitle(String.format(Locale.US, "%s: %d %s %d", util.translate("Unanswered"), unansweredSec.getRows().size(), util.translate("of"), this.quiz.getStudyAnswers().size()));
		// The List row is added only when there is at least one wrong result.
		if (wrongSec.getRows().size() != 0)
			wrongSec.addSimpleRow(3, "List", null, "", null, true, true, null);

		return def;
	}
	
	/**
	 * Dispatches on the row key string, so these keys must match the labels used in buildTable.
	 */
	private void handleRowAction(TableRow row) {
		if (row.getKey().equals("User Name")) {
			// The edit screen gets and sets the value through actionListener; needsRefresh makes
			// onRestart show the new value.
			OptionItem item = new OptionItem("User Name", null, null, "Edit", 1, null,
					null, null, false, 0, null);
			util.setExtraArgs(item, 0, null, null, actionListener);
			util.openActivity(this, ScreenActivity.class);
			needsRefresh = true;
		}
		else if (row.getKey().equals("User Info")) {
			OptionItem item = new OptionItem("User Info", null, null, "Edit", 1, null,
					null, null, false, 0, null);
			util.setExtraArgs(item, 0, null, null, actionListener);
			util.openActivity(this, ScreenActivity.class);
			needsRefresh = true;
		}
		else if (row.getKey().equals("Email Results")) {
			// A user name is required because it goes into the file name and the mail subject.
			if (app.quizUser == null || app.quizUser.length() == 0)
				util.showAlert(null, "Please enter a User Name", 1, null);
			else {
				String text = buildReport(false);
				// The Temp directory is emptied before each write, so only the newest report file
				// stays there.
				String tempFilePath = app.getBasePath() + "Temp/";
				// Slashes in the date text are replaced with dashes so the date can be part of a
				// file name.
				String tempFileName = String.format(Locale.US, "Quiz Results %s %s.xlsx", util.sanitizeFileName(app.quizUser),
						util.formatSeconds(util.nowSeconds(), 0).replace("/", "-"));
				util.clearDirectory(tempFilePath);
				String path = tempFilePath + tempFileName;
				String errText;
				// createWorkbook returns null on success and an error text otherwise; on error no
				// mail is started.
				if (((errText = new XlsxWriter().createWorkbook(text, path)) != null)) {
					util.showAlert(null, "Error creating report: " + errText, 1, null);
					return;
				}
				Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.US, "%s - %s", util.translate("Quiz Results"), app.quizUser));
				i.putExtra(Intent.EXTRA_TEXT, util.translate("Attached are your quiz results."));
				ArrayList<Uri> uris = new ArrayList<Uri>();
				Uri uri;
				// From SDK 24 the file is shared through the FileProvider with the authority
				// package id + ".provider"; older versions use a plain file Uri.
				if (app.getSdkVersion() >= 24)
					uri = FileProvider.getUriForFile(app.getApplication(), util.getPackageId() + ".provider", new File(path));
				else uri = Uri.fromFile(new File(path));
				uris.add(uri);
				i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				try {
					// The chooser offers the apps that handle ACTION_SEND_MULTIPLE; an
					// ActivityNotFoundException is reported as having no email client.
					startActivity(Intent.createChooser(i, "Send mail..."));
				} catch (ActivityNotFoundException ex) {
					util.showAlert(null, "There are no email clients installed.", 1, null);
				}
			}
		}
		else if (row.getKey().equals("Submit Results")) {
			// With cloud sync on, the result goes through LibraryManager; the callback always
			// dismisses the loading dialog and rebuilds the table only on success.
			if (app.cloudSyncEnabled) {
				util.showLoadingDialog(this);
				QuizResult result = QuizResult.create(quiz, app.quizUser, quizMode, questionCount, correctCount, unansweredCount, durationSec);
				LibraryManager.getInstance().updateDeckStatus(quiz, result, new App.CompletionCallback() {
					@Override
					public void onComplete(String err) {
						util.dismissDialog();
						if (err != null)
							util.showAlert("Error", err, 1, null);
						else {
							table.setTableDef(buildTable());
							util.showAlert(null, "Done.", 1, null);
						}
					}
				});
			}
			else {
				// Otherwise the upload runs on a new thread; app.uploading is set here and is
				// cleared by UploadTask on the main thread.
				util.showLoadingDialog(this);
				app.uploading = true;
				new Thread(new UploadTask()).start();
			}
		}
		else if (row.getKey().equals("List")) {
			// Opens the card list for the quiz deck in its sort mode, titled "Quiz Wrong" with
			// both words translated.
			ListSettings settings = new ListSettings(12, 0, 0, 0, String.format(Locale.US, "%s %s", util.translate("Quiz"), util.translate("Wrong")), 0, null, true);
			util.setExtraArgs(null, quiz, quiz.getSortMode(), null, settings, false);
			util.openActivity(this, CardListActivity.class);
		}
	}
	
	/**
	 * Builds the JSON report and posts it away from the main thread, then goes back through the
	 * handler to touch the UI. A non-null result.path is shown as the error text; on success
	 * quiz.editing is set, so the rebuilt Submit Results row takes its editing flags.
	 */
	private class UploadTask implements Runnable {
		public void run() {
			String text = buildReport(true);
			String url = util.getServerUrl() + "/api/QuizResult";
			DocumentInfo result = util.getJson(url, text);
			util.getHandler().post(new Runnable() {
				public void run() {
					util.dismissDialog();
					app.uploading = false;
					if (result.path != null)
						util.showAlert("Error", result.path, 1, null);
					else {
						quiz.editing = true;
						table.setTableDef(buildTable());
						util.showAlert(null, "Done.", 1, null);
					}
				}
			});
		}
	}

	/**
	 * The caller must put the quiz deck and four Integers (correct, questions, unanswered,
	 * duration in seconds) at extra-args indexes 0 to 4; the list is cleared right after they are
	 * read. After a low-memory restart, nothing is set up.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (restartedAfterLowMemory) return;
		session = app.getDeckDatabase();
		quiz = (Deck) util.getExtraArgs().get(0);
		correctCount = (Integer) util.getExtraArgs().get(1);
		questionCount = (Integer) util.getExtraArgs().get(2);
		unansweredCount = (Integer) util.getExtraArgs().get(3);
		durationSec = (Integer) util.getExtraArgs().get(4);
		util.getExtraArgs().clear();
		// Example: 125 seconds gives "2:05".
		timeText = String.format(Locale.US, "%d:%02d", durationSec / 60, durationSec % 60);
		// Integer percentage rounded down: 7 correct of 9 gives 77.
		percent = (correctCount * 100) / questionCount;
		if (app.cloudSyncEnabled) {
			quiz.refreshStudyList();
			boolean multiple = false, spell = false, fc = false;
			// Each deck in the study list counts as multiple choice, spelling or flashcards, in
			// that order of priority.
			for (Deck deck : quiz.getStudyList()) {
				if (deck.getOptions().isMultipleChoice())
					multiple = true;
				else if (deck.getOptions().isSpelling())
					spell = true;
				else fc = true;
			}
			// More than one kind gives "Mix"; quizMode is then 1 for multiple choice, 2 for
			// spelling, and 0 for flashcards or Mix.
			if ((multiple ? 1 : 0) + (spell ? 1 : 0) + (fc ? 1 : 0) > 1)
				quizType = "Mix";
			else if (multiple)
				quizType = "Multiple Choice";
			else
				if (spell)
					quizType = "Spelling";
			else quizType = "Flashcards";
			quizMode = quizType.equals("Multiple Choice") ? 1 : (quizType.equals("Spelling") ? 2 : 0);
		}
		// Three 17 dp square icons with a 5 dp corner radius mark the correct, wrong and
		// unanswered rows.
		correctIcon = util.createRoundedBitmap(-16724992, util.scaleDp(17), util.scaleDp(17), util.scaleDp(5));
		wrongIcon = util.createRoundedBitmap(-65536, util.scaleDp(17), util.scaleDp(17), util.scaleDp(5));
		unansweredIcon = util.createRoundedBitmap(-13280, util.scaleDp(17), util.scaleDp(17), util.scaleDp(5));
		// Routes the edit screen's calls to this activity; of these, only getValue and setValue
		// act, reading and writing the user name and info.
		actionListener = new ActionHandler() {
			public void setValue(OptionItem item, String value, ScreenActivity screen) { QuizResultActivity.this.setEditValue(item, value, screen); } 
			public ArrayList getChoices(OptionItem item) { return QuizResultActivity.this.getChoices(item); }
			public String getValue(OptionItem item) { return QuizResultActivity.this.getEditValue(item); }
			public String validateValue(OptionItem item, String text) { return QuizResultActivity.this.getEditHint(item, text); } 
			public void onButton(OptionItem item, ScreenActivity screen) { QuizResultActivity.this.onEditOpened(item, screen); }
			public String getAllDecksValue(OptionItem subItem) { return QuizResultActivity.this.getCellHint(subItem); }
			public void onValueChanged(OptionItem item, String text, Deck card, Deck deck, boolean isNew) { QuizResultActivity.this.onCardEdited(item, text, card, deck, isNew); }
			public String getDeckValue(OptionItem item, Deck card, Deck deck) { return QuizResultActivity.this.getCardHint(item, card, deck); }
		};
		initDefaults();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		header = new FooterView(this, "Quiz Results", true, 0, 8, new TabListener() {
			public void onAction(int index) { QuizResultActivity.this.onHeaderSelected(index); }
		});
		layout.addView(header, -1, -2);
		setTitle(header.getTitle());
		table = new TableListView(this, buildTable(), false, new RowClickListener() {
			public void onRowClick(TableRow row, boolean isRight) { handleRowAction(row); }
		});
		layout.addView(table, util.createLinearParams(-1, -2, 1, 0, 0));
		initLayout(layout);
	}
	
	/**
	 * Rebuilds the table once after returning from an edit screen, then clears the flag.
	 */
	protected void onRestart() {
		super.onRestart();
		if (needsRefresh) {
			table.setTableDef(buildTable());
			needsRefresh = false;
		}
	}
	
	private void initDefaults() {
	}

	private void onHeaderSelected(int index) {
	}

	public String getCardHint(OptionItem item, Deck card, Deck deck) { return null;
	}

	public ArrayList getChoices(OptionItem item) {
		return null;
	}

	/**
	 * Matches on the item label, which handleRowAction sets to "User Name" or "User Info".
	 */
	public String getEditValue(OptionItem item) {
		String title = item.getLabel();
		if (title.equals("User Name"))
			return app.quizUser;
		else if (title.equals("User Info"))
			return app.quizUserInfo;
		return null;
	}

	public void onEditOpened(OptionItem item, ScreenActivity editScreen) {
	}

	public void onCardEdited(OptionItem item, String text, Deck card, Deck deck, boolean isNewCard) {
	}

	public void setEditValue(OptionItem item, String val, ScreenActivity editScreen) {
		String title = item.getLabel();
		if (title.equals("User Name")) {
			// An empty value is stored as null, so buildTable and the email check treat the user
			// name as unset.
			app.quizUser = val == null || val.length() == 0 ? null : val;
		}
		else if (title.equals("User Info")) {
			app.quizUserInfo = val == null || val.length() == 0 ? null : val;
		}
	}

	public String getEditHint(OptionItem item, String text) {
		return null;
	}

	/**
	 * With json false, returns tab-separated lines joined by CRLF: a header row, a blank line,
	 * then one row per answer that repeats the user, score, answered count, date, decks and time.
	 * With json true, returns a JSON object with the token, package path, counts, decks and
	 * duration, plus an ItemArray with one entry per answer.
	 */
	String buildReport(boolean json) {
		final ArrayList<String> assemblyList = new ArrayList();
		String scoreText = String.format(Locale.US, "%d", percent);
		// Answered count, e.g. 10 questions with 2 unanswered gives "8 of 10".
		String questionText = String.format(Locale.US, "%d %s %d", questionCount - unansweredCount, util.translate("of"), questionCount);
		String dateText = util.formatTimestampSeconds(util.nowSeconds());
		HashMap<String, Object> report = new HashMap();
		ArrayList items = new ArrayList();
		String decksText;
		// For a current deck of type 3, the decks text joins its child decks' names with ", ";
		// otherwise it is the current deck's own name.
		if (app.getCurrentDeck().getType() == 3) {
			ArrayList<String> names = new ArrayList<String>();
			for (Deck child : app.getCurrentDeck().getChildDecks())
				names.add(child.getDisplayName());
			decksText = util.joinList(names, ", ");
		}
		else decksText = app.getCurrentDeck().getDisplayName();
		if (!json) {
			if (!app.quizUserInfoEnabled)
				assemblyList.add(String.format(Locale.US, "%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s", "Question", "Correct Answer", "Incorrect answer", "User",
						"Score", "Questions answered", "Date", "Decks Included", "Time"));
			else assemblyList.add(String.format(Locale.US, "%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s", "Question", "Correct Answer", "Incorrect answer",
				"User ID", "User", "User Info", "Score", "Questions answered", "Date", "Decks Included", "Time"));
			assemblyList.add("");
		}
		else {
			report.put("Token", app.userToken);
			report.put("AppSID", util.getPackagePath());
			report.put("QuestionCount", "" + questionCount);
			report.put("AnsweredCount", "" + (questionCount - unansweredCount));
			report.put("CorrectCount", "" + correctCount);
			report.put("DecksIncluded", decksText);
			report.put("DurationSec", "" + durationSec);
		}
		for (int i = 0; i < this.quiz.getStudyAnswers().size(); i++) {
			Card card = this.quiz.getActiveCards().get(i);
			int result = this.quiz.getStudyAnswers().get(i);
			int side = (i < quiz.getNestedCards().size() ? quiz.getNestedCards().get(i) : this.quiz).getOptions().getShowSideFirst() == 1 ? 2 : 1;
			boolean correct = result == 1 || result == 2;
			String title = card.getDueDescription(1, side, this.quiz, true);
			if (app.quizUserInfoEnabled) {
				if (util.getPackageId().contains("collo") || util.getPackageId().contains("essentials"))
					title = card.getFieldText(2);
				else
					if (util.getPackageId().contains("idiom"))
						title = card.getFieldText(3);
				else
					if (util.getPackageId().contains("academic"))
						title = card.getFieldText(1);
			}
			String correctText = card.getDueDescription(2, side, this.quiz, true);
			// An index past the recorded answers and an empty answer both become "<unanswered>";
			// correct results leave the incorrect answer empty.
			String wrongText = quiz.getOrCreateCardList().size() <= i ? "<unanswered>" : quiz.getOrCreateCardList().get(i);
			String answerText = correct ? "" : (wrongText.length() == 0 ? "<unanswered>" : wrongText);
			if (!json) {
				if (!app.quizUserInfoEnabled)
					assemblyList.add(String.format(Locale.US, "%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s", title, correctText, answerText, app.quizUser,
							scoreText, questionText, dateText, decksText, timeText));
				else assemblyList.add(String.format(Locale.US, "%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s", title, correctText, answerText,
							app.userId == null ? "" : app.userId, app.quizUser, app.quizUserInfo == null ? "" :
							app.quizUserInfo, scoreText, questionText, dateText, decksText, timeText));
			}
			else {
				HashMap<String, Object> entry = new HashMap();
				entry.put("DeckID", "" + card.getDeck().getDeckId());
				entry.put("CardID", card.getCardOrdinal());
				entry.put("DeckName", card.getDeck().getDisplayName());
				// Null question or answer texts are sent as empty strings.
				entry.put("Question", title == null ? "" : title);
				entry.put("CorrectAnswer", correctText == null ? "" : correctText);
				entry.put("IncorrectAnswer", answerText);
				items.add(entry);
			}
		}
		if (!json)
			return util.joinList(assemblyList, "\r\n");
		report.put("ItemArray", items);
		return util.toJsonString(report);
	}

	public String getCellHint(OptionItem item) {
		return null;
	}

}
