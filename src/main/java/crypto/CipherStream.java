/*
 * Counter-mode stream: the cipher turns each counter value into a 16-byte keystream block in
 * buffer, and process XORs input against it, carrying leftover keystream across calls.
 * bufferLength counts the unused bytes at the tail of buffer. setCounter loads the starting block;
 * without it, the first process call increments the zero counter and starts from value 1.
 */
package crypto;

import java.util.Arrays;

public final class CipherStream {
    public BlockCipher core;
    public int blockSize;
    public int wordCount;
    public int[] counter, keystream;
    public byte[] buffer;
    public int bufferLength;

    public CipherStream(BlockCipher core) {
        this.core = core;
        blockSize = 16;
        // Rounds up to whole words: (16 + 3) >> 2 = 4.
        wordCount = (blockSize + 3) >> 2;
        counter = new int[wordCount];
        keystream = new int[wordCount];
        buffer = new byte[blockSize];
        Arrays.fill(counter, 0);
        Arrays.fill(buffer, (byte) 0);
        bufferLength = 0;
    }

    public void process(byte[] input, int n, byte[] output, StreamListener callback) {
        int i = 0; //index of input to be ciphered
        byte b;

        while (true) {
            // unused keystream starts after the bytes already taken from this block
            int o = blockSize - bufferLength;
            // Takes min(n, bufferLength) bytes; the cases fall through, so case k handles input
            // offsets k-1 down to 0 against buffer[o] to buffer[o+k-1]. The cases stop at 16 to
            // match the fixed blockSize, and used keystream bytes are overwritten with output.
            switch (n >= bufferLength ? bufferLength : n) {
                case 16:
                    b = buffer[o + 15] ^= input[i + 15];
                    output[i + 15] = b;
                case 15:
                    b = buffer[o + 14] ^= input[i + 14];
                    output[i + 14] = b;
                case 14:
                    b = buffer[o + 13] ^= input[i + 13];
                    output[i + 13] = b;
                case 13:
                    b = buffer[o + 12] ^= input[i + 12];
                    output[i + 12] = b;
                case 12:
                    b = buffer[o + 11] ^= input[i + 11];
                    output[i + 11] = b;
                case 11:
                    b = buffer[o + 10] ^= input[i + 10];
                    output[i + 10] = b;
                case 10:
                    b = buffer[o + 9] ^= input[i + 9];
                    output[i + 9] = b;
                case 9:
                    b = buffer[o + 8] ^= input[i + 8];
                    output[i + 8] = b;
                case 8:
                    b = buffer[o + 7] ^= input[i + 7];
                    output[i + 7] = b;
                case 7:
                    b = buffer[o + 6] ^= input[i + 6];
                    output[i + 6] = b;
                case 6:
                    b = buffer[o + 5] ^= input[i + 5];
                    output[i + 5] = b;
                case 5:
                    b = buffer[o + 4] ^= input[i + 4];
                    output[i + 4] = b;
                case 4:
                    b = buffer[o + 3] ^= input[i + 3];
                    output[i + 3] = b;
                case 3:
                    b = buffer[o + 2] ^= input[i + 2];
                    output[i + 2] = b;
                case 2:
                    b = buffer[o + 1] ^= input[i + 1];
                    output[i + 1] = b;
                case 1:
                    b = buffer[o + 0] ^= input[i];
                    output[i] = b;
            }

            //all input processed?
            if (n < bufferLength) {
                // Example: with 16 bytes left and n = 20, the first pass uses 16, a new block is
                // made, and the second pass uses 4, leaving 12. When n equals bufferLength, a
                // block is still made ahead and the next pass takes nothing.
                bufferLength -= n;
                break;
            }

            n -= bufferLength;
            i += bufferLength;

            //increment counter and generate the next keystream block
            for (int j = wordCount - 1; j >= 0 && ++counter[j] == 0; --j) ;

            // The counter was just incremented as one multiword number with the last word lowest,
            // carrying left while a word wraps to 0, so {0,0,0,-1} becomes {0,0,1,0}.
            core.mixCounter(counter, keystream);
            core.encryptWords(keystream, buffer);

            bufferLength = blockSize;
        }
    }

    /**
     * Builds the block for this exact counter with no increment; the argument needs at least four
     * words.
     */
    public void setCounter(int[] counter) {
        System.arraycopy(counter, 0, this.counter, 0, this.counter.length);

        core.mixCounter(this.counter, keystream);
        core.encryptWords(keystream, buffer);

        bufferLength = blockSize;
    }

    @Override
    public void finalize() {
        // With bufferLength 0 no keystream is left, so a later process call starts from counter
        // value 1.
        Arrays.fill(counter, 0);
        Arrays.fill(keystream, 0);
        Arrays.fill(buffer, (byte) 0);
        bufferLength = 0;
    }
}
