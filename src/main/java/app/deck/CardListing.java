/*
 * Builds the rows shown for a deck's card list. applyFilter picks a source list from the host Deck
 * and clears each card's marked bit when it fails the filter mode or the parsed search terms. It
 * then walks the cards still marked to fill cardIndexMap with card indexes and, when grouping is
 * on, with negative header entries that point into sectionLabels. getItem decodes one row of that
 * map into a CardHolder, so applyFilter must run after the setters change state and before rows or
 * counts are read. Some setters set dirty only when their value actually changes, and applyFilter
 * clears it.
 */
package app.deck;

import java.util.ArrayList;

import app.dictionary.PinyinHelper;
import app.model.CardHolder;
import app.search.MatchRule;
import app.settings.AppContext;
import app.settings.AppHelper;
import app.settings.AppSettings;

public class CardListing {

	private static final AppHelper helper = AppHelper.getInstance();
	private static final AppSettings settings = AppSettings.getInstance();
	/**
	 * Static, yet reassigned from AppContext.getInstance() in every constructor; only its helper
	 * is used, for case-insensitive matching.
	 */
	private static AppContext dbUtils;
	private boolean hasMatch;
	private ArrayList visibleCards;
	private ArrayList sectionKeys;
	private ArrayList sectionLabels;
	/**
	 * minValue and maxValue form an inclusive range for filter modes 4 to 7, and in modes 4 to 6 a
	 * maxValue of -1 also admits cards with no review yet; selectedIndex is a row number or -1.
	 */
	private int visibleCount, rowCount, sectionCount, minValue, maxValue, fieldIndex,
			selectedIndex, groupBy, subGroupBy, filterMode, filterIndex, filterOp;
	/**
	 * Row table: an entry k >= 0 is an index into visibleCards, and an entry -k is a header
	 * showing sectionLabels[k - 1]; only the first rowCount entries are meaningful.
	 */
	private int[] cardIndexMap;
	private Deck host;
	private boolean trailingSpace, includeHidden, dirty, exactMatch;
	private ArrayList<SearchTerm> searchTerms;
	private String searchText, textFilter;
	private Card selectedCard;

    
    public CardListing(Deck host) {
        this.host = host;
        sectionLabels = new ArrayList();
        dbUtils = AppContext.getInstance();
    }
    
    
    public void getItem(int idx, CardHolder ch) {
		int targetIndex = cardIndexMap[idx];
		if (targetIndex >= 0) {
			ch.rowType = 0;
			ch.headerText = null;
			// Reversal applies only when nothing is grouped and the listing holds exactly as many
			// cards as the host's visible list, so filtered or grouped views keep forward order;
			// with 10 cards, entry 0 becomes 9.
			if (groupBy == 0 && subGroupBy == 0 && host.isImportant() && visibleCount 
					== host.getVisibleCards().size()) {
				// index counts from the end of the list
				targetIndex = visibleCards.size() - targetIndex - 1;
			}
			// An index past the end, for a list that shrank since applyFilter ran, yields a null
			// card instead of an exception.
			if (targetIndex < visibleCards.size()) ch.card = (Card)visibleCards.get(targetIndex);
			else ch.card = null;
		}
		else { // section header
			ch.rowType = 1;
			ch.card = null;
			// Decodes the header entry, for example -3 reads sectionLabels.get(2).
			ch.headerText = (String)sectionLabels.get(-targetIndex - 1);
		}
    }
    
    
    public Card getSelectedCard() {
    	return selectedCard;
    }
    
    
    public int getSelectedIndex() {
    	return selectedIndex;
    }
    
    
    public int getFilterMode() {
    	return filterMode;
    }
    
    
    public int getRowCount() {
    	return rowCount;
    }
    
    
    public String getSearchText() {
    	return searchText;
    }
    
    
    public int getVisibleCount() {
    	return visibleCount;
    }
    
    
	public ArrayList<Card> getVisibleCards() {
		return visibleCards;
	}

	
    /**
     * Runs four stages in order: choose the source list, clear marked for cards failing the
     * advanced or per-mode filter, clear marked for cards failing the search, then lay out rows
     * and headers for the cards still marked.
     */
    public void applyFilter() {
		// With a sub-grouping, the category-sorted cards come with a parallel sectionKeys list
		// holding one key per card position.
		if (subGroupBy == 0) {
			if (host.isRootDeck)
				visibleCards = host.getVisibleCards();
			else if (groupBy == 0)
				visibleCards = host.getCardList2();
			else
				visibleCards = host.cardsFrom(groupBy - 1);
			sectionKeys = null;
		}
		else {
			visibleCards = host.getCategorySortedCards();
			sectionKeys = host.getCategoryKeys();
		}
		// Each row holds one card or one section header. The buffer is regrown with 510 spare
		// slots once fewer than 501 remain past the card count. For example, 1000 cards give 1510
		// slots, which are reused until the list passes 1009 cards.
		if (cardIndexMap == null || visibleCards.size() + 501 > cardIndexMap.length)
			cardIndexMap = new int[visibleCards.size() + 510];
		// apply first stage of filters
		boolean normalizedAvailable = false;
		// normalizedAvailable is true when removeDiacritics changes the query, for example "café";
		// the search stage then reads getFieldText instead of getTextAt.
		String normalizedSearchText = searchText;
		if (normalizedSearchText != null && !normalizedSearchText.equals(helper.
				removeDiacritics(normalizedSearchText)))
			normalizedAvailable = true;
		// Every card starts marked, and later stages only clear the bit, so a card stays listed
		// only if every stage passes it.
		for (Card card : (ArrayList<Card>)host.getVisibleCards()) card.marked = true;
		// tag cards flagged by advanced filter
		if (filterMode == 8 || filterMode == 4 || filterMode == 5 
				|| filterMode == 6 || filterMode == 7) {
			for (Card card : (ArrayList<Card>)host.getVisibleCards()) card.setFlagged(false);
			host.refreshStudyList();
			// Each study deck checks the card at its own threshold position, and a card flagged by
			// any deck stays flagged, so the result is the union over decks.
			for (Deck deck : (ArrayList<Deck>)host.getStudyList()) {
				host.refreshCards(deck, true);
				int pos = deck.getOptions().thresholdFor(host);
				// Only ready cards are tested: mode 4 uses status, 5 success percent, 6
				// repetitions, 7 days until due, and mode 8 flags every ready card.
				for (Card card : (ArrayList<Card>)host.getVisibleCards())
					if (card.getReady() && (filterMode == 4 ? card.getStatusAt(pos) >= minValue && 
							card.getStatusAt(pos) <= maxValue && card.getReviewFlag(pos) != 0 
							|| card.getReviewFlag(pos) == 0 && maxValue == -1
							: filterMode == 5 ? card.getSuccessPercent(pos) >= minValue && 
							card.getSuccessPercent(pos) <= maxValue && card.getReviewFlag(pos) 
							!= 0 || card.getReviewFlag(pos) == 0 && maxValue == -1
							: filterMode == 6 ? card.getRepsAt(pos) >= minValue && 
							card.getRepsAt(pos) <= maxValue && card.getStageAt(pos) == 2
							|| card.getStageAt(pos) <= 1 && maxValue == -1
							: filterMode == 7 ? card.daysUntilDue(pos) >= minValue && 
							card.daysUntilDue(pos) <= maxValue && card.getStageAt(pos) == 2
							: filterMode == 8)) card.setFlagged(true);
			}
			for (Card card : (ArrayList<Card>)host.getVisibleCards()) if (!card.getFlagged()) card.marked = false;
		}
		for (Card card : (ArrayList<Card>)visibleCards) {
			if (!card.marked) continue;
			boolean visible = true;
			if (filterMode == 1) 
				visible = card.hasStageAt(filterOp, filterIndex);
			else if (filterMode == 2) {
				// Mode 2 compares the card's stage at fieldIndex with filterOp and hides flagged
				// cards, while filterOp 3 shows exactly the flagged ones.
				visible = filterOp != 3 && 
						card.getStageAt(fieldIndex) == filterOp && !card.isFlaggedAt(fieldIndex);
				if (filterOp == 2 && host.getOptions().getMode() != 3 && !card.isFlaggedAt(fieldIndex))
					visible = true;
				if (filterOp == 3 && card.isFlaggedAt(fieldIndex)) visible = true;
			}
			else if (filterMode == 3)
				visible = card.isSuspended() == (filterOp == 1);
			else if (filterMode == 14)
				visible = card.isFlaggedAt(fieldIndex) == (filterOp == 1);
			else if (filterMode == 9)
				visible = card.getMediaText() != null;
			else if (filterMode == 11)
				visible = card.getFresh();
			else if (filterMode == 12)
				visible = card.getBuried();
			else if (filterMode == 8 || filterMode == 4 || filterMode == 5 
					|| filterMode == 6 || filterMode == 7)
				visible = card.getFlagged();
			else if (filterMode == 13 && textFilter != null && textFilter.length() != 0) {
				// Mode 13 with exactMatch needs a whole-word hit, meaning the characters on both
				// sides of the match are in MatchRule.getPunctuation().
				String text = card.getRenderedFieldAt(filterIndex);
				visible = false;
				if (exactMatch) {
					String searchString = textFilter;
					int matchIndex = 0;
					while (true) {
						matchIndex = dbUtils.helper.indexOfIgnoreCase(text, searchString, matchIndex);
						if (matchIndex == -1) break;
						// The start and the end of the text are treated as a space character when
						// checking word boundaries.
						String prevChar = matchIndex == 0 ? " " : text.substring(matchIndex 
								- 1, matchIndex);
						String nextChar = matchIndex + searchString.length() == text.length() 
								? " " : text.substring(matchIndex + searchString.length(), matchIndex 
								 + searchString.length() + 1);
						boolean prevCharMatch = MatchRule.getPunctuation().contains(prevChar);
						boolean nextCharMatch = MatchRule.getPunctuation().contains(nextChar);
						if (prevCharMatch && nextCharMatch) {
							visible = true;
							break;
						}
						else matchIndex = matchIndex + searchString.length();
					}
				}
				else if (host.isRootDeck) {
					visible = !PinyinHelper.isExcluded(card, filterIndex, textFilter);
				}
				else visible = text != null && helper.containsIgnoreCase(text, textFilter);
			}
			else visible = true;
			if (!visible) card.marked = false;
		}
		// Root decks hand the search to PinyinHelper, which reports whether anything matched;
		// visibleCards is then switched to host.sharedCards, and the generic search below is
		// skipped.
		if (host.isRootDeck) {
			hasMatch = PinyinHelper.applyFilter(host, searchText, trailingSpace, includeHidden);
			visibleCards = host.sharedCards;
		}
		if (!host.isRootDeck && normalizedSearchText != null && normalizedSearchText.length() != 0) for (Card card 
				: (ArrayList<Card>)visibleCards) {
			if (!card.marked) continue;
			boolean matchFound = false;
			// A single contains-term takes a quick path that checks 2 columns when
			// limitSearchColumns is set for an "advvocab" package id, and 9 columns otherwise.
			if (searchTerms.size() == 1 && searchTerms.get(0).matchType == 0) {
				int columnCount;
				if (settings.limitSearchColumns 
						&& helper.getPackageId().contains("advvocab")) columnCount = 2;
				else columnCount = 9;
				SearchTerm term = searchTerms.get(0);
				for (int fieldIndex = 0; fieldIndex < columnCount; ++fieldIndex) {
					String searchText;
					// On API level M and below, setSearchText already stripped diacritics from the
					// query, so it is matched with containsText against getTextAt.
					if (android.os.Build.VERSION.SDK_INT <= 
							android.os.Build.VERSION_CODES.M) {
						searchText = card.getTextAt(fieldIndex);
						if (searchText != null && dbUtils.helper.containsText(searchText, term.text)) {
							matchFound = true;
							break;
						}
					}
					else {
						if (normalizedAvailable) searchText = card.getFieldText(fieldIndex);
						else searchText = card.getTextAt(fieldIndex);
						if (searchText != null && dbUtils.helper.containsIgnoreCase(searchText, term.text)) {
							matchFound = true;
							break;
						}
					}
				}
			}
			else {
				// every term has to match
				matchFound = true;
				for (SearchTerm term : searchTerms) {
					boolean termFound = false;
					if (term.matchType == 0) {
						// search all columns for term
						for (int fieldIndex = 0; fieldIndex < 9; ++fieldIndex) {
							String searchText;
							if (normalizedAvailable) searchText = card.getFieldText(fieldIndex);
							else searchText = card.getTextAt(fieldIndex);
							if (searchText != null && dbUtils.helper.containsIgnoreCase(searchText, 
									term.text)) {
								termFound = true;
								break;
							}
						}
					}
					else for (int fieldIndex = 0; fieldIndex < 9; ++fieldIndex) {
						String searchText;
						if (normalizedAvailable) searchText = card.getFieldText(fieldIndex);
						else searchText = card.getTextAt(fieldIndex);
						if (searchText == null) continue;
						String searchString = term.text;
						int matchIndex = 0;
						while (true) {
							matchIndex = dbUtils.helper.indexOfIgnoreCase(searchText, 
									searchString, matchIndex);
							if (matchIndex == -1) break;
							String prevChar = matchIndex == 0 ? " " : searchText.substring(
									matchIndex - 1, matchIndex);
							// Type 2 needs only a hit at index 0, so the following character is
							// not computed.
							String nextChar = term.matchType == 2 
									? null : (matchIndex + searchString.length() == 
									searchText.length() ? " " : searchText.substring(matchIndex  
									+ searchString.length(), matchIndex + searchString.length() 
									+ 1));
							boolean prevCharMatch = term.matchType == 1 
									&& MatchRule.getPunctuation().contains(prevChar);
							boolean nextCharMatch = term.matchType != 2 
									&& MatchRule.getPunctuation().contains(nextChar);
							if (term.matchType == 1) {
								if (prevCharMatch && nextCharMatch) {
									termFound = true;
									break;
								}
							}
							else if (term.matchType == 2 ? matchIndex == 0 
									: term.matchType == 3 && matchIndex == 0 && nextCharMatch) {
								termFound = true;
								break;
							}
							// The index advances by at least one, so an empty term cannot find the
							// same index forever; the loop stops once it passes the text length.
							matchIndex = matchIndex + Math.max(searchString.length(), 1);
							if (matchIndex > searchText.length()) break;
						}
					}
					if (!termFound) {
						matchFound = false;
						break;
					}
				}
			}
			if (!matchFound) card.marked = false;
		}
		visibleCount = 0;
		rowCount = 0;
		sectionCount = 0;
		sectionLabels.clear();
		// currentKey starts at -1, so the first marked card opens a section unless its key is -1.
		int currentKey = -1, index = -1, cardSortPos, groupLevel, svSubGroup;
		Deck svDeck;
		Category category;
		String title;
		selectedIndex = -1;
		for (Card card : (ArrayList<Card>)visibleCards) {
			++index;
			if (!card.marked) continue;
			if (subGroupBy == 0) {
				if (groupBy == 0) cardSortPos = 0; 
				else {
				    groupLevel = groupBy - 1;
				    cardSortPos = card.getSortPosition(groupLevel);
				}
			}
			else cardSortPos = (Integer)sectionKeys.get(index);
			if (cardSortPos != currentKey) {
				// The cap of 501 headers matches the 501 spare slots kept when cardIndexMap is
				// sized.
				if (++sectionCount > 501)
					helper.crashWithMessage("More than 501 sections in card listing.");
				if (subGroupBy == 0) {
					if (groupBy == 0) title = "";
					else {
						groupLevel = groupBy - 1;
						title = card.getSectionLabel(groupLevel);	
					}
				}
				else {
					svDeck = host;
					// For type 3 decks, categories are looked up through the first deck in
					// getChildDecks().
					if (host.getType() == 3 && host.getChildDecks()
							.size() == 0) svDeck = null;
					else if (host.getType() == 3) 
						svDeck = (Deck)host.getChildDecks().get(0);
					svSubGroup = subGroupBy;
					// Categories are looked up by the section key within sub-group level
					// subGroupBy - 1, and a missing deck or category shows "(no category)".
					category = svDeck == null ? null : svDeck.findCardByGroup(cardSortPos, svSubGroup - 1);
					title = category == null ? "(no category)" : category.getName();
				}
				sectionLabels.add(title);
				// Ungrouped listings still record one empty label but add no header row.
				if (!(groupBy == 0 && subGroupBy == 0)) {
					// A header stores minus the new label count, so the third label is stored as
					// -3.
					cardIndexMap[rowCount] = -sectionLabels.size();
					++rowCount;
				}
				currentKey = cardSortPos;
			}
			++visibleCount;
			cardIndexMap[rowCount] = index;
			++rowCount;
			// selectedIndex counts header rows as well, matching the argument getItem takes.
			if (selectedCard != null && card == selectedCard)
				selectedIndex = rowCount - 1;
		}
		if (visibleCount == 0) rowCount = 0;
        dirty = false;
    }
    
    
    /**
     * Only the root-deck path of applyFilter updates this value.
     */
    public boolean hasMatch() {
    	return hasMatch;
    }
    
    
    public void setSelectedCard(Card c) {
    	selectedCard = c;
    }
    
    
    public void setIncludeHidden(boolean flag) {
    	includeHidden = flag;
    }
    
    
    public void setFilterMode(int val) {
    	if (filterMode == val) return;
    	filterMode = val;
        dirty = true;
    }
    
    
    /**
     * A value of -1 has its own meaning in filter modes 4 to 6, where it admits cards not yet
     * reviewed.
     */
    public void setMaxValue(int val) {
    	maxValue = val;
    }
    
    
    public void setMinValue(int val) {
    	if (minValue == val) return;
    	minValue = val;
        dirty = true;
    }
    
    
    public void setFieldIndex(int val) {
    	fieldIndex = val;
    }
    
    
    public void setTextFilter(String val) {
    	textFilter = val;
    }
    
    
    public void setFilterIndex(int val) {
    	filterIndex = val;
    }
    
    
    public void setFilterOp(int val) {
    	if (filterOp == val) return;
    	filterOp = val;
        dirty = true;
    }
    
    
    public void setExactMatch(boolean flag) {
    	exactMatch = flag;
    }
    
    
    public void setSubGroupBy(int value) {
    	if (subGroupBy == value) return;
    	subGroupBy = value;
        dirty = true;
    }
    
    
    public void setGroupBy(int value) {
    	if (groupBy == value) return;
    	groupBy = value;
        dirty = true;
    }
    
    
    /**
     * trailingSpace is read before trimming, and runs of spaces collapse to one; "  Cat   dog "
     * becomes "Cat dog" with trailingSpace true, which is then stored as "cat dog".
     */
    public void setSearchText(String val) {
    	if (val != null) {
			trailingSpace = val.endsWith(" ");
			val = val.trim();
	        while (val.contains("  ")) val = val.replace("  ", " ");
    	}
    	String existingText = searchText;
    	if (existingText == null) existingText = "";
    	String newSearchText = val == null ? "" : val;
    	if (!existingText.equals(newSearchText)) {
    		// An empty query is stored as null, and applyFilter skips the search stage for it.
    		searchText = (val != null && val.length() != 0) ? val.toLowerCase() : null;
    		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M 
    				&& searchText != null) searchText = helper.removeDiacritics(searchText);
    		if (searchTerms == null) searchTerms = new ArrayList();
    		searchTerms.clear();
    		// match types: 0 contains, 1 whole word, 2 field starts with term,
    		// 3 field starts with term as a whole word
    		if (searchText != null && searchText.length() > 0) 
    			for (String term : searchText.split(" ", -1)) {
    			SearchTerm searchTerm = new SearchTerm();
    			int matchType;
    			if (term.endsWith("*.")) {
    				matchType = 3;
    				term = term.substring(0, term.length() - 2);
    			}
    			else if (term.endsWith("*")) {
    				matchType = 2;
    				term = term.substring(0, term.length() - 1);
    			}
    			else if (term.endsWith(".")) {
    				matchType = 1;
    				term = term.substring(0, term.length() - 1);
    			}
    			else matchType = 0;
    			searchTerm.text = term;
    			searchTerm.matchType = matchType;
    			searchTerm.extra = 0;
    			searchTerms.add(searchTerm);
    		}
	        dirty = true;
    	}
    }
    
    
	/**
	 * One parsed query word: text is the lowercased word without its suffix, and extra is always
	 * set to 0 here.
	 */
	public static class SearchTerm {
		public int matchType, extra;
		public String text;
	}
    
    
}
