/*
 * Represents a curve point in projective coordinates (X : Y : Z), affine x = X/Z and y = Y/Z, with
 * decoding, addition, doubling, negation and scalar multiplication built on Ed25519Curve's field
 * helpers. Each operation returns a new point; no method changes the fields after construction.
 * normalize divides through by Z, and encode, affineX and toString go through it. encode and the
 * byte-array constructor pair up: y in the low 255 bits, x's parity in bit 255.
 */
package crypto.ed25519;

import java.math.BigInteger;

public class Ed25519Point {
	private BigInteger coordX;
	private BigInteger coordY;
	private BigInteger coordZ;
	
	// == constructors ==
	
	public Ed25519Point() {
		this.coordX = BigInteger.ZERO;
		this.coordY = BigInteger.ONE;
		this.coordZ = BigInteger.ONE;
	}
	
	private Ed25519Point(BigInteger coordX, BigInteger coordY, BigInteger coordZ) {
		this.coordX = coordX;
		this.coordY = coordY;
		this.coordZ = coordZ;
	}
	
	public Ed25519Point(Ed25519Point a) {
		this.coordX = a.coordX;
		this.coordY = a.coordY;
		this.coordZ = a.coordZ;
	}
	
	/**
	 * Solves the curve equation for x as x² = (y² − 1)/(d·y² + 1), invX holding 1/(d·y² + 1), and
	 * keeps the root whose low bit equals odd; throws a RuntimeException when y is outside [0,
	 * prime) or no root exists.
	 */
	public Ed25519Point(boolean odd, BigInteger y) {
		BigInteger x2 = y.multiply(y);
		x2 = Ed25519Curve.reduce(x2);
		BigInteger xd = Ed25519Curve.curveD.multiply(x2);
		BigInteger invX = Ed25519Curve.invert(Ed25519Curve.reduce(xd.add(BigInteger.ONE)));
		
		BigInteger x = x2.subtract(BigInteger.ONE);
		x = x.multiply(invX);
		x = Ed25519Curve.reduce(x);
		x = Ed25519Curve.sqrt(x);
		
		if ((y.signum() < 0) || (y.compareTo(Ed25519Curve.prime) >= 0) || (x == null))
			throw new RuntimeException("Coordinates do not define a point on the twisted Edwards curve Ed25519");
		// For nonzero x the roots x and prime − x differ in parity, so subtracting fixes a
		// mismatch.
		if (x.testBit(0) != odd) x = Ed25519Curve.prime.subtract(x);
		this.coordX = x;
		this.coordY = y;
		this.coordZ = BigInteger.ONE;
	}
	
	/**
	 * Reads the array as a big-endian signed integer; y is its low 255 bits and bit 255 selects
	 * x's parity, otherwise as the y-based constructor.
	 */
	public Ed25519Point(byte[] point) {
		BigInteger a = new BigInteger(point);
		BigInteger y = a.and(Ed25519Curve.fieldMask);
		BigInteger x2 = y.multiply(y);
		x2 = Ed25519Curve.reduce(x2);
		BigInteger xd = Ed25519Curve.curveD.multiply(x2);
		BigInteger invX = Ed25519Curve.invert(Ed25519Curve.reduce(xd.add(BigInteger.ONE)));
		
		BigInteger x = x2.subtract(BigInteger.ONE);
		x = x.multiply(invX);
		x = Ed25519Curve.reduce(x);
		x = Ed25519Curve.sqrt(x);
		
		if ((y.signum() < 0) || (y.compareTo(Ed25519Curve.prime) >= 0) || (x == null))
			throw new RuntimeException("Coordinates do not define a point on the twisted Edwards curve Ed25519");
		if (x.testBit(0) != a.testBit(255)) x = Ed25519Curve.prime.subtract(x);
		this.coordX = x;
		this.coordY = y;
		this.coordZ = BigInteger.ONE;
	}
	
	// == common operatios ==
	
