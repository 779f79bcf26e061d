/*
 * Single shared helper that renders a card's text for display and for the request, and turns
 * FeedbackApi's response callback into an App.CompletionCallback carrying only the error string.
 */
package com.elrarix.flashcards.features.feedback;

import java.util.Locale;

import app.deck.Card;
import app.util.App;

public class FeedbackManager {

    private static FeedbackManager instance;
    private static App app = App.getInstance();

    public static FeedbackManager getInstance() {
        if (instance == null) {
            instance = new FeedbackManager();
        }
        return instance;
    }

    public static class FeedbackData {
        public String comment;
        public String email;
    }

    public String buildCardText(Card card) {
        String text = "";
        for (int i = 0; i < 5; i++) {
            String fieldText = card.getRenderedFieldAt(i);
            if (fieldText != null) {
                // Null fields are skipped, and the separator goes only between kept fields. For
                // example, fields "A", null, "B" give "A\n____________\n\nB".
                text = String.format(Locale.US, "%s%s%s", text, text.length() == 0 ? "" : "\n____________\n\n", fieldText);
            }
        }
        return text;
    }

    public void sendFeedback(Card card, FeedbackData data, App.CompletionCallback callback) {
        FeedbackApi.getInstance().sendFeedbackAsync(card, data, new FeedbackApi.FeedbackCallback() {
            @Override
            public void onResult(FeedbackApi.FeedbackResponse response) {
                // A null error means the send succeeded.
                callback.onComplete(response.error);
            }
        });
    }
}
