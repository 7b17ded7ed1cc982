package com.quarania.and;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Adler32;
import java.util.zip.Inflater;
import org.junit.Test;

public class ZlibTest {
    @Test
    public void adlerMatchesTheStandardOverLongRuns() {
        byte[] data = new byte[20000];
        new Random(7).nextBytes(data);
        java.util.Arrays.fill(data, 5000, 12000, (byte) 0xff);
        Adler32Checksum mine = new Adler32Checksum();
        Adler32 ref = new Adler32();
        mine.update(data, 0, 9000);
        mine.update(data, 9000, data.length - 9000);
        ref.update(data);
        assertEquals(ref.getValue(), mine.getValue());
    }

    /** Buffers and one pooled inflater, handed out the way HttpWorker does. */
    static class Buffers implements Resource {
        final ZlibInflater inflater = new ZlibInflater();
        public ZlibInflater getSource() { inflater.reset(); return inflater; }
        public byte[] getBytes(int purpose) { return new byte[1024]; }
    }

    static byte[] sample() {
        byte[] data = new byte[70000];
        Random r = new Random(11);
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i % 3000 < 1500 ? 'a' + i % 7 : r.nextInt());
        return data;
    }

    static byte[] write(byte[] data, boolean encrypt, BlockCipher key) throws Exception {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        ZlibOutputStream out = new ZlibOutputStream(sink, new Buffers());
        out.setKeyProvider(key);
        out.setModes(true, encrypt);
        out.write(data, 0, 100);
        out.write(data, 100, data.length - 100);
        out.close();
        return sink.toByteArray();
    }

    static byte[] read(byte[] stream, BlockCipher key) throws Exception {
        return read(new ByteArrayInputStream(stream), key);
    }

    static byte[] read(InputStream source, BlockCipher key) throws Exception {
        ZlibInputStream in = new ZlibInputStream(source, new Buffers(), null);
        in.setKeyProvider(key);
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        byte[] buf = new byte[777];
        for (int n; (n = in.read(buf, 0, buf.length)) > 0; ) back.write(buf, 0, n);
        return back.toByteArray();
    }

    @Test
    public void deflatedSectionIsStandardZlibAndReadsBack() throws Exception {
        byte[] data = sample();
        byte[] stream = write(data, false, null);
        int open = "<t9s_____D3P>".length(), close = "</t9s_____D3P>".length();
        Inflater standard = new Inflater();
        standard.setInput(Arrays.copyOfRange(stream, open, stream.length - close));
        byte[] inflated = new byte[data.length + 1];
        assertEquals(data.length, standard.inflate(inflated));
        assertEquals(true, standard.finished());
        assertArrayEquals(data, read(stream, null));
        // as a network hands it on, a few bytes a read: the section's opening tag comes in two pieces
        assertArrayEquals(data, read(new ByteArrayInputStream(stream) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 5));
            }
        }, null));
    }

    @Test
    public void deflatedAndEncryptedSectionReadsBack() throws Exception {
        DhExchange.setRandom(new Random(3));
        byte[] key = new byte[40];
        new Random(5).nextBytes(key);
        byte[] stream = write(sample(), true, new AesCipher(256, key, 1));
        assertArrayEquals(sample(), read(stream, new AesCipher(256, key, 2)));
    }

    @Test
    public void stringCipherRoundTrip() {
        String plain = "Gr\u00fc\u00dfe 0123456789 abcdefghijklmnop";
        String hidden = StringCipher.encrypt(plain, "device", "pin");
        assertNotEquals(plain, hidden);
        assertEquals(plain, StringCipher.decrypt(hidden, "device", "pin"));
    }
}
