package com.quarania.and;

import java.io.IOException;
import java.io.InputStream;

/**
 * ZLIB (RFC 1950) + block cipher decryption + DEFLATE decompression
 * with section support using tag markers:
 *
 * <pre>
 * {@code <t9s_____D23>} = encrypted only
 * {@code <t9s_____D3P>} = deflated only
 * {@code <t9s_____D6R>} = encrypted + deflated
 * {@code </t9s_____D23>}, {@code </t9s_____D3P>}, {@code </t9s_____D6R>} = end of section
 * </pre>
 */
public class ZlibInputStream extends InputStream {

    /**
     * Tag bytes come from String.getBytes(); every tag character is ASCII, so opening tags are 13
     * bytes and closing tags 14.
     */
    public static final byte[] OPEN_TAG_D23 = "<t9s_____D23>".getBytes();
    public static final byte[] CLOSE_TAG_D23 = "</t9s_____D23>".getBytes();
    public static final byte[] OPEN_TAG_D3P = "<t9s_____D3P>".getBytes();
    public static final byte[] CLOSE_TAG_D3P = "</t9s_____D3P>".getBytes();
    public static final byte[] OPEN_TAG_D6R = "<t9s_____D6R>".getBytes();
    public static final byte[] CLOSE_TAG_D6R = "</t9s_____D6R>".getBytes();
    /**
     * The prefix leaves out '<' and '/', which scanTags handles itself. Its 9 bytes are matched in
     * order, then exactly two run bytes follow.
     */
    public static final byte[] TAG_PREFIX = "t9s_____D".getBytes();
    /**
     * Order matters: opening tags sit at 0..2 and their closing tags at 3..5, so a closing index
     * is the opening index plus halfCount. read() picks the mode from this index.
     */
    public static final byte[][] TAG_TABLE = {OPEN_TAG_D23, OPEN_TAG_D3P, OPEN_TAG_D6R, CLOSE_TAG_D23, CLOSE_TAG_D3P, CLOSE_TAG_D6R};

    protected InputStream source;

    protected BlockCipher keyProvider;
    protected ZlibInflater inflater;
    private boolean finished;
    private boolean closed;
    protected boolean decrypt;
    protected boolean inflating;
    protected int lastCount;
    protected byte[] trailer;
    private CbcMode cipher;
    private int blockSize;
    private byte[] inBlock, outBlock;
    private int inPos, outPos, outLimit;
    private boolean sourceEof;
    private byte[] singleByte;
    private boolean blockDone;
    protected boolean atEnd;

    Resource random;
    String label;

    /** Read buffer for source data. */
    byte[] buffer;
    /** Start of valid (unconsumed) data in the buffer. */
    int bufStart;
    /** End of valid data in the buffer (exclusive). */
    int bufEnd;

    /** Current match index into the prefix `t9s_____D`. */
    int tagIndex;
    /** Number of characters seen after the prefix. */
    int tagRun;
    /** Closing tag flag (set when `/` appears after `<`). */
    int closingFlag;
    /** Position of the current tag start; data before it may be returned. */
    int scanPos;
    /** Matched tag type index, or -1 if none. */
    int matchedType;
    /** Type pending consumption by the caller. */
    int pendingType;

    /** True when the source has returned end of stream. */
    boolean endOfSource;
    /** Shared tag table reference used by the tag scanner. */
    final byte[][] tagTable;
    /** Total number of tags in the table. */
    final int tagCount;
    /** Number of opening tags in the table. */
    final int halfCount;
    /** Minimum free space to read into when refilling the buffer. */
    int chunkSize;

    /**
     * Creates a new ZLIB decrypting/inflating stream wrapper.
     *
     * @param source source stream
     * @param random buffer source
     * @param label config label (unused)
     */
    public ZlibInputStream (InputStream source, Resource random, String label) {
        this.source = source;
        this.random = random;
        this.label = label;
        // The buffer size comes from the BufferSource. chunkSize is the least free space
        // fillSource keeps for one source read: 256 for buffers under 512 bytes, otherwise 512.
        buffer = random.getBytes(4);
        chunkSize = buffer.length < 512 ? 256 : 512;

        // Initialize tag scanning state
        tagTable = TAG_TABLE;
        tagCount = tagTable.length;
        // With the six-entry TAG_TABLE, halfCount is 3.
        halfCount = tagCount / 2;
        tagIndex = 0;
        bufEnd = 0;
        bufStart = 0;
        // In pendingType and matchedType, -1 means no tag is waiting.
        pendingType = -1;
        matchedType = -1;
        endOfSource = false;
    }

