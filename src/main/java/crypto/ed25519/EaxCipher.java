package crypto.ed25519;

import java.util.Arrays;

public final class EaxCipher extends AeadBase {
    private BlockCipher cipher;
    private int blockSize;
    private int tagSize;
    private Omac aadMac;
    private Omac maskMac;
    private Omac ciphertextMac;
    private CtrKeyStream ctr;
    private byte[] nonceBlock;
    private int[] intBuffer;
    private byte[] aadTag;
    private byte[] maskTag;
    private byte[] ciphertextTag;

    public EaxCipher() {
        this.cipher = null;
        this.blockSize = 0;
        this.tagSize = 0;
        this.aadMac = null;
        this.maskMac = null;
        this.ciphertextMac = null;
        this.ctr = null;
        this.nonceBlock = null;
        this.intBuffer = null;
        this.aadTag = null;
        this.maskTag = null;
        this.ciphertextTag = null;
    }

    public boolean verifyTag(byte[] tag) {
        if(tag==null?this.tagSize>0:tag.length<this.tagSize) {
            throw new RuntimeException("invalid tag");
        }
        this.maskMac.finishBlock(true);
        this.ciphertextMac.finishBlock(false);
        this.aadMac.getOutput(this.aadTag, this.tagSize);
        this.maskMac.getOutput(this.maskTag, this.tagSize);
        this.ciphertextMac.getOutput(this.ciphertextTag, this.tagSize);
        int diff = 0;
        for(int i=0; i<this.tagSize; ++i) {
            diff |= (tag[i]^(byte)(this.aadTag[i]^this.maskTag[i]^this.ciphertextTag[i])) & 0xff;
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
        this.ctr.processBytes(in, inLen, out, null);
        this.ciphertextMac.updateBlocks(out, inLen, false);
    }

    public void computeTag(byte[] tag) {
        if(tag==null?this.tagSize>0 :tag.length<this.tagSize) {
            throw new RuntimeException("invalid tag");
        }
        this.maskMac.finishBlock(true);
        this.ciphertextMac.finishBlock(false);
        this.aadMac.getOutput(this.aadTag, this.tagSize);
        this.maskMac.getOutput(this.maskTag, this.tagSize);
        this.ciphertextMac.getOutput(this.ciphertextTag, this.tagSize);
        for(int i=0; i<this.tagSize; ++i) {
            tag[i] = (byte)(this.aadTag[i]^this.maskTag[i]^this.ciphertextTag[i]);
        }
    }

    public void init(byte[] key, int tagSizeBytes, BlockCipher cipher) {
        if(cipher==null) {
            throw new RuntimeException("invalid cipher");
        }
        if(key==null) {
            throw new RuntimeException("invalid key");
        }
        if(tagSizeBytes>cipher.blockSizeBytes()) {
            throw new RuntimeException("invalid tag size");
        }
        this.cipher = cipher;
        this.blockSize = this.cipher.blockSizeBytes();
        this.tagSize = tagSizeBytes;
        this.cipher.init(key, key.length * 8, 1);
        this.aadMac = new Omac(this.cipher);
        this.maskMac = new Omac(this.cipher);
        this.ciphertextMac = new Omac(this.cipher);
        this.ctr = new CtrKeyStream(this.cipher);
        this.nonceBlock = new byte[this.blockSize];
        Arrays.fill(this.nonceBlock, (byte)0);
        this.intBuffer = new int[this.blockSize>>2];
        Arrays.fill(this.intBuffer, 0);
        this.aadTag = new byte[this.blockSize];
        this.maskTag = new byte[this.blockSize];
        this.ciphertextTag = new byte[this.blockSize];
    }

    public void updateAad(byte[] aad, int aadLen) {
        if(aadLen>0 && aad==null) {
            throw new RuntimeException("invalid ciphertext");
        }
        this.maskMac.updateBlocks(aad, aadLen, false);
    }

    @Override
    public final void finalize() {
        this.nonceBlock[this.blockSize-1] = 0;
        Arrays.fill(this.intBuffer, 0);
        Arrays.fill(this.aadTag, (byte)0);
        Arrays.fill(this.maskTag, (byte)0);
        Arrays.fill(this.ciphertextTag, (byte)0);
        this.aadMac.finalize();
        this.maskMac.finalize();
        this.ciphertextMac.finalize();
        this.ctr.finalize();
    }

    public void setNonce(byte[] nonce, int nonceLenBytes) {
        if(nonce==null && nonceLenBytes>0) {
            throw new RuntimeException("invalid nonce");
        }
        this.nonceBlock[this.blockSize-1] = 0;
        this.aadMac.reset();
        this.aadMac.updateBlocks(this.nonceBlock, this.blockSize, false);
        this.aadMac.updateBlocks(nonce, nonceLenBytes, false);
        this.aadMac.finishBlock(false);
        this.aadMac.getOutput(this.aadTag, this.blockSize);
        this.cipher.bytesToWords(this.aadTag, this.intBuffer);
        this.ctr.setCounter(this.intBuffer);
        this.nonceBlock[this.blockSize-1] = 1;
        this.maskMac.reset();
        this.maskMac.updateBlocks(this.nonceBlock, this.blockSize, true);
        this.nonceBlock[this.blockSize-1] = 2;
        this.ciphertextMac.reset();
        this.ciphertextMac.updateBlocks(this.nonceBlock, this.blockSize, false);
    }
}
