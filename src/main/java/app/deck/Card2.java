/*
 * Holds one card row, keeping its three stored columns (a tab-separated text string, a
 * tab-separated meta string and a little-endian numeric blob) raw until an accessor first needs
 * them, then unpacking each one on its own into arrays and scalars. A raw value stays non-null
 * until its unpack method runs and sets it to null, and each accessor of packed data checks for
 * that before reading. packFields, packMeta and packBlob hand the raw value back unchanged while
 * it is still packed. Setters compare against the current value, and only a real change raises a
 * dirty flag. save turns the flags into an UPDATE of just the changed columns, while insert writes
 * all three as a new row; loadForDeck builds one instance per row of a deck.
 */
package app.deck;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import app.data.Database;
import app.model.AesCipher;
import app.util.BlobUtils;

import java.util.ArrayList;
import java.util.Locale;

public class Card2 {
    // Shared empty list returned by getCategory when a slot is empty
    private static ArrayList emptyList;

    // ── Internal unpacked data (populated lazily from blob / packed strings) ──
    private byte[] blob;
    /**
     * Together with blob, these raw strings act as "not yet unpacked" markers: non-null means the
     * matching unpack method has not run yet, and null means the unpacked members are
     * authoritative and must be packed again.
     */
    private String packedFields;       // tab-separated fields (raw DB string)
    private String packedMeta;         // tab-separated meta fields (raw DB string)

    /**
     * When set, the meta column holds only the title: unpackMeta takes the first piece as the
     * title, and packMeta writes just the title.
     */
    private boolean legacy;
    /**
     * When set, the nine fields and the media notes and link are stored encrypted with the
     * database key; front, back and extra fields and the title are always stored as plain text.
     */
    private boolean encrypted;

    /**
     * Nine text fields from the text column; an empty piece leaves its entry null.
     */
    private String[] fields = new String[9];
    private String title;
    private String mediaNotes, mediaLink;
    /**
     * Five media slots per side, addressed by the digit after the P or S prefix in the packed slot
     * segment.
     */
    private MediaRef[] frontSlots = new MediaRef[5];
    private MediaRef[] backSlots = new MediaRef[5];
    private String[] frontFields = new String[5];
    private String[] backFields = new String[5];
    private String[] extraFields = new String[4];

    /**
     * Per-side lists of Integer category ids; a null entry means no categories. The first id of a
     * side goes into two bytes at the head of the blob, and the others go into the extra section.
     */
    private ArrayList[] categories = new ArrayList[4];

    /**
     * For each side, the rank and flag share one nibble: flagged adds 3. So an unflagged rank only
     * survives a blob round trip when it is 0 to 2, and a flagged rank only when rank plus 3 fits
     * in four bits.
     */
    private int[] ranks = new int[4];
    private boolean[] flagged = new boolean[4];
    private int[] scales = new int[4];
    private int[] intervals = new int[4];
    private int[] steps = new int[4];
    private int[] levels = new int[4];
    private int[] limits = new int[4];
    private double[] factors = new double[4];
    private double[] ratios = new double[4];
    private boolean suspended, locked;
    private boolean textChanged, numbersChanged;
    private int timer;
    private int dueDay;
    private int dueTime;
    /**
     * Only kept in memory; none of the pack methods writes sort orders.
     */
    private int[] sortOrders = new int[4];
    private int cardId, deckId;

    /**
     * dirtyFields, dirtyMeta and dirtyNumbers come from edits to unpacked values and make save
     * stamp the blob. dirtyPackedFields, dirtyPackedMeta and dirtyBlob come from raw replacements
     * or blob-only setters, and those columns are written without the stamp.
     */
    private boolean dirtyFields, dirtyMeta, dirtyNumbers,
        dirtyPackedFields, dirtyPackedMeta, dirtyBlob;

    /**
     * Creates a card from a database row.
     */
    public Card2(int cardId, int deckId, String cardText, String metaText,
                 byte[] cardBlob, boolean encrypted) {
        // Only stores the raw column values; parsing waits until an accessor needs it.
        this.cardId = cardId;
        this.deckId = deckId;
        packedFields = cardText;
        packedMeta = metaText;
        blob = cardBlob;
        this.encrypted = encrypted;
    }

    /**
     * Creates a new, unsaved card for a deck.
     */
    public Card2(int deckId, boolean encrypted) {
        // All packed values stay null, so accessors read defaults without unpacking; the card has
        // no row until insert runs.
        this.deckId = deckId;
        this.encrypted = encrypted;
    }

    // Number of 4-byte words in the packed blob.
    private int computeBlobLength() {
        // Size in words: 28 fixed words plus the extra-category section. For example, category
        // lists of sizes 3, 1, 0 and 2 give 3 extra ids plus 2 words of counts, so 33 words, or
        // 132 bytes.
        return countExtraCategories() + 28;
    }

    private int countExtraCategories() {
        // Counts every id beyond the first of each side, plus 2 words for the four 16-bit counts
        // whenever there is at least one such id. If no side has more than one category the result
        // is 0 and the blob has no extra section. getCategory unpacks the blob if needed.
        int extraCount = 0;
        for (int i = 0; i < 4; i++)
            if (getCategory(i).size() > 1)
                extraCount += getCategory(i).size() - 1;
        if (extraCount != 0)
            extraCount += 2;
        return extraCount;
    }

    public static void deleteByDeck(int deckId) {
        // Removes every card row of the given deck through the shared database helper.
        Database.get().execute("delete from Card where DeckID = ?", deckId);
    }

    // ── Lazy unpacking ────────────────────────────────────────────────────────

