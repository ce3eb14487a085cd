package store;

/**
 * A value kept in a KeyedStore.
 */
public interface StoreValue {
}
