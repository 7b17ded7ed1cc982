/*
 * Performs one side of a Diffie-Hellman exchange. setParams parses a hex base and modulus, keeps
 * or creates a private exponent, and stores publicKey = base^exponent mod modulus. computeSecret
 * raises the peer's hex key to the same exponent. The Random is static, so all instances share it,
 * and it defaults to a SecureRandom. setParams must run before computeSecret, since that method
 * reads modulus and exponent.
 */
package com.quarania.and;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Diffie-Hellman key exchange utility.
 */

public class DhExchange {
public static Random random;
// key size in bits; the private exponent is half as long
public int keyBits;
BigInteger base, modulus, exponent, publicKey, secret;
static int minBits  = 64;
private static BigInteger zero = BigInteger.ZERO;
private static BigInteger one = BigInteger.ONE;
private static BigInteger two = BigInteger.valueOf(2l);

public DhExchange() {
	keyBits = 512;
	setRandom(null);
}


/**
 * A null argument keeps the current generator and creates a SecureRandom only when none exists
 * yet.
 */
public static void setRandom(Random r) {
	if(r != null) random = r;
	if(random == null) {
		random = new SecureRandom();
	}
}


public static int nextRandomInt() {
	return random.nextInt();
}



public String getPublicKey() {
	return publicKey.toString(16);
}


public boolean setParams(String powerText, String modText, String zeroAl) {
	BigInteger power = new BigInteger(powerText, 16);
	BigInteger mod = new BigInteger(modText, 16);
	// The exponent is kept only when base and modulus equal those of the previous call, so
	// repeating the same params yields the same public key.
	if(base == null || base.compareTo(power) != 0
		|| modulus == null || modulus.compareTo(mod) != 0
	) {
         exponent = null;
	}
    modulus = mod;
	base = power;
	if(exponent == null) generateExponent();
	publicKey= base.modPow(exponent, modulus);
	return isValid(publicKey);
}


public boolean isValid(BigInteger bigInt) {
	// Counts set bits, not length: a 512-bit value with only 64 one-bits fails.
	return bigInt != null && bigInt.bitCount() > minBits;
}


public byte [] computeSecret(String publicKey1) {
	secret = new BigInteger(publicKey1, 16).modPow(exponent, modulus);
	return secret.toByteArray();
}


public boolean hasPublicKey() {
	return publicKey != null;
}



protected void generateExponent() {
	// Probable prime of keyBits/2 bits (256 by default), certainty 20; while base^exponent mod
	// modulus is 1 it drops by 2, at most 1024 times.
	exponent = new BigInteger(keyBits/2, 20, random);
    for(int i=0; i<1024; i++) {
    	if(base.modPow(exponent, modulus).compareTo(one) == 0) {
    		exponent = exponent.subtract(two);
    	}
    	else {
    		break;
    	}
    }
}
}
