/*
 * Produces a counter-mode key stream from a BlockCipher and XORs it into data. setCounter loads
 * the counter and encrypts it into the first key stream block. processBytes then uses that block
 * across calls, tracking the unused tail in remaining, and at each block boundary increments the
 * counter and encrypts the next block. Because remaining starts at 0, setCounter must run before
 * processBytes.
 */
package crypto.ed25519;

import java.util.Arrays;

public final class CtrKeyStream {
    private BlockCipher cipher;
    private int blockSize;
    private int blockWords;
    private int[] counter;
    private int[] encryptedCounter;
    private byte[] keyStream;
    private int remaining;

    /**
     * Blocks above 128 bits are refused because processBytes unrolls at most 16 bytes per pass.
     * The counter holds blockSize/4 ints, so 16 bytes give 4 words.
     */
    public CtrKeyStream(BlockCipher cipher) {
        if(cipher.blockSizeBits()>128) {
            throw new RuntimeException("invalid block size");
        }
        this.cipher = cipher;
        this.blockSize = cipher.blockSizeBytes();
        this.blockWords = this.blockSize>>2;
        this.counter = new int[this.blockWords];
        this.encryptedCounter = new int[this.blockWords];
        this.keyStream = new byte[this.blockSize];
        Arrays.fill(this.counter, 0);
        Arrays.fill(this.keyStream, (byte)0);
        this.remaining = 0;
    }

    public void setCounter(int[] counterInit) {
        System.arraycopy(counterInit, 0, this.counter, 0, this.counter.length);
        this.cipher.encryptWords(this.counter, this.encryptedCounter);
        this.cipher.wordsToBytes(this.encryptedCounter, this.keyStream);
        this.remaining = this.blockSize;
    }

    /**
     * Example with 16-byte blocks, remaining 16 and inLen 20: the first pass XORs 16 bytes, inLen
     * becomes 4, the finished block goes to ghash and a new block is made. The second pass XORs 4
     * bytes into out[16..19], leaves remaining at 12 and returns, so the next call starts at key
     * stream byte 4. Input ending exactly on a block boundary still prepares a fresh block, then
     * returns on a zero-length pass.
     */
    public void processBytes(byte[] in, int inLen, byte[] out, ByteConsumer ghash) {
        int processed = 0;
        while(true) {
            int cLen = inLen>=this.remaining?this.remaining:inLen;
            // the key stream block is overwritten with the output bytes; its unused part starts at o
            int o = this.blockSize - this.remaining;
            // Cases fall through from cLen down to 1, so exactly cLen bytes are handled; cLen 0
            // touches nothing.
            switch(cLen) {
                case 16:
                    out[processed+15] = keyStream[o+15] ^= in[processed+15];
                case 15:
                    out[processed+14] = keyStream[o+14] ^= in[processed+14];
                case 14:
                    out[processed+13] = keyStream[o+13] ^= in[processed+13];
                case 13:
                    out[processed+12] = keyStream[o+12] ^= in[processed+12];
                case 12:
                    out[processed+11] = keyStream[o+11] ^= in[processed+11];
                case 11:
                    out[processed+10] = keyStream[o+10] ^= in[processed+10];
                case 10:
                    out[processed+9] = keyStream[o+9] ^= in[processed+9];
                case 9:
                    out[processed+8] = keyStream[o+8] ^= in[processed+8];
                case 8:
                    out[processed+7] = keyStream[o+7] ^= in[processed+7];
                case 7:
                    out[processed+6] = keyStream[o+6] ^= in[processed+6];
                case 6:
                    out[processed+5] = keyStream[o+5] ^= in[processed+5];
                case 5:
                    out[processed+4] = keyStream[o+4] ^= in[processed+4];
                case 4:
                    out[processed+3] = keyStream[o+3] ^= in[processed+3];
                case 3:
                    out[processed+2] = keyStream[o+2] ^= in[processed+2];
                case 2:
                    out[processed+1] = keyStream[o+1] ^= in[processed+1];
                case 1:
                    out[processed] = keyStream[o+0] ^= in[processed];
                default:
                    break;
            }
            if(inLen<this.remaining) {
                this.remaining -= inLen;
                return;
            }
            inLen -= this.remaining;
            // Increments the counter as one big-endian number whose last word is least
            // significant, carrying when a word wraps to 0: {0,0,0,-1} becomes {0,0,1,0}.
            for(int i=this.blockWords-1; i>=0; --i) {
                if(++(this.counter[i])!=0) {
                    break;
                }
            }
            // ghash receives a block, by then holding output bytes, only once it is complete; a
            // trailing partial block isn't passed.
            if(ghash!=null) {
                ghash.accept(this.keyStream);
            }
            this.cipher.encryptWords(this.counter, this.encryptedCounter);
            this.cipher.wordsToBytes(this.encryptedCounter, this.keyStream);
            processed += this.remaining;
            this.remaining = this.blockSize;
        }
    }

    /**
     * Overrides Object.finalize, so the garbage collector may also call it; it zeroes the counter,
     * the encrypted counter and the key stream.
     */
    @Override
    public void finalize() {
        Arrays.fill(this.counter, 0);
        Arrays.fill(this.encryptedCounter, 0);
        Arrays.fill(this.keyStream, (byte)0);
        this.remaining = 0;
    }
}