    /**
     * Returns 1 after decrypting a block into outBlock. Returns -1 once the section's cipher data
     * ends at a tag or at end of source. sourceEof then stays set until configure() starts a new
     * encrypted section.
     */
    private int fillBlock () throws IOException {
        if (sourceEof) return -1;

        // Read the first block, which the key decrypts into the chaining block
        while (!blockDone) {
            byte pb[] = inBlock;
            int need = blockSize - inPos;
            // A short read keeps its bytes: inPos advances, and the next pass asks only for the
            // rest of the block.
            int read = readRaw(pb, inPos, need);
            if (read == -1) {
                sourceEof = true;
                return -1;
            }
            inPos += read;

            if (inPos == blockSize) {
                // The first block of a section is the IV, encrypted directly with the key. Its
                // plain value seeds CBC chaining and is never returned as data.
                keyProvider.decryptBlock(inBlock, outBlock);
                cipher.setPreviousBlock(outBlock);
                inPos = 0;
                blockDone = true;
            }
        }

        // Fill the next cipher block
        while (true) {
            byte pb[] = inBlock;
            int need = blockSize - inPos;
            int read = readRaw(pb, inPos, need);
            if (read == -1) {
                sourceEof = true;
                return -1;
            }
            inPos += read;

            if (inPos == blockSize) {
                break;
            }
        }

        // Decrypt block
        cipher.decryptBlock(inBlock, outBlock);
        outPos = 0;
        inPos = 0;
        outLimit = blockSize;

        // Read one byte ahead; in the last block the final byte holds the data length
        if (!sourceEof) {
            int next = readRawByte();
            if (next == -1) {
                sourceEof = true;
                // The writer stores the count of real bytes in the last byte of the final block.
                // With 16-byte blocks and 20 data bytes, the second block carries 4, so only
                // outBlock[0..3] is returned. A count of 0 means the block is all padding.
                int length = outBlock[blockSize - 1] & 0xFF;
                if (length > blockSize)
                    throw new IOException("Invalid block length");
                outLimit = length;
            } else {
                // The look-ahead byte becomes byte 0 of the next cipher block, so the next call
                // reads only blockSize - 1 more.
                inBlock[inPos++] = (byte) (next & 0xFF);
            }
        }

        return 1;
    }

    /**
     * Moves unread bytes to the front of buffer, then scans from scanPos for one complete tag. On
     * a match, scanPos is the tag's '<' and matchedType is its TAG_TABLE index. Bytes before
     * scanPos are readable.
     */
    private void scanTags () {
        byte buf[] = buffer;
        if (bufStart > 0) {
            if (bufEnd > bufStart)
                System.arraycopy(buf, bufStart, buf, 0, bufEnd - bufStart);
            bufEnd -= bufStart;
            // scanPos moves with the data; the clamp keeps it at 0 or above.
            scanPos = Math.max(0, scanPos - bufStart);
            bufStart = 0;
        }

        int start = scanPos;
        if (start < 0) start = 0;
        int end = bufEnd;
        int found = -1;
        int i = start;
        while (found == -1 && i < end) {
            byte cur = buf[i];
            // Every '<' restarts matching, so only the last '<' before a '>' can start a tag.
            if (cur == '<') {
                scanPos = i;
                tagIndex = 0;
                tagRun = 0;
                closingFlag = 0;
            } else if (cur == '>') {
                // Tag closed - validate complete tag
                if (i > 2 && tagIndex == TAG_PREFIX.length && tagRun == 2) {
                    // Compare the two characters before '>' with each opening tag
                    for (int t = 0; t < halfCount; t++) {
                        // In an opening tag the two run bytes sit at length-3 and length-2, just
                        // before '>': "23", "3P" or "6R".
                        if (buf[i - 1] == tagTable[t][tagTable[t].length - 2]
                                && buf[i - 2] == tagTable[t][tagTable[t].length - 3]) {
                            // A '/' after '<' selects the closing entry t + 3; for example
                            // "</t9s_____D3P>" gives 1 + 3 = 4.
                            found = t + (closingFlag * halfCount);
                            break;
                        }
                    }
                }
                // Any '>' ends the candidate, whether it matched or not.
                tagIndex = -1;
                tagRun = -1;
            } else if (cur == '/' && tagIndex == 0 && scanPos == i - 1) {
                // Closing tag marker
                closingFlag = 1;
            } else if (tagIndex == TAG_PREFIX.length) {
                // After prefix: accept up to 2 run characters
                if (tagRun++ < 2) {
                    // Valid run char, continue
                } else {
                    // A third byte after the prefix rules the candidate out.
                    tagIndex = -1;
                    tagRun = -1;
                }
            } else if (tagIndex >= 0 && TAG_PREFIX[tagIndex] == cur) {
                tagIndex++;
            } else {
                tagIndex = -1;
                tagRun = -1;
            }
            i++;
        }
        // Matching state is left invalid, so the next scan can only begin a tag at a '<'.
        boolean partial = tagIndex >= 0;
        tagRun = -1;
        tagIndex = -1;
        matchedType = found;
        // On a match, scanPos stays on the tag's '<' and i is just past its '>'. Without a match,
        // everything scanned becomes readable, except an unfinished tag at the end, from its '<',
        // which is rescanned after the next refill.
        if (found == -1) {
            // Advance scanPos past unmatched content, but keep '<' for pending tags
            if (i > 0 && buf[i - 1] == '<')
                scanPos = i - 1;
            else if (!partial)
                scanPos = i;
        }
    }

