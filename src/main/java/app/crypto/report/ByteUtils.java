package app.crypto.report;

public class ByteUtils
{
    public static int readInt(byte[] array, int index)
    {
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

        block[0] = readInt(buf,  0);
        block[1] = readInt(buf,  4);
        block[2] = readInt(buf,  8);
        block[3] = readInt(buf, 12);
    }

    public static void packBlock(int[] block, byte[] buf)
    {
        writeInt(buf,  0, block[0]);
        writeInt(buf,  4, block[1]);
        writeInt(buf,  8, block[2]);
        writeInt(buf, 12, block[3]);
    }

}
