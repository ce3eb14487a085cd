/*
 * Authenticated encryption in EAX form over one shared block cipher. Three OMACs cover the nonce,
 * the associated data and the ciphertext, each started from a block whose last byte is 0, 1 or 2.
 * A counter-mode keystream starts from the nonce's MAC. The tag is the byte-wise XOR of the three
 * MAC outputs, cut to the tag size. Calls must go init, setNonce, then updateAad and encrypt or
 * decrypt, then computeTag or verifyTag; the OMACs throw when used out of that order.
 */
package crypto.ed25519;

import java.util.Arrays;

public final class EaxCipher extends AeadBase {
    private BlockCipher cipher;
    private int blockSize;
    private int tagSize;
    private Omac nonceMac;
    private Omac headerMac;
    private Omac ciphertextMac;
    private CtrKeyStream ctr;
    private byte[] nonceBlock;
    private int[] intBuffer;
    private byte[] nonceTag;
    private byte[] headerTag;
    private byte[] ciphertextTag;

    public EaxCipher() {
        this.cipher = null;
        this.blockSize = 0;
        this.tagSize = 0;
        this.nonceMac = null;
        this.headerMac = null;
        this.ciphertextMac = null;
        this.ctr = null;
        this.nonceBlock = null;
        this.intBuffer = null;
        this.nonceTag = null;
        this.headerTag = null;
        this.ciphertextTag = null;
    }

    public boolean verifyTag(byte[] tag) {
        // A null tag passes only when the tag size is 0; a tag shorter than the tag size throws
        // rather than returning false.
        if(tag==null?this.tagSize>0:tag.length<this.tagSize) {
            throw new RuntimeException("invalid tag");
        }
        // Finishing puts the header and ciphertext MACs in their finished state, so a second tag
        // call on the same nonce throws until setNonce resets them.
        this.headerMac.finishBlock(true);
        this.ciphertextMac.finishBlock(false);
        this.nonceMac.getOutput(this.nonceTag, this.tagSize);
        this.headerMac.getOutput(this.headerTag, this.tagSize);
        this.ciphertextMac.getOutput(this.ciphertextTag, this.tagSize);
        int diff = 0;
        // Differences are ORed over every tag byte instead of stopping at the first mismatch, so
        // the result is true only if all bytes match.
        for(int i=0; i<this.tagSize; ++i) {
            diff |= (tag[i]^(byte)(this.nonceTag[i]^this.headerTag[i]^this.ciphertextTag[i])) & 0xff;
        }
        return diff==0;
    }

    public void decrypt(byte[] in, int inLen, byte[] out) {
        if(inLen>0 && (in==null||out==null)) {
            throw new RuntimeException("invalid buffer(s)");
        }
        // the ciphertext is authenticated before it is turned into plaintext
        this.ciphertextMac.updateBlocks(in, inLen, false);
        this.ctr.processBytes(in, inLen, out, null);
    }

    public void encrypt(byte[] in, int inLen, byte[] out) {
        if(inLen>0 && (in==null||out==null)) {
            throw new RuntimeException("invalid buffer(s)");
        }
        // The ciphertext just written to out, not the plaintext, is what the ciphertext MAC
        // absorbs.
        this.ctr.processBytes(in, inLen, out, null);
        this.ciphertextMac.updateBlocks(out, inLen, false);
    }

    public void computeTag(byte[] tag) {
        if(tag==null?this.tagSize>0 :tag.length<this.tagSize) {
            throw new RuntimeException("invalid tag");
        }
        this.headerMac.finishBlock(true);
        this.ciphertextMac.finishBlock(false);
        this.nonceMac.getOutput(this.nonceTag, this.tagSize);
        this.headerMac.getOutput(this.headerTag, this.tagSize);
        this.ciphertextMac.getOutput(this.ciphertextTag, this.tagSize);
        for(int i=0; i<this.tagSize; ++i) {
            tag[i] = (byte)(this.nonceTag[i]^this.headerTag[i]^this.ciphertextTag[i]);
        }
    }

    public void init(byte[] key, int tagSizeBytes, BlockCipher cipher) {
        if(cipher==null) {
            throw new RuntimeException("invalid cipher");
        }
        if(key==null) {
            throw new RuntimeException("invalid key");
        }
        // A tag can be at most one block long, 16 bytes for AES, since each MAC yields one block.
        if(tagSizeBytes>cipher.blockSizeBytes()) {
            throw new RuntimeException("invalid tag size");
        }
        this.cipher = cipher;
        this.blockSize = this.cipher.blockSizeBytes();
        this.tagSize = tagSizeBytes;
        // The cipher is keyed for encryption only, because counter mode and OMAC run just the
        // forward direction; a 16-byte key gives 128 bits.
        this.cipher.init(key, key.length * 8, 1);
        this.nonceMac = new Omac(this.cipher);
        this.headerMac = new Omac(this.cipher);
        this.ciphertextMac = new Omac(this.cipher);
        this.ctr = new CtrKeyStream(this.cipher);
        this.nonceBlock = new byte[this.blockSize];
        Arrays.fill(this.nonceBlock, (byte)0);
        this.intBuffer = new int[this.blockSize>>2];
        Arrays.fill(this.intBuffer, 0);
        this.nonceTag = new byte[this.blockSize];
        this.headerTag = new byte[this.blockSize];
        this.ciphertextTag = new byte[this.blockSize];
    }

    public void updateAad(byte[] aad, int aadLen) {
        if(aadLen>0 && aad==null) {
            throw new RuntimeException("invalid ciphertext");
        }
        this.headerMac.updateBlocks(aad, aadLen, false);
    }

    @Override
    public final void finalize() {
        this.nonceBlock[this.blockSize-1] = 0;
        Arrays.fill(this.intBuffer, 0);
        Arrays.fill(this.nonceTag, (byte)0);
        Arrays.fill(this.headerTag, (byte)0);
        Arrays.fill(this.ciphertextTag, (byte)0);
        this.nonceMac.finalize();
        this.headerMac.finalize();
        this.ciphertextMac.finalize();
        this.ctr.finalize();
    }

    public void setNonce(byte[] nonce, int nonceLenBytes) {
        if(nonce==null && nonceLenBytes>0) {
            throw new RuntimeException("invalid nonce");
        }
        // The nonce MAC starts from an all-zero block whose last byte is 0, then takes the nonce;
        // its full-block output becomes the counter's starting value.
        this.nonceBlock[this.blockSize-1] = 0;
        this.nonceMac.reset();
        this.nonceMac.updateBlocks(this.nonceBlock, this.blockSize, false);
        this.nonceMac.updateBlocks(nonce, nonceLenBytes, false);
        this.nonceMac.finishBlock(false);
        this.nonceMac.getOutput(this.nonceTag, this.blockSize);
        this.cipher.bytesToWords(this.nonceTag, this.intBuffer);
        this.ctr.setCounter(this.intBuffer);
        // Bytes 1 and 2 in the last position start the header and ciphertext MACs, keeping the
        // three MACs distinct under the same key.
        this.nonceBlock[this.blockSize-1] = 1;
        this.headerMac.reset();
        this.headerMac.updateBlocks(this.nonceBlock, this.blockSize, true);
        this.nonceBlock[this.blockSize-1] = 2;
        this.ciphertextMac.reset();
        this.ciphertextMac.updateBlocks(this.nonceBlock, this.blockSize, false);
    }
}
