package app.settings;

import api.Deck;
import callbacks.ActionHandler;
import com.elrarix.flashcards.activity.DecksActivity;
import java.util.ArrayList;

public class AppSettings
{
	private ArrayList entries;

	private Deck activeDeck;

	private AppUtils settings;
	private ActionHandler colorSettings;

	DecksActivity decksScreen;
}
