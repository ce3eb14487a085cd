/*
 * Stores string values encrypted through KeyStoreHelper under the alias IDV_KSALIAS, keeping each
 * ciphertext together with its IV in a PrefsStore. On construction it moves any plaintext entries
 * left in the SCPIDMOB shared preferences into the encrypted store. writeValue encrypts and stores
 * a value; readValue looks up the entry and decrypts it with its saved IV. The mobile ID is held
 * as Base64 text under the key MOBID.
 */
package identity;

import android.content.Context;
import android.content.SharedPreferences;

import auth.SecureStore;

import app.crypto.Base64Codec;
import app.crypto.KeyStoreHelper;
import app.crypto.PrefsStore;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.crypto.BadPaddingException;

public class EncryptedPrefsStore implements SecureStore {
    private SharedPreferences prefs;
    private PrefsStore cipher;
    private KeyStoreHelper keyStore;

    public EncryptedPrefsStore(Context ctx) {
        this.prefs = ctx.getSharedPreferences("SCPIDMOB", Context.MODE_PRIVATE);
        this.cipher = new PrefsStore(ctx);
        this.keyStore = new KeyStoreHelper(ctx);
        // The key must exist before migration, because migration encrypts with it.
        this.keyStore.ensureKey("IDV_KSALIAS");

        migrateLegacyPrefs(ctx);
    }

    /**
     * Moves plaintext entries from SCPIDMOB into the encrypted store, then deletes that file once
     * all have moved.
     * Every value is cast to String.
     */
    private void migrateLegacyPrefs(Context ctx) {
        try {
            Map<String, ?> entries = this.prefs.getAll();

            if (entries.size() <= 0) return;

            boolean allMoved = true;
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                String key = entry.getKey();
                String value = (String) entry.getValue();

                try {
                    // getIv is read after encrypt, so it is the IV of this ciphertext.
                    byte[] encrypted = keyStore.encrypt("IDV_KSALIAS", value.getBytes("UTF-8"));
                    boolean success = encrypted != null && cipher.put(key, encrypted, keyStore.getIv());
                    if (success) {
                        // Each key is cleared (a null putString removes it) as soon as its
                        // encrypted copy is stored, so an interrupted loop leaves only the unmoved
                        // entries in plain form.
                        SharedPreferences.Editor editor = this.prefs.edit();
                        editor.putString(key, null);
                        editor.commit();
                    } else {
                        allMoved = false;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    allMoved = false;
                }
            }

            // The file goes only when every entry has its encrypted copy; else the rest wait for
            // the next start.
            if (allMoved) {
                ctx.deleteSharedPreferences("SCPIDMOB");
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Returns null when the key is absent, an empty string when the entry exists but decryption
     * yields null or throws, and otherwise the decrypted UTF-8 text.
     */
    @Override
    public String readValue(String key) {
        PrefsStore.Entry entry = this.cipher.get(key);

        if (entry != null) {
            try {
                byte[] ciphertext = entry.getValue();
                byte[] data = this.keyStore.decrypt("IDV_KSALIAS", ciphertext, entry.getExtra());

                if (data != null) {
                    return new String(data, "UTF-8");
                }

                return "";
            } catch (BadPaddingException | UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            } catch (RuntimeException re) {
                re.printStackTrace();
                return "";
            }
        }

        return null;
    }

    @Override
    public byte[] getMobId() {
        String mobIdVal = this.readValue("MOBID");

        // An absent value and an undecryptable value both come out as null here.
        if (mobIdVal == null || mobIdVal.equalsIgnoreCase(""))
            return null;

        return Base64Codec.decode(mobIdVal);
    }

    @Override
    public void setMobId(byte[] mobId) {
        // A null mobId turns into a null value, which writeValue ignores, so the stored ID is left
        // in place rather than cleared.
        this.writeValue("MOBID", mobId != null ? new String(Base64Codec.encode(mobId)) : null);
    }

    @Override
    public void writeValue(String key, String val) {

        if (val == null)
            return;

        try {
            byte[] cleartext = val.getBytes("UTF-8"); // encode clear text

            byte[] encryptedData = this.keyStore.encrypt("IDV_KSALIAS", cleartext);

            if (encryptedData != null) {
                // getIv must be read right after this encrypt call, with no other encryption in
                // between, so that the stored IV matches this ciphertext.
                this.cipher.put(key, encryptedData, this.keyStore.getIv());
            }

        } catch (UnsupportedEncodingException| RuntimeException e) {
            e.printStackTrace();
        }
    }
}
