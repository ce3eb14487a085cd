/*
 * AES block cipher over 128-bit blocks held as four 32-bit column words, row 0 in the high byte,
 * with 128-, 192- or 256-bit keys. A static block builds, from the packed S-box, the forward and
 * inverse S-box spread over words and four rotated tables per direction that merge SubBytes,
 * ShiftRows and MixColumns into lookups. init sizes and expands the round keys and, when its mode
 * asks, derives the decryption keys from them. encryptBlock and decryptBlock then run the rounds
 * over those keys.
 */
package app.crypto;

public class AesEngine implements BlockCipher {

    /** The FIPS-197 S-box, two entries to a char: the even entry in the high byte. */
    private static final char[] sBox = {
            0x637c, 0x777b, 0xf26b, 0x6fc5, 0x3001, 0x672b, 0xfed7, 0xab76,
            0xca82, 0xc97d, 0xfa59, 0x47f0, 0xadd4, 0xa2af, 0x9ca4, 0x72c0,
            0xb7fd, 0x9326, 0x363f, 0xf7cc, 0x34a5, 0xe5f1, 0x71d8, 0x3115,
            0x04c7, 0x23c3, 0x1896, 0x059a, 0x0712, 0x80e2, 0xeb27, 0xb275,
            0x0983, 0x2c1a, 0x1b6e, 0x5aa0, 0x523b, 0xd6b3, 0x29e3, 0x2f84,
            0x53d1, 0x00ed, 0x20fc, 0xb15b, 0x6acb, 0xbe39, 0x4a4c, 0x58cf,
            0xd0ef, 0xaafb, 0x434d, 0x3385, 0x45f9, 0x027f, 0x503c, 0x9fa8,
            0x51a3, 0x408f, 0x929d, 0x38f5, 0xbcb6, 0xda21, 0x10ff, 0xf3d2,
            0xcd0c, 0x13ec, 0x5f97, 0x4417, 0xc4a7, 0x7e3d, 0x645d, 0x1973,
            0x6081, 0x4fdc, 0x222a, 0x9088, 0x46ee, 0xb814, 0xde5e, 0x0bdb,
            0xe032, 0x3a0a, 0x4906, 0x245c, 0xc2d3, 0xac62, 0x9195, 0xe479,
            0xe7c8, 0x376d, 0x8dd5, 0x4ea9, 0x6c56, 0xf4ea, 0x657a, 0xae08,
            0xba78, 0x252e, 0x1ca6, 0xb4c6, 0xe8dd, 0x741f, 0x4bbd, 0x8b8a,
            0x703e, 0xb566, 0x4803, 0xf60e, 0x6135, 0x57b9, 0x86c1, 0x1d9e,
            0xe1f8, 0x9811, 0x69d9, 0x8e94, 0x9b1e, 0x87e9, 0xce55, 0x28df,
            0x8ca1, 0x890d, 0xbfe6, 0x4268, 0x4199, 0x2d0f, 0xb054, 0xbb16
    };

    private static final int[] sBoxWords = new int[256];
    private static final int[] encTable0 = new int[256];
    private static final int[] encTable1 = new int[256];
    private static final int[] encTable2 = new int[256];
    private static final int[] encTable3 = new int[256];
    private static final int[] invSBoxWords = new int[256];
    private static final int[] decTable0 = new int[256];
    private static final int[] decTable1 = new int[256];
    private static final int[] decTable2 = new int[256];
    private static final int[] decTable3 = new int[256];
    private static final int[] rcon = new int[10];

