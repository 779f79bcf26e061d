/*
 * Link rules that tie a card's answer text to cards in a deck are stored, parsed and evaluated
 * here. A rule string holds rules separated by '|'. Each rule is a comma list of type, 1-based
 * text slot, deck id, 1-based card field and an optional whole-word flag. parseRules and
 * serializeRules convert between that form and MatchRule objects. buildSourceMap must run first:
 * it reads each <textN> section of the answer HTML, finds matches for every rule of the page deck,
 * and wraps matched characters in 'link:slot/position' anchors. findMatches later takes such an
 * anchor target, reads the SourceMap that buildSourceMap returned, and lists the matches covering
 * that position, with labels to tell them apart.
 */
package app.search;

import app.deck.Card;
import app.deck.Deck;
import app.deck.TemplateSet;
import app.dictionary.DictEntry;
import app.dictionary.PinyinHelper;
import app.settings.AppContext;
import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Each instance is one rule. The matching state built from the rules is kept in SourceMap,
 * SourceInfo, MatchGroup and Match objects returned to the caller, not in static fields.
 */
public class MatchRule
{
    // constants
    private static final byte TEXT_START = 1;

    private static final AppContext appContext = AppContext.getInstance();
    /**
     * Characters that end a word: space, newline, ASCII symbols and full-width CJK punctuation.
     * Whole-word checks need the characters on both sides of a hit to be in this string, with text
     * edges counting as a space. Types 3 and 4 split the text on it.
     */
    private static String punctuation = " !@#$%^&*()-_=+[{]}\\|;:'\",<.>/?，。！？；：（）［］【】\n";

    // primary variables
    private int type;
    private boolean wholeWord;
    /**
     * 0-based index of the <textN> section, where N = pageIndex + 1. SourceMap has 9 slots, so it
     * must be 0 to 8.
     */
    private int pageIndex;
    /**
     * Deck reference read by getPage. Positive values are looked up by ord, negative ones by tag
     * using the absolute value. 0 means no deck of its own, so the page deck is searched.
     */
    private int pageId;
    /**
     * 0-based field index passed to Card.getRenderedFieldAt. The stored text form is 1-based.
     */
    private int textIndex;

    // secondary variables
    private Deck page;

    // CONSTRUCTOR
    public MatchRule(int type, int pageIndex, int pageId, int textIndex, boolean wholeWord)
    {
        // Indices arrive 0-based here. The 1-based shift of the text form is done in parseRule and
        // encode.
        this.type = type;
        this.pageIndex = pageIndex;
        this.pageId = pageId;
        this.textIndex = textIndex;
        this.wholeWord = wholeWord;
    }

    // PARSE RULES
    public static ArrayList parseRules(String s)
    {
        // Null or empty input yields an empty list rather than null, so callers can iterate the
        // result without a check.
        ArrayList rules = new ArrayList();
        if (s == null || s.length() == 0)
            return rules;

        // The -1 limit keeps empty tokens, such as the middle of 'a||b'. parseRule rejects those
        // because they have fewer than four fields, so they are dropped silently.
        String[] tokens = s.split("\\|", -1);
        for (String token : tokens)
        {
            MatchRule r = parseRule(token);
            if (r != null)
                rules.add(r);
        }
        return rules;
    }

    // SERIALIZE RULES
    public static String serializeRules(ArrayList rules, boolean encodeDeckIds)
    {
        ArrayList output = new ArrayList();
        if (rules != null)
        {
            for (Object aRule : rules)
            {
                // Every element must be a MatchRule; anything else raises ClassCastException.
                MatchRule r = (MatchRule)aRule;
                output.add(r.encode(encodeDeckIds));
            }
        }

        return appContext.helper.joinList(output, "|");
    }

    // PARSE RULE
    private static MatchRule parseRule(String s)
    {
        if (s == null)
            return null;

        // Fields beyond the fifth are ignored, and fewer than four make the rule unreadable, so it
        // is skipped. Example: '2,1,0,3' gives type 2, pageIndex 0, pageId 0, textIndex 2,
        // wholeWord false.
        String[] tokens = s.split(",", -1);
        if (tokens.length < 4)
            return null;

        // rule without whole word flag
        if (tokens.length == 4)
        {
            // Slot and field numbers are 1-based in the text form, hence the - 1 here and the + 1
            // in encode.
            return new MatchRule(
                appContext.helper.parseIntSafe(tokens[0]),
                appContext.helper.parseIntSafe(tokens[1]) - 1,
                appContext.helper.parseIntSafe(tokens[2]),
                appContext.helper.parseIntSafe(tokens[3]) - 1,
                false);
        }

        // The fifth field goes through parseBoolean. encode writes it as '1' and omits it when
        // false.
        return new MatchRule(
            appContext.helper.parseIntSafe(tokens[0]),
            appContext.helper.parseIntSafe(tokens[1]) - 1,
            appContext.helper.parseIntSafe(tokens[2]),
            appContext.helper.parseIntSafe(tokens[3]) - 1,
            appContext.helper.parseBoolean(tokens[4]));
    }

