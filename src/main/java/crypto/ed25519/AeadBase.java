package crypto.ed25519;

/**
 * Base of the authenticated ciphers.
 */
public abstract class AeadBase {
}
