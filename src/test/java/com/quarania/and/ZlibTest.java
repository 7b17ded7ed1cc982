package com.quarania.and;

import static org.junit.Assert.assertEquals;

import java.util.Random;
import java.util.zip.Adler32;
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
}
