/*
 * Keeps word lists for each deck in a SQLite table named WordList, turns each list's stored text
 * into groups of subgroups holding card ids, and uses them to order and count a deck's cards for
 * study. A WordListSession loads a deck's lists sorted by SortOrder, first creating and seeding
 * the table if it is absent, and its processLists marks, bundles and orders the deck's visible
 * cards from them. Each WordList keeps two forms in step: the structure built by parseListText and
 * applyActiveText, and the listText and active texts that save writes back through toListText and
 * updateActiveText. Dirty flags set by subgroup edits choose between a full row update and a
 * smaller one. The static methods serialize lists to JSON, rebuild them from a download through
 * parseDecks, encodeLists and decodeLists in that order, add a list from the server, and check an
 * Excel import's layout.
 */
package com.elrarix.flashcards.features.wordlist;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import app.deck.Card;
import app.deck.Deck;
import app.deck.XlsxWriter;
import app.dictionary.PinyinHelper;
import app.model.DocumentInfo;
import app.settings.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public abstract class WordListStore
{
    public static boolean listsLoaded;

    /**
     * Second level of a list: a named set of card ids with one selection flag per deck index.
     * Edits reach the owning WordList's dirty flags through group, so group must be set before
     * addCard, removeCard or setFlag run.
     */
    public static class WordListSubgroup {
        public String name;
        /**
         * Index 0 is read when the deck's options are not swapped and index 1 when they are,
         * matching activeText and altActiveText.
         */
        private boolean[] flags = new boolean[2];
        /**
         * Holds boxed Integer card ids, each a 1-based position in the deck's visible cards, in
         * list order; addCard and parseListText keep them free of duplicates.
         */
        public ArrayList cardIds = new ArrayList();
        public WordListGroup group;

        public WordListSubgroup(String aName, WordListGroup aGroup) { super();
            name = aName;
            group = aGroup;
        }

        /**
         * An index above 1 is reported through crashWithMessage before the array is read.
         */
        public boolean isFlagSet(int deckIndex) {
            if (deckIndex > 1) {
                app.helper.crashWithMessage("fix");
            }
            return flags[deckIndex];
        }

        /**
         * Adds the card's index only when absent and sets listChanged, so the next save rebuilds
         * ListText from the structure.
         */
        public void addCard(Card card) {
            if ((cardIds.contains(card.getIndex())) == false) {
                cardIds.add(card.getIndex());
                group.deck.listChanged = true;
            }
        }

        /**
         * Membership is tested by the card's index, not by the Card object.
         */
        public boolean containsCard(Card card) {
            return cardIds.contains(card.getIndex());
        }

        public void removeCard(Card card) {
            if (cardIds.contains(card.getIndex())) {
                // Integer.valueOf makes this call remove(Object), deleting the matching id;
                // passing the int would select remove(int) and delete by position instead.
                cardIds.remove(Integer.valueOf(card.getIndex()));
                group.deck.listChanged = true;
            }
        }

        /**
         * activeDirty is set only on a real change, so a save caused by a flag alone writes just
         * SortOrder and the active texts.
         */
        public void setFlag(int deckIndex, boolean flag) {
            if (deckIndex > 1) {
                app.helper.crashWithMessage("fix");
            }
            if (flags[deckIndex] == flag) {
                return;
            }
            flags[deckIndex] = flag;
            group.deck.activeDirty = true;
        }

        /**
         * Changes the flag without touching dirty state; applyActiveText uses it while rebuilding
         * flags from stored text, so loading does not count as an edit.
         */
        public void setFlagSilently(int deckIndex, boolean flag) {
            flags[deckIndex] = flag;
        }
    }

    /**
     * First level of a list, one G1 line in listText, holding its subgroups in order; the active
     * texts record flags by the position of a group and of a subgroup within it.
     */
    public static class WordListGroup {
        public String name;
        public ArrayList<WordListSubgroup> subgroups = new ArrayList();
        /**
         * Owning list; subgroups reach its dirty flags through this reference.
         */
        public WordList deck;

        public WordListGroup(String aName, WordList aDeck) { super();
            name = aName;
            deck = aDeck;
        }
    }

    /**
     * One row of the WordList table plus the groups parsed from its text. id identifies the list,
     * while deckId is matched against deck.getTimeLimit() in loadForDeck and passed to
     * Deck.findByTag elsewhere.
     */
    public static class WordList {
        public int id;
        public int deckId;
        public String name;
        public String shortName;
        public String description;
        /**
         * Stored in the WLGroup column; unrelated to groups, the parsed structure.
         */
        public String group;
        public int version;
        public int sortOrder;
        /**
         * Source text that parseListText reads; held as null when empty, and rebuilt by toListText
         * during a save when listChanged is set.
         */
        public String listText;
        /**
         * Flags for deck index 0, as written by updateActiveText; null means no subgroup is
         * flagged.
         */
        public String activeText;
        /**
         * Same as activeText, for deck index 1.
         */
        public String altActiveText;
        /**
         * activeDirty alone leads save to the short update; detailsDirty or listChanged leads to a
         * full row update.
         */
        public boolean activeDirty;
        public boolean detailsDirty;
        public boolean listChanged;
        public WordListSession session;
        public ArrayList<WordListGroup> groups = new ArrayList();
        /**
         * Filled by processLists: activeCount counts cards first reached in this list across the
         * session's lists, addedCount counts cards this list placed into the study order.
         */
        public int activeCount;
        public int addedCount;

        /**
         * Leaves every field at its default and groups empty, with no parsing; parseDecks fills
         * the fields one by one.
         */
        public WordList() { super(); }

        /**
         * Empty texts become null, then listText is parsed before the active texts are applied,
         * because the flags refer to subgroups that parsing creates. A parse error is not reported
         * here; whatever groups were built before it remain.
         */
        public WordList(int aid, int aDeckId, String aName, String aShortName, String aDescription, String aGroup, int aVersion, int aSortOrder, String aListText, String aActiveText, String aAltActiveText, WordListSession aSession) { super();
            id = aid;
            deckId = aDeckId;
            name = aName;
            shortName = aShortName;
            description = aDescription;
            group = aGroup;
            version = aVersion;
            sortOrder = aSortOrder;
            if ((aListText == null) || (aListText.length() == 0)) {
                listText = null;
            }
            else {
                listText = aListText;
            }
            if ((aActiveText == null) || (aActiveText.length() == 0)) {
                activeText = null;
            }
            else {
                activeText = aActiveText;
            }
            if ((aAltActiveText == null) || (aAltActiveText.length() == 0)) {
                altActiveText = null;
            }
            else {
                altActiveText = aAltActiveText;
            }
            session = aSession;
            parseListText();
            applyActiveText();
        }

        /**
         * Called by WordListSession before its first load.
         */
        static void ensureTable() {
            createTableIfMissing();
        }

        /**
         * Writes a new row with all 13 columns in table order; WLGroup2 and FutureText get empty
         * strings, and null active texts are written as empty strings because those columns are
         * NOT NULL. The object then matches its row, so all dirty flags are cleared.
         */
        private void insert() {
            SQLiteStatement statement = null;
            try {
                statement = app.settings.getDatabase().compileStatement("insert into WordList values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            }
            catch (SQLException ex) {
                app.helper.crashWithMessage("Failed to prepare statement (wordList insert) with message: " + ex.getLocalizedMessage());
            }
            // Bind positions follow the column order of the create-table statement.
            statement.bindLong(1, id);
            statement.bindLong(2, deckId);
            statement.bindString(3, name);
            statement.bindString(4, shortName);
            statement.bindString(5, description);
            statement.bindString(6, group);
            statement.bindString(7, "");
            statement.bindLong(8, version);
            statement.bindLong(9, sortOrder);
            statement.bindString(10, listText);
            {
                String temp = activeText;
                if (temp == null) {
                    temp = "";
                }
                statement.bindString(11, temp);
            }
            {
                String temp = altActiveText;
                if (temp == null) {
                    temp = "";
                }
                statement.bindString(12, temp);
            }
            statement.bindString(13, "");
            try {
                statement.execute();
            }
            catch (SQLException ex) {
                app.helper.crashWithMessage("Failed to execute query (wordList insert) with message: " + ex.getLocalizedMessage());
            }
            statement.close();
            activeDirty = false;
            detailsDirty = false;
            listChanged = false;
        }

        /**
         * Checks sqlite_master for the table and returns when it exists; otherwise it creates the
         * table and seeds the built-in lists, so seed rows are inserted only together with a new
         * table.
         */
        private static void createTableIfMissing() {
            String sql = "select name from sqlite_master where type='table' AND name='WordList';";
            SQLiteDatabase db = app.settings.getDatabase();
            SQLiteStatement statement = null;
            // Any returned row means the table exists.
            Cursor c = db.rawQuery(sql, null);
            boolean found = false;
            while (c.moveToNext()) {
                found = true;
            }
            c.close();
            if (found) {
                return;
            }
            try {
                // Column order here is the positional order that insert binds and that loadForDeck
                // reads by cursor index.
                statement = app.settings.getDatabase().compileStatement("create table WordList ( ID INTEGER PRIMARY KEY, DeckID INTEGER NOT NULL, Name TEXT NOT NULL, ShortName TEXT NOT NULL, Description TEXT NOT NULL, WLGroup TEXT NOT NULL, WLGroup2 TEXT NOT NULL, Version INTEGER NOT NULL, SortOrder INTEGER NOT NULL, ListText TEXT NOT NULL, ActiveText TEXT NOT NULL, AltActiveText TEXT NOT NULL, FutureText TEXT NOT NULL);");
            }
            catch (SQLException ex) {
                app.helper.crashWithMessage("Failed to prepare statement (wordList create table) with message: " + ex.getLocalizedMessage());
            }
            try {
                statement.execute();
            }
            catch (SQLException ex) {
                app.helper.crashWithMessage("Failed to execute query (wordList create table) with message: " + ex.getLocalizedMessage());
            }
            statement.close();
            // Seeds list ids 1 to 3 for decks 1 to 3. Each text has name and description lines,
            // Deck and Version headers that parseListText skips, Format, then an unnamed G1 whose
            // first G2 is Quick List, the subgroup used by the session's addCard, removeCard and
            // containsCard. Deck 1 also gets a second G1 named Default with no subgroups.
            WordList defaultList = new WordList(1, 1, "My Lists", "My Lists", "User created lists", "", 1, 1, "My Lists\r\nUser created lists\r\nDeck\t1\r\nVersion\t1\r\nFormat\t1\r\nG1\r\nG2\tQuick List\r\nG1\tDefault", null, null, null);
            defaultList.insert();
            defaultList = new WordList(2, 2, "My Lists", "My Lists", "User created lists", "", 1, 1, "My Lists\r\nUser created lists\r\nDeck\t2\r\nVersion\t1\r\nFormat\t1\r\nG1\r\nG2\tQuick List", null, null, null);
            defaultList.insert();
            defaultList = new WordList(3, 3, "My Lists", "My Lists", "User created lists", "", 1, 1, "My Lists\r\nUser created lists\r\nDeck\t3\r\nVersion\t1\r\nFormat\t1\r\nG1\r\nG2\tQuick List", null, null, null);
            defaultList.insert();

            // One text is read and shared by lists 11 and 12, for decks 1 and 2, with SortOrder 2
            // so they load after My Lists. The active text 0:0 flags the first subgroup of the
            // first group for deck index 0 only.
            String tocfl = app.helper.readTextFileEncoded("WordLists/TOCFL.txt", true);
            defaultList = new WordList(11, 1, "TOCFL", "TOCFL", "Taiwan's national standardized test for Chinese language proficiency", "English", 1, 2, tocfl, "0:0", null, null);
            defaultList.insert();
            defaultList = new WordList(12, 2, "TOCFL", "TOCFL", "Taiwan's national standardized test for Chinese language proficiency", "English", 1, 2, tocfl, "0:0", null, null);
            defaultList.insert();
        }

        /**
         * Removes only the row; the caller drops the object from its session.
         */
        private void delete() {
            SQLiteStatement statement = null;
            try {
                statement = app.settings.getDatabase().compileStatement("delete from WordList where ID = ?");
            }
            catch (SQLException ex) {
                app.helper.crashWithMessage("Failed to prepare statement (wordList delete) with message: " + ex.getLocalizedMessage());
            }
            statement.bindLong(1, id);
            try {
                statement.execute();
            }
            catch (SQLException ex) {
                app.helper.crashWithMessage("Failed to execute query (wordList delete) with message: " + ex.getLocalizedMessage());
            }
            statement.close();
        }

        /**
         * Does nothing unless a dirty flag is set. updateActiveText runs first so the stored
         * active texts reflect current subgroup flags; a full update is written when details or
         * the list structure changed, otherwise only SortOrder and the active texts.
         */
        private void save(boolean isLoading) {
            if ((activeDirty == false) && (detailsDirty == false) && (listChanged == false)) {
                return;
            }
            updateActiveText();
            // During loading, the lists are not marked for the next sync.
            if (isLoading == false) {
                app.settings.getDeckDatabase().setWordListsSynced(true);
            }

            if ((detailsDirty) || (listChanged)) {
                // listText is rebuilt only when the structure changed; a details-only change keeps
                // the stored text.
                if (listChanged) {
                    listText = toListText();
                }
                SQLiteStatement statement = null;
                try {
                    statement = app.settings.getDatabase().compileStatement("update WordList set Name = ?, ShortName = ?, Description = ?, WLGroup = ?, Version = ?, SortOrder = ?, ListText = ?, ActiveText = ?, AltActiveText = ? where ID = ?");
                }
                catch (SQLException ex) {
                    app.helper.crashWithMessage("Failed to prepare statement (wordList update) with message: " + ex.getLocalizedMessage());
                }
                statement.bindString(1, name);
                statement.bindString(2, shortName);
                statement.bindString(3, description);
                statement.bindString(4, group);
                statement.bindLong(5, version);
                statement.bindLong(6, sortOrder);
                statement.bindString(7, listText);
                {
                    String temp = activeText;
                    if (temp == null) {
                        temp = "";
                    }
                    statement.bindString(8, temp);
                }
                {
                    String temp = altActiveText;
                    if (temp == null) {
                        temp = "";
                    }
                    statement.bindString(9, temp);
                }
                statement.bindLong(10, id);
                try {
                    statement.execute();
                }
                catch (SQLException ex) {
                    app.helper.crashWithMessage("Failed to execute query (wordList update) with message: " + ex.getLocalizedMessage());
                }
                statement.close();
                // Clearing all three flags after the write means the next save does nothing until
                // something changes again.
                activeDirty = false;
                detailsDirty = false;
                listChanged = false;
                Log.v("ept", "Saved Full");
            }
            else if (activeDirty) {
                SQLiteStatement statement = null;
                try {
                    statement = app.settings.getDatabase().compileStatement("update WordList set SortOrder = ?, ActiveText = ?, AltActiveText = ? where ID = ?");
                }
                catch (SQLException ex) {
                    app.helper.crashWithMessage("Failed to prepare statement (wordList update2) with message: " + ex.getLocalizedMessage());
                }
                statement.bindLong(1, sortOrder);
                {
                    String temp = activeText;
                    if (temp == null) {
                        temp = "";
                    }
                    statement.bindString(2, temp);
                }
                {
                    String temp = altActiveText;
                    if (temp == null) {
                        temp = "";
                    }
                    statement.bindString(3, temp);
                }
                statement.bindLong(4, id);
                try {
                    statement.execute();
                }
                catch (SQLException ex) {
                    app.helper.crashWithMessage("Failed to execute query (wordList update2) with message: " + ex.getLocalizedMessage());
                }
                statement.close();
                activeDirty = false;
                detailsDirty = false;
                listChanged = false;
                Log.v("ept", "Saved");
            }
        }

        /**
         * Builds a WordList for each row whose DeckID equals deck.getTimeLimit(), ordered by
         * SortOrder, so list position and sortOrder start out aligned. Cursor indexes follow the
         * create-table column order and skip WLGroup2 at 6 and FutureText at 12.
         */
        private static ArrayList loadForDeck(Deck deck, WordListSession session) {
            ArrayList lists = new ArrayList();
            SQLiteDatabase database = app.settings.getDatabase();
            Cursor result = database.rawQuery("select * from WordList where DeckID = " + deck.getTimeLimit() + " order by SortOrder", null);
            while (result.moveToNext()) {
                lists.add(new WordList(result.getInt(0), result.getInt(1), result.getString(2), result.getString(3), result.getString(4), result.getString(5), result.getInt(7), result.getInt(8), result.getString(9), result.getString(10), result.getString(11), session));
            }
            result.close();
            return lists;
        }

        /**
         * Sets flags for both deck indexes from activeText and altActiveText. It only ever sets
         * flags to true. Entries without exactly one colon, and group or subgroup indexes outside
         * the parsed structure, are skipped. For example, 0:0,2;1:1 sets subgroups 0 and 2 of
         * group 0 and subgroup 1 of group 1.
         */
        public void applyActiveText() {
            for (int deckIndex = 0; deckIndex < 2; ++deckIndex) {
                String text;
                if (deckIndex == 0) {
                    text = activeText;
                }
                else {
                    text = altActiveText;
                }
                Log.v("ept", "** loading " + name + "  " + deckIndex + ": " + text);
                // A null text leaves that deck index's flags unchanged.
                if (text == null) {
                    continue;
                }
                // Entries are "groupIndex:subgroupIndex,subgroupIndex,..." separated by ';'.
                String[] entries = text.split(";", -1);
                for (String entry : entries) {
                    String[] subgroups = entry.split(":", -1);
                    if (subgroups.length == 2) {
                        int groupIndex = app.helper.parseIntSafe(subgroups[0]);
                        if ((groupIndex >= 0) && (groupIndex < groups.size())) {
                            WordListGroup thisGroup = (WordListGroup) groups.get(groupIndex);
                            // Each comma-separated piece selects a subgroup of thisGroup by its
                            // position.
                            String[] cardIndexes = subgroups[1].split(",", -1);
                            for (String cardIndexString : cardIndexes) {
                                int cardIndex = app.helper.parseIntSafe(cardIndexString);
                                if ((cardIndex >= 0) && (cardIndex < thisGroup.subgroups.size())) {
                                    ((WordListSubgroup)thisGroup.subgroups.get(cardIndex)).setFlagSilently(deckIndex, true);
                                }
                            }
                        }
                    }
                }
            }
        }

        public String parseListText() {
            // Groups are cleared first and filled as lines are read, so after an error the groups
            // parsed before the failing line remain.
            groups.clear();
            ArrayList groupNames = new ArrayList();
            ArrayList subgroupNames = new ArrayList();
            HashMap cardIds = new HashMap();
            // Fewer than three lines is rejected, with groups already cleared.
            String[] lines = listText.split("\r\n", -1);
            if (lines.length < 3) {
                return "Less than 3 lines (" + lines.length + ")";
            }
            // lineNo counts every line from 1, including header and blank lines, so error messages
            // give positions in the text.
            int lineNo = 1;
            boolean formatDone = false;
            WordListGroup curRow = null;
            WordListSubgroup curGroup = null;
            for (String line : lines) {
                String[] fields = line.split("\t", -1);
                // split always returns at least one element, so fields[0] exists even for an empty
                // line.
                if (lineNo == 1) {
                    if (fields[0].length() == 0) {
                        return "No list name.";
                    }
                }
                else if (lineNo == 2) {
                    if (fields[0].length() == 0) {
                        return "No list description.";
                    }
                }
                else if (formatDone == false) {
                    // Only a Format line with exactly two fields ends the header; Deck and Version
                    // lines before it change nothing.
                    if (fields[0].equals("Format")) {
                        if (fields.length == 2) {
                            app.helper.parseIntSafe(fields[1]);
                            formatDone = true;
                        }
                    }
                }
                else if (line.length() == 0) {
                    // Blank lines are skipped.
                }
                else if (fields[0].equals("G1")) {
                    // A G1 without a tab gets an empty name; toListText writes such a group back
                    // as a bare G1.
                    String rowName = "";
                    if (fields.length == 2) {
                        rowName = fields[1];
                    }
                    curRow = new WordListGroup(rowName, this);
                    groups.add(curRow);
                    // The duplicate check runs after the group is added, so a rejected group still
                    // appears in groups. Group names must be unique across the whole list.
                    if (groupNames.contains(curRow.name)) {
                        return "Group 1 name on line " + lineNo + " already used: " + curRow.name;
                    }
                    groupNames.add(curRow.name);
                    // Subgroup names need only be unique within one group, so the name set resets
                    // here; curGroup is cleared so that card lines cannot fall into the previous
                    // group's subgroup.
                    subgroupNames.clear();
                    curGroup = null;
                }
                else if ((fields[0].equals("G2")) && (fields.length == 2)) {
                    curGroup = new WordListSubgroup(fields[1], curRow);
                    curRow.subgroups.add(curGroup);
                    if (subgroupNames.contains(curGroup.name)) {
                        return "Group 2 name in line " + lineNo + " already used: " + curGroup.name;
                    }
                    subgroupNames.add(curGroup.name);
                    // Card ids need only be unique within one subgroup; the same id may appear in
                    // several subgroups and groups.
                    cardIds.clear();
                }
                else {
                    // A line that is neither G1 nor a G2 with a name is read as a card id, and a
                    // value of 0 is rejected.
                    int value = app.helper.parseIntSafe(fields[0]);
                    if (value == 0) {
                        return "Card ID = 0 on line " + lineNo;
                    }
                    if (curRow == null) {
                        return "No active SubGroup1 on line " + lineNo;
                    }
                    if (curGroup == null) {
                        return "No active SubGroup2 on line " + lineNo;
                    }
                    // Ids are keyed as strings in the local cardIds map, which serves only as a
                    // set.
                    String valueString = "" + value;
                    if (cardIds.containsKey(valueString)) {
                        return "Card ID on line " + lineNo + " already used: " + value;
                    }
                    cardIds.put(valueString, "");
                    curGroup.cardIds.add(value);
                }
                ++lineNo;
            }
            return null;
        }

        /**
         * Lists 1 and 2 are the seeded My Lists of decks 1 and 2.
         */
        public boolean isMainDeck() {
            return (id == 1) || (id == 2);
        }

        /**
         * Inverse of parseListText: it writes name, description, Deck, Version and a fixed Format
         * 1 header, then each group with its subgroups and card ids, joined with CRLF. Given a
         * non-empty name and description, parsing the result gives back the same groups, subgroups
         * and ids in the same order.
         */
        public String toListText() {
            ArrayList lines = new ArrayList();
            lines.add(name);
            lines.add(description);
            lines.add("Deck\t" + deckId);
            lines.add("Version\t" + version);
            lines.add("Format\t1");
            for (WordListGroup group : (ArrayList<WordListGroup>) groups) {
                if ((group.name == null) || (group.name.length() == 0)) {
                    lines.add("G1");
                }
                else {
                    lines.add("G1\t" + group.name);
                }
                for (WordListSubgroup subgroup : (ArrayList<WordListSubgroup>) group.subgroups) {
                    lines.add("G2\t" + subgroup.name);
                    for (int cardId : (ArrayList<Integer>) subgroup.cardIds) {
                        lines.add("" + cardId);
                    }
                }
            }
            return app.helper.joinList(lines, "\r\n");
        }

        /**
         * Rebuilds activeText and altActiveText from the subgroup flags, listing only groups with
         * a flagged subgroup and writing null when none is flagged. For example, with subgroups 0
         * and 2 of group 0 flagged and nothing flagged in group 1, the text is 0:0,2.
         */
        public void updateActiveText() {
            for (int deckIndex = 0; deckIndex < 2; ++deckIndex) {
                ArrayList groupStrings = new ArrayList();
                ArrayList cardStrings = new ArrayList();
                groupStrings.clear();
                for (WordListGroup group : (ArrayList<WordListGroup>) groups) {
                    cardStrings.clear();
                    for (WordListSubgroup subgroup : (ArrayList<WordListSubgroup>) group.subgroups) {
                        if (subgroup.isFlagSet(deckIndex)) {
                            // indexOf compares by identity, since WordListSubgroup does not
                            // override equals, so it yields the subgroup's position in its group.
                            cardStrings.add("" + group.subgroups.indexOf(subgroup));
                        }
                    }
                    if (cardStrings.size() == 0) {
                        continue;
                    }
                    // The group's position in groups is the same index that applyActiveText uses
                    // to look it up.
                    groupStrings.add(groups.indexOf(group) + ":" + app.helper.joinList(cardStrings, ","));
                }
                String text = app.helper.joinList(groupStrings, ";");
                if (text.length() == 0) {
                    text = null;
                }
                if (deckIndex == 0) {
                    activeText = text;
                }
                else {
                    altActiveText = text;
                }
                Log.v("ept", "** save " + name + "  " + deckIndex + ": " + text);
            }
        }
    }

    /**
     * Per-deck owner of the loaded lists, kept in SortOrder order. processLists turns them into
     * the deck's card order, and listsProcessed records that this happened since the last reset.
     */
    public static class WordListSession {
        private ArrayList lists;
        private Deck deck;
        public boolean listsProcessed;
        public boolean deferred;

        /**
         * ensureTable runs before the load so that the table and its seed rows exist before they
         * are queried.
         */
        public WordListSession(Deck aDeck) { super();
            deck = aDeck;
            if (lists == null) {
                WordList.ensureTable();
                lists = WordList.loadForDeck(aDeck, this);
            }
        }

        /**
         * Assigns sortOrder 1, 2, 3 and so on in current list order, marking only lists whose
         * value changed, and saves them as a user change. Then the deck's session, and for deck
         * tag 1 also the session of deck tag 2, is reset, and each visible card's stage slots
         * equal to 1 get rank 0.
         */
        private void renumberLists() {
            if (deck.getTimeLimit() == 2) {
                app.helper.crashWithMessage("Can't call processAfter for character deck");
            }
            int index = 0;
            for (WordList list : (ArrayList<WordList>) lists) {
                ++index;
                // activeDirty is enough here because the short update also writes SortOrder.
                if (list.sortOrder != index) {
                    list.sortOrder = index;
                    list.activeDirty = true;
                }
            }

            saveLists(false);

            ArrayList decks = new ArrayList();
            decks.add(deck);
            if (deck.getTimeLimit() == 1) {
                // Lists of deck tag 1 also drive deck tag 2, so that deck gets the same reset and
                // rank change.
                decks.add(Deck.findByTag(app.settings.getItems(), 2, true));
            }
            for (Object objectRef : decks) {
                // This local shadows the deck field inside the loop.
                Deck deck = (Deck) objectRef;
                deck.getOrCreateWordListSync().reset();
                for (Object objectRef2 : deck.getVisibleCards()) {
                    Card card = (Card) objectRef2;
                    // Four stage slots per card are checked.
                    for (int stage = 0; stage < 4; ++stage) {
                        if (card.getStageAt(stage) == 1) {
                            card.setRankAt(0, stage);
                        }
                    }
                }
            }
        }

        /**
         * Walks the lists in order and marks each visible card they reach: bundled the first time
         * any list reaches it, locked the first time a subgroup flagged for the current deck index
         * reaches it, and items collecting every subgroup that holds it. With cardArray, locked
         * cards are added in list order and then each other visible card in deck order; with null,
         * only the counts are produced.
         */
        private void processLists(ArrayList cardArray) {
            Log.v("ept", "ProcessLists: " + (cardArray == null ? "count only" : "full") + "  " + deck.getDisplayName());
            // Collecting requires an empty cardArray and no active cards, so the order is built
            // from scratch.
            if (cardArray != null) {
                if (cardArray.size() != 0) {
                    app.helper.crashWithMessage("cardArray not empty in processLists");
                }
                if (deck.getActiveCards().size() != 0) {
                    app.helper.crashWithMessage("studyCardInArray not empty in processLists");
                }
            }
            for (WordList list : (ArrayList<WordList>) lists) {
                list.addedCount = 0;
                list.activeCount = 0;
            }
            // State from an earlier pass is cleared first, because bundled, locked and items are
            // only set in the loop below.
            for (Card card : (ArrayList<Card>) deck.getVisibleCards()) {
                card.setLocked(false);
                card.setBundled(false);
                if (card.items != null) {
                    card.items.clear();
                }
            }

            // Swapped options choose deck index 1, the flags kept in altActiveText.
            int deckIndex;
            if (deck.getOptions().isSwapped()) {
                deckIndex = 1;
            }
            else {
                deckIndex = 0;
            }

            for (WordList list : (ArrayList<WordList>) lists) {
                for (Iterator<WordListGroup> iteratorGroups = list.groups.iterator(); iteratorGroups.hasNext(); ) {
                    WordListGroup group = iteratorGroups.next();
                    for (Iterator<WordListSubgroup> iteratorSubGroups = group.subgroups.iterator(); iteratorSubGroups.hasNext(); ) {
                        WordListSubgroup subgroup = iteratorSubGroups.next();
                        for (int cardId : (ArrayList<Integer>) subgroup.cardIds) {
                            Card card = null;
                            // Card ids are 1-based positions in the visible cards; an id out of
                            // range is skipped, and deck tag 200 skips all marking.
                            if ((cardId > 0) && (cardId <= deck.getVisibleCards().size())) {
                                card = (Card) deck.getVisibleCards().get(cardId - 1);
                            }
                            if ((card != null) && (deck.getTimeLimit() != 200)) {
                                // Bundled makes activeCount count a card only in the first list
                                // that reaches it.
                                if (card.getBundled() == false) {
                                    ++list.activeCount;
                                    card.setBundled(true);
                                }
                                // Locked keeps a card from being added twice when several flagged
                                // subgroups hold it.
                                if ((subgroup.isFlagSet(deckIndex)) && (card.getLocked() == false)) {
                                    if (cardArray != null) {
                                        cardArray.add(card);
                                    }
                                    ++list.addedCount;
                                    card.setLocked(true);
                                }
                                if (card.items == null) {
                                    card.items = new ArrayList();
                                }
                                if ((card.items.contains(subgroup)) == false) {
                                    card.items.add(subgroup);
                                }
                            }
                        }
                    }
                }
            }
            // Unflagged cards follow in deck order. Example: five visible cards and one flagged
            // subgroup holding ids 3 and 1 give c3, c1, c2, c4, c5.
            if (cardArray != null) {
                for (Card card : (ArrayList<Card>) deck.getVisibleCards()) {
                    if (card.getLocked() == false) {
                        cardArray.add(card);
                    }
                }
                // Each visible card is added once, either as locked or as left over, so the two
                // sizes must match.
                if (cardArray.size() != deck.getVisibleCards().size()) {
                    app.helper.crashWithMessage("Mismatch in word list's sorted card array count: " + cardArray.size() + " vs " + deck.getVisibleCards().size());
                }
            }
            listsProcessed = true;
        }

        /**
         * Adds to the first subgroup of the first group of the user list, which in the seeded
         * lists is Quick List.
         */
        public void addCard(Card card) {
            WordList userDeck = getUserList();
            WordListSubgroup subgroup = (WordListSubgroup) ((WordListGroup) userDeck.groups.get(0)).subgroups.get(0);
            subgroup.addCard(card);
        }

        /**
         * The row is deleted, the list dropped, and the remaining lists renumbered, which also
         * resets the sessions.
         */
        public void deleteList(WordList wordList) {
            if (deck.getTimeLimit() == 2) {
                app.helper.crashWithMessage("Can't call deleteList for character deck");
            }
            wordList.delete();
            lists.remove(wordList);
            renumberLists();
        }

        public boolean containsCard(Card card) {
            WordList userDeck = getUserList();
            WordListSubgroup subgroup = (WordListSubgroup) ((WordListGroup) userDeck.groups.get(0)).subgroups.get(0);
            return subgroup.containsCard(card);
        }

        /**
         * toIndex counts positions after the removal: moving 0 to 2 in A, B, C gives B, C, A.
         */
        public void moveList(int fromIndex, int toIndex) {
            if (deck.getTimeLimit() == 2) {
                app.helper.crashWithMessage("Can't call moveList for character deck");
            }
            WordList wordList = (WordList) lists.get(fromIndex);
            lists.remove(fromIndex);
            lists.add(toIndex, wordList);
            renumberLists();
        }

        /**
         * Fills cardArray with the full study order; processLists requires it to be empty.
         */
        public void processListsCollecting(ArrayList cardArray) {
            processLists(cardArray);
        }

        /**
         * Updates activeCount and addedCount and the card marks without building an order.
         */
        public void processListsCountOnly() {
            processLists(null);
        }

        public void removeCard(Card card) {
            WordList userDeck = getUserList();
            WordListSubgroup subgroup = (WordListSubgroup) ((WordListGroup) userDeck.groups.get(0)).subgroups.get(0);
            subgroup.removeCard(card);
        }

        /**
         * Each list writes only if one of its dirty flags is set.
         */
        public void saveLists(boolean isLoading) {
            for (WordList list : (ArrayList<WordList>) lists) {
                list.save(isLoading);
            }
        }

        /**
         * The first list with an id below 10 counts as the user's list; with the seed data that is
         * list 1, 2 or 3 of its deck.
         */
        public WordList getUserList() {
            for (WordList list : (ArrayList<WordList>) lists) {
                if (list.id < 10) {
                    return list;
                }
            }
            app.helper.crashWithMessage("user word list not found");
            return null;
        }

        /**
         * Clears the deck's study state and answer items and sets listsProcessed to false.
         */
        public void reset() {
            deck.resetStudyState();
            deck.getAnswerItems(true).clear();
            listsProcessed = false;
        }

        /**
         * Resets only when the deck has no active cards; otherwise it only sets deferred and
         * leaves the current state as it is.
         */
        public void resetIfEmpty() {
            if (deck.getActiveCards().size() == 0) {
                reset();
            }
            else {
                deferred = true;
            }
        }

        public ArrayList<WordList> getLists() {
            return lists;
        }

        /**
         * Linear search by list id; returns null when no list has it.
         */
        public WordList findListById(int aId) {
            for (WordList list : (ArrayList<WordList>) lists) {
                if (list.id == aId) {
                    return list;
                }
            }
            return null;
        }
    }

    /**
     * AppContext singleton through which the nested classes reach the database, settings and
     * helper.
     */
    private static AppContext app = AppContext.getInstance();

    /**
     * Only deck ids 1 and 3 pass the check. The new list goes last, with sortOrder one past the
     * current count; it is inserted into the table and then added to the session, its text parsed
     * by the constructor and its active texts left empty.
     */
    public static WordList addListFromApi(PinyinHelper.WordListInfo info) {
        if ((info.deckId != 1) && (info.deckId != 3)) {
            app.helper.crashWithMessage("Invalid deck ID in addListFromApi");
        }
        Deck deck = Deck.findByTag(app.settings.getItems(), info.deckId, true);
        WordList newList = new WordList(info.id, info.deckId, info.name, info.shortName, info.description, info.group, info.version, deck.getOrCreateWordListSync().getLists().size() + 1, info.text, null, null, deck.getWordListSync());
        newList.insert();
        deck.getOrCreateWordListSync().getLists().add(newList);
        return newList;
    }

    /**
     * Reads a workbook and checks its layout: A1 must be Word List, A2 Group and B2 Chinese, and
     * later rows with both cells empty are skipped. A group name carries forward to following rows
     * that leave A empty, the first data row must name one, and every data row needs Chinese.
     */
    public static void importExcel(String filePath) {
        XlsxWriter writer = new XlsxWriter();
        DocumentInfo info = writer.readWorkbook(filePath);
        // A non-null path in the returned info carries the read error; title carries the sheet as
        // newline-separated rows of tab-separated cells.
        if (info.path != null) {
            showError("Excel file could not be read.  Error: " + info.path);
            return;
        }
        Deck.findByTag(app.settings.getItems(), 1, true);

        HashMap groups = new HashMap();
        ArrayList cards = new ArrayList();
        String[] lines = info.title.split("\n", -1);
        String currentGroup = null;
        String groupStr = null;
        String chineseStr = null;
        // rowCount includes skipped empty rows, so messages give the sheet's own row numbers.
        int rowCount = 1;
        for (String line : lines) {
            String[] fields = line.split("\t", -1);
            // Cells are trimmed, so a cell of spaces counts as empty.
            groupStr = fields[0].trim();
            if (fields.length < 2) {
                chineseStr = "";
            }
            else {
                chineseStr = fields[1].trim();
            }
            if (rowCount == 1) {
                if (groupStr.equals("Word List") == false) {
                    showError("\"Word List\" expected in cell A1.");
                    return;
                }
            }
            else if (rowCount == 2) {
                if (groupStr.equals("Group") == false) {
                    showError("\"Group\" expected in cell A2.");
                    return;
                }
                else if (chineseStr.equals("Chinese") == false) {
                    showError("\"Chinese\" expected in cell B2.");
                    return;
                }
            }
            else if ((groupStr.length() != 0) || (chineseStr.length() != 0)) {
                if ((groupStr.length() == 0) && (currentGroup == null)) {
                    showError("No initial group specified (on row 3).");
                    return;
                }
                else if (chineseStr.length() == 0) {
                    showError("No Chinese entered on row " + rowCount + ".");
                    return;
                }
                if (groupStr.length() != 0) {
                    currentGroup = groupStr;
                }
                // One collection per group name is created on first sight of that name.
                ArrayList collect = (ArrayList) groups.get(currentGroup);
                if (collect == null) {
                    collect = new ArrayList();
                    groups.put(currentGroup, collect);
                }
                // Each data row is recorded as its group and Chinese joined by a tab.
                cards.add(currentGroup + "\t" + chineseStr);
            }
            ++rowCount;
        }
        showError("No matching Chinese vocabulary words found.");
    }

    /**
     * Shows the message in an alert through the helper.
     */
    private static void showError(String message) {
        app.helper.showAlert(null, message, 1, null);
    }

    /**
     * Serializes the lists of deck tag 1 as a map whose Array key holds one map per list. Id,
     * DeckId, Version and SortOrder are always present, ActiveText and AltActiveText only when not
     * null; names, description and group are not sent.
     */
    public static String toJson() {
        HashMap result = new HashMap();
        ArrayList decks = new ArrayList();
        result.put("Array", decks);
        ArrayList lists = Deck.findByTag(app.settings.getItems(), 1, true).getOrCreateWordListSync().getLists();
        for (Object objectRef : lists) {
            WordList list = (WordList) objectRef;
            String deckText = null;
            // Only the main lists carry their text; the others are identified by id and version.
            if (list.isMainDeck()) {
                deckText = list.listText;
            }
            HashMap deckDict = new HashMap();
            deckDict.put("Id", list.id);
            deckDict.put("DeckId", list.deckId);
            deckDict.put("Version", list.version);
            deckDict.put("SortOrder", list.sortOrder);
            if (deckText != null) {
                deckDict.put("ListText", deckText);
            }
            if (list.activeText != null) {
                deckDict.put("ActiveText", list.activeText);
            }
            if (list.altActiveText != null) {
                deckDict.put("AltActiveText", list.altActiveText);
            }

            decks.add(deckDict);
        }
        return app.helper.toJsonString(result);
    }

    /**
     * Runs on the sync worker, on the lists parseDecks built from a download, before decodeLists.
     * toJson sends ListText only for lists 1 and 2, so every other list takes the text of the
     * installed list with its id, or, when it is not installed here or is older, the server's text
     * (GetListText on /api/Vocab, as WordListActivity's Add List gets it), with its name and group.
     * Each text must parse. Returns null, or the error text.
     */
    public static String encodeLists(ArrayList lists) {
        for (WordList list : (ArrayList<WordList>) lists) {
            WordList installed = null;
            // When no deck has this tag, the list is treated as not installed.
            Deck deck = Deck.findByTag(app.settings.getItems(), list.deckId, true);
            if (deck != null) {
                installed = deck.getOrCreateWordListSync().findListById(list.id);
            }
            // Installed details replace the downloaded ones, which parseDecks leaves unset.
            if (installed != null) {
                list.name = installed.name;
                list.shortName = installed.shortName;
                list.description = installed.description;
                list.group = installed.group;
            }
            if (list.listText == null) {
                // The installed text is kept when its version is the same or newer; otherwise the
                // server's copy is fetched together with its details and version.
                if ((installed != null) && (installed.version >= list.version)) {
                    list.listText = installed.listText;
                }
                else {
                    PinyinHelper.UpdateRequest request = new PinyinHelper.UpdateRequest();
                    request.action = "GetListText";
                    request.wordListId = list.id;
                    DocumentInfo docInfo = app.helper.getJson(PinyinHelper.getServerUrl() + "/api/Vocab", app.helper.toJsonString(request.toMap()));
                    // A non-null path carries the request error and is returned as is; lists after
                    // this one stay unfilled.
                    if (docInfo.path != null) {
                        return docInfo.path;
                    }
                    PinyinHelper.UpdateRequest reply = PinyinHelper.UpdateRequest.fromMap(docInfo.attributes);
                    // The reply must hold exactly one list, and that list must have text.
                    if ((reply.wordLists == null) || (reply.wordLists.size() != 1) || (reply.wordLists.get(0).text == null)) {
                        return "Invalid response from server.";
                    }
                    PinyinHelper.WordListInfo info = reply.wordLists.get(0);
                    list.name = info.name;
                    list.shortName = info.shortName;
                    list.description = info.description;
                    list.group = info.group;
                    list.version = info.version;
                    list.listText = info.text;
                }
            }
            if ((list.listText == null) || (list.listText.length() == 0)) {
                return "No text for word list " + list.id + ".";
            }
            // A list known only by its text takes name and description from its first two lines.
            String[] lines = list.listText.split("\r\n", -1);
            if (list.name == null) {
                list.name = lines[0];
            }
            if (list.shortName == null) {
                // shortName falls back to the name.
                list.shortName = list.name;
            }
            if (list.description == null) {
                list.description = lines.length > 1 ? lines[1] : "";
            }
            if (list.group == null) {
                list.group = "";
            }
            // Parsing here also builds the groups, so a bad text is found before decodeLists
            // writes anything to the database.
            String error = list.parseListText();
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    /**
     * Reads the Array produced by toJson into bare WordList objects without parsing them, leaving
     * name, shortName, description and group for encodeLists to fill; an absent Array gives an
     * empty list.
     */
    public static ArrayList parseDecks(String json) {
        ArrayList decks = new ArrayList();
        HashMap decoded = app.helper.parseJsonMap(json);
        ArrayList decksSerialized = app.getList(decoded, "Array");
        if (decksSerialized != null) {
            for (Object objectRef : decksSerialized) {
                HashMap data = (HashMap) objectRef;
                WordList newDeck = new WordList();
                newDeck.id = app.getInt(data, "Id");
                newDeck.deckId = app.getInt(data, "DeckId");
                newDeck.version = app.getInt(data, "Version");
                newDeck.sortOrder = app.getInt(data, "SortOrder");
                newDeck.listText = app.getString(data, "ListText");
                newDeck.activeText = app.getString(data, "ActiveText");
                newDeck.altActiveText = app.getString(data, "AltActiveText");
                decks.add(newDeck);
            }
        }
        return decks;
    }

    /**
     * Runs on the main thread (VideoSync.applyDecks) with the lists encodeLists completed. Each one
     * replaces the installed list with its id (details, version, order, text and both active
     * texts) or is added to its deck; installed lists not in the download are kept. The lists are
     * saved without marking the prefs dirty, and the touched sessions are reset so the lists are
     * processed again, as after a reorder.
     */
    public static void decodeLists(ArrayList lists) {
        // Distinct decks touched by the download, in first-seen order.
        ArrayList decks = new ArrayList();
        for (WordList list : (ArrayList<WordList>) lists) {
            Deck deck = Deck.findByTag(app.settings.getItems(), list.deckId, true);
            WordListSession session = deck.getOrCreateWordListSync();
            WordList installed = session.findListById(list.id);
            // The constructor parses and flags a new list; it is then written to the table and
            // appended, and the sort below moves it to its sortOrder.
            if (installed == null) {
                installed = new WordList(list.id, list.deckId, list.name, list.shortName, list.description, list.group, list.version, list.sortOrder, list.listText, list.activeText, list.altActiveText, session);
                installed.insert();
                session.getLists().add(installed);
            }
            else {
                installed.name = list.name;
                installed.shortName = list.shortName;
                installed.description = list.description;
                installed.group = list.group;
                installed.version = list.version;
                installed.sortOrder = list.sortOrder;
                installed.listText = list.listText;
                installed.activeText = list.activeText;
                installed.altActiveText = list.altActiveText;
                // Parsing rebuilds the groups with every flag clear; the active texts then set them.
                installed.parseListText();
                installed.applyActiveText();
                // detailsDirty makes the save below write the full row, text and active texts
                // included.
                installed.detailsDirty = true;
            }
            if (!decks.contains(deck)) {
                decks.add(deck);
            }
        }
        // As in renumberLists, a change to deck tag 1 lists also resets deck tag 2.
        Deck deck2 = Deck.findByTag(app.settings.getItems(), 2, true);
        for (Object objectRef : new ArrayList(decks)) {
            Deck deck = (Deck) objectRef;
            WordListSession session = deck.getOrCreateWordListSync();
            // Updated orders and appended lists can leave the session out of order, so it is
            // sorted by sortOrder before saving.
            Collections.sort(session.getLists(), new Comparator<WordList>() {
                public int compare(WordList a, WordList b) {
                    return a.sortOrder - b.sortOrder;
                }
            });
            session.saveLists(true);
            // The save comes before the reset, so the rows already hold the downloaded state when
            // the session is marked unprocessed.
            session.reset();
            // Deck tag 2 is reset from here only when it was not in the download itself; otherwise
            // its own pass resets it.
            if ((deck.getTimeLimit() == 1) && (deck2 != null) && !decks.contains(deck2)) {
                deck2.getOrCreateWordListSync().reset();
            }
        }
    }

}
