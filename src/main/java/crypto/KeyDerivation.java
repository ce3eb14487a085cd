package crypto;

import java.security.MessageDigest;

/**
 * Counter-mode key derivation over a message digest.
 */
public class KeyDerivation {

	public MessageDigest digest;

	/**
	 * Initiate key derivation.
	 * @param digest The digest to use.
	 */
	public KeyDerivation(MessageDigest digest) {
		this.digest = digest;
	}

	/**
	 * Convert the counter to bytes.
	 * @param counter The counter integer.
	 * @return The big-endian bytes of the counter.
	 */
	public byte[] counterToBytes(int counter) {
		return new byte[] {(byte)(counter >> 24 & 0xFF), (byte)(counter >> 16 & 0xFF), (byte)(counter >> 8 & 0xFF), (byte)(counter & 0xFF)};
	}

	public byte[] deriveKey(byte[] ikm, int keyLen, byte[] info) {
		int numIters = (keyLen + digest.getDigestLength() - 1) / digest.getDigestLength(); 
		byte[] buffer = new byte[digest.getDigestLength() * numIters];

		if(info != null) {
			for(int i = 0; i < numIters; i++) {
				digest.update(ikm);
				digest.update(counterToBytes(i + 1));
				digest.update(info);
				System.arraycopy(digest.digest(), 0, buffer, i * digest.getDigestLength(), digest.getDigestLength());
			}
		} else {
			for(int i = 0; i < numIters; i++) {
				digest.update(ikm);
				digest.update(counterToBytes(i + 1));
				System.arraycopy(digest.digest(), 0, buffer, i * digest.getDigestLength(), digest.getDigestLength());
			}
		}

		byte[] lastBuffer = new byte[keyLen];
		System.arraycopy(buffer, 0, lastBuffer, 0, keyLen);

		return lastBuffer;
	}
}
