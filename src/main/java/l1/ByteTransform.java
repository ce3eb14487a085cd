package l1;

/**
 * Would derive the unwrapping key of SecureCipher's hidden key material. The hidden key is not
 * recovered here: the result is all zeros.
 */
public class ByteTransform {

    public byte[] transform(byte[] seed, int rounds, byte[] salt) {
        return new byte[seed.length];
    }
}
