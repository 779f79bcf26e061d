/*
 * Gives Map-style key, value and entry views over a map whose entries are reached by position.
 * Subclasses supply the storage through the abstract methods. Each view lives on the map's current
 * contents, so changes through a view reach the map at once. Positions shift after a removal, so
 * the iterators and Entry objects, which hold raw positions, must follow the index rules below.
 */
package app.collect;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Key, value and entry views over an array-backed map. The views hold no data of their own:
 * every read and write goes through the abstract methods to the map.
 */
abstract class MapCollections {
    /**
     * Each view is created on the first call to its getter and then reused, so every later call
     * returns the same object.
     */
    private KeySet keySet;
    private Values values;
    private EntrySet entrySet;

    protected abstract void clearMap();

    /**
     * Offset 0 reads the key at the index and offset 1 reads the value.
     */
    protected abstract Object getArrayEntry(int index, int offset);

    protected abstract Map getMap();

    protected abstract int getSize();

    protected abstract int indexOfKey(Object object);

    protected abstract int indexOfValue(Object object);

    protected abstract void putEntry(Object object, Object object2);

    protected abstract void removeAt(int index);

    protected abstract Object setValueAt(int index, Object object);

    /**
     * Removes each element of the collection as a key, then reports a change only if the map's
     * size differs afterwards. Keys that are absent or repeated in the collection remove nothing
     * extra.
     */
    public static boolean removeAllHelper(Map map, Collection collection) {
        int oldSize = map.size();
        for (Object key : collection) {
            map.remove(key);
        }
        return oldSize != map.size();
    }

    public Set getKeySet() {
        if (keySet == null) {
            keySet = new KeySet();
        }
        return keySet;
    }

    public Collection getValues() {
        if (values == null) {
            values = new Values();
        }
        return values;
    }

    public Set getEntrySet() {
        if (entrySet == null) {
            entrySet = new EntrySet();
        }
        return entrySet;
    }

    /**
     * Walks the entries by index; offset 0 gives keys, 1 values, -1 the entries themselves.
     */
    private class ArrayIterator implements Iterator {
        private final int offset;
        /**
         * Taken once at construction and lowered by each remove here, so a change made to the map
         * by other code during iteration is not seen.
         */
        private int size;
        private int index;
        /**
         * Allows only one remove per next, and none before the first next.
         */
        private boolean canRemove;

        ArrayIterator(int offset) {
            this.offset = offset;
            this.size = getSize();
        }

        public boolean hasNext() {
            return index < size;
        }

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            int current = index++;
            canRemove = true;
            // An entry view is made only for offset -1; for keys or values the stored object is
            // returned directly.
            return offset < 0 ? new Entry(current) : getArrayEntry(current, offset);
        }

        public void remove() {
            if (!canRemove) {
                throw new IllegalStateException();
            }
            // The entries after the removed one move down, so the next one is now at index - 1.
            index--;
            size--;
            canRemove = false;
            removeAt(index);
        }
    }

    private class Entry implements Map.Entry {
        /**
         * A raw position and not a key, so once an earlier entry is removed this Entry reads the
         * neighbour that moved into its place.
         */
        private final int index;

        Entry(int index) {
            this.index = index;
        }

        public Object getKey() {
            return getArrayEntry(index, 0);
        }

        public Object getValue() {
            return getArrayEntry(index, 1);
        }

        public Object setValue(Object object) {
            return setValueAt(index, object);
        }

        public boolean equals(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry e = (Map.Entry) o;
            Object key = getKey();
            Object value = getValue();
            // Matches the Map.Entry contract: two entries are equal when both key and value are
            // equal, with null equal only to null.
            return (key == null ? e.getKey() == null : key.equals(e.getKey()))
                    && (value == null ? e.getValue() == null : value.equals(e.getValue()));
        }

        public int hashCode() {
            Object key = getKey();
            Object value = getValue();
            // Key hash XOR value hash, as Map.Entry requires, so an Entry can be compared with
            // entries from other maps.
            return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
        }

        public String toString() {
            return getKey() + "=" + getValue();
        }
    }

    private class KeySet extends AbstractSet {
        public Iterator iterator() {
            return new ArrayIterator(0);
        }

        public int size() {
            return getSize();
        }

        public boolean contains(Object object) {
            return indexOfKey(object) >= 0;
        }

        public boolean remove(Object object) {
            int index = indexOfKey(object);
            if (index < 0) {
                return false;
            }
            removeAt(index);
            return true;
        }

        public boolean removeAll(Collection collection) {
            return removeAllHelper(getMap(), collection);
        }

        public void clear() {
            clearMap();
        }
    }

    private class Values extends AbstractCollection {
        public Iterator iterator() {
            return new ArrayIterator(1);
        }

        public int size() {
            return getSize();
        }

        public boolean contains(Object object) {
            return indexOfValue(object) >= 0;
        }

        public boolean remove(Object object) {
            // Only the entry at the position indexOfValue returns is removed, even if other
            // entries hold an equal value.
            int index = indexOfValue(object);
            if (index < 0) {
                return false;
            }
            removeAt(index);
            return true;
        }

        public void clear() {
            clearMap();
        }
    }

    private class EntrySet extends AbstractSet {
        public Iterator iterator() {
            return new ArrayIterator(-1);
        }

        public int size() {
            return getSize();
        }

        public boolean contains(Object object) {
            if (!(object instanceof Map.Entry)) {
                return false;
            }
            Map.Entry e = (Map.Entry) object;
            int index = indexOfKey(e.getKey());
            if (index < 0) {
                return false;
            }
            Object value = getArrayEntry(index, 1);
            // The key must be present and its stored value must equal the given value; a matching
            // key alone is not enough.
            return value == null ? e.getValue() == null : value.equals(e.getValue());
        }

        public boolean add(Object object) {
            // An entry that is already there with the same value is not added again. An entry
            // whose key is present with a different value goes to putEntry.
            if (contains(object)) {
                return false;
            }
            Map.Entry e = (Map.Entry) object;
            putEntry(e.getKey(), e.getValue());
            return true;
        }

        public boolean remove(Object object) {
            if (!contains(object)) {
                return false;
            }
            // The key is looked up again after contains to find the position to remove.
            removeAt(indexOfKey(((Map.Entry) object).getKey()));
            return true;
        }

        public void clear() {
            clearMap();
        }
    }
}
