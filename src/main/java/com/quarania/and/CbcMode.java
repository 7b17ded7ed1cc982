/*
 * Adds cipher-block chaining on top of any BlockCipher: each plaintext block is XORed with the
 * previous ciphertext block before encryption, and the same XOR is undone after decryption. The
 * chaining value lives in previousBlock, which both directions share. So the IV must be set with
 * generateIv or setPreviousBlock before the first block, and blocks must be passed in stream
 * order.
 */
package com.quarania.and;

public class CbcMode extends BlockCipher {

    private BlockCipher cipher;
    private byte[] previousBlock, scratchBlock;

    // Constructor
    public CbcMode(BlockCipher cipher) {
        super(cipher.getKeyLength(), cipher.getBlockLength());
        this.cipher = cipher;
        this.previousBlock = new byte[getBlockLength()];
        this.scratchBlock = new byte[getBlockLength()];
    }

    public static void fillRandom(byte blk[], int blkLength) {
        for (int i = 0; i < blkLength; ++i) {
            // The cast keeps only the low eight bits of each random int.
            blk[i] = (byte) DhExchange.random.nextInt();
        }
    }
    
    public static void copyBlock(byte[] dest, byte[] src, int len) {
        for (int i = 0; i < len; i++) {
            dest[i] = src[i];
        }
    }
    
  // XOR the first len bytes of two byte arrays and place them in dest.
  public static void xorBlock(byte[] src1, byte[] src2, byte[] dest, int len) {
    for (int i = 0; i < len; i++) {
      dest[i] = (byte)(src1[i] ^ src2[i]);
    }
  }

    // Set the previous chaining block
    public void setPreviousBlock(byte[] block) {
        // Copies block.length bytes, so a block longer than the chaining buffer throws.
        copyBlock(previousBlock, block, block.length);
    }

    // Encrypt a block of bytes
    @Override
    public void encryptBlock( byte[] input, byte[] output ) {
        xorBlock(input, previousBlock, scratchBlock, blockLength);
        cipher.encryptBlock(scratchBlock, output);
        // The ciphertext just produced becomes the chaining value for the next block.
        copyBlock(previousBlock, output, blockLength);
    }

    

    

    

    // Decrypt a block of bytes
     @Override
     public void decryptBlock(byte[] input, byte[] output) {
        cipher.decryptBlock(input, scratchBlock);
        xorBlock(scratchBlock, previousBlock, output, blockLength);
        // The incoming ciphertext is saved, not the plaintext, because the next block was chained
        // to it.
        copyBlock(previousBlock, input, blockLength);
    }

   
    
    // Create a random initialization vector
    public byte[] generateIv() {
        byte[] ret = new byte[blockLength];
        fillRandom(ret, blockLength);
        setPreviousBlock(ret);
        return ret;
    }

}
