/*
 * Ed25519 point arithmetic in projective coordinates, where (x : y : z) is the affine point (x/z,
 * y/z). Points are decoded from y plus an x parity, combined by addition and doubling for a = -1,
 * and scaled by a ladder built on both. reduce keeps products congruent mod PRIME but not below
 * it, so each result ends with mod PRIME.
 */
package crypto;

import java.math.BigInteger;
import java.util.Arrays;

import static crypto.Ed25519Field.reduce;

//point on curve Ed25519 in projective coordinates (x : y : z)
public class EdPoint {
    public BigInteger x, y, z;

    public EdPoint() {
        x = BigInteger.ZERO;
        y = z = BigInteger.ONE;
    }

    public EdPoint(EdPoint p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    public EdPoint(BigInteger x, BigInteger y, BigInteger z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Picks the root whose low bit equals odd. Throws IllegalArgumentException when y is outside
     * [0, PRIME) or (y^2 - 1)/(d y^2 + 1) has no square root.
     */
    public EdPoint(boolean odd, BigInteger y) {
        // x^2 = (y^2 - 1) / (d y^2 + 1)
        BigInteger yy = reduce(y.multiply(y));
        BigInteger z = reduce(Ed25519Field.CURVE_D.multiply(yy).add(BigInteger.ONE));
        BigInteger c = Ed25519Field.invert(z);
        BigInteger r = reduce(yy.subtract(BigInteger.ONE).multiply(c));
        BigInteger a = Ed25519Field.sqrt(r);

        if (y.signum() < 0 || y.compareTo(Ed25519Field.PRIME) >= 0 || a == null)
            throw new IllegalArgumentException("Coordinates do not define a point on the twisted Edwards curve Ed25519");

        this.x = (a.testBit(0) == odd) ? a : Ed25519Field.PRIME.subtract(a); //select correct sign of x
        this.y = y;
        this.z = BigInteger.ONE;
    }

    /**
     * BigInteger reads the bytes as big-endian two's complement. x is negated when its parity
     * differs from bit 255, and the same cases as the (odd, y) constructor are rejected.
     */
    public EdPoint(byte[] bytes) {
        //low 255 bits hold y, bit 255 the parity of x
        BigInteger b = new BigInteger(bytes), y = b.and(Ed25519Field.MASK_255);
        // x^2 = (y^2 - 1) / (d y^2 + 1)
        BigInteger yy = reduce(y.multiply(y));
        BigInteger z = reduce(Ed25519Field.CURVE_D.multiply(yy).add(BigInteger.ONE));
        BigInteger c = Ed25519Field.invert(z);
        BigInteger r = reduce(yy.subtract(BigInteger.ONE).multiply(c));
        BigInteger a = Ed25519Field.sqrt(r);

        if (y.signum() < 0 || y.compareTo(Ed25519Field.PRIME) >= 0 || a == null)
            throw new IllegalArgumentException("Coordinates do not define a point on the twisted Edwards curve Ed25519");

        x = a.testBit(0) != b.testBit(255) ? Ed25519Field.PRIME.subtract(a) : a; //select correct sign of x
        this.y = y;
        this.z = BigInteger.ONE;
    }

    /**
     * Left-pads short input with zeros and keeps the last byteLength bytes of long input, so a
     * 33-byte toByteArray result with a leading sign byte becomes 32 bytes.
     */
    public static byte[] toFixedSize(byte[] a, int byteLength) {
        byte b[] = new byte[byteLength];

        Arrays.fill(b, (byte) 0);
        if (a.length > byteLength)
            System.arraycopy(a, a.length - byteLength, b, 0, byteLength);
        else
            System.arraycopy(a, 0, b, byteLength - a.length, a.length);

        return b;
    }

    public EdPoint negate() {
        return new EdPoint(Ed25519Field.PRIME.subtract(x), y, z);
    }

    public EdPoint doubleRepeated(int exp) {
        BigInteger xx = x, yy = y, zz = z;

        // Each pass doubles once: with A = x^2, C = y^2, E = C - A and F = E - 2z^2, it gives x' =
        // 2xyF, y' = -E(A + C) and z' = EF. exp = 0 returns a copy reduced mod PRIME.
        for (int i = 0; i < exp; i++) {
            BigInteger
                    b = xx.add(yy),
                    t = reduce(b.multiply(b)),
                    a = reduce(xx.multiply(xx)),
                    c = reduce(yy.multiply(yy)),
                    d = Ed25519Field.PRIME.subtract(a),
                    e = d.add(c),
                    f = e.subtract(reduce(zz.multiply(zz)).shiftLeft(1));

            xx = reduce(t.subtract(a).subtract(c).multiply(f));
            yy = reduce(e.multiply(d.subtract(c)));
            zz = reduce(e.multiply(f));
        }

        return new EdPoint(xx.mod(Ed25519Field.PRIME), yy.mod(Ed25519Field.PRIME), zz.mod(Ed25519Field.PRIME));
    }

    public EdPoint add(EdPoint b) {
        // projective twisted Edwards addition with a = -1
        BigInteger nxx, nyy, nzz;

        // With A = z1z2, E = d x1x2 y1y2, F = A^2 - E and G = A^2 + E, the sum is x3 =
        // AF((x1+y1)(x2+y2) - x1x2 - y1y2), y3 = AG(y1y2 + x1x2), z3 = FG.
        BigInteger
                a = reduce(z.multiply(b.z)),
                bb = reduce(a.multiply(a)),
                c = reduce(x.multiply(b.x)),
                d = reduce(y.multiply(b.y)),
                e = reduce(reduce(Ed25519Field.CURVE_D.multiply(c)).multiply(d)),
                f = bb.subtract(e),
                g = bb.add(e);

        nxx = reduce(reduce(a.multiply(f)).multiply(reduce(x.add(y).multiply(b.x.add(b.y))).subtract(c).subtract(d)));
        nyy = reduce(reduce(a.multiply(g)).multiply(d.add(c)));
        nzz = reduce(f.multiply(g));

        return new EdPoint(nxx.mod(Ed25519Field.PRIME), nyy.mod(Ed25519Field.PRIME), nzz.mod(Ed25519Field.PRIME));
    }

    @Override
    public Object clone() {
        return new EdPoint(this);
    }

    public EdPoint multiply(BigInteger n) {
        EdPoint p = new EdPoint(this);
        // Ladder keeping r[1] = r[0] + P: a 1 bit adds into r[0] and doubles r[1], a 0 bit the
        // reverse. For n = 5 (binary 101): (O, P), (P, 2P), (2P, 3P), (5P, 6P). Negative n uses -P
        // with |n|, and n = 0 returns IDENTITY itself.
        EdPoint r[] = {
                Ed25519Field.IDENTITY,
                n.signum() < 0 ?
                        p.negate() : p
        };

        n = n.signum() < 0 ? n.negate() : n;
        for (int i = n.bitLength() - 1; i >= 0; i--) {
            int v = n.testBit(i) ? 1 : 0;

            r[1 - v] = r[1 - v].add(r[v]);
            r[v] = r[v].doubleRepeated(1);
        }

        return r[0];
    }

    public EdPoint normalize() {
        // Skips inversion when z is 1; if invert returns ZERO, both coordinates come out 0.
        BigInteger zInv = z.compareTo(BigInteger.ONE) != 0 ? Ed25519Field.invert(z) : BigInteger.ONE;

        return new EdPoint(reduce(x.multiply(zInv)).mod(Ed25519Field.PRIME), reduce(y.multiply(zInv)).mod(Ed25519Field.PRIME), BigInteger.ONE);
    }

    @Override
    public String toString() {
        EdPoint p = normalize();

        // After normalize, the identity has x = 0 and y = z = 1.
        return (p.x.signum() == 0 && p.y.compareTo(p.z) == 0) ? "O" : "(" + p.x + ", " + p.y + ")";
    }
}
