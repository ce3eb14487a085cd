/*
 * Write-only contract for storing a StoreValue under a non-null string key.
 */
package store;

import androidx.annotation.NonNull;

public interface KeyedStore {

    void put(@NonNull String key, @NonNull StoreValue value);

}
