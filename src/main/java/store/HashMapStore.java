/*
 * In-memory KeyedStore backed by a HashMap. Only writes are supported here.
 */
package store;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class HashMapStore implements KeyedStore {

    private final Map<String, StoreValue> entries = new HashMap<>();

    @Override
    public void put(@NonNull String key, @NonNull StoreValue value) {
        // Putting a key that is already present replaces its earlier value.
        entries.put(key, value);
    }

}
