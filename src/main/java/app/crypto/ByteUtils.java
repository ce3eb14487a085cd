/*
 * Static helpers that move big-endian ints between byte arrays and int arrays, plus fill routines;
 * readWords and writeWords map int i to bytes 4i through 4i+3 through readInt and writeInt.
 */
package app.crypto;

public class ByteUtils
{
    /**
     * Big-endian read. For example, 01 02 03 04 gives 0x01020304. Bytes offset through offset+3
     * must exist.
     */
    public static int readInt(final byte[] bytes, final int offset) {
        if (offset + 3 >= bytes.length) {
            throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create an int on index: " + offset);
        }
        return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16 | (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset + 3] & 0xFF);
    }

    public static void fillBytes(final byte[] bytes, final byte value) {
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = value;
        }
    }

    public static void writeInt(final byte[] bytes, final int offset, final int value) {
        // Same bounds rule as readInt: a 4-byte array accepts only offset 0, because 1 + 3 >= 4
        // throws at offset 1.
        if (offset + 3 >= bytes.length) {
            throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create an int on index: " + offset);
        }
        // Most significant byte first, so 0x01020304 is stored as 01 02 03 04.
        bytes[offset] = (byte)(value >>> 24);
        bytes[offset + 1] = (byte)(value >>> 16);
        bytes[offset + 2] = (byte)(value >>> 8);
        bytes[offset + 3] = (byte)value;
    }

    /**
     * One word for each element of the int array: 4 words and 16 bytes for a 128-bit block.
     */
    public static void readWords(final byte[] bytes, final int[] words) {
        for (int i = 0; i < words.length; ++i) {
            words[i] = readInt(bytes, i * 4);
        }
    }

    public static void fillInts(final int[] ints, final int value) {
        for (int i = 0; i < ints.length; ++i) {
            ints[i] = value;
        }
    }

    /**
     * bytes needs at least 4 * words.length entries; with a shorter array, writeInt throws after
     * the earlier words are already written.
     */
    public static void writeWords(final int[] words, final byte[] bytes) {
        for (int i = 0; i < words.length; ++i) {
            writeInt(bytes, i * 4, words[i]);
        }
    }
}
