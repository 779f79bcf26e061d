package app.settings;

import callbacks.DialogListener;
import deck.Deck;
import app.dictionary.PinyinHelper;
import java.util.Comparator;
import app.model.WeightedItem;

public class AppSettings
{
    private Deck targetDeck;

    /**
     * Sorts items by ascending weight, so scheduleDueAlarm walks the earliest due cards first.
     */
    private static class DueDateComparator implements Comparator
    {
        public int compareByValue(WeightedItem o1, WeightedItem o2)
        {
            // Equal weights give 0, which leaves their order to the sort's stability.
            if (o1.weight ==  o2.weight) return 0;
            return (o1.weight < o2.weight) ? -1 : 1;
        }

        public int compare(Object arg0, Object arg1)
        {
            return compareByValue((WeightedItem)arg0, (WeightedItem)arg1);
        }
    }

    private class FeedbackSender implements Runnable {
        /**
         * Runs on a worker thread: the upload blocks, and only the posted runnable touches
         * dialogs.
         */
        @Override
        public void run() {
            // Shared decks report through PinyinHelper, all others through buildFeedbackPayload;
            // either way null means success and any other value is the error text shown to the
            // user.
            final String result = cacheEntry.getDeck().isSharedDeck ? PinyinHelper.sendFeedback(cacheEntry.getDeck(), cacheEntry, feedbackComment) : buildFeedbackPayload();
            settings.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    settings.dismissDialog();
                    if (result != null) {
                        settings.showAlert("Upload Error", result, 1, null);
                    } else {
                        settings.showAlert(null, "Thank you for the feedback.", 1, new DialogListener() {
                            @Override
                            public void onClick(String title, String message, int tag) {
                                // After the thank-you is dismissed the helper is blocked and the
                                // host activity is closed, so the feedback screen can't be
                                // submitted twice.
                                settings.setBlocked(true);
                                hostActivity.finish();
                            }
                        });
                    }
                }
            });
        }
    }
}
