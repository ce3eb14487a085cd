/*
 * Decrypts a Base64 string with AES in CBC mode using a built-in key and IV, and returns the
 * plaintext as ISO-8859-1 characters. The AES key is derived from the static key array. Each
 * 16-byte block is packed into big-endian ints for AesEngine and unpacked with toBytes. A non-zero
 * final byte is treated as a pad count and stripped.
 */
package app.crypto;

import java.io.UnsupportedEncodingException;

public class StringCrypt {
	
    // 32 bytes; the AES key is the first half XORed with the reversed second half
    private static byte[] key = new byte[32];

    private static byte[] toBytes(int[] t) {
        // Big-endian: 0x01020304 becomes the bytes 1, 2, 3, 4.
        byte[] r = new byte[t.length * 4];
        
    	int offset = 0;
        for(int i = 0; i < t.length; i++) {
        	int c = t[i];
        	r[offset] = (byte)((c & 0xFF000000) >> 24);
        	r[offset + 1] = (byte)((c & 0x00FF0000) >> 16);
        	r[offset + 2] = (byte)((c & 0x0000FF00) >> 8);
        	r[offset + 3] = (byte)(c & 0x000000FF);
        	offset += 4;
        }
        return r;
    }

    private static int[] toInts(byte[] t) {
    	int length = t.length;
        int remainder = length % 4;
        int intsLength = length / 4;
        if (remainder != 0) {
        	intsLength += 1;
        }
        int[] r = new int[intsLength];
        
        if (remainder <= 3) {
	    	int offset = 0;
        	int i;
            for(i = 0; i < length / 4; i++) {
            	r[i] = 0;
            	r[i] = t[offset] << 24 | (t[offset + 1] & 0xFF) << 16 | (t[offset + 2] & 0xFF) << 8 | (t[offset + 3] & 0xFF);
            	offset += 4;
            }        
            for(i = 0; i < remainder; i++) {
            	// A tail of one to three bytes goes into the high end of the last int; decrypt
            	// passes whole 16-byte blocks, which give exactly four ints and no tail.
            	r[intsLength - 1] ^= t[offset + i] << 24 - i * 8;
            }
        }
        return r;
    }

    public static String decrypt(final String inputString) {
    	byte[] iv = { 0, 16, 17, 32, 33, 34, 114, 113, 69, 35, 25, 113, 37, 118, -121, 114 };
    	byte[] cy = new byte[16];
        
        byte[] b64Decoded = Base64Codec.decode(inputString);
        int length = b64Decoded.length;
        byte[] text = new byte[length];
        byte[] block = new byte[16];
        int[] tmpText = new int[4];

        for(int i = 0; i < 16; i++) {
            cy[i] = (byte)(key[i] ^ key[31 - i]);
        }
        
        AesEngine engine = new AesEngine();
        engine.init(cy, 128, (short)3);
        
        int offset = 0;
        int n = length;
        // Bytes past the last full 16-byte block are not decrypted and stay zero in text.
        while(n >= 16)
        {
            System.arraycopy(b64Decoded, offset, block, 0, 16);
            engine.decryptBlock(tmpText, toInts(block));
            byte[] tmpBytes = toBytes(tmpText);
            for(int i = 0; i < 16; i++) {
                tmpBytes[i] ^= iv[i]; 
            }
            System.arraycopy(tmpBytes, 0, text, offset, 16);
            // CBC chaining: the ciphertext block just processed becomes the XOR mask for the next
            // block, so this copy must follow the XOR above.
            System.arraycopy(block, 0, iv, 0, 16);
            n -= 16;
            offset += 16;
        }
        
        // The last byte counts the bytes to drop: for 32 decrypted bytes ending in 5, the first 27
        // are returned; a zero last byte keeps all of text.
        if(text[length - 1] != 0) {
        	byte[] t = new byte[length - text[length - 1]];
        	System.arraycopy(text, 0, t, 0, t.length);
        	try {
				return new String(t, "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				return "Encoder error: ISO-8859-1 not suported";
			}
        } else {
    		try {
				return new String(text, "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				return "Encoder error: ISO-8859-1 not suported";
			}
        }
        
    }
    
}
