package crypto;

public abstract class BlockCipher {
    public abstract int blockLength();

    public abstract void processBlocks(byte[] input, int pos, int length);

    public abstract void encryptWords(int[] x, byte[] out);

    public abstract void mixCounter(int[] iv, int[] key);

    public abstract int setup();
}