    /**
     * Parses the numeric blob into categories and scheduling values.
     */
    private void unpackBlob() {
        // Reverse what's going on in blob1ByteArray.
        int length = blob.length;
        // An 80-byte blob is the short layout without ratios and timer; 88 bytes and up is the
        // long layout. Any other length is only logged, and parsing goes on.
        if (length != 80 && length < 88)
            BlobUtils.logger().log("Card blob has incorrect length.");
        boolean version2 = length >= 88;

        // First category of each side
        int a = (blob[0] & 0xFF) + ((blob[1] & 0xFF) << 8);
        int b = (blob[2] & 0xFF) + ((blob[3] & 0xFF) << 8);
        int c = (blob[4] & 0xFF) + ((blob[5] & 0xFF) << 8);
        int d = (blob[6] & 0xFF) + ((blob[7] & 0xFF) << 8);
        // An id of 0 means "no category", so the first id of a side can never be 0.
        // addCategoryQuiet is used because blob is still non-null here: addCategory would call
        // unpackBlob again and mark the card dirty.
        if (a != 0)
            addCategoryQuiet(0, a);
        if (b != 0)
            addCategoryQuiet(1, b);
        if (c != 0)
            addCategoryQuiet(2, c);
        if (d != 0)
            addCategoryQuiet(3, d);

        // Four 16-byte side records start at bytes 8, 24, 40 and 56. Byte 0 holds rank, flag and
        // (side 0 only) suspended; byte 1 holds scale in the low nibble and level in the high
        // nibble. Bytes 2 to 7 are interval, step and limit as 16-bit values, bytes 8 to 11 the
        // factor bits and bytes 12 to 15 the ratio bits.
        int j = 8;

        int a2 = (blob[j] & 0xFF) + ((blob[j + 1] & 0xFF) << 8);
        int a3 = a2 & 0x0F;
        // Low nibble 4 decodes to rank 1 flagged, and 3 to rank 0 flagged; 0 to 2 are plain ranks.
        if (a3 > 2) {
            ranks[0] = a3 - 3;
            flagged[0] = true;
        } else ranks[0] = a3;
        // The suspended bit is only stored in the first side record.
        suspended = (a2 & 0x10) != 0;
        scales[0] = (a2 & 0xF00) >> 8;
        levels[0] = (a2 & 0xF000) >> 12;
        intervals[0] = (blob[j + 2] & 0xFF) + ((blob[j + 3] & 0xFF) << 8);
        steps[0] = (blob[j + 4] & 0xFF) + ((blob[j + 5] & 0xFF) << 8);
        limits[0] = (blob[j + 6] & 0xFF) + ((blob[j + 7] & 0xFF) << 8);
        // The factor is stored as a 32-bit pattern and turned back into a double by the numbers
        // helper, which packBlob mirrors with toBits.
        int sf = (blob[j + 8] & 0xFF) + ((blob[j + 9] & 0xFF) << 8)
            + ((blob[j + 10] & 0xFF) << 16) + ((blob[j + 11] & 0xFF) << 24);
        factors[0] = BlobUtils.numbers().fromBits(sf);
        // Ratios exist only in the long layout; short blobs get the helper's default value
        // instead.
        if (version2) {
            int sr = (blob[j + 12] & 0xFF) + ((blob[j + 13] & 0xFF) << 8)
                + ((blob[j + 14] & 0xFF) << 16) + ((blob[j + 15] & 0xFF) << 24);
            ratios[0] = BlobUtils.numbers().fromBits(sr);
        } else ratios[0] = BlobUtils.numbers().defaultValue();
        j += 16;

        // Second side record, same layout as the first but without a suspended bit.
        int b2 = (blob[j] & 0xFF) + ((blob[j + 1] & 0xFF) << 8);
        int b3 = b2 & 0x0F;
        if (b3 > 2) {
            ranks[1] = b3 - 3;
            flagged[1] = true;
        } else ranks[1] = b3;
        scales[1] = (b2 & 0xF00) >> 8;
        levels[1] = (b2 & 0xF000) >> 12;
        intervals[1] = (blob[j + 2] & 0xFF) + ((blob[j + 3] & 0xFF) << 8);
        steps[1] = (blob[j + 4] & 0xFF) + ((blob[j + 5] & 0xFF) << 8);
        limits[1] = (blob[j + 6] & 0xFF) + ((blob[j + 7] & 0xFF) << 8);
        int st = (blob[j + 8] & 0xFF) + ((blob[j + 9] & 0xFF) << 8)
            + ((blob[j + 10] & 0xFF) << 16) + ((blob[j + 11] & 0xFF) << 24);
        factors[1] = BlobUtils.numbers().fromBits(st);
        if (version2) {
            int sx = (blob[j + 12] & 0xFF) + ((blob[j + 13] & 0xFF) << 8)
                + ((blob[j + 14] & 0xFF) << 16) + ((blob[j + 15] & 0xFF) << 24);
            ratios[1] = BlobUtils.numbers().fromBits(sx);
        } else ratios[1] = BlobUtils.numbers().defaultValue();
        j += 16;

        // Third side record, same layout.
        int c2 = (blob[j] & 0xFF) + ((blob[j + 1] & 0xFF) << 8);
        int c3 = c2 & 0x0F;
        if (c3 > 2) {
            ranks[2] = c3 - 3;
            flagged[2] = true;
        } else ranks[2] = c3;
        scales[2] = (c2 & 0xF00) >> 8;
        levels[2] = (c2 & 0xF000) >> 12;
        intervals[2] = (blob[j + 2] & 0xFF) + ((blob[j + 3] & 0xFF) << 8);
        steps[2] = (blob[j + 4] & 0xFF) + ((blob[j + 5] & 0xFF) << 8);
        limits[2] = (blob[j + 6] & 0xFF) + ((blob[j + 7] & 0xFF) << 8);
        int ab = (blob[j + 8] & 0xFF) + ((blob[j + 9] & 0xFF) << 8)
            + ((blob[j + 10] & 0xFF) << 16) + ((blob[j + 11] & 0xFF) << 24);
        factors[2] = BlobUtils.numbers().fromBits(ab);
        if (version2) {
            int ad = (blob[j + 12] & 0xFF) + ((blob[j + 13] & 0xFF) << 8)
                + ((blob[j + 14] & 0xFF) << 16) + ((blob[j + 15] & 0xFF) << 24);
            ratios[2] = BlobUtils.numbers().fromBits(ad);
        } else ratios[2] = BlobUtils.numbers().defaultValue();
        j += 16;

        // Fourth side record, same layout; it ends at byte 72.
        int d2 = (blob[j] & 0xFF) + ((blob[j + 1] & 0xFF) << 8);
        int d3 = d2 & 0x0F;
        if (d3 > 2) {
            ranks[3] = d3 - 3;
            flagged[3] = true;
        } else ranks[3] = d3;
        scales[3] = (d2 & 0xF00) >> 8;
        levels[3] = (d2 & 0xF000) >> 12;
        intervals[3] = (blob[j + 2] & 0xFF) + ((blob[j + 3] & 0xFF) << 8);
        steps[3] = (blob[j + 4] & 0xFF) + ((blob[j + 5] & 0xFF) << 8);
        limits[3] = (blob[j + 6] & 0xFF) + ((blob[j + 7] & 0xFF) << 8);
        int ag = (blob[j + 8] & 0xFF) + ((blob[j + 9] & 0xFF) << 8)
            + ((blob[j + 10] & 0xFF) << 16) + ((blob[j + 11] & 0xFF) << 24);
        factors[3] = BlobUtils.numbers().fromBits(ag);
        if (version2) {
            int ah = (blob[j + 12] & 0xFF) + ((blob[j + 13] & 0xFF) << 8)
                + ((blob[j + 14] & 0xFF) << 16) + ((blob[j + 15] & 0xFF) << 24);
            ratios[3] = BlobUtils.numbers().fromBits(ah);
        } else ratios[3] = BlobUtils.numbers().defaultValue();
        j += 16;

        // Byte 77 carries flags: 0x04 is locked and 0x08 marks the extra-category section.
        // packBlob also always sets the low two bits.
        locked = (blob[77] & 0x04) != 0;
        // The timer occupies bytes 80 to 83, which only the long layout has.
        if (version2) {
            timer = (blob[80] & 0xFF) + ((blob[81] & 0xFF) << 8)
                + ((blob[82] & 0xFF) << 16) + ((blob[83] & 0xFF) << 24);
        }

        // Extra category ids, present when flagged in byte 77.
        int bytesUsed = 0;
        // The section starts at byte 88 with four 16-bit counts, one per side, followed by 32-bit
        // ids in side order. It needs at least 96 bytes to hold the counts.
        if ((blob[77] & 0x08) != 0 && length >= 96) {
            int a2c = (blob[88] & 0xFF) + ((blob[89] & 0xFF) << 8);
            int b2c = (blob[90] & 0xFF) + ((blob[91] & 0xFF) << 8);
            int c2c = (blob[92] & 0xFF) + ((blob[93] & 0xFF) << 8);
            int d2c = (blob[94] & 0xFF) + ((blob[95] & 0xFF) << 8);
            // Size of the section in words: one per id plus 2 for the counts. For example, counts
            // 2, 0, 0, 1 give 5 words.
            bytesUsed = a2c + b2c + c2c + d2c + 2;
            // Offset relative to byte 88; 8 skips the counts, so ids are read from byte 96 onward.
            int copyFrom = 8;
            for (int i = 0; i < 4; i++)
                for (int k = 0; k < ((i == 0) ? a2c : ((i == 1) ? b2c : ((i == 2) ? c2c : d2c))); k++) {
                    int byte0 = blob[88 + copyFrom];
                    int byte1 = blob[88 + copyFrom + 1];
                    int byte2 = blob[88 + copyFrom + 2];
                    int byte3 = blob[88 + copyFrom + 3];
                    addCategoryQuiet(i, (byte0 & 0xFF) + ((byte1 & 0xFF) << 8)
                        + ((byte2 & 0xFF) << 16) + ((byte3 & 0xFF) << 24));
                    copyFrom += 4;
                }
            // After the loop copyFrom is 8 plus 4 per id, which equals bytesUsed times 4 when the
            // counts were read consistently.
            if (copyFrom != bytesUsed * 4)
                BlobUtils.logger().log("Category read problem in cloud loadBlob.");
        }

        // Word index of the due day: word 22 is byte 88 with no extras. With 3 extra ids it is 22
        // plus 5, so byte 108, right after the ids.
        int unknownTsIndex = 22 + bytesUsed;

        // Change flags and due info follow the categories.
        if (length >= (bytesUsed + 28) * 4) {
            // The change flags and due info are only read when the blob reaches the due words;
            // otherwise they keep their current values.
            textChanged = (blob[79] & 0x02) != 0;
            numbersChanged = (blob[79] & 0x04) != 0;
            a = (blob[unknownTsIndex * 4] & 0xFF)
                + ((blob[unknownTsIndex * 4 + 1] & 0xFF) << 8)
                + ((blob[unknownTsIndex * 4 + 2] & 0xFF) << 16)
                + ((blob[unknownTsIndex * 4 + 3] & 0xFF) << 24);
            b = (blob[unknownTsIndex * 4 + 4] & 0xFF)
                + ((blob[unknownTsIndex * 4 + 5] & 0xFF) << 8)
                + ((blob[unknownTsIndex * 4 + 6] & 0xFF) << 16)
                + ((blob[unknownTsIndex * 4 + 7] & 0xFF) << 24);
            dueDay = a;
            dueTime = b;
        }

        // Marks the blob as unpacked, so accessors stop calling this method and packBlob rebuilds
        // the bytes from the members.
        blob = null;
    }

