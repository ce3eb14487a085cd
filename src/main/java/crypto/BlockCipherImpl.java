package crypto;

import app.crypto.AesEngine;

/**
 * AES as HybridCipher's block cipher, over app.crypto.AesEngine.
 */
public class BlockCipherImpl extends BlockCipher {

    private final AesEngine aes = new AesEngine();

    @Override
    public int blockLength() {
        return aes.getBlockSize();
    }

    /** Sets the key: length in bytes or bits, mode 1 to encrypt. */
    @Override
    public void init(byte[] key, int keyLength, int mode) {
        aes.init(key, keyLength, (short) mode);
    }

    /** Encrypts the four words in place and writes them big-endian to out. */
    @Override
    public void encryptWords(int[] x, byte[] out) {
        aes.encryptBlock(x, x);
        app.crypto.ByteUtils.writeWords(x, out);
    }

    /** The counter block is encrypted as it is. */
    @Override
    public void mixCounter(int[] counter, int[] block) {
        System.arraycopy(counter, 0, block, 0, counter.length);
    }

    @Override
    public int setup() {
        return 0;
    }
}
