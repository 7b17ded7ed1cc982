package com.quarania.and;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES over the first 8 bytes of key, one 8-byte block at a time; javax.crypto does the
 * work. TripleDesCipher chains three of these.
 */
public class DesCipher extends BlockCipher {

    private final Cipher encryptor, decryptor;

    public DesCipher (byte[] key) {
        super(8, 8);
        try {
            SecretKeySpec spec = new SecretKeySpec(key, 0, 8, "DES");
            encryptor = Cipher.getInstance("DES/ECB/NoPadding");
            encryptor.init(Cipher.ENCRYPT_MODE, spec);
            decryptor = Cipher.getInstance("DES/ECB/NoPadding");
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
