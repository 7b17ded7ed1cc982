package com.quarania.and;

/**
 * AES over the first keyBits/8 bytes of key (192 or 256 bits), one 16-byte block at a time;
 * javax.crypto does the work. mode is the direction the caller uses (1 encrypt, 2 decrypt, as in
 * javax.crypto.Cipher); both directions are prepared, since SessionCrypto may hand its decryptor
 * out as the encryptor.
 */
public class AesCipher extends JceBlockCipher {

    public AesCipher (int keyBits, byte[] key, int mode) {
        super("AES", keyBits / 8, 16, key);
    }
}
