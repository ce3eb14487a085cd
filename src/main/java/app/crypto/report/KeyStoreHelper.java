package app.crypto.report;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;

/**
 * A class that abstracts the access to the keystore
 */
public class KeyStoreHelper {

    public Context context;
    public boolean ready;
    public byte[] keyBytes;

    /**
     * @param context - The used context to access the keystore.
     */
    public KeyStoreHelper(Context context) {
        this.context = context;
        keyBytes = new byte[16];
        this.ready = true;
    }

    /*
     * Unless the alias exists in the file keystore or in the
     * Android keystore, this generates an AES key for it in the
     * Android keystore and deletes the file keystore.
     */
    public void ensureKey(String alias) {
        if(!this.keyExistsInFile(alias) && !this.keyExistsInStore(alias)) {
            try {
                // Garantee the keystore is already created
                final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);

                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setKeySize(256)
                        .build());
                keyGenerator.generateKey();

                context.deleteFile("SSM_KEYSTORE");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /* Verifies if file stored keys are present */
    private boolean keyExistsInFile(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream is = context.openFileInput("SSM_KEYSTORE");
            keyStore.load(is, null);
            boolean exists = keyStore.containsAlias(alias);
            is.close();

            return exists;
        } catch (FileNotFoundException e) {

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /* Verifies if keystore stored keys are present */
    private boolean keyExistsInStore(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.containsAlias(alias);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