    // ENCODE
    private String encode(boolean encodeDeckIds)
    {
        int dId = pageId;
        // With encodeDeckIds, the page's getCloudDeckId() is written in place of pageId, or 0 when
        // no page is found. When read back, 0 means no page.
        if (encodeDeckIds)
        {
            Deck deck = getPage();
            if (deck == null)
                dId = 0;
            else
                dId = deck.getCloudDeckId();
        }

        // The whole-word flag is written only when set, so such rules stay in the four-field form
        // that parseRule also accepts. Example: type 3, pageIndex 0, pageId 7, textIndex 1 with
        // whole word gives '3,1,7,2,1'.
        if (!wholeWord)
            return String.format(Locale.US,"%d,%d,%d,%d", type, pageIndex + 1, dId, textIndex + 1);
        else
            return String.format(Locale.US,"%d,%d,%d,%d,1", type, pageIndex + 1, dId, textIndex + 1);
    }

    // FIND MATCHES
    public static ArrayList findMatches(String matchMetaTag, Deck onDeck, SourceMap sourceMap)
    {
        ArrayList matches = new ArrayList();

        // The tag is read at fixed offsets that fit the href target built in buildSourceMap,
        // 'link:' + slot + '/' + position. Character 5 is the slot, so only one-digit slots 0 to 8
        // fit, and everything from character 7 on is the HTML position. Example: 'link:1/245'
        // gives slot 1 and position 245.
        int textIndex = appContext.helper.parseIntSafe(matchMetaTag.substring(5, 6));
        int textPos = appContext.helper.parseIntSafe(matchMetaTag.substring(7));
        SourceInfo sourceInfo = sourceMap.get(textIndex);
        // An unallocated slot, or a section that was not found or had no text, gives an empty
        // list.
        if (sourceInfo == null || !sourceInfo.found)
            return matches;

        for (MatchGroup matchGroup : (ArrayList<MatchGroup>) sourceInfo.groups)
        {
            // Matches whose every hit came from the current card are skipped. Step 2 of
            // buildSourceMap uses the same test when styling, so only text that received a link
            // can be resolved here.
            for (Match match : (ArrayList<Match>) matchGroup.matches)
            {
                // find all entries that match the cursor select text position
                if (match.count == match.currentCardCount)
                    continue;
                for (MatchRange mr : (ArrayList<MatchRange>) match.ranges)
                {
                    // htmlStart and htmlEnd index the original answer HTML, the same space as the
                    // position in the link target. htmlEnd is exclusive.
                    if (textPos >= mr.htmlStart && textPos < mr.htmlEnd)
                        matches.add(match);
                }
            }
        }

        // describe matches that need to be told apart
        if (matches.size() > 1)
        {
            // After sorting by rule order, then text position, then longer text first, the first
            // match sets the reference spelling, page and field that the others are compared with.
            Match.sort(matches);
            Match prevMatch = (Match)matches.get(0);
            MatchRule mr = prevMatch.rule;
            String spelling = prevMatch.text;
            // A rule without a page of its own searches onDeck, so it is compared as being on
            // onDeck.
            Deck page = (mr.getPage() == null) ? onDeck : mr.getPage();
            int position = mr.getTextIndex();
            // spelling, page and position only ever change to null or -1 and then stay there. Each
            // match is therefore labelled from what the matches before it had in common, and
            // earlier matches keep labels given before a later difference showed up.
            for (Object match1 : matches)
            {
                Match match = (Match)match1;
                mr = match.rule;
                Deck rulePage = (mr.getPage() == null) ? onDeck : mr.getPage();
                String desc = null;
                if (!match.text.equals(spelling))
                    spelling = null;
                if (rulePage != page)
                    page = null;
                // A different field counts only while all matches so far share one page. Example:
                // two matches of 'ni' from fields 0 and 1 of one page: the first gets 'ni', and
                // the second sets position to -1 and gets 'Text 2'.
                if (mr.getTextIndex() != position && rulePage == page)
                    position = -1;
                if (position == -1)
                    desc = appContext.helper.translate(String.format(Locale.US, "Text %d",  mr.getTextIndex() + 1));
                // With differing spellings, the text is shown, followed by the field label in
                // parentheses once fields differ. With one spelling, the text alone is shown while
                // fields agree; otherwise the field label alone is kept.
                if (spelling == null)
                {
                    if (page == null && position == -1)
                        desc = String.format(Locale.US, "%s (%s)", match.text, desc);
                    else if (page != null && position == -1)
                        desc = String.format(Locale.US, "%s (%s)", match.text, desc);
                    else
                        desc = match.text;
                }
                else if ((page != null || position != -1) && !(page != null && position == -1))
                    desc = match.text;
                match.description = desc;
            }
        }
        return matches;
    }

