/*
 * Holds up to four DeckStats slots for one Deck and converts them to and from a packed byte form.
 * That form has a 4-byte header, whose first byte uses bits 1, 2, 4 and 8 to mark which slots are
 * present, followed by each present slot's data in slot order. Slots built here get this object
 * passed in. clearSlot and setSlot report changes through listener, so it must be assigned before
 * they are called; no constructor sets it.
 */
package app.model;

import app.deck.Deck;

public class CardSlots {
    /**
     * Always length 4; a null entry means the slot is empty.
     */
    public DeckStats[] slots;
    public Deck listener;

    /**
     * Uses the given stats as slot 0 as-is; slots 1 to 3 stay empty.
     */
    public CardSlots(DeckStats singleSlot) {
        this.slots = new DeckStats[4];
        this.slots[0] = singleSlot;
    }

    /**
     * A null string leaves its slot empty. A parsed DeckStats whose owner is still null afterwards
     * is discarded, so bad text also gives an empty slot.
     */
    public CardSlots(String s1, String s2, String s3, String s4) {
        this.slots = new DeckStats[4];
        if (s1 != null) {
            this.slots[0] = new DeckStats(s1, this);
        }
        if (s2 != null) {
            this.slots[1] = new DeckStats(s2, this);
        }
        if (s3 != null) {
            this.slots[2] = new DeckStats(s3, this);
        }
        if (s4 != null) {
            this.slots[3] = new DeckStats(s4, this);
        }
        if (this.slots[0] != null && this.slots[0].owner == null) {
            this.slots[0] = null;
        }
        if (this.slots[1] != null && this.slots[1].owner == null) {
            this.slots[1] = null;
        }
        if (this.slots[2] != null && this.slots[2].owner == null) {
            this.slots[2] = null;
        }
        if (this.slots[3] != null && this.slots[3].owner == null) {
            this.slots[3] = null;
        }
    }

    /**
     * Null or empty input leaves all four slots empty.
     */
    public CardSlots(byte[] bytes) {
        this.slots = new DeckStats[4];
        if ((bytes == null ? 0 : bytes.length) == 0) {
            return;
        }
        // Slot data starts right after the 4-byte header.
        int pos = 4;
        byte flags = bytes[0];
        boolean slotA = (1 & flags) != 0;
        boolean slotB = (2 & flags) != 0;
        boolean slotC = (4 & flags) != 0;
        boolean slotD = (8 & flags) != 0;
        int slotCount = ((slotA ? 1 : 0) + (slotB ? 1 : 0) + (slotC ? 1 : 0) + (slotD ? 1 : 0));
        // Gives the number of 4-byte units per slot from the total length. Example: two flag bits
        // and 708 bytes give (177 - 1) / 2 = 88. With no flag bits the result is 0, which the next
        // check rejects.
        int longsPerSlot = slotCount == 0 ? 0 : (bytes.length / 4 - 1) / slotCount;
        // Any other size leaves every slot null.
        if (longsPerSlot != 72 && longsPerSlot != 88 && longsPerSlot != 120 && longsPerSlot != 218) {
            return;
        }
        if (slotA) {
            this.slots[0] = new DeckStats(bytes, pos, this, longsPerSlot);
            pos += longsPerSlot * 4;
        }
        if (slotB) {
            this.slots[1] = new DeckStats(bytes, pos, this, longsPerSlot);
            pos += longsPerSlot * 4;
        }
        if (slotC) {
            this.slots[2] = new DeckStats(bytes, pos, this, longsPerSlot);
            pos += longsPerSlot * 4;
        }
        if (slotD) {
            this.slots[3] = new DeckStats(bytes, pos, this, longsPerSlot);
        }
    }

    /**
     * The buffer fits all four slots at the current cardCount. writeV1 is used when cardCount is
     * 120 and writeV2 otherwise, and the result is cut to the bytes actually written. Example:
     * slots 0 and 2 with cardCount 88 give header byte 16+1+4 = 21 and a length of 4 + 2×352 =
     * 708.
     */
    public byte[] toBytes() {
        byte[] buf = new byte[4 * (1 + 4 * DeckStats.cardCount())];
        for (int i = 0; i < 4; ++i) {
            buf[i] = 0;
        }
        int len = 4;
        // Bit 16 is set in every header that is written; the byte constructor does not check it.
        buf[0] += 16;
        if (this.slots[0] != null) {
            buf[0] += 1;
            if (DeckStats.cardCount() == 120) {
                this.slots[0].writeV1(buf, 4);
            } else {
                this.slots[0].writeV2(buf, 4);
            }
            len += DeckStats.cardCount() * 4;
        }
        if (this.slots[1] != null) {
            buf[0] += 2;
            if (DeckStats.cardCount() == 120) {
                this.slots[1].writeV1(buf, len);
            } else {
                this.slots[1].writeV2(buf, len);
            }
            len += DeckStats.cardCount() * 4;
        }
        if (this.slots[2] != null) {
            buf[0] += 4;
            if (DeckStats.cardCount() == 120) {
                this.slots[2].writeV1(buf, len);
            } else {
                this.slots[2].writeV2(buf, len);
            }
            len += DeckStats.cardCount() * 4;
        }
        if (this.slots[3] != null) {
            buf[0] += 8;
            if (DeckStats.cardCount() == 120) {
                this.slots[3].writeV1(buf, len);
            } else {
                this.slots[3].writeV2(buf, len);
            }
            len += DeckStats.cardCount() * 4;
        }
        // With no slots the result is a zero-length array, which the byte constructor reads back
        // as all slots empty.
        if (len == 4) {
            len = 0;
        }
        byte[] result = new byte[len];
        for (int i = 0; i < len; ++i) {
            result[i] = buf[i];
        }
        return result;
    }

    /**
     * index must be 0 to 3; the change is reported through listener.
     */
    public void clearSlot(int index) {
        this.slots[index] = null;
        this.listener.markDirty();
    }

    public DeckStats getSlot(int index) {
        return this.slots[index];
    }

    /**
     * A null string returns early without marking anything dirty. If the text fails to parse, the
     * slot is cleared but still marked dirty.
     */
    public void setSlot(String packedStats, int index) {
        if (packedStats == null) {
            return;
        }
        this.slots[index] = new DeckStats(packedStats, this);
        if (this.slots[index].owner == null) {
            this.slots[index] = null;
        }
        this.listener.markDirty();
    }

    /**
     * Builds an all-zero slot sized at the current cardCount. Creating it does not mark listener
     * dirty.
     */
    public DeckStats getOrCreateSlot(int index) {
        if (this.slots[index] == null) {
            byte[] raw = new byte[DeckStats.cardCount() * 4];
            for (int i = 0; i < DeckStats.cardCount() * 4; ++i) {
                raw[i] = 0;
            }
            this.slots[index] = new DeckStats(raw, 0, this, DeckStats.cardCount());
        }
        return this.slots[index];
    }
}
