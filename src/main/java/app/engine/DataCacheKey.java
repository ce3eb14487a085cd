/*
 * Equality, hashing and the disk digest all combine the same two keys, so matching keys find the
 * same cache entry.
 */
package app.engine;

import load.Key;

import java.security.MessageDigest;

/**
 * The disk cache key of source data: its source key and the load's signature.
 */
final class DataCacheKey implements Key {

    private final Key sourceKey;
    private final Key signature;

    DataCacheKey(Key sourceKey, Key signature) {
        this.sourceKey = sourceKey;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DataCacheKey) {
            DataCacheKey other = (DataCacheKey) o;
            return sourceKey.equals(other.sourceKey) && signature.equals(other.signature);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * sourceKey.hashCode() + signature.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        sourceKey.updateDiskCacheKey(messageDigest);
        // Order matters: the source key then the signature; swapping them changes every digest and
        // misses existing entries.
        signature.updateDiskCacheKey(messageDigest);
    }
}
