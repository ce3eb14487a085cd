/*
 * Computes SHA-1 on top of BlockDigest. processWord collects big-endian words into words[0..15];
 * processBlock expands them to 80 and runs the rounds into h0-h4; processLength puts the 64-bit
 * bit count in words 14 and 15 before the last block. doFinal completes the padding, writes the
 * digest and resets.
 */
package app.crypto;

public class Sha1Digest extends BlockDigest
{
    public static int DIGEST_LENGTH = 20;
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    private int wordCount;
    private int[] words;
    /**
     * The SHA-1 round constants, one for each group of 20 rounds.
     */
    public static final int[] roundConstants = { 1518500249, 1859775393, -1894007588, -899497514 };

    public Sha1Digest() {
        this.words = new int[80];
        this.reset();
    }

    @Override
    public void processLength(final long bitLength) {
        // Only words 14 and 15 can hold the length. With 15 words already filled, that block is
        // processed first and the length goes into a fresh, zeroed block. A 56-byte message pads
        // to 60 bytes, which is 15 words, and so takes this path.
        if (this.wordCount > 14) {
            this.processBlock();
        }
        this.words[14] = (int)(bitLength >>> 32);
        this.words[15] = (int) bitLength;
    }

    @Override
    public void processWord(final byte[] in, final int inOff) {
        this.words[this.wordCount++] = ByteUtils.readInt(in, inOff);
        if (this.wordCount == 16) {
            this.processBlock();
        }
    }


    @Override
    public void processBlock() {
        // Extends the 16 input words to 80 in place; words is sized 80 for this.
        for (int i = 16; i <= 79; ++i) {
            this.words[i] = this.rotateLeft(this.words[i - 3] ^ this.words[i - 8] ^ this.words[i - 14] ^ this.words[i - 16], 1);
        }
        int a = this.h0;
        int b = this.h1;
        int c = this.h2;
        int d = this.h3;
        int e = this.h4;
        for (int j = 0; j < 80; ++j) {
            int f;
            int k;
            if (j >= 0 && j <= 19) {
                f = this.choose(b, c, d);
                k = Sha1Digest.roundConstants[0];
            }
            else if (j >= 20 && j <= 39) {
                f = this.parity(b, c, d);
                k = Sha1Digest.roundConstants[1];
            }
            else if (j >= 40 && j <= 59) {
                f = this.majority(b, c, d);
                k = Sha1Digest.roundConstants[2];
            }
            else if (j >= 60 && j <= 79) {
                f = this.parity(b, c, d);
                k = Sha1Digest.roundConstants[3];
            }
            else {
                f = 0;
                k = 0;
            }
            // Addition wraps at 32 bits, as the algorithm requires. The schedule word is added
            // when a is set below.
            final int temp = this.rotateLeft(a, 5) + f + e + k;
            final int word = this.words[j];
            e = d;
            d = c;
            c = this.rotateLeft(b, 30);
            b = a;
            a = temp + word;
        }
        // Adding the working values back into the chaining state carries each block's result into
        // the next.
        this.h0 += a;
        this.h1 += b;
        this.h2 += c;
        this.h3 += d;
        this.h4 += e;
        // Clearing the words lets the next block fill from index 0, with zeros elsewhere.
        this.wordCount = 0;
        for (int k = 0; k != this.words.length; ++k) {
            this.words[k] = 0;
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Standard SHA-1 initial hash values.
        this.h0 = 1732584193;
        this.h1 = -271733879;
        this.h2 = -1732584194;
        this.h3 = 271733878;
        this.h4 = -1009589776;
        this.wordCount = 0;
        for (int i = 0; i != this.words.length; ++i) {
            this.words[i] = 0;
        }
    }

    public int rotateLeft(final int value, final int bits) {
        // Bits shifted out of the top come back in at the bottom: rotating 0x80000001 by 1 gives
        // 0x00000003. It is called here with 1, 5 and 30.
        return value << bits | value >>> 32 - bits;
    }

    public int choose(final int x, final int y, final int z) {
        // Bitwise select: each bit comes from y where x has a 1 and from z where x has a 0.
        return (x & y) | (~x & z);
    }


    /**
     * Writes 20 big-endian bytes from offset outOff, then resets so the object can be reused.
     */
    public int doFinal(final byte[] out, final int outOff) {
        super.finish();
        this.packWord(this.h0, out, outOff);
        this.packWord(this.h1, out, outOff + 4);
        this.packWord(this.h2, out, outOff + 8);
        this.packWord(this.h3, out, outOff + 12);
        this.packWord(this.h4, out, outOff + 16);
        this.reset();
        return Sha1Digest.DIGEST_LENGTH;
    }


    public void packWord(final int word, final byte[] out, final int outOff) {
        ByteUtils.writeInt(out, outOff, word);
    }

    public int majority(final int x, final int y, final int z) {
        // Each result bit is 1 when at least two of the three input bits are 1.
        return (x & y) | (x & z) | (y & z);
    }

    public int parity(final int x, final int y, final int z) {
        return x ^ y ^ z;
    }


}
