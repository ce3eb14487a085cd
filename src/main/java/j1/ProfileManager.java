package j1;

import app.crypto.Profile;

/**
 * Keeps the device's mobile-id profile and the virtual ids written into it.
 */
public interface ProfileManager {

    /** Writes the ids given (null leaves a slot as it is) and returns the stored profile, or null. */
    Profile updateProfile(byte[] idSw, byte[] idSwOld);

    Profile getProfile();
}
