/*
 * Turns a string into text and back with AesCipher, mode 1 to encrypt and 2 to decrypt. Each block
 * is handled on its own, with zero padding. TextCodec converts between bytes and text. The key is
 * static and derived once from a fixed salt, text and keyName. Any exception makes the result
 * null.
 */
package com.quarania.and;

/**
 * This class provides encryption/decryption for strings using AES with
 * the key formed from some text and key name.
 */

public class StringCipher {

/**
 * Built by the first encrypt or decrypt call; later calls reuse it and ignore their text and
 * keyName.
 */
static byte [] key;

public static String encrypt(String value, String text, String keyName) {
	String out = null;
	byte [] data = null;
		try {
			if(value != null) {
				data = value.getBytes("UTF8");
			}
			else {
				// A null value becomes empty data, which still produces one all-zero block.
				data = new byte[0];
			}
			if(key == null) {
				initKey(text, keyName);
			}
			// mode 1 encrypts
			AesCipher cipher = new AesCipher(192, key, 1);
			int bl = cipher.blockLength;
			byte [] in = new byte[bl];
			byte [] out_1 = new byte[bl];
			// Rounds up to whole blocks; with bl = 16, 20 bytes give (1+19/16)*16 = 32, and 0
			// bytes give 16.
			byte [] buffer = new byte[(1+(data.length-1)/bl) * bl];
		    for(int i=0; i <= buffer.length - bl; i+=bl) {
		    	for(int j=0; j<bl; j++) {
		    		in[j] = (i+j < data.length)? data[i+j]: 0;
		    	}
		    	cipher.encryptBlock(in, out_1);
		    	for(int j=0; j<bl; j++) {
		    		buffer[i+j] = out_1[j];
		    	}
		    }
			out = TextCodec.encode(buffer);
		}
		catch(Exception e) { }
    	return out;
	}

public static void initKey(String text, String keyName) {
	key = new byte[192];
	byte [] k1 = "KEY_SALT_PLACEHOLDER".getBytes();
	byte [] k2 = text.getBytes();
	byte [] k3 = keyName.getBytes();
	for(int i=0; i < 192; i++) {
		// The three arrays are cycled by index modulo their lengths; an empty text or keyName
		// throws ArithmeticException.
		key[i] = (byte) (k1[i%k1.length] ^ k2[i%k2.length] ^ k3 [i%k3.length]);
	}
}


public static String decrypt(String value, String text, String keyName) {
	String out = null;
	byte [] data = null;
		try {
			if(value!= null) {
				data = TextCodec.decode(value);
			}
			else {
				data = new byte[0];
			}
			if(key == null) {
				initKey(text, keyName);
			}
			// mode 2 decrypts
			AesCipher cipher = new AesCipher(192, key, 2);
			int bl = cipher.blockLength;
			byte [] in = new byte[bl];
			byte [] out_1 = new byte[bl];
			byte [] buffer = new byte[(1+(data.length-1)/bl) * bl];
		    for(int i=0; i <= buffer.length - bl; i+=bl) {
		    	for(int j=0; j<bl; j++) {
		    		in[j] = (i+j < data.length)? data[i+j]: 0;
		    	}
		    	cipher.decryptBlock(in, out_1);
		    	for(int j=0; j<bl; j++) {
		    		buffer[i+j] = out_1[j];
		    	}
		    }
		    // remove trailing zeros
		    int i = buffer.length - 1;
		    while(i >= 0 && buffer[i]==0) --i;
			// Trailing zero bytes are dropped first, which removes the padding but also any zero
			// bytes that ended the original value.
			out = new String(buffer, 0, i+1, "UTF8");
		}
		catch(Exception e) { }
		return out;
	}

}
