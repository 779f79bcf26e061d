/*
 * Builds one card from a server reply map. The identity and date are always read, and each
 * optional group is read only when its flag is set, so the fields of an unflagged group stay null.
 */
package app.sync;

import android.util.Log;

import app.settings.AppContext;

import java.util.HashMap;
import java.util.Locale;

public class CardRecord {
	//-- cloud sync fields        	(used for data fetched from the server)
	public int deckId;
	public int cardId;
	public int clientModifiedDate;
	public boolean hasGroup1,
		hasGroup2;
	public String sideText,			// group1
		mediaNotes;					//    "
	public byte[] numericBlob;		// group2
	
	private static AppContext store = AppContext.getInstance();

	public static CardRecord parseCard(HashMap data) {
		CardRecord self = new CardRecord();
		self.deckId = store.getInt(data, "DeckID");
		self.cardId = store.getInt(data, "CardID");
		self.clientModifiedDate = store.getInt(data, "ClientModifiedDate");
		self.hasGroup1 = store.getBoolean(data, "HasGroup1");
		// Without HasGroup1, sideText and mediaNotes stay null; with it, getStringOrNullIfEmpty
		// also turns empty values into null.
		if (self.hasGroup1) {
			self.sideText = store.getStringOrNullIfEmpty(data, "SideText", false);
			self.mediaNotes = store.getStringOrNullIfEmpty(data, "MediaNotes", false);
		}
		self.hasGroup2 = store.getBoolean(data, "HasGroup2");
		if (self.hasGroup2) 
			self.numericBlob = store.decodeBlob(store.getString(data, "NumericBlob"));
		
		// Only cards whose id is below 21 are logged at verbose level.
		if (self.cardId < 21)
			Log.v("ept", String.format(Locale.US, "Reading card from server: %d-%d  Group 1: %d  Group 2: %d",
				self.deckId, self.cardId, self.hasGroup1 ? 1 : 0, self.hasGroup2 ? 1 : 0));
		
		return self;
	}
}
