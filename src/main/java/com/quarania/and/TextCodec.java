package com.quarania.and;

/**
 * Turns the encrypted preference bytes into storable text and back. The text is the upper-case
 * hexadecimal form that HexCodec writes, two digits per byte.
 */
public class TextCodec {

    public static String encode(byte[] data) {
        return HexCodec.toHex(data);
    }

    public static byte[] decode(String text) {
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (Character.digit(text.charAt(2 * i), 16) << 4 | Character.digit(text.charAt(2 * i + 1), 16));
        }
        return data;
    }
}