    public static String getPunctuation()
    {
        return punctuation;
    }

    // IS NUMBER MATCH
    public static boolean isNumberMatch(Match m)
    {
        // Scans getCellType for t from 1 to 5, with li set to 2 when the deck's head index is 1
        // and to 1 otherwise. Returns true at the first cell type equal to the rule's 1-based
        // field number, textIndex + 1.
        Card card = m.card;
        TemplateSet templateSet = TemplateSet.selectFor(card.getDeck().getKind(), card.getDeck());
        int kind = TemplateSet.mapIndex(card.getDeck().getKind());
        int li = (card.getDeck().getOptions().getHeadIndex() == 1) ? 2 : 1;
        for (int t = 1; t <= 5; t++)
        {
            if (templateSet.getCellType(kind, li, 2, t) != m.rule.getTextIndex() + 1)
                continue;

            return true;
        }
        return false;
    }

    // BUILD SOURCE MAP
    public static SourceMap buildSourceMap(Deck pageDeck, Card currentCard, String cardAnswerHtml)
    {
        // STEP 1 - BUILD LIST OF SOURCES AND STYLE OUTPUT HTML
        Deck currentDeck = pageDeck;
        // html starts as the untouched answer HTML and is rewritten section by section in step 2.
        // All positions stored in SourceInfo and MatchRange index cardAnswerHtml itself, not this
        // copy.
        SourceMap sourceMap = new SourceMap();
        sourceMap.html = cardAnswerHtml;
        boolean hasMatches = false;
        // Rules are handled in list order. Several rules may name the same slot; they then share
        // one parsed SourceInfo, and each gets its own MatchGroup.
        ArrayList matchRules = pageDeck.getOptions().getLinks();
        for (Object matchRule1 : matchRules)
        {
            MatchRule rule = (MatchRule)matchRule1;

            // get source info
            SourceInfo sourceInfo = sourceMap.get(rule.getPageIndex());
            // A slot is parsed only the first time a rule names it. Later rules reuse the result,
            // including a not-found result.
            if (sourceInfo == null)
            {
                // build new sourceInfo
                sourceInfo = sourceMap.allocate(rule.getPageIndex());

                // get source from html
                String sourceOpenTag = String.format(Locale.US,"<text%d>", rule.getPageIndex() + 1);
                String sourceCloseTag = String.format(Locale.US,"</text%d>", rule.getPageIndex() + 1);
                // Only the first <textN> and the first </textN> are used. A missing tag, or a
                // close tag that does not come after the open tag's end, marks the section as not
                // found.
                int sourceBeg = cardAnswerHtml.indexOf(sourceOpenTag);
                int sourceEnd = cardAnswerHtml.indexOf(sourceCloseTag);
                if (sourceBeg != -1)
                    sourceBeg += sourceOpenTag.length();

                boolean sourceFound = true;
                if (sourceBeg == -1 || sourceEnd == -1 || sourceEnd <= sourceBeg)
                    sourceFound = false;
                sourceInfo.found = sourceFound;
                if (sourceFound)
                {
                    // build array for metadata byte flags
                    sourceInfo.flags = new byte[sourceEnd - sourceBeg + 1];

                    // parse source
                    int j = sourceBeg;
                    boolean inHtmlTag = false;
                    int textFlagCount = 0;
                    while (j < sourceEnd)
                    {
                        String ch = cardAnswerHtml.substring(j, j + 1);
                        boolean lineBreakTag = false;

                        // check for html tags
                        if (!inHtmlTag && ch.equals("<"))
                        {
                            // A '<' counts as a tag start only when followed by a letter or '/'.
                            // Otherwise, as in 'a < b', it stays text.
                            char cc = cardAnswerHtml.substring(j + 1, j + 2).toLowerCase().charAt(0);
                            if ((cc >= 'a' && cc <= 'z') || cc == '/')
                            {
                                inHtmlTag = true;
                                // The '<' of <br>, <br/> and <td> is kept as a text character, so
                                // the extracted text holds one character where a line or cell
                                // break was. The rest of those tags is not kept.
                                if (cardAnswerHtml.substring(j, j + 4).equals("<br>") ||
                                    cardAnswerHtml.substring(j, j + 5).equals("<br/>") ||
                                    cardAnswerHtml.substring(j, j + 4).equals("<td>"))
                                {
                                    lineBreakTag = true;
                                }
                            }
                        }

                        // ignore formatting characters
                        byte flags = 0;
                        // Everything outside tags gets TEXT_START, including the raw characters of
                        // entities such as &nbsp;. Tag characters get 0, including the closing
                        // '>', because the tag is closed only after flagging.
                        if ((!inHtmlTag) || lineBreakTag)
                        {
                            // text input (doesn't have to be fully just text...)
                            flags |= TEXT_START;
                            textFlagCount++;
                        }
                        sourceInfo.flags[j - sourceBeg] = flags;

                        // check for end of a html tag
                        if (inHtmlTag && ch.equals(">"))
                            inHtmlTag = false;

                        // advance
                        j++;
                    }

                    // update output (keep track of char lookup mapping)
                    StringBuilder sb = new StringBuilder();
                    // textFlagCount equals the number of TEXT_START flags, so positions has
                    // exactly one entry per extracted character. Example: '<b>hi</b>!' gives text
                    // 'hi!', and positions holds the cardAnswerHtml indexes of h, i and !.
                    sourceInfo.positions = new int[textFlagCount];
                    for (j = sourceBeg; j < sourceEnd; j++)
                    {
                        if (sourceInfo.flags[j - sourceBeg] != TEXT_START)
                            continue;

                        sb.append(cardAnswerHtml, j, j + 1);
                        sourceInfo.positions[sb.length() - 1] = j;
                    }

                    // if this is dictionary - get match query
                    if (pageDeck.isRootDeck && rule.getType() == 5)
                    {
                        // Collects the raw contents of each '<et ...>' tag in the section, the
                        // text between '<et ' and '>', as candidate words for type 5. Scanning
                        // stops at the first tag that starts or closes past the section end. This
                        // runs only when the rule that first parses the slot is type 5.
                        int p = sourceBeg;
                        for (;;)
                        {
                            p = cardAnswerHtml.indexOf("<et ", p);
                            if (p == -1 || p >= sourceEnd)
                                break;
                            int ep = cardAnswerHtml.indexOf(">", p);
                            if (ep == -1 || ep >= sourceEnd)
                                break;
                            if (sourceInfo.queries == null)
                                sourceInfo.queries = new ArrayList();
                            sourceInfo.queries.add(cardAnswerHtml.substring(p + 4, ep));
                            p = ep + 1;
                        }
                    }

                    // save information
                    sourceInfo.text = sb.toString();
                    sourceInfo.start = sourceBeg;
                    sourceInfo.end = sourceEnd;
                    sourceInfo.groups = new ArrayList();
                    // A section with tags but no text is treated as not found, so no groups or
                    // links are made for it.
                    if (sourceInfo.text.length() == 0)
                        sourceInfo.found = false;
                }
            }
            if (!sourceInfo.found)
                continue;

            // build match group
            MatchGroup matchGroup = new MatchGroup();
            matchGroup.rule = rule;
            matchGroup.matches = new ArrayList();
            // The group is added before any match is found, so a slot can hold groups with empty
            // match lists.
            sourceInfo.groups.add(matchGroup);

            // get match info's page
            if (rule.getPage() != null)
                currentDeck = rule.getPage();

            // check for match
            String query, altQuery;
            // Type 2 searches for each card's field text inside the section text. Type 1 searches
            // for the whole section text inside each card's field.
            if (rule.getType() == 1 || rule.getType() == 2)
            {
                // search main deck
                ArrayList pageCards = currentDeck.getVisibleCards();
                for (Object pageCard1 : pageCards) {
                    Card pageCard = (Card) pageCard1;
                    // Cards with a null or empty field are skipped.
                    query = pageCard.getRenderedFieldAt(rule.getTextIndex());
                    if (query == null || query.length() == 0)
                        continue;

                    // search loop
                    ArrayList lMatch = new ArrayList();
                    boolean hasAnyMatch = false;
                    if (rule.getType() != 1) {
                        // look for the card text inside the source
                        int searchIndex = 0;
                        for (; ; ) {
                            // check for basic match
                            int q = appContext.helper.indexOfIgnoreCase(sourceInfo.text, query, searchIndex);
                            if (q == -1) {
                                if (lMatch.size() == 0)
                                    hasAnyMatch = false;
                                else
                                    hasAnyMatch = true;
                                break;
                            }

                            // apply whole word setting
                            if (!rule.isWholeWord())
                                lMatch.add(q);
                            else {
                                // Example: in 'I like tea', 'tea' at 7 has a space before it and
                                // the text end after it, so it is kept. 'ike' at 3 has 'l' before
                                // it and is dropped.
                                String startChar = (q == 0) ? " " : sourceInfo.text.substring(q - 1, q);
                                String endChar = (q + query.length() == sourceInfo.text.length()) ? " " : sourceInfo.text.substring(q + query.length(), q + query.length() + 1);
                                if (punctuation.indexOf(startChar) != -1 && punctuation.indexOf(endChar) != -1)
                                    lMatch.add(q);
                            }

                            // advance search
                            searchIndex = q + query.length();
                        }
                    } else {
                        // look for the whole source inside the card text
                        if (rule.isWholeWord()) {
                            // With whole word set, each occurrence of the section text in the
                            // field is tried until one has word boundaries on both sides.
                            int searchIndex = 0;
                            for (; ; ) {
                                int q = appContext.helper.indexOfIgnoreCase(query, sourceInfo.text, searchIndex);
                                if (q == -1)
                                    break;

                                // apply whole word setting
                                String startChar = (q == 0) ? " " : query.substring(q - 1, q);
                                String endChar = (q + sourceInfo.text.length() == query.length()) ? " " : query.substring(q + sourceInfo.text.length(), q + sourceInfo.text.length() + 1);
                                if (punctuation.indexOf(startChar) != -1 && punctuation.indexOf(endChar) != -1) {
                                    hasAnyMatch = true;
                                    break;
                                }

                                // advance search
                                searchIndex = q + sourceInfo.text.length();
                            }
                        } else
                            hasAnyMatch = appContext.helper.containsIgnoreCase(query, sourceInfo.text);
                        // Type 1 records a single hit at text position 0. Below, the match text
                        // becomes the whole section text, so its one range covers the entire
                        // section.
                        if (hasAnyMatch)
                            lMatch.add(0);
                    }
                    if (hasAnyMatch) {
                        if (rule.getType() == 1)
                            query = sourceInfo.text;

                        // check for existing match
                        Match match = null;
                        // Matches in a group are keyed by text, ignoring case. Cards whose fields
                        // differ only in case share one Match, and the first card's spelling is
                        // kept.
                        for (Object o : matchGroup.matches) {
                            match = (Match) o;
                            if (match.text.toLowerCase().equals(query.toLowerCase()))
                                break;
                            match = null;
                        }

                        // create match object
                        if (match == null) {
                            match = new Match();
                            match.rule = rule;
                            match.text = query;
                            match.ruleIndex = pageDeck.getOptions().getLinks().indexOf(rule);
                            match.position = (Integer) lMatch.get(0);
                            match.ranges = new ArrayList();

                            // Ranges are built only when the Match is created; a later card with
                            // the same text adds to count but not to ranges. htmlEnd is one past
                            // the HTML index of the last character, so a range that crosses a tag
                            // spans the tag too.
                            for (Object o1 : lMatch) {
                                int q = (Integer) o1;

                                // add match position
                                MatchRange mr = new MatchRange();
                                mr.textStart = q;
                                mr.textEnd = q + match.text.length();
                                mr.htmlStart = sourceInfo.positions[mr.textStart];
                                mr.htmlEnd = sourceInfo.positions[mr.textEnd - 1] + 1;

                                // add
                                match.ranges.add(mr);
                            }
                            matchGroup.matches.add(match);
                        }

                        // add to match count
                        match.count++;


                        // count is the number of matching cards, and currentCardCount is how many
                        // of them are the current card. A match gets a link only when these
                        // differ. card ends up as the last matching card.
                        match.card = pageCard;
                        if (pageCard == currentCard)
                            match.currentCardCount++;
                        hasMatches = true;
                    }
                }

            } else if (rule.getType() == 3 || rule.getType() == 4) {
                // tokenize main source
                String s = sourceInfo.text + " ";
                // A space is appended to the text so the last word is closed by punctuation like
                // the others. It never becomes a range itself, because it is punctuation.
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < s.length(); j++) {
                    query = null;
                    altQuery = null;
                    String ch = s.substring(j, j + 1);
                    boolean isPunct = punctuation.indexOf(ch) != -1;
                    // Type 3 collects non-punctuation characters into sb and emits the word when
                    // punctuation follows. Type 4 emits each non-punctuation character on its own
                    // and leaves sb empty. Example for type 3: 'ni hao' emits 'ni' at j 2 with
                    // start 0, and 'hao' at j 6 with start 3.
                    if (isPunct || rule.getType() == 4) {
                        // check for end of token
                        if (rule.getType() == 3 && isPunct && sb.length() != 0)
                            query = sb.toString();
                        if (rule.getType() == 4 && !isPunct)
                            query = ch;
                    } else {
                        // add to token
                        sb.append(ch);
                    }
                    if (query != null) {
                        // check for match
                        altQuery = query.toLowerCase();
                        Match match = null;
                        // As above, matches are keyed ignoring case, but here every occurrence
                        // adds its own range, to an existing Match too.
                        for (Object o1 : matchGroup.matches) {
                            match = (Match) o1;
                            if (match.text.toLowerCase().equals(altQuery))
                                break;
                            match = null;
                        }

                        // create match object
                        if (match == null) {
                            match = new Match();
                            match.rule = rule;
                            match.text = query;
                            match.ruleIndex = pageDeck.getOptions().getLinks().indexOf(rule);
                            match.position = 0;
                            match.ranges = new ArrayList();
                            matchGroup.matches.add(match);
                        }
                        // add match position
                        MatchRange matchRange = new MatchRange();
                        // For type 3, j is the index of the punctuation that ended the word, so
                        // the word starts its length earlier.
                        if (rule.getType() == 3)
                            matchRange.textStart = j - match.text.length();
                        else
                            matchRange.textStart = j;
                        matchRange.textEnd = matchRange.textStart + match.text.length();
                        matchRange.htmlStart = sourceInfo.positions[matchRange.textStart];
                        matchRange.htmlEnd = sourceInfo.positions[matchRange.textEnd - 1] + 1;
                        // add
                        match.ranges.add(matchRange);

                        // add to match count
                        match.count = 2;
                        // The count of 2 set just above, with currentCardCount left at 0, keeps
                        // these matches from looking like hits only from the current card, so they
                        // always get links.
                        hasMatches = true;

                        // prepare for new token
                        sb.setLength(0);
                    }
                }
            } else if (rule.getType() == 5) {
                // Type 5 runs only for the root deck, a time limit of 1 and the second text slot
                // (pageIndex 1), and only when <et> queries were collected.
                if (sourceInfo.queries != null && pageDeck.isRootDeck && pageDeck.getTimeLimit() == 1 &&
                    rule.getPageIndex() == 1) {
                    // look through deck for titles
                    ArrayList pageCards = currentDeck.getVisibleCards();
                    int cardCount = pageCards.size();
                    for (int j = 0; j < cardCount; j++) {
                        Card pageCard = (Card) pageCards.get(j);
                        // Card indexes are 1-based into PinyinHelper.getCardList(). The word
                        // compared is the optional word when the deck database uses optional words
                        // and the entry has one; otherwise it is the main word.
                        DictEntry entry = (DictEntry) PinyinHelper.getCardList().get(pageCard.getIndex() - 1);
                        if (AppSettings.getInstance().getDeckDatabase().useOptionalWords() && entry.optionalWord != null)
                            altQuery = entry.optionalWord;
                        else
                            altQuery = entry.word;
                        // Comparison with the collected queries is exact and case-sensitive. The
                        // first equal query counts once for the card, and the break below ends the
                        // search.
                        for (Object o1 : sourceInfo.queries) {
                            query = (String) o1;
                            if (!query.equals(altQuery))
                                continue;

                            // check for existing match
                            Match match = null;
                            for (Object o2 : matchGroup.matches) {
                                match = (Match) o2;
                                if (match.text.equals(altQuery))
                                    break;
                                match = null;
                            }

                            // create match object
                            if (match == null) {
                                match = new Match();
                                match.rule = rule;
                                match.text = altQuery;
                                match.ruleIndex = pageDeck.getOptions().getLinks().indexOf(rule);
                                match.position = 0;
                                match.ranges = new ArrayList();
                                // add match position
                                MatchRange matchRange = new MatchRange();
                                // The word is searched only after the first "&nbsp;" in the text.
                                // If it isn't found there, the new match never enters the group.
                                int q = sourceInfo.text.indexOf("&nbsp;");
                                if (q != -1) {
                                    // The searched string is altQuery after convertToneNumbers,
                                    // while match.text keeps altQuery itself.
                                    String simp = PinyinHelper.convertToneNumbers(altQuery);
                                    q = sourceInfo.text.indexOf(simp, q);
                                    if (q != -1) {
                                        matchRange.textStart = q;
                                        matchRange.textEnd = q + simp.length();
                                        matchRange.htmlStart = sourceInfo.positions[matchRange.textStart];
                                        matchRange.htmlEnd = sourceInfo.positions[matchRange.textEnd - 1] + 1;
                                        // add
                                        match.ranges.add(matchRange);
                                        matchGroup.matches.add(match);
                                    }
                                }
                            }
                            // add to match count
                            match.count++;
                            match.card = pageCard;
                            if (pageCard == currentCard)
                                match.currentCardCount++;
                            hasMatches = true;
                            break;
                        }
                    }
                }
            }

            // back to the page deck for the next rule
            currentDeck = pageDeck;
        }

