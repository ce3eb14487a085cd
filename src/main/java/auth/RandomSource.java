package auth;

import java.security.NoSuchAlgorithmException;

/**
 * Random bytes for the device's unique part.
 */
public interface RandomSource {

    byte[] generateNonce() throws NoSuchAlgorithmException;
}
