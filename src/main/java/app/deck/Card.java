/*
 * Card wraps one Card2 record together with its deck and adds per-card caches: stripped field
 * text, sort keys, sort positions and resolved Category lists. Each cache is dropped when the data
 * it came from changes through update, updateField or the entry methods. A card is built from a
 * stored record, from flat imported values, or from a blob whose category ids are translated
 * before storing. Root decks instead get numbered placeholders, which loadCards fills later.
 * Static helpers turn the app's tag markup into HTML, strip markup and brackets, compute review
 * intervals in hours, and sort card lists with comparators keyed on the current deck's stat
 * direction. Media methods write and name files in the deck prefix directory, resolve them with
 * bundled fallbacks, and toMap packs the changed parts for sync.
 */
package app.deck;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.elrarix.flashcards.R;

import app.util.BlobUtils;
import app.dictionary.PinyinHelper;
import app.model.SpellStore;
import app.settings.AppContext;
import app.settings.AppHelper;
import app.settings.AppSettings;
import app.util.App;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class Card {
    public boolean		marked;

	/**
	 * The backing record that holds every field, stat and category id. It stays null for a
	 * placeholder built from an index until initData or setData fills it, and most accessors
	 * dereference it without a check, so they need a card that has a record.
	 */
	private Card2		data;
	private Deck		deck;
	/**
	 * Set only by the placeholder constructor. initData copies it into the record's due-day value,
	 * and getCardNumber falls back to it while data is null.
	 */
	private int			index;
	private int			position;
	private boolean		bundled;
	private int			scheduleHint;
	private int			dueOffset;
    
	private boolean		flagged;
	private boolean		locked;
	private boolean		fresh;
	private boolean		hidden;
	private boolean		buried;
	private boolean		reviewable;
	private boolean		ready;
	
    private int 		repCount;
    private int 		passCount;
	private int[]		counts = new int[4];
	private boolean[]	flags = new boolean[4];
	private double[]	values = new double[4];
	
	/**
	 * Per level 0..3, the Category objects resolved from the record's category ids. Null means not
	 * resolved yet; getEntries builds it lazily and update drops it when a new blob arrives.
	 */
	private ArrayList[] cachedLists = new ArrayList[4];
	/**
	 * Per column, the stripMarkup result. Null means not computed, and "" means stripping changed
	 * nothing or left nothing, so getFieldText returns the raw text instead.
	 */
	private String[]	cachedFields = new String[9];
	/**
	 * Per column, the diacritic-free key built by getTextAt, with the same null and "" conventions
	 * as cachedFields.
	 */
	private String[]	cachedSortFields = new String[9];
	/**
	 * Cache for getNextCardText. It is cleared by update, and by updateField when the edited
	 * column is the deck's filter column.
	 */
	private String		nextCardText;

	/**
	 * Sort positions for columns 0..4, stored as position + 1 so the array's default 0 reads back
	 * as -1, meaning not computed yet.
	 */
	private short[]		queuePositions = new short[5];
	
	/**
	 * Set by callers through setHistory; update drops it whenever the second text changes.
	 */
	private ArrayList	history;
	
	public ArrayList	items;
	    
	private static final AppHelper		utils = AppHelper.getInstance();
	private static final AppSettings	appState = AppSettings.getInstance();
	private static AppContext blobCodec = AppContext.getInstance();
	private static final App	stringUtils = App.getInstance();
	/**
	 * Shared by every card and returned by getEntries for a level with no categories, so callers
	 * must not add to the returned list.
	 */
	private static ArrayList    emptyList = null;
	/**
	 * Column used by LabelComparator. It is static, so setSortIndex must be called before
	 * sortByLabel, and the value applies to every list sorted afterwards.
	 */
	private static int			sortIndex;


	/**
	 * Wraps a record already loaded from storage; loadCards uses this for each stored card.
	 */
	public Card(Deck deck, Card2 data) {
		super();
		this.deck = deck;
		this.data = data;
	}

	/**
	 * Builds a placeholder with no record, used for root decks. index becomes the card number once
	 * initData runs.
	 */
	public Card(Deck deck, int index) {
		super();
		this.deck = deck;
		this.index = index;
	}

	/**
	 * deck must be set before transformBlob, which looks categories up in it. The blob's category
	 * ids are rewritten in place, each nonzero id found by findCardById replaced by that
	 * category's getId, before the record takes the blob.
	 */
	public Card(Deck deck, String text, String title, byte[] blob) {
		super();

		this.deck = deck;

		transformBlob(blob, false);
		data = new Card2(0, deck.getDeckId(), text, title, blob, deck.isAutoPlay());
	}
	
	/**
	 * Builds a card from flat values: nine fields, five front and five back fields, title, notes,
	 * four extra links, four tag strings and four per-level stat groups. Each tag string goes
	 * through addTags, which can create categories in the deck. Each level's stage value above 2
	 * is split into a flag plus the remaining rank.
	 */
	public Card(Deck deck, String field1, String field2, String field3, String field4, String field5,
			String field6, String field7, String field8, String field9, String cachedText1, String cached2, 
			String cached3, String cached4, String cached5,
			String answer1, String answer2, String answer3, String answer4, String answer5,			
			String title, String mediaNotes, String mediaLink, String mediaLink2, String mediaLink3, String mediaLink4,
			String mediaLink5, String tag1, String tag2, String tag3, String tag4,
			int cardType1, boolean marked, int cardFlag1, 
			int status1, int cardStat3, int cardStat4, int cardStat5, double cachedCol6, double cachedCol7,
			int cachedCol8, int cardType2, int cardFlag2, int status2, int cardStat3new, int cardStat4new,
			int cardStat5new, double cachedCol6new, double cachedCol7new, int cachedCol8new, int cardType3,
			int cardFlag3, int status3, int cardStat3B, int cardStat4B, int cardStat5B, double cachedCol6B,
			double cachedCol7B, int cachedCol8B, int cardType4, int cardFlag4, int status4, int cardStat3C,
			int cardStat4C, int cardStat5C, double cachedCol6C, double cachedCol7C, int cachedCol8C,
			int timer) {
		
		super();
		
		this.deck = deck;
		// The record must exist before addTags runs, because addEntry writes category ids into it.
		data = new Card2(deck.getDeckId(), deck.isAutoPlay());
			
		// A deck whose description is "tocfl" is rejected here through crashWithMessage.
		if (this.deck.getDescription() != null)
		{
			if (this.deck.getDescription().equals("tocfl"))
			{
				utils.crashWithMessage("initWithDeck being called for tocfl deck?");
			}
		}

		data.setField(0, field1);
		data.setField(1, field2);
		data.setField(2, field3);
		data.setField(3, field4);
		data.setField(4, field5);
		data.setField(5, field6);
		data.setField(6, field7);
		data.setField(7, field8);
		data.setField(8, field9);
		
		data.setFrontField(0, cachedText1);
		data.setFrontField(1, cached2);
		data.setFrontField(2, cached3);
		data.setFrontField(3, cached4);
		data.setFrontField(4, cached5);
		
		data.setBackField(0, answer1);
		data.setBackField(1, answer2);
		data.setBackField(2, answer3);
		data.setBackField(3, answer4);
		data.setBackField(4, answer5);
		
		data.setTitle(title);
		data.setMediaNotes(mediaNotes);
		data.setMediaLink(mediaLink);
		
		data.setExtraField(0, mediaLink2);
		data.setExtraField(1, mediaLink3);
		data.setExtraField(2, mediaLink4);
		data.setExtraField(3, mediaLink5);
		
		addTags(tag1, 0);
		addTags(tag2, 1);
		addTags(tag3, 2);
		addTags(tag4, 3);

		// A stage value above 2 encodes a flagged card. For example, cardType1 = 4 gives flagged
		// true and rank 1, the inverse of getDisplayStage.
		boolean column1Flagged = (cardType1 > 2);
		boolean column2Flagged = (cardType2 > 2);
		boolean column3Flagged = (cardType3 > 2);
		boolean column4Flagged = (cardType4 > 2);
		
		if (cardType1 > 2)
			cardType1 = cardType1 - 3;
		if (cardType2 > 2)
			cardType2 = cardType2 - 3;
		if (cardType3 > 2)
			cardType3 = cardType3 - 3;
		if (cardType4 > 2)
			cardType4 = cardType4 - 3;
		
		// The marked argument is stored as the record's suspended state, not in the marked field.
		data.setSuspended(marked);
		data.setRank(0, cardType1);
		data.setFlagged(0, column1Flagged);
		data.setScale(0, cardFlag1);
		data.setInterval(0, status1);
		data.setLevel(0, cardStat3);
		data.setStep(0, cardStat4);
		data.setLimit(0, cardStat5);
		data.setFactor(0, cachedCol6);
		data.setRatio(0, cachedCol7);
		data.setSortOrder(0, cachedCol8);
		
		data.setRank(1, cardType2);
		data.setFlagged(1, column2Flagged);
		data.setScale(1, cardFlag2);
		data.setInterval(1, status2);
		data.setLevel(1, cardStat3new);
		data.setStep(1, cardStat4new);
		data.setLimit(1, cardStat5new);
		data.setFactor(1, cachedCol6new);
		data.setRatio(1, cachedCol7new);
		data.setSortOrder(1, cachedCol8new);

		data.setRank(2, cardType3);
		data.setFlagged(2, column3Flagged);
		data.setScale(2, cardFlag3);
		data.setInterval(2, status3);
		data.setLevel(2, cardStat3B);
		data.setStep(2, cardStat4B);
		data.setLimit(2, cardStat5B);
		data.setFactor(2, cachedCol6B);
		data.setRatio(2, cachedCol7B);
		data.setSortOrder(2, cachedCol8B);

		data.setRank(3, cardType4);
		data.setFlagged(3, column4Flagged);
		data.setScale(3, cardFlag4);
		data.setInterval(3, status4);
		data.setLevel(3, cardStat3C);
		data.setStep(3, cardStat4C);
		data.setLimit(3, cardStat5C);
		data.setFactor(3, cachedCol6C);
		data.setRatio(3, cachedCol7C);
		data.setSortOrder(3, cachedCol8C);
		
		data.setTimer(timer);
	}

	/**
	 * Removes the last bracket group when the deck sets one, then strips tags unless isKeepMarkup is
	 * set. Example: "a<b>c</b>" gives "ac".
	 */
	public static String stripMarkup(String cardText, Card card) {


		// Null and empty input come back unchanged.
		if (cardText == null)
			return cardText;
		
		if (cardText.length() == 0)
			return cardText;
		
		int max = 0;
		
		if (card == null)
			max = 0;
		else
			max = card.getDeck().getOptions().getBracketCount();
		
		// Bracket removal runs before the isKeepMarkup check, so it applies even when tags are
		// kept.
		if (max != 0)
			cardText = Card.extractBracketed(cardText, max, false);
		
		if (card != null && card.getDeck().getOptions().isKeepMarkup())
			return cardText;
		
		// Fast path: with no "<" there is no tag to strip.
		if (cardText.indexOf("<") == -1)
			return cardText;

		// These list and size wrappers are removed together with their newline, so no blank line
		// is left. The size opener itself is removed by the tag loop below.
		final String list = "<list>\n", endList = "</list>\n", endSize = "\n</size>";


		if (cardText.contains(list))
			cardText = cardText.replace(list, "");
		
		if (cardText.contains(endList))
			cardText = cardText.replace(endList, "");
		
		if (cardText.contains(endSize))
			cardText = cardText.replace(endSize, "");
		
		int x = 0;
		
		// Each "<" through the next ">" is cut out, and x stays put after a cut because the next
		// character has moved into that position. A "<" followed by a space is kept as a literal
		// less-than, and a "<" with no later ">" ends the loop, leaving the rest as is. Example:
		// "1 < 2 <i>ok</i>" becomes "1 < 2 ok".
		while (true) {
			
			x = cardText.indexOf("<", x);
			
			if (x == -1)
				break;
			
			if (cardText.length() - x >= 2)
			{
				if (cardText.substring(x, x + 2).equals("< ")) {
					x += 2;
					continue;
				}
			}
			
			int y = cardText.indexOf(">", x + 1);
			
			if (y == -1)
				break;
			else {
				cardText = cardText.substring(0, x) + cardText.substring(y + 1);
				if (x == cardText.length())
					break;
			}
		}

		return cardText;
	}

	/**
	 * New cards come first, then ascending due time; see DueComparator.
	 */
	public static void sortByDue(ArrayList cardList){ // Sort by due
		Collections.sort(cardList, new DueComparator());
	}
	
	
	/**
	 * Removes every span from open to the first close after it, delimiters included; spans do not
	 * nest. Example with "(" and ")": "a (b (c) d) e" loses "(b (c)" and becomes "a  d) e", then
	 * each double space becomes one, giving "a d) e". Input without any opener is returned
	 * untouched, without the space cleanup.
	 */
	private static String stripDelimited(String str, String open, String close) {
		if (str == null)
			return str;
		if (str.length() == 0)
			return str;
		
		int a = str.indexOf(open);
		
		if (a == -1)
			return str;
		
		while (true) {
			
			a = str.indexOf(open, a);
			
			if (a == -1)
				break;
			
			int b = str.indexOf(close, a + 1);
			
			if (b == -1)
				break;
			else {
				str = str.substring(0, a) + str.substring(b + 1);
				if (a == str.length())
					break;
			}
		}
		str = str.replace("  ", " ").trim();
		return str;
	}

	
	/**
	 * Orders by ascending reps, then status 0 first, then descending ease; see StageComparator.
	 */
	public static void sortByStage(ArrayList cardList){ // Sort by stage
		Collections.sort(cardList, new StageComparator());
	}
	
	/**
	 * Removes ASCII parentheses, then full-width parentheses, then corner brackets, each pass done
	 * by stripDelimited.
	 */
	public static String stripBrackets(String str) {
		str = stripDelimited(str, "(", ")");
		str = stripDelimited(str, "（", "）");
		str = stripDelimited(str, "「", "」");

		return str.trim();
	}


	/**
	 * New cards first, then cards with more reps first; see PriorityComparator.
	 */
	public static void sortByPriority(ArrayList cardList){ // Sort by priority
		Collections.sort(cardList, new PriorityComparator());
	}

	/**
	 * Only moves new cards ahead. Collections.sort is stable, so all other cards keep their
	 * relative order.
	 */
	public static void sortByNewFirst(ArrayList cardList){ // Sort by new
		Collections.sort(cardList, new NewFirstComparator());
	}
	
	/**
	 * Orders by the column stored in the static sortIndex, which setSortIndex must set first.
	 */
	public static void sortByLabel(ArrayList cardList){ // Sort by label
		Collections.sort(cardList, new LabelComparator());
	}
	
	/**
	 * Finds the first image tag (image true) or sound marker and returns {before, file name,
	 * after}. When no complete marker is found, it returns a one-element array holding str. The 10
	 * and 7 are the lengths of the two markers. Example: x<img src="a.png" w=1>y gives x, a.png
	 * and y, once the name is cut at its closing quote.
	 */
	public static String[] splitMediaTag(String str, boolean image) {
		
		if (str == null)
			utils.crashWithMessage("nil sent to splitByAnkiTag");
				
		int a = str.indexOf(image ? "<img src=\"" : "[sound:");
		
		if (a != -1) {
			int b = str.indexOf(image ? ">" : "]", a);
			if (b != -1)
			{
				String prefix = str.substring(0, a);
				String mediaFile = str.substring(a + (image ? 10 : 7), b);
				if (image)
				{
					int x = mediaFile.indexOf("\"");  // For images, strip off attributes
					if (x != -1)
						mediaFile = mediaFile.substring(0, x);
				}

				return new String[] {prefix, mediaFile, str.substring(b + 1) };
			}

		}
		return new String[] {str };
	}
	
	
	/**
	 * Splits a tag string on semicolons, trimming pieces and dropping empty ones; a string with no
	 * semicolon is used whole and untrimmed. Each name is matched with findCardByName at this
	 * level. A missing name becomes a new Category added to the deck, unless the level already
	 * holds 500, in which case that name is skipped. Example: "a; ;b" attaches a and b.
	 */
	private void addTags(String tags, int level) {
		
		if (tags == null || tags.length() == 0)
			return;
		
		ArrayList tagList = new ArrayList();
		
		// Add tag or tags to the list
		if (!tags.contains(";"))
			tagList.add(tags);
		else
		{
			String[] list = tags.split(";", -1);
			for (String str: list) {
				str = str.trim();
				if (str.length() != 0)
					tagList.add(str);
			}
		}

		for (String str: (ArrayList<String>)tagList) {
			
			Category entry = deck.findCardByName(str, level);
			
			if (entry != null)
				addEntry(level, entry);
			else {
				
				if (deck.getCardsOfLevel(level).size() >= 500)
					continue;
				
				entry = new Category(-1, deck, level + 1, str, deck.getCardsOfLevel(level).size(), 0);
				deck.addCategory(entry, false);
				addEntry(level, entry);
			}
		}
	}
	
	/**
	 * Returns {before, attributes, inner, after} for the first opening tag and the first closing
	 * tag after it, or a one-element array with str when either is missing. Example with tag
	 * color: a<color red>b</color>c gives a, red, b, c.
	 */
	public static String[] splitByBegEndTag(String str, String tag) {
		
		if (str == null)
			utils.crashWithMessage("nil sent to splitByBegEndTag");
		String[] parts = splitByTag(str, tag);
		String[] parts2;
		
		if (parts.length == 1)
			return new String[] {str};
		
		parts2 = splitByTag(parts[2], "/" + tag);

		if (parts2.length == 1)
			return new String[] {str};
		
		return new String[] {parts[0], parts[1], parts2[0], parts2[2] };
	}
	
	
	
	/**
	 * Splits str at each bare <tag> (when autoClose) and each <tag ...> with attributes (when
	 * allowAttributes), whichever comes first. result receives the text before each tag and then
	 * the trailing text. attributes receives, at the same index, the trimmed attributes of the tag
	 * that ended that piece, or "" for a bare tag and for the trailing piece. Example with tag b
	 * and both options on: x<b>y<b k=1>z gives x, y, z and "", k=1, "".
	 */
	public static void parseTagPairs(String tag, String str, boolean autoClose, boolean allowAttributes, ArrayList result, ArrayList attributes) {

		result.clear();
		attributes.clear();

		// Both lists are cleared first, so null or empty input leaves them empty rather than
		// holding one piece.
		if (tag == null || tag.length() == 0 || str == null || str.length() == 0)
			return;

		int startPos = 0;
		String closer = null;
		String opener = null;
		
		if (autoClose)
			closer = String.format(Locale.US, "<%s>", tag);
		
		if (allowAttributes)
			opener = String.format(Locale.US, "<%s ", tag);
		
		while (true) {
			
			int pos1, pos2, pos3;
			
			pos1 = closer == null ? -1 : stringUtils.text.indexOfFrom(str, closer, startPos);
			pos2 = opener == null ? -1 : stringUtils.text.indexOfFrom(str, opener, startPos);

			if (pos1 != -1 && (pos2 == -1 || pos1 < pos2))
				pos2 = pos1;

			String tagText = "";
			
			if (pos2 != -1) {
				
				boolean opensTag;
				
				if (pos2 == pos1)
					opensTag = false;
				else
					opensTag = true;
				
				if (opensTag)
					pos3 = stringUtils.text.indexOfFrom(str, ">", pos2);
				else
					pos3 = pos2 + closer.length() - 1;
				
				if (pos3 != -1) {
					
					tagText = stringUtils.text.substringLength(str, startPos, pos2 - startPos);
					
					String attributeText = "";
					
					if (opensTag)
						attributeText = stringUtils.text.substringLength(str, pos2 + opener.length(), pos3 - (pos2 + opener.length())).trim();
					
					result.add(tagText);
					attributes.add(attributeText);
					startPos = pos3 + 1;
					continue;
				}
			}

			// Remaining text after the last tag
			tagText = stringUtils.text.substringFrom(str, startPos);
			result.add(tagText);
			attributes.add("");
			break;
		}
	}
	
	/**
	 * Splits str into pieces with parallel sizes: text outside size tags gets 1, and text inside
	 * gets its size attribute parsed by parseFloatSafe. Empty pieces are skipped. Example: a<size
	 * 2>b</size>c gives a, b and c with sizes 1, 2 and 1.
	 */
	public static void splitBySize(String str, ArrayList result, ArrayList sizes) {
		
		if (str == null)
			utils.crashWithMessage("nil sent to splitBySizeTags");
		
		result.clear();
		sizes.clear();
		
		if (str.length() == 0)
			return;
		
		while (true) {
			String[] parts = splitByBegEndTag(str, "size");
			
			if (parts.length == 4) { // Split around the size tags
				
				String part1 = parts[0];
				String size = parts[1];
				String part2 = parts[2];
				String part3 = parts[3];

				// Hacky crap to remove extra <br>s

				boolean adjusted = false;
				
				// Three <br> tags are dropped: one right inside the opening tag, one right before
				// the closing tag and one right after it. A <br> that ends the preceding text is
				// kept and gets a <pre-size> marker appended.
				if (part1.endsWith("<br>")) { // Text before last <br>
					part1 = part1 + "<pre-size>";
					adjusted = true;
				}

				if (part2.startsWith("<br>")) {
					part2 = part2.substring(4);
					adjusted = true;
				}
				else if (part2.startsWith("<left><br>")) {
					part2 = "<left>" + part2.substring(10);
					adjusted = true;
				}

				if (part2.endsWith("<br>")) { // Text up to <br> before </size>
					part2 = part2.substring(0, part2.length() - 4);
					adjusted = true;
				}

				if (part3.startsWith("<br>")) { // Text after </size>
					part3 = part3.substring(4);
					adjusted = true;
				}
				
				if (adjusted)
					parts = new String[] {part1, size, part2, part3 };
				// End hack
			}

			if (parts[0].length() != 0) {
				result.add(parts[0]);
				sizes.add(new Float(1f));
			}
			
			if (parts.length == 1)
				break;
			
			if (parts[2].length() != 0) {
				result.add(parts[2]);
				sizes.add(new Float(utils.parseFloatSafe(parts[1])));
			}

			// The loop continues on the text after </size>, so later size tags are handled the
			// same way.
			str = parts[3];

			if (str.length() == 0)
				break;
		}
	}
	
	/**
	 * The bare form <tag> is tried first and gives {before, "", after}. Only if none exists is the
	 * first <tag ...> used, giving {before, attributes, after}, where the attributes start just
	 * past the space. A bare tag anywhere wins over an earlier attributed one, and with no match
	 * the result is {str}.
	 */
	public static String[] splitByTag(String str, String tag) {
		
		if (str == null)
			utils.crashWithMessage("nil sent to splitByTag");
		
		int a = str.indexOf("<" + tag + ">");
		
		if (a != -1) {
			return new String[] {str.substring(0, a), "", str.substring(a + tag.length() + 2) };
		}
		int b;
		
		a = str.indexOf("<" + tag + " ");
		
		if (a != -1) {
			b = str.indexOf(">", a);
			
			if (b != -1)
				return new String[] {str.substring(0, a), str.substring(a + tag.length() + 2, b), str.substring(b + 1) };
		}
		return new String[] {str };
	}
	
	/**
	 * Returns the trimmed attribute text of the first <tag ...>, or null when there is none or it
	 * is blank. A bare <tag> has no attributes and yields null.
	 */
	public static String extractTagAttribute(String str, String tag) {
		
		if (str == null)
			return null;
		int a = str.indexOf("<" + tag + " ");
		if (a != -1) {
			int b = str.indexOf(">", a);
			if (b != -1) {
				str = str.substring(a + tag.length() + 2, b).trim();
				if (str.length() == 0)
					return null;
				else
					return str;
			}
		}
		return null;
	}
	
	/**
	 * Returns the next interval in hours for an answer button: 0 Failed, 1 Hard, 2 Good, 3 or more
	 * fixed. easeFactor of at most 1 takes the learning branch. Otherwise repetitionCount is the
	 * current interval in hours, and lastReview and dueTimestamp are in seconds. overdue, when
	 * given, receives the overdue hours if late-review credit was applied, and 0 otherwise.
	 */
	public static int computeInterval(int easeFactor, double lastReview, int repetitionCount, double dueTimestamp, int lapseCount, int buttonIndex, boolean jitter, Deck deck, int[] overdue) {
		
		int i1 = 0, i2;
		
		if (overdue != null)
			overdue[0] = 0;
		
		// Example: buttonIndex 7 gives 7 * 24 = 168 hours.
		if (buttonIndex >= 3) {  // Fixed intervals in days
			
			if (buttonIndex == 200)
				i1 = 360 * 24; // 360 days
			
			else if (buttonIndex == 201)
				i1 = 24; // 1 day
			
			else
				i1 = buttonIndex * 24;
		}
		
		else if (easeFactor <= 1) { // New card/relearn

			// Failed keeps a learning card at 0 hours.
			if (buttonIndex == 0)
				i1 = 0;
			
			else if (buttonIndex == 1) { // Manual graduate
				
				// Manual graduation only leaves learning once lapseCount + 1 reaches getNewToActiveAfter().
				// Until then the interval stays 0.
				if (lapseCount + 1 >= deck.getOptions().getNewToActiveAfter())
					i1 = deck.getOptions().getFirstIntervalAfterCorrect();
				else
					i1 = 0;
			}
			else
				i1 = deck.getOptions().getFirstIntervalAfterStrong() * 24; // Learning again button
		}

		else {	// Seen before

			// nextReview is when the current interval ends. The interval is only recomputed once
			// the card is due and either has lapses or has reached nextReview. Otherwise it stays
			// as it is, except that Failed still scales it by the wrong factor.
			double nextReview = lastReview + repetitionCount * 3600;
			double now = System.currentTimeMillis() / 1000.0;
			
			if (!(now < dueTimestamp) && (lapseCount != 0 || !(now < nextReview))) {

				double next;
				float base = repetitionCount;
				// Worked example: repetitionCount 48 with the last review 72 hours ago gives
				// overdueHours 72, diff 24 and c 0.5. With late adjustment on, diff >= 24 and c >
				// 0.1, so repetitionCount becomes 48 + 12 = 60 and overdue[0] = 72, while base
				// keeps the unadjusted 48.
				int overdueHours = (int)((now - lastReview) / 3600.0);
				int diff = overdueHours - repetitionCount;
				float c;

				c = diff / base;
				
				// Credit part of the overdue time
				if (deck.getOptions().isLateReviewAdjustment() && ((diff >= 24 && c > .1) || (repetitionCount < 24 && c > .5))) {
					repetitionCount += diff / 2;
					
					if (overdue != null)
						overdue[0] = overdueHours;
				}
				
				// Failed scales base, the interval before any late credit, so overdue time does
				// not raise a failed interval.
				if (buttonIndex == 0) // Failed button
					next = base * deck.getOptions().getWrongIntervalFactor();

				else {
					float factor;

					if (buttonIndex == 1) // Hard button
						factor = deck.getOptions().getCorrectIntervalFactor();
					else // Good button
						factor = deck.getOptions().getStrongIntervalFactor();

					// c is now the interval in days. Intervals under 20 days get a factor mapped
					// between getEarlyCorrectFactor() at 1 day and getCorrectIntervalFactor() at 20 days. Hard takes the
					// mapped value directly, and Good is scaled by the same proportion.
					c = base / 24.0f;
					
					// Continuing the example: base 48 gives c = 2 days, inside the mapped range.
					// Hard then uses the mapped factor directly, Good gets its factor scaled by
					// mapped / correct factor, and either factor multiplies the credited 60 hours.
					if (c < 20 && deck.getOptions().getEarlyCorrectFactor() > deck.getOptions().getCorrectIntervalFactor()) {
						
						if (c < 1)
							c = 1;

						c = utils.mapRange(c, 1, 20, deck.getOptions().getEarlyCorrectFactor(), deck.getOptions().getCorrectIntervalFactor());
						
						if (buttonIndex == 1)
							factor = c;
						else
							factor *= c / deck.getOptions().getCorrectIntervalFactor();
					}
					next = (float) repetitionCount * factor;
				}
				// Adding 0.99 before truncation rounds up, so 120.2 hours becomes 121.
				repetitionCount = (int)(next + 0.99);
			}
			else if (buttonIndex == 0)
				repetitionCount = (int)(repetitionCount * deck.getOptions().getWrongIntervalFactor() + 0.99);

			// Hard and Good use the computed hours as they are; only Failed gets the clamps below.
			if (buttonIndex != 0)
				i1 = repetitionCount;
			else { // Wrong button
				
				// A failed card gets at least getMinimumInterval() hours and at most getMaxIntervalAfterWrong() days.
				if (repetitionCount < deck.getOptions().getMinimumInterval())
					i1 = deck.getOptions().getMinimumInterval();
				else
					i1 = repetitionCount;

				if (i1 > deck.getOptions().getMaxIntervalAfterWrong() * 24)
					i1 = deck.getOptions().getMaxIntervalAfterWrong() * 24;
			}
		}

		// Jitter spreads the interval by up to 10% for Hard and 20% otherwise. For example, 120
		// hours on Good gives i2 = 24 and a uniform result from 96 to 144. Failed answers and
		// intervals of 0 are never jittered.
		if (i1 != 0 && jitter && buttonIndex > 0) {

			double sp = (buttonIndex != 1 ? .2 : .1);
			
			i2 = (int) (i1 * sp);
			i1 += utils.getRandom().nextInt(i2 * 2 + 1) - i2;
		}

		// This runs after the jitter, so with easeFactor 2 a jittered Hard or Good interval still
		// stays within getMinimumInterval() hours .. getMaximumInterval() days.
		if (i1 != 0 && (buttonIndex == 1 || buttonIndex == 2) && easeFactor == 2) {
			
			if (i1 > deck.getOptions().getMaximumInterval() * 24)
				i1 = deck.getOptions().getMaximumInterval() * 24;
			
			if (i1 < deck.getOptions().getMinimumInterval())
				i1 = deck.getOptions().getMinimumInterval();
			
		}
		return i1;		
	}
	
	/**
	 * Builds the review preview text: the current interval in parentheses, with overdue hours
	 * after a slash when late credit applies, then the Failed, Hard and Good intervals without
	 * jitter, all in formatInterval's compact form. Only the Failed call collects overdue, since
	 * the late-credit test does not depend on the button. Example: 48 hours current with results
	 * 12, 96 and 120 gives "(2)  12h  4  5".
	 */
	public static String describeIntervals(int easeFactor, double lastReview, int repetitionCount, double dueDate, int lapseCount, Deck deck) {
		int[] overdue = new int[1];
		int failedI = Card.computeInterval(easeFactor, lastReview, repetitionCount, dueDate, lapseCount, 0, false, deck, overdue);
		int hardI = Card.computeInterval(easeFactor, lastReview, repetitionCount, dueDate, lapseCount, 1, false, deck, null);
		int goodI = Card.computeInterval(easeFactor, lastReview, repetitionCount, dueDate, lapseCount, 2, false, deck, null);
		
		String str1 = Card.formatInterval(repetitionCount, true);
		String failedIS = Card.formatInterval(failedI, true);
		String hardIS = Card.formatInterval(hardI, true);
		String goodIS = Card.formatInterval(goodI, true);
		
		if (overdue[0] == 0)
			str1 = String.format(Locale.US, "(%s)  %s  %s  %s", str1, failedIS, hardIS, goodIS);
		else
			str1 = String.format(Locale.US, "(%s/%s)  %s  %s  %s", str1, Card.formatInterval(overdue[0], true), failedIS, hardIS, goodIS);
		
		return str1;
	}

	
	/**
	 * Works on the last "[" (brackets 1) or "{" (any other nonzero value) and the first matching
	 * closer after it. With extract true it returns the inside, or null when nothing matches. With
	 * extract false it returns the string with that group removed and trimmed, or str unchanged.
	 * Example: "word [note]" gives "note" or "word".
	 */
	public static String extractBracketed(String str, int brackets, boolean extract) {
		
		if (str == null || str.length() == 0)
			return extract ? null : str;
		
		if (brackets == 0)
			return extract ? null : str;
		int x1 = str.lastIndexOf(brackets == 1 ? "[" : "{");

		if (x1 == -1) {
			if (extract)
				return null;
			else
				return str;
		}
		
		int x2 = str.indexOf(brackets == 1 ? "]" : "}", x1);

		if (x2 != -1) {
			if (extract)
				return str.substring(x1 + 1, x2);
			else
				return String.format(Locale.US, "%s%s", str.substring(0, x1), str.substring(x2 + 1)).trim();
		}
		else
			return extract ? null : str;
	}

	
	/**
	 * Stores bitmap as a JPEG in front slot index; null clears the slot and deletes its generated
	 * file.
	 */
	public void saveImage(Bitmap bitmap, int index) {
		saveMedia(bitmap, index, null, false);
	}

	/**
	 * When a path is given, saveMedia copies that file and does not use the bitmap.
	 */
	public void saveImageNamed(Bitmap bitmap, int index, String filePath) {
		saveMedia(bitmap, index, filePath, false);
	}

	/**
	 * Runs only for decks whose getIndex() is 0. Any existing front file whose stored name starts
	 * with "_" is deleted and the slot cleared, so a null bitmap with a null path just clears it.
	 * New files go into the deck prefix directory, and only the file name is stored in the record.
	 * With cloud sync off the record is locked afterwards.
	 */
	public void saveMedia(Bitmap bitmap, int index, String sourcePath, boolean png) {
		
		if (deck.getIndex() != 0)
			return;
		
		String str1, str2;
		
		str1 = deck.getDeckPrefix(false);
		
		if (data.getFrontField(index) != null) {
			if (data.getFrontField(index).startsWith("_")) {
				str2 = str1 + data.getFrontField(index);
				utils.deleteFile(str2);
			}
			data.setFrontField(index, null);
			data.setFrontSlot(index, null);
		}
		
		if (bitmap != null || sourcePath != null ) {
		
			if (!utils.fileExists(str1) && !utils.makeDirectories(str1))
				utils.crashWithMessage("Media directory could not be created.");
	
			// Example: card id 37 in slot 0 as JPEG gives _0037_1p.jpg. With sourcePath set, the
			// name is "_" plus the source file name instead.
			String str3 = String.format(Locale.US, "_%04d_%dp.%s", data.getCardId(), index + 1, png ? "png" : "jpg");
	
			if (sourcePath != null)
				str3 = "_" + utils.lastPathSegment(sourcePath);
			str2 = str1 + str3;
			
			// On a collision a counter from 1 replaces the card id, as in _0001_1p.jpg; for copied
			// files the counter is added after the base name. Counting continues until a free name
			// is found.
			if (utils.fileExists(str2)) {
				
				int a = 1;
				while (true) {
					str3 = String.format(Locale.US, "_%04d_%dp.%s", a, index + 1, png ? "png" : "jpg");
					
					if (sourcePath != null) {
						String fileName = utils.lastPathSegment(sourcePath);
						str3 = String.format(Locale.US, "_%s_%d.%s", utils.stripExtension(fileName), a, utils.fileExtension(fileName));
					}
					
					str2 = str1 + str3;
					
					if (!utils.fileExists(str2))
						break;
					
					a++;
				}
			}

			if (sourcePath == null) {
				
				try {
					FileOutputStream out = new FileOutputStream(str2);
					
					boolean written;
					if (png)
						written = bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
					else
						written = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
				
					out.close();
					// A failed compress or write deletes the partial file and stores null in the
					// slot.
					if (!written)
						str3 = null;
				} catch (Exception e) {
					str3 = null;
				}
				if (str3 == null)
					utils.deleteFile(str2);
			}
			else
				utils.copyFile(sourcePath, str2);

			data.setFrontField(index, str3);
		}

		if (!appState.cloudSyncEnabled)
			data.setLocked(true);
	}
	
	/**
	 * The order matters. <sp> becomes a full-width space. When isKeepMarkup is set, every "<" is
	 * escaped first, so none of the tag conversions below match.
	 */
	public static String convertCustomCodesToHtml(String str, Deck deck) {
		
		String str1;
		
		String str2;
		
		if (str == null)
			utils.crashWithMessage("nil sent to convertCustomCodesToHtml");
		str1 = str.replace("<sp>", "　");
		
		if (deck.getOptions().isKeepMarkup())
			str1 = str1.replace("<", "&lt;");
		
		// Newlines become <br>, except between the first "<table" and the first "</table>" after
		// it, where they are kept. If the closer is missing or comes first, every newline is
		// converted.
		if (str1.indexOf("<table") == -1)
			// If no table in string, just do simple replace
			str1 = str1.replace("\n", "<br>");
		else {
			// Only convert new lines outside <table></table>
			int x1 = str1.indexOf("<table");
			int x2 = str1.indexOf("</table>");
			
			if (x2 == -1 || x2 < x1)
				str1 = str1.replace("\n", "<br>");
			else {
				str2 = str1.substring(0, x1);
				String str5 = str1.substring(x1, x2);
				String str6 = str1.substring(x2, str1.length());
				str1 = str2.replace("\n", "<br>") + str5 + str6.replace("\n", "<br>");
			}
		}

		// Convert <color> tags to spans
		while (true) {
			
			// Each pass converts the first color pair found, so repeated tags are handled one per
			// pass. Example: <color red>x</color> becomes <span style='color: red;'>x</span>.
			String[] parts = Card.splitByBegEndTag(str1, "color");
			
			if (parts.length == 1)
				break;
			
			String replace = "<span style='color: " + parts[1] + ";'>";
			replace += parts[2];
			replace += "</span>";
			str1 = parts[0] + replace + parts[3];
		}
		// Each quoted src value is rewritten to a file: URL in the deck prefix directory using
		// only its last path segment, and the replace covers every identical quoted occurrence.
		// For mp4 or m4v sources, controls and width="-1" are added to every <video tag unless the
		// text already contains them somewhere.
		ArrayList fileNames = extractMediaUrls(str1);

		if (fileNames != null) {
			
			for (int a = 0; a < fileNames.size(); a++) {
				str2 = (String)fileNames.get(a);
				str1 = str1.replace("\"" + str2 + "\"", "\"file:" + deck.getDeckPrefix(false) + utils.lastPathSegment(str2) + "\"");
				
				if (str2.endsWith("mp4") || str2.endsWith("m4v")) {
					if (str1.contains("<video ")) {
						
						if (!str1.contains("controls"))
							str1 = str1.replace("<video ", "<video controls ");

						if (!str1.contains("width="))
							str1 = str1.replace("<video ", "<video width=\"-1\" ");
					}
				}
			}
		}

		// [media_dir] becomes a file: URL of the deck prefix without its trailing slash.
		if (str1.contains("[media_dir]")) {
			str2 = deck.getDeckPrefix(true);
			str1 = str1.replace("[media_dir]", "file:" + (str2.endsWith("/") ? str2.substring(0, str2.length() - 1) : str2));
		}

		// Convert nested lists <list> tag to HTML table
		
		if (!str1.contains("<list>") || str1.contains("<table>"))
			return str1;
		
		ArrayList lines;
		ArrayList finalLines;
		// linebreak2 is an internal cell separator: it is inserted between cells in each line and
		// then split on, so card text containing it would be split there too.
		String linebreak1 = "<br>", linebreak2 = "zxuw";
		boolean forceLinebreak2 = false;
		boolean noComma = false;
		boolean compact = false;
		
		lines = new ArrayList();
		lines.addAll(Arrays.asList(str1.split("<br>")));
		
		finalLines = new ArrayList();
		StringBuilder table = null;
		boolean inList = false;
		int layers = 0;
		
		// With an explicit </list> anywhere, lists end at that line; otherwise a list ends at the
		// first empty line.
		noComma = str1.contains("</list>");
		
		// A double space anywhere switches every list line to splitting cells on double spaces
		// instead of at the first word.
		if (str1.contains("  "))
			forceLinebreak2 = true;

		// This first pass only decides compact mode. Indent comes from a leading run of one to
		// five dots followed by a space; a dot followed by two spaces is not an indent.
		for (String line: (ArrayList<String>)lines) {
			int indent = 0;
			
			if (line.startsWith(".") && !line.startsWith(".  ")) {
				if (line.startsWith(". "))
					indent = 1;
				else if (line.startsWith(".. "))
					indent = 2;
				else if (line.startsWith("... "))
					indent = 3;
				else if (line.startsWith(".... "))
					indent = 4;
				else if (line.startsWith("..... "))
					indent = 5;
			}
			
			// If any indented first word is longer than four characters, compact mode keeps each
			// line whole after an &nbsp; prefix cell, instead of splitting off the first word.
			if (indent != 0 && line.indexOf(" ", indent + 1) - (indent + 1) > 4) { // First word longer than four characters
				compact = true;

				break;
			}
		}

		for (String line: (ArrayList<String>)lines) {
			
			// The <list> line only opens the table and is not output itself.
			if (!inList && line.equals("<list>")) {
				// Start a new table
				table = new StringBuilder();
				table.append("<table style=\"\">");
				inList = true;
			}
			
			else if (!inList)
				finalLines.add(line);
			
			else if ((line.length() == 0 && !noComma) || (noComma && line.equals("</list>"))) {

				while (layers > 0) {
					table.append("</table></td></tr>");
					layers--;
				}
				table.append("</table>");
				finalLines.add(table.toString());
				inList = false;
			}
			else {
				
				int indent = 0;
				
				if (line.startsWith(".") && !line.startsWith(".  ")) {
					if (line.startsWith(". "))
						indent = 1;
					else if (line.startsWith(".. "))
						indent = 2;
					else if (line.startsWith("... "))
						indent = 3;
					else if (line.startsWith(".... "))
						indent = 4;
					else if (line.startsWith("..... "))
						indent = 5;
				}
				
				// Removes the dots and their space, so ".. item" becomes "item" at depth 2.
				if (indent != 0)
					line = line.substring(indent + 1);
				
				// Each level deeper opens a row with an empty cell and a cell holding a nested
				// table, and each level shallower closes one. After both loops, layers equals
				// indent.
				while (layers < indent)
				{
					table.append("<tr><td></td>");
					table.append("<td>");
					table.append("<table>");
					layers++;
				}

				while (layers > indent)
				{
					table.append("</table></td></tr>");
					layers--;
				}

				if (!forceLinebreak2)
				{
					// Compact mode puts one &nbsp; per layer in the first cell and the whole line
					// in the second.
					if (compact)  {
						
						String prefix = "";
						for (int a = 0; a < layers; a++) {
							prefix += ("&nbsp;");
						}
						line = String.format(Locale.US, "%s%s%s", prefix, linebreak2, line);
					}
					else {
						
						// Otherwise the first word becomes the first cell and the rest the second,
						// so "- apple pie" gives "-", shown as a bullet, and "apple pie".
						int b = line.indexOf(" ");
						if (b != -1)
							line = String.format(Locale.US, "%s%s%s", line.substring(0, b), linebreak2, line.substring(b + 1));
					}
				}
				table.append("<tr>");
				String[] cells = line.split(forceLinebreak2 ? "  " : linebreak2, -1);

				for (int a = 0; a < cells.length; a++)
				{
					// Cells get 10 px right padding, or 15 in double-space mode, except the last
					// cell of each row and all cells of top-level rows in compact mode.
					int altPadding = (compact && layers == 0) || a == cells.length - 1 ? 0 : (forceLinebreak2 ? 15 : 10);
					// Empty cells become &nbsp;, and a leading "-" cell becomes a bullet.
					String value = cells[a].length() == 0 ? "&nbsp;" : (cells[a].length() == 0 ? "nbsp;" : (a == 0 && cells[a].equals("-") ? "•" : cells[a]));
					table.append(String.format(Locale.US, "<td align=\"left\" valign=\"top\" style=\"padding: 0 %dpx 0 0;\">%s</td>", altPadding ,value));
				}
				table.append("</tr>");
			}
		}

		// A list still open at the end of the text is closed as if its terminator had been found.
		if (inList)
		{
			while (layers > 0)
			{
				table.append("</table></td></tr>");
				layers--;
			}
			table.append("</table>");
			finalLines.add(table.toString());
		}

		// Lines outside lists and each finished table are joined with <br>.
		str1 = utils.joinList(finalLines, linebreak1);
		if (noComma)
		{
			// With explicit </list> tags, drop the line break after each table
			str1 = str1.replace("</table><br>", "</table>");
		}
		return str1;
	}
	

	/**
	 * Applies a partial refresh: each non-null argument replaces its part and drops only the
	 * caches built from it. New text drops field text, sort keys, queue positions and the
	 * next-card cache, and new second text drops history. A non-empty blob is translated in place
	 * with transformBlob and stored, and the category lists are dropped.
	 */
	public void update(String text, String str, byte[] blob) {

		if (text != null) {
			data.setDbText1(text);
			
			for (int a = 0; a < 9; a++) {
				setCachedField(a, null);
				cachedSortFields[a] = null;
				// setQueuePosition ignores columns 5..8, so only columns 0..4 are reset.
				setQueuePosition(a, -1);
			}
			nextCardText = null;
		}
		
		if (str != null) {
			data.setDbText2(str);
			history = null;
		}
		
		if (blob != null && blob.length != 0) {
			
			transformBlob(blob, false);
			
			data.setDbBlob1(blob);
			
			for (int b = 0; b < 4; b++)
				cachedLists[b] = null;
		}
	}

	/**
	 * Orders new cards, meaning status 0 with a nonzero review flag, first, then cards with more
	 * reps first. The level comes from the current deck's stat direction, so a current deck must
	 * be set before sorting.
	 */
	private static class PriorityComparator implements Comparator {
		
		public int compareCards(Card card1, Card card2) {

			Deck deck = appState.getCurrentDeck();
			int level = deck.getOptions().getStatDirection();

			boolean aNew = card1.getStatusAt(level) == 0 && card1.getReviewFlag(level) != 0;
			boolean bNew = card2.getStatusAt(level) == 0 && card2.getReviewFlag(level) != 0;

			if (aNew && !bNew)
				return -1;
			else if (!aNew && bNew)
				return 1;

			if (card1.getRepsAt(level) > card2.getRepsAt(level))
				return -1;
			else if (card1.getRepsAt(level) < card2.getRepsAt(level))
				return 1;
			else
				return 0;
		}

		@Override
		public int compare(Object object1, Object object2) {
			return compareCards((Card)object1, (Card)object2);
		}
	}
	
	private static class NewFirstComparator implements Comparator {
		
		public int compareCards(Card card1, Card card2) {

			Deck deck = appState.getCurrentDeck();
			int level = deck.getOptions().getStatDirection();

			boolean aNew = card1.getStatusAt(level) == 0 && card1.getReviewFlag(level) != 0;
			boolean bNew = card2.getStatusAt(level) == 0 && card2.getReviewFlag(level) != 0;

			if (aNew && !bNew)
				return -1;
			else if (!aNew && bNew)
				return 1;

			return 0;
		}

		@Override
		public int compare(Object object1, Object object2) {
			return compareCards((Card)object1, (Card)object2);
		}
	}
	
	/**
	 * Compares by cached sort position, then by case-insensitive field text with null read as "".
	 * A sortIndex outside 0..4 makes all cards equal, so the order is left as it was.
	 */
	private static class LabelComparator implements Comparator {
		
		public int compareCards(Card cardA, Card cardB) {
			
			int col = sortIndex;
			if (col < 0 || col >= 5)
				return 0;

			int val1 = cardA.getSortPosition(col);
			int val2 = cardB.getSortPosition(col);
			
			if (val1 < val2) {
				return -1;
			}
			else if (val1 > val2) {
				return 1;
			}
			
			String str1 = cardA.getFieldText(col);
			
			if (str1 == null)
				str1 = "";
			
			String str2 = cardB.getFieldText(col);
			
			if (str2 == null)
				str2 = "";

			return str1.compareToIgnoreCase(str2);
		}

		@Override
		public int compare(Object object1, Object object2) {
			return compareCards((Card)object1, (Card)object2);
		}
	}
	
	/**
	 * Orders fewer reps first, then status 0 before other statuses, then higher ease first. The
	 * level comes from the current deck's stat direction.
	 */
	private static class StageComparator implements Comparator {
		
		public int compareCards(Card cardA, Card cardB) {

			Deck deck = appState.getCurrentDeck();
			int level = deck.getOptions().getStatDirection();

			if (cardA.getRepsAt(level) < cardB.getRepsAt(level))
				return -1;
			else if (cardA.getRepsAt(level) > cardB.getRepsAt(level))
				return 1;

			int result = 0;
			if (cardA.getStatusAt(level) == 0 && cardB.getStatusAt(level) != 0)
				return -1;
			else if (cardA.getStatusAt(level) != 0 && cardB.getStatusAt(level) == 0)
				return 1;
			
			if (cardA.getEaseAt(level) > cardB.getEaseAt(level))
				result = -1;
			else if (cardA.getEaseAt(level) < cardB.getEaseAt(level))
				result = 1;

			return result;
		}

		@Override
		public int compare(Object object1, Object object2) {
			return compareCards((Card)object1, (Card)object2);
		}
	}
	
	/**
	 * New cards first, then earlier due time, read with getDueTime at the current deck's stat
	 * direction.
	 */
	private static class DueComparator implements Comparator {
		
		public int compareCards(Card card1, Card card2) {
			
			Deck deck = appState.getCurrentDeck();
			int level = deck.getOptions().getStatDirection();
			
			boolean aNew = card1.getStatusAt(level) == 0 && card1.getReviewFlag(level) != 0;
			boolean bNew = card2.getStatusAt(level) == 0 && card2.getReviewFlag(level) != 0;
			
			if (aNew && !bNew)
				return -1;
			else if (!aNew && bNew)
				return 1;
			
			if (card1.getDueTime(level) < card2.getDueTime(level))
				return -1;
			else if (card1.getDueTime(level) > card2.getDueTime(level))
				return 1;
			else
				return 0;
		}

		@Override
		public int compare(Object obj1, Object obj2) {
			return compareCards((Card)obj1, (Card)obj2);
		}
	}

	// Converts card categories between local and cloud IDs
	private void transformBlob(byte[] blob, boolean toDeploy) {
		
		// With toDeploy true, as toMap uses it, setByte writes 0 at 79 before any id is
		// translated.
		if (toDeploy)
			BlobUtils.getInstance().setByte(blob, 79, 0);
		
		// The four category slots are translated with findCardByGroup and getCloudId when toDeploy
		// is true, or with findCardById and getId otherwise. A slot holding 0 is skipped, and an
		// id with no matching category is left unchanged.
		for (int a = 0; a < 4; a++) {
			
			int catID = BlobUtils.getInstance().getInt(blob, a);
			
			if (catID == 0)
				continue;
			
			Category category;
			
			if (toDeploy)
				category = deck.findCardByGroup(catID, a);
			else
				category = deck.findCardById(catID, a);
			
			if (category != null)
				BlobUtils.getInstance().setInt(blob, a, toDeploy ? category.getCloudId() : category.getId());
		}
		
		int b = BlobUtils.getInstance().getFlags(blob, 77);
		
		// Only when flag 3 of the flags at 77 is set are list values translated the same way.
		// Their per-level counts come from getInt slots 44 to 47, and the values are read
		// consecutively from list position 24, starting with level 0.
		if (BlobUtils.getInstance().hasFlag(b, 3)) {
			
			int index = 24;
			
			for (int m = 0; m < 4; m++) {
				
				int count = BlobUtils.getInstance().getInt(blob, 44 + m);
				
				for (int n = 0; n < count; n++) {
					
					int catID = BlobUtils.getInstance().getListValue(blob, index);
					
					Category category;
					
					if (toDeploy)
						category = deck.findCardByGroup(catID, m);
					else
						category = deck.findCardById(catID, m);
					
					if (category != null)
						BlobUtils.getInstance().setListValue(blob, index, toDeploy ? category.getCloudId() : category.getId());
					
					index++;
				}
			}
		}
	}

	
	
	// Static Functions
	public static Card newEmpty(Deck deck) {
		// Every text is null and every number 0, so addTags does nothing and the card starts with
		// no categories, rank 0 and no flags.
		return new Card(deck, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, 0, false, 0, 0, 0, 0, 0, 0.0, 0.0, 0, 0, 0, 0, 0, 0, 0, 0.0, 0.0, 0, 0, 0, 0, 0, 0, 0, 0.0, 0.0, 0, 0, 0, 0, 0, 0, 0, 0.0, 0.0, 0, 0);
	}
	
	/**
	 * interval is in hours. Compact form: 0 gives "-", under 24 gives for example "5h", otherwise
	 * rounded days with no unit, so 35 gives "1" and 36 gives "2". Full form goes through
	 * translate: 5 gives 5 hours, 24 gives 1 day, 50 gives 2 days 2 hours, and 0 gives 0 hours.
	 */
	public static String formatInterval(int interval, boolean omitTimeParts) {
		
		if (omitTimeParts) {
			if (interval == 0)
				return "-";
			else if (interval < 24)
				return interval + "h";
			else
				return String.format(Locale.US, "%d", (int)(( (float)interval / 24.0 + .5 )) );
		}
		else {
			
			int days, hours;
			
			days = interval / 24;
			hours = interval % 24;
			
			if (days == 0)
				return String.format(utils.translate("%d hours"), hours);
			
			else if (hours == 0)
				return (days == 1 ?  utils.translate("1 day") : String.format(utils.translate("%d days"), days));
			
			else
				return String.format(Locale.US, "%s %s", (days == 1 ? utils.translate("1 day") : String.format(utils.translate("%d days"), days)), (hours == 1 ? utils.translate("1 hour") : String.format(utils.translate("%d hours"), hours)));
		}
	}

	/**
	 * For a root deck, it first adds one placeholder per getCardCount2, numbered 1..n with
	 * positions 0..n-1. Each stored record is then attached to the placeholder with its card
	 * number, and records numbered above the list size are dropped. Other decks just append cards
	 * in load order, each position equal to its list index. Field text is then loaded when a
	 * content database is open.
	 */
	public static void loadCards(Deck deck, ArrayList cards) {
		
		// Add any Dummy cards
		if (deck.isRootDeck) {
			for (int a = 0; a < deck.getCardCount2(); a++) {
				Card card = new Card(deck, a + 1);
				card.setPosition(a);
				cards.add(card);
			}
		}
		
		// Fetch real cards and replace Dummies
		ArrayList cards2 = Card2.loadForDeck(deck.getDeckId(), deck.isAutoPlay());
		
		for (int b = 0; b < cards2.size(); b++) {
			
			Card card = new Card(deck, (Card2)cards2.get(b));
			
			if (!deck.isRootDeck) {
				card.setPosition(cards.size());
				cards.add(card);
			}
			else {
				if (card.getCardNumber() == 0)
					utils.crashWithMessage("FIXTO: can this happen?");
				
				// setData calls crashWithMessage if that placeholder already has a record, so two
				// records with the same number stop the load there.
				if (card.getCardNumber() <= cards.size())
					((Card)cards.get(card.getCardNumber() - 1)).setData(card.getData());
			}
		}
		
		if (appState.getContentDatabase() != null)
			loadFieldText(deck);
	}
	
	public static void loadFieldText(Deck deck) {
		
		Cursor cursor;
		// Reads each stored card of the deck ordered by CardID; column 4 holds the blob and column
		// 2 the field text.
		cursor = AppSettings.getInstance().getContentDatabase().rawQuery("select * from Card where DeckID = " + deck.getDeckId() + " order by CardID", null);
		
		while (cursor.moveToNext()) {
			
			byte[] blob = cursor.getBlob(4);
			
			// Bytes 80 to 83 are read as a little-endian 32-bit id and matched against getCardId
			// of each visible card, searching the list linearly for each row. A card not in the
			// visible list gets no text.
			int cardID = (blob[80] & 0xff) + ((blob[81] & 0xff) << 8) + ((blob[82] & 0xff) << 16) + ((blob[83] & 0xff) << 24);
			
			String fieldText = cursor.getString(2);

			for (Card card: (ArrayList<Card>)deck.getVisibleCards()) {
				if (card.getCardId() == cardID) {
					card.setCardText(fieldText);
					break;
				}
			}
		}
		cursor.close();
	}
	
	
	/**
	 * When any "<img " is present only image tags are scanned, otherwise video tags. Each tag's
	 * src value is collected in order, and the result is null rather than empty when nothing is
	 * found.
	 */
	public static ArrayList extractMediaUrls(String str) {

		if (str == null)
			return null;
		
		ArrayList result = null;

		boolean isImg, isVideo;

		isImg = str.contains("<img ");
		isVideo = str.contains("<video ");

		if (!isImg && !isVideo)
			return null;

		while (true) {
			String[] parts = splitByTag(str, isImg ? "img" : "video");

			if (parts.length == 1)
				break;

			String part = parts[1];
			int x1 = part.indexOf("src=\"");

			if (x1 != -1) {
				x1 += 5;
				int x2 = part.indexOf("\"", x1);
				if (x2 != -1) {

					if (result == null)
						result = new ArrayList();

					String fileName = part.substring(x1, x2);
					result.add(fileName);
				}
			}

			str = parts[2];
		}
		
		return result;
	}

	
	public static void setSortIndex(Deck deck, int index) {
		Card.sortIndex = index;
	}

	public static void deleteCards(int id) {
		Card2.deleteByDeck(id);
	}
    
	/**
	 * Deletes the record first, then clears five image and five video slots, which deletes their
	 * generated files. The file steps do nothing unless the deck's getIndex() is 0.
	 */
	public void clearMedia() {
		
		data.delete();
		
		for (int x = 0; x < 5; x++) {
			saveImage(null, x);
			setVideoFile(null, x);
		}
	}
	
	/**
	 * Saves the record, then builds the sync map: DeckID is the cloud deck id, CardID comes from
	 * getDueDay and ClientModifiedDate from getDueTime. The text group is added only when text
	 * changed, with empty SideText for a root deck. The numbers group is added only when numbers
	 * changed, as the packed blob translated with transformBlob and encoded in Base64.
	 */
	public HashMap toMap() {

		data.save();
		
		HashMap map = new HashMap();
		
		map.put("DeckID", deck.getCloudDeckId());
		map.put("CardID", data.getDueDay());
		map.put("ClientModifiedDate", data.getDueTime());
		
		if (data.isTextChanged()) {
			map.put("HasGroup1", true);
			if (deck.isRootDeck)
				map.put("SideText", "");
			else
				map.put("SideText", data.packFields());
			map.put("MediaNotes", data.packMeta());
		}
		
		if (data.isNumbersChanged()) {
			map.put("HasGroup2", true);
			byte[] blob = data.packBlob();
			transformBlob(blob, true);
			map.put("NumericBlob", blobCodec.helper.toBase64(blob));
		}

		return map;
	}
	
	/**
	 * Whole days from the start of today until getRatio(level), truncated and never negative.
	 * Example: due 36 hours after midnight gives 1.
	 */
	public int daysUntilDue(int level) {
		
		double now = utils.startOfTodaySeconds();
		
		int days = (int)((data.getRatio(level) - now) / (60 * 60 * 24));
		
		return days < 0 ? 0 : days;
	}
	
	public void setHistory(ArrayList list) {
		history = list;
	}

	public ArrayList getHistory() {
		return history;
	}
	
	/**
	 * Fills a placeholder's record, and the card number becomes the placeholder's index. A second
	 * call is rejected through crashWithMessage.
	 */
	public void initData() {
		
		if (data != null)
			utils.crashWithMessage("CardData already alloc'd");
		
		data = new Card2(0, false);
		data.setDueDay(index);
	}
	
	/**
	 * Drops the text caches but keeps queue positions.
	 */
	public void resetEntries() {
		for (int a = 0; a < 9; a++) {
			if (cachedFields[a] != null)
				setCachedField(a, null);
			cachedSortFields[a] = null;
		}
	}
	
	/**
	 * Changing a field drops that column's caches and sort position, clears the deck's cached
	 * cards for columns 0..4 and sets deck.fresh. It also drops the next-card text when the deck's
	 * 1-based filter index names this column. With cloud sync off the record is locked.
	 */
	public void updateField(String str, int index) {
		
		data.setField(index, str);

		setCachedField(index, null);
		cachedSortFields[index] = null;
		
		if (index < 5) {
			deck.clearCardsAtIndex(index);
		}
		deck.fresh = true;
		
		if (deck.getOptions().getFilterIndex() == index + 1)
			nextCardText = null;

		setQueuePosition(index, -1);
		
		if (!appState.cloudSyncEnabled)
			data.setLocked(true);
	}
	
	/**
	 * getEntries runs first so the cache is built from the record before appending. If the level
	 * had no categories, cachedLists stays null there and is created here, and a category already
	 * present is ignored.
	 */
	public void addEntry(int level, Category category) {
		
		if (!getEntries(level).contains(category)) {
			
			if (cachedLists[level] == null)
				cachedLists[level] = new ArrayList();
			
			cachedLists[level].add(category);
			
			data.addCategory(level, category.getId());
			
			deck.resetState();
		}
	}
	
	public void removeEntry(int level, Category category) {
		
		// contains is only true for a non-empty list, which getEntries has cached, so
		// cachedLists[level] is not null below.
		if (getEntries(level).contains(category)) {
			
			int x = cachedLists[level].indexOf(category);
			if (x != -1)
				cachedLists[level].remove(x);
			
			data.removeCategory(level, category.getId());
			
			deck.resetState();
		}
	}
	
	public void clearEntries(int level) {
		
		// The size check also guarantees that getEntries built cachedLists[level] before clear is
		// called.
		if (getEntries(level).size() == 0)
			return;
		
		cachedLists[level].clear();
		
		data.clearCategory(level);
		
		deck.resetState();
	}
	
	public Category getFirstEntry(int level) {
		if (getEntries(level).size() == 0)
			return null;
		else
			return (Category)getEntries(level).get(0);
	}
	
	/**
	 * Maps the first character, with diacritics removed and uppercased, to its index in the label
	 * string: A..Z give 0..25 and Greek capitals give 26..49. A hyphen or any unlisted character
	 * gives 50, and an empty field gives 51; getSectionLabel shows these as "#" and "-". Example:
	 * "zebra" gives 25.
	 */
	public int computeSortPosition(int index) {
		
		String text = getFieldText(index);
		int pos;
		
		if (text == null || text.length() == 0)
			pos = 51; // Empty field
		else {

			// Compute sorting label
			text = utils.removeDiacritics(text.substring(0, 1)).toUpperCase();

			if (text.equals("-"))
				pos = 50; // Hyphen
			else {
				final String sortString = "ABCDEFGHIJKLMNOPQRSTUVWXYZΑΒΓΔΕΖΗΘΙΚΛΜΝΞΟΠΡΣΤΥΦΧΨΩ#-";
				pos = sortString.indexOf(text); // Start at zero
				if (pos == -1)
					pos = 50;
			}
		}
		
		// The result is cached only for columns 0..4.
		setQueuePosition(index, pos);
		return pos;
	}

	public void setCachedField(int index, String str) {
		
		cachedFields[index] = str;
	}

	// Getters and Setters

	public boolean hasData() {
		return data != null;
	}

	/**
	 * Columns outside 0..4 report 0, because getQueuePosition returns 0 there, so they never
	 * compute a position.
	 */
	public int getSortPosition(int index) {
		
		int pos = getQueuePosition(index);
		if (pos == -1)
			pos = computeSortPosition(index);
		return pos;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Label for the column's sort position: one character from the same string used by
	 * computeSortPosition.
	 */
	public String getSectionLabel(int column) {
		final String sortString = "ABCDEFGHIJKLMNOPQRSTUVWXYZΑΒΓΔΕΖΗΘΙΚΛΜΝΞΟΠΡΣΤΥΦΧΨΩ#-";
		return BlobUtils.text().substringLength(sortString, getSortPosition(column), 1);
	}

	public int getQueuePosition(int index) {
		
		if (index < 0 || index >= 5)
			return 0;
		else
			return (queuePositions[index] - 1);
	}

	public void setQueuePosition(int index, int val) {
		
		if (index < 0 || index >= 5)
			return;
		else
			queuePositions[index] = (short)(val + 1);
	}

	public Deck getDeck() {
		return deck;
	}

	public Card2 getData() {
		return data;
	}

	/**
	 * Only a card without a record can take one; a second call is rejected through
	 * crashWithMessage.
	 */
	public void setData(Card2 data) {
		if (this.data != null)
			utils.crashWithMessage("CardData already alloc'd");
		this.data = data;
	}

	public boolean getHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public int getLapseCount() {
		return data.getDueTime();
	}

	public int getScheduleHint() {
		return scheduleHint;
	}

	public void setScheduleHint(int scheduleHint) {
		this.scheduleHint = scheduleHint;
	}

	public int getDueOffset() {
		return dueOffset;
	}

	public void setDueOffset(int dueOffset) {
		this.dueOffset = dueOffset;
	}

	public boolean getFresh() {
		return fresh;
	}

	public void setFresh(boolean fresh) {
		this.fresh = fresh;
	}

	public boolean getReviewable() {
		return reviewable;
	}

	public void setReviewable(boolean reviewable) {
		this.reviewable = reviewable;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean getBundled() {
		return bundled;
	}

	public void setBundled(boolean bundled) {
		this.bundled = bundled;
	}

	public boolean getReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	/**
	 * Finds which field a layout cell shows. In altGoalMode on a quiz deck, index 5 is used when
	 * the card has no front field, or has a back field and a nonzero review count; otherwise index
	 * 4 is used. getCellType returns a 1-based column, or 0 for an empty cell, which yields null.
	 * mode true picks the stripped text over the raw field.
	 */
	public String getDueDescription(int row, int column, Deck deck, boolean mode) {

		int index;
		boolean hasFront = false, hasBack = false;

		final TemplateSet layout = TemplateSet.selectFor(deck.getKind(), deck);
		index = TemplateSet.mapIndex(deck.getKind());

		if (appState.altGoalMode && deck.getOptions().isQuiz()) {
			hasFront = getRenderedFieldAt(0) != null;
			hasBack = getRenderedFieldAt(1) != null;
			int intervalC = getReviewCount(deck.getOptions().thresholdFor(deck));
			if (!hasFront || (hasBack && intervalC != 0))
				index = 5;
			else
				index = 4;
		}

		int col = layout.getCellType(index, column, row, 1);
		if (col == 0)
			return null;

		return mode ? getFieldText(col - 1) : getRenderedFieldAt(col - 1);
	}

	public int[] getCounts() {
		return counts;
	}

	public void setScheduleCountAt(int value, int index) {
		data.setScale(index, value);
	}

	public void setReviewCountAt(int value, int index) {
		data.setInterval(index, value);
	}

	public boolean hasNumericBlob() {
		if (data == null) return false;
		return data.isNumbersChanged();
	}

	/**
	 * Root decks have no media names.
	 */
	public String getMediaName(int index) {
		
		if (deck.isRootDeck) {
			return null;
		}
		else {
			return data.getBackField(index);
		}
	}

	/**
	 * Builds the path of back media index in the deck prefix directory. With cloud sync off, with
	 * tryBundle set, or when exists is true, the path is returned only if the file exists. With
	 * cloud sync on, no tryBundle and exists false, it is returned unchecked.
	 */
	public String getMediaUri(int index, boolean exists) {
		
		String fileName, path, str;
		
		fileName = getMediaName(index);
		
		if (fileName == null)
			return null;
    	
		if (fileName.startsWith("|") && fileName.length() > 30)
			fileName = fileName.substring(1, 27); // Strip the "|" padding of old media file names
		else
			fileName = utils.lastPathSegment(fileName);

		path = deck.getDeckPrefix(true) + fileName;

		boolean tryBundle = (appState.cloudSyncEnabled && deck.getTimeLimit() >= 5000);

		if ( !appState.cloudSyncEnabled || tryBundle ? false : !exists )
			str = path;
		else if ( !utils.fileExists(path) )
			str = null;
		else
			str = path;

		// A missing file falls back to the relative BundleMedia asset path when cloud sync is off.
		// With tryBundle set, it falls back to a copy of that asset in the deck's media folder;
		// otherwise the result is null.
		if (str == null) {
			if (!appState.cloudSyncEnabled) {
				str = "BundleMedia" + "/" + fileName;
			}
			else if (tryBundle) {

				str = deck.getDeckPrefix(false);

				if (!utils.fileExists(str))
					utils.makeDirectories(str);

				path = str + fileName;

				// Copy the bundled file into the deck's media folder
				utils.copyFileOrAsset("BundleMedia" + "/" + fileName, path, true );
				str = path;
			}
		}
		return str;
	}

	/**
	 * Like getMediaUri but for front media and without fallbacks: atCloudUrl false returns the
	 * path unchecked, and true returns null when the file is missing.
	 */
	public String getMediaPath(int index, boolean atCloudUrl) {
		
		String fileName = getMediaFile(index);
    	
		if (fileName == null)
			return null;
    	
		if (fileName.startsWith("|") && fileName.length() > 30)
			fileName = fileName.substring(1, 27); // Strip the "|" padding of old media file names
		else
			fileName = utils.lastPathSegment(fileName);
    	
		String str = deck.getDeckPrefix(true) + fileName;

		if ( !atCloudUrl )
			return str;

		if ( !utils.fileExists(str) )
			return null;

		return str;
	}

	/**
	 * Loads front media index through a chain of fallbacks. It first reads the file, decrypted for
	 * autoplay decks unless encryptResponses is set, then tries an asset of the same name when
	 * applyToAllDecks is set. Next, when tryBundle holds, it loads a copy of the bundled file.
	 * Last comes a placeholder icon from raw resources, one for video links and another for other
	 * media.
	 */
	public Bitmap loadBitmap(int index, int width, int height) {
		
		String fileName, str;
		
		fileName = getMediaFile(index);

		if (fileName == null)
			return null;
		
		Bitmap bitmap;
		
		if (fileName.startsWith("|") && fileName.length() > 30)
			fileName = fileName.substring(1, 27); // Strip the "|" padding of old media file names
		else
    		fileName = utils.lastPathSegment(fileName);

		str = deck.getDeckPrefix(true) + fileName;

		if (deck.isAutoPlay() && !appState.encryptResponses)
			bitmap = utils.loadDecryptedBitmap(str);
		else
			bitmap = utils.loadFileBitmap(str, width, height);

		if (bitmap == null) {
			
			if (appState.applyToAllDecks)
				bitmap = utils.loadAssetBitmap(fileName, width, height);
			
			// tryBundle holds with cloud sync and a time limit of at least 5000, or with
			// encryptResponses and a limit from 901 to 909.
			boolean tryBundle = ((appState.cloudSyncEnabled && deck.getTimeLimit() >= 5000) || (appState.encryptResponses && deck.getTimeLimit() >= 901 && deck.getTimeLimit() <= 909) ? true : false);
			if (tryBundle) {

				// Copy the bundled file into the deck's media folder
				str = deck.getDeckPrefix(false);
				if (!utils.fileExists(str))
					utils.makeDirectories(str);

        		str = str + fileName;

				utils.copyFileOrAsset("BundleMedia" + "/" + fileName, str, true );
        		bitmap = utils.loadFileBitmap(str, width, height);
        	}
		}
		
		if (bitmap == null) {
			
			BitmapFactory.Options opt = new BitmapFactory.Options();
	        opt.inPurgeable = true;
	        opt.inInputShareable = true;

			InputStream in = appState.getApplication().getResources().openRawResource(utils.isVideoLink(fileName) ? R.drawable.general_video_icon : R.drawable.general_sound_missing);
			bitmap = BitmapFactory.decodeStream(in);
			try {
				in.close();
			} catch (IOException e) {
			}
		}

		return bitmap;
	}
	public int getCardOrdinal() {
		return data.getCardId();
	}

	/**
	 * Root decks render the field instead. Otherwise markup is stripped once and cached. When
	 * stripping changes nothing or empties the field, the raw text is returned, so a field of only
	 * tags such as <b></b> comes back as is.
	 */
	public String getFieldText(int column) {
		
		if (deck.isRootDeck)
			return getRenderedFieldAt(column);
		
		String str = data.getField(column);
		
		if (str == null)
			return null;
		
		else {
			
			if (cachedFields[column] == null) {
				String str2 = stripMarkup(str, this);
				if (str2.length() == 0 || str2.equals(str))
					setCachedField(column, "");
				else
					setCachedField(column, str2);
			}
			
			if (cachedFields[column].length() == 0)
				return str;
			else
				return cachedFields[column];
		}
	}

	/**
	 * The deck's filter index is 1-based, with 0 meaning off. The rendered field in that column
	 * has its tone numbers converted once and is then cached.
	 */
	public String getNextCardText() {
		
		if (deck.getOptions().getFilterIndex() == 0)
			return null;
		
		if (nextCardText == null) {
			nextCardText = PinyinHelper.convertToneNumbers(getRenderedFieldAt(deck.getOptions().getFilterIndex() - 1));
		}
		return nextCardText;
	}

	/**
	 * Sort and search key: the field text with diacritics removed, also lowercased on SDK 23 and
	 * below. It is cached with the same "" convention as getFieldText.
	 */
	public String getTextAt(int index) {
		
		if (deck.isRootDeck)
			return getRenderedFieldAt(index);
		
		String str = getFieldText(index);

		if (str == null)
			return null;
		else {
			
			if (cachedSortFields[index] == null) {

				String str2 = utils.removeDiacritics(str);

				if (Build.VERSION.SDK_INT <= 23)
					str2 = str2.toLowerCase();

				if (str2.length() == 0 || str2.equals(str))
					cachedSortFields[index] = "";
				else
					cachedSortFields[index] = str2;
			}

			if (cachedSortFields[index].length() == 0)
				return str;
			else
				return cachedSortFields[index];
		}
	}

	/**
	 * Root deck fields come from PinyinHelper.getColumnText; fields of other decks are the raw
	 * stored field.
	 */
	public String getRenderedFieldAt(int index) {
		
		if (deck.isRootDeck)
			return PinyinHelper.getColumnText(deck, this, index);
		
		return data.getField(index);
	}

	public Card2.MediaRef getRawBlob(int index) {
		
		return data.getFrontSlot(index);
	}

	/**
	 * Reports the record's dirty state, or false without a record.
	 */
	public boolean isDataInitialized() {
		
		if (data == null)
			return false;
		else 
			return data.isDirty();
	}

	public boolean getLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public double getDueTime(int level) {

		return data.getRatio(level);
	}

	/**
	 * Resolves the record's category ids for the level with findCardByGroup, once, and returns the
	 * cached list itself. Ids without a category are left out, and the last such id found is also
	 * removed from the record. A level with no ids returns the shared empty list without building
	 * a cache.
	 */
	public ArrayList getEntries(int level) {

		int delCatID = 0;
		Category category;

		if (emptyList == null)
			emptyList = new ArrayList();
		
		if (data.getCategory(level).size() == 0)
			return emptyList;
		
		if (cachedLists[level] == null) {
			
			cachedLists[level] = new ArrayList();
			
			for (int categoryID: (ArrayList<Integer>)data.getCategory(level)) {
				
				category = deck.findCardByGroup(categoryID, level);
				
				if (category != null)
					cachedLists[level].add(category);
				
				else {
					delCatID = categoryID;
				}
			}

			if (delCatID != 0)
				data.removeCategory(level, delCatID);
		}
		
		return cachedLists[level];
	}

	/**
	 * A null category asks whether the card has no category at this level.
	 */
	public boolean hasEntry(int level, Category category) {
		if (category == null)
			return (getEntries(level).size() == 0 ? true : false);
		else
			return getEntries(level).contains(category);
	}

	/**
	 * One category gives its name; several give the names in the deck's order for that level,
	 * joined with "; ".
	 */
	public String getEntriesText(int level) {

		ArrayList list = getEntries(level);

		if (list.size() == 0)
			return "";

		if (list.size() == 1)
			return ((Category)list.get(0)).getName();

		list = new ArrayList();

		for (Category value2: (ArrayList<Category>)deck.getCardsOfLevel(level)) {
			if (hasEntry(level, value2))
				list.add(value2.getName());
		}

		return utils.joinList(list, "; ");
	}

	public boolean hasTags(int level) {
		if (data == null)
			return false;
		else
			return getEntries(level).size() != 0;
	}

	public boolean hasMultiple(int level) {
		return (getEntries(level).size() > 1);
	}

	/**
	 * With no categories the card counts only when no filter has started. With filenew true, every
	 * non-expanded category of the level must be on this card, which also holds when there are
	 * none. Otherwise one non-expanded category on the card is enough.
	 */
	public boolean isReadyAt(int index, boolean startedFilter, boolean filenew) {

		if (getEntries(index).size() == 0)
			return !startedFilter;

		if (filenew) {
			for (Category value: (ArrayList<Category>)deck.getCardsOfLevel(index)) {
				if (!value.isExpanded()) {
					if (!hasEntry(index, value))
						return false;
				}
			}
			return true;
		}
		else {
			for (Category value2: (ArrayList<Category>)getEntries(index)) {
				if (!value2.isExpanded())
					return true;
			}
			return false;
		}
	}

	public boolean isSuspended() {
		
		if (data == null)
			return false;
		else 
			return data.isSuspended();
	}

	public void setSuspended(boolean suspended) {

		if (data == null)
			return;

		data.setSuspended(suspended);
	}

	/**
	 * Marks the text changed so toMap sends it, and asks the deck to rebuild.
	 */
	public void markDirty() {
		data.setTextChanged(true);
		deck.markNeedsRebuild();
	}

	public int getPassCount() {
		return passCount;
	}

	public void setPassCount(int passCount) {
		this.passCount = passCount;
	}

	public boolean[] getFlags() {
		return flags;
	}

	public String getFrontText() {
		return data.getMediaNotes();
	}

	public void setFrontText(String text) {
		data.setMediaNotes(text);

	}

	public String getBackText() {
		return data.getMediaLink();
	}

	public void setBackText(String text) {
		data.setMediaLink(text);
	}

	public void setEaseAt(double value, int level) {
		data.setRatio(level, value);
	}

	public void clearFlags() {
		data.setTextChanged(false);
		data.setNumbersChanged(false);
	}

	public void setFlagAt(boolean flag, int level) {
		data.setFlagged(level, flag);
	}

	public boolean isFlaggedAt(int level) {
		return data.isFlagged(level);
	}

	/**
	 * Refreshes the deck counters unless the deck is suspended, then clamps the rating: below -2
	 * becomes 0 and above 13 becomes 13, so -5 gives 0 and -2 stays. An unchanged value skips
	 * invalidateBlob.
	 */
	public void setRating(int rating, int index) {
		
		if (!deck.isSuspended())
			deck.fillCountersFromBlobs();
		
		if (rating < -2)
			rating = 0; 
		if (rating > 13)
			rating = 13;
		
		if (data.getSortOrder(index) == rating)
			return;
		
		data.setSortOrder(index, rating);
		deck.invalidateBlob(index);
	}

	/**
	 * Stores the rating without clamping or invalidating the deck's blob.
	 */
	public void setRatingRaw(int rating, int index) {

		data.setSortOrder(index, rating);
	}


	public void reset() {
		
		data.insert();
	}

	public void resetCount() {
		data.setDueDay(0);
	}

	/**
	 * Sets the due-day value to level and marks both text and numbers changed, so the next toMap
	 * sends both groups.
	 */
	public void resetState(int level) {
		
		data.setDueDay(level);
		data.setTextChanged(true);
		data.setNumbersChanged(true);
	}

	/**
	 * Copies stats, change flags and five image and five audio references from the store.
	 */
	public void loadStats(SpellStore values) {
		
		data.setDueDay(values.width);
		data.setDueTime(values.height);
		
		data.setTextChanged(values.loop);
		data.setNumbersChanged(values.autoFormat);
		
		for (int a = 0; a < 5; a++) {
			setFrontMedia(values.getImageRef(a), a);
			setBackMediaAt(values.getAudioRef(a), a);
		}
	}

	/**
	 * A rank 2 card keeps at least 1 in its limit, so 0 becomes 1.
	 */
	public void setStageAt(int stage, int level) {
		
		data.setLimit(level, stage);
				
		if (data.getRank(level) == 2 && data.getLimit(level) < 1)
			data.setLimit(level, 1);
	}

	/**
	 * Out-of-range ranks become 0, and an unchanged rank returns early. Entering rank 2 raises the
	 * limit to the current deck's first interval after correct, or 20 without a current deck. It
	 * also stamps factor and ratio with the current time in seconds if factor is still 0. Example:
	 * going from rank 0 to 2 with limit 3 and that option at 20 gives limit 20.
	 */
	public void setRankAt(int rank, int level) {

		if (rank < 0 || rank > 2)
			rank = 0;

		if (data.getRank(level) == rank)
			return;

		int oldRank = data.getRank(level);
		data.setRank(level, rank);

		if (data.getRank(level) == 2) {

			int limit;

			if (appState.getCurrentDeck() != null && appState.getCurrentDeck().getOptions() != null)
				limit = appState.getCurrentDeck().getOptions().getFirstIntervalAfterCorrect();
			else
				limit = 20;

			if (data.getLimit(level) < limit)
				data.setLimit(level, limit);

			if (data.getFactor(level) == 0.0) {
				data.setFactor(level, System.currentTimeMillis() / 1000.0);
				data.setRatio(level, data.getFactor(level));
			}
		}

		// Leaving rank 2 clears the review state
		if (oldRank == 2 && (rank == 0 || rank == 1)) {
			data.setInterval(level, 0);
			data.setLevel(level, 0);
			data.setStep(level, 0);
			data.setSortOrder(level, 0);
			data.setLimit(level, 0);
			data.setFactor(level, 0.0);
			data.setRatio(level, 0.0);
		}
	}

	public void setCorrectAt(int correct, int level) {
		data.setStep(level, correct);
	}

	public void setLastReviewAt(double value, int level) {
		data.setFactor(level, value);
	}

	public void setLapseCount(int lapse, int level) {
		data.setLevel(level, lapse);
	}

	/**
	 * Stage 0 means no categories at the level. Any other value is checked against the record's
	 * raw category ids, not the resolved list.
	 */
	public boolean hasStageAt(int stage, int level) {

		if (stage == 0)
			return (getEntries(level).size() == 0 ? true : false);
		else
			return data.getCategory(level).contains(stage);
	}

	public int getRepCount() {
		return repCount;
	}

	public void setRepCount(int repCount) {
		this.repCount = repCount;
	}

	public double[] getValues() {
		return values;
	}
	
	public boolean hasSideText() {
		if (data == null) return false;
		return data.isTextChanged();
	}

	/**
	 * Replaces the first stored text without clearing caches, unlike update.
	 */
	public void setCardText(String str) {

		data.setDbText1(str);
	}
	
	// A dictionary deck's placeholder card (no data loaded yet) has nothing to save.
	public void refreshData() {
		if (data != null) data.save();
	}
	
	public int getReviewCount(int level) {
		
		return data.getScale(level);
	}
	
	public int getCorrectAt(int level) {
		
		return data.getStep(level);
	}
	
	
	public boolean getFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}
	
	public int getCardNumber() {
		// A dictionary deck's placeholder (no data yet) is numbered by its index, as initData numbers it.
		if (data == null) return index;
		return data.getDueDay();
	}
	
	public boolean getBuried() {
		return buried;
	}

	public void setBuried(boolean buried) {
		this.buried = buried;
	}
	
	
	public String getMediaFile(int index) {
		
		if (deck.isRootDeck)
			return null;
		else
			return data.getFrontField(index);
	}

	/**
	 * Saves the record straight away, unlike the other media setters.
	 */
	public void setImageFile(String fileName, int index) {

		data.setFrontField(index, fileName);
		data.save();
	}

	public Card2.MediaRef getFieldData(int index) {

		return data.getBackSlot(index);
	}

	public void setFrontMedia(Card2.MediaRef mediaRef, int index) {

		data.setFrontSlot(index, mediaRef);
	}

	/**
	 * Works like saveMedia for the back slot, again only for decks whose getIndex() is 0. A
	 * generated old file is deleted, and the source file is copied under a new name and then
	 * deleted. Example: card id 37 in slot 1 gives _0037_2s.mp4, or _0001_2s.mp4 and upward on a
	 * collision.
	 */
	public void setVideoFile(String outputFile, int index) {

		if (deck.getIndex() != 0)
			return;

		String str1, str2;

		str1 = deck.getDeckPrefix(false);

		if (data.getBackField(index) != null) {

			if (data.getBackField(index).startsWith("_")) {
				str2 = str1 + data.getBackField(index);
				utils.deleteFile(str2);
			}
			data.setBackField(index, null);
			data.setBackSlot(index, null);
		}

		if (outputFile != null) {

			if (!utils.fileExists(str1) && !utils.makeDirectories(str1))
				utils.crashWithMessage("Media directory could not be created.");

			String str3 = String.format(Locale.US, "_%04d_%ds.mp4", data.getCardId(), index + 1);

			str2 = str1 + str3;

			if (utils.fileExists(str2)) {

				int b = 1;
				while (true) {
					str3 = String.format(Locale.US, "_%04d_%ds.mp4", b, index + 1);

					str2 = str1 + str3;

					if (!utils.fileExists(str2))
						break;

					b++;
				}
			}

			utils.copyFile(outputFile, str2);
			utils.deleteFile(outputFile);

			data.setBackField(index, str3);
		}

		if (!appState.cloudSyncEnabled)
			data.setLocked(true);
	}

	public void setFieldFile(String fieldFile, int slot) {
		data.setBackField(slot, fieldFile);
	}

	public void setBackMediaAt(Card2.MediaRef mediaRef, int index) {

		data.setBackSlot(index, mediaRef);
	}

	/**
	 * Also sets the global isVibrateOn flag.
	 */
	public void setFieldTag(String fieldTag, int level) {
		data.setExtraField(level, fieldTag);
		appState.isVibrateOn = true;
	}

	/**
	 * Inverse of the constructor's split: rank plus 3 when flagged, so rank 1 flagged gives 4.
	 */
	public int getDisplayStage(int level) {

		int value = data.getRank(level);

		if (data.isFlagged(level))
			value += 3;

		return value;
	}

	public int getStageAt(int level) {
		
		if (data == null)
			return 0;
		else 
			return data.getRank(level);
	}

	/**
	 * Integer percent of correct answers over the review flag count, or 0 when that count is 0.
	 * Example: 7 of 9 gives 77.
	 */
	public int getSuccessPercent(int level) {
		
		if (getReviewFlag(level) == 0)
			return 0;
		
		return getCorrectAt(level) * 100 / getReviewFlag(level);
	}

	public int getStatusAt(int level) {
		return data.getLevel(level);
	}

	public int getRepsAt(int level) {
		return data.getLimit(level);
	}

	/**
	 * Refreshes the deck's counters first unless the deck is suspended.
	 */
	public int getFieldLevel(int level) {
		
		if (!deck.isSuspended())
			deck.fillCountersFromBlobs();
		
		return data.getSortOrder(level);
	}

	public int getReviewFlag(int index) {
		return data.getInterval(index);
	}

	public double getEaseAt(int level) {

		if (data == null)
			return 0;
		else 
			return data.getFactor(level);
	}

	/**
	 * loadFieldText matches stored rows against this value.
	 */
	public int getCardId() {
		return data.getTimer();
	}

	public void setDisplayText(String str) {

		if (data == null)
			return;
		
		data.setTitle(str);
	}

	public String getMediaText() {
		return data == null ? null : data.getTitle();
	}

	/**
	 * Extra fields hold the four additional media links set by the constructor.
	 */
	public String getRawFieldAt(int index) {
		
		if (data == null)
			return null;
		else
			return data.getExtraField(index);
	}
}
