/*
 * Fills the caller's nonce array in place from one SecureRandom shared by every instance.
 */
package app.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for nonces.
 */
public class NonceGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    public void fill(byte[] nonce) {
        RANDOM.nextBytes(nonce);
    }
}
