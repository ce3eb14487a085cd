package crypto.ed25519;

import app.crypto.AesEngine;
import app.crypto.ByteUtils;

/**
 * AES as the block cipher of EaxCipher, over app.crypto.AesEngine.
 */
public class CipherEngine extends BlockCipher {

    private final AesEngine aes = new AesEngine();

    @Override
    public int blockSizeBits() {
        return aes.getBlockBits();
    }

    @Override
    public int blockSizeBytes() {
        return aes.getBlockSize();
    }

    /** Packs the 16 bytes into 4 big-endian words. */
    @Override
    public void bytesToWords(byte[] in, int[] out) {
        ByteUtils.readWords(in, out);
    }

    /** Encrypts one block of 4 words; in and out may be the same array. */
    @Override
    public void encryptWords(int[] in, int[] out) {
        aes.encryptBlock(in, out);
    }

    /** Sets the key: length in bytes or bits, mode 1 to encrypt. */
    @Override
    public void init(byte[] key, int keyBits, int mode) {
        aes.init(key, keyBits, (short) mode);
    }

    @Override
    public void wordsToBytes(int[] words, byte[] block) {
        ByteUtils.writeWords(words, block);
    }
}
