/*
 * Block cipher contract over blocks of int words, keyed by init with a mode.
 */
package app.crypto;

public interface BlockCipher {

    void encryptBlock(int[] data, int[] result);

    int getBlockBits();

    void init(byte[] data, int keySize, short mode);

    int getBlockSize();

}
