package com.quarania.and;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES over the first keyBits/8 bytes of key (192 or 256 bits), one 16-byte block at a time;
 * javax.crypto does the work. mode is the direction the caller uses (1 encrypt, 2 decrypt, as in
 * javax.crypto.Cipher); both directions are prepared, since SessionCrypto may hand its decryptor
 * out as the encryptor.
 */
public class AesCipher extends BlockCipher {

    private final Cipher encryptor, decryptor;

    public AesCipher (int keyBits, byte[] key, int mode) {
        super(keyBits / 8, 16);
        try {
            SecretKeySpec spec = new SecretKeySpec(key, 0, keyLength, "AES");
            encryptor = Cipher.getInstance("AES/ECB/NoPadding");
            encryptor.init(Cipher.ENCRYPT_MODE, spec);
            decryptor = Cipher.getInstance("AES/ECB/NoPadding");
            decryptor.init(Cipher.DECRYPT_MODE, spec);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void encryptBlock (byte[] input, byte[] output) {
        run(encryptor, input, output);
    }

    @Override
    public void decryptBlock (byte[] input, byte[] output) {
        run(decryptor, input, output);
    }

    private void run (Cipher cipher, byte[] input, byte[] output) {
        try {
            cipher.doFinal(input, 0, blockLength, output, 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
