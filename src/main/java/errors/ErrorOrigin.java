package errors;

/**
 * Where a mobile-id generation failed.
 */
public enum ErrorOrigin {
    NONCE,
    PROFILE
}
