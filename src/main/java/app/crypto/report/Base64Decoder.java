/*
 * Decodes Base64 text by hand. decodeTable maps each alphabet character to its six-bit value, and
 * decode turns every four characters into three bytes. The output length is fixed up front from
 * the text length and its trailing '=' signs. The loop decodes every full group except the last,
 * and the last group is handled apart according to its padding. Null text or text shorter than two
 * characters yields an empty array.
 */
package app.crypto.report;

public class Base64Decoder {
 public static final byte encodeTable[] = {
   (byte)'A',(byte)'B',(byte)'C',(byte)'D',(byte)'E',(byte)'F',(byte)'G',
   (byte)'H',(byte)'I',(byte)'J',(byte)'K',(byte)'L',(byte)'M',(byte)'N',
   (byte)'O',(byte)'P',(byte)'Q',(byte)'R',(byte)'S',(byte)'T',(byte)'U',
   (byte)'V',(byte)'W',(byte)'X',(byte)'Y',(byte)'Z',(byte)'a',(byte)'b',
   (byte)'c',(byte)'d',(byte)'e',(byte)'f',(byte)'g',(byte)'h',(byte)'i',
   (byte)'j',(byte)'k',(byte)'l',(byte)'m',(byte)'n',(byte)'o',(byte)'p',
   (byte)'q',(byte)'r',(byte)'s',(byte)'t',(byte)'u',(byte)'v',(byte)'w',
   (byte)'x',(byte)'y',(byte)'z',(byte)'0',(byte)'1',(byte)'2',(byte)'3',
   (byte)'4',(byte)'5',(byte)'6',(byte)'7',(byte)'8',(byte)'9',(byte)'+',
   (byte)'/' };

 public static final byte[] decodeTable;
 static
 {
    // Indexed by character code; characters outside the alphabet, '=' among them, keep the value
    // 0.
    decodeTable = new byte[128];
    for (int j=(byte)'A'; j <= (byte)'Z'; ++j) decodeTable[j] = (byte)(j-(byte)'A');
    for (int j=(byte)'a'; j <= (byte)'z'; ++j) decodeTable[j] = (byte)(j-(byte)'a'+26);
    for (int j=(byte)'0'; j <= (byte)'9'; ++j) decodeTable[j] = (byte)(j-(byte)'0'+52);

    decodeTable[(byte)'+'] = 62;
    decodeTable[(byte)'/'] = 63;
 }

 /**
  * decodes a String nData to a binary byte[].
  *
  * @param nData String the data to be decoded
  * @return byte[] the decoded binary data
  */
 public static byte[] decode(String nData)
 {
    if (nData == null)
       return new byte[0];

    if (nData.length() < 2)
       return new byte[0];

    byte[] enc;
    int byteCount;
    if (nData.charAt(nData.length()-2) == '=') // two padding characters: one byte in the last group
      byteCount = (nData.length()/4-1)*3 + 1;
    else
    if (nData.charAt(nData.length()-1) == '=') // one padding character: two bytes in the last group
      byteCount = (nData.length()/4-1)*3 + 2;
    else
      byteCount = (nData.length()/4) * 3;

    // For "TWE=" (four characters, one '='), byteCount is (4/4-1)*3+2 = 2.
    enc = new byte[byteCount];

    int srcIndex = 0;
    int dstIndex = 0;
    byte b1, b2, b3, b4;
    // Stops before the last group, so padding never reaches the general three-byte path.
    while (srcIndex < nData.length()-4)
    {
      b1 = decodeTable[nData.charAt(srcIndex)];
      b2 = decodeTable[nData.charAt(srcIndex+1)];
      b3 = decodeTable[nData.charAt(srcIndex+2)];
      b4 = decodeTable[nData.charAt(srcIndex+3)];

      // The four six-bit values are packed into 24 bits and split into three bytes; the casts drop
      // bits shifted above eight.
      enc[dstIndex]   = (byte)((b1 << 2) | (b2 >> 4));
      enc[dstIndex+1] = (byte)((b2 << 4) | ((b3) >> 2));
      enc[dstIndex+2] = (byte)(b4 | (b3 << 6));

      srcIndex += 4;
      dstIndex += 3;
    }

    // With two '=' only one byte is real, taken from the first two characters of the group.
    if (nData.charAt(nData.length()-2) == '=')
    {
      b1 = decodeTable[nData.charAt(nData.length()-4)];
      b2 = decodeTable[nData.charAt(nData.length()-3)];
      enc[enc.length-1] = (byte)((b1 << 2) | (b2 >> 4));
    } else
    if (nData.charAt(nData.length()-1) == '=')
    {
      // For "TWE=", T=19, W=22 and E=4: the first byte is 19<<2 | 22>>4 = 77, and the second is
      // (22<<4, cut to 96) | 4>>2 = 97.
      b1 = decodeTable[nData.charAt(nData.length()-4)];
      b2 = decodeTable[nData.charAt(nData.length()-3)];
      b3 = decodeTable[nData.charAt(nData.length()-2)];

      enc[enc.length-2] = (byte)((b1 << 2) | (b2 >> 4));
      enc[enc.length-1] = (byte)((b3 >> 2) | (b2 << 4));
    } else
    {
      b1 = decodeTable[nData.charAt(nData.length()-4)];
      b2 = decodeTable[nData.charAt(nData.length()-3)];
      b3 = decodeTable[nData.charAt(nData.length()-2)];
      b4 = decodeTable[nData.charAt(nData.length()-1)];

      enc[enc.length-3] = (byte)((b1 << 2) | (b2 >> 4));
      enc[enc.length-2] = (byte)((b2 << 4) | ((b3) >> 2));
      enc[enc.length-1] = (byte)(b4 | (b3 << 6));
    }
    return enc;
 }
}
