package auth;

/**
 * Values kept encrypted on the phone, and the device's mobile-id profile among them.
 */
public interface SecureStore {

    String readValue(String key);

    void writeValue(String key, String value);

    byte[] getMobId();

    void setMobId(byte[] mobId);
}
