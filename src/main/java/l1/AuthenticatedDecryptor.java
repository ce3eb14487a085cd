package l1;

/**
 * Would unwrap SecureCipher's hidden key. The hidden key is not recovered here: verification
 * always fails and nothing is written, so SecureCipher's default key is null.
 */
public class AuthenticatedDecryptor {

    public boolean decryptAndVerify(byte[] key, byte[] input, int inputLength, byte[] iv, int ivLength, byte[] tag, byte[] out) {
        return false;
    }
}
