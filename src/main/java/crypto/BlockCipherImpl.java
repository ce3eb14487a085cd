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
    public void processBlocks(byte[] key, int length, int mode) {
        aes.init(key, length, (short) mode);
    }

    /** Encrypts the four words in place and writes them big-endian to out. */
    @Override
    public void encryptWords(int[] x, byte[] out) {
        aes.encryptBlock(x, x);
        app.crypto.ByteUtils.writeWords(x, out);
    }

    /** The counter block is encrypted as it is. */
    @Override
    public void mixCounter(int[] iv, int[] key) {
        System.arraycopy(iv, 0, key, 0, iv.length);
    }

    @Override
    public int setup() {
        return 0;
    }
}
