package crypto;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;

/**
 * Signature verification logic for Ed-DSA signature scheme.
 */
public class SignatureVerifier {

	public MessageDigest digest = null;
	
	public byte[] scalarBuffer = null;

	public byte[] hashBuffer = null;

	public int orderLength = ((Ed25519Field.SCALAR_BOUND.bitLength() + 7) >>> 3);

	public int digestLength = 0;	
	
	/**
	 * Initiate a signature verifier.
	 * @param digest The given digest to use within the algorithm.
	 */
	public SignatureVerifier(MessageDigest digest) {
		this.digest = digest;

		digestLength = digest.getDigestLength();
		scalarBuffer = new byte[orderLength + 1];
		scalarBuffer[0] = 0;
		hashBuffer = new byte[digestLength + 1];
		hashBuffer[0] = 0;
	}

	/**
	 * Verify the signature of the given public key.
	 * @param publicKey The given 32 bytes ECC compressed public key.
	 * @param messageDigest The message digest of the signed message.
	 * @param off The offset within the message digest (and the actual message).
	 * @throws InvalidAlgorithmParameterException in case of signature verification failure.
	 */
	public void verify(byte[] publicKey, byte[] messageDigest, int off) throws InvalidAlgorithmParameterException {
		BigInteger s, k;
		EdPoint rPoint, aPoint;

		aPoint = new EdPoint(publicKey);
		digest.reset();

		if(off < 0 || messageDigest.length - off < orderLength + digestLength ) {
			throw new InvalidAlgorithmParameterException();
		}

		System.arraycopy(messageDigest, off, hashBuffer, 1, digestLength);
		k = new BigInteger(hashBuffer).mod(Ed25519Field.SCALAR_BOUND);

		System.arraycopy(messageDigest, off + digestLength, scalarBuffer, 1, orderLength);
		s = new BigInteger(scalarBuffer);

		//Each value must be in [1, ORDER  1].
		if((k.signum() == 0) ||  (s.signum() == 0) || (s.compareTo(Ed25519Field.SCALAR_BOUND) >= 0)) {
			throw new InvalidAlgorithmParameterException(); //Unacceptable signature. 
		}
		
		try {
			rPoint = new EdPoint(false, Ed25519Field.INV_FIVE_TIMES_FOUR);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("Invalid curve generator");
		}

		BigInteger edPrime = Ed25519Field.PRIME;

		//Negate if needed
		int sSign = s.signum();
		BigInteger sneg = edPrime.subtract(s);
		EdPoint rneg = rPoint.negate();
		s = sSign < 0 ? sneg : s;
		rPoint = sSign < 0 ? rneg : rPoint;

		int kSign = k.signum();
		BigInteger kneg = edPrime.subtract(k);
		EdPoint aneg = aPoint.negate();
		k = kSign < 0 ? kneg : k;
		EdPoint aTerm = kSign < 0 ? aneg : aPoint;

		EdPoint[] precomputations = new EdPoint[4 << 2];
		precomputations[0] = Ed25519Field.IDENTITY;
		precomputations[1] = rPoint;
		precomputations[2] = aTerm;
		precomputations[3] = rPoint.add(aTerm);
		for(int i = 4; i < (4 << 2); i += 4) {
			precomputations[i] = precomputations[i >> 2].doubleRepeated(1);
			precomputations[i + 1] = precomputations[i].add(precomputations[1]);
			precomputations[i + 2] = precomputations[i].add(precomputations[2]);
			precomputations[i + 3] = precomputations[i].add(precomputations[3]);
		}
		
		//Compute Shamir's with two by two bits trick.
		int sLen = s.bitLength();
		int kLen = k.bitLength();
		int len  = Math.max(kLen, sLen);

		EdPoint mul = Ed25519Field.IDENTITY;

		//Round the bit length up to an even number
		len = ((len + 1) >> 1) << 1;
		for(int i = len - 1; i >= 0; i -= 2) {
			int index = 0;

			index += s.testBit(i) ? 4 : 0;
			index += k.testBit(i) ? 8 : 0;

			index += s.testBit(i - 1) ? 1 : 0;
			index += k.testBit(i - 1) ? 2 : 0;

			mul = mul.doubleRepeated(2);
			mul = mul.add(precomputations[index]);
		}

		mul = mul.normalize();	
		digest.update(mul.x.toByteArray());
		digest.update(aPoint.normalize().x.toByteArray());
	}
}
