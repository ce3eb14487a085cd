/*
 * Authenticated encryption from one block cipher and three accumulators. Each accumulator first
 * takes a zero block whose last byte is 0, 1 or 2; the first then takes the nonce and its tag
 * becomes the starting counter, the third takes the ciphertext that processData produces, and
 * combineMasks XORs the three tags into the final tag. init must run before anything else since it
 * creates every accumulator, the keystream and the buffers; seal runs prepare, processData and
 * combineMasks in that order.
 */
package app.crypto.report;

import app.crypto.BlockCipher;

public class XorStreamCipher
{

    public BlockCipher cipher;
    public int blockSize;

    public Accumulator ciphertextMac;
    public Accumulator nonceMac;
    public Accumulator headerMac;
    public byte[] maskA, maskB, maskC;

    // stuff for CounterMode:
    public CtrKeystream ctr;

    public int tagLength;

    /**
     * All zero except the last byte, which selects the accumulator.
     */
    public byte[] counterBlock;
    public int[] counterWords;

    public void prepare(byte[] nonce, int len)
    {

        if (nonce == null || len == 0) {
            throw new RuntimeException(Messages.get(""));
        }

        // The last byte of the counter block is set to 0, 1 and 2 respectively
        counterBlock[blockSize - 1] = 0;
        nonceMac.reset();
        nonceMac.updateAll(counterBlock);
        nonceMac.update(nonce, len, false);
        nonceMac.finish(false);
        nonceMac.getTag(maskA, blockSize);

        // maskA has the initial counter
        ByteUtils
                .unpackBlock(maskA, counterWords);
        // The nonce tag becomes the first counter, so the keystream depends on the nonce.
        ctr.loadCounter(counterWords);

        // Start the macs:
        counterBlock[blockSize - 1] = 1;
        headerMac.reset();
        headerMac.update(counterBlock, blockSize, true);

        counterBlock[blockSize - 1] = 2;
        ciphertextMac.reset();
        ciphertextMac.updateAll(counterBlock);

    }

    public void processData(byte[] data, int len, byte[] out)
    {

        if (data == null || out == null) {
            throw new RuntimeException(Messages.get(""));
        }

        // No accumulator is passed here; the ciphertext is fed separately just below, and repeated
        // calls continue the same keystream.
        ctr.processBytes(data, len, out, null);
        ciphertextMac.update(out, len, false  );

            }

    public void seal(byte[] nonce, int nonceLength, byte[] data, int dataLength, byte[] out, byte[] tag)
    {
        prepare(nonce, nonceLength);
        processData(data, dataLength, out);
        combineMasks(tag);
    }

    public void init(byte[] key, int tagLength, BlockCipher blockCipher)
    {
        if (blockCipher == null) {
            throw new RuntimeException(Messages.get(""));
        }
        if (key == null) {
            throw new RuntimeException(Messages.get(""));
        }
        if (tagLength > blockCipher.getBlockSize()) {
            throw new RuntimeException(Messages.get("")
                    + blockCipher.getBlockSize() + Messages.get("") + tagLength);
        }


        this.cipher = blockCipher;
        blockSize = cipher.getBlockSize();
        this.tagLength = tagLength;

        // Key size is passed in bits, e.g. a 16-byte key gives 128.
        cipher.init(key, key.length * 8, (short)1);

        nonceMac = new Omac(cipher);
        headerMac = new Omac(cipher);
        ciphertextMac = new Omac(cipher);

        ctr = new CtrKeystream(cipher);

        counterBlock = new byte[blockSize];
        counterWords = new int[blockSize >>> 2];

        maskA = new byte[blockSize];
        maskB = new byte[blockSize];
        maskC = new byte[blockSize];

    }

    public void combineMasks(byte[] out)
    {
        // A null out passes only when tagLength is zero or less; otherwise out needs at least
        // tagLength bytes.
        if (out == null ? tagLength > 0 : out.length < tagLength) {
            throw new RuntimeException(Messages.get(""));
        }

        headerMac.finish(true);
        ciphertextMac.finish(false);
        nonceMac.getTag(maskA, tagLength);
        headerMac.getTag(maskB, tagLength);
        ciphertextMac.getTag(maskC, tagLength);
        for (int i = 0; i < tagLength; i++) {
            out[i] = (byte) (maskA[i] ^ maskB[i] ^ maskC[i]);
        }

    }
}
