/*
 * Holds the curve constants and the arithmetic modulo 2^255 − 19 that Ed25519Point builds on.
 * reduce is a cheap partial reduction applied after products, and invert and sqrt supply the
 * inverse and root needed to normalize points and to recover x from y. basePoint is built during
 * class initialization through Ed25519Point, which calls back into reduce, invert and sqrt, so
 * every constant those use must be declared above it. randomKeyPair pairs a secret below order
 * with its public point.
 */
package crypto.ed25519;

import java.math.BigInteger;
import java.security.SecureRandom;

public class Ed25519Curve {
	private static final BigInteger zero = BigInteger.valueOf(0);
	private static final BigInteger one = BigInteger.valueOf(1);
	private static final BigInteger two = BigInteger.valueOf(2);
	private static final BigInteger four = BigInteger.valueOf(4);
	private static final BigInteger nineteen = BigInteger.valueOf(19);
	
	private static final BigInteger orderOffset = new BigInteger("27742317777372353535851937790883648493");
	
	// == curve parameters ==
	
	public  static final BigInteger fieldMask = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.ONE);
	/**
	 * Because 2^255 ≡ 19 (mod prime), reduce can fold the bits above 255 back in by multiplying
	 * them by 19.
	 */
	public  static final BigInteger prime     = BigInteger.ONE.shiftLeft(255).subtract(nineteen);
	public  static final BigInteger order     = BigInteger.ONE.shiftLeft(252).add(orderOffset);
	
	/**
	 * Coefficient d, used by Ed25519Point.add and when solving the curve equation for x.
	 */
	public  static final BigInteger curveD    = new BigInteger("37095705934669439343138083508754565189542113879843219016388785533085940283555");
	public  static final BigInteger cofactor  = BigInteger.valueOf(8);
	
	/**
	 * The inverse of 5 shifted left by 2, i.e. 4/5 in the field.
	 */
	public  static final BigInteger baseY     = BigInteger.valueOf(5).modInverse(prime).shiftLeft(2).mod(prime);
	
	// == curve points ==
	
	public  static Ed25519Point identity  = new Ed25519Point();
	/**
	 * odd is false, so the even root of x is chosen.
	 */
	public  static Ed25519Point basePoint = new Ed25519Point(false, baseY);
	
	// == common operations ==
	
	private static int jacobi(BigInteger a) {
		// Jacobi symbol (a / prime) by the binary method, returning 1, −1, or 0 when a ≡ 0; t
		// gathers the sign flips.
		BigInteger n = prime;
		int t = 1;
		if (a.signum() < 0) {
			a = a.negate();
			if (n.testBit(0) && n.testBit(1)) t = -1;
		}
		for (;;) {
			if (n.compareTo(BigInteger.ONE) <= 0) return t;
			a = a.mod(n);
			if (a.compareTo(n.shiftRight(1)) > 0) {
				a = n.subtract(a);
				if (n.testBit(0) && n.testBit(1)) t = -t;
			}
			if (a.signum() == 0) return 0;
			while (!a.testBit(0) && !a.testBit(1)) a = a.shiftRight(2);
			// Factors of 4 were stripped since (4 / n) = 1; a leftover 2 flips the sign when n ≡ 3
			// or 5 (mod 8), exactly when bits 1 and 2 differ.
			if (!a.testBit(0)) {
				a = a.shiftRight(1);
				if (n.testBit(0) && n.testBit(1) != n.testBit(2)) t = -t;
			}
			// Reciprocity: swapping a and n flips the sign when both are ≡ 3 (mod 4).
			if (a.testBit(0) && a.testBit(1) && n.testBit(0) && n.testBit(1)) t = -t;
			BigInteger tmp = n;
			n = a;
			a = tmp;
		}
	}
	
	/**
	 * log starts at the index of e's top bit (250 gives 7); each round squares a copy of result e
	 * >>> log times, multiplies it into result, then squares and multiplies by a when bit log − 1
	 * of e is set, with every product passed through reduce and a final mod into [0, prime). For e
	 * = 250 the first round gives a^3, then a^7 because bit 6 is set.
	 */
	private static BigInteger pow(BigInteger a, int e) {
		int log = 0;
		for (int tmp = e; tmp > 1; tmp >>>= 1) log++;
		
		BigInteger result = a;
		while (log > 0) {
			BigInteger tmp = result;
			for (int i=e>>>log; i>0; i--) {
				tmp = tmp.multiply(tmp);
				tmp = reduce(tmp);
				if ((i & 0x3) == 0) tmp = reduce(tmp);
			}
			result = reduce(tmp.multiply(result));
			result = reduce(result);
			
			if (((e >>> --log) & 1) == 1) {
				result = result.multiply(result);
				result = reduce(result);
				result = result.multiply(a);
				result = reduce(result);
			}
		}
		
		return result.mod(prime);
	}
	
	/**
	 * Lucas sequence V_s(x) with V_0 = 2, V_1 = x, keeping u = V_k and v = V_{k+1} while walking s
	 * from its second-highest bit down to bit 1; a set bit moves to (V_{2k+1}, V_{2k+2}), a clear
	 * bit to (V_{2k}, V_{2k+1}), using V_{2k} = V_k² − 2 and V_{2k+1} = V_k·V_{k+1} − x.
	 */
	private static BigInteger lucasLadder(BigInteger x, BigInteger s) {
		BigInteger u = x;
		BigInteger v = x.multiply(x).subtract(two).mod(prime);
		
		for (int i=s.bitLength()-1-1; i>=1; i--) {
			if (s.testBit(i)) {
				u = u.multiply(v).subtract(x).mod(prime);
				v = v.multiply(v).subtract(two).mod(prime);
			} else {
				v = u.multiply(v).subtract(x).mod(prime);
				u = u.multiply(u).subtract(two).mod(prime);
			}
		}
		
		return (s.testBit(0) ? u.multiply(v).subtract(x) : u.multiply(u).subtract(two)).mod(prime);
	}
	
	/**
	 * Builds a candidate from pow and a fixed chain of squarings and products, then returns it
	 * only if x · candidate ≡ 1 (mod prime), and zero otherwise, which includes x ≡ 0.
	 */
	public static BigInteger invert(BigInteger x) {
		x = reduce(x);
		BigInteger xPow250 = pow(x, 250);
		for (int i=5; i>0; i--) xPow250 = reduce(xPow250.multiply(xPow250));
		BigInteger x2 = reduce(x.multiply(x));
		BigInteger x4 = reduce(x2.multiply(x2));
		// x^4 squared is x^8; times x and x² gives x^11.
		BigInteger x11 = reduce(reduce(reduce(x4.multiply(x4)).multiply(x)).multiply(x2));
		BigInteger x15 = reduce(xPow250.multiply(x11));
		BigInteger inverse = x15.mod(prime);
		
		// verify that x * result == 1 (mod p)
		BigInteger check = reduce(x.multiply(inverse).subtract(one)).mod(prime);
		return (check.signum() == 0) ? inverse : zero;
	}
	
	// == common operations ==
	
	public static Object[] randomKeyPair(SecureRandom random) {
		// Rejection sampling over 253-bit values keeps secret uniform on [0, order); since order
		// barely exceeds 2^252, about half the draws are rejected.
		BigInteger secret;
		int bitLength = order.bitLength();
		do {
			secret = new BigInteger(bitLength, random);
		} while ((secret.signum() < 0) || (secret.compareTo(order) >= 0));
		return new Object[]{ secret, basePoint.scalarMultiply(secret).normalize() };
	}
	
	// == field arithmetic operations ==
	
	public static BigInteger reduce(BigInteger a) {
		// With a = hi·2^255 + lo, returns 19·hi + lo, congruent to a modulo prime for negative a
		// too, but not always below prime: 2^255 + 5 becomes 24. Callers apply mod prime for a
		// canonical value.
		return nineteen.multiply(a.shiftRight(255)).add(a.and(fieldMask));
	}
	
	/**
	 * Picks a method from prime's low bits; each branch squares its candidate back and returns
	 * null when x has no root.
	 */
	public static BigInteger sqrt(BigInteger x) {
		BigInteger sqrt;
		BigInteger n = prime;
		if (n.testBit(1)) {
			// p = 3 (mod 4)
			sqrt = x.modPow(n.shiftRight(2).add(one), n);
			return (sqrt.multiply(sqrt).subtract(x).mod(n).signum() == 0) ? sqrt : null;
		}
		// prime leaves remainder 5 modulo 8, so this branch is the one taken.
		if (n.testBit(2)) {
			// p = 5 (mod 8)
			BigInteger u = x.shiftLeft(1).mod(n);
			BigInteger v = u.modPow(n.shiftRight(3), n);
			BigInteger i = u.multiply(v).multiply(v).mod(n);
			sqrt = x.multiply(v).multiply(i.subtract(one)).mod(n);
			return (sqrt.multiply(sqrt).subtract(x).mod(n).signum() == 0) ? sqrt : null;
		}
		if (n.testBit(3)) {
			// p = 9 (mod 16)
			BigInteger q = n.shiftRight(2);
			BigInteger u = x.shiftLeft(1).modPow(q, n);
			BigInteger d = one;
			BigInteger e = q.shiftLeft(1);
			BigInteger t = u;
			while (t.add(one).compareTo(n) != 0) {
				d = d.add(two);
				t = d.modPow(e, n).multiply(u).mod(n);
			}
			BigInteger w = d.multiply(d).multiply(x).shiftLeft(1).mod(n);
			BigInteger z = w.modPow(n.shiftRight(4), n);
			BigInteger i = z.multiply(z).multiply(w).mod(n);
			sqrt = z.multiply(d).multiply(x).multiply(i.subtract(one)).mod(n);
			return (sqrt.multiply(sqrt).subtract(x).mod(n).signum() == 0) ? sqrt : null;
		}
		if (n.testBit(4)) {
			// p = 17 (mod 32)
			BigInteger q = n.shiftRight(3);
			BigInteger u = x.shiftLeft(1).modPow(q, n);
			BigInteger d = one;
			BigInteger e = q.shiftLeft(1);
			BigInteger t = u;
			while (t.add(one).compareTo(n) != 0) {
				d = d.add(two);
				t = d.modPow(e, n).multiply(u).mod(n);
			}
			BigInteger w = d.multiply(d).multiply(x).shiftLeft(1).mod(n);
			BigInteger z = w.modPow(n.shiftRight(5), n);
			BigInteger i = z.multiply(z).multiply(w).mod(n);
			sqrt = z.multiply(d).multiply(x).multiply(i.subtract(one)).mod(n);
			return (sqrt.multiply(sqrt).subtract(x).mod(n).signum() == 0) ? sqrt : null;
		}
		// general case via Lucas sequences
		if (x.compareTo(four) == 0) return two;
		BigInteger v = x.subtract(four).mod(n);
		BigInteger mm = one;
		while (jacobi(v) >= 0) {
			mm = mm.add(one);
			v = x.multiply(mm).multiply(mm).subtract(four).mod(n);
		}
		BigInteger mmm = x.multiply(mm).multiply(mm).subtract(two).mod(n);
		sqrt = lucasLadder(mmm, n.shiftRight(2)).multiply(mm.modInverse(n)).mod(n);
		return (sqrt.multiply(sqrt).subtract(x).mod(n).signum() == 0) ? sqrt : null;
	}
	
}
