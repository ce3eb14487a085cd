package auth;

/**
 * The hashed device facts a mobile-id profile is built from.
 */
public interface DeviceInfoSource {

    byte[] getModelHash();

    byte[] getReleaseHash();

    byte[] getAndroidIdHash();

    byte[] getWifiBlock();

    byte getVersionTag();
}
