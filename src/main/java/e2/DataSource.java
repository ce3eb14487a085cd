package e2;

/**
 * Where fetched data came from.
 */
public enum DataSource {
    DATA_DISK_CACHE
}
