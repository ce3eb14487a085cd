package app.crypto;

/**
 * Collects bytes into 4-byte words for processWord. byteCount counts bytes, not bits.
 */
public abstract class BlockDigest
{
    public int xBufOff;
    public byte[] xBuf;
    public long byteCount;

    /**
     * First completes any partial word byte by byte, then feeds whole words directly, then buffers
     * the tail. Both paths add to byteCount.
     */
    public void update(final byte[] array, int n, int i) {
        while (true) {
            final int xBufOff = this.xBufOff;
            if (xBufOff == 0 || i <= 0) {
                break;
            }
            this.update(array[n]);
            ++n;
            --i;
        }
        while (i > this.xBuf.length) {
            this.processWord(array, n);
            n += this.xBuf.length;
            i -= this.xBuf.length;
            this.byteCount += this.xBuf.length;
        }
        while (i > 0) {
            this.update(array[n]);
            ++n;
            --i;
        }
        System.out.println();
    }

    public BlockDigest() {
        this.xBufOff = 0;
        this.byteCount = 0L;
        this.xBuf = new byte[4];
    }

    public void finish() {
        // The bit length is captured before padding, because update also increments byteCount. For
        // example, 3 bytes gives 24.
        final long n = this.byteCount << 3;
        // Pad with 0x80 followed by zeros until the word buffer is empty
        byte b = -128;
        // The do-while always writes the 0x80 byte, even when the buffer starts empty.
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


    public abstract void processWord(final byte[] p0, final int p1);

    public abstract void processLength(final long p0);

    public abstract void processBlock();
}