        // STEP 2 - STYLE MATCHES
        if (hasMatches)
        {
            // Step 2 runs only if some rule produced a match. It visits the 9 slots in order and
            // rewrites each found section.
            for (int i = 0; i < 9; i++)
            {
                // look for active sources
                SourceInfo sourceInfo = sourceMap.get(i);
                if (sourceInfo == null || !sourceInfo.found)
                    continue;

                // look for matches and styles
                for (Object aG : sourceInfo.groups)
                {
                    MatchGroup matchGroup = (MatchGroup)aG;

                    // loop for main source pos
                    for (Object aB : matchGroup.matches)
                    {
                        Match match = (Match)aB;
                        // Matches seen only on the current card are not styled, so they get no
                        // link.
                        if (match.count == match.currentCardCount)
                            continue;

                        // loop through symbols for position
                        for (MatchRange matchRange : (ArrayList<MatchRange>) match.ranges)
                        {
                            // Only characters flagged TEXT_START inside a range are marked, so tag
                            // characters within a range stay unmarked and split the link.
                            for (int spos = matchRange.htmlStart; spos < matchRange.htmlEnd; spos++)
                            {
                                // check for begin link style
                                byte tFlags = sourceInfo.flags[spos - sourceInfo.start];
                                if ((tFlags & TEXT_START) == TEXT_START)
                                {
                                    // bit 1 marks linked text, bit 2 the first and bit 3 the last linked character
                                    tFlags = appContext.helper.setByteBit(tFlags, 1);
                                    if (spos == matchRange.htmlStart)
                                        tFlags = appContext.helper.setByteBit(tFlags, 2);
                                    if (spos == matchRange.htmlEnd - 1)
                                        tFlags = appContext.helper.setByteBit(tFlags, 3);
                                    sourceInfo.flags[spos - sourceInfo.start] = tFlags;
                                }
                            }
                        }
                    }
                }

                // add html links
                StringBuilder sb = new StringBuilder();
                // The section is copied from cardAnswerHtml into sb, with each run of marked
                // characters wrapped in an anchor. htmlLinkStart is the first index not yet
                // copied.
                boolean inHtmlLink = false;
                int htmlLinkStart = sourceInfo.start;
                String str;
                for (int j = sourceInfo.start; j < sourceInfo.end; j++)
                {
                    // analyse flags
                    byte tFlags = sourceInfo.flags[j - sourceInfo.start];
                    // At the last character, this reads the extra flag slot, which is 0, so an
                    // open link always closes there.
                    byte tFlagsNext = sourceInfo.flags[j - sourceInfo.start + 1];

                    // check for begin of a html link
                    if (!inHtmlLink && ((tFlags & 2) == 2))
                    {
                        if (j > htmlLinkStart)
                            sb.append(cardAnswerHtml, htmlLinkStart, j);
                        htmlLinkStart = j;
                        inHtmlLink = true;
                    }

                    // check for end of a html link
                    if (inHtmlLink && ((tFlags & 8) == 8 ||
                                        (tFlagsNext & 4) == 4 ||
                                        (tFlagsNext & 2) == 0))
                    {
                        // A link closes at a character flagged 8, before a character flagged 4, or
                        // before one without flag 2. Adjacent ranges and ranges broken by a tag
                        // therefore become separate anchors. The href holds the slot and the
                        // cardAnswerHtml index of the anchor's first character, which findMatches
                        // parses back.
                        str = String.format(Locale.US,"<a href=\"link:%d/%d\">%s</a>",
                            i,
                            htmlLinkStart,
                            cardAnswerHtml.substring(htmlLinkStart, j + 1));
                        sb.append(str);
                        htmlLinkStart = j + 1;
                        inHtmlLink = false;
                    }
                }
                // Text after the last link, or the whole section if there is none, is copied
                // unchanged.
                if (htmlLinkStart < sourceInfo.end)
                    sb.append(cardAnswerHtml, htmlLinkStart, sourceInfo.end);
                str = sb.toString();

                // reserialize html text
                String openTag = String.format(Locale.US,"<text%d>", i + 1);
                String closeTag = String.format(Locale.US,"</text%d>", i + 1);
                // The tags are looked up again in the current html because sections rewritten
                // earlier have shifted all later positions. Only the first pair is replaced.
                int openPos = sourceMap.html.indexOf(openTag);
                int closePos = sourceMap.html.indexOf(closeTag);
                sourceMap.html = String.format(Locale.US,"%s%s%s",
                    sourceMap.html.substring(0, openPos + openTag.length()),
                    str,
                    sourceMap.html.substring(closePos));
            }
        }

