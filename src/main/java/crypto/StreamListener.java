package crypto;

/**
 * Told of the bytes a CipherStream processes.
 */
public interface StreamListener {
}
