package app.crypto;

import java.util.Enumeration;
import java.util.Vector;

public class ByteArrayCollector {
    private Vector chunks;
    private int size;

    public ByteArrayCollector() {
        this.chunks = new Vector<>();
        this.size = 0;
    }

    /**
     * Copies the chunk, so later changes to the caller's array do not reach the result. size keeps
     * a running total for toByteArray.
     */
    public void append(final byte[] Acc) {
        this.size += Acc.length;
        final byte[] array = new byte[Acc.length];
        System.arraycopy(Acc, 0, array, 0, Acc.length);
        this.chunks.addElement(array);
    }

    /**
     * Concatenates chunks in append order. An empty collector yields a zero-length array.
     */
    public byte[] toByteArray() {
        final byte[] array = new byte[this.size];
        int length = 0;
        final Enumeration<byte[]> elements = this.chunks.elements();
        while (elements.hasMoreElements()) {
            final byte[] array2 = elements.nextElement();
            System.arraycopy(array2, 0, array, length, array2.length);
            length += array2.length;
        }
        return array;
    }
}
