package com.quarania.and;

public abstract class BlockCipher {

    protected int blockLength;
    protected int keyLength;

    // Constructor
    public BlockCipher(int keyLength, int blockLength) {
        this.keyLength = keyLength;
        this.blockLength = blockLength;
    }

    public static int countBitsOfByte(byte b) {
        // Masking to 0xFF counts a negative byte as unsigned, so (byte)-1 gives 8.
        long value = b & 0xFFL;

        return countBits(value);
    }

    public static boolean isEven(long l) {
        return (l & 0x1L) == 0;
    }

    public static boolean isOdd(long l) {
        return (l & 0x1L) != 0;
    }

    public static int countBits(long l) {
        int count = 0;
        while (l != 0) {
            if (isOdd(l))
                count += 1;
            // The unsigned shift ends the loop for negative values too; -1L gives 64.
            l >>>= 1;
        }

        return count;
    }

    // Return the block length in bytes.
    public int getBlockLength() {
        return blockLength;
    }

    // Encrypt a block of bytes
    public abstract void encryptBlock(byte[] input, byte[] output);

    // Return the key length in bytes
    public int getKeyLength() {
        return keyLength;
    }

    

    

    

    // Decrypt a block of bytes
     public abstract void decryptBlock(byte[] input, byte[] output);

   
}
