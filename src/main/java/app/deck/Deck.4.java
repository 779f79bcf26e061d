package app.deck;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import app.model.CardSlots;
import app.model.ItemList;
import app.model.ReviewItem;
import app.settings.AppHelper;
import app.settings.AppSettings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

public class Deck
{
    private static SQLiteStatement cachedStatement;
    private static final AppHelper log = AppHelper.getInstance();
    private static final AppSettings appSettings = AppSettings.getInstance();
    private static final int rowWidth = 5;

    private ArrayList answerItems;
    private int batchLearn;
    private ArrayList cardsCache;
    private int categoryCounts;
    private ArrayList activeCards;
    private int categoryTotal;
    private ArrayList browseCategories;
    private int batchRev;
    private boolean dirtyAll;
    private boolean buried;
    public double averageEase;
    private boolean locked;
    private int dayLimit;
    private boolean isOpen;
    private int dueLimit;
    private int minDue;
    public boolean answered;
    private int endTime;
    private int cardOrderSeed;
    private boolean changed;
    private long lastModified;
    boolean compact;
    int depth;
    private ArrayList subDecks;
    private boolean deleted2;
    private boolean changedComparison;
    private int clickIndex;
    private double decay;
    private double lastStatsTime;
    private int defaultDepth;
    private int preferredDepth;
    private int wrongCount;
    private String comment;
    private int categoryCount;
    private boolean selected;
    private int cardTotal;
    private ArrayList addedCards;
    private int currentIndex;
    private ArrayList addedLater;
    private boolean buried2;
    private ArrayList learnDecks;
    private ArrayList filterList;
    private ArrayList cardList2;
    private byte[][] blobs = new byte[4][];
    private boolean[] blobDirty = new boolean[4];
    private ItemList[] cardOrderForDisplay = new ItemList[4];
    private float[] colorComponents = new float[6];
    private int deckId;
    private int betaCount;
    private int position;
    private CardSlots scheduler;
    private byte[] blobBrowseCard;
    private byte[] answerBytes;
    private byte[] blobCardOrderByName;
    private ArrayList childDecks;
    private ArrayList altChildren;
    private boolean dirty;
    private boolean needsRefresh;
    private boolean dirtyProperties;
    private String name;
    private String description;
    private int deckType;
    private String deckColor;
    private boolean hidden;
    private int parentId;
    private int counter;
    private String deckNote;
    private String description2;
    private String description3;
    private String displayName;
    private String subtitle;
    private int deckType2;
    private TemplateSet templateSet;
    private int dueOffset;
    private boolean autoPlay;
    private int headIndex;
    private int altIndex;
    private boolean dueOnly;
    private ArrayList cardNames;
    private ArrayList extraNames;
    private DeckConfig options;
    private double rating;
    private boolean reversed;
    private boolean archived2;
    private int clientId;
    private boolean cloudDirty;
    private boolean cardOrderPending;

    private static class DeckComparator implements Comparator
    {
        @Override
        public int compare(Object obj1, Object obj2)
        {
            return compareDecks((Deck) obj1, (Deck) obj2);
        }

        public int compareDecks(Deck deck1, Deck deck2)
        {
            // This orders decks ascending by position. Ties return 0, and Collections.sort is
            // stable, so tied decks keep their order.
            if (deck1.getPosition3() < deck2.getPosition3())
            {
                return -1;
            }
            else if (deck1.getPosition3() > deck2.getPosition3())
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
    }

    public String getDisplayName()
    {
        // The sample deck's stored English name is replaced for display only when cloud sync is
        // on. Other names follow localizeNames.
        if (appSettings.cloudSyncEnabled && (name != null) && (deckType == 4) &&
            name.equals("Samples (English)"))
        {
            if (appSettings.languageCode.startsWith("de")
                || appSettings.languageCode.startsWith("ko"))
            {
                return log.translate("Samples (English)");
            }
            else
            {
                return "Samples";
            }
        }

        return appSettings.localizeNames ? log.translate(name) : name;
    }

    public String getDeckPrefix(boolean deckOrSubdeck)
    {
        int id = deckId;
        // Subdecks share their parent's prefix when deckOrSubdeck is set and a parent exists.
        if (deckOrSubdeck && (parentId != 0))
        {
            id = parentId;
        }

        // Locale.US keeps %d as ASCII digits on any device locale. For example, prefix "p" and id
        // 12 give "p12/".
        Locale locale = Locale.US;
        String prefix = appSettings.getPackageName();

        String result = String.format(locale, "%s%d/", prefix, id);
        return result;
    }

