package s1;

import java.util.Arrays;

public final class ArrayOps {

    private ArrayOps() {
    }

    /** Copies length bytes of src from srcPos into dest at destPos: destination first. */
    public static void copy(byte[] dest, int destPos, byte[] src, int srcPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    public static void fill(byte[] array, byte value) {
        Arrays.fill(array, value);
    }
}
