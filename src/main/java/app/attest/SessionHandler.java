package app.attest;

import android.app.Activity;

/**
 * Callbacks for session events, each receiving the current Activity; onData also carries the
 * payload bytes and whether the reply should be encrypted.
 */
public interface SessionHandler {

    void onAllowed(Activity activity);

    void onData(Activity activity, byte[] encryptedPayload, boolean expectEncryptedResponse);

    void onHandshakeRequested(Activity activity);

    void onError(Activity activity, SessionResult result);

    void onRegistered(Activity activity);

    void onDeclined(Activity activity);
}