    static {
        // For each byte x, s1 is S(x), taken from the high byte of the packed char when x is even;
        // s2 and s3 are 2·s1 and 3·s1 in the AES field, where a doubling that leaves the byte is
        // reduced by 0x11b; x9, xb, xd and xe are x times 9, 11, 13 and 14.
        for (int x = 0; x < 256; x++) {
            int t = sBox[x >>> 1];
            if ((x & 1) == 0) {
                t = t >>> 8;
            }
            int s1 = t &0xff;
            int s2 = (s1 << 1);
            if (s2 >= 256){
                s2 ^= 0x11b;
            }
            int s3 = s2 ^ s1;
            int x2 = (x << 1);
            if (x2 >= 256){
                x2 ^= 0x11b;
            }
            int x4 = (x2 << 1);
            if (x4 >= 256){
                x4 ^= 0x11b;
            }
            int x8 = (x4 << 1);
            if (x8 >= 256){
                x8 ^= 0x11b;
            }
            int x9 = x8 ^ x;
            int xb = x8 ^ x2 ^ x;
            int xd = x8 ^ x4 ^ x;
            int xe = x8 ^ x4 ^ x2;
            sBoxWords[x]= s1 << 24 | s1 << 16 | s1 << 8 | s1;
            // encWord is one MixColumns column [2,1,1,3]·S(x); tables 1 to 3 are that word rotated
            // right by 8, 16 and 24 bits, so each row's byte lands in place with no shifting at
            // run time.
            int encWord = s2 << 24 | s1 << 16 | s1 << 8 | s3;
            encTable0[x] = encWord;
            encTable1[x] = encWord >>> 8 | encWord << 24;
            encTable2[x] = encWord >>> 16 | encWord << 16;
            encTable3[x] = encWord << 8 | encWord >>> 24;
            // Indexed by s1 rather than x, so invSBoxWords and the dec tables map an S-box output
            // back to its input: decTable0[y] is [14,9,13,11] times the inverse S-box of y.
            invSBoxWords[s1] = x << 24 | x << 16 | x << 8 | x;
            int decWord = xe << 24 | x9 << 16 | xd << 8 | xb;
            decTable0[s1] = decWord;
            decTable1[s1] = decWord >>> 8 | decWord << 24;
            decTable2[s1] = decWord >>> 16 | decWord << 16;
            decTable3[s1] = decWord << 8 | decWord >>> 24;
        }

        // Round constants are successive doublings of 1 in the field, kept in the top byte: 0x01,
        // 0x02 up to 0x80, then 0x1b and 0x36 after reduction.
        int rc = 1;
        rcon[0] = rc << 24;
        for (int i = 1; i < 10; i++) {
            rc = rc << 1;
            if (rc >= 256){
                rc ^= 0x11b;
            }
            rcon[i] = rc << 24;
        }
    }

    private int rounds;

    private int keyWords;

    private int roundKeyLength;

    /**
     * Four words per round; decKeys stays zero-filled unless init's mode has bit value 2 set.
     */
    private int[] encKeys;

    private int[] decKeys;

    public AesEngine() {
        reset();
    }

    /**
     * Applies InvMixColumns to one word with no substitution: sBoxWords maps each byte b to S(b),
     * which the dec tables map back to b times the inverse coefficients.
     */
    private int invMixWord(int word) {
        int result = decTable0[sBoxWords[word >>> 24] & 0xff] ^
                decTable1[sBoxWords[(word >>> 16) & 0xff] & 0xff] ^
                decTable2[sBoxWords[(word >>> 8) & 0xff] & 0xff];
        return result ^ decTable3[sBoxWords[word & 0xff] & 0xff];
    }

    private int decryptRound(int word0, int word1, int word2, int word3, int key) {
        return decTable0[word0 >>> 24] ^ decTable1[(word1 >>> 16) & 0xff] ^
                decTable2[(word2 >>> 8) & 0xff] ^ decTable3[word3 & 0xff] ^ key;
    }

