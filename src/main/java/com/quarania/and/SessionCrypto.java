package com.quarania.and;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Holds encryption/decryption details for a protocol session.
 */

public class SessionCrypto {


public String sessionId;
public DhExchange dh;
byte [] key;
public String cipherName;

BlockCipher encryptor;
BlockCipher decryptor;

public SessionCrypto() {
	sessionId = null;
	dh = new DhExchange();
	key = null;
	cipherName = null;
}


private BlockCipher createDecryptor() {
	BlockCipher c = null;
	if(key != null) {
		try {
			c = ("AES".equals(cipherName))?
				new AesCipher(192, key, 2):
					("AES256".equals(cipherName))?
						new AesCipher(256, key, 2):
							("DES3".equals(cipherName))? new TripleDesCipher(key):
							new DesCipher(key);
		}
		catch(Exception e) {
		}
	}
	return c;
}


private BlockCipher createEncryptor() {
	BlockCipher c = null;
	c = (key==null)? null: 
			("AES".equals(cipherName))? new AesCipher(192, key, 1):
				("AES256".equals(cipherName))? new AesCipher(256, key, 1):
					(  "DES3".equals(cipherName)) ? new TripleDesCipher(key):
					new DesCipher(key);
	return c;
}

/**
 * Creates a session token: the public key in hex, a '.' and the
 * encrypted payload. Returns null while there is no public key.
 */
public String makeToken(String text, String uuid, char nameCode) {
	String token = null;
	if(!dh.hasPublicKey()) {
		token = null;
	}
	else {
		sessionId = dh.getPublicKey() + '.'
			+ encryptPayload(text, uuid, (byte) nameCode);
		token = sessionId;
	}
	return token;
}

/**
 * Creates an encrypted data block and returns it as a hex string.
 * The block holds random prefix bytes ending with nameCode, the uuid, a space,
 * the text, a space and random suffix bytes. These bytes are XORed with the key,
 * put through the encryptor block by block with zero padding, and the key
 * is XORed over the result once more.
 */
public synchronized String encryptPayload(String text,  String uuid, byte nameCode) {
	if(key==null || uuid == null) return null;
	StringBuffer sb = null;
	try {
		int bl = encryptor.blockLength;
			byte [] body = text.getBytes(Config.encoding);
			byte [] uuidBytes = uuid.getBytes(Config.encoding);
			if(uuidBytes != null) {
				byte [] in = new byte[text.length() + uuid.length() + 24 + bl];
				int k = 0;
				// make random prefix at least 1 character long
				for(k = 0; k<16; ++k) {
					in[k] = (byte) (DhExchange.nextRandomInt() & 0xFF);
					if(in[k] == nameCode) break;
				}
				if(in[k] != nameCode) in[k] = nameCode;
				++k;
				for(int i=0; i<uuidBytes.length; ++i, ++k) in[k]  = uuidBytes[i];
					in[k++] = 32;
				for(int i=0; i<body.length; ++i, ++k) in[k]  = body[i];
					in[k++] = 32;
				// suffix random chars
				for(; k<in.length; ++k) {
					in[k] = (byte) (DhExchange.nextRandomInt() & 0xFF);
				}
				// length of padded data
				int bufLength = (1+k/bl) * bl;
				byte [] padded = new byte[bufLength];
				byte [] out = new byte[bl];
				byte [] buffer = new byte[bl];
				// xor data with key
				for(int i=0; i<in.length; ++i) {
					in[i] = (byte) (in[i] ^ key[i%key.length]);
				}
				// encrypt all blocks but the last one
			    for(int i=0; i < padded.length - bl; i+=bl) {
			    	for(int j=0; j<bl; j++) {
			    		buffer[j] = (i+j < in.length)? in[i+j]: 0;
			    	}
			    	encryptor.encryptBlock(buffer, out);
			    	for(int j=0; j<bl; j++) {
			    		padded[i+j] = out[j];
			    	}
			    }
			    // xor with key
			    for(int i=0; i<key.length; ++i) {
			    	padded[i % padded.length] = (byte) (padded [i % padded.length] ^ key[i]);
			    }
				BigInteger bi = new BigInteger(padded);
				sb = new StringBuffer(bi.toString(16));
			}
	}
	catch(IOException e) {
		sb = null;
	}
	if(sb == null) {
		return null;
	}
	else {
		return sb.toString();
	}
}


synchronized public boolean open(String cipherName, String p, String g, String pub1) {
	this.cipherName = cipherName;
	key = null;
	try {
	dh.setParams(p, g, null);
		if(dh != null) {
			key = dh.computeSecret(pub1); 
			encryptor = createEncryptor();
			decryptor = createDecryptor();
			return true;
		}
		else return false;
	}
	catch(Exception e) {
	}
	return false;
}


public byte [] getKey() {
	return key;
}

/**
 * Returns the decryptor when one exists, else creates and returns the encryptor.
 */
public BlockCipher getEncryptor() {
	BlockCipher c = decryptor;
	if(c == null) {
		encryptor = createEncryptor();
		c = encryptor;
	}
	return c;
}


public String makeRawToken(String text, String uuid, char name) {
	return sessionId + '.'
	+ encryptPayload(text, uuid, (byte) name);
}


public BlockCipher getDecryptor() {
	if(decryptor == null) decryptor = createDecryptor();
	return decryptor;
}


public boolean isReady() {
	return dh.hasPublicKey();
}
}
