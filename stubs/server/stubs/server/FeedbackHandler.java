/*
 * Part of the stand-in server (see StandInServer): the app maker's card feedback service, POST /api/Feedback on
 * https://api-host.example (features.feedback.FeedbackApi): {Action:"SendFeedback", AuthorEmail, Comment,
 * UserEmail, DeckName, CardId, CardText}. The feedback is kept in ServerStore.feedback and mailed to the deck's
 * author (ServerStore.outbox) when AuthorEmail is given. The reply echoes "Action".
 */
package stubs.server;

import java.util.Map;

public class FeedbackHandler extends ServiceHandler {

    public FeedbackHandler(ServerStore store) {
        super(store);
    }

    @Override
    protected Reply serve(Call call) {
        Map request = call.json();
        String action = text(request, "Action");
        if (!"SendFeedback".equals(action)) {
            return Reply.error(action == null ? "Invalid request." : "Unknown action: " + action);
        }
        if (text(request, "Comment") == null) {
            return Reply.error("Please enter a comment.");
        }
        store.feedback.add(request);
        if (text(request, "AuthorEmail") != null) {
            store.mail(text(request, "AuthorEmail"), "Feedback: " + str(request, "DeckName"),
                    str(request, "Comment") + "\n\nCard " + str(request, "CardId") + ": " + str(request, "CardText")
                            + "\nFrom: " + str(request, "UserEmail"));
        }
        return Reply.json(map("Action", action));
    }
}
