package crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * HMAC computation over a given SHA-2 digest.
 */
public class Hmac {

	/**
	 * The key, zero-padded to the block size.
	 */
	public byte[] keyPad;

	/**
	 * The block size of the underlying MD.
	 */
	public int blockSize;

	/**
	 * The given digest used within this HMAC. 
	 */
	public MessageDigest digest;

	/**
	 * Initiate HMAC using the given digest.
	 * @param digest The respective digest. 
	 * @throws NoSuchAlgorithmException if the digest's algorithm is not supported.
	 */
	public Hmac(MessageDigest digest) throws NoSuchAlgorithmException {
		this.digest = digest;

		switch (digest.getAlgorithm()) {
			case "SHA-224":
			case "SHA-256":
				blockSize = 64; 
				break;
			case "SHA-384":
			case "SHA-512":
				blockSize = 128;
				break;
			default:
				throw new NoSuchAlgorithmException();
		}

		keyPad = new byte[blockSize];
		Arrays.fill(keyPad, (byte)0);
	}

	/**
	 * Fill inner pad initially with key xor'ed with IPAD.
	 * @param key The HMAC key.
	 */
	public void initInnerPad(byte[] key) {
		byte[] ipad = new byte[keyPad.length];

		if(key.length > blockSize) {
			key = digest.digest(key);
		}		

		//Copy just as much keying material as needed, over a pad cleared of any earlier key.
		Arrays.fill(keyPad, (byte) 0);
		System.arraycopy(key, 0, keyPad, 0, key.length);

		for(int i = 0; i < keyPad.length; i++) {
			ipad[i] = (byte) (0x36 ^ keyPad[i]);
		}

		digest.update(ipad);
	}

	/**
	 * Finish the HMAC computation using the outer pad.
	 * @return The resulting MAC.
	 */
	public byte[] finish() {
		byte[] message = digest.digest();
		byte[] opad = new byte[keyPad.length];

		for(int i = 0; i < keyPad.length; i++) {
			opad[i] = (byte) (0x5c ^ keyPad[i]);
		}

		digest.update(opad);
		return digest.digest(message);
	}

}
