/*
 * Encrypts and decrypts byte arrays with AES/CBC/PKCS7 keys held under an alias, either in a
 * password-less keystore file named IDV_KEYSTORE in app storage or in the Android Keystore.
 * encrypt and decrypt look in the file first and fall back to the Android Keystore. When neither
 * yields a key, they call ensureKey once and retry. ensureKey keeps an existing file key;
 * otherwise it generates a 256-bit key in the Android Keystore and deletes the file. encrypt
 * leaves its random IV in a shared field, which callers must read through getIv and pass back to
 * decrypt.
 */
package app.crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyStore;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import lombok.SneakyThrows;

public class KeyStoreHelper {
	
	private Context context;
	/**
	 * Overwritten by each encrypt call; until the first call it is 16 zero bytes.
	 */
	private byte[] iv;
	private boolean androidKeystore;

	public KeyStoreHelper(Context context) {
		this.context = context;
		iv = new byte[16];
		androidKeystore = true;
	}
	
	/**
	 * Seleciona entre Android KeyStore e keystore local e carrega uma entrada
	 */
	
	private KeyStore.SecretKeyEntry loadKey(String keyAlias, boolean local) {
		if(local || !androidKeystore) {
			try {
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// When the file is missing, openFileInput throws and the catch returns null; an
				// entry that is not a secret key fails the cast and also returns null.
				FileInputStream fis = context.openFileInput("IDV_KEYSTORE");
				
				keyStore.load(fis, null);
				
				// A key entry can't be read without protection; the file's keys have no password.
				KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(keyAlias, new KeyStore.PasswordProtection(null));
				fis.close();
				
				return secretKeyEntry;

			} catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			try {
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				
				KeyStore.Entry entry = keyStore.getEntry(keyAlias, null);
				if (entry == null) {
					// Entrada não encontrada / getEntry null
					return null;
				}
				if (!(entry instanceof KeyStore.SecretKeyEntry)) {
					// Entrada não encontrada
					return null;
				}
				return (KeyStore.SecretKeyEntry) entry;

			} catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	@SneakyThrows
	private Cipher createCipher() {
		// Block mode and padding must match those fixed in ensureKey's KeyGenParameterSpec, or the
		// Android Keystore refuses the key at cipher init.
		String transformation = String.format("%s/%s/%s", "AES", "CBC", "PKCS7Padding");
		return Cipher.getInstance(transformation);
	}

	private boolean hasAndroidAlias(String keyAlias) {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			
			return keyStore.containsAlias(keyAlias);
			
		} catch(Exception e) {
			e.printStackTrace();
			// Any failure counts as absent, which makes ensureKey try to generate the key.
			return false;
		}
	}
	
	private boolean hasFileAlias(String keyAlias) {
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			
			FileInputStream fis = context.openFileInput("IDV_KEYSTORE");
			
			keyStore.load(fis, null);
			
			boolean containsAlias = keyStore.containsAlias(keyAlias);
			fis.close();
			return containsAlias;

		} catch(FileNotFoundException e) {
			return false;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	public void ensureKey(String keyAlias) {
		// A key in the file wins: when one is present, nothing is generated and the file is kept.
		if(hasFileAlias(keyAlias)) {
			return;
		}
		try {
			if(!hasAndroidAlias(keyAlias)) {
								
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				
				keyStore.load(null);
				
				KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			    
			    KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(
			    		keyAlias,
			    		KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
			            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
			            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
			            .setKeySize(256)
			            .build();
			    
				keyGenerator.init(keyGenParameterSpec);
				
				keyGenerator.generateKey();
				// Runs only after a new Android key exists, so later lookups stop finding keys
				// from the old file.
				context.deleteFile("IDV_KEYSTORE");
				
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public byte[] getIv() {
		return iv;
	}

	public byte[] encrypt(String keyAlias, byte[] unencrypted) {
	    try {
	    	KeyStore.SecretKeyEntry secretKeyEntry = loadKey(keyAlias, hasFileAlias(keyAlias));
			if(secretKeyEntry == null) {
				ensureKey(keyAlias);
		    	secretKeyEntry = loadKey(keyAlias, hasFileAlias(keyAlias));
				if(secretKeyEntry == null) {
					return null;
				}
			}

			SecretKey secretKey = secretKeyEntry.getSecretKey();
			
			Cipher cipher = createCipher();
			
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			// The provider picks a fresh IV on each init; it must be saved before the next encrypt
			// on this instance overwrites it.
			iv = cipher.getIV();
			
			return cipher.doFinal(unencrypted);

		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	    
	}

	
	@SneakyThrows
	public byte[] decrypt(String keyAlias, byte[] encrypted, byte[] iv) throws BadPaddingException {
		try {
	    	KeyStore.SecretKeyEntry secretKeyEntry = loadKey(keyAlias, hasFileAlias(keyAlias));
			if(secretKeyEntry == null) {
				ensureKey(keyAlias);
		    	secretKeyEntry = loadKey(keyAlias, hasFileAlias(keyAlias));
				if(secretKeyEntry == null) {
					return null;
				}
			}
			
			SecretKey secretKey = secretKeyEntry.getSecretKey();
			
			Cipher cipher = createCipher();
			
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
			
			return cipher.doFinal(encrypted);	
	    	
		} catch (BadPaddingException e) {
			throw e;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

}
