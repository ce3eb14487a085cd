/*
 * Reads four bytes as one big-endian int.
 */
package crypto;

public class ByteUtils {
	public static int readInt(byte[] in, int index) {
		if(index + 4 > in.length) {
			throw new ArrayIndexOutOfBoundsException();
		}
		// Only the top byte keeps its sign bit; the other three are masked to unsigned.
		return in[index++] << 24 |  (in[index++] & 0xFF) << 16 | (in[index++] & 0xFF) << 8 | (in[index++] & 0xFF);
	}
}
