package callbacks;

import java.util.ArrayList;

import app.deck.Deck;
import com.elrarix.flashcards.activity.ScreenActivity;
import table.OptionItem;

/**
 * What a ScreenActivity options screen asks its owner. The deck forms are used when the screen edits
 * per-deck options: getAllDecksValue is the value shared by all decks ("Multi" when they differ).
 */
public interface ActionHandler {
    void setValue(OptionItem item, String value, ScreenActivity screen);
    ArrayList getChoices(OptionItem item);
    String getValue(OptionItem item);
    String validateValue(OptionItem item, String value);
    void onButton(OptionItem item, ScreenActivity screen);
    String getAllDecksValue(OptionItem item);
    void onValueChanged(OptionItem item, String value, Deck deck, Deck baseDeck, boolean allDecks);
    String getDeckValue(OptionItem item, Deck deck, Deck baseDeck);
}