    /**
     * Builds keys for the equivalent inverse cipher: the encryption round keys in reverse order,
     * with InvMixColumns applied to every round but the first and last, so decryption can use the
     * same table layout as encryption.
     */
    private final void expandDecryptKeys() {
        int k = rounds * 4;
        decKeys[0] = encKeys[k];
        decKeys[1] = encKeys[k + 1];
        decKeys[2] = encKeys[k + 2];
        decKeys[3] = encKeys[k + 3];
        k -= 4;
        int i = 4;
        for (int r = 1; r < rounds; r++) {
            decKeys[i] = invMixWord(encKeys[k]);
            decKeys[i + 1] = invMixWord(encKeys[k + 1]);
            decKeys[i + 2] = invMixWord(encKeys[k + 2]);
            decKeys[i + 3] = invMixWord(encKeys[k + 3]);
            i += 4;
            k -= 4;
        }
        decKeys[i] = encKeys[k];
        decKeys[i + 1] = encKeys[k + 1];
        decKeys[i + 2] = encKeys[k + 2];
        decKeys[i + 3] = encKeys[k + 3];
    }

    private final void expandKey(byte[] keyBytes) {
        int t = 0;
        int i = 0;
        int k = 0;
        // Packs the key big-endian into the first keyWords words; keyBytes needs at least keyWords
        // * 4 bytes.
        while (i < keyWords) {
            encKeys[i] = keyBytes[k] << 24 |
                    (keyBytes[k + 1] & 0xff) << 16 | (keyBytes[k + 2] & 0xff) << 8 | (keyBytes[k + 3] & 0xff);
            i++;
            k += 4;
        }
        int rconIndex = 0;
        int t1 = keyWords;
        while (t1 < roundKeyLength) {
            int word = encKeys[t1 - 1];
            // t counts down the words left in the current keyWords group; at 0 the word is rotated
            // left one byte, substituted and XORed with the next round constant, so this fires at
            // indexes keyWords, 2·keyWords and so on.
            if (t == 0) {
                t = keyWords;
                word = sBoxWords[(word >>> 16) & 0xff] << 24 |
                        (sBoxWords[(word >>> 8) & 0xff] & 0xff) << 16 | (sBoxWords[word & 0xff] & 0xff) << 8 | (sBoxWords[word >>> 24] & 0xff);
                word ^= rcon[rconIndex++];
            } else if ((keyWords == 8) && (t == 4)) {
                word = sBoxWords[word >>> 24] << 24 | (sBoxWords[(word >>> 16) & 0xff] & 0xff) << 16 |
                        (sBoxWords[(word >>> 8) & 0xff] & 0xff) << 8 | (sBoxWords[word & 0xff] & 0xff);
            }
            encKeys[t1] = word ^ encKeys[t1 - keyWords];
            t--;
            t1++;
        }
    }

    private int decryptFinalRound(int word0, int word1, int word2, int word3, int key) {
        return invSBoxWords[word0 >>> 24] & 0xff000000 ^ invSBoxWords[(word1 >>> 16) & 0xff] & 0xff0000 ^
                invSBoxWords[(word2 >>> 8) & 0xff] & 0xff00 ^ invSBoxWords[word3 & 0xff] & 0xff ^ key;
    }

    private int encryptRound(int word0, int word1, int word2, int word3, int key) {
        return encTable0[word0 >>> 24] ^ encTable1[(word1 >>> 16) & 0xff] ^ encTable2[(word2 >>> 8) & 0xff] ^
                encTable3[word3 & 0xff] ^ key;
    }

    private int encryptFinalRound(int word0, int word1, int word2, int word3, int key) {
        return sBoxWords[word0 >>> 24] & 0xff000000 ^ sBoxWords[(word1 >>> 16) & 0xff] & 0xff0000 ^
                sBoxWords[(word2 >>> 8) & 0xff] & 0xff00 ^ sBoxWords[word3 & 0xff] & 0xff ^ key;
    }

