package crypto;

import exceptions.TokenException;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class handles sealed key material.
 */
public class SealedKey {
	public static final int SUPPORTED_KEY_VERSION_1A = 0x00;
	public static final int SUPPORTED_KEY_VERSION_1B = 0x01;
	
	public static final int SUPPORTED_KEY_TYPE_1 = 0x01;
	
	public static final int SUPPORTED_KEY_MODE_1 = 0x00;
	public static final int SUPPORTED_SIGNED_KEY_MODE_1 = 0x02;
	
	public static final int ED25519_ALGORITHM = 0x02;

	/** Domain public key against which self-signed keys are checked (placeholder value). */
	public static final byte domainKey[] = new byte[32];


	public static final MessageDigest sha256;

	static {
		try {
			sha256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public final int version;
	public final int type;
	public final int mode;
	public final byte[] publicKey;
	/**non-null only when 'mode' is the signed key mode.
	*/
	public byte[] signature;
	public byte[] fingerprint;
	public int signatureAlgorithm;

	public SealedKey(byte[] data) throws TokenException {

		if(data.length == 32) {           
			version = SUPPORTED_KEY_VERSION_1A;	
			type = SUPPORTED_KEY_TYPE_1;
			mode = SUPPORTED_KEY_MODE_1;
			fingerprint = sha256.digest(data);
		}
		else if (data.length >= 36) {
			version = data[0];
			type = data[1];
			mode = data[2];
			signatureAlgorithm = data[3];
		}
		else{
			throw new TokenException("Invalid key size.");
		}

		if((this.version != SUPPORTED_KEY_VERSION_1A) && (this.version != SUPPORTED_KEY_VERSION_1B)) {
			throw new TokenException("Unsupported key version.");
		}

		if(this.type != SUPPORTED_KEY_TYPE_1) {
			throw new TokenException("Unsupported key type.");
		}

		switch(this.mode) {
		case SUPPORTED_KEY_MODE_1:
			publicKey = new byte[32];

			if(version == SUPPORTED_KEY_VERSION_1A) {
				System.arraycopy(data, 0, publicKey, 0, publicKey.length);
			} else if(version == SUPPORTED_KEY_VERSION_1B) {
				System.arraycopy(data, 4, publicKey, 0, publicKey.length);
			}
			break;
		case SUPPORTED_SIGNED_KEY_MODE_1:
			publicKey = new byte[32];
			System.arraycopy(data, 4, publicKey, 0, publicKey.length);

			if(signatureAlgorithm != ED25519_ALGORITHM) {
				throw new TokenException("Unsupported signature algorithm.");
			}
			signature = new byte[64];

			if(data.length >= publicKey.length + 4 + signature.length) {
				System.arraycopy(data, publicKey.length + 4, signature, 0, signature.length);
			} 
			else {
				throw new TokenException("Invalid key size.");
			}
			break;
		default:
			throw new TokenException("Unsupported key mode.");
		}
	}

	/**
	 * Check if it supports the given purpose within the mode. 
	 * @param purpose the given functionality requested.
	 * @return Whether the purpose is supported.
	 */
	public boolean supportsPurpose(int purpose) {
		boolean success = false;
		switch(type) {
		case SUPPORTED_KEY_TYPE_1:
			switch(purpose) {
			case 1:
			case 2:
				success = true;
			}
			break;
		}
		return success;
	}

	/**
	 * Compute the fingerprint of the key.
	 * @return The given SHA256 digest result of the key fingerprint. 
	 */
	public byte[] computeFingerprint() {
		if (this.fingerprint == null) {
			byte fingerprintKey[] = new byte[4 + publicKey.length + (mode == SUPPORTED_SIGNED_KEY_MODE_1 ? signature.length : 0)];
			fingerprintKey[0] = (byte) version;
			fingerprintKey[1] = (byte) type;
			fingerprintKey[2] = (byte) mode;
			fingerprintKey[3] = (byte) signatureAlgorithm;
			System.arraycopy(publicKey, 0, fingerprintKey, 4, publicKey.length);

			if (mode == SUPPORTED_SIGNED_KEY_MODE_1) {
				System.arraycopy(signature, 0, fingerprintKey, 4 + publicKey.length, signature.length);
			}
			fingerprint = sha256.digest(fingerprintKey);
		}
		return this.fingerprint;
	}

	/**
	 * Obtain the public key given the PUBLIC key mode. 
	 * @return Either a reference to the byte[] array of the public key, or null.
	 */
	public byte[] getPublicKey() {
		return mode != SUPPORTED_KEY_TYPE_1 ? this.publicKey: null;
	}

	/**
	 * Checks whether the key's signature verifies against the domain key.
	 * @return True if verification was successful, false otherwise.
	 */
	public boolean isSelfSigned() {
		if (mode != SUPPORTED_SIGNED_KEY_MODE_1) {
			return false;
		}

		boolean result = false;

		try {
			SignatureVerifier validator = new SignatureVerifier(sha256);
			validator.verify(domainKey, signature, 0);

			//Now do the digest comparison.
			if (publicKey.length > 0) {
				validator.digest.update(publicKey, 0, publicKey.length);
			}

			byte[] digest = validator.digest.digest();

			result = true;
			for (int j = 0; j < validator.digestLength; j++) {
				if (digest[j] != validator.hashBuffer[j + 1]) {
					result = false;
					break; //short-circuit
				}
			}

		} catch (InvalidAlgorithmParameterException e) {
			/* No error log here, this is fine */
		}
		return result;
	}
}
