/*
 * Abstract word-based block cipher. CtrKeyStream relies on its block sizes, encryptWords and
 * wordsToBytes to make key stream blocks.
 */
package crypto.ed25519;

public abstract class BlockCipher {
    public abstract int blockSizeBits();

    public abstract int blockSizeBytes();

    public abstract void bytesToWords(byte[] in, int[] out);

    public abstract void encryptWords(int[] in, int[] out);

    public abstract void init(byte[] key, int keyBits, int mode);

    public abstract void wordsToBytes(int[] words, byte[] block);
}
