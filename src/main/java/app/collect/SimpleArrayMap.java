/*
 * Stores a small map in one flat array and finds keys and values by scanning in order, so each
 * lookup costs time in proportion to the size. put adds new keys at the end, and removeAt closes
 * the gap it leaves. Null keys and values are allowed and matched with equals.
 */
package app.collect;

/**
 * Keys and values are stored interleaved in one array: the key of entry i at 2i and its value at
 * 2i+1. Lookups scan the keys in order.
 */
public class SimpleArrayMap {
    private static final Object[] EMPTY = new Object[0];

    /**
     * Holds 2 × capacity slots. Only the first size << 1 of them are in use, and slots past them
     * are kept null.
     */
    Object[] array;
    int size;

    public SimpleArrayMap() {
        array = EMPTY;
    }

    public SimpleArrayMap(int capacity) {
        // The capacity counts entries, so 5 gives a 10-slot array; 0 or less uses the shared empty
        // array.
        array = capacity > 0 ? new Object[capacity << 1] : EMPTY;
    }

    public void ensureCapacity(int minimumCapacity) {
        // Only grows, never shrinks. Only the used slots are copied over.
        if (array.length < (minimumCapacity << 1)) {
            Object[] grown = new Object[minimumCapacity << 1];
            System.arraycopy(array, 0, grown, 0, size << 1);
            array = grown;
        }
    }

    public int indexOfKey(Object key) {
        for (int i = 0; i < size; i++) {
            Object k = array[i << 1];
            if (key == null ? k == null : key.equals(k)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfValue(Object value) {
        for (int i = 0; i < size; i++) {
            Object v = array[(i << 1) + 1];
            if (value == null ? v == null : value.equals(v)) {
                return i;
            }
        }
        return -1;
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    public Object get(Object key) {
        int index = indexOfKey(key);
        // Null is returned both for a missing key and for a key stored with a null value; use
        // containsKey to tell them apart.
        return index >= 0 ? array[(index << 1) + 1] : null;
    }

    public Object put(Object key, Object value) {
        int index = indexOfKey(key);
        if (index >= 0) {
            return setValueAt(index, value);
        }
        if (size == array.length >> 1) {
            // When the array is full it grows to 4 entries if it holds fewer than 4, else by half:
            // 0 → 4, 4 → 6, 6 → 9.
            ensureCapacity(size < 4 ? 4 : size + (size >> 1));
        }
        array[size << 1] = key;
        array[(size << 1) + 1] = value;
        size++;
        return null;
    }

    public Object setValueAt(int index, Object value) {
        Object old = array[(index << 1) + 1];
        array[(index << 1) + 1] = value;
        return old;
    }

    public Object remove(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    /**
     * Later entries move down one place, so indexes after the removed one shift by one.
     */
    public Object removeAt(int index) {
        Object old = array[(index << 1) + 1];
        System.arraycopy(array, (index + 1) << 1, array, index << 1, (size - index - 1) << 1);
        size--;
        // The two freed slots at the old end are cleared so they no longer hold references to the
        // moved key and value.
        array[size << 1] = null;
        array[(size << 1) + 1] = null;
        return old;
    }

    public void clear() {
        // Only the used slots are cleared; the array keeps its length for reuse.
        for (int i = 0; i < size << 1; i++) {
            array[i] = null;
        }
        size = 0;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }
}
