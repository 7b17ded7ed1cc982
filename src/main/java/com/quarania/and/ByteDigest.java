package com.quarania.and;

//=============================================================================
// SHA-1 (FIPS 180-4) message digest: 20-byte digest over 64-byte blocks.
//=============================================================================
public class ByteDigest extends BlockDigest {

    // Chaining state; set by initState, which runs inside the BlockDigest constructor.
    private int h0, h1, h2, h3, h4;

    public ByteDigest() {
        super("SHA-1", 20, 64);
    }

    @Override
    protected void processBlock(byte input[], int inputOffset) {
        int[] w = new int[80];
        for (int i = 0; i < 16; i++, inputOffset += 4)
            w[i] = (input[inputOffset] << 24) | ((input[inputOffset + 1] & 0xff) << 16)
                 | ((input[inputOffset + 2] & 0xff) << 8) | (input[inputOffset + 3] & 0xff);
        for (int i = 16; i < 80; i++)
            w[i] = Integer.rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
        int a = h0, b = h1, c = h2, d = h3, e = h4;
        for (int i = 0; i < 80; i++) {
            int f = i < 20 ? ((b & c) | (~b & d)) + 0x5A827999
                  : i < 40 ? (b ^ c ^ d) + 0x6ED9EBA1
                  : i < 60 ? ((b & c) | (b & d) | (c & d)) + 0x8F1BBCDC
                  : (b ^ c ^ d) + 0xCA62C1D6;
            int t = Integer.rotateLeft(a, 5) + f + e + w[i];
            e = d;
            d = c;
            c = Integer.rotateLeft(b, 30);
            b = a;
            a = t;
        }
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
    }

    // 0x80, zeros up to 56 mod 64, then the message length in bits, big-endian.
    @Override
    protected byte[] padMessage() {
        int count = (int) (byteCount % blockLength);
        int padLength = (count < 56 ? 56 : 120) - count;
        byte[] pad = new byte[padLength + 8];
        pad[0] = (byte) 0x80;
        long bits = byteCount << 3;
        for (int i = 0; i < 8; i++)
            pad[padLength + i] = (byte) (bits >>> (56 - 8 * i));
        return pad;
    }

    @Override
    protected byte[] getDigest() {
        byte[] out = new byte[digestLength];
        int[] h = {h0, h1, h2, h3, h4};
        for (int i = 0; i < out.length; i++)
            out[i] = (byte) (h[i >> 2] >>> (24 - 8 * (i & 3)));
        return out;
    }

    @Override
    public Object clone() {
        ByteDigest copy = new ByteDigest();
        copy.h0 = h0;
        copy.h1 = h1;
        copy.h2 = h2;
        copy.h3 = h3;
        copy.h4 = h4;
        copy.byteCount = byteCount;
        System.arraycopy(buffer, 0, copy.buffer, 0, blockLength);
        return copy;
    }

    @Override
    protected void initState() {
        h0 = 0x67452301;
        h1 = 0xEFCDAB89;
        h2 = 0x98BADCFE;
        h3 = 0x10325476;
        h4 = 0xC3D2E1F0;
    }
}