    /** Read byte. Used in inflating mode. */
    public int readByte () throws IOException {
        // Returns -1 once the section's deflate stream has ended.
        if (closed) throw new IOException("Stream closed");
        if (singleByte == null) singleByte = new byte[1];
        if (readBytes(singleByte, 0, 1) == -1) return -1;
        return singleByte[0] & 0x00FF;
    }

    /** Read bytes. Used in inflating mode. */
    public int readBytes (byte buf[], int off, int len) {
        // The method declares no checked exception, so an IOException leaves through sneakyThrow
        // as the same IOException object.
        try {
            if (closed) throw new IOException("Stream closed");
            if (buf == null) throw new NullPointerException();
            if (off < 0 || len < 0 || len > buf.length - off) throw new IndexOutOfBoundsException();
            if (len == 0) return 0;
            while (true) {
                try {
                    // This returns -1 only when the inflater is finished or needs a preset
                    // dictionary; both count as the end of the section.
                    int n = inflater.inflate(buf, off, len);
                    if (n != 0) return n;
                    if (inflater.finished() || inflater.needsDictionary()) {
                        finished = true;
                        return -1;
                    }
                    // With no input left, refillInflater supplies the next chunk, or throws if the
                    // section's data ends first.
                    if (inflater.needsInput()) {
                        refillInflater();
                    }
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    // Runtime failures from the inflater surface as IOException, with a fixed
                    // message when they carry none.
                    String message = e.getMessage();
                    throw new IOException(message == null ? "Invalid ZLIB data format" : message);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void setKeyProvider (BlockCipher keyProvider) {
        this.keyProvider = keyProvider;
    }

    /** Clear inner stream state and set to read/write part of stream. */
    public void configure (boolean reset, boolean encrypted, boolean deflated) {
        decrypt = encrypted;
        inflating = deflated;
        // closed stays true unless a deflated section is configured. Only the inflating path
        // (readByte, readBytes, refillInflater, available) checks it.
        closed = true;
        if (!encrypted && !deflated) return;

        if (encrypted) {
            // The cipher and block buffers are built once, with the key's block length, and reused
            // for later sections.
            if (cipher == null) {
                blockSize = keyProvider.getBlockLength();
                cipher = new CbcMode(keyProvider);
                inBlock = new byte[blockSize];
                outBlock = new byte[blockSize];
            }
            // outPos == outLimit makes the first read call fillBlock, and blockDone false makes it
            // read the new section's IV block first.
            outPos = blockSize;
            outLimit = blockSize;
            inPos = 0;
            blockDone = false;
            sourceEof = false;
        }
        if (deflated) {
            if (inflater == null) {
                // The inflater and trailer are created once and reused. trailer is the chunk of
                // compressed input handed to the inflater on each refill.
                inflater = random.getSource();
            } else
                inflater.reset();
            if (trailer == null) trailer = random.getBytes(2);
            finished = false;
            closed = false;
            inflating = true;
        }
    }

    /** Return available data size. */
    @Override
    public int available () throws IOException {
        int avail2;
        // While inflating, this reports 1 until the deflate stream finishes, then 0.
        if (inflating) {
            if (closed) throw new IOException("Stream closed");
            avail2 = (finished ? 0 : 1);
        } else if (endOfSource) {
            // Stream is at EOF - report remaining buffered data
            int remaining = bufEnd - bufStart;
            // At end of source it reports the bytes still buffered, or -1 when none remain.
            avail2 = remaining > 0 ? remaining : -1;
        } else {
            // Delegate to source for availability, even if buffer has data
            avail2 = source.available();
        }
        return avail2;
    }

    /** Read decrypted data. */
    public int readDecrypted (byte buf[], int off, int len) throws IOException {
        int count = 0;
        while (count < len) {
            if (outPos < outLimit) {
                buf[count + off] = outBlock[outPos++];
                count++;
            } else
                if (fillBlock() == -1) break;
        }
        // Copying stops early at the end of the section's cipher data; -1 is returned only if no
        // byte was copied.
        return (count > 0 ? count : -1);
    }

    /** Ensure inflater holds compressed data refilling if needed. */
    protected void refillInflater () throws IOException {
        if (closed) throw new IOException("Stream closed");
        // In an encrypted and deflated section the inflater gets decrypted bytes, matching the
        // writer, which deflates before it encrypts.
        lastCount = (decrypt ? readDecrypted(trailer, 0, trailer.length)
                             : readRaw(trailer, 0, trailer.length));
        // The deflate stream must finish before the section's data ends.
        if (lastCount == -1)
            throw new IOException("Unexpected end of ZLIB input stream");
        inflater.setInput(trailer, 0, lastCount);
    }

    /** Return next decrypted byte. Used in non-inflating mode. */
    public int readDecryptedByte () throws IOException {
        int value = -1;
        while (true) {
            if (outPos < outLimit) {
                value = (outBlock[outPos++] & 0xFF);
                break;
            }
            if (fillBlock() == -1) break;
        }
        return value;
    }

    /** Read from buffer with source fill-in. Used by read path. */
    public int readRaw (byte buf[], int off, int len) throws IOException {
        int result;
        // fillSource runs only when no byte before scanPos is readable. A return of 0 means it
        // refilled and rescanned, and the copy below proceeds. A return of -1 means a tag was
        // consumed (pendingType set) or the source has ended.
        if ((bufStart >= scanPos || bufEnd == 0) && fillSource() == -1) {
            // At a tag or at EOF - return what is left after the end of the source
            if (endOfSource) {
                int copy = Math.min(len, bufEnd - bufStart);
                if (copy > 0) {
                    System.arraycopy(buffer, bufStart, buf, off, copy);
                    bufStart += copy;
                    return copy;
                }
            }
            return -1;
        }
        // Only bytes before scanPos are copied, so data never runs into a tag.
        int safe = scanPos - bufStart;
        int copy = Math.min(len, safe);
        if (copy > 0) {
            System.arraycopy(buffer, bufStart, buf, off, copy);
            bufStart += copy;
            result = copy;
        } else {
            // scanPos == bufStart means we have a tag at the boundary
            // Read one byte at a time for exact tag handling
            int b = readRawByte();
            if (b == -1) {
                result = -1;
            } else {
                buf[off] = (byte) (b & 0xFF);
                result = 1;
            }
        }
        return result;
    }

    @Override
    public void close () throws IOException {
        inflating = false;
        decrypt = false;
        finished = false;
        closed = false;
        lastCount = 0;
        source.close();
        super.close();
    }

    /** Read raw byte from buffer. Used on non-decrypted data. */
    public int readRawByte () throws IOException {
        int result = -1;
        // At most 60000 refills are tried, with AppState.idle() called after each refill from the
        // third on. Returns -1 at a tag, at end of source with nothing left, or when the tries run
        // out.
        for (int retries = 0; retries < 60000; retries++) {
            if (bufStart < scanPos) {
                result = buffer[bufStart++] & 0xFF;
                break;
            }
            int filled = fillSource();
            if (filled != -1) {
                // Data was read, keep retrying until we find data
                if (retries > 1) {
                    Config.idle();
                }
                continue;
            }
            // fillSource returns -1 at a section tag or when the source has ended
            // Check if there's any remaining data in the buffer
            if (endOfSource && bufEnd > bufStart) {
                result = buffer[bufStart++] & 0xFF;
            }
            break;
        }
        return result;
    }

    /** Fill the main buffer from source. Used for both raw and decrypted mode. */
    int fillSource () throws IOException {
        if (bufStart == scanPos && matchedType >= 0) {
            // At a tag: hand its type to the caller and skip the tag
            pendingType = matchedType;
            // The skip covers '<', an optional '/', and '>': 13 bytes for an opening tag, 14 for a
            // closing one.
            bufStart += tagTable[matchedType].length;
            scanTags();
            return -1;
        }

        // After the source ends, no more reads are made, and callers drain what is left in buffer.
        if (endOfSource) {
            return -1;
        }

        if (bufStart > 0) {
            if (bufEnd > bufStart)
                System.arraycopy(buffer, bufStart, buffer, 0, bufEnd - bufStart);
            bufEnd -= bufStart;
            scanPos = Math.max(0, scanPos - bufStart);
            bufStart = 0;
        }
        int available = buffer.length - bufEnd;
        if (available < chunkSize) {
            int shift = chunkSize - available;
            System.arraycopy(buffer, shift, buffer, 0, bufEnd - shift);
            bufEnd -= shift;
            scanPos = Math.max(0, scanPos - shift);
            available = chunkSize;
        }
        int count = source.read(buffer, bufEnd, available);
        // A source read of 0 bytes is retried once; a second 0 passes as an ordinary refill.
        if (count == 0) {
            count = source.read(buffer, bufEnd, available);
        }
        // -1 from the source sets endOfSource, but 0 is still returned so the buffer is rescanned
        // and drained.
        if (count == -1) {
            endOfSource = true;
        } else {
            bufEnd += count;
        }
        scanTags();
        return 0;
    }

    /** Get pending type for caller's consumption. */
    public int takePendingType () {
        // Returns the TAG_TABLE index of the last consumed tag, or -1 if there is none, and clears
        // it.
        int result = pendingType;
        pendingType = -1;
        return result;
    }

    /** Read one byte, switching mode at section tags. */
    @Override
    public int read () throws IOException {
        // Each -1 from a mode ends the section: the stream resets to plain mode, then takes the
        // mode of the tag just consumed. A -1 that is neither end of source nor a tag just loops
        // again in plain mode.
        while (true) {
            int valueN;
            if (inflating) {
                valueN = readByte();
            } else if (decrypt) {
                valueN = readDecryptedByte();
            } else {
                valueN = readRawByte();
            }

            if (valueN == -1) {
                // End of current section - reset state
                configure(false, false, false);

                // Check if at physical end of source (after all sections ended)
                if (endOfSource && bufEnd <= bufStart) {
                    return -1;
                }

                // Check if caller has pending type to consume
                int pending = takePendingType();
                if (pending >= 0) {
                    // Determine type from pending value
                    boolean enc = (pending == 0 || pending == 2);
                    boolean defl = (pending == 1 || pending == 2);
                    configure(false, enc, defl);
                }
                // Loop back - either to read from new state or to read raw data
                continue;
            }
            // Data that is not encrypted is skipped while atEnd is set
            if (atEnd && !decrypt) {
                continue;
            }
            return valueN;
        }
    }

    /** Read bytes, switching mode at section tags. */
    @Override
    public int read (byte buf[], int off, int len) throws IOException {
        // The loop returns as soon as one mode call yields bytes. A count of 0 loops again, and a
        // section end switches mode before retrying.
        int total = -1;
        while (true) {
            int count;
            if (inflating) {
                count = readBytes(buf, off, len);
            } else if (decrypt) {
                count = readDecrypted(buf, off, len);
            } else {
                count = readRaw(buf, off, len);
            }

            if (count == -1) {
                // End of current section - reset state
                configure(false, false, false);

                // Check if at physical end of source
                if (endOfSource && bufEnd <= bufStart) {
                    return -1;
                }

                // Check if caller has pending type to consume
                int pending = takePendingType();
                if (pending >= 0) {
                    boolean enc = (pending == 0 || pending == 2);
                    boolean defl = (pending == 1 || pending == 2);
                    configure(false, enc, defl);
                }
                // Loop back - either to read from new state or to read raw data
                continue;
            }
            // Data that is not encrypted is skipped while atEnd is set
            if (atEnd && !decrypt) {
                continue;
            }
            if (total < 0) {
                total = count;
            } else {
                total += count;
            }
            if (total > 0) {
                return total;
            }
        }
    }

    /** Skip bytes. */
    @Override
    public long skip (long count) throws IOException {
        // Returns -1 if the source has already ended or the stream ends before anything is
        // skipped. Bytes go through read(), so tags are consumed and sections decoded as in normal
        // reads.
        long skipped = 0;
        if (endOfSource) return -1;
        if (skipBuffer == null) skipBuffer = new byte[512];
        while (skipped >= 0 && count > 0) {
            int n = (int) Math.min(count, skipBuffer.length);
            int r = read(skipBuffer, 0, n);
            if (r > 0) {
                count -= r;
                skipped += r;
            }
            if (r < 0) {
                skipped = (skipped > 0 ? skipped : -1);
                break;
            }
        }
        return skipped;
    }

    /**
     * All instances share one discard buffer; nothing reads its content.
     */
    static byte skipBuffer[];

    // Rethrows a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
        throw (T) thrown;
    }
}
