package app.engine;

import load.Key;

import java.io.File;

/**
 * Files cached on disk by key.
 */
public interface DiskCache {

    /** The cached file, or null when the key has none. */
    File get(Key key);
}
