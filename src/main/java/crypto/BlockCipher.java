/*
 * Block cipher contract used by the counter-mode stream: keying, block length, mixing a counter
 * into words, and encrypting those words to bytes.
 */
package crypto;

public abstract class BlockCipher {
    public abstract int blockLength();

    public abstract void init(byte[] key, int keyLength, int mode);

    public abstract void encryptWords(int[] x, byte[] out);

    public abstract void mixCounter(int[] counter, int[] block);

    public abstract int setup();
}