        return sourceMap;
    }

    // GETTER METHODS
    public int getType() {
        return type;
    }
    public String getModeName()
    {
        // Type 0 gives an empty name. Any type outside 0 to 3, including 5 and negative values,
        // gets the by-character name.
        if (this.type == 0)
            return "";
        if (this.type == 1)
            return "Full - Partial";
        else if (this.type == 2)
            return "Partial - Full";
        else if (this.type == 3)
            return "Partial - Partial (by word)";
        else
            return "Partial - Partial (by character)";
    }
    public boolean isWholeWord() {
        return wholeWord;
    }

    // SETTERS
    public void setType(int type) {
        this.type = type;
    }
    public void setWholeWord(boolean wholeWord) {
        this.wholeWord = wholeWord;
    }
    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }
    public void setPageId(int pageId)
    {
        // Setting the same id keeps the cached page. A new id clears it so that getPage looks it
        // up again.
        if (this.pageId == pageId)
            return;

        this.pageId = pageId;
        page = null;
    }
    public void setTextIndex(int sourceIndex)
    {
        this.textIndex = sourceIndex;
    }

    // GETTERS
    public int getPageIndex()
    {
        return pageIndex;
    }
    public int getPageId()
    {
        return pageId;
    }
    public Deck getPage()
    {
        // 0 always means no page. The lookup result is cached in page; a null result leaves page
        // null, so the lookup is repeated on the next call.
        if (pageId == 0)
            return null;
        if (page == null) {
            if (pageId > 0)
                page = Deck.findByOrd(appContext.settings.getItems(), pageId, true);
            else
                page = Deck.findByTag(appContext.settings.getItems(), -pageId, true);
        }
        return page;
    }
    public int getTextIndex()
    {
        return textIndex;
    }

    // CLASSES
    public static class SourceInfo
    {
        // VARIABLES
        public boolean found;
        /**
         * Index in cardAnswerHtml just after <textN>.
         */
        public int start;
        /**
         * Index of </textN>, the exclusive end of the section.
         */
        public int end;
        /**
         * One flag byte per section character plus one, indexed by HTML index minus start.
         */
        public byte[] flags;
        /**
         * Section text with tags removed, except one character kept for each line-break or cell
         * tag.
         */
        public String text;
        /**
         * positions[k] is the cardAnswerHtml index of text character k.
         */
        public int[] positions;
        /**
         * One MatchGroup per found rule on this slot, in rule order.
         */
        public ArrayList groups;
        /**
         * Raw <et> tag contents, filled only for type 5 on the root deck; null when there are
         * none.
         */
        public ArrayList queries;
    }
    public static class SourceMap
    {
        // VARIABLES
        public SourceInfo[] sources;
        public String html;

        // CONSTRUCTOR
        public SourceMap()
        {
            // Slots 0 to 8 stand for <text1> to <text9>. Any other index throws from the array.
            sources = new SourceInfo[9];
        }

        // ALLOCATE
        public SourceInfo allocate(int i)
        {
            // A second allocation only shows an alert, then replaces the slot and discards its
            // earlier state.
            if (sources[i] != null)
                appContext.helper.showAlert(null, "SourceInfo alredy allocated", 1, null);
            sources[i] = new SourceInfo();
            return sources[i];
        }

        // GET
        public SourceInfo get(int i)
        {
            // Returns null for a slot never allocated.
            return sources[i];
        }
    }
    public static class MatchRange
    {
        /**
         * Offsets into SourceInfo.text, end exclusive.
         */
        public int textStart;
        public int textEnd;
        /**
         * Offsets into cardAnswerHtml, end exclusive. htmlEnd is one past the HTML index of the
         * last text character.
         */
        public int htmlStart;
        public int htmlEnd;
    }
    public static class Match
    {
        // VARIABLES
        public MatchRule rule;
        /**
         * Spelling from the first hit. It is the key within a group, compared ignoring case except
         * for type 5.
         */
        public String text;
        public int count;
        /**
         * Last matching card. Types 3 and 4 never set it.
         */
        public Card card;
        public int currentCardCount;
        /**
         * Index of the rule in the page deck's link list, the first sort key.
         */
        public int ruleIndex;
        /**
         * Text offset of the first hit for types 1 and 2; 0 for the other types.
         */
        public int position;
        /**
         * Set by findMatches only when more than one match covers the chosen position.
         */
        public String description;
        public ArrayList ranges;
        
        // SORT
        public static void sort(ArrayList matches)
        {
            // Sorts the list in place.
            Collections.sort(matches, new MatchOrder());
        }
    }
    public static class MatchGroup
    {
        public MatchRule rule;
        public ArrayList matches;
    }
    private static class MatchOrder implements Comparator
    {
        // COMPARE MATCHES
        public int compareMatches(Match a, Match b)
        {
            // Orders by rule index, then text position, then longer text first, so among equal
            // rule and position the longest match comes first.
            if (a.ruleIndex < b.ruleIndex)
                return -1;
            if (a.ruleIndex > b.ruleIndex)
                return 1;
            if (a.position < b.position)
                return -1;
            if (a.position > b.position)
                return 1;
            if (a.text.length() > b.text.length())
                return -1;
            if (a.text.length() < b.text.length())
                return 1;
            
            return 0;            
        }

        @Override
        public int compare(Object o, Object t1) {
            return compareMatches((Match)o, (Match)t1);
        }
    }
}
