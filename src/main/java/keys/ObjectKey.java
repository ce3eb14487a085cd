/*
 * Wraps a non-null object as a Key: equality and hash code come from that object, and the disk
 * cache digest is fed the bytes of its toString in CHARSET.
 */
package keys;

import androidx.annotation.NonNull;

import util.Preconditions;

import load.Key;

import java.security.MessageDigest;

/** A basic {@link Key} implementation that wraps an object. */
public final class ObjectKey implements Key {
    private final Object object;

    public ObjectKey(@NonNull Object object) {
        this.object = Preconditions.checkNotNull(object);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Distinct objects whose toString text is the same produce the same digest update.
        messageDigest.update(object.toString().getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        // Any non-ObjectKey, including null, is unequal.
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            return object.equals(other.object);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{object=" + object + '}';
    }
}
