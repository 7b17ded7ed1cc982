package com.quarania.and;

/**
 * Single DES over the first 8 bytes of key, one 8-byte block at a time; javax.crypto does the
 * work. TripleDesCipher chains three of these.
 */
public class DesCipher extends JceBlockCipher {

    public DesCipher (byte[] key) {
        super("DES", 8, 8, key);
    }
}