    public void setCategoryExclusions(Deck parentDeck)
    {
        // Decks of type 7 must not run this. crashWithMessage reports the misuse.
        if (deckType == 7)
        {
            log.crashWithMessage("subDeck should not be calling setCategoryObjects_ExcludeInStudy");
        }

        // With no parent given, each category's expanded flag reflects membership in this deck
        // itself.
        if (parentDeck == null)
        {
            parentDeck = this;
        }

        ArrayList decksToProcess = new ArrayList();

        // A deckType 3 deck holds no categories of its own here, so its child decks are processed
        // instead.
        if (deckType == 3)
        {
            for (Deck child: (ArrayList<Deck>) childDecks)
            {
                decksToProcess.add(child);
            }
        }
        else
        {
            decksToProcess.add(this);
        }

        for (Deck deck: (ArrayList<Deck>) decksToProcess)
        {
            for (int i = 0; i < 4; ++i)
            {
                ArrayList objectsOfLevel = deck.getCardsOfLevel(i);
                for (Category category: (ArrayList<Category>) objectsOfLevel)
                {
                    category.setExpanded(parentDeck.containsCard(category));
                }
            }
        }
    }

    public void setMinRetention(double minRet)
    {
        if (decay == minRet) return;
        decay = minRet;
        dirtyProperties = true;
    }

    public void markNeedsSave()
    {
        cloudDirty = false;
        cardOrderPending = false;
        dirty = true;
    }

    public String getShortName()
    {
        return deckNote;
    }

    /**
     * This returns 0..4: one more than the highest non-empty category level. For deckType 3 it is
     * the maximum over the decks from getNewCards().
     */
    public int getCategoryLevel()
    {
        if (deckType != 3)
        {
            int highestHeight = 0;
            if (getCardsOfLevel(3).size() > 0) highestHeight = 4;
            else
            if (getCardsOfLevel(2).size() > 0) highestHeight = 3;
            else
            if (getCardsOfLevel(1).size() > 0) highestHeight = 2;
            else
            if (getCardsOfLevel(0).size() > 0) highestHeight = 1;
            return highestHeight;
        }
        else
        {
            int highestHeight = 0;
            ArrayList subDecks = getNewCards();
            for (Deck deck: (ArrayList<Deck>) subDecks)
            {
                int height = 0;
                if (deck.getCardsOfLevel(3).size() > 0) height = 4;
                else
                if (deck.getCardsOfLevel(2).size() > 0) height = 3;
                else
                if (deck.getCardsOfLevel(1).size() > 0) height = 2;
                else
                if (deck.getCardsOfLevel(0).size() > 0) height = 1;

                if (height > highestHeight)
                {
                    highestHeight = height;
                }
            }
            return highestHeight;
        }
    }

    public void setCategoryExclusionsSingle(Deck subDeck)
    {
        if (deckType == 7)
        {
            log.crashWithMessage("subDeck should not be calling " +
                "setCategoryObjects_ExcludeInStudy_SingleSubDeck");
        }

        if (subDeck == null)
        {
            log.crashWithMessage("subDeck null in " +
                "setCategoryObjects_ExcludeInStudy_SingleSubDeck");
        }
        for (int i = 0; i < 4; i++)
        {
            ArrayList objectsOfLevel = getCardsOfLevel(i);
            for (Category category: (ArrayList<Category>) objectsOfLevel)
            {
                category.setExpanded(subDeck.containsCard(category));
            }
        }
    }

    public void setReverse(boolean reverser)
    {
        if (reversed == reverser) return;
        // Changes are ignored while autoPlay is set.
        if (autoPlay != false) return;
        reversed = reverser;
        needsRefresh = true;
    }

    public void resetMode()
    {
        clientId = 0;
        dirty = true;
    }

    public boolean isExpanded()
    {
        return compact;
    }

    public DeckConfig getOptions()
    {
        return options;
    }

