/*
 * Sends feedback on a flashcard to the server and turns the reply into an error string that is
 * null on success. sendFeedbackAsync builds a FeedbackRequest from the card and the user's
 * FeedbackData on a new thread. sendRequest turns it into a map, and postJson posts it as JSON to
 * the feedback endpoint. The FeedbackResponse is then posted through app.handler to the callback.
 */
package com.elrarix.flashcards.features.feedback;

import app.deck.Card;
import app.model.DocumentInfo;
import app.settings.AppHelper;
import app.util.App;

import java.util.HashMap;

public class FeedbackApi {
    private static FeedbackApi instance;
    private static App app = App.getInstance();

    /**
     * Created on the first call and reused after that.
     */
    public static FeedbackApi getInstance() {
        if (instance == null) {
            instance = new FeedbackApi();
        }
        return instance;
    }

    public abstract static class FeedbackCallback {
        public abstract void onResult(FeedbackResponse response);
    }

    /**
     * Writes the action into the caller's request. A transport error takes priority; otherwise the
     * reply must echo an "Action" value. For example, a reply map with no "Action" key gives a
     * null action and the error "Invalid response from server."
     */
    public FeedbackResponse sendRequest(String action, FeedbackRequest data) {
        data.action = action;
        HashMap dict = data.toMap();

        App.ErrorHolder errorHolder = new App.ErrorHolder();
        dict = postJson(dict, errorHolder);

        FeedbackResponse foodResponse = new FeedbackResponse();
        if (errorHolder.error != null) {
            foodResponse.error = errorHolder.error;
        }
        else {
            // Only "Action" is parsed from the reply; nothing else in it is kept.
            FeedbackRequest resultObj = FeedbackRequest.fromMap(dict);
            if (resultObj.action == null) {
                foodResponse.error = "Invalid response from server.";
            }
        }
        return foodResponse;
    }

    public static class FeedbackResponse {
        public String error;
    }

    public static class FeedbackRequest {
        public String action;
        public String authorEmail;
        public String comment;
        public String userEmail;
        public String deckName;
        public String cardId;
        public String cardText;

        public static FeedbackRequest fromMap(HashMap dict) {
            FeedbackRequest obj = new FeedbackRequest();
            obj.action = app.mapper.getString(dict, "Action");
            return obj;
        }

        /**
         * Null fields are left out of the map. A request with a null comment has no "Comment" key
         * at all.
         */
        public HashMap toMap() {
            HashMap dict = new HashMap<>();
            if (action != null) {
                dict.put("Action", action);
            }
            if (authorEmail != null) {
                dict.put("AuthorEmail", authorEmail);
            }
            if (comment != null) {
                dict.put("Comment", comment);
            }
            if (userEmail != null) {
                dict.put("UserEmail", userEmail);
            }
            if (deckName != null) {
                dict.put("DeckName", deckName);
            }
            if (cardId != null) {
                dict.put("CardId", cardId);
            }
            if (cardText != null) {
                dict.put("CardText", cardText);
            }
            return dict;
        }
    }

    public void sendFeedbackAsync(Card card, FeedbackManager.FeedbackData data, FeedbackCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // get values for feedback info
                if (card.getDeck().getOptions().getFeedbackEmail() == null) {
                    app.logError("feedbackEmail null in serverStartSendFeedback");
                }
                FeedbackApi.FeedbackRequest request = new FeedbackApi.FeedbackRequest();
                request.authorEmail = card.getDeck().getOptions().getFeedbackEmail();
                request.comment = data.comment;
                // Falls back to the device id when the user gave no email.
                request.userEmail = data.email != null ? data.email : AppHelper.getInstance().getOrCreateDeviceId();
                request.deckName = card.getDeck().getDisplayName();
                // A nonzero card id is sent as is. Otherwise the card's 1-based position among the
                // deck's visible cards is used: the third visible card gives "3", and a card not
                // in that list gives "0".
                request.cardId = ((card.getCardId() != 0) ? card.getCardId() : card.getDeck().getVisibleCards().indexOf(card) + 1) + "";
                request.cardText = FeedbackManager.getInstance().buildCardText(card);

                // actually do request
                FeedbackResponse feedbackApiResponse = FeedbackApi.this.sendRequest("SendFeedback", request);

                // send result back on main thread
                app.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(feedbackApiResponse);
                    }
                });
            }
        }).start();
    }
    public HashMap postJson(HashMap map, App.ErrorHolder errorHolder) {
        String url = app.client.getApiBaseUrl() + "/api/Feedback";
        DocumentInfo result = app.client.postJson(url, app.mapper.toJsonString(map));
        // The error text comes from the result's path field, and sendRequest treats null there as
        // success.
        errorHolder.error = result.path;
        return result.attributes;
    }
}
