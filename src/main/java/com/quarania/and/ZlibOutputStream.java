/*
 * Writes data to the wrapped stream in sections, each opened and closed by a text tag naming its
 * mode (deflated, CBC-encrypted, or both), with plain untagged data between them. setModes only
 * records the wanted mode; the next write sees it differs from the active one and calls
 * beginSection, which ends the old section, writes the tags and lazily creates the cipher or
 * deflater. Short writes collect in a pending buffer until flush, close or a larger write sends
 * them through the current pipeline.
 */
package com.quarania.and;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ZLIB (RFC 1950) + block cipher encryption + DEFLATE compression
 * with section tags for nested data formats.
 * <p>Sections start with {@code <t9s_____D23>} (encrypted), {@code <t9s_____D3P>} (deflated)
 * or {@code <t9s_____D6R>} (both) and end with the matching closing tag.</p>
 */
public class ZlibOutputStream extends OutputStream {

    public static final byte[] TAG_D23 = "t9s_____D23".getBytes();
    public static final byte[] TAG_D3P = "t9s_____D3P".getBytes();
    public static final byte[] TAG_D6R = "t9s_____D6R".getBytes();
    public static final byte[] TAG_X1P = "t9s_____x1P".getBytes();

    private static boolean debug = false;

    protected OutputStream out;
    protected boolean encrypting;
    protected boolean deflating;
    protected boolean encryptActive;
    protected boolean deflateActive;
    protected byte[] tagName;
    protected BlockCipher keyProvider;
    protected ZlibDeflater deflater;
    CbcMode cipher;
    private int blockSize;
    private byte[] cipherIn, cipherOut;
    private int blockPos;
    private boolean headerWritten;
    private byte[] singleByte;
    Resource rand;
    protected byte[] deflateChunk;
    private byte[] header;
    private int headerLen;

    public ZlibOutputStream (OutputStream out, Resource rand) {
        this.out = out;
        this.rand = rand;
        // Buffer for pending small writes and section tags.
        header = rand.getBytes(5);
        headerLen = 0;
    }

    // Finish the current section and write the tags for the new mode.
    private void beginSection () throws IOException {
        // Pending bytes belong to the old section, so they go through its pipeline first; when it
        // was deflated, finishing the deflater pushes the compressed stream and its trailer into
        // the cipher or out.
        if (headerLen > 0) {
            if (deflateActive) {
                deflater.setInput(header, 0, headerLen);
                headerLen = 0;
                drainDeflater(encryptActive);
            }
            // When deflating, the pending count was already cleared, so this loop copies nothing;
            // finishBlock pads the last block, and clearing headerWritten makes the next section
            // start with a new IV block.
            if (encryptActive) {
                for (int i = 0; i < headerLen; i++) {
                    cipherIn[blockPos++] = header[i];
                    if (blockPos >= blockSize)
                        flushBlock();
                }
                finishBlock();
                headerWritten = false;
                blockPos = 0;
            }
            if (headerLen > 0 && !encryptActive && !deflateActive)
                out.write(header, 0, headerLen);

            headerLen = 0;
        }
        // The closing tag is built in the pending buffer, which must hold the tag name plus three
        // bytes.
        if (tagName != null) {
            header[headerLen++] = '<';
            header[headerLen++] = '/';
            for (int i = 0; i < tagName.length; i++)
                header[headerLen++] = tagName[i];
            header[headerLen++] = '>';
            out.write(header, 0, headerLen);
            headerLen = 0;
        }
        tagName = null;
        // Active flags now equal the wanted ones, so write does not call this again until setModes
        // changes a mode.
        deflateActive = deflating;
        encryptActive = encrypting;
        if (deflating || encrypting) {
            if (deflating && encrypting) {
                tagName = TAG_D6R;
            } else if (encrypting) {
                tagName = TAG_D23;
            } else if (deflating) {
                tagName = TAG_D3P;
            }
            if (tagName != null) {
                header[headerLen++] = '<';
                for (int i = 0; i < tagName.length; i++)
                    header[headerLen++] = tagName[i];
                header[headerLen++] = '>';
                out.write(header, 0, headerLen);
                headerLen = 0;
            }
            if (encrypting) {
                // The cipher and block buffers are created once with the key provider's block
                // length and reused by later sections.
                if (cipher == null) {
                    blockSize = keyProvider.getBlockLength();
                    cipher = new CbcMode (keyProvider);
                    cipherIn = new byte [blockSize];
                    cipherOut = new byte [blockSize];
                }
                blockPos = 0;
                headerWritten = false;
            }
            if (deflating) {
                // The default deflater (level 6 with ZLIB header) is reused by later sections
                // after a reset.
                if (deflater == null) {
                    deflater = new ZlibDeflater();
                    deflateChunk = new byte [512];
                } else
                    deflater.reset();
            }
        }
    }

    // Encrypt one full block, emitting IV on first block.
    private void flushBlock () throws IOException {
        // First block of a section: an IV from the CBC mode is encrypted with the bare key and
        // written ahead of the data, which the reading side decrypts into its chaining block.
        if (!headerWritten) {
            headerWritten = true;
            keyProvider.encryptBlock(cipher.generateIv(), cipherOut);
            out.write(cipherOut, 0, blockSize);
        }
        cipher.encryptBlock(cipherIn, cipherOut);
        out.write(cipherOut, 0, blockSize);
        blockPos = 0;
    }