    public int getMaxNewLevel()
    {
        ArrayList decksToSearch = new ArrayList();
        if (deckType == 3)
        {
            for (Deck deck: (ArrayList<Deck>) getNewCards())
            {
                decksToSearch.add(deck);
            }
        }
        else
        {
            decksToSearch.add(this);
        }

        int highestField = 0;
        // This returns one past the highest slot 0..4 holding a field, media file or media name.
        // Gaps do not stop the scan, so content in slots 0 and 3 gives 4. An empty deck gives 0.
        for (int i = 0; i < 5; i++)
        {
            boolean exists = false;
            for (Deck deck: (ArrayList<Deck>) decksToSearch)
            {
                // only the first cards of each deck are sampled
                int c = 0;
                for (Card card: (ArrayList<Card>) deck.getVisibleCards())
                {
                    if ((card.getFieldAt(i) != null) ||
                        (card.getMediaFile(i) != null) ||
                        (card.getMediaName(i) != null))
                    {
                        exists = true;
                        break;
                    }
                    c++;

                    // The counter is checked after incrementing, so at most 101 cards per deck are
                    // examined.
                    if (c > 100) break;
                }
                if (exists) break;
            }
            if (exists) highestField = i + 1;
        }
        return highestField;
    }

    public void markNeedsRebuild()
    {
        cloudDirty = true;
        dirtyProperties = true;
    }

    public void setLearnCount(int count)
    {
        categoryCounts = count;
    }

    public void resetStudyTime()
    {
        lastStatsTime = 0;
    }

    public int getDepth()
    {
        return depth;
    }

    public int getPriority2()
    {
        return betaCount;
    }

    public int getHighestCategory()
    {
        ArrayList decksToSearch = new ArrayList();
        if (deckType != 3)
        {
            decksToSearch.add(this);
        }
        else
        {
            for (Deck deck: (ArrayList<Deck>) childDecks)
            {
                decksToSearch.add(deck);
            }
        }

        // The result is at least 1 even if no card has a nonzero ease, and at most 4. Unlike the
        // field scans, every visible card is examined here.
        int highestCategory = 1;
        for (int i = 0; i < 4; i++)
        {
            boolean exists = false;
            for (Deck deck: (ArrayList<Deck>) decksToSearch)
            {
                for (Card card: (ArrayList<Card>) deck.getVisibleCards())
                {
                    if (card.getEaseAt(i) != 0)
                    {
                        exists = true;
                        break;
                    }
                }
                if (exists) break;
            }
            if (exists) highestCategory = i + 1;
        }
        return highestCategory;
    }

    public void setModeAndRebuild(int mode)
    {
        clientId = mode;
        cloudDirty = true;
        cardOrderPending = true;
        dirty = true;
    }

    public void setReviewLimit(int limit)
    {
        categoryTotal = limit;
    }

    public void clearCardParents()
    {
        for (Card card: (ArrayList<Card>)getActiveCards())
        {
            card.setHistory(null);
        }
    }

    public String getDescription2()
    {
        return description2;
    }

    public int getTimeLimit()
    {
        return headIndex;
    }

    public int getHighestCardLevel()
    {
        ArrayList decksToSearch = new ArrayList();
        if (deckType != 3)
        {
            decksToSearch.add(this);
        }
        else
        {
            for (Deck deck: (ArrayList<Deck>) getNewCards())
            {
                decksToSearch.add(deck);
            }
        }

        int highestIndex = -1;
        for (Deck deck: (ArrayList<Deck>) decksToSearch)
        {
            int c = 0;
            for (Card card: (ArrayList<Card>) deck.getVisibleCards())
            {
                // Each card checks only slots above the best found so far, so the work shrinks as
                // the result grows. The result is 0..9; a card with fields 0 and 4 gives 5.
                for (int j = highestIndex + 1; j < 9; j++)
                {
                    if (card.getFieldAt(j) != null)
                    {
                        highestIndex = j;
                    }
                }

                c++;
                if (c > 100) break;
            }
        }
        return highestIndex + 1;
    }

    public void setLastModified(long newModified)
    {
        if (lastModified == newModified) return;
        lastModified = newModified;
        dirtyProperties = true;
    }

    public void invalidateBlob(int level)
    {
        if (blobs[level] != null)
        {
            blobs[level] = null;
        }
        // The dirty flag is set even when the blob was already null, so the level is rebuilt
        // either way. level must be 0..3.
        blobDirty[level] = true;
    }

    public void clearLists()
    {
        // activeCards is cleared only alongside cardsCache, so both are expected to exist
        // together.
        if (cardsCache != null)
        {
            cardsCache.clear();
            activeCards.clear();
        }
    }

    public int getDepthLimit()
    {
        return altIndex;
    }

