/*
 * Supplies a nonce given by the caller as an AuthRequest with an empty cookie, building a new
 * AuthRequest on each call and rejecting a null or empty nonce with IllegalArgumentException.
 */
package identity;

import auth.AuthRequest;
import auth.NonceSource;

public class NonceProvider implements NonceSource {
    private String nonce;
    private AuthRequest result;

    public NonceProvider(String nonce) {
        this.nonce = nonce;
    }

    @Override
    public AuthRequest get() {
        if (nonce == null || nonce == "" || nonce.equalsIgnoreCase(""))
            throw new IllegalArgumentException("Nonce parameter is empty or null.");

        this.result = new AuthRequest();

        this.result.setCookie("");
        this.result.setNonce(nonce.getBytes());

        return result;
    }
}
