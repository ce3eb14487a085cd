/*
 * Counter-mode keystream: loadCounter encrypts the given counter into buffer, and processBytes
 * XORs input against the unused tail of that block, moving to the next counter each time a block
 * is used up. buffer is overwritten in place with output bytes, so a finished block holds output
 * when it is handed to the accumulator.
 */
package app.crypto.report;

import app.crypto.BlockCipher;

/**
 * Counter-mode keystream generator. Each processed block may be fed to an
 * {@link Accumulator} before the next keystream block is generated.
 */
public class CtrKeystream
{
    public int[] counter;
    public int[] keystream;
    public BlockCipher cipher;

    public byte[] buffer;
    /**
     * Count of unused keystream bytes at the end of buffer; they start at index blockSize -
     * bufferPos.
     */
    public int bufferPos;

    public int wordCount;
    public int blockSize;

    public CtrKeystream(BlockCipher size)
    {
        // The switch in processBytes handles at most 16 bytes per pass, so larger blocks are
        // rejected.
        if(size.getBlockBits() > 128) {
            throw new RuntimeException("Block size must be, at most, 128 bits. Found " + size.getBlockBits());
        }
        
        this.cipher = size;
        blockSize = this.cipher.getBlockSize();
        wordCount = blockSize >> 2;
        counter = new int[wordCount];
        keystream = new int[wordCount];

        buffer = new byte[blockSize];
        bufferPos = 0;
    }

    private void xorByte(int rem, byte[] in, int pos, byte[] out)
    {
        int at = blockSize - bufferPos + rem;
        buffer[at] = (byte) (in[rem+pos] ^ buffer[at]);
        out[rem+pos] = buffer[at];
    }

    public void processBytes(byte[] in, int len, byte[] out, Accumulator res)
    {
        int pos = 0;
        do {
            // Cases fall through from n down to 1, handling n bytes. E.g. blockSize 16, bufferPos
            // 16, len 20: sixteen bytes here, a new block, then four more with bufferPos left at
            // 12.
            switch (Math.min(len, bufferPos)) {
                case 16:  xorByte(15, in, pos, out);
                case 15:  xorByte(14, in, pos, out);
                case 14:  xorByte(13, in, pos, out);
                case 13:  xorByte(12, in, pos, out);
                case 12:  xorByte(11, in, pos, out);
                case 11:  xorByte(10, in, pos, out);
                case 10:  xorByte(9, in, pos, out);
                case 9:   xorByte(8, in, pos, out);
                case 8:   xorByte(7, in, pos, out);
                case 7:   xorByte(6, in, pos, out);
                case 6:   xorByte(5, in, pos, out);
                case 5:   xorByte(4, in, pos, out);
                case 4:   xorByte(3, in, pos, out);
                case 3:   xorByte(2, in, pos, out);
                case 2:   xorByte(1, in, pos, out);
                case 1:   xorByte(0, in, pos, out);
                default:
                    break;
            }

            if (len < bufferPos) {
                bufferPos -= len;
                return;
            }

            // Reached when the block is used up, including when len equals bufferPos. The counter
            // then carries word by word, e.g. {0, 0xFFFFFFFF} becomes {1, 0}.
            len -= bufferPos;

            // Increment the big-endian counter by one
            for (int i = wordCount - 1; i >= 0 && ++counter[i] == 0; i--);
            
            // buffer holds the finished output block here, before the next keystream overwrites
            // it.
            if (res != null) {
                res.updateAll(buffer);
            }

            // Generate the next keystream block
            cipher.encryptBlock(counter, keystream);
            ByteUtils.packBlock(keystream, buffer);

            pos += bufferPos;
            bufferPos = blockSize;
        } while (len > 0);
    }

    public void loadCounter(int[] value)
    {
        System.arraycopy(value, 0, counter, 0, wordCount);
        cipher.encryptBlock(counter, keystream);
        ByteUtils.packBlock(keystream, buffer);
        bufferPos = blockSize;
    }
}
