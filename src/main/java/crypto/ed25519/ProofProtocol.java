/*
 * Runs a two-party exchange: signProof forms a response point from an ephemeral key, a shared
 * secret and two hash-derived challenges, verifyProof rebuilds the matching point from received
 * values and checks the tag, and authenticate checks the peer's tag. Each step resets the caller's
 * MessageDigest before use, so one instance serves a run but not two threads at once. Points enter
 * digests only as affine x via toByteArray and identities via getBytes, so both sides must produce
 * identical bytes.
 */
package crypto.ed25519;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

public class ProofProtocol {
	
	/**
	 * Returns {BigInteger secret, Ed25519Point public point}.
	 */
	public static Object[] generateKeyPair(SecureRandom random) {
		return Ed25519Curve.randomKeyPair(random);
	}
	
	public static Object[] newKeyPair(SecureRandom random) {
		return ProofProtocol.generateKeyPair(random);
	}
	
	/**
	 * Returns {ephemeral point K, proofGen, tag}, or null when proofPoint is the identity; with k
	 * the ephemeral secret, c = k·hbPrime + sharedSecret mod order and proofGen =
	 * (c·hb)·proofPoint + c·publicKeyAlice.
	 */
	public static Object[] signProof(String id, Ed25519Point publicKeyAlice, Ed25519Point proofPoint, String peerID, BigInteger sharedSecret, MessageDigest messageDigest, SecureRandom random) {
		// Challenges take half the digest, 16 bytes for SHA-256; the zero lead byte keeps them
		// non-negative, so hb and hbPrime lie in [0, 2^128).
		int authTagLength = messageDigest.getDigestLength() >>> 1;
		byte[] pointHashBytes = new byte[authTagLength + 1];
		pointHashBytes[0] = (byte) 0;
		
		if (proofPoint.isIdentity()) return null;
		// fresh ephemeral key pair
		Object[] keyPair = ProofProtocol.generateKeyPair(random);
		BigInteger k = (BigInteger) keyPair[0];
		Ed25519Point proofPointSignature = (Ed25519Point) keyPair[1];
		
		// derive the two challenge scalars from both points and both identities
		messageDigest.reset(); messageDigest.update("Hbar".getBytes());
		// The "Hbar" prefix separates challenge digests from tags, which begin with an identity;
		// hb hashes proofPoint before K, hbPrime the reverse.
		messageDigest.update(proofPoint.affineX().toByteArray());
		messageDigest.update(proofPointSignature.affineX().toByteArray());
		messageDigest.update(id.getBytes());
		messageDigest.update(peerID.getBytes());
		// The copy overwrites every byte after the prefix, so reusing pointHashBytes for hbPrime
		// leaves nothing of hb.
		System.arraycopy(messageDigest.digest(), 0, pointHashBytes, 1, authTagLength);
		BigInteger hb = new BigInteger(pointHashBytes);
		messageDigest.reset(); messageDigest.update("Hbar".getBytes());
		messageDigest.update(proofPointSignature.affineX().toByteArray());
		messageDigest.update(proofPoint.affineX().toByteArray());
		messageDigest.update(id.getBytes());
		messageDigest.update(peerID.getBytes());
		System.arraycopy(messageDigest.digest(), 0, pointHashBytes, 1, authTagLength);
		BigInteger hbPrime = new BigInteger(pointHashBytes);
		BigInteger c = k.multiply(hbPrime).add(sharedSecret).mod(Ed25519Curve.order);
		Ed25519Point proofGen = proofPoint.doubleScalarMultiply(c.multiply(hb).mod(Ed25519Curve.order), c, publicKeyAlice);
		
		// authentication tag over both identities and the three points
		messageDigest.reset();
		messageDigest.update(id.getBytes());
		messageDigest.update(peerID.getBytes());
		messageDigest.update(proofPointSignature.affineX().toByteArray());
		messageDigest.update(proofPoint.affineX().toByteArray());
		messageDigest.update(proofGen.affineX().toByteArray());
		byte[] result = messageDigest.digest();
		
		return new Object[] { proofPointSignature, proofGen, result };
	}
	