    public void moveCard(int sourceIndex, int destIndex)
    {
        // Cards are loaded before indexing. The source and destination lists are the same list, so
        // destIndex applies after the removal: moving 0 to 2 in [a,b,c] gives [b,c,a].
        loadCards();
        unlinkFromOthers(false);

        Card card = (Card) getCardList2().get(sourceIndex);
        getAnswerItems(false).remove(sourceIndex);
        getAnswerItems(false).add(destIndex, card);
        buried = true;
    }

    public void setNeedsResort(boolean value)
    {
        if (changed == value) return;
        changed = value;
        dirtyProperties = true;
    }

    public void clearCardsAtIndex(int index)
    {
        sortedCards(index, true).clear();
        if (deckType != 3)
        {
            // Combined decks that contain this deck keep their own sorted lists, which are cleared
            // too so they do not show stale entries.
            ArrayList decksToClear = findCombosContaining(this);
            for (Deck deck: (ArrayList<Deck>)decksToClear)
            {
                deck.sortedCards(index, true).clear();
            }
        }
    }

    public int getReviewDue()
    {
        return cardOrderSeed;
    }

    public boolean isCollapsed()
    {
        return buried2;
    }

    public void moveCategory(int level, int source, int dest)
    {
        Category category = (Category) getCardsOfLevel(level).get(source);
        cardOrderForDisplay[level].getItems().remove(source);
        cardOrderForDisplay[level].getItems().add(dest, category);
        // Sort orders are rewritten as 0..n-1 from the current list so the stored order matches
        // the displayed one.
        int l = 0;
        for (Category cat: (ArrayList<Category>) getCardsOfLevel(level))
        {
            cat.setSortOrder(l);
            l++;
        }

        resetAll();
        dirty = true;
    }

    public void setHidden2(boolean value)
    {
        if (archived2 == value) return;
        // Changes are ignored while autoPlay is set.
        if (autoPlay) return;
        archived2 = value;
        dirtyProperties = true;
    }

    public void sortChildDecks()
    {
        if (childDecks == null) return;
        Collections.sort(childDecks, new DeckComparator());
    }

    public String getCategoryIds()
    {
        if (deckType != 3) return "";
        ArrayList<String> strings = new ArrayList<String>();

        // Alternate children replace the regular children while hidden is set. Decks with a repeat
        // count of 0 are left out, giving for example "3,7".
        for (Iterator it = (hidden ? altChildren : childDecks).iterator(); it.hasNext();)
        {
            Deck deck = (Deck) it.next();
            if (deck.getRepeatCount() == 0) continue;
            strings.add("" + deck.getRepeatCount());
        }

        return log.joinList(strings, ",");
    }

    public boolean isDueOnly()
    {
        return dueOnly;
    }

    public boolean isFlagged()
    {
        return dirtyAll;
    }

    public void moveSubDeck(int source, int dest)
    {
        Deck deck = (Deck) getMergedList().get(source);
        subDecks.remove(source);
        subDecks.add(dest, deck);

        // Sort orders are renumbered 0..n-1 after the move so the new order persists.
        int l = 0;
        for (Deck k: (ArrayList<Deck>)subDecks)
        {
            k.setSortOrder(l);
            l++;
        }

        resetStudyState();
    }

    public void setDisplayName(String value)
    {
        // Null and empty are treated as equal, so switching between them marks nothing dirty. An
        // empty value is stored as null.
        String oldValue = displayName == null ? "" : displayName;
        value = value == null ? "" : value;
        if (oldValue.equals(value)) return;

        displayName = (value == null || value.length() == 0) ? null : value;
        dirty = true;
    }

    public int getDeckMode()
    {
        // This returns 0 for non-combined decks, 2 when alternate children are used, and 1
        // otherwise.
        if (deckType != 3) return 0;
        if (hidden) return 2;
        return 1;
    }

    public ArrayList getCardList2()
    {
        return getAnswerItems(false);
    }

    public int getRank()
    {
        return counter;
    }

    public void resetSelected()
    {
        currentIndex = 0;
    }

    public void setFilterSearch(String value)
    {
        // Null and empty compare equal here as well, and an empty value is stored as null.
        String oldValue = deckColor == null ? "" : deckColor;
        String newValue = value == null ? "" : value;

        if (oldValue.equals(newValue)) return;

        deckColor = (value == null || value.length() == 0) ? null : value;
        dirty = true;
    }