    /**
     * Splits a tab-separated string into individual fields
     */
    private void unpackFields() {
        if (packedFields == null)
            BlobUtils.logger().log("Why unpackText1 getting called twice?");
        // A limit of -1 keeps trailing empty pieces, so piece positions stay aligned with field
        // indexes.
        String[] pieces = packedFields.split("\t", -1);
        // Pieces beyond the ninth are ignored; fewer pieces leave the remaining fields unchanged.
        int cnt = Math.min(pieces.length, 9);

        for (int i = 0; i < cnt; i++) {
            String field = pieces[i];
            // Empty pieces are skipped, so an empty field reads back as null rather than an empty
            // string.
            if (field.length() == 0) continue;
            if (!encrypted)
                fields[i] = field;
            else
                fields[i] = AesCipher.decryptText(field, Database.get().key);
        }
        
        // Marks the fields as unpacked so later accessors skip this method and packFields rebuilds
        // the string.
        packedFields = null;
    }

    private void unpackMeta() {
        if (packedMeta == null)
            BlobUtils.logger().log("Why unpackText2 getting called twice?");
        // An empty meta column has no pieces to read; only the marker is cleared.
        if (packedMeta.length() == 0) {
            packedMeta = null;
            return;
        }

        // The meta piece positions are 0 to 4 front, 5 to 9 back, 10 title, 11 notes, 12 link, 13
        // to 16 extra and 17 slots. Each group is only read when the string has enough pieces to
        // reach it.
        String[] pieces = packedMeta.split("\t", -1);
        // In legacy form the first piece is the title; a string with 11 or more pieces can then
        // replace it from piece 10.
        if (legacy)
            title = pieces[0];
        int cnt;

        // Front and back positional fields
        if (pieces.length >= 11) {
            // Needs all 11 pieces before any of front, back or title is taken, so a shorter string
            // leaves them null.
            cnt = 11;
            for (int i = 0; i < cnt; i++) {
                String field = pieces[i];
                if (field.length() == 0) continue;
                if (i < 5)
                    frontFields[i] = field;
                else if (i < 10)
                    backFields[i - 5] = field;
                else
                    title = field;
            }
        }

        // Notes and link
        if (pieces.length >= 13) {
            cnt = 13;
            for (int i = 11; i < cnt; i++) {
                String field = pieces[i];
                if (field.length() == 0) continue;
                
                // Notes and link are the only meta pieces that can be encrypted, matching what
                // packMeta writes.
                if (i == 11)
                    if (!encrypted)
                        mediaNotes = field;
                    else
                        mediaNotes = AesCipher.decryptText(field, Database.get().key);
                if (i == 12)
                    if (!encrypted)
                        mediaLink = field;
                    else
                        mediaLink = AesCipher.decryptText(field, Database.get().key);
            }
        }

        // Extra fields
        if (pieces.length >= 17) {
            // Pieces 13 to 16 map to extraFields 0 to 3.
            cnt = 17;
            for (int i = 13; i < cnt; i++) {
                String field = pieces[i];
                if (field.length() == 0) continue;
                extraFields[i - 13] = field;
            }
        }

        // Media slots: single segment "P0:idx name start end length|S0:..|..."
        if (pieces.length >= 18)
            parseSlots(pieces[17]);

        // Marks the meta as unpacked so accessors stop calling this method and packMeta rebuilds
        // the string.
        packedMeta = null;
    }

    private void parseSlots(String segment) {
        // Null or empty means no slots; the slot arrays stay as they are.
        if (segment == null || segment.length() == 0) return;
        // Items are separated by '|'; each looks like "P1:" or "S3:" followed by a MediaRef
        // string.
        String[] items = segment.split("\\|", -1);
        for (String s : items) {
            // An item needs a prefix letter, a digit, a colon and at least one more character.
            if (s.length() < 4) continue;
            if (!s.substring(2, 3).equals(":")) continue;
            // The slot index is the single character after the prefix letter, so only indexes 0 to
            // 9 can be expressed; the arrays hold 5.
            int idx = BlobUtils.text().parseIntOrZero(s.substring(1, 2));
            MediaRef ref = MediaRef.parse(s.substring(3));
            // Any prefix other than "P" is treated as a back slot.
            if (s.startsWith("P")) frontSlots[idx] = ref;
            else backSlots[idx] = ref;
        }
    }

    private String packSlots() {
        ArrayList<String> items = new ArrayList<>();
        // Front slots come first, then back slots, each with its index. For example, front slot 1
        // holding index 2, file "clip", start 100, end 100, length 50 becomes "P1:2 clip 100 0
        // 50".
        for (int i = 0; i < 5; i++)
            if (frontSlots[i] != null)
                items.add(String.format(java.util.Locale.US, "P%d:%s", i, frontSlots[i].format()));
        for (int i = 0; i < 5; i++)
            if (backSlots[i] != null)
                items.add(String.format(java.util.Locale.US, "S%d:%s", i, backSlots[i].format()));
        // Joined with '|' so parseSlots can split the segment again; with no slots this yields the
        // helper's join of an empty list.
        return BlobUtils.text().join(items, "|");
    }

