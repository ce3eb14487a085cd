/*
 * Buffers input into 4-byte words and passes each full word to a subclass through processWord.
 * finish adds the 0x80-then-zeros padding, gives the message length in bits to processLength, then
 * calls processBlock. Both update paths share xBufOff and byteCount, so the buffer position and
 * the total count stay in step. Subclasses decide how words make up blocks.
 */
package app.crypto;

public abstract class BlockDigest
{
    public int xBufOff;
    public byte[] xBuf;
    public long byteCount;

    public void update(final byte[] in, int inOff, int len) {
        // First feeds input one byte at a time until the partial word in xBuf is complete, so the
        // whole words below start on a word boundary.
        while (true) {
            final int xBufOff = this.xBufOff;
            if (xBufOff == 0 || len <= 0) {
                break;
            }
            this.update(in[inOff]);
            ++inOff;
            --len;
        }
        // Whole words go from the input straight to processWord without passing through xBuf. When
        // exactly 4 bytes remain, they take the byte path below, which still completes and
        // processes that word.
        while (len > this.xBuf.length) {
            this.processWord(in, inOff);
            inOff += this.xBuf.length;
            len -= this.xBuf.length;
            this.byteCount += this.xBuf.length;
        }
        while (len > 0) {
            this.update(in[inOff]);
            ++inOff;
            --len;
        }
        System.out.println();
    }

    public BlockDigest() {
        this.xBufOff = 0;
        this.byteCount = 0L;
        this.xBuf = new byte[4];
    }

    public void finish() {
        // The bit length is taken before padding, so the padding bytes that update(byte) counts
        // are left out; 3 message bytes give 24.
        final long n = this.byteCount << 3;
        // Pad with 0x80 followed by zeros until the word buffer is empty
        byte b = -128;
        do {
            this.update(b);
            b = 0;
        } while (this.xBufOff != 0);
        this.processLength(n);
        this.processBlock();
    }

    public void reset() {
        this.byteCount = 0L;
        this.xBufOff = 0;
        ByteUtils.fillBytes(this.xBuf, (byte)0);
    }

    public void update(final byte b) {
        final byte[] xBuf = this.xBuf;
        final int xBufOff = this.xBufOff;
        xBuf[xBufOff] = b;
        if (++this.xBufOff == xBuf.length) {
            this.processWord(xBuf, 0);
            this.xBufOff = 0;
        }
        ++this.byteCount;
    }


    public abstract void processWord(final byte[] in, final int inOff);

    public abstract void processLength(final long bitLength);

    public abstract void processBlock();
}
