package app.attest;

import android.app.Activity;

public interface SessionHandler {

    void connect(Activity activity);

    void sendPayload(Activity activity, byte[] encryptedPayload, boolean expectEncryptedResponse);

    void cancel(Activity activity);

    void reportResult(Activity activity, SessionResult result);

    void resume(Activity activity);

    void finish2(Activity activity);
}