    /**
     * Loads all cards of a deck, ordered by card id.
     *
     * @param deckId The database ID of the deck that the cards belong to
     * @param encrypted boolean parameter indicating if card data is encrypted
     */
    public static ArrayList loadForDeck(int deckId, boolean encrypted) {
        // Raw list of Card2 objects in CardID order; each card stays fully packed until first
        // accessed.
        ArrayList arrCards = new ArrayList();
        // The deck id is an int, so concatenating it into the query yields only digits.
        String query = "select * from Card where DeckID = " + deckId + " order by CardID";
        Cursor cur = Database.get().db.rawQuery(query, null);
        while (cur.moveToNext()) {
            // Columns are read by position: 0 is the card id, 2 the text column, 3 the meta column
            // and 4 the blob; column 1 is skipped and the deckId argument is used instead.
            int cardId = cur.getInt(0);
            String cardText = cur.getString(2);
            String metaText = cur.getString(3);
            byte[] cardBlob = cur.getBlob(4);
            arrCards.add(new Card2(cardId, deckId, cardText, metaText, cardBlob, encrypted));
        }
        // Closing after the loop releases the cursor once every row has been copied into a card.
        cur.close();
        return arrCards;
    }

    public String getTitle() {
        // The title lives in the meta column, so it is unpacked first.
        if (packedMeta != null) unpackMeta();
        return title;
    }

    /**
     * Prepares many interval variables for storage in the card's database row as a byte array.
     */
    public byte[] packBlob() {
        // A blob that was never unpacked is returned as stored, byte for byte, with no
        // re-encoding.
        if (blob != null)
            return blob;

        // There should be four bytes for every number.
        int length = computeBlobLength() * 4;
        // Every byte not written below stays zero, which the explicit zero writes further down
        // mirror.
        byte[] bytes = new byte[length];

        // First category of each side
        int a = getCategory(0).size() != 0 ? (int) getCategory(0).get(0) : 0;
        // Only the first id of each side goes here, cut to its low 16 bits; any further ids go to
        // the extra section. An empty list writes 0, which unpackBlob reads as "no category".
        int b = getCategory(1).size() != 0 ? (int) getCategory(1).get(0) : 0;
        int c = getCategory(2).size() != 0 ? (int) getCategory(2).get(0) : 0;
        int d = getCategory(3).size() != 0 ? (int) getCategory(3).get(0) : 0;
        bytes[0] = (byte) a;
        bytes[1] = (byte) (a >> 8);
        bytes[2] = (byte) b;
        bytes[3] = (byte) (b >> 8);
        bytes[4] = (byte) c;
        bytes[5] = (byte) (c >> 8);
        bytes[6] = (byte) d;
        bytes[7] = (byte) (d >> 8);
        int j = 8;

        // Encodes rank and flag into one nibble: rank 1 flagged becomes 4, rank 2 unflagged stays
        // 2.
        int e = ranks[0] + (flagged[0] ? 3 : 0);
        int f = ranks[1] + (flagged[1] ? 3 : 0);
        int g = ranks[2] + (flagged[2] ? 3 : 0);
        int h = ranks[3] + (flagged[3] ? 3 : 0);
        // Suspended is bit 0x10 of the first record only.
        bytes[j] = (byte) (e + (suspended ? 1 << 4 : 0));
        // Scale takes the low nibble and level the high nibble, which is why setLevel clamps level
        // to 12.
        bytes[j + 1] = (byte) (scales[0] + (levels[0] << 4));
        a = intervals[0];
        bytes[j + 2] = (byte) a;
        bytes[j + 3] = (byte) (a >> 8);
        b = steps[0];
        bytes[j + 4] = (byte) b;
        bytes[j + 5] = (byte) (b >> 8);
        c = limits[0];
        bytes[j + 6] = (byte) c;
        bytes[j + 7] = (byte) (c >> 8);
        // Factor and ratio are written as 32-bit patterns from the numbers helper, so unpackBlob
        // can restore them with fromBits.
        a = BlobUtils.numbers().toBits(factors[0]);
        b = BlobUtils.numbers().toBits(ratios[0]);
        bytes[j + 8] = (byte) a;
        bytes[j + 9] = (byte) (a >> 8);
        bytes[j + 10] = (byte) (a >> 16);
        bytes[j + 11] = (byte) (a >> 24);
        bytes[j + 12] = (byte) b;
        bytes[j + 13] = (byte) (b >> 8);
        bytes[j + 14] = (byte) (b >> 16);
        bytes[j + 15] = (byte) (b >> 24);
        j += 16;

        // Second side record, same layout without the suspended bit.
        bytes[j] = (byte) f;
        bytes[j + 1] = (byte) (scales[1] + (levels[1] << 4));
        a = intervals[1];
        bytes[j + 2] = (byte) a;
        bytes[j + 3] = (byte) (a >> 8);
        b = steps[1];
        bytes[j + 4] = (byte) b;
        bytes[j + 5] = (byte) (b >> 8);
        c = limits[1];
        bytes[j + 6] = (byte) c;
        bytes[j + 7] = (byte) (c >> 8);
        a = BlobUtils.numbers().toBits(factors[1]);
        b = BlobUtils.numbers().toBits(ratios[1]);
        bytes[j + 8] = (byte) a;
        bytes[j + 9] = (byte) (a >> 8);
        bytes[j + 10] = (byte) (a >> 16);
        bytes[j + 11] = (byte) (a >> 24);
        bytes[j + 12] = (byte) b;
        bytes[j + 13] = (byte) (b >> 8);
        bytes[j + 14] = (byte) (b >> 16);
        bytes[j + 15] = (byte) (b >> 24);
        j += 16;

        // Third side record.
        bytes[j] = (byte) g;
        bytes[j + 1] = (byte) (scales[2] + (levels[2] << 4));
        a = intervals[2];
        bytes[j + 2] = (byte) a;
        bytes[j + 3] = (byte) (a >> 8);
        b = steps[2];
        bytes[j + 4] = (byte) b;
        bytes[j + 5] = (byte) (b >> 8);
        c = limits[2];
        bytes[j + 6] = (byte) c;
        bytes[j + 7] = (byte) (c >> 8);
        a = BlobUtils.numbers().toBits(factors[2]);
        b = BlobUtils.numbers().toBits(ratios[2]);
        bytes[j + 8] = (byte) a;
        bytes[j + 9] = (byte) (a >> 8);
        bytes[j + 10] = (byte) (a >> 16);
        bytes[j + 11] = (byte) (a >> 24);
        bytes[j + 12] = (byte) b;
        bytes[j + 13] = (byte) (b >> 8);
        bytes[j + 14] = (byte) (b >> 16);
        bytes[j + 15] = (byte) (b >> 24);
        j += 16;

        // Fourth side record; the records end at byte 72.
        bytes[j] = (byte) h;
        bytes[j + 1] = (byte) (scales[3] + (levels[3] << 4));
        a = intervals[3];
        bytes[j + 2] = (byte) a;
        bytes[j + 3] = (byte) (a >> 8);
        b = steps[3];
        bytes[j + 4] = (byte) b;
        bytes[j + 5] = (byte) (b >> 8);
        c = limits[3];
        bytes[j + 6] = (byte) c;
        bytes[j + 7] = (byte) (c >> 8);
        a = BlobUtils.numbers().toBits(factors[3]);
        b = BlobUtils.numbers().toBits(ratios[3]);
        bytes[j + 8] = (byte) a;
        bytes[j + 9] = (byte) (a >> 8);
        bytes[j + 10] = (byte) (a >> 16);
        bytes[j + 11] = (byte) (a >> 24);
        bytes[j + 12] = (byte) b;
        bytes[j + 13] = (byte) (b >> 8);
        bytes[j + 14] = (byte) (b >> 16);
        bytes[j + 15] = (byte) (b >> 24);
        j += 16;

        // Bytes 72-76 stay zero.
        j = 77;

        boolean twoXNumbers = countExtraCategories() != 0;
        // Flag byte at 77: always 3, plus 4 when locked and 8 when an extra-category section
        // follows at byte 88.
        bytes[j++] = (byte) (3 + (locked ? 4 : 0)
            + (twoXNumbers ? 8 : 0));
        bytes[j++] = (byte) 0;
        // Byte 79 holds the change flags, but only when a due day is set; with dueDay 0 both flags
        // are written as cleared.
        bytes[j++] = (dueDay == 0) ? (byte) 0 : (byte) ((textChanged ? 2 : 0)
            + (numbersChanged ? 4 : 0));

        // The timer goes into bytes 80 to 83, which makes every blob built here use the long
        // layout.
        bytes[j] = (byte) timer;
        bytes[j + 1] = (byte) (timer >> 8);
        bytes[j + 2] = (byte) (timer >> 16);
        bytes[j + 3] = (byte) (timer >> 24);
        j += 4;

        // Four reserved zero bytes.
        bytes[j++] = (byte) 0;
        // Bytes 84 to 87 stay zero, so the extra section or the due info starts at byte 88.
        bytes[j++] = (byte) 0;
        bytes[j++] = (byte) 0;
        bytes[j++] = (byte) 0;

        // Extra category counts and ids.
        if (twoXNumbers) {
            // One 16-bit count per side of the ids beyond the first. For example, lists of sizes
            // 3, 1, 0, 2 give counts 2, 0, 0, 1.
            int[] extraCategoryInfo = new int[4];
            for (int i = 0; i < 4; i++) {
                extraCategoryInfo[i] = getCategory(i).size() <= 1 ? 0 : getCategory(i).size() - 1;
            }
            for (int i = 0; i < 4; i++) {
                bytes[j++] = (byte) extraCategoryInfo[i];
                bytes[j++] = (byte) (extraCategoryInfo[i] >> 8);
            }
            // Extra ids are written as full 32-bit values in side order, the order unpackBlob
            // reads them back in.
            for (int i = 0; i < 4; i++)
                for (int k = 1; k < getCategory(i).size(); k++) {
                    int l = (int) getCategory(i).get(k);
                    bytes[j++] = (byte) l;
                    bytes[j++] = (byte) (l >> 8);
                    bytes[j++] = (byte) (l >> 16);
                    bytes[j++] = (byte) (l >> 24);
                }
        }

        // Card due info.
        if (dueDay == 0) {
            // With no due day, the due day and due time words are both written as zero, so the
            // stored dueTime is dropped.
            bytes[j++] = (byte) 0;
            bytes[j++] = (byte) 0;
            bytes[j++] = (byte) 0;
            bytes[j++] = (byte) 0;
            bytes[j++] = (byte) 0;
            bytes[j++] = (byte) 0;
            bytes[j++] = (byte) 0;
            bytes[j++] = (byte) 0;
        } else {
            // Due day and due time follow the categories, at the word unpackBlob computes as 22
            // plus the extra-section size.
            bytes[j++] = (byte) dueDay;
            bytes[j++] = (byte) (dueDay >> 8);
            bytes[j++] = (byte) (dueDay >> 16);
            bytes[j++] = (byte) (dueDay >> 24);
            bytes[j++] = (byte) dueTime;
            bytes[j++] = (byte) (dueTime >> 8);
            bytes[j++] = (byte) (dueTime >> 16);
            bytes[j++] = (byte) (dueTime >> 24);
        }

        // 16 trailing zero bytes.
        bytes[j++] = (byte) 0;
        bytes[j++] = (byte) 0;
        bytes[j++] = (byte) 0;
        bytes[j++] = (byte) 0;
        bytes[j++] = (byte) 0;
        bytes[j++] = (byte) 0;
        bytes[j++] = (byte) 0;
        bytes[j++] = (byte) 0;
        bytes[j++] = (byte) 0;
        bytes[j++] = (byte) 0;
        bytes[j++] = (byte) 0;
        bytes[j++] = (byte) 0;
        bytes[j++] = (byte) 0;
        bytes[j++] = (byte) 0;
        bytes[j++] = (byte) 0;
        bytes[j++] = (byte) 0;

        // Verify the array length at the end.
        if (j != length)
            BlobUtils.logger().log("Byte count problem in blob1ByteArray");

        // With no extras the length is 112 bytes: 88 fixed bytes, 8 due bytes and 16 trailing
        // zeros.
        return bytes;
    }

