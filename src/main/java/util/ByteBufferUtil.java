package util;

import java.nio.ByteBuffer;

public final class ByteBufferUtil {

    private ByteBufferUtil() {
    }

    /** The bytes from the buffer's start to its limit; the buffer's position is left alone. */
    public static byte[] toBytes(ByteBuffer buffer) {
        ByteBuffer copy = buffer.duplicate();
        copy.position(0);
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return bytes;
    }
}
