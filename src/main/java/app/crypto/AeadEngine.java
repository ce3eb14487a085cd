package app.crypto;

import app.crypto.report.Accumulator;
import app.crypto.report.Omac;

public class AeadEngine {

    /**
     * Motor de cifra por bloco
     */
    private BlockCipher cipher;

    /**
     * Tamanho do bloco do motor de cifra
     */
    private int blockSize;

    private int messageLength;

    /**
     * Buffer de bloco
     */
    private byte[] block;

    /**
     * Buffer de blocos 32 bits
     */
    private int[] words;

    /**
     * Etapa
     */
    private Accumulator streamA;
    private Accumulator streamB;
    private Accumulator streamC;

    /**
     * Cifra de fluxo CTR
     */
    private CtrStreamCipher macCipher;

    /**
     * Dados
     */
    private byte[] partA;
    private byte[] partB;
    private byte[] partC;

    public void finish(byte[] tag) {
        if (tag == null ? messageLength > 0 : tag.length < messageLength) {
            throw new RuntimeException(StringCrypt.decrypt(""));
        }

        streamB.finish(true);
        streamC.finish(false);

        streamA.getTag(partA, messageLength);
        streamB.getTag(partB, messageLength);
        streamC.getTag(partC, messageLength);

        for (int i = 0; i < messageLength; i++) {
            tag[i] = (byte) (partA[i] ^ partB[i] ^ partC[i]);

        }
    }

    public void updateAad(byte[] in, int inLength) {
        if (inLength == 0 || in == null) {
            throw new RuntimeException(StringCrypt.decrypt(""));
        }
        streamC.update(in, inLength, false);
    }

    /**
     * Inicializar o motor com o conteudo da chave
     */
    public void init(byte[] key, int macLength, BlockCipher cipher) {

        if (cipher == null) throw new RuntimeException(StringCrypt.decrypt(""));
        if (key == null) throw new RuntimeException(StringCrypt.decrypt(""));

        if (macLength > cipher.getBlockSize()) {
            throw new RuntimeException(StringCrypt.decrypt("") + cipher.getBlockSize() + StringCrypt.decrypt("") + macLength);
        }

        this.cipher = cipher;
        this.blockSize = cipher.getBlockSize();
        this.messageLength = macLength;

        /*
         * Inicializar o motor de cifra com o conteudo da chave
         */
        this.cipher.init(key, key.length * 8, (short) 1);

        /**
         * Fluxos
         */
        this.streamA = new Omac(cipher);
        this.streamB = new Omac(cipher);
        this.streamC = new Omac(cipher);

        this.macCipher = new CtrStreamCipher(cipher);

        /**
         * Buffers
         */
        this.block = new byte[blockSize];
        this.words = new int[blockSize >>> 2];

        this.partA = new byte[blockSize];
        this.partB = new byte[blockSize];
        this.partC = new byte[blockSize];
    }

    public void encryptChunk(byte[] in, int inLength, byte[] out) {
        if (in == null || out == null) {
            throw new RuntimeException(StringCrypt.decrypt(""));
        }

        macCipher.processBytes(in, inLength, out, null);
        streamC.update(out, inLength, false);
    }

    public void encrypt(byte[] nonce, int nonceLength, byte[] in, int inLength, byte[] out, byte[] macBytes) {
        prepare(nonce, nonceLength);
        encryptChunk(in, inLength, out);
        finish(macBytes);
    }

    public boolean verify(byte[] tag) {
        if (tag == null ? messageLength > 0 : tag.length < messageLength) {
            throw new RuntimeException(StringCrypt.decrypt(""));
        }

        streamB.finish(true);
        streamC.finish(false);

        streamA.getTag(partA, messageLength);
        streamB.getTag(partB, messageLength);
        streamC.getTag(partC, messageLength);

        int diff = 0;
        for (int i = 0; i < messageLength; i++) {
            diff |= tag[i] ^ (partA[i] ^ partB[i] ^ partC[i]);
        }

        return diff == 0;
    }

    public boolean decrypt(byte[] nonce, int nonceLength, byte[] in, int inLength, byte[] tag, byte[] out) {
        prepare(nonce, nonceLength);
        updateAad(in, inLength);
        boolean ok;
        if (ok = verify(tag)) {
            encryptRemainder(in, inLength, out);
        }
        return ok;
    }

    public void encryptRemainder(byte[] in, int inLength, byte[] out) {
        if (inLength == 0 || in == null || out == null) {
            throw new RuntimeException(StringCrypt.decrypt(""));
        }

        macCipher.processBytes(in, inLength, out, null);
    }

    public void prepare(byte[] nonce, int nonceLength) {
        if (nonce == null || nonceLength == 0) {
            throw new RuntimeException(StringCrypt.decrypt(""));
        }

        block[blockSize - 1] = 0x00;

        streamA.reset();
        streamA.updateAll(block);
        streamA.update(nonce, nonceLength, false);
        streamA.finish(false);

        streamA.getTag(partA, blockSize);

        ByteUtils.readWords(partA, words);
        macCipher.setCounter(words);

        block[blockSize - 1] = 0x01;

        streamB.reset();
        streamB.update(block, blockSize, true);

        block[blockSize - 1] = 0x02;

        streamC.reset();
        streamC.updateAll(block);
    }

}