    /**
     * For card info that needs to be stored in the database, this method prepares that info.
     */
    public String packFields() {
        // A text column that was never unpacked is returned as stored, so its encryption is not
        // redone.
        if (packedFields != null) return packedFields;
        // Null fields become empty pieces. When fields 5 to 8 are all null, only five pieces are
        // written; unpackFields reads either length.
        if (!encrypted)
        {
            // If no extra fields, only record first five
            if (fields[5] == null && fields[6] == null && fields[7] == null && fields[8] == null) {
                return String.format(java.util.Locale.US, "%s\t%s\t%s\t%s\t%s",
                        fields[0] == null ? "" : fields[0],
                        fields[1] == null ? "" : fields[1],
                        fields[2] == null ? "" : fields[2],
                        fields[3] == null ? "" : fields[3],
                        fields[4] == null ? "" : fields[4]);
            }
            return String.format(java.util.Locale.US, "%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
                    fields[0] == null ? "" : fields[0],
                    fields[1] == null ? "" : fields[1],
                    fields[2] == null ? "" : fields[2],
                    fields[3] == null ? "" : fields[3],
                    fields[4] == null ? "" : fields[4],
                    fields[5] == null ? "" : fields[5],
                    fields[6] == null ? "" : fields[6],
                    fields[7] == null ? "" : fields[7],
                    fields[8] == null ? "" : fields[8]);
        } else {
            // If no extra fields, only record first five
            if (fields[5] == null && fields[6] == null && fields[7] == null && fields[8] == null) {
                // Each field is encrypted with the database key; encryptTextOrEmpty handles null
                // entries.
                return String.format(java.util.Locale.US, "%s\t%s\t%s\t%s\t%s",
                        AesCipher.encryptTextOrEmpty(fields[0], Database.get().key, true),
                        AesCipher.encryptTextOrEmpty(fields[1], Database.get().key, true),
                        AesCipher.encryptTextOrEmpty(fields[2], Database.get().key, true),
                        AesCipher.encryptTextOrEmpty(fields[3], Database.get().key, true),
                        AesCipher.encryptTextOrEmpty(fields[4], Database.get().key, true));
            }
            return String.format(java.util.Locale.US, "%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
                    AesCipher.encryptTextOrEmpty(fields[0], Database.get().key, true),
                    AesCipher.encryptTextOrEmpty(fields[1], Database.get().key, true),
                    AesCipher.encryptTextOrEmpty(fields[2], Database.get().key, true),
                    AesCipher.encryptTextOrEmpty(fields[3], Database.get().key, true),
                    AesCipher.encryptTextOrEmpty(fields[4], Database.get().key, true),
                    AesCipher.encryptTextOrEmpty(fields[5], Database.get().key, true),
                    AesCipher.encryptTextOrEmpty(fields[6], Database.get().key, true),
                    AesCipher.encryptTextOrEmpty(fields[7], Database.get().key, true),
                    AesCipher.encryptTextOrEmpty(fields[8], Database.get().key, true));
        }
    }