	public Ed25519Point add(Ed25519Point a) {
		// Formulas for a = −1: A = Z1Z2, B = A², C = X1X2, D = Y1Y2, E = d·C·D, F = B − E, G = B +
		// E, H = (X1 + Y1)(X2 + Y2) − C − D, result (A·F·H : A·G·(D + C) : F·G). With the identity
		// (0 : 1 : 1) plus (X : Y : Z), C = 0 and H = X, giving (Z³X : Z³Y : Z⁴), the same point.
		// Intermediates may be negative; reduce accepts that.
		BigInteger a1 = Ed25519Curve.reduce(coordZ.multiply(a.coordZ));
		BigInteger a2 = Ed25519Curve.reduce(a1.multiply(a1));
		BigInteger c = Ed25519Curve.reduce(coordX.multiply(a.coordX));
		BigInteger d = Ed25519Curve.reduce(coordY.multiply(a.coordY));
		BigInteger e = Ed25519Curve.reduce(Ed25519Curve.curveD.multiply(c));
		e = Ed25519Curve.reduce(e.multiply(d));
		BigInteger f = a2.subtract(e);
		BigInteger g = a2.add(e);
		BigInteger h = coordX.add(coordY);
		BigInteger i = a.coordX.add(a.coordY);
		h = Ed25519Curve.reduce(h.multiply(i));
		h = h.subtract(c).subtract(d);
		BigInteger x = Ed25519Curve.reduce(a1.multiply(f));
		x = Ed25519Curve.reduce(x.multiply(h));
		BigInteger y = d.add(c);
		y = Ed25519Curve.reduce(Ed25519Curve.reduce(a1.multiply(g)).multiply(y));
		BigInteger z = Ed25519Curve.reduce(f.multiply(g));
		
		// fully reduce modulo p
		x = x.mod(Ed25519Curve.prime);
		y = y.mod(Ed25519Curve.prime);
		z = z.mod(Ed25519Curve.prime);
		
		return new Ed25519Point(x, y, z);
	}
	
	@Override
	public Ed25519Point clone() {
		return new Ed25519Point(this);
	}
	
	public BigInteger affineX() {
		return normalize().coordX;
	}
	
	/**
	 * Checks the projective form directly, so (0 : Y : Y) is the identity for any Y.
	 */
	public boolean isIdentity() {
		return (coordX.signum() == 0) && (coordY.compareTo(coordZ) == 0);
	}
	
	/**
	 * Negation flips only x, here as prime − X.
	 */
	public Ed25519Point negate() {
		return new Ed25519Point(Ed25519Curve.prime.subtract(coordX), coordY, coordZ);
	}
	
	/**
	 * The inversion is skipped when Z is already 1, as for decoded or normalized points.
	 */
	public Ed25519Point normalize() {
		BigInteger z = (coordZ.compareTo(BigInteger.ONE) != 0) ? Ed25519Curve.invert(coordZ) : BigInteger.ONE;
		BigInteger x = Ed25519Curve.reduce(coordX.multiply(z));
		x = x.mod(Ed25519Curve.prime);
		BigInteger y = Ed25519Curve.reduce(coordY.multiply(z));
		y = y.mod(Ed25519Curve.prime);
		return new Ed25519Point(x, y, BigInteger.ONE);
	}
	
	/**
	 * Montgomery ladder: result[1] − result[0] stays equal to x, and each bit from the top adds
	 * the pair into one slot and doubles the other. A negative scalar multiplies −x by |scalar|;
	 * zero returns the identity. For 5 (binary 101) the pair goes (O, P), (P, 2P), (2P, 3P), (5P,
	 * 6P).
	 */
	public Ed25519Point scalarMultiply(BigInteger scalar) {
		Ed25519Point x = clone();
		Ed25519Point xNeg = x.negate();
		int scalarSign = scalar.signum();
		BigInteger nScalar = scalar.negate();
		if (scalarSign < 0) scalar = nScalar;
		if (scalarSign < 0) x = xNeg;
		
		Ed25519Point[] result = new Ed25519Point[] { Ed25519Curve.identity, x };
		for (int i=scalar.bitLength()-1; i>=0; i--) {
			int x1 = scalar.testBit(i) ? 1 : 0;
			int x0 = 1 - x1;
			result[x0] = result[x0].add(result[x1]);
			result[x1] = result[x1].doubleRepeated(1);
		}
		
		return result[0];
	}
	
