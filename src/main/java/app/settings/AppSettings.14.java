package app.settings;

import android.graphics.Typeface;
import app.deck.Card;
import app.deck.Deck;
import com.elrarix.flashcards.activity.DecksActivity;

public class AppSettings {
    public  Card                cacheEntry;

    private  Deck		    currentDeck;
    private  Deck		    currentDeck2;
    public   Typeface       fontTypeface;

    // Current activity
    public  DecksActivity   decksActivity2;
    private String dataDir, deckDirectory, appPackage;

    public int quizletSortBy, quizletRetrieveOrder, categoryLimit;

    public boolean moreCardInfoMsgShown, premiumPaid, enableEncryptedExport, allowCustomChoices,
            cloudIdColumnExists;
}