    // Pad the last block with random bytes; its final byte holds the data length.
    public void finishBlock () {
        try {
            // Random bytes fill blockPos up to the second-last byte and the last byte holds the
            // data count; with 16-byte blocks and 5 data bytes, bytes 5 to 14 are random and byte
            // 15 is 5.
            for (int i = (blockPos == blockSize ? 0 : blockPos); i < blockSize - 1; i++)
                cipherIn[i] = (byte)DhExchange.nextRandomInt();
            cipherIn[blockSize - 1] = (byte)blockPos;
            flushBlock();
        } catch (IOException e) {
            // Ignore.
        }
    }

    public void setKeyProvider (BlockCipher op) {
        this.keyProvider = op;
    }

    public void drainDeflater (boolean encrypt) throws IOException {
        // Setting the finish flags makes the deflater emit its final block and, with a header, the
        // Adler-32 trailer; the loop drains that output in 512-byte chunks.
        deflater.finish2();
        while (!deflater.finished()) {
            byte buf [] = deflateChunk;
            int count = deflater.deflate(buf, 0, buf.length);
            if (count <= 0) break;
            if (encrypt) {
                for (int i = 0; i < count; i++) {
                    cipherIn[blockPos++] = buf[i];
                    if (blockPos >= blockSize)
                        flushBlock();
                }
            } else
                out.write(buf, 0, count);
        }
        if (!deflater.finished()) throw new InternalError("Can't deflate all input?");
        out.flush();
    }

    public void setModes (boolean deflate, boolean encrypt) {
        // Only records the wanted modes; tags and pipeline changes happen on the next write.
        if (deflating != deflate || encrypting != encrypt) {
            deflating = deflate;
            encrypting = encrypt;
        }
    }

    // Drain all deflater output into the cipher/pipeline until input is consumed.
    protected void drainDeflaterFully (boolean encrypt) throws IOException {
        // Unlike drainDeflater this never sets the finish flags, so the deflate stream stays open
        // and output is read only until the engine has taken all input.
        while (!deflater.needsInput()) {
            byte buf [] = deflateChunk;
            int count = deflater.deflate(buf, 0, buf.length);
            if (count <= 0) break;
            if (encrypt) {
                for (int i = 0; i < count; i++) {
                    cipherIn[blockPos++] = buf[i];
                    if (blockPos >= blockSize)
                        flushBlock();
                }
            } else
                out.write(buf, 0, count);
        }
        if (!deflater.needsInput()) throw new InternalError("Can't deflate all input?");
    }

    @Override
    public void close () throws IOException {
        // Flush buffered bytes before tag/trailer handling.
        flushPending(deflating, encrypting);
        // Order matters: the deflate trailer must enter the cipher before finishBlock pads and
        // writes the last block, and the closing tag follows the encrypted data.
        if (deflating) {
            drainDeflater(encrypting);
        }
        if (encrypting) {
            finishBlock();
        }
        if (tagName != null) {
            header[headerLen++] = '<';
            header[headerLen++] = '/';
            for (int i = 0; i < tagName.length; i++)
                header[headerLen++] = tagName[i];
            header[headerLen++] = '>';
            out.write(header, 0, headerLen);
            headerLen = 0;
        }
        encrypting = false;
        deflating = false;
        encryptActive = false;
        deflateActive = false;
        tagName = null;
        headerWritten = false;
        blockPos = 0;
        headerLen = 0;
        out.close();
    }

    @Override
    public void flush () throws IOException {
        // A partial cipher block stays in cipherIn and the deflate stream is not finished, so not
        // every byte written so far reaches out.
        flushPending(deflating, encrypting);
        out.flush();
    }

    @Override
    public void write (int b) throws IOException {
        if (singleByte == null) singleByte = new byte [1];
        singleByte[0] = (byte) b;
        write(singleByte, 0, 1);
    }

    @Override
    public void write (byte buf[], int off, int len) throws IOException {
        if (buf == null) return;
        if (deflating != deflateActive || encrypting != encryptActive)
            beginSection();
        // Writes at least as long as the pending buffer bypass it, after its pending bytes are
        // sent so order is kept.
        if (len >= header.length) {
            flushPending(deflating, encrypting);
            if (deflating) {
                deflater.setInput(buf, off, len);
                drainDeflaterFully(encrypting);
            } else if (encrypting) {
                for (int i = 0; i < len; i++) {
                    cipherIn[blockPos++] = buf[off + i];
                    if (blockPos >= blockSize)
                        flushBlock();
                }
            } else
                out.write(buf, off, len);
        } else {
            // If the bytes would overflow the free space, pending bytes go out first; for example,
            // with a 16-byte buffer holding 10 bytes, a 7-byte write flushes the 10 and then
            // stores the 7.
            if (len > header.length - headerLen)
                flushPending(deflating, encrypting);
            System.arraycopy(buf, off, header, headerLen, len);
            headerLen += len;
        }
    }

    // Flush the pending bytes through the current pipeline.
    private void flushPending (boolean deflate, boolean encrypt) throws IOException {
        // Uses the same routing as a large write: deflate (and encrypt the result), encrypt alone,
        // or write plain.
        if (headerLen > 0) {
            if (deflate) {
                deflater.setInput(header, 0, headerLen);
                drainDeflaterFully(encrypt);
            } else if (encrypt) {
                for (int i = 0; i < headerLen; i++) {
                    cipherIn[blockPos++] = header[i];
                    if (blockPos >= blockSize)
                        flushBlock();
                }
            } else
                out.write(header, 0, headerLen);
            headerLen = 0;
        }
    }
}
