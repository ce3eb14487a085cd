/*
 * Authenticated encryption built on one block cipher: a counter-mode stream encrypts the data, and
 * three MACs cover the nonce, a header stage and the ciphertext, each started on its own tweak
 * block. init keys the cipher and allocates buffers. prepare must run before each message, since
 * it resets all three MACs and seeds the counter from the nonce MAC. encryptChunk or
 * updateCiphertextMac then feeds ciphertext to its MAC, and finish or verify combines the three
 * tags by XOR.
 */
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

    /**
     * Number of tag bytes that finish writes and verify compares; init keeps it at most one cipher
     * block.
     */
    private int tagLength;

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
    private Accumulator nonceMac;
    private Accumulator headerMac;
    private Accumulator ciphertextMac;

    /**
     * Cifra de fluxo CTR
     */
    private CtrStreamCipher ctr;

    /**
     * Dados
     */
    private byte[] nonceTag;
    /**
     * Each tag buffer spans a full block because prepare reads the whole nonce tag to seed the
     * counter, while finish and verify use only tagLength bytes.
     */
    private byte[] headerTag;
    private byte[] ciphertextTag;

    public void finish(byte[] tag) {
        // A null tag passes only when tagLength is 0, and then the loop writes nothing; an array
        // shorter than tagLength is rejected.
        if (tag == null ? tagLength > 0 : tag.length < tagLength) {
            throw new RuntimeException(StringCrypt.decrypt(""));
        }

        headerMac.finish(true);
        ciphertextMac.finish(false);

        nonceMac.getTag(nonceTag, tagLength);
        headerMac.getTag(headerTag, tagLength);
        ciphertextMac.getTag(ciphertextTag, tagLength);

        for (int i = 0; i < tagLength; i++) {
            tag[i] = (byte) (nonceTag[i] ^ headerTag[i] ^ ciphertextTag[i]);

        }
    }

    public void updateCiphertextMac(byte[] in, int inLength) {
        if (inLength == 0 || in == null) {
            throw new RuntimeException(StringCrypt.decrypt(""));
        }
        ciphertextMac.update(in, inLength, false);
    }

    /**
     * Inicializar o motor com o conteudo da chave
     */
    public void init(byte[] key, int macLength, BlockCipher cipher) {

        if (cipher == null) throw new RuntimeException(StringCrypt.decrypt(""));
        if (key == null) throw new RuntimeException(StringCrypt.decrypt(""));

        // The tag is cut from a MAC block, so for AES it can be at most 16 bytes.
        if (macLength > cipher.getBlockSize()) {
            throw new RuntimeException(StringCrypt.decrypt("") + cipher.getBlockSize() + StringCrypt.decrypt("") + macLength);
        }

        this.cipher = cipher;
        this.blockSize = cipher.getBlockSize();
        this.tagLength = macLength;

        /*
         * Inicializar o motor de cifra com o conteudo da chave
         */
        this.cipher.init(key, key.length * 8, (short) 1);

        /**
         * Fluxos
         */
        this.nonceMac = new Omac(cipher);
        this.headerMac = new Omac(cipher);
        this.ciphertextMac = new Omac(cipher);

        this.ctr = new CtrStreamCipher(cipher);

        /**
         * Buffers
         */
        this.block = new byte[blockSize];
        // blockSize >>> 2 words, 4 for a 16-byte block, carry the nonce tag into the counter.
        this.words = new int[blockSize >>> 2];

        this.nonceTag = new byte[blockSize];
        this.headerTag = new byte[blockSize];
        this.ciphertextTag = new byte[blockSize];
    }

    public void encryptChunk(byte[] in, int inLength, byte[] out) {
        if (in == null || out == null) {
            throw new RuntimeException(StringCrypt.decrypt(""));
        }

        ctr.processBytes(in, inLength, out, null);
        ciphertextMac.update(out, inLength, false);
    }

    public void encrypt(byte[] nonce, int nonceLength, byte[] in, int inLength, byte[] out, byte[] macBytes) {
        prepare(nonce, nonceLength);
        encryptChunk(in, inLength, out);
        finish(macBytes);
    }

    public boolean verify(byte[] tag) {
        if (tag == null ? tagLength > 0 : tag.length < tagLength) {
            throw new RuntimeException(StringCrypt.decrypt(""));
        }

        headerMac.finish(true);
        ciphertextMac.finish(false);

        nonceMac.getTag(nonceTag, tagLength);
        headerMac.getTag(headerTag, tagLength);
        ciphertextMac.getTag(ciphertextTag, tagLength);

        // Differences are ORed across every tag byte, so the loop runs all tagLength steps
        // wherever the first mismatch falls.
        int diff = 0;
        for (int i = 0; i < tagLength; i++) {
            diff |= tag[i] ^ (nonceTag[i] ^ headerTag[i] ^ ciphertextTag[i]);
        }

        return diff == 0;
    }

    public boolean decrypt(byte[] nonce, int nonceLength, byte[] in, int inLength, byte[] tag, byte[] out) {
        prepare(nonce, nonceLength);
        updateCiphertextMac(in, inLength);
        boolean ok;
        // The ciphertext is checked before decryption, so out stays untouched when the tag fails.
        if (ok = verify(tag)) {
            decryptChunk(in, inLength, out);
        }
        return ok;
    }

    public void decryptChunk(byte[] in, int inLength, byte[] out) {
        if (inLength == 0 || in == null || out == null) {
            throw new RuntimeException(StringCrypt.decrypt(""));
        }

        // Counter mode is its own inverse; unlike encryptChunk this feeds no MAC, because decrypt
        // has already done so.
        ctr.processBytes(in, inLength, out, null);
    }

    public void prepare(byte[] nonce, int nonceLength) {
        if (nonce == null || nonceLength == 0) {
            throw new RuntimeException(StringCrypt.decrypt(""));
        }

        // Only the last byte of block is ever set, so the rest stays zero from allocation: tweak 0
        // here, then 1 and 2 below.
        block[blockSize - 1] = 0x00;

        nonceMac.reset();
        nonceMac.updateAll(block);
        nonceMac.update(nonce, nonceLength, false);
        nonceMac.finish(false);

        // The full block of the nonce tag, not just tagLength bytes, becomes the starting counter.
        nonceMac.getTag(nonceTag, blockSize);

        ByteUtils.readWords(nonceTag, words);
        ctr.setCounter(words);

        block[blockSize - 1] = 0x01;

        headerMac.reset();
        headerMac.update(block, blockSize, true);

        block[blockSize - 1] = 0x02;

        ciphertextMac.reset();
        ciphertextMac.updateAll(block);
    }

}