    public String getSoundPath(int sound)
    {
        String result = null;
        if ((extraNames != null) && (sound < extraNames.size()))
        {
            result = (String) extraNames.get(sound);
        }

        // Under the Japanese theme, a deck with a name list but no entry for this slot gets null,
        // not a default. The default label is 1-based, so sound 2 gives "Sound 3".
        if (appSettings.useJapaneseTheme)
        {
            if ((result != null) && (result.length() != 0))
            {
                return result;
            }

            if (extraNames != null)
            {
                return null;
            }

            return String.format(Locale.US, "Sound %d", sound + 1);
        }

        if ((result == null) || (result.length() == 0))
        {
            result = String.format(Locale.US, "Sound %d", sound + 1);
        }
        return result;
    }

    public void deleteCardsFrom(int deleteFrom)
    {
        // The card is read before resetState. Its ordinal is the lower bound of the delete, so
        // every card of this deck with CardID >= that ordinal is removed. deleteFrom must be a
        // valid index into cardList2.
        Card card = (Card) this.cardList2.get(deleteFrom);
        resetState();

        SQLiteStatement statement = null;

        try
        {
            SQLiteDatabase db = appSettings.getDatabase2();
            String sql = "delete from Card where DeckID = ? and CardID >= ?";
            statement = db.compileStatement(sql);
        }
        catch (SQLException e)
        {
            String failureText = "Failed to prepare statement (card cloudDeleteAllCardsStartingWithIndex) with message: " +
                e.getLocalizedMessage();

            log.crashWithMessage(failureText);
        }

        // The statement is prepared fresh each call rather than kept in cachedStatement.
        statement.bindLong(1, deckId);
        statement.bindLong(2, card.getCardOrdinal());

        try
        {
            statement.execute();
        }
        catch (SQLException e)
        {
            String failureText = "Failed to execute query (card cloudDeleteAllCardsStartingWithIndex) with message: " +
                e.getLocalizedMessage();

            log.crashWithMessage(failureText);
        }

        // Dropping the tail from deleteFrom on mirrors the database delete, which relies on
        // cardList2 being in ordinal order. answerItems is then refilled as a copy of the
        // truncated list.
        this.cardList2.subList(deleteFrom, this.cardList2.size()).clear();
        if (answerItems != null)
        {
            answerItems.clear();
            answerItems.addAll(this.cardList2);
        }

        // Counts are refreshed only after both the database and the in-memory lists agree.
        refreshCounts(true, false);
    }

    public int getCardCount2()
    {
        if (deckType == 3)
        {
            return getVisibleCards().size();
        }
        else
        {
            return cardTotal;
        }
    }

    public int getPosition3()
    {
        return position;
    }

