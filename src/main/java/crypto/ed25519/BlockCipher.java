package crypto.ed25519;

public abstract class BlockCipher {
    public abstract int blockSizeBits();

    public abstract int blockSizeBytes();

    public abstract void encryptBlock(byte[] in, int[] out);

    public abstract void encryptWords(int[] key, int[] state);

    public abstract void init(byte[] key, int inputLen, int outLen);

    public abstract void wordsToBytes(int[] words, byte[] block);
}