    @Override
    public void encryptBlock(int[] data, int[] result) {
        int word1 = data[0] ^ encKeys[0];
        int word2 = data[1] ^ encKeys[1];
        int word3 = data[2] ^ encKeys[2];
        int word4 = data[3] ^ encKeys[3];
        int k = 4;
        // Each output column takes row r from column j + r of the state, which is ShiftRows; the
        // new values wait in temporaries because every column reads all four old words.
        for (int r = 1; r < rounds; r++) {
            int next1 = encryptRound(word1, word2, word3, word4, encKeys[k]);
            int next2 = encryptRound(word2, word3, word4, word1, encKeys[k + 1]);
            int next3 = encryptRound(word3, word4, word1, word2, encKeys[k + 2]);
            word4 = encryptRound(word4, word1, word2, word3, encKeys[k + 3]);
            word1 = next1;
            word2 = next2;
            word3 = next3;
            k += 4;
        }
        // The last round has no MixColumns, so each row keeps only its S-box byte, picked out by
        // mask.
        result[0] = encryptFinalRound(word1, word2, word3, word4, encKeys[k]);
        result[1] = encryptFinalRound(word2, word3, word4, word1, encKeys[k + 1]);
        result[2] = encryptFinalRound(word3, word4, word1, word2, encKeys[k + 2]);
        result[3] = encryptFinalRound(word4, word1, word2, word3, encKeys[k + 3]);
    }

    @Override
    public int getBlockSize() {
        return 16;
    }

    @Override
    public int getBlockBits() {
        return 128;
    }

    @Override
    public void init(byte[] key, int keyBitLength, short mode) {
        // the key size may be given in bytes or in bits
        int keyLengthInBits;
        // Either a byte count or a bit count selects a size, e.g. 16 or 128 for a 128-bit key.
        switch (keyBitLength) {
            case 16:
            case 128:
                keyLengthInBits = 128;
                break;
            case 24:
            case 192:
                keyLengthInBits = 192;
                break;
            case 32:
            case 256:
                keyLengthInBits = 256;
                break;
            default:
                throw new RuntimeException("Invalid AES key size (" + keyBitLength + ")");
        }
        reset();
        keyWords = keyLengthInBits >>> 5;
        rounds = (keyWords + 6);
        // keyWords is 4, 6 or 8, giving 10, 12 or 14 rounds and, with the initial key, 44, 52 or
        // 60 round-key words.
        roundKeyLength = (rounds + 1) * 4;
        encKeys = new int[roundKeyLength];
        decKeys = new int[roundKeyLength];
        // Bit value 1 or 2 expands the encryption keys, and 2 also derives the decryption keys;
        // with neither, both arrays stay zero-filled.
        if ((mode & 3) != 0) {
            expandKey(key);
            if ((mode & 2) != 0) {
                expandDecryptKeys();
            }
        }
    }

    /**
     * The first parameter receives the output and the second is the input, the reverse of
     * encryptBlock; decKeys is read, so init needs mode & 2 set.
     */
    public void decryptBlock(int[] result, int[] data) {
        int word1 = data[0] ^ decKeys[0];
        int word2 = data[1] ^ decKeys[1];
        int word3 = data[2] ^ decKeys[2];
        int word4 = data[3] ^ decKeys[3];
        int k = 4;
        for (int r = 1; r < rounds; r++) {
            // Rows are read from columns j, j - 1, j - 2 and j - 3, which is InvShiftRows.
            int next1 = decryptRound(word1, word4, word3, word2, decKeys[k]);
            int next2 = decryptRound(word2, word1, word4, word3, decKeys[k + 1]);
            int next3 = decryptRound(word3, word2, word1, word4, decKeys[k + 2]);
            word4 = decryptRound(word4, word3, word2, word1, decKeys[k + 3]);
            word1 = next1;
            word2 = next2;
            word3 = next3;
            k += 4;
        }
        result[0] = decryptFinalRound(word1, word4, word3, word2, decKeys[k]);
        result[1] = decryptFinalRound(word2, word1, word4, word3, decKeys[k + 1]);
        result[2] = decryptFinalRound(word3, word2, word1, word4, decKeys[k + 2]);
        result[3] = decryptFinalRound(word4, word3, word2, word1, decKeys[k + 3]);
    }

    /**
     * Until init runs again, the key arrays are null and both block methods fail on them.
     */
    public void reset() {
        encKeys = null;
        decKeys = null;
        rounds = 0;
        keyWords = 0;
        roundKeyLength = 0;
    }
}