	/**
	 * Returns scalar1 · this + scalar2 · point2 with a joint two-bit window: each step multiplies
	 * result by 4 and adds one of 16 table entries.
	 */
	public Ed25519Point doubleScalarMultiply(BigInteger scalar1, BigInteger scalar2, Ed25519Point point2) {
		Ed25519Point point1 = this;
		
		int scalarSign1 = scalar1.signum();
		BigInteger nScalar1 = scalar1.negate();
		Ed25519Point point1Neg = point1.negate();
		if (scalarSign1 < 0) scalar1 = nScalar1;
		if (scalarSign1 < 0) point1 = point1Neg;
		
		int scalarSign2 = scalar2.signum();
		BigInteger nScalar2 = scalar2.negate();
		Ed25519Point point2Neg = point2.negate();
		if (scalarSign2 < 0) scalar2 = nScalar2;
		if (scalarSign2 < 0) point2 = point2Neg;
		
		// table[4m + r] = 2·table[m] + table[r], so table[j] = (2a1 + a0)·point1 + (2b1 +
		// b0)·point2 for j's bits b1 a1 b0 a0 from high to low.
		Ed25519Point[] table = new Ed25519Point[16];
		table[0] = Ed25519Curve.identity;
		table[1] = point1;
		table[2] = point2;
		table[3] = table[1].add(table[2]);
		for (int i=4; i<table.length; i+=4) {
			table[i] = table[i >> 2].doubleRepeated(1);
			table[i + 1] = table[i].add(table[1]);
			table[i + 2] = table[i].add(table[2]);
			table[i + 3] = table[i].add(table[3]);
		}
		
		int nBits = Math.max(scalar2.bitLength(), scalar1.bitLength());
		// Even nBits makes every window (i, i − 1) end at bit 0; a longest length of 5 becomes 6.
		nBits = ((nBits + 1) >> 1) << 1;
		int multiplier = 0;
		Ed25519Point result = Ed25519Curve.identity;
		for (int i=nBits-1; i>=0; i-=2) {
			multiplier = (scalar2.testBit(i) ? 8 : 0) | (scalar1.testBit(i) ? 4 : 0);
			multiplier |= (scalar2.testBit(i-1) ? 2 : 0) | (scalar1.testBit(i-1) ? 1 : 0);
			result = result.doubleRepeated(2).add(table[multiplier]);
		}
		
		return result;
	}
	
	/**
	 * toByteArray yields minimal big-endian two's-complement bytes, so the length varies; with bit
	 * 255 set a leading zero byte makes 33 bytes.
	 */
	public byte[] encode() {
		Ed25519Point x = normalize();
		BigInteger sign = x.coordY;
		if (x.coordX.testBit(0)) sign = sign.setBit(255);
		return sign.toByteArray();
	}
	
	/**
	 * Per step, for a = −1: B = (X + Y)², A = X², C = Y², F = C − A, J = F − 2Z², giving ((B − A −
	 * C)·J : F·(−A − C) : F·J); only the returned coordinates are taken mod prime, so n = 0 just
	 * reduces them.
	 */
	public Ed25519Point doubleRepeated(int n) {
		BigInteger x = coordX;
		BigInteger y = coordY;
		BigInteger z = coordZ;
		for (int i=0; i<n; i++) {
			BigInteger v = x.add(y);
			BigInteger b = Ed25519Curve.reduce(v.multiply(v));
			BigInteger a = Ed25519Curve.reduce(x.multiply(x));
			BigInteger c = Ed25519Curve.reduce(y.multiply(y));
			BigInteger negA = Ed25519Curve.prime.subtract(a);
			BigInteger d = negA.add(c);
			BigInteger e = d.subtract(Ed25519Curve.reduce(z.multiply(z)).shiftLeft(1));
			x = Ed25519Curve.reduce(b.subtract(a).subtract(c).multiply(e));
			y = Ed25519Curve.reduce(d.multiply(negA.subtract(c)));
			z = Ed25519Curve.reduce(d.multiply(e));
		}
		return new Ed25519Point(x.mod(Ed25519Curve.prime), y.mod(Ed25519Curve.prime), z.mod(Ed25519Curve.prime));
	}
	
	// == auxiliary ==
	
	@Override
	public String toString() {
		Ed25519Point a = normalize();
		if (a.isIdentity()) return "O";
		
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		sb.append(a.coordX.toString());
		sb.append(", ");
		sb.append(a.coordY.toString());
		sb.append(")");
		
		return sb.toString();
	}
	
}