	/**
	 * Checks the tag as the digest of peerID, id and x of proofPoint, proofGen and
	 * proofPointSignature, signProof's layout with the sender's id first, throwing on mismatch; on
	 * a match returns a digest of the same inputs in another order.
	 */
	public static byte[] authenticate(String peerID, Ed25519Point proofPoint, byte[] result, String id, Ed25519Point proofPointSignature, Ed25519Point proofGen, MessageDigest messageDigest) {
		// check the peer's authentication tag
		messageDigest.reset();
		messageDigest.update(peerID.getBytes());
		messageDigest.update(id.getBytes());
		messageDigest.update(proofPoint.affineX().toByteArray());
		messageDigest.update(proofGen.affineX().toByteArray());
		messageDigest.update(proofPointSignature.affineX().toByteArray());
		
		if (!MessageDigest.isEqual(result, messageDigest.digest())) {
			throw new RuntimeException("Bad authentication tag");
		} else {
			messageDigest.reset();
			messageDigest.update(proofGen.affineX().toByteArray());
			messageDigest.update(proofPoint.affineX().toByteArray());
			messageDigest.update(proofPointSignature.affineX().toByteArray());
			messageDigest.update(peerID.getBytes());
			messageDigest.update(id.getBytes());
			return messageDigest.digest();
		}
	}
	
	/**
	 * Forms c' = c·hb + keyPairSignature mod order and lhsPoint = (c'·hbPrime)·proofGen +
	 * c'·proofPointSignature, then checks result against the digest of id, peerID and x of
	 * proofGen, proofPoint and lhsPoint. A mismatch returns null rather than throwing; a match
	 * returns two reordered digests of those inputs.
	 */
	public static byte[][] verifyProof(String id, BigInteger keyPairSignature, BigInteger c, Ed25519Point proofPoint, String peerID, Ed25519Point proofPointSignature, Ed25519Point proofGen, byte[] result, MessageDigest messageDigest) {
		int authTagLength = messageDigest.getDigestLength() >>> 1;
		byte[] pointHashBytes = new byte[authTagLength + 1];
		pointHashBytes[0] = (byte) 0;
		// the peer's point must not be the identity
		if (proofGen.isIdentity()) throw new RuntimeException("Coordinates do not define a point on the twisted Edwards curve Ed25519");
		// Here proofGen takes the ephemeral point's place in both challenge digests.
		messageDigest.reset(); messageDigest.update("Hbar".getBytes());
		messageDigest.update(proofPoint.affineX().toByteArray());
		messageDigest.update(proofGen.affineX().toByteArray());
		messageDigest.update(id.getBytes());
		messageDigest.update(peerID.getBytes());
		System.arraycopy(messageDigest.digest(), 0, pointHashBytes, 1, authTagLength);
		BigInteger hb = new BigInteger(pointHashBytes);
		messageDigest.reset(); messageDigest.update("Hbar".getBytes());
		messageDigest.update(proofGen.affineX().toByteArray());
		messageDigest.update(proofPoint.affineX().toByteArray());
		messageDigest.update(id.getBytes());
		messageDigest.update(peerID.getBytes());
		System.arraycopy(messageDigest.digest(), 0, pointHashBytes, 1, authTagLength);
		BigInteger hbPrime = new BigInteger(pointHashBytes);
		// c is overwritten, so the passed value is gone after this line.
		c = c.multiply(hb).add(keyPairSignature).mod(Ed25519Curve.order);
		Ed25519Point lhsPoint = proofGen.doubleScalarMultiply(c.multiply(hbPrime).mod(Ed25519Curve.order), c, proofPointSignature);
		messageDigest.reset();
		messageDigest.update(id.getBytes());
		messageDigest.update(peerID.getBytes());
		messageDigest.update(proofGen.affineX().toByteArray());
		messageDigest.update(proofPoint.affineX().toByteArray());
		messageDigest.update(lhsPoint.affineX().toByteArray());
		if (!MessageDigest.isEqual(result, messageDigest.digest())) {
			return null;
		} else {
			messageDigest.reset();
			messageDigest.update(id.getBytes());
			messageDigest.update(peerID.getBytes());
			messageDigest.update(proofPoint.affineX().toByteArray());
			messageDigest.update(lhsPoint.affineX().toByteArray());
			messageDigest.update(proofGen.affineX().toByteArray());
			byte[] authTag1 = messageDigest.digest();
			messageDigest.reset();
			messageDigest.update(lhsPoint.affineX().toByteArray());
			messageDigest.update(proofPoint.affineX().toByteArray());
			messageDigest.update(proofGen.affineX().toByteArray());
			messageDigest.update(id.getBytes());
			messageDigest.update(peerID.getBytes());
			return new byte[][]{ messageDigest.digest(), authTag1 };
		}
	}
	
}