    public ArrayList buildReviewChoices(Card card, int field, Deck settings)
    {
        ArrayList list = new ArrayList();

        // Field is 1-based here: 0 means no master field, and field 2 reads getFieldAt(1).
        String masterField = (field != 0) ? card.getFieldAt(field - 1) : null;
        boolean masterFieldAvailable = ((! settings.getOptions().isHidden()) &&
                (card.getAlternateAnswer(0) != null) && (masterField != null));

        // A master field split on ";\n" gives one correct item per part, capped at rowWidth (5).
        // The -1 limit keeps trailing empty parts, so "a;\nb;\n" yields three items, the last one
        // empty.
        if ((masterField != null) && (masterField.contains(";\n")))
        {
            String[] fields = masterField == null ? null : masterField.split(";\n", -1);

            for (int i = 0, count = log.minValue(fields.length, rowWidth); i < count; i++)
            {
                String fieldValue = fields[i];
                list.add(new ReviewItem(card, fieldValue, true));
            }
        }
        else
        {
            if (masterFieldAvailable)
            {
                list.add(new ReviewItem(card, masterField, true));
            }
            else
            {
                list.add(new ReviewItem(card, null, true));
            }
        }

        // When the options are not hidden and the card has a first alternate answer, the choices
        // come only from this card's own alternates and the method returns here. Other cards are
        // never sampled on this path.
        if (masterFieldAvailable)
        {
            ArrayList specialList = new ArrayList();
            specialList.add(new ReviewItem(card, card.getAlternateAnswer(0), false));

            if (card.getAlternateAnswer(1) != null)
            {
                specialList.add(new ReviewItem(card, card.getAlternateAnswer(1), false));
            }

            if (card.getAlternateAnswer(2) != null)
            {
                specialList.add(new ReviewItem(card, card.getAlternateAnswer(2), false));
            }

            if (card.getAlternateAnswer(3) != null)
            {
                specialList.add(new ReviewItem(card, card.getAlternateAnswer(3), false));
            }

            if (settings.getOptions().isSelected() == true)
            {
                ReviewItem.sortItems(list);
            }
            else
            {
                shuffleList(list);
            }

            if (settings.getOptions().isSelected() == true)
            {
                // In selected mode the total is capped at rowWidth by dropping alternates from the
                // end. For example, 3 correct items and 4 alternates keep 2 alternates. The
                // correct items never exceed 5 here, so the loop ends.
                while (list.size() + specialList.size() > rowWidth)
                {
                    specialList.remove(specialList.size() - 1);
                }

                list.addAll(specialList);
                ReviewItem.sortItems(list);
            }
            else
            {
                // Alternates are shuffled before trimming so the dropped ones vary. The size check
                // stops the loop once none are left, even if the correct items alone exceed the
                // row limit.
                shuffleList(specialList);
                while ((list.size() + specialList.size() > settings.getOptions().getRowLimit()) &&
                    (specialList.size() != 0))
                {
                    specialList.remove(specialList.size() - 1);
                }

                list.addAll(specialList);
                shuffleList(list);
            }

            return list;
        }

        ArrayList usedOptions = new ArrayList();
        ArrayList rejectOption = new ArrayList();

        // This is the distractor path: candidates are the ready, visible cards of this deck after
        // a refresh with the given settings.
        refreshCards(settings, true);
        ArrayList cards = getVisibleCards();

        for (Card o: (ArrayList<Card>) cards)
        {
            if (! o.getReady()) continue;

            // Height 0 applies no grouping. A height h admits only cards whose getFieldEndAlt(h -
            // 1) equals the answered card's value.
            if (settings.getOptions().getHeight() == 0)
            {
                if (appSettings.altGoalMode)
                {
                    // In altGoalMode with getCount2() == 1, a candidate must have field 0 when the
                    // answered card has field 0. Otherwise it must have field 2.
                    if (settings.getOptions().getCount2() == 1)
                    {
                        if ((card.getFieldAt(0) != null) && (o.getFieldAt(0) != null))
                        {
                            usedOptions.add(o);
                        }
                        else if ((card.getFieldAt(0) == null) && (o.getFieldAt(2) != null))
                        {
                            usedOptions.add(o);
                        }
                    }
                    else
                    {
                        usedOptions.add(o);
                    }
                }
                else
                {
                    usedOptions.add(o);
                }
            }
            else
            {
                int height = settings.getOptions().getHeight() - 1;
                if (o.getFieldEndAlt(height) == card.getFieldEndAlt(height))
                {
                    usedOptions.add(o);
                }
            }
        }

        // This keeps the answered card from being offered as its own distractor.
        usedOptions.remove(card);

        // The correct text is seeded into the reject list so a distractor with identical text is
        // skipped.
        if (masterField != null)
        {
            rejectOption.add(masterField);
        }

        // Candidates are drawn at random without replacement. Each drawn one is removed, whether
        // used or rejected, so the loop ends at the row limit or when candidates run out.
        while ((list.size() < settings.getOptions().getRowLimit()) && (usedOptions.size() != 0))
        {
            Random rand = log.getRandom();
            int index = rand.nextInt(usedOptions.size());

            Card card2 = (Card) usedOptions.get(index);
            String text1 = ((field != 0) ? card2.getFieldAt(field - 1) : null);
            boolean showOption = false;
            boolean rejected = false;

            if (text1 != null)
            {
                // Only the first ";\n" part of a multi-part field is compared and shown. A
                // single-part text still counts for rejection, but its item carries null text.
                showOption = text1.contains(";\n");
                if (showOption)
                {
                    text1 = text1.split(";\n", -1)[0];
                }

                // skip options whose text was already offered
                if (rejectOption.contains(text1))
                {
                    rejected = true;
                }
                else
                {
                    rejectOption.add(text1);
                }
            }

            if (!rejected)
            {
                list.add(showOption ?
                    new ReviewItem(card2, text1, false) :
                    new ReviewItem(card2, null, false));
            }

            usedOptions.remove(index);
        }

        // The final shuffle puts the correct item at a random position.
        shuffleList(list);
        return list;
    }

    public void setUsesAltChildren(boolean value)
    {
        if (hidden == value) return;
        hidden = value;
        dirty = true;
    }
}
