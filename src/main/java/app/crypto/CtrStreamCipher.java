package app.crypto;

import app.crypto.report.Accumulator;

/**
 * CTR-mode keystream: the counter is encrypted block by block, and the result is XORed with the
 * input.
 */
public class CtrStreamCipher
{
    private int blockSize;
    private int blockWords;
    private BlockCipher blockCipherEngine; 
    private int[] counter;
    private int[] encryptedCounter;
    private byte[] keyStreamBlock;
    private int keyStreamOffset;


    public CtrStreamCipher(BlockCipher cipher)
    {
        // Counter and keystream buffers are sized from the block, and the byte switch in
        // processBytes handles at most 16 bytes, so larger blocks are rejected.
        if(cipher.getBlockBits() > 128)
            throw new RuntimeException("Block size must be, at most, 128 bits. Found "+cipher.getBlockBits());

        blockCipherEngine = cipher;
        blockSize = blockCipherEngine.getBlockSize();
        // Block size in 32-bit words, e.g. 16 bytes gives 4 ints.
        blockWords = blockSize >> 2;
        counter = new int[blockWords];

        encryptedCounter = new int[blockWords];
        keyStreamBlock = new byte[blockSize];

        // Zero means no keystream is ready, so the first processBytes pass increments the counter
        // and encrypts before any byte is processed, unless setCounter ran first.
        keyStreamOffset = 0;
    }

    /**
     * The input byte is XORed into the keystream buffer in place and then copied out, so used
     * keystream positions end up holding output bytes; unused keystream starts at
     * blockSize - keyStreamOffset.
     */
    private void xorKeyEncode(final int byteOff, final byte[] inBuffer, final int outOff, final byte[] outBuffer) {
        final int n = outOff + byteOff;
        final int k = this.blockSize - this.keyStreamOffset + byteOff;
        final byte[] keyStreamBlock = this.keyStreamBlock;
        keyStreamBlock[k] ^= inBuffer[n];
        outBuffer[n] = keyStreamBlock[k];
    }

    /**
     * Each pass handles min(keyStreamOffset, len) bytes. If the input runs out first, the offset is
     * reduced and the method returns. Otherwise a new block is produced and the loop goes on.
     */
    public void processBytes(final byte[] in, int len, final byte[] out, final Accumulator streamListener) {
        int outOff = 0;
        while (true) {
            // Falls through deliberately: processes indexes (count - 1) down to 0
            switch (Math.min(this.keyStreamOffset, len)) {
                case 16:
                    this.xorKeyEncode(15, in, outOff, out);
                case 15:
                    this.xorKeyEncode(14, in, outOff, out);
                case 14:
                    this.xorKeyEncode(13, in, outOff, out);
                case 13:
                    this.xorKeyEncode(12, in, outOff, out);
                case 12:
                    this.xorKeyEncode(11, in, outOff, out);
                case 11:
                    this.xorKeyEncode(10, in, outOff, out);
                case 10:
                    this.xorKeyEncode(9, in, outOff, out);
                case 9:
                    this.xorKeyEncode(8, in, outOff, out);
                case 8:
                    this.xorKeyEncode(7, in, outOff, out);
                case 7:
                    this.xorKeyEncode(6, in, outOff, out);
                case 6:
                    this.xorKeyEncode(5, in, outOff, out);
                case 5:
                    this.xorKeyEncode(4, in, outOff, out);
                case 4:
                    this.xorKeyEncode(3, in, outOff, out);
                case 3:
                    this.xorKeyEncode(2, in, outOff, out);
                case 2:
                    this.xorKeyEncode(1, in, outOff, out);
                case 1:
                    this.xorKeyEncode(0, in, outOff, out);
                default:
                    final int keyStreamOffset = this.keyStreamOffset;
                    if (len < keyStreamOffset) {
                        this.keyStreamOffset = keyStreamOffset - len;
                        return;
                    }
                    outOff += keyStreamOffset;
                    len -= keyStreamOffset;
                    // Big-endian multiword increment: the last word is least significant, and a
                    // carry moves left only while a word wraps to 0, e.g. {0,0,0,-1} becomes
                    // {0,0,1,0}.
                    for (int j = this.blockWords - 1; j >= 0; --j) {
                        final int[] counter = this.counter;
                        ++counter[j];
                        if (counter[j] != 0) {
                            break;
                        }
                    }
                    // Called before the buffer is refilled, so the listener sees the block just
                    // used.
                    if (streamListener != null) {
                        streamListener.updateAll(this.keyStreamBlock);
                    }

                    this.blockCipherEngine.encryptBlock(this.counter, this.encryptedCounter);
                    ByteUtils.writeWords(this.encryptedCounter, this.keyStreamBlock);
                    // A new block is produced even when the input ends exactly on a block
                    // boundary.
                    this.keyStreamOffset = this.blockSize;
            }
        }
    }


    /**
     * Needs at least blockWords ints. The given counter itself is encrypted as the next block,
     * with no increment.
     */
    public void setCounter(final int[] initialCounter) {
        System.arraycopy(initialCounter, 0, this.counter, 0, this.blockWords);
        this.blockCipherEngine.encryptBlock(this.counter, this.encryptedCounter);
        ByteUtils.writeWords(this.encryptedCounter, this.keyStreamBlock);
        this.keyStreamOffset = this.blockSize;
    }
}
