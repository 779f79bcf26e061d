/*
 * Adapts SimpleArrayMap to java.util.Map by serving the entry, key and value views through one
 * MapCollections adapter. The adapter's callbacks read this map's array and size and route clear,
 * put, remove and setValue back into it, so edits made through a view change the map itself.
 */
package app.collect;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ArrayMap extends SimpleArrayMap implements Map {
    /**
     * Null until a view is first requested; after that, the same adapter backs every view.
     */
    MapCollections collections;

    public ArrayMap() {
    }

    public ArrayMap(int capacity) {
        super(capacity);
    }

    @Override
    public Set entrySet() {
        return getCollections().getEntrySet();
    }

    @Override
    public Set keySet() {
        return getCollections().getKeySet();
    }

    public boolean removeAllOf(Collection collection) {
        return MapCollections.removeAllHelper(this, collection);
    }

    @Override
    public void putAll(Map map) {
        // Asks for room for both maps' combined sizes before inserting; duplicate keys mean the
        // final size can be smaller.
        ensureCapacity(this.size + map.size());
        for (Map.Entry<?, ?> entry : (Set<Map.Entry<?, ?>>) map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Collection values() {
        return getCollections().getValues();
    }

    /**
     * Built on first use and then reused, so maps that never ask for a view never create the
     * adapter.
     */
    private MapCollections getCollections() {
        if (collections == null) {
            collections = new MapCollections() {
                @Override
                protected void clearMap() {
                    ArrayMap.this.clear();
                }

                @Override
                protected Object getArrayEntry(int index, int offset) {
                    // keys and values are stored interleaved
                    return ArrayMap.this.array[(index << 1) + offset];
                }

                @Override
                protected Map getMap() {
                    return ArrayMap.this;
                }

                @Override
                protected int getSize() {
                    return ArrayMap.this.size;
                }

                @Override
                protected int indexOfKey(Object object) {
                    return ArrayMap.this.indexOfKey(object);
                }

                @Override
                protected int indexOfValue(Object object) {
                    return ArrayMap.this.indexOfValue(object);
                }

                @Override
                protected void putEntry(Object object, Object object2) {
                    ArrayMap.this.put(object, object2);
                }

                @Override
                protected void removeAt(int index) {
                    ArrayMap.this.removeAt(index);
                }

                @Override
                protected Object setValueAt(int index, Object object) {
                    return ArrayMap.this.setValueAt(index, object);
                }
            };
        }

        return collections;
    }
}