    /**
     * For extra card info that needs to be stored in the database, this method prepares it.
     */
    public String packMeta() {
        // A meta column that was never unpacked is returned as stored.
        if (packedMeta != null) return packedMeta;
        // Legacy cards store only the title; null becomes an empty string.
        if (legacy) return title == null ? "" : title;

        // Always 18 pieces, in the positions unpackMeta reads: front, back, title, notes, link,
        // extras and the packed slot segment. Only notes and link go through encryption.
        String result = String.format(
            java.util.Locale.US,
            "%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
            frontFields[0] == null ? "" : frontFields[0],
            frontFields[1] == null ? "" : frontFields[1],
            frontFields[2] == null ? "" : frontFields[2],
            frontFields[3] == null ? "" : frontFields[3],
            frontFields[4] == null ? "" : frontFields[4],
            backFields[0] == null ? "" : backFields[0],
            backFields[1] == null ? "" : backFields[1],
            backFields[2] == null ? "" : backFields[2],
            backFields[3] == null ? "" : backFields[3],
            backFields[4] == null ? "" : backFields[4],
            title == null? "" : title,
            !encrypted?
                    (mediaNotes == null ? "" : mediaNotes):AesCipher.encryptTextOrEmpty(mediaNotes, Database.get().key, true),
            !encrypted?
                    (mediaLink == null ? "" : mediaLink):AesCipher.encryptTextOrEmpty(mediaLink, Database.get().key, true),
            extraFields[0] == null ? "" : extraFields[0],
            extraFields[1] == null ? "" : extraFields[1],
            extraFields[2] == null ? "" : extraFields[2],
            extraFields[3] == null ? "" : extraFields[3],
            packSlots());
        // When every piece is empty the result is 17 tabs, which is stored as an empty string
        // instead; unpackMeta treats that as "no meta".
        if (result.equals("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"))
            return "";
        return result;
    }

    public MediaRef getFrontSlot(int i) {
        if (packedMeta != null) unpackMeta();
        return frontSlots[i];
    }

    public String getFrontField(int i) {
        if (packedMeta != null) unpackMeta();
        return frontFields[i];
    }

    public void clearCategory(int i) {
        // clearCategory unpacks first so that a later unpack cannot refill the list it just
        // cleared.
        if (blob != null) unpackBlob();
        ArrayList list = categories[i];
        if (list != null && list.size() != 0) {
            // Only a non-empty list counts as a change.
            categories[i].clear();
            dirtyNumbers = true;
        }
    }

    public void removeCategory(int i, int category) {
        if (blob != null) unpackBlob();
        ArrayList list = categories[i];
        if (list != null) {
            // The category is boxed for indexOf, while remove(index) removes by position, so the
            // matching id is the one removed.
            int index = list.indexOf(category);
            if (index != -1) {
                categories[i].remove(index);
                dirtyNumbers = true;
            }
        }
    }

    public int getInterval(int i) {
        if (blob != null) unpackBlob();
        return intervals[i];
    }

    /**
     * Writes the changed parts of the card to its database row.
     */
    public void save() {
        // Nothing changed, so no statement is prepared.
        if (!dirtyFields && !dirtyMeta && !dirtyNumbers && !dirtyPackedFields && !dirtyPackedMeta && !dirtyBlob)
            return;
        // The parameter position for the next bound value, starting at 1.
        int index = 1;
        // Edits to unpacked values mark the card changed: text or meta edits set textChanged,
        // number edits set numbersChanged, and dueTime gets the current time. The blob is then
        // always rewritten.
        if (dirtyFields || dirtyMeta || dirtyNumbers) {
            // The stamp goes into the unpacked numbers; a blob still packed would be written back as it was.
            if (blob != null) unpackBlob();
            if (dirtyFields || dirtyMeta)
                textChanged = true;
            if (dirtyNumbers)
                numbersChanged = true;
            dueTime = BlobUtils.numbers().currentTime();
            dirtyNumbers = true;
        }
        // Lists only the dirty columns, each followed by a comma, then drops the last comma before
        // "where". For example, only a dirty meta gives "update Card set Media_Notes = ? where
        // CardID = ?".
        String sql = String.format(Locale.US, "update Card set %s%s%s where CardID = ?",
                !dirtyFields && !dirtyPackedFields ? "" : "SideText = ?,",
                !dirtyMeta && !dirtyPackedMeta ? "" : "Media_Notes = ?,",
                dirtyNumbers || dirtyBlob ? "NumericBlob = ?" : "").replace(", where", " where");
        SQLiteStatement statement;
        try {
            statement = Database.get().db.compileStatement(sql);
        } catch (SQLException e) {
            BlobUtils.logger().log("Failed to prepare statement with message: " + e.getLocalizedMessage());
            statement = null;
        }
        // Values are bound in the same order as the columns listed above, with index moving
        // forward for each column present, so the card id always lands on the last placeholder.
        if (dirtyFields || dirtyPackedFields) {
            statement.bindString(1, packFields());
            index = 2;
        }
        if (dirtyMeta || dirtyPackedMeta) {
            statement.bindString(index, packMeta());
            index++;
        }
        if (dirtyNumbers || dirtyBlob) {
            statement.bindBlob(index, packBlob());
            index++;
        }
        // The card id fills the final placeholder in the where clause.
        statement.bindLong(index, cardId);
        // On failure the statement is closed and every dirty flag stays set, so a later save tries
        // again.
        try {
            statement.execute();
        } catch (SQLException e) {
            BlobUtils.logger().log("Failed to execute query message: " + e.getLocalizedMessage());
            statement.close();
            return;
        }
        statement.close();
        // Cleared only after the update succeeded.
        dirtyFields = false;
        dirtyMeta = false;
        dirtyNumbers = false;
        dirtyPackedFields = false;
        dirtyPackedMeta = false;
        dirtyBlob = false;
    }

    public void setScale(int i, int value) {
        if (blob != null) unpackBlob();
        // Unpacking before the comparison makes it test the stored value, and it stops a later
        // unpack from overwriting the new one.
        if (scales[i] == value) return;
        scales[i] = value;
        dirtyNumbers = true;
    }

    public void setDueTime(int value) {
        if (blob != null) unpackBlob();
        if (dueTime == value) return;
        dueTime = value;
        // Sets dirtyBlob rather than dirtyNumbers, so save writes the blob without stamping change
        // flags or replacing dueTime.
        dirtyBlob = true;
    }

    public void setTextChanged(boolean value) {
        if (blob != null) unpackBlob();
        if (textChanged == value) return;
        // Also marks only the blob, so save does not stamp it again.
        textChanged = value;
        dirtyBlob = true;
    }

    public void setNumbersChanged(boolean value) {
        if (blob != null) unpackBlob();
        if (numbersChanged == value) return;
        // Also marks only the blob, so save does not stamp it again.
        numbersChanged = value;
        dirtyBlob = true;
    }

