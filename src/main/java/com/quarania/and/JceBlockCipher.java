package com.quarania.and;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A BlockCipher run by javax.crypto in ECB mode without padding, one block at a time; both directions are prepared
 * from the first keyLength bytes of key. AesCipher and DesCipher are its two algorithms.
 */
abstract class JceBlockCipher extends BlockCipher {

    private final Cipher encryptor, decryptor;

    JceBlockCipher (String algorithm, int keyLength, int blockLength, byte[] key) {
        super(keyLength, blockLength);
        try {
            SecretKeySpec spec = new SecretKeySpec(key, 0, keyLength, algorithm);
            encryptor = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            encryptor.init(Cipher.ENCRYPT_MODE, spec);
            decryptor = Cipher.getInstance(algorithm + "/ECB/NoPadding");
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
