package app.crypto;

public class ByteUtils
{
    /**
     * Big-endian read. For example, 01 02 03 04 gives 0x01020304. Bytes n through n+3 must exist.
     */
    public static int readInt(final byte[] array, final int n) {
        if (n + 3 >= array.length) {
            throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create an int on index: " + n);
        }
        return (array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF);
    }

    public static void fillBytes(final byte[] array, final byte b) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = b;
        }
    }

    /**
     * Big-endian write, the inverse of readInt.
     */
    public static void writeInt(final byte[] array, final int n, final int n2) {
        if (n + 3 >= array.length) {
            throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create an int on index: " + n);
        }
        array[n] = (byte)(n2 >>> 24);
        array[n + 1] = (byte)(n2 >>> 16);
        array[n + 2] = (byte)(n2 >>> 8);
        array[n + 3] = (byte)n2;
    }

    /**
     * One word for each element of the int array: 4 words and 16 bytes for a 128-bit block.
     */
    public static void readWords(final byte[] array, final int[] array2) {
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = readInt(array, i * 4);
        }
    }

    public static void fillInts(final int[] array, final int n) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = n;
        }
    }

    public static void writeWords(final int[] array, final byte[] array2) {
        for (int i = 0; i < array.length; ++i) {
            writeInt(array2, i * 4, array[i]);
        }
    }
}
