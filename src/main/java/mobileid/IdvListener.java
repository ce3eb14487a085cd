package mobileid;

import errors.ErrorOrigin;

import java.util.List;

/**
 * Told the outcome of a mobile-id generation.
 */
public interface IdvListener {

    /** The profile bytes, a code, messages, and the nonce the profile is bound to. */
    void idvCompleted(byte[] idm, String code, List<String> messages, byte[] nonce);

    void idvError(String message, ErrorOrigin origin);
}
