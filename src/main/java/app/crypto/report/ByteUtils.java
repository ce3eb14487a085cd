/*
 * Converts between bytes and 32-bit words, most significant byte first, and fills arrays;
 * unpackBlock and packBlock map block.length words onto the first 4 * block.length bytes through
 * readInt and writeInt.
 */
package app.crypto.report;

public class ByteUtils
{
    /**
     * Masking each byte with 0xff stops sign extension, so bytes 0x80 0x00 0x00 0x01 give
     * 0x80000001 instead of a value with all high bits set.
     */
    public static int readInt(byte[] array, int index)
    {
        // Rejects any index whose four bytes would run past the end of the array.
        if (index+3 >= array.length) {
            throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create an int on index: " + index);
        }
        return ((array[index  ] & 0xff) << 24) | ((array[index+1] & 0xff) << 16) | ((array[index+2] & 0xff) << 8) | (array[index+3] & 0xff);
    }
    public static void writeInt(byte[] array, int index, int i)
    {
        if (index+3 >= array.length) {
            throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create an int on index: " + index);
        }
        // Unsigned shifts emit the top byte first, matching the order readInt reads.
        array[index]   = (byte)(i >>> 24);
        array[index+1] = (byte)(i >>> 16);
        array[index+2] = (byte)(i >>> 8);
        array[index+3] = (byte)(i);
    }
    public static void fill(byte[] b, byte fillWith)
    {
        for (int i = 0; i < b.length; i++) {
            b[i] = fillWith;
        }
    }
    public static void fillInts(int[] b, int fillWith)
    {
        for (int i = 0; i < b.length; i++) {
            b[i] = fillWith;
        }
    }

    public static void unpackBlock(byte[] buf, int[] block)
    {
        for (int i = 0; i < block.length; i++) {
            block[i] = readInt(buf, i * 4);
        }
    }

    public static void packBlock(int[] block, byte[] buf)
    {
        for (int i = 0; i < block.length; i++) {
            writeInt(buf, i * 4, block[i]);
        }
    }

}
