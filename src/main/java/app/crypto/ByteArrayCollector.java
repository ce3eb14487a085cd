/*
 * Collects byte arrays and joins them into one array in append order; size tracks the total so
 * toByteArray allocates once.
 */
package app.crypto;

import java.util.Enumeration;
import java.util.Vector;

public class ByteArrayCollector {
    private Vector<byte[]> chunks;
    private int size;

    public ByteArrayCollector() {
        this.chunks = new Vector<>();
        this.size = 0;
    }

    public void append(final byte[] chunk) {
        this.size += chunk.length;
        // Stores a copy, so changing the caller's array after append does not change the result.
        final byte[] copy = new byte[chunk.length];
        System.arraycopy(chunk, 0, copy, 0, chunk.length);
        this.chunks.addElement(copy);
    }

    public byte[] toByteArray() {
        final byte[] result = new byte[this.size];
        int offset = 0;
        final Enumeration<byte[]> elements = this.chunks.elements();
        while (elements.hasMoreElements()) {
            final byte[] chunk = elements.nextElement();
            System.arraycopy(chunk, 0, result, offset, chunk.length);
            offset += chunk.length;
        }
        return result;
    }
}
