/*
 * Turns bytes into uppercase hexadecimal text, two digits per byte, high nibble first.
 */
package com.quarania.and;

public class HexCodec {
  
  private static final char[] HEX_DIGITS = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
  private static final char[] CRYPT_ALPHABET = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z','a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z','.','/'};
  
  
  public static String toHex(byte[] b) {
    return toHex(b, 0, b.length);
  }

  // Changes a block of bytes to a string of hexadecimal digits.
  public static final String toHex(byte[] b, int offset, int len) {
    char[] ret = new char[len * 2];
    int d = 0;
    int i = 0;
    while (i<len) {
      byte b1 = b[i + offset];
      // The byte is sign-extended before the shift, so the mask is needed: 0xA7 becomes
      // 0xFFFFFFA7, and >>> 4 then & 0x0f gives A, followed by 7.
      ret[d++] = HEX_DIGITS[b1 >>> 4 & 0x0f];
      ret[d++] = HEX_DIGITS[b1 & 0x0f];
      i++;
    }
    return new String(ret);
  }
}
