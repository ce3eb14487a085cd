/*
 * Computes the OMAC1 (CMAC) construction over a block cipher with 64- or 128-bit blocks. reset
 * encrypts a zero block and doubles it in GF(2^n) to form a subkey in state. update XORs input
 * into buffer and encrypts a block only once more input follows it, so the last block is still
 * open at finish. finish pads a partial last block, XORs in the right subkey and encrypts, leaving
 * the tag in buffer. reset must run before update or finish.
 */
package app.crypto.report;

import app.crypto.BlockCipher;

public class Omac implements Accumulator
{
    public BlockCipher cipher;
    
    public int blockSize;
    public int wordCount;
    public int reductionPoly;
    /**
     * Holds the subkey, not the running MAC value.
     */
    public int[] state;
    public int[] scratch;
    /**
     * The running CBC value: input is XORed in, and the block is replaced by its encryption when
     * closed.
     */
    public byte[] buffer;
    /**
     * Free bytes in the current block; 0 means a full block waits for either more input or finish.
     */
    public int bufferLeft;
    /**
     * -1 before the first reset, 0 while accepting input, 1 after finish; update and finish
     * require 0.
     */
    public int initState;

    
    public Omac(BlockCipher cipher)
    {
        this.cipher = cipher;
        int blockBits = cipher.getBlockBits();
        if (blockBits != 128 && blockBits != 64) {
            throw new RuntimeException(
                    "Block size must be either 128 or 64 bits. Found " + blockBits);
        }
        this.blockSize = cipher.getBlockSize();
        this.wordCount = this.blockSize >>> 2;
        // 0x87 and 0x1b are the low terms of the reduction polynomials for 128- and 64-bit blocks.
        this.reductionPoly = (this.blockSize == 16) ? 0x87 : 0x1b;

        this.state = new int[wordCount];
        this.scratch = new int[wordCount];
        this.buffer = new byte[this.blockSize];
        this.bufferLeft = this.blockSize;

        this.initState = -1;
    }

    @Override
    public void reset()
    {
        ByteUtils.fillInts(state, 0);
        cipher.encryptBlock(state, state);
        // Doubling shifts the block left one bit across words and XORs in the polynomial when the
        // top bit falls off.
        boolean reduction = ((state[0] & 0x80000000) != 0);
        for (int i = 0; i < wordCount - 1; ++i) {
            state[i] = (state[i] << 1) | (state[i + 1] >>> 31);
        }
        state[wordCount - 1] = state[wordCount - 1] << 1 ^ (reduction ? reductionPoly : 0);

        ByteUtils.fill(buffer, (byte)0);
        this.bufferLeft = blockSize;
        this.initState = 0;
    }

    @Override
    public void update(byte[] data, int len, boolean reset)
    {
        if (this.initState != 0) {
            throw new RuntimeException("update() can't be called before init()");
        }
        int pos = 0;
        do {
            int toCopy = Math.min(len, bufferLeft);
            int off = blockSize - bufferLeft;

            // Cases fall through, so toCopy bytes are XORed from the highest offset down; toCopy 0
            // does nothing.
            switch (toCopy) {
                case 16: buffer[off+15] ^= data[15+pos];
                case 15: buffer[off+14] ^= data[14+pos];
                case 14: buffer[off+13] ^= data[13+pos];
                case 13: buffer[off+12] ^= data[12+pos];
                case 12: buffer[off+11] ^= data[11+pos];
                case 11: buffer[off+10] ^= data[10+pos];
                case 10: buffer[off+9] ^= data[9+pos];
                case 9:  buffer[off+8] ^= data[8+pos];
                case 8:  buffer[off+7] ^= data[7+pos];
                case 7:  buffer[off+6] ^= data[6+pos];
                case 6:  buffer[off+5] ^= data[5+pos];
                case 5:  buffer[off+4] ^= data[4+pos];
                case 4:  buffer[off+3] ^= data[3+pos];
                case 3:  buffer[off+2] ^= data[2+pos];
                case 2:  buffer[off+1] ^= data[1+pos];
                case 1:  buffer[off+0] ^= data[pos];
                default:
                   break;
            }

            // A block that exactly fills stays unencrypted for finish; for example, 16 bytes into
            // a fresh 128-bit MAC leave bufferLeft 0.
            if (len <= bufferLeft) {
                bufferLeft -= len;
                return;
            }

            // Reached only when input overflows the block. For example, 20 fresh bytes encrypt the
            // first 16 and leave 4, with bufferLeft 12.
            ByteUtils.unpackBlock(buffer, scratch);
            cipher.encryptBlock(scratch, scratch);
            ByteUtils.packBlock(scratch, buffer);

            len -= bufferLeft;
            pos += bufferLeft;
            bufferLeft = blockSize;
        } while (len > 0);
    }

    @Override
    public void updateAll(byte[] data)
    {
        update(data, data.length, false);
    }

    @Override
    public void finish(boolean reset)
    {
        if (initState != 0) {
            throw new RuntimeException("finish() can't be called before init()");
        }

        // A partial last block gets the subkey doubled once more and a 0x80 marker after its data;
        // a full block uses the subkey as is.
        if (bufferLeft > 0) {
            boolean reduction = ((state[0] & 0x80000000) != 0);
            for (int i = 0; i < wordCount - 1; ++i) {
                state[i] = (state[i] << 1) | (state[i + 1] >>> 31);
            }
            state[wordCount - 1] = state[wordCount - 1] << 1 ^ (reduction ? reductionPoly : 0);

            buffer[blockSize - bufferLeft] ^= 0x80;
            bufferLeft = 0;
        }

        ByteUtils.unpackBlock(buffer, scratch);
        for (int i = 0; i < wordCount; ++i) {
            scratch[i] ^= state[i];
        }
        cipher.encryptBlock(scratch, scratch);
        ByteUtils.packBlock(scratch, buffer);

        initState = 1;
    }

    @Override
    public void getTag(byte[] tag, int len)
    {
        if (initState == -1) {
            throw new RuntimeException("getTag() can't be called before init()");
        }
        if (initState == 0) {
            finish(false);
        }
        // Copies min(len, blockSize) bytes; a longer tag array keeps its extra bytes.
        System.arraycopy(buffer, 0, tag, 0, (len >= blockSize) ? blockSize : len);
    }
}
