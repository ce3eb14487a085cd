package auth;

import java.io.IOException;

/**
 * Gives the nonce (and cookies) that an identity request is bound to.
 */
public interface NonceSource {

    AuthRequest get() throws IOException;
}
