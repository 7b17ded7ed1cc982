package com.quarania.and;

/**
 * ZLIB (RFC 1950) + DEFLATE (RFC 1951) compression.
 * <p>Provides buffer-based deflate with ZLIB header and Adler-32 checksum.
 * Supports compression levels 0-9 and optional raw deflate (headerless) mode.</p>
 */
public class ZlibDeflater {

    /** Compression level (0-9) */
    private int level;

    /** Internal state flags */
    private int state;

    /** Total bytes of compressed output produced */
    private long totalOut;

    /** Compressed bit stream output */
    private DeflaterPending output;

    /** Deflate engine */
    private DeflaterEngine engine;

    /** If true, omit ZLIB header and trailer (raw deflate) */
    private boolean noHeader;

    /**
     * Creates a deflater with default compression level (6) and ZLIB header.
     */
    public ZlibDeflater () {
        this(-1, false);
    }

    /**
     * Creates a deflater with specified compression level.
     *
     * @param lvl compression level (0-9, or -1 for default)
     * @param nowrap if true, omits ZLIB header/trailer (raw deflate)
     */
    public ZlibDeflater (int lvl, boolean nowrap) {
        if (lvl == -1) {
            lvl = 6;
        } else if (lvl < 0 || lvl > 9) {
            throw new IllegalArgumentException();
        }
        output = new DeflaterPending();
        engine = new DeflaterEngine(output);
        this.noHeader = nowrap;
        setStrategy(0);
        setLevel(lvl);
        reset();
    }

    /**
     * Resets deflater state for reuse.
     */
    public void reset () {
        // State bits: 16 header written, 4 flush requested, 8 finish requested, 2 trailer written,
        // 1 FDICT; 127 marks end2(). Raw mode starts at 16, so no header is written.
        state = (noHeader ? 16 : 0);
        totalOut = 0;
        output.reset();
        engine.reset();
    }

    /**
     * Sets compression level.
     *
     * @param lvl compression level (0-9, or -1 for default)
     */
    public void setLevel (int lvl) {
        if (lvl == -1) {
            lvl = 6;
        } else if (lvl < 0 || lvl > 9) {
            throw new IllegalArgumentException();
        }
        if (this.level != lvl) {
            this.level = lvl;
            engine.setLevel(lvl);
        }
    }

    /**
     * Supplies input data to compress.
     *
     * @param b input buffer
     * @param off offset in buffer
     * @param len length of data
     */
    public void setInput (byte b[], int off, int len) {
        // Input is refused once finish2 has set bit 8.
        if ((state & 8) != 0) {
            throw new IllegalStateException("finish()/end() already called");
        }
        engine.setInput(b, off, len);
    }

    /**
     * Compresses buffered input to output buffer.
     *
     * @param buf output buffer
     * @param off offset in buffer
     * @param len maximum bytes to produce
     * @return bytes actually produced
     */
    public int deflate (byte buf[], int off, int len) {
        if (state == 127) {
            throw new IllegalStateException("Deflater closed");
        }
        int count;
        if (state < 16) {
            int levelFlags = (level - 1) >> 1;
            // CMF 0x78 plus level bits 6-7. Level 6 gives 5 >> 1 = 2, so 0x7800 | 0x80 = 0x7880;
            // levels outside 1-8 use 3.
            int header = (levelFlags < 0 || levelFlags > 3 ? 3 : levelFlags) << 6 | 0x7800;
            header |= (state & 1) != 0 ? 32 : 0;
            // Rounds up to a multiple of 31 as RFC 1950 requires: 0x7880 = 30848, and 30848 % 31 =
            // 3, so adding 28 gives 0x789C.
            header += 31 - header % 31;
            output.writeShortMSB(header);
            if ((state & 1) != 0) {
                int adler = engine.getAdler();
                engine.resetAdler();
                output.writeShortMSB(adler >> 16);
                output.writeShortMSB(adler & 0xffff);
            }
            // Keeps the flush and finish bits and marks the header as written.
            state = state & 12 | 16;
        }
        int originalLen = len;
        while (true) {
            count = output.flush(buf, off, len);
            off += count;
            totalOut += count;
            len -= count;
            // State 30 means the trailer is out, so only buffered output remains to copy.
            if (len == 0 || state == 30) {
                break;
            }
            if (engine.deflate((state & 4) != 0, (state & 8) != 0)) {
                continue;
            }
            if (state == 16) {
                break;
            }
            // State 20 is header written plus a flush request; flushing then returns the deflater
            // to 16.
            if (state == 20) {
                if (level != 0) {
                    for (int i = (-output.getBitCount() & 7) + 8; i > 0; i -= 10) {
                        output.writeBits(2, 10);
                    }
                }
                state = 16;
            } else if (state == 28) {
                output.alignToByte();
                if (!noHeader) {
                    int adler = engine.getAdler();
                    output.writeShortMSB(adler >> 16);
                    output.writeShortMSB(adler & 0xffff);
                }
                state = 30;
            }
        }
        return originalLen - len;
    }

    /**
     * Finishes after remaining input has been compressed.
     * Must be called after all input is supplied.
     */
    public void finish2 () {
        // This also sets the flush bit, so deflate() moves through state 28 to 30.
        state |= 4 | 8;
    }

    /**
     * Checks if compression is complete.
     *
     * @return true if all input compressed and output flushed
     */
    public boolean finished () {
        // True only once the trailer is written and all output has been copied out.
        return state == 30 && output.isFlushed();
    }

    /**
     * Checks if more input is needed.
     *
     * @return true if input buffer is empty
     */
    public boolean needsInput () {
        return engine.needsInput();
    }

    /**
     * After end2, deflate() throws IllegalStateException.
     */
    public void end2 () {
        engine = null;
        output = null;
        state = 127;
    }

    /**
     * Sets compression strategy.
     *
     * @param strategy strategy 0, 1 or 2
     */
    public void setStrategy (int strategy) {
        if (strategy == 0 || strategy == 1 || strategy == 2) {
            engine.setStrategy(strategy);
        } else {
            throw new IllegalArgumentException();
        }
    }

}
