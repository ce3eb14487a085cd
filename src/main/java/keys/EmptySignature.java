/*
 * A singleton Key that adds nothing to the disk cache digest, so every use of it hashes to the
 * same cache key.
 */
package keys;

import androidx.annotation.NonNull;

import load.Key;

import java.security.MessageDigest;

public final class EmptySignature implements Key {
    /**
     * The constructor is private, so this is the only instance.
     */
    private static final EmptySignature INSTANCE = new EmptySignature();

    @NonNull
    public static EmptySignature getInstance() {
        return INSTANCE;
    }

    private EmptySignature() {
        // Do nothing.
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Do nothing.
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
