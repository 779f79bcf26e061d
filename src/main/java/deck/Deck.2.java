package deck;
import android.database.sqlite.SQLiteStatement;
import app.model.CardSortEntry;
import app.model.ItemList;
import app.settings.AppHelper;
import app.settings.AppSettings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class Deck {

    private static SQLiteStatement blobUpdateStatement;
    private static final AppHelper log = AppHelper.getInstance();
    private static final AppSettings settings = AppSettings.getInstance();
    private ArrayList activeItems;
    private ArrayList cardCache;
    private ArrayList categoryPending;
    private int overdueCount;
    private ArrayList allCards;
    public int selectedIndex;
    private boolean dirtyProperties;
    private boolean suspended;
    private boolean locked;
    private ArrayList pendingItems;
    private int dueOffset;
    private boolean counterDirty;
    private Deck parentDeck;
    private int batchLearn;
    private boolean collapsed;
    private int batchNew;
    private boolean archived;
    public boolean isOpen;
    private int minDue;
    public boolean isRootDeck;
    private int answerCount;
    private boolean autoBury;
    private int errorCount;
    private boolean deleted;
    private double progress;
    private ArrayList cardList;
    private ArrayList subDecks;
    private int sortOrder;
    private int cardOrderSeed;
    private int batchSize;
    private int endTime;
    private int sortRank;
    private int cardTotal;
    private ArrayList cardList2;
    private int[] counters = new int[6];
    private ItemList[] cardOrderForDisplay = new ItemList[4];
    private int reviewCount;
    private int learnCount;
    private byte[] blobCardOrder;
    private byte[] blobCardShow;
    private ArrayList childDecks;
    private ArrayList altChildren;
    private boolean dirty2;
    private boolean answered;
    private String name;
    private String description;
    private int deckType;
    private String deckColor;
    private boolean hidden;
    private String tags;
    private int parentId;
    private int counter;
    private int keyCode;
    private int cardCount2;
    private String label;
    private String deckNote;
    private String description2;
    private String description3;
    private String displayName;
    private String comment;
    private int deckType2;
    private int newCount;
    private int lapseCount;
    private boolean modified;
    private int studyPosition;
    private ArrayList cardNames;
    private ArrayList pictureItems;
    private ArrayList extraNames;
    private String frontText;
    private DeckOptions options;
    private boolean loaded;

    // Flattens groups (type 4) into their member decks; "Intro" and "Readme" decks are skipped
    // when either settings flag asks for it, unless buried is set.
    public static ArrayList flattenForReview(ArrayList decks, boolean woreDecks, boolean containsData, boolean directPayload, int depth, boolean buried) {
        // Nothing is de-duplicated, so a deck reached twice is added twice.
        ArrayList result = new ArrayList();
        for (Deck deck : (ArrayList<Deck>) decks) {
            if (deck.getType() != 4) {
                // The name filter applies only when a hide flag is set, buried is false and the
                // name is not null. Group members never go through it.
                if (!AppSettings.getInstance().hideDemoDecks && !AppSettings.getInstance().hideHelpDecks || buried
                        || deck.getName() == null
                        || !deck.getName().equals("Intro") && !deck.getName().equals("Readme")) {
                    if (woreDecks && deck.getType() != 3) {
                        result.add(deck);
                    } else if (directPayload && deck.getType() == 3) {
                        result.add(deck);
                    }
                }
                // Expansion runs even when the deck itself was filtered out above. Depth 1 always
                // expands, depth 2 only with active options, and any other depth never does.
                if (!deck.isSynced() && !deck.isUngrouped()
                        && (depth == 1 || depth == 2 && deck.getOptions().isActive())) {
                    for (Deck child : (ArrayList<Deck>) deck.getMergedList()) {
                        result.add(child);
                    }
                }
                continue;
            }
            // containsData adds the group itself ahead of its members.
            if (containsData) {
                result.add(deck);
            }
            for (Deck child : (ArrayList<Deck>) deck.getNewCards()) {
                if (woreDecks && child.getType() != 3) {
                    result.add(child);
                } else if (directPayload && child.getType() == 3) {
                    result.add(child);
                }
                if (!child.isSynced() && !child.isUngrouped()
                        && (depth == 1 || depth == 2 && child.getOptions().isActive())) {
                    for (Deck item : (ArrayList<Deck>) child.getMergedList()) {
                        result.add(item);
                    }
                }
            }
        }
        return result;
    }

    private ArrayList getChildDecks() {
        return altChildren;
    }

    private ArrayList bytesToIntList(byte[] bytes) {
        ArrayList items = new ArrayList();
        if (bytes != null) {
            for (int pos = 0; pos < bytes.length; pos++) {
                // Bytes are signed, so 0xFF becomes -1, not 255. A null array gives an empty list.
                items.add(Integer.valueOf(bytes[pos]));
            }
        }
        return items;
    }

    // Decks whose related list contains the given deck.
    public static ArrayList findSubDecks(Deck targetDeck) {
        ArrayList matched = new ArrayList();
        ArrayList itemList = Deck.filterCardList(
            settings.getItems(), false, false, true);
        for (Object item : itemList) {
            Deck candidate = (Deck) item;
            // Only synced decks are considered.
            if (candidate.isSynced() && candidate.getRelatedCards().contains(targetDeck)) {
                matched.add(candidate);
            }
        }
        return matched;
    }

    private ArrayList getDeckIds() {
        // Built once from blobCardShow; later blob changes are not seen while the list is cached.
        if (categoryPending == null) {
            categoryPending = bytesToIntList(blobCardShow);
        }
        return categoryPending;
    }

    // Store each card together with its matching deck as a pair.
    private void pairCardsWithDecks(ArrayList cards, ArrayList decks, ArrayList out) {
        if (cards.size() != decks.size()) {
            log.crashWithMessage("Arrays not same size in packageCardAndSubDeckArray");
        }
        // Cleared first so out holds only the new pairs. Card i is paired with deck i.
        out.clear();
        int i = 0;
        while (i < cards.size()) {
            CardSortEntry pair = new CardSortEntry((Card) cards.get(i), (Deck) decks.get(i));
            out.add(pair);
            ++i;
        }
    }

    // Rebuilds the child and sub-deck lists of a combo deck from its member decks.
    private void fillComboDeck() {
        if (deckType != 3 || !hidden) {
            log.crashWithMessage("Why calling combo2FillDeckAndSubArray.");
        }
        getPendingList().clear();
        getOrCreateCards().clear();
        int pos = 0;
        // childDecks gets each deck at most once, with type 3 members expanded unless synced.
        // subDecks gets every member, in member order.
        for (; pos < altChildren.size(); pos++) {
            Deck child = (Deck) altChildren.get(pos);
            if (child.getType() == 3) {
                if (!child.isSynced()) {
                    for (Deck item : (ArrayList<Deck>) child.getNewCards()) {
                        if (!childDecks.contains(item)) {
                            childDecks.add(item);
                        }
                    }
                }
            } else if (!childDecks.contains(child)) {
                childDecks.add(child);
            }
            subDecks.add(child);
        }
    }

    // Find all combo decks containing the given source deck.
    public static ArrayList findCombosContaining(Deck source) {
        // The source must not be type 3. Every listed deck's members are checked, whatever its
        // type.
        if (source.getType() == 3) {
            log.crashWithMessage("Why combo deck being send to comboDecksContainingSourceDeckArray");
        }
        ArrayList results = new ArrayList();
        ArrayList itemList = Deck.filterCardList(
            settings.getItems(), false, false, true);
        int idx = 0;
        for (; idx < itemList.size(); idx++) {
            Deck combo = (Deck) itemList.get(idx);
            if (combo.getNewCards().contains(source)) {
                results.add(combo);
            }
        }
        return results;
    }

    private ArrayList getCardList() {
        // Both lists are filled together, but only cardCache is checked, so allCards must not be
        // reset on its own.
        if (cardCache == null) {
            cardCache = new ArrayList();
            allCards = new ArrayList();
            loadCardsFromBytes(blobCardOrder, cardCache, allCards);
        }
        return cardCache;
    }

    // Loads the cards once; combo decks fall back to their child decks' cards when empty.
    private ArrayList getCards(boolean compare) {
        if (cardList2 == null) {
            cardList2 = new ArrayList();
            if (deckType != 3) {
                Card.loadCards(this, cardList2);
            }
            if (isRootDeck) {
                // cardTotal is recorded only once, the first time a root deck loads with a total
                // of 0, and is saved right away.
                if (cardTotal == 0) {
                    cardTotal = cardList2.size();
                    dirty2 = true;
                    saveIfDirty(false);
                }
            }
        }
        // compare skips the type 3 fallback below.
        if (compare) {
            return cardList2;
        }
        // The fallback fills the cached list itself, so later calls, including ones with compare,
        // return the child decks' cards.
        if (deckType == 3 && cardList2.size() == 0) {
            int i = 0;
            while (i < childDecks.size()) {
                cardList2.addAll(((Deck) childDecks.get(i)).getVisibleCards());
                ++i;
            }
        }
        return cardList2;
    }

    // Renumber the position of an array of decks
    public static void renumberDecks(ArrayList deckArray) {
        int pos = 0;
        while (pos < deckArray.size()) {
            Deck item = (Deck) deckArray.get(pos);
            // Sort order becomes the list position, starting at 0.
            item.setSortOrder(pos);
            ++pos;
        }
    }

    // Re-encodes stored card ids through findCardByGroup; a value of -1 separates runs.
    // Combo decks write a (deck id, card id) pair per entry.
    private byte[] remapIdsForward(byte[] raw) {
        Deck owner;
        if (deckType == 7) {
            owner = parentDeck;
        } else {
            owner = this;
        }
        int count = 0;
        if (raw != null) {
            // Trailing bytes beyond a multiple of 4 are ignored.
            count = raw.length / 4;
        }
        // Arrays of four or fewer entries, such as the four -1 markers written by
        // remapIdsBackward, encode to an empty array.
        if (count <= 4) {
            count = 0;
        }
        // Example: 10 entries take 40 bytes, or 80 for type 3, where each entry becomes an 8-byte
        // (repeat count, id) pair.
        byte[] out = new byte[(owner.getType() != 3 ? 1 : 2) * count * 4];
        if (count > 0) {
            int remaining = 0;
            for (int index = 0; index < count; index++) {
                int offset = index * 4;
                // Little-endian; four 0xFF bytes give -1.
                int id = (raw[offset] & 0xFF)
                    + ((raw[offset + 1] & 0xFF) << 8)
                    + ((raw[offset + 2] & 0xFF) << 16)
                    + ((raw[offset + 3] & 0xFF) << 24);
                if (owner.getType() != 3) {
                    // Markers are written back unchanged. Each one raises the run number passed to
                    // lookups of the following ids.
                    if (id == -1) {
                        ++remaining;
                    } else {
                        Category card = owner.findCardByGroup(id, remaining);
                        if (card != null) {
                            id = card.getCloudId();
                        } else {
                            id = 0;
                        }
                    }
                    out[offset] = (byte) id;
                    out[offset + 1] = (byte) (id >> 8);
                    out[offset + 2] = (byte) (id >> 16);
                    out[offset + 3] = (byte) (id >> 24);
                } else {
                    int repeatCount;
                    if (id != -1) {
                        repeatCount = 0;
                        for (Deck item : (ArrayList<Deck>) owner.getNewCards()) {
                            Category card = item.findCardByGroup(id, remaining);
                            if (card != null) {
                                repeatCount = item.getRepeatCount();
                                id = card.getCloudId();
                                break;
                            }
                        }
                        // An id found in no member writes 0 as both repeat count and id. A marker
                        // writes repeat count 0 and id -1.
                        if (repeatCount == 0) {
                            id = 0;
                        }
                    } else {
                        ++remaining;
                        repeatCount = 0;
                    }
                    int pairOffset = index * 8;
                    out[pairOffset] = (byte) repeatCount;
                    out[pairOffset + 1] = (byte) (repeatCount >> 8);
                    out[pairOffset + 2] = (byte) (repeatCount >> 16);
                    out[pairOffset + 3] = (byte) (repeatCount >> 24);
                    out[pairOffset + 4] = (byte) id;
                    out[pairOffset + 5] = (byte) (id >> 8);
                    out[pairOffset + 6] = (byte) (id >> 16);
                    out[pairOffset + 7] = (byte) (id >> 24);
                }
            }
        }
        return out;
    }

    // Reverse of remapIdsForward; with fewer than five entries, four -1 markers are written.
    private byte[] remapIdsBackward(byte[] raw) {
        Deck owner;
        if (deckType == 7) {
            owner = parentDeck;
        } else {
            owner = this;
        }
        int count = 0;
        if (raw != null) {
            count = raw.length / 4;
        }
        if (owner.getType() == 3) {
            // Type 3 input holds 8 bytes per entry.
            count /= 2;
        }
        if (count < 4) {
            count = 4;
        }
        byte[] out = new byte[count * 4];
        // Exactly four entries are also replaced by markers, matching the forward pass that drops
        // arrays of that size.
        if (count == 4) {
            int i = 0;
            while (i < 4) {
                int offset = i * 4;
                out[offset] = -1;
                out[offset + 1] = -1;
                out[offset + 2] = -1;
                out[offset + 3] = -1;
                ++i;
            }
        } else {
            int remaining = 0;
            Category card;
            for (int index = 0; index < count; index++) {
                if (owner.getType() != 3) {
                    int offset = index * 4;
                    int id = (raw[offset] & 0xFF)
                        + ((raw[offset + 1] & 0xFF) << 8)
                        + ((raw[offset + 2] & 0xFF) << 16)
                        + ((raw[offset + 3] & 0xFF) << 24);
                    if (id == -1) {
                        ++remaining;
                    } else {
                        card = owner.findCardById(id, remaining);
                        if (card != null) {
                            id = card.getId();
                        } else {
                            // An id without a match becomes 0.
                            id = 0;
                        }
                    }
                    out[offset] = (byte) id;
                    out[offset + 1] = (byte) (id >> 8);
                    out[offset + 2] = (byte) (id >> 16);
                    out[offset + 3] = (byte) (id >> 24);
                } else {
                    int offset = index * 8;
                    int repeatCount = (raw[offset] & 0xFF)
                        + ((raw[offset + 1] & 0xFF) << 8)
                        + ((raw[offset + 2] & 0xFF) << 16)
                        + ((raw[offset + 3] & 0xFF) << 24);
                    int cloudId = (raw[offset + 4] & 0xFF)
                        + ((raw[offset + 5] & 0xFF) << 8)
                        + ((raw[offset + 6] & 0xFF) << 16)
                        + ((raw[offset + 7] & 0xFF) << 24);
                    if (cloudId != -1) {
                        // Here an id with no member of matching repeat count, or no card found,
                        // keeps its cloud value unchanged.
                        for (Deck item : (ArrayList<Deck>) owner.getNewCards()) {
                            if (item.getRepeatCount() == repeatCount) {
                                card = item.findCardById(cloudId, remaining);
                                if (card != null) {
                                    cloudId = card.getId();
                                    break;
                                }
                            }
                        }
                    } else {
                        ++remaining;
                    }
                    // Output is always 4 bytes per entry, even for type 3 input.
                    offset = index * 4;
                    out[offset] = (byte) cloudId;
                    out[offset + 1] = (byte) (cloudId >> 8);
                    out[offset + 2] = (byte) (cloudId >> 16);
                    out[offset + 3] = (byte) (cloudId >> 24);
                }
            }
        }
        return out;
    }

    // Tab-separated record of this deck's properties
    private String toRecord() {
        String state;
        Locale locale = Locale.US;
        Object[] args = new Object[19];
        args[0] = name != null ? name : "";
        args[1] = description != null ? description : "";
        args[2] = Integer.valueOf(deckType);
        args[3] = deckColor != null ? deckColor : "";
        args[4] = tags != null ? tags : "";
        args[5] = Integer.valueOf(parentId);
        args[6] = Integer.valueOf(counter);
        args[7] = label != null ? label : "";
        args[8] = deckNote != null ? deckNote : "";
        args[9] = description2 != null ? description2 : "";
        args[10] = displayName != null ? displayName : "";
        args[11] = comment != null ? comment : "";
        if (cardNames != null) {
            state = log.joinList(cardNames, "|");
        } else {
            state = "";
        }
        args[12] = state;
        if (pictureItems != null) {
            state = log.joinList(pictureItems, "|");
        } else {
            state = "";
        }
        args[13] = state;
        if (extraNames != null) {
            state = log.joinList(extraNames, "|");
        } else {
            state = "";
        }
        args[14] = state;
        args[15] = frontText != null ? frontText : "";
        args[16] = description3 != null ? description3 : "";
        args[17] = Integer.valueOf(keyCode);
        args[18] = Integer.valueOf(cardCount2);
        return String.format(locale, "%s\t%s\t%d\t%s\t%s\t%d\t%d\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%d\t%d", args);
    }

    // Pack card numbers as 4-byte little-endian integers
    private byte[] packCardIds() {
        int result = 0;
        ArrayList itemList = getVisibleCards();
        // Type 3 decks and empty decks give a zero-length array. Example: card number 300 packs as
        // 2C 01 00 00.
        if (deckType != 3 && itemList != null && itemList.size() != 0) {
            byte[] buf = new byte[itemList.size() * 4];
            Iterator iterator = itemList.iterator();
            while (iterator.hasNext()) {
                Card obj = (Card) iterator.next();
                int number = obj.getCardNumber();
                buf[result * 4] = (byte) number;
                buf[result * 4 + 1] = (byte) (number >> 8);
                buf[result * 4 + 2] = (byte) (number >> 16);
                buf[result * 4 + 3] = (byte) (number >> 24);
                result++;
            }
            return buf;
        }
        return new byte[0];
    }

    // Same record as toRecord, with the parent deck's id in place of parentId
    private String toRecordWithParent() {
        Deck parent;
        // A parentId of 0 means no parent. Field 5 then holds 0, as it does when no deck has that
        // ord, including inside groups.
        if (parentId == 0) {
            parent = null;
        } else {
            parent = Deck.findByOrd(settings.getItems(), parentId, true);
        }
        int repeatCount = 0;
        if (parent != null) {
            repeatCount = parent.getRepeatCount();
        }
        Locale locale = Locale.US;
        Object[] args = new Object[19];
        args[0] = name != null ? name : "";
        args[1] = description != null ? description : "";
        args[2] = Integer.valueOf(deckType);
        args[3] = deckColor != null ? deckColor : "";
        args[4] = tags != null ? tags : "";
        args[5] = Integer.valueOf(repeatCount);
        args[6] = Integer.valueOf(counter);
        args[7] = label != null ? label : "";
        args[8] = deckNote != null ? deckNote : "";
        args[9] = description2 != null ? description2 : "";
        args[10] = displayName != null ? displayName : "";
        args[11] = comment != null ? comment : "";
        args[12] = cardNames != null ? log.joinList(cardNames, "|") : "";
        args[13] = pictureItems != null ? log.joinList(pictureItems, "|") : "";
        args[14] = extraNames != null ? log.joinList(extraNames, "|") : "";
        args[15] = frontText != null ? frontText : "";
        args[16] = description3 != null ? description3 : "";
        args[17] = Integer.valueOf(keyCode);
        args[18] = Integer.valueOf(cardCount2);
        return String.format(locale, "%s\t%s\t%d\t%s\t%s\t%d\t%d\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%d\t%d", args);
    }

    // Find a deck by getRepeatCount, also searching inside groups
    public static Deck findByRepeatCount(ArrayList deckArray, int targetOrd) {
        int pos = 0;
        while (pos < deckArray.size()) {
            Deck item = (Deck) deckArray.get(pos);
            // A top-level match wins. Only one level inside type 4 decks is searched, and the
            // first hit in list order is returned.
            if (item.getRepeatCount() != targetOrd) {
                if (item.getType() == 4) {
                    Iterator iterator = item.getNewCards().iterator();
                    while (iterator.hasNext()) {
                        Deck deck = (Deck) iterator.next();
                        if (deck.getRepeatCount() == targetOrd) {
                            return deck;
                        }
                    }
                }
            } else {
                return item;
            }
            pos++;
        }
        return null;
    }

    private String toSummary() {
        Locale locale = Locale.US;
        Object[] args = new Object[2];
        args[0] = Integer.valueOf(deckType2);
        // serialize(true) is used only for type 7.
        args[1] = getRenderer().serialize(deckType == 7);
        return String.format(locale, "%d\t%s", args);
    }

    // Full summary unless the renderer still has the default presets
    private String getSummaryText() {
        String info;
        // Type 7 always stores the full summary.
        if (deckType == 7) {
            info = toSummary();
        } else {
            // This default is two full presets. A renderer that still matches it is stored as just
            // deckType2, or as "" when that is 0. Example: 5 gives "5".
            info = String.format(Locale.US, "Custom 1:%s|||Custom 2:%s",
                TemplateSet.presetFull(), TemplateSet.presetFull());
            if (!getRenderer().serialize(false).equals(info)) {
                info = toSummary();
            } else if (deckType2 == 0) {
                info = "";
            } else {
                info = "" + deckType2;
            }
        }
        return info;
    }

    // Find a deck by ord, optionally searching inside groups
    public static Deck findByOrd(ArrayList deckArray, int targetOrd, boolean searchChildren) {
        for (Deck item : (ArrayList<Deck>) deckArray) {
            if (item.getOrd() == targetOrd) {
                return item;
            }
            if (item.getType() == 4 && searchChildren) {
                for (Deck deck : (ArrayList<Deck>) item.getNewCards()) {
                    if (deck.getOrd() == targetOrd) {
                        return deck;
                    }
                }
            }
        }
        return null;
    }

    // Find a deck by name
    public static Deck findByName(ArrayList deckArray, String targetName, boolean searchChildren) {
        // A null name returns null instead of matching.
        if (targetName == null) {
            return null;
        }
        int pos = 0;
        while (pos < deckArray.size()) {
            Deck item = (Deck) deckArray.get(pos);
            if (item.getDisplayName().equals(targetName)) {
                return item;
            }
            if (item.getType() == 4 && searchChildren) {
                Iterator iterator = item.getNewCards().iterator();
                while (iterator.hasNext()) {
                    Deck deck = (Deck) iterator.next();
                    if (deck.getDisplayName().equals(targetName)) {
                        return deck;
                    }
                }
            }
            pos++;
        }
        return null;
    }

    private String getConfigJson() {
        // Without options, both config strings are empty.
        if (options == null) {
            return "";
        }
        return options.toConfigString(false);
    }

    public static Deck findByTag(ArrayList deckArray, int timeLimit, boolean searchChildren) {
        int pos = 0;
        while (pos < deckArray.size()) {
            Deck item = (Deck) deckArray.get(pos);
            // Matches on getTimeLimit; the first hit in list order wins, with group members
            // checked right after their group.
            if (item.getTimeLimit() == timeLimit) {
                return item;
            }
            if (item.getType() == 4 && searchChildren) {
                Iterator iterator = item.getNewCards().iterator();
                while (iterator.hasNext()) {
                    Deck deck = (Deck) iterator.next();
                    if (deck.getTimeLimit() == timeLimit) {
                        return deck;
                    }
                }
            }
            pos++;
        }
        return null;
    }

    private String getConfigJsonFull() {
        if (options == null) {
            return "";
        }
        return options.toConfigString(true);
    }

    // Keys line and values line, tab separated; answers are joined with \r
    private String buildAnswersString() {
        if (cardList == null) {
            return "";
        }
        if (cardList.size() == 0) {
            return "";
        }
        ArrayList keys = new ArrayList();
        ArrayList values = new ArrayList();

        if (cardList != null && cardList.size() != 0) {
            keys.add("QuizUserAnswerList");
            values.add(log.joinList(cardList, "\r"));
        }
        // Example: answers "a" and "b" give "QuizUserAnswerList\na\rb".
        return String.format(Locale.US, "%s\n%s",
            log.joinList(keys, "\t"), log.joinList(values, "\t"));
    }

    // Reads the format written by buildAnswersString
    private void parseAnswers(String answers) {
        HashMap object;
        if (answers == null || answers.length() == 0) {
            return;
        }
        String[] sections = answers.split("\n", -1);
        // Anything other than exactly two lines yields one empty key and one empty value, so no
        // answers are loaded.
        String first = sections.length != 2 ? "" : sections[0];
        String second = sections.length == 2 ? sections[1] : "";

        String[] keys = first.split("\t", -1);
        String[] vals = second.split("\t", -1);
        if (keys.length == vals.length) {
            object = log.zipArraysToMap(vals, keys);
        } else {
            object = new HashMap();
        }
        String str2 = object.containsKey("QuizUserAnswerList") ? (String) object.get("QuizUserAnswerList") : null;
        // Clearing first means a missing key leaves cardList null, and buildAnswersString then
        // returns "".
        cardList = null;
        if (str2 != null) {
            // A limit of -1 keeps trailing empty answers. An answer containing \r would be split
            // in two.
            getOrCreateCardList().addAll(Arrays.asList(str2.split("\r", -1)));
        }
    }

    // Card indices take 2 bytes each, or 4 when the deck holds more than 65000 cards.
    // With sub-decks, one sub-deck index byte per entry follows the card indices.
    private void loadCardsFromBytes(byte[] bytes, ArrayList cards, ArrayList subDecks) {
        ArrayList children;
        // The result is discarded; cardList2 is read directly below.
        getVisibleCards();
        if (bytes == null) {
            return;
        }
        // The index width depends on the current card count, so a blob has to be read with the
        // same count it was written with. Once a deck passes 65000 cards, every stored entry
        // changes from 2 to 4 bytes.
        boolean use32Bit = cardList2.size() > 65000;
        if (options.isActive()) {
            // This uses the field, not the parameter of the same name. The parameter only receives
            // results.
            children = this.subDecks;
        } else if (hidden) {
            children = altChildren;
        } else {
            children = null;
        }
        int cardBytes = use32Bit ? 4 : 2;
        int count;
        if (children != null) {
            // Each entry is a card index plus one sub-deck index byte. All card indices come
            // first, then all sub-deck bytes. Example: 3 entries at 16 bits take 9 bytes, 6 for
            // cards and then 3 for sub-decks.
            int recordSize = use32Bit ? 5 : 3;
            count = bytes.length / recordSize;
        } else {
            count = bytes.length / cardBytes;
        }
        int supported = cardList2.size();
        for (int i = 0; i < count; i++) {
            int pos = use32Bit ? (i * 4) : (i * 2);
            int idx;
            if (use32Bit) {
                idx = (bytes[pos] & 0xFF)
                    + ((bytes[pos + 1] & 0xFF) << 8)
                    + ((bytes[pos + 2] & 0xFF) << 16)
                    + ((bytes[pos + 3] & 0xFF) << 24);
            } else {
                idx = (bytes[pos] & 0xFF)
                    + ((bytes[pos + 1] & 0xFF) << 8);
            }
            if (idx >= 0 && idx < supported) {
                cards.add((Card) cardList2.get(idx));
            }
        }
        if (children != null) {
            int base = count * cardBytes;
            for (int s = 0; s < count; s++) {
                byte subId = bytes[base + s];
                // The byte is signed, so stored values above 127 read as negative and are skipped.
                // An entry skipped here or above is dropped from that list only, so the two lists
                // stay aligned only when every entry is in range.
                if (subId >= 0 && subId < children.size()) {
                    subDecks.add((Deck) children.get(subId));
                }
            }
        }
    }

}
