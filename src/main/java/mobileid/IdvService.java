/*
 * generate runs in two guarded stages. First it gets a nonce from the nonce source. Then it loads
 * or creates the stored profile, refreshes its device part, version and Wi-Fi block, binds a SHA-1
 * hash to the nonce and saves the profile. A failure in the first stage is reported with origin
 * NONCE and one in the second with PROFILE, so a call reports either an error or completion, never
 * both. The setters must run before generate; an unset field shows up as one of those errors.
 * updateProfile writes virtual ids into the saved profile without recomputing its hash.
 */
package mobileid;

import android.util.Base64;

import app.crypto.DeviceId;
import app.crypto.Profile;
import app.crypto.Sha1Digest;

import auth.AuthRequest;
import auth.DeviceInfoSource;
import auth.NonceSource;
import auth.RandomSource;
import auth.SecureStore;

import errors.ErrorOrigin;

import j1.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Generates the device's mobile-id profile: a 350-byte Profile whose device part (the 8-byte
 * random unique kept in the store, and the hashes of the Android id, model and release) is stable
 * on the phone, with the Wi-Fi/GPS block, and a SHA-1 hash bound to the request's nonce. A device
 * that changed moves to the old-device slot. The profile is saved in the store as the mobile id.
 */
public class IdvService implements ProfileManager {

    private static final String UNIQUE_KEY = "IDVUNIQUE";
    /**
     * Virtual-id slots are 48 bytes: updateProfile pads shorter ids with zeros and cuts longer
     * ones.
     */
    private static final int ID_SLOT = 48;

    private RandomSource nonceGenerator;
    private SecureStore store;
    private DeviceInfoSource deviceInfo;
    private NonceSource nonceSource;
    private final List<IdvListener> listeners = new ArrayList<>();

    public static IdvService create() {
        return new IdvService();
    }

    public IdvService setNonceGenerator(RandomSource nonceGenerator) {
        this.nonceGenerator = nonceGenerator;
        return this;
    }

    public IdvService setStore(SecureStore store) {
        this.store = store;
        return this;
    }

    public IdvService setDeviceInfo(DeviceInfoSource deviceInfo) {
        this.deviceInfo = deviceInfo;
        return this;
    }

    public void setNonceSource(NonceSource nonceSource) {
        this.nonceSource = nonceSource;
    }

    public synchronized void addListener(IdvListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(IdvListener listener) {
        listeners.remove(listener);
    }

    /** Builds and saves the profile for the nonce source's nonce, and tells the listeners. */
    public void generate() {
        byte[] nonce;
        try {
            AuthRequest request = nonceSource.get();
            nonce = request.getNonce();
            // A null or empty nonce is treated like a failure of the source and reported with
            // origin NONCE.
            if (nonce == null || nonce.length == 0) {
                throw new IllegalArgumentException("Nonce parameter is empty or null.");
            }
        } catch (Exception e) {
            for (IdvListener listener : listenersNow()) {
                listener.idvError(String.valueOf(e.getMessage()), ErrorOrigin.NONCE);
            }
            return;
        }
        byte[] idm;
        try {
            Profile profile = getProfile();
            if (profile == null) {
                profile = new Profile();
            }
            DeviceId device = currentDevice();
            if (!device.equals(profile.getDevice())) {
                // The replaced device is kept in the old-device slot only when isUniqueEmpty is
                // false for it; an unchanged device leaves both slots as they are.
                if (!profile.getDevice().isUniqueEmpty()) {
                    profile.setOldDevice(profile.getDevice());
                }
                profile.setDevice(device);
            }
            profile.setVersion(new byte[]{0, deviceInfo.getVersionTag()});
            // The Wi-Fi/GPS block is padded with zeros or cut to 49 bytes.
            profile.setWifiOrGps(Arrays.copyOf(deviceInfo.getWifiBlock(), 49));
            // The hash field is zeroed before serialising, so the hashed bytes hold no earlier
            // hash. The stored hash is SHA-1 over the nonce followed by the profile with a 20-byte
            // zero hash.
            profile.setHash(new byte[20]);
            Sha1Digest sha1 = new Sha1Digest();
            byte[] unbound = profile.toBytes();
            sha1.update(nonce, 0, nonce.length);
            sha1.update(unbound, 0, unbound.length);
            byte[] hash = new byte[Sha1Digest.DIGEST_LENGTH];
            sha1.doFinal(hash, 0);
            profile.setHash(hash);
            idm = profile.toBytes();
            store.setMobId(idm);
        } catch (Exception e) {
            for (IdvListener listener : listenersNow()) {
                listener.idvError(String.valueOf(e.getMessage()), ErrorOrigin.PROFILE);
            }
            return;
        }
        for (IdvListener listener : listenersNow()) {
            listener.idvCompleted(idm, "0", Collections.<String>emptyList(), nonce);
        }
    }

    /**
     * Listeners are copied under the lock, so callbacks run outside it and may add or remove
     * listeners without disturbing the loop.
     */
    private synchronized List<IdvListener> listenersNow() {
        return new ArrayList<>(listeners);
    }

    /** This phone's device part; the random unique is made once and kept in the store. */
    private DeviceId currentDevice() throws Exception {
        String unique = store.readValue(UNIQUE_KEY);
        byte[] uniqueBytes;
        // With no stored unique, a new one comes from the nonce generator and is saved as Base64.
        // Afterwards the saved value is decoded, so the unique stays the same across calls.
        if (unique == null || unique.isEmpty()) {
            uniqueBytes = nonceGenerator.generateNonce();
            store.writeValue(UNIQUE_KEY, Base64.encodeToString(uniqueBytes, Base64.NO_WRAP));
        } else {
            uniqueBytes = Base64.decode(unique, Base64.NO_WRAP);
        }
        DeviceId device = new DeviceId();
        device.setUnique(uniqueBytes);
        device.setUhwid(deviceInfo.getAndroidIdHash());
        device.setModel(deviceInfo.getModelHash());
        device.setOsVersion(deviceInfo.getReleaseHash());
        return device;
    }

    @Override
    public Profile getProfile() {
        byte[] stored = store.getMobId();
        // A missing profile and bytes that fail to parse both give null. generate then starts a
        // new profile, and updateProfile returns null.
        if (stored == null) {
            return null;
        }
        try {
            return new Profile(new ByteArrayInputStream(stored));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Profile updateProfile(byte[] idSw, byte[] idSwOld) {
        Profile profile = getProfile();
        if (profile == null) {
            return null;
        }
        if (idSw != null) {
            profile.setIdSw(Arrays.copyOf(idSw, ID_SLOT));
        }
        if (idSwOld != null) {
            profile.setIdSwOld(Arrays.copyOf(idSwOld, ID_SLOT));
        }
        try {
            store.setMobId(profile.toBytes());
        } catch (IOException e) {
            // A failed save returns null, though the in-memory profile already holds the new ids.
            return null;
        }
        return profile;
    }
}
