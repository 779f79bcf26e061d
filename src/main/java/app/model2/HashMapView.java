/*
 * HashMap whose size and view methods go through public count and view methods that call HashMap's
 * own versions.
 */
package app.model2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public final class HashMapView extends HashMap {

    public int count() {
        return super.size();
    }

    public Set entrySetView() {
        return super.entrySet();
    }

    public Set keySetView() {
        return super.keySet();
    }

    public Collection valuesView() {
        return super.values();

    }

    /**
     * Each final override delegates to its public counterpart, so both names give the same result.
     */
    @Override
    public final Set entrySet() {
        return entrySetView();
    }

    @Override
    public final Set keySet() {
        return keySetView();
    }

    @Override
    public final int size() {
        return count();
    }

    @Override
    public final Collection values() {
        return valuesView();
    }
}
