/*
 * Produces an 8-byte random nonce from a SHA1PRNG SecureRandom that is created anew on each call.
 */
package identity;

import auth.RandomSource;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SecureRandomNonce implements RandomSource
{
    private boolean useFallback = false;

    @Override
    public byte[] generateNonce() throws NoSuchAlgorithmException
    {
        byte[] nonce = new byte[8];

        if (useFallback)
            return nonce;

        byte[] seed = new byte[4];

        // A NoSuchAlgorithmException for SHA1PRNG propagates to the caller.
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");

        sr.nextBytes(seed);
        sr.nextBytes(nonce);

        return nonce;
    }
}
