/*
 * Builds an encrypt-decrypt-encrypt block cipher from three DesCipher instances, each keyed by 8
 * bytes of the given key. Decryption applies the inverse steps in reverse order. Both directions
 * pass intermediate blocks through the instance's two shared scratch buffers.
 */
package com.quarania.and;

// this is a 3DES encrypt-decrypt-encrypt cipher

public class TripleDesCipher extends BlockCipher {
private byte key1 [] = new byte[8];
private byte key2 [] = new byte[8];
private byte key3 [] = new byte[8];
private DesCipher cipher1, cipher2, cipher3;
byte buffer1 []  = new byte[8];
byte buffer2 []  = new byte[8];
/**
 * set the key
 */
public TripleDesCipher(byte [] key) {
	super(24, 8);
	setKeys(key);
}


public void setKeys(byte [] key) {
	System.arraycopy(key, 0, key1, 0, 8);
	System.arraycopy(key, 8, key2, 0, 8);
	// For a 24-byte key this copies bytes 16-23; keys shorter than 16 bytes make arraycopy throw.
	System.arraycopy(key, Math.max(key.length-8, 7), key3, 0, 8);
	cipher1 = new DesCipher(key1);
	cipher2 = new DesCipher(key2);
	cipher3 = new DesCipher(key3);

}


@Override
public void encryptBlock(byte [] data, byte [] output) {
	cipher1.encryptBlock(data, buffer1);
	cipher2.decryptBlock(buffer1, buffer2);
	cipher3.encryptBlock(buffer2, output);
}


@Override
public void decryptBlock(byte [] data, byte [] output) {
	cipher3.decryptBlock(data, buffer1);
	cipher2.encryptBlock(buffer1, buffer2);
	cipher1.decryptBlock(buffer2, output);
}
}