    public void setDueDay(int value) {
        if (blob != null) unpackBlob();
        if (dueDay == value) return;
        // Also marks only the blob. A dueDay of 0 makes packBlob write zero due info and cleared
        // change flags.
        dueDay = value;
        dirtyBlob = true;
    }

    public void setStep(int i, int value) {
        if (blob != null) unpackBlob();
        if (steps[i] == value) return;
        steps[i] = value;
        dirtyNumbers = true;
    }

    /**
     * Replaces the numeric blob; it is parsed again on next access.
     */
    public void setDbBlob1(byte[] value) {
        // A null value is only logged; it is stored anyway.
        if (value == null)
            BlobUtils.logger().log("setDbBlob1 must not be nil");
        // unpackBlob only appends categories, sets flags to true and reads the timer and due info
        // when present. Resetting everything here stops values from the old blob surviving into
        // the new one.
        for (int i = 0; i < 4; i++)
            categories[i] = null;
        for (int i = 0; i < 4; i++) {
            ranks[i] = 0;
            flagged[i] = false;
            scales[i] = 0;
            intervals[i] = 0;
            steps[i] = 0;
            levels[i] = 0;
            limits[i] = 0;
            factors[i] = 0.0;
            ratios[i] = 0.0;
        }
        suspended = false;
        locked = false;
        timer = 0;
        dueDay = 0;
        dueTime = 0;
        textChanged = false;
        numbersChanged = false;
        // The new bytes are parsed on next access; until then packBlob returns them unchanged, so
        // save writes them as given.
        blob = value;
        dirtyBlob = true;
    }

    public void setDbText1(String value) {
        if (value == null)
            BlobUtils.logger().log("setDbText1 must not be nil");
        // unpackFields skips empty pieces, so old field values are cleared here to keep them from
        // surviving the replacement.
        for (int i = 0; i < 9; i++)
            fields[i] = null;
        // Stored raw and marked with dirtyPackedFields, so save writes it without stamping the
        // blob.
        packedFields = value;
        dirtyPackedFields = true;
    }

    public void setDbText2(String value) {
        if (value == null)
            BlobUtils.logger().log("setDbText2 must not be nil");
        // unpackMeta fills only the pieces that are present and non-empty, so all meta members are
        // cleared before the new string is stored.
        for (int i = 0; i < 5; i++) {
            frontFields[i] = null;
            backFields[i] = null;
            frontSlots[i] = null;
            backSlots[i] = null;
        }
        for (int i = 0; i < 4; i++)
            extraFields[i] = null;
        title = null;
        mediaNotes = null;
        mediaLink = null;
        packedMeta = value;
        dirtyPackedMeta = true;
    }

    public void setRatio(int i, double value) {
        if (blob != null) unpackBlob();
        // Compared with ==, so only an exact change of the double marks the card dirty.
        if (ratios[i] == value) return;
        ratios[i] = value;
        dirtyNumbers = true;
    }

    public void setFlagged(int i, boolean value) {
        if (blob != null) unpackBlob();
        if (flagged[i] == value) return;
        flagged[i] = value;
        dirtyNumbers = true;
    }

    public void setMediaNotes(String s) {
        if (packedMeta != null) unpackMeta();
        // Null and empty count as equal. The stored value is cleaned and has its tabs turned into
        // spaces, because a tab would break the piece positions of the packed meta.
        if ((mediaNotes == null ? "" : mediaNotes).equals(s != null ? s : "")) return;
        String cleaned = BlobUtils.text().clean(s);
        mediaNotes = cleaned != null ? cleaned.replace("\t", " ") : cleaned;
        dirtyMeta = true;
    }

    public void setMediaLink(String s) {
        if (packedMeta != null) unpackMeta();
        if ((mediaLink == null ? "" : mediaLink).equals(s != null ? s : "")) return;
        String cleaned = BlobUtils.text().clean(s);
        mediaLink = cleaned != null ? cleaned.replace("\t", " ") : cleaned;
        dirtyMeta = true;
    }

    public void setSuspended(boolean value) {
        if (blob != null) unpackBlob();
        if (suspended == value) return;
        suspended = value;
        dirtyNumbers = true;
    }

    public void setLimit(int i, int value) {
        if (blob != null) unpackBlob();
        // Limits are stored in two bytes; values above 64800 are clamped, which keeps them inside
        // 16 bits.
        if (value > 64800)
            value = 64800;
        if (limits[i] == value) return;
        limits[i] = value;
        dirtyNumbers = true;
    }

    public void setFactor(int i, double value) {
        if (blob != null) unpackBlob();
        if (factors[i] == value) return;
        factors[i] = value;
        dirtyNumbers = true;
    }

    public void addCategory(int i, int category) {
        if (blob != null) unpackBlob();
        if (categories[i] == null)
            categories[i] = new ArrayList<>();
        // Duplicate ids are ignored, and only a new id marks the card dirty.
        if (!categories[i].contains(category)) {
            categories[i].add(Integer.valueOf(category));
            dirtyNumbers = true;
        }
    }

    public void setExtraField(int i, String s) {
        if (packedMeta != null) unpackMeta();
        // Null and empty count as equal; tabs become spaces so the packed meta keeps its 18
        // pieces.
        if ((extraFields[i] == null ? "" : extraFields[i]).equals(s != null ? s : "")) return;
        String cleaned = BlobUtils.text().clean(s);
        extraFields[i] = cleaned != null ? cleaned.replace("\t", " ") : cleaned;
        dirtyMeta = true;
    }

    /**
     * Adds a category without unpacking the blob or marking the card dirty.
     */
    public void addCategoryQuiet(int i, int category) {
        // No duplicate check and no dirty flag; unpackBlob uses this while blob is still set,
        // where addCategory would call unpackBlob again.
        if (categories[i] == null)
            categories[i] = new ArrayList<>();
        categories[i].add(Integer.valueOf(category));
    }

    public void setTitle(String s) {
        if (packedMeta != null) unpackMeta();
        // Null and empty count as equal; tabs become spaces to keep the meta pieces aligned.
        if ((title == null ? "" : title).equals(s != null ? s : "")) return;
        String cleaned = BlobUtils.text().clean(s);
        title = cleaned != null ? cleaned.replace("\t", " ") : cleaned;
        dirtyMeta = true;
    }

    /**
     * Inserts the card as a new database row and stores the new card id.
     */
    public void insert() {
        SQLiteStatement statement;
        try {
            // Five placeholders for the five columns in table order.
            statement = Database.get().db.compileStatement("insert into Card values (?, ?, ?, ?, ?)");
        } catch (SQLException e) {
            BlobUtils.logger().log("Failed to prepare statement with message: " + e.getLocalizedMessage());
            statement = null;
        }
        // Parameter 1 is left unbound, so it is NULL; the other three values are packed in full,
        // whatever the dirty flags say.
        statement.bindLong(2, deckId);
        statement.bindString(3, packFields());
        statement.bindString(4, packMeta());
        statement.bindBlob(5, packBlob());
        try {
            // executeInsert returns the new row id, which is narrowed to int and kept as this
            // card's id.
            cardId = (int) statement.executeInsert();
        } catch (SQLException e) {
            BlobUtils.logger().log("Failed to execute query message: " + e.getLocalizedMessage());
            statement.close();
            return;
        }
        statement.close();
        // Every column was just written, so all dirty flags are cleared.
        dirtyFields = false;
        dirtyMeta = false;
        dirtyNumbers = false;
        dirtyPackedFields = false;
        dirtyPackedMeta = false;
        dirtyBlob = false;
    }

