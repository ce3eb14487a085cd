/*
 * Gathers byte arrays as private copies in arrival order and joins them into one array;
 * totalLength keeps the summed size so the join allocates once.
 */
package app.crypto.report;

import java.util.Enumeration;
import java.util.Vector;

public class ChunkBuffer {
    public Vector<byte[]> chunks;
    public int totalLength;

    public ChunkBuffer() {
        chunks = new Vector<>();
        totalLength = 0;
    }

    public void append(byte[] data) {
        totalLength += data.length;
        byte[] d = new byte[data.length];
        // Copying means later changes to the caller's array do not reach stored data.
        System.arraycopy(data, 0, d, 0, data.length);
        chunks.addElement(d);
    }

    public byte[] toByteArray() {
        byte[] buffer = new byte[totalLength];
        int off = 0;
        for (Enumeration<byte[]> it = chunks.elements(); it.hasMoreElements(); ) {
            byte[] chunk = it.nextElement();
            System.arraycopy(chunk, 0, buffer, off, chunk.length);
            off += chunk.length;
        }
        return buffer;
    }
}
