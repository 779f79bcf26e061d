/*
 * Shows a feedback form for one flashcard as three screens chosen by screenName: "Top" lists the
 * comment, the email, a Send row and the card's text, and the two "SaveCancel" screens each edit
 * one field. Each screen is a new instance of this activity, opened with the screen name, the card
 * and the FeedbackData object, in the order onCreate reads them back. The edit screens write the
 * typed text into that data object. Send hands it to FeedbackManager, and on success the email is
 * saved for later visits.
 */
package com.elrarix.flashcards.features.feedback;

import android.os.Bundle;

import base.BaseActivity;
import app.deck.Card;
import app.settings.AppHelper;
import app.tableview.TableListView;
import app.util.App;

import table.FormContext;
import table.TableDef;
import table.TableRow;
import table.TableSection;

public class FeedbackActivity extends BaseActivity {
	
	/**
	 * Set in onCreate from the second extra arg.
	 */
	Card card;
	/**
	 * Set in onCreate from the third extra arg, or created fresh on the first screen.
	 */
	FeedbackManager.FeedbackData data;
	FeedbackManager feedbackManager = FeedbackManager.getInstance();
	
	/**
	 * Extra args go in the order onCreate reads them (name, card, data); animateTransition is set
	 * only after the open call.
	 */
	private void startScreen(String name, Card card, FeedbackManager.FeedbackData data, boolean animated) {
		helper.openActivityWithArgs(this, FeedbackActivity.class, name, card, data);
		animateTransition = animated;
	}
	@Override protected void onScreenEvent(TableListView.TableEvent event, FormContext formContext) {
		String screen = this.screenName;
		// On LA_CreateTableDef the table being built comes from the context; on other events it is
		// taken from the pressed row, or is null when there is no row.
		TableDef tableDef = event == TableListView.TableEvent.LA_CreateTableDef ? formContext.tableDef : (formContext.row == null ? null : formContext.row.getTableDef());
		TableRow rowDef = formContext.row;
		
		if (screen.equals("Top")) {
			if (event == TableListView.TableEvent.LA_LoadView) {
				formContext.title = "Send Feedback";
			}
			else if (event == TableListView.TableEvent.LA_CreateTableDef) {
				TableSection sect;
				
				// The "*" in this footer matches the one added to the Email label below.
				sect = tableDef.addSection(null, "* " + helper.translate("optional"), false);
				sect.addField(39, "Comment", data.comment, "", null, true, null);

				sect.addField(39, "Email", data.email, helper.translate("Email") + " *", null, true, null);

				sect = tableDef.addSection(null, null);
				sect.addRow(3, "Send", "", false, null);

				sect = tableDef.addSection(helper.translate("Card") + ":", null, false);
				// Shows the card's rendered fields joined by buildCardText.
				sect.addRow(1, feedbackManager.buildCardText(card), null, false, null).setStyle(21);
			}
			else if (event == TableListView.TableEvent.LA_RowPressed) {
				if (rowDef.getKey().equals("Comment")) {
					startScreen("Comment SaveCancel", card, data, true);
				}
				else if (rowDef.getKey().equals("Email")) {
					startScreen("Email SaveCancel", card, data, true);
				}
				else if (rowDef.getKey().equals("Send")) {
					// Only a null comment is refused; a null email still goes through, and
					// FeedbackApi then sends the device id in its place.
					if (data.comment == null) {
						helper.showAlert(null, "Please enter a comment.", 1, null);
					}
					else {
						// The loading dialog is dismissed first thing in the callback, whether the
						// send failed or succeeded.
						helper.showLoadingDialog(this);
						feedbackManager.sendFeedback(card, data, new App.CompletionCallback() {
							@Override public void onComplete(String errorMessage) {
								helper.dismissDialog();
								if (errorMessage != null) {
									helper.showAlert("Error", errorMessage, 1, null);
								}
								else {
									// The email is saved only after a successful send, so onCreate
									// can fill it in next time.
									app.putString("FeedbackUserEmail", data.email);
									reload();
								}
							}
						});
					}
				}
			}
		}
		else if (screen.equals("Comment SaveCancel")) {
			if (event == TableListView.TableEvent.LA_CreateTableDef) {
				addTextEditSection(tableDef, null, data.comment, 1, null, "Feedback will go to author of this deck.", true);
			}
			else if (event == TableListView.TableEvent.LA_RowPressed) {
				// Copies the edited text into the data object before reloading.
				data.comment = rowDef.getText();
				reload();
			}
		}
		else if (screen.equals("Email SaveCancel")) {
			if (event == TableListView.TableEvent.LA_CreateTableDef) {
				addTextEditSection(tableDef, null, data.email, 8, null, "If you'd like the author to be able to get back to you, enter your email address.", true);
			}
			else if (event == TableListView.TableEvent.LA_RowPressed) {
				data.email = rowDef.getText();
				reload();
			}
		}
	}
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a low-memory restart the extra args are not read and the screen is not set up.
		if (restartedAfterLowMemory) { return; }
		
		AppHelper ah = helper;
		screenName = (String)ah.getExtraArgs().get(0);
		card = (Card)ah.getExtraArgs().get(1);
		data = (FeedbackManager.FeedbackData)ah.getExtraArgs().get(2);
		// Cleared once all three values are read, so later reads don't see them.
		ah.getExtraArgs().clear();
		// With no data passed in (the first screen), a new object is made with the last saved
		// email filled in.
		if (data == null) {
			data = new FeedbackManager.FeedbackData();
			data.email = app.getString("FeedbackUserEmail");
		}

		super.setupScreen(0, 9, true);
	}
	@Override protected void onRestart() {
		super.onRestart();
	}
}
