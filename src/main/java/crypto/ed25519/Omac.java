/*
 * Computes a one-key CBC MAC of the OMAC/CMAC kind over a 64- or 128-bit block cipher. reset
 * encrypts a zero block and doubles it into the first subkey, held in accumulator. updateBlocks
 * XORs input into buffer and encrypts each block once more input follows it. finishBlock pads a
 * partial last block with 0x80, doubles the subkey again in that case, XORs it in and encrypts,
 * leaving the MAC in buffer for getOutput. The state field enforces reset, then updates, then
 * finish.
 */
package crypto.ed25519;

import java.util.Arrays;

public final class Omac extends ByteConsumer {
    private BlockCipher cipher;
    private int blockSize;
    private int blockWords;
    private int reductionPoly;
    private int[] accumulator;
    private int[] encryptedBlock;
    private byte[] buffer;
    private int bufferRemaining;
    private int state; // -1: not reset yet, 0: accepting input, 1: finished

    public Omac(BlockCipher cipher) {
        if(cipher.blockSizeBits()!=128 && cipher.blockSizeBits()!=64) {
            throw new RuntimeException("invalid block size");
        }
        this.cipher = cipher;
        this.blockSize = cipher.blockSizeBytes();
        this.blockWords = this.blockSize>>2;
        // Doubling in the block's binary field XORs 0x87 for 128-bit blocks, or 0x1b for 64-bit
        // ones, into the lowest byte when the top bit shifts out.
        this.reductionPoly = this.blockSize==16?0x87:0x1b;
        this.accumulator = new int[this.blockWords];
        this.encryptedBlock = new int[this.blockWords];
        this.buffer = new byte[this.blockSize];
        Arrays.fill(this.accumulator, 0);
        Arrays.fill(this.encryptedBlock, 0);
        Arrays.fill(this.buffer, (byte)0);
        this.bufferRemaining = this.blockSize;
        this.state = -1;
    }

    @Override
    public void accept(byte[] in) {
        this.updateBlocks(in, in.length, false);
    }

    public void finishBlock(boolean last) {
        if(this.state!=0) {
            throw new RuntimeException("wrong order of operations");
        }
        // A partial last block takes the second subkey and 0x80 padding, and so does an empty
        // message, where bufferRemaining still equals blockSize; a full last block keeps the first
        // subkey.
        if(this.bufferRemaining>0) {
            int msb = ((this.accumulator[0] & 0x80000000) != 0)?this.reductionPoly:0;
            int i;
            for(i=0; i<this.blockWords-1; ++i) {
                this.accumulator[i] = (this.accumulator[i]<<1)|(this.accumulator[i+1]>>>31);
            }
            this.accumulator[i] = msb^(this.accumulator[i]<<1);
            // Example: 4 bytes in a 16-byte buffer leave 12 remaining, so 0x80 goes at index 4.
            this.buffer[this.blockSize-this.bufferRemaining] ^= 0x80;
            this.bufferRemaining = 0;
        }
        this.cipher.bytesToWords(this.buffer, this.encryptedBlock);
        for(int i=0; i<this.blockWords; ++i) {
            this.encryptedBlock[i] ^= this.accumulator[i];
        }
        this.cipher.encryptWords(this.encryptedBlock, this.encryptedBlock);
        this.cipher.wordsToBytes(this.encryptedBlock, this.buffer);
        this.state = 1;
    }

    public void getOutput(byte[] out, int lenBytes) {
        if(this.state==-1) {
            throw new RuntimeException("wrong order of operations");
        }
        if(this.state==0) {
            this.finishBlock(false);
        }
        // At most one block is copied; a longer out receives only blockSize bytes.
        System.arraycopy(this.buffer, 0, out, 0, lenBytes<this.blockSize?lenBytes:blockSize);
    }

    public void reset() {
        Arrays.fill(this.accumulator, 0);
        // The subkey is the cipher's output for a zero block, shifted left one bit across the
        // words.
        this.cipher.encryptWords(this.accumulator, this.accumulator);
        int msb = ((this.accumulator[0] & 0x80000000) != 0)?this.reductionPoly:0;
        int i;
        for(i=0; i<this.blockWords-1; ++i) {
            this.accumulator[i] = (this.accumulator[i]<<1)|(this.accumulator[i+1]>>>31);
        }
        this.accumulator[i] = msb^(this.accumulator[i]<<1);
        Arrays.fill(this.buffer, (byte)0);
        this.bufferRemaining = this.blockSize;
        this.state = 0;
    }

    public void updateBlocks(byte[] in, int inLen, boolean last) {
        if(this.state!=0) {
            throw new RuntimeException("wrong order of operations");
        }
        int processed = 0;
        while(true) {
            // cLen is the number of bytes that fit in the buffer now. The switch falls through
            // from case cLen down to 1, XORing that many input bytes, and does nothing for 0.
            int cLen = inLen>this.bufferRemaining?this.bufferRemaining:inLen;
            // input goes after the bytes already in the buffer
            int o = this.blockSize-this.bufferRemaining;
            switch(cLen) {
                case 16:
                    this.buffer[o+15] ^= in[processed+15];
                case 15:
                    this.buffer[o+14] ^= in[processed+14];
                case 14:
                    this.buffer[o+13] ^= in[processed+13];
                case 13:
                    this.buffer[o+12] ^= in[processed+12];
                case 12:
                    this.buffer[o+11] ^= in[processed+11];
                case 11:
                    this.buffer[o+10] ^= in[processed+10];
                case 10:
                    this.buffer[o+9] ^= in[processed+9];
                case 9:
                    this.buffer[o+8] ^= in[processed+8];
                case 8:
                    this.buffer[o+7] ^= in[processed+7];
                case 7:
                    this.buffer[o+6] ^= in[processed+6];
                case 6:
                    this.buffer[o+5] ^= in[processed+5];
                case 5:
                    this.buffer[o+4] ^= in[processed+4];
                case 4:
                    this.buffer[o+3] ^= in[processed+3];
                case 3:
                    this.buffer[o+2] ^= in[processed+2];
                case 2:
                    this.buffer[o+1] ^= in[processed+1];
                case 1:
                    this.buffer[o+0] ^= in[processed];
                default:
                    break;
            }
            // A block that is exactly filled is not encrypted here, so finishBlock can still treat
            // it as the last block. Example: 20 bytes into an empty 16-byte buffer encrypt the
            // first 16 on the first pass. The second pass XORs 4 bytes and returns with 12
            // remaining.
            if(inLen<=this.bufferRemaining) {
                this.bufferRemaining -= inLen;
                return;
            }
            this.cipher.bytesToWords(this.buffer, this.encryptedBlock);
            this.cipher.encryptWords(this.encryptedBlock, this.encryptedBlock);
            this.cipher.wordsToBytes(this.encryptedBlock, this.buffer);
            inLen -= this.bufferRemaining;
            processed += this.bufferRemaining;
            this.bufferRemaining = this.blockSize;
        }
    }

    /**
     * After wiping, state -1 means reset must run before any update or output.
     */
    @Override
    public void finalize() {
        Arrays.fill(this.accumulator, 0);
        Arrays.fill(this.encryptedBlock, 0);
        Arrays.fill(this.buffer, (byte)0);
        this.bufferRemaining = 0;
        this.state = -1;
    }
}
