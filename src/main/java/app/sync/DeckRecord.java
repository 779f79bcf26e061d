/*
 * Holds one deck as sent by the server, with a parser from the reply map and an in-place sort for
 * lists of such records. parseDeck always fills the group-one fields, and fills the two group-two
 * order blobs only when HasGroup2 is true. It never sets extra, cards or isMarked, which are left
 * for other code to fill. sortDecks orders a list by deckType, then sortOrder.
 */
package app.sync;

import android.util.Log;

import app.deck.Deck;

import app.settings.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class DeckRecord {
	//-- cloud sync fields        	(used for data fetched from the server)
	public int deckId;
	public int clientModifiedDate;
	public String name;					// group1 (everything except cardOrderBlob and dbOrderCloudIdBlob)
	public String folderName;			//     "
	public int sortOrder;				//     "
	public int deckType;				//     "
	public String categoryInfo,			//     "
		properties1,					//     "
		properties2,					//     "
		properties3,					//     "
		properties4;					//     "
	public byte[] studyCardInBlob,		//     "
		studyAnswerBlob,				//     "
		browseCardBlob,					//     "
		showCounter1Blob,				//     "
		showCounter2Blob,				//     "
		showCounter3Blob,				//     "
		showCounter4Blob,				//     "
		studyCatExcludeBlob,			//     "
		numericBlob,					//     "
		deckStatsBlob;					//     "
	public String subDeckInfo;			//     "
	public String comboDeckInfo;		//     "
	/**
	 * Set from HasGroup2; when it is false, cardOrderBlob and dbOrderCloudIdBlob stay null.
	 */
	public boolean hasGroup2;
	public byte[] cardOrderBlob;		// group2
	public byte[] dbOrderCloudIdBlob;	//     "
	//-- In-memory fields
	public Deck extra;					// associated deck
	/**
	 * Raw list whose element type is not fixed here; parseDeck leaves it null.
	 */
	public ArrayList cards;				// associated cards
	public boolean isMarked;
	
	private static AppContext store = AppContext.getInstance();
	
	public static DeckRecord parseDeck(HashMap data) {
        DeckRecord self = new DeckRecord();
        self.deckId =  store.getInt(data, "DeckID");
        self.clientModifiedDate =  store.getInt(data, "ClientModifiedDate");
        self.name = store.getString(data, "Name");
        self.folderName = store.getString(data, "FolderName");
        self.sortOrder =  store.getInt(data, "SortOrder");
        self.deckType =  store.getInt(data, "DeckType");
        self.properties1 = store.getStringOrNullIfEmpty(data, "Properties1", false);
        self.properties2 = store.getStringOrNullIfEmpty(data, "Properties2", false);
        self.properties3 = store.getStringOrNullIfEmpty(data, "Properties3", false);
        self.properties4 = store.getStringOrNullIfEmpty(data, "Properties4", false);
        // Each blob arrives as a string and goes through store.decodeBlob, so how an absent key
        // decodes depends on that method.
        self.studyCardInBlob = store.decodeBlob(store.getString(data, "StudyCardInBlob"));
        self.studyAnswerBlob = store.decodeBlob(store.getString(data, "StudyAnswerBlob"));
        self.browseCardBlob = store.decodeBlob(store.getString(data, "BrowseCardBlob"));
        self.showCounter1Blob = store.decodeBlob(store.getString(data, "ShowCounter1Blob"));
        self.showCounter2Blob = store.decodeBlob(store.getString(data, "ShowCounter2Blob"));
        self.showCounter3Blob = store.decodeBlob(store.getString(data, "ShowCounter3Blob"));
        self.showCounter4Blob = store.decodeBlob(store.getString(data, "ShowCounter4Blob"));
        self.studyCatExcludeBlob = store.decodeBlob(store.getString(data, "StudyCatExcludeBlob"));
        self.numericBlob = store.decodeBlob(store.getString(data, "NumericBlob"));
        self.deckStatsBlob = store.decodeBlob(store.getString(data, "DeckStatsBlob"));
        self.categoryInfo = store.getString(data, "CategoryInfo");
        self.subDeckInfo = store.getString(data, "SubDeckInfo");
        self.comboDeckInfo = store.getString(data, "ComboDeckInfo");
        self.hasGroup2 = store.getBoolean(data, "HasGroup2");
        if (self.hasGroup2) {
        	// Unlike the group-one blobs, these use getStringOrNullIfEmpty, so an empty string
        	// reaches decodeBlob as null.
        	self.cardOrderBlob = store.decodeBlob(store.getStringOrNullIfEmpty(data, "CardOrderBlob", false));
        	self.dbOrderCloudIdBlob = store.decodeBlob(store.getStringOrNullIfEmpty(data, "DbOrderCloudIdBlob", false));
        }
        
        Log.v("ept", String.format(Locale.US, "Reading deck from server: %d  Group 2: %d",
			self.deckId, self.hasGroup2 ? 1 : 0));
		
        return self;
	}


	private static class DeckComparator implements Comparator {	
		/**
		 * Orders first by deckType and uses sortOrder only to break ties. Example: a deck of type
		 * 0 with sortOrder 9 comes before one of type 1 with sortOrder 2. Two decks of type 1 with
		 * sortOrder 5 and 3 come out as 3, then 5. Decks equal on both fields return 0.
		 */
		public int compareDecks(DeckRecord d1, DeckRecord d2) {
			if (d1.deckType < d2.deckType)
				return -1;
			else if (d1.deckType > d2.deckType) 
				return 1;
			else if (d1.sortOrder < d2.sortOrder)
				return -1;
			else if (d1.sortOrder > d2.sortOrder) 
				return 1;
			else
				return 0;
		}
		
		@Override
		public int compare(Object o1, Object o2) {
			// The raw Comparator casts both arguments, so a list holding anything other than
			// DeckRecord makes the sort throw ClassCastException.
			return compareDecks((DeckRecord)o1, (DeckRecord)o2);
		}   
	}

	public static void sortDecks(ArrayList decks) {
    	// Sorts the given list in place. Collections.sort is stable, so decks with equal type and
    	// sortOrder keep their relative order.
    	Collections.sort(decks, new DeckComparator());
	}
}
