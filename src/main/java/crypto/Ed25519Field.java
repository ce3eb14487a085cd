package crypto;

import java.math.BigInteger;

/**
 * Implements arithmetics over GF(P) where P = 2^255 - 19, used in
 * the twisted Edwards curve Ed25519, defined by the equation
 * - x^2 + y^2 = 1 + 37095705934669439343138083508754565189542113879843219016388785533085940283555 x^2 y^2
 */
public class Ed25519Field {
    public static final BigInteger ZERO = BigInteger.valueOf(0), ONE = BigInteger.valueOf(1), TWO = BigInteger.valueOf(2),
            FOUR = BigInteger.valueOf(4), NINETEEN = BigInteger.valueOf(19);
    public final static BigInteger GROUP_ORDER = new BigInteger("27742317777372353535851937790883648493", 10);
    public final static BigInteger MASK_255 = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.ONE);
    public final static BigInteger PRIME = BigInteger.ONE.shiftLeft(255).subtract(NINETEEN);
    public final static BigInteger SCALAR_BOUND = BigInteger.ONE.shiftLeft(252).add(GROUP_ORDER);
    public final static BigInteger CURVE_D =
            new BigInteger("37095705934669439343138083508754565189542113879843219016388785533085940283555", 10),
            EIGHT = BigInteger.valueOf(8), INV_FIVE_TIMES_FOUR = BigInteger.valueOf(5)
            .modInverse(PRIME).shiftLeft(2).mod(PRIME);
    public static EdPoint IDENTITY = new EdPoint();
    public static final int ENCODED_LENGTH = SCALAR_BOUND.bitLength() + 7 >>> 3;

    /**
     * Returns the inverse of {@code x} mod {@code PRIME}, or {@code ZERO}
     * if the computed value does not invert {@code x}.
     */
    public static BigInteger invert(BigInteger x) {
        x = reduce(x);

        int q = 250, l = 0;

        while (q > 1) {
            q >>>= 1;
            ++l;
        }

        BigInteger r = x;

        while (l > 0) {
            BigInteger s = r;
            q = 250 >>> l;

            while (q > 0) {
                //multiply once
                s = reduce(s.multiply(s));
                if ((q & 3) == 0)
                    s = reduce(s);

                --q;
            }

            r = reduce(reduce(s.multiply(r)));
            --l;

            if (((250 >>> l) & 1) == 1)
                r = reduce(reduce(r.multiply(r)).multiply(x));
        }

        r = r.mod(PRIME);
        q = 5;

        while (q > 0) {
            r = reduce(r.multiply(r));
            --q;
        }

        BigInteger x2 = reduce(x.multiply(x)),
                x4 = reduce(x2.multiply(x2)),
                x8 = reduce(x4.multiply(x4));

        r = reduce(r.multiply(reduce(reduce(x8.multiply(x)).multiply(x2))));

        BigInteger result = r.mod(PRIME);

        return (reduce(x.multiply(result).subtract(BigInteger.ONE)).mod(PRIME).signum() != 0) ?
                ZERO : result;
    }

    public static BigInteger reduce(BigInteger x) {
        return NINETEEN.multiply(x.shiftRight(255)).add(x.and(MASK_255));
    }

    /**
     * Returns a square root of {@code x} mod {@code PRIME},
     * or null if none is found.
     *
     * @param x integer whose square root is sought
     */
    public static BigInteger sqrt(BigInteger x) {
        BigInteger r;

        if (PRIME.testBit(2) /* true for PRIME = 5 mod 8 */) {
            BigInteger a = x.shiftLeft(1).mod(PRIME),
                    s = a.modPow(PRIME.shiftRight(3), PRIME),
                    b = a.multiply(s).multiply(s).mod(PRIME);

            r = x.multiply(s).multiply(b.subtract(BigInteger.ONE)).mod(PRIME);
            r = r.multiply(r).subtract(x).mod(PRIME).signum() == 0 ? r : null;
        } else { //run Lucas sequence
            BigInteger p,
                    a = x.subtract(FOUR).mod(PRIME),
                    b = BigInteger.ONE, c;
            int exponentSign = 1;

            //find b for which the Jacobi symbol ((x b^2 - 4) / PRIME) is -1
            while (true) {
                p = PRIME;
                exponentSign = 1;

                if (a.signum() < 0) {
                    a = a.negate();

                    if (p.testBit(0) && p.testBit(1)) //(-1/p) = -1 iff p = 3 mod 4
                        exponentSign = -exponentSign;
                }

                //quadratic reciprocity law
                while (p.compareTo(BigInteger.ONE) > 0) {
                    c = a.mod(p);

                    if (c.compareTo(p.shiftRight(1)) > 0) {
                        c = p.subtract(c);

                        if (p.testBit(0) && p.testBit(1)) //(-1/p) = -1 iff p = 3 mod 4
                            exponentSign = -exponentSign;
                    }
                    if (c.signum() == 0) { //does not invert
                        exponentSign = 0;
                        break;
                    }
                    while (!c.testBit(0) && !c.testBit(1)) //(x/p) = 1 iff (4x/p) = 1
                        c = c.shiftRight(2);

                    if (!c.testBit(0)) {
                        c = c.shiftRight(1);

                        if (p.testBit(0) && p.testBit(1) == !p.testBit(2)) //(2/p) = -1 iff p = 3 or 5 mod 8
                            exponentSign = -exponentSign;
                    }

                    if (c.testBit(0) && c.testBit(1) && p.testBit(0) && p.testBit(1)) //(x/p) = -(p/x) iff p = x = 3 mod 4
                        exponentSign = -exponentSign;

                    //swap p and c
                    a = p;
                    p = c;
                }
                if (exponentSign < 0)
                    break;

                b = b.add(BigInteger.ONE);
                a = x.multiply(b).multiply(b).subtract(FOUR).mod(PRIME);
            }

            BigInteger
                    q = x.multiply(b).multiply(b),
                    l = q.subtract(TWO).mod(PRIME),
                    d = PRIME.shiftRight(2),
                    u = l, v = l.multiply(l).subtract(TWO).mod(PRIME),
                    s;

            for (int t = d.bitLength() - 1 - 1; t >= 1; t--) {
                if (d.testBit(t)) {
                    u = u.multiply(v).subtract(l).mod(PRIME);
                    v = v.multiply(v).subtract(TWO).mod(PRIME);
                } else {
                    s = v.multiply(u).subtract(l).mod(PRIME);
                    u = u.multiply(u).subtract(TWO).mod(PRIME);
                    v = s;
                }
            }
            c = d.testBit(0) ? u.multiply(v).subtract(l) : u.multiply(u).subtract(TWO);

            r = c.mod(PRIME);
            r = r.multiply(b.modInverse(PRIME)).mod(PRIME);
            r = r.multiply(r).subtract(x).mod(PRIME).signum() == 0 ? r : null;
        }
        return r;
    }
}
