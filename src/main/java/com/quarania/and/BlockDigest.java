package com.quarania.and;

//=============================================================================
// Base class for block-oriented message digests.
//=============================================================================
public abstract class BlockDigest {

    // Instance Variables
    protected String algorithm;
    /**
     * byteCount counts all bytes fed; buffer holds the unfinished block.
     */
    protected int digestLength;
    protected int blockLength;
    protected byte[] buffer;
    protected long byteCount;
    
   

    // Constructor
    protected BlockDigest(String algorithm, int digestLength, int blockLength) {
        this.algorithm = algorithm;
        this.digestLength = digestLength;
        this.blockLength = blockLength;
        // initState runs inside this constructor, before subclass field initializers, so it must
        // not depend on them.
        this.buffer = new byte[blockLength];
        initState();
    }

    // Update the digest with the specified bytes
    public void update(byte input[], int offset, int length) {
        // First completes the buffered block, then processes whole blocks straight from input,
        // then buffers the rest. Example: block 64, 10 buffered, 150 new bytes: 54 fill the
        // buffer, 64 go direct, 32 are buffered.
        int count = (int) (byteCount % blockLength);
        byteCount += length;
        int inputOffset = 0;
        
        int partLen = blockLength - count;
        if (length >= partLen) {
            System.arraycopy(input, offset, buffer, count, partLen);
            processBlock(buffer, 0);
            inputOffset = partLen;
            while (inputOffset + blockLength - 1 < length) {
                processBlock(input, offset + inputOffset);
                inputOffset += blockLength;
            }
            count = 0;
        }
        if (inputOffset < length)
            System.arraycopy(input, offset + inputOffset, buffer, count,
                             length - inputOffset);
    }
 

    // Process the bytes of the specified block
    protected abstract void processBlock(byte input[], int inputOffset);

    // Update the digest with the specified byte
    public void update(byte input) {
        int count = (int) (byteCount % blockLength);
        byteCount += 1;
        // The block is processed as soon as its last slot is filled.
        buffer[count] = input;

        if (count == blockLength - 1)
            processBlock(buffer, 0);
    }

    

    

    // Pad the message out to the proper length.
    protected abstract byte[] padMessage();

    // Get the message digest
    protected abstract byte[] getDigest();

    // Complete the digest and clear out the data structures
    public byte[] digest() {
        // Padding is built before its bytes are added to byteCount.
        byte[] lastBlock = padMessage();
        update(lastBlock, 0, lastBlock.length);
        byte[] result = getDigest();

        // The object is left ready for a new message.
        reset();
        return result;
    }

    // Return a copy of this digest and its current state
    @Override
    public abstract Object clone();

    // Reset the digest for a new message
    public void reset() {
        byteCount = 0;
        for (int i = 0; i < blockLength; i++)
            buffer[i] = 0;
        initState();
    }

    // Initialize the state of the digest object
    protected abstract void initState();

    

    

}
