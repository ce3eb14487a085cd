package app.crypto.report;

import app.crypto.BlockCipher;

public class XorStreamCipher
{

    public BlockCipher cipher;
    public int blockSize;

    public Accumulator tagMac;
    public Accumulator aadMac;
    public Accumulator ciphertextMac;
    public byte[] maskA, maskB, maskC;

    // stuff for CounterMode:
    public CtrKeystream ctr;

    public int length;

    public byte[] counterBlock;
    public int[] counterWords;

    public void computeTag(byte[] aad, int len)
    {

        if (aad == null || len == 0) {
            throw new RuntimeException(Messages.get(""));
        }

        // The last byte of the counter block is set to 0, 1 and 2 respectively
        counterBlock[blockSize - 1] = 0;
        aadMac.reset();
        aadMac.updateAll(counterBlock);
        aadMac.update(aad, len, false);
        aadMac.finish(false);
        aadMac.getTag(maskA, blockSize);

        // maskA has the initial counter
        ByteUtils
                .unpackBlock(maskA, counterWords);
        ctr.loadCounter(counterWords);

        // Start the macs:
        counterBlock[blockSize - 1] = 1;
        ciphertextMac.reset();
        ciphertextMac.update(counterBlock, blockSize, true);

        counterBlock[blockSize - 1] = 2;
        tagMac.reset();
        tagMac.updateAll(counterBlock);

    }

    public void processData(byte[] data, int len, byte[] out)
    {

        if (data == null || out == null) {
            throw new RuntimeException(Messages.get(""));
        }

        ctr.processBytes(data, len, out, null);
        tagMac.update(out, len, false  );

            }

    public void seal(byte[] aad, int aad_len, byte[] data, int data_len, byte[] out, byte[] tag)
    {
        computeTag(aad, aad_len);
        processData(data, data_len, out);
        combineMasks(tag);
    }

    public void init(byte[] key, int mac_size, BlockCipher client_key)
    {
        if (client_key == null) {
            throw new RuntimeException(Messages.get(""));
        }
        if (key == null) {
            throw new RuntimeException(Messages.get(""));
        }
        if (mac_size > client_key.getBlockSize()) {
            throw new RuntimeException(Messages.get("")
                    + client_key.getBlockSize() + Messages.get("") + mac_size);
        }


        this.cipher = client_key;
        blockSize = cipher.getBlockSize();
        length = mac_size;

        cipher.init(key, key.length * 8, (short)1);

        aadMac = new Omac(cipher);
        ciphertextMac = new Omac(cipher);
        tagMac = new Omac(cipher);

        ctr = new CtrKeystream(cipher);

        counterBlock = new byte[blockSize];
        counterWords = new int[blockSize >>> 2];

        maskA = new byte[blockSize];
        maskB = new byte[blockSize];
        maskC = new byte[blockSize];

    }

    public void combineMasks(byte[] out)
    {
        if (out == null ? length > 0 : out.length < length) {
            throw new RuntimeException(Messages.get(""));
        }

        ciphertextMac.finish(true);
        tagMac.finish(false);
        aadMac.getTag(maskA, length);
        ciphertextMac.getTag(maskB, length);
        tagMac.getTag(maskC, length);
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (maskA[i] ^ maskB[i] ^ maskC[i]);
        }

    }
}