    public void setFrontSlot(int i, MediaRef ref) {
        if (packedMeta != null) unpackMeta();
        // Always marks the meta dirty, even if the same reference is set again.
        frontSlots[i] = ref;
        dirtyMeta = true;
    }

    public int getScale(int i) {
        if (blob != null) unpackBlob();
        return scales[i];
    }

    public void setFrontField(int i, String s) {
        if (packedMeta != null) unpackMeta();
        // Null and empty count as equal; tabs become spaces so the front pieces stay aligned.
        if ((frontFields[i] == null ? "" : frontFields[i]).equals(s != null ? s : "")) return;
        String cleaned = BlobUtils.text().clean(s);
        frontFields[i] = cleaned != null ? cleaned.replace("\t", " ") : cleaned;
        dirtyMeta = true;
    }

    public boolean isDirty() {
        // True while any column still has changes that save or insert has not written.
        return dirtyFields || dirtyMeta || dirtyNumbers || dirtyPackedFields || dirtyPackedMeta || dirtyBlob;
    }

    public void setInterval(int i, int value) {
        if (blob != null) unpackBlob();
        if (intervals[i] == value) return;
        intervals[i] = value;
        dirtyNumbers = true;
    }

    public void setSortOrder(int i, int value) {
        // The value is cut to 16 bits and sign-extended, so 40000 is kept as -25536.
        sortOrders[i] = (short) value;
    }

    public ArrayList getCategory(int i) {
        if (blob != null) unpackBlob();
        // An empty slot returns one shared static list, which callers must not modify; addCategory
        // creates a real list instead.
        if (emptyList == null)
            emptyList = new ArrayList<>();
        ArrayList list = categories[i];
        return list == null ? emptyList : list;
    }

    public void setBackSlot(int i, MediaRef ref) {
        if (packedMeta != null) unpackMeta();
        // Always marks the meta dirty, even if the same reference is set again.
        backSlots[i] = ref;
        dirtyMeta = true;
    }

    public void setBackField(int i, String s) {
        if (packedMeta != null) unpackMeta();
        // Null and empty count as equal; tabs become spaces so the back pieces stay aligned.
        if ((backFields[i] == null ? "" : backFields[i]).equals(s != null ? s : "")) return;
        String cleaned = BlobUtils.text().clean(s);
        backFields[i] = cleaned != null ? cleaned.replace("\t", " ") : cleaned;
        dirtyMeta = true;
    }

    public int getDueTime() {
        if (blob != null) unpackBlob();
        return dueTime;
    }

    public void setRank(int i, int value) {
        if (blob != null) unpackBlob();
        if (ranks[i] == value) return;
        ranks[i] = value;
        dirtyNumbers = true;
    }

    public boolean isTextChanged() {
        if (blob != null) unpackBlob();
        return textChanged;
    }

    public void setLevel(int i, int value) {
        if (blob != null) unpackBlob();
        // Levels share a nibble with the scale in the blob, so values above 12 are clamped to 12.
        if (value > 12)
            value = 12;
        if (levels[i] == value) return;
        levels[i] = value;
        dirtyNumbers = true;
    }

    public boolean isNumbersChanged() {
        if (blob != null) unpackBlob();
        return numbersChanged;
    }

    public void setField(int i, String s) {
        // Text fields come from the text column, so only unpackFields is needed here, not the
        // blob.
        if (packedFields != null) unpackFields();
        if ((fields[i] == null ? "" : fields[i]).equals(s != null ? s : "")) return;
        String cleaned = BlobUtils.text().clean(s);
        // Marks dirtyFields, which makes save set textChanged and stamp dueTime.
        fields[i] = cleaned != null ? cleaned.replace("\t", " ") : cleaned;
        dirtyFields = true;
    }

    public int getDueDay() {
        if (blob != null) unpackBlob();
        return dueDay;
    }

    public void setTimer(int value) {
        if (blob != null) unpackBlob();
        if (timer == value) return;
        timer = value;
        dirtyNumbers = true;
    }

    public int getStep(int i) {
        if (blob != null) unpackBlob();
        return steps[i];
    }

    public void setLocked(boolean value) {
        if (blob != null) unpackBlob();
        if (locked == value) return;
        locked = value;
        dirtyNumbers = true;
    }

    public void delete() {
        // Removes only this card's row; the object keeps its id and values.
        Database.get().execute("delete from Card where CardID = ?", cardId);
    }

    public int getSortOrder(int i) {
        return sortOrders[i];
    }

    public double getRatio(int i) {
        if (blob != null) unpackBlob();
        return ratios[i];
    }

    public MediaRef getBackSlot(int i) {
        if (packedMeta != null) unpackMeta();
        return backSlots[i];
    }

    public boolean isFlagged(int i) {
        if (blob != null) unpackBlob();
        return flagged[i];
    }

    public String getBackField(int i) {
        if (packedMeta != null) unpackMeta();
        return backFields[i];
    }

    public String getMediaNotes() {
        if (packedMeta != null) unpackMeta();
        return mediaNotes;
    }

    public int getRank(int i) {
        if (blob != null) unpackBlob();
        return ranks[i];
    }

    public String getMediaLink() {
        if (packedMeta != null) unpackMeta();
        return mediaLink;
    }

    public int getLevel(int i) {
        if (blob != null) unpackBlob();
        return levels[i];
    }

    public boolean isSuspended() {
        if (blob != null) unpackBlob();
        return suspended;
    }

    public String getField(int i) {
        if (packedFields != null) unpackFields();
        return fields[i];
    }

    public int getCardId() {
        return cardId;
    }

    public int getLimit(int i) {
        if (blob != null) unpackBlob();
        return limits[i];
    }

    public double getFactor(int i) {
        if (blob != null) unpackBlob();
        return factors[i];
    }

    public int getTimer() {
        if (blob != null) unpackBlob();
        return timer;
    }

    public String getExtraField(int i) {
        if (packedMeta != null) unpackMeta();
        return extraFields[i];
    }

    /**
     * Media reference stored as "index name start end length".
     */
    public static class MediaRef {
        /**
         * Slot data as parsed from and formatted into the meta string.
         */
        public int index;
        public String file;
        public int start;
        public int end;
        public int length;

        public static MediaRef parse(String s) {
            if (s == null)
                return null;
            // Split on single spaces, so a file name containing a space would shift the remaining
            // parts.
            String[] parts = s.split(" ");
            if (parts.length < 5)
                return null;
            MediaRef ref = new MediaRef();
            ref.index = BlobUtils.text().parseIntOrZero(parts[0]);
            ref.file = parts[1];
            // An empty name becomes null. For example, "2  100 0 50" splits into "2", "", "100",
            // "0", "50", giving a null file, start 100 and end 100.
            if (ref.file.length() == 0)
                ref.file = null;
            ref.start = BlobUtils.text().parseIntOrZero(parts[2]);
            ref.end = BlobUtils.text().parseIntOrZero(parts[3]);
            // An end of 0 means the same as start
            if (ref.end == 0)
                ref.end = ref.start;
            ref.length = BlobUtils.text().parseIntOrZero(parts[4]);
            return ref;
        }

        public String format() {
            // Writes end as 0 when it equals start, the form parse turns back into end = start; a
            // null file is written as an empty part.
            return String.format(Locale.US, "%d %s %d %d %d", index, file == null ? "" : file, start,
                    Integer.valueOf(end == start ? 0 : end), Integer.valueOf(length));
        }
    }
}
