package app.crypto;

/**
 * SHA-1 on top of BlockDigest. words[0..15] hold the current 64-byte block, and 16..79 hold the
 * expanded schedule.
 */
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
    public static final int[] roundConstants = { 1518500249, 1859775393, -1894007588, -899497514 };

    public Sha1Digest() {
        this.words = new int[80];
        this.reset();
    }

    @Override
    public void processLength(final long l) {
        // With 15 words buffered, slots 14 and 15 are not free, so that block is processed first
        // and the length goes into a fresh zeroed block.
        if (this.wordCount > 14) {
            this.processBlock();
        }
        this.words[14] = (int)(l >>> 32);
        // The int cast keeps the low 32 bits of the bit length.
        this.words[15] = (int)(l & 0xFFFFFFFFFFFFFFFFL);
    }

    @Override
    public void processWord(final byte[] array, final int n) {
        this.words[this.wordCount++] = ByteUtils.readInt(array, n);
        if (this.wordCount == 16) {
            this.processBlock();
        }
    }


    @Override
    public void processBlock() {
        // Message schedule: each word is the XOR of words 3, 8, 14 and 16 back, rotated left by 1.
        for (int i = 16; i <= 79; ++i) {
            this.words[i] = this.rotateLeft(this.words[i - 3] ^ this.words[i - 8] ^ this.words[i - 14] ^ this.words[i - 16], 1);
        }
        int h0 = this.h0;
        int h2 = this.h1;
        int h3 = this.h2;
        int h4 = this.h3;
        int h5 = this.h4;
        // Four stages of 20 rounds, using choose, parity, majority and parity with their matching
        // constants.
        for (int j = 0; j < 80; ++j) {
            int n2;
            int n3;
            if (j >= 0 && j <= 19) {
                n2 = this.choose(h2, h3, h4);
                n3 = Sha1Digest.roundConstants[0];
            }
            else if (j >= 20 && j <= 39) {
                n2 = this.parity(h2, h3, h4);
                n3 = Sha1Digest.roundConstants[1];
            }
            else if (j >= 40 && j <= 59) {
                n2 = this.majority(h2, h3, h4);
                n3 = Sha1Digest.roundConstants[2];
            }
            else if (j >= 60 && j <= 79) {
                n2 = this.parity(h2, h3, h4);
                n3 = Sha1Digest.roundConstants[3];
            }
            else {
                n2 = 0;
                n3 = 0;
            }
            // Addition wraps at 32 bits, as the algorithm requires. The schedule word is added
            // when h0 is set below.
            final int n4 = this.rotateLeft(h0, 5) + n2 + h5 + n3;
            final int n5 = this.words[j];
            h5 = h4;
            h4 = h3;
            h3 = this.rotateLeft(h2, 30);
            h2 = h0;
            h0 = n4 + n5;
        }
        this.h0 += h0;
        this.h1 += h2;
        this.h2 += h3;
        this.h3 += h4;
        this.h4 += h5;
        this.wordCount = 0;
        // Clearing is required: padding leaves the gap before words 14 and 15 unwritten and relies
        // on it being zero.
        for (int k = 0; k != this.words.length; ++k) {
            this.words[k] = 0;
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Standard SHA-1 initial chaining values.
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

    public int rotateLeft(final int n, final int n2) {
        return n << n2 | n >>> 32 - n2;
    }

    public int choose(final int n, final int n2, final int n3) {
        return (n & n2) | (~n & n3);
    }


    /**
     * Writes 20 big-endian bytes from offset n, then resets so the object can be reused.
     */
    public int doFinal(final byte[] array, final int n) {
        super.finish();
        this.packWord(this.h0, array, n);
        this.packWord(this.h1, array, n + 4);
        this.packWord(this.h2, array, n + 8);
        this.packWord(this.h3, array, n + 12);
        this.packWord(this.h4, array, n + 16);
        this.reset();
        return Sha1Digest.DIGEST_LENGTH;
    }


    public void packWord(final int writeInt, final byte[] array, final int n) {
        ByteUtils.writeInt(array, n, writeInt);
    }

    public int majority(final int n, final int n2, final int n3) {
        return (n & n2) | (n & n3) | (n2 & n3);
    }

    public int parity(final int n, final int n2, final int n3) {
        return n ^ n2 ^ n3;
    }


}
