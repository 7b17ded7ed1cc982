/*
 * Buffers incoming TLS data for a blocking reader. The selector thread calls fillFrom to read
 * chunks from the connection's SslChannel into a bounded ring queue. The consuming thread calls
 * read or available, which drain the current chunk and take the next one through awaitData. The
 * two sides meet on this object's monitor: fillFrom notifies when it adds to an empty queue or a
 * reader is waiting, and awaitData waits in pollMillis steps. attach(null) marks the stream
 * closed.
 */
package com.quarania.and;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Поток, являющийся источником данных, принимаемых из соединения Connection.
 */
public class ChannelInputStream extends InputStream
{
	/**
	 * Length of each wait step in awaitData. With 90 and a timeout of 1000, the read fails at step
	 * 12, because 12*90=1080 exceeds 1000.
	 */
	public static int pollMillis = 90; // period for data poll

	/**
	 * Filled chunks waiting to become current. Its capacity bounds how far the reader can lag
	 * behind fillFrom.
	 */
	protected RingBuffer queue;
	/**
	 * Chunk being drained by read. When it is null or empty, the next chunk must come from queue.
	 */
	protected ByteBufferHolder current;
	/**
	 * Waits and error codes check that this still matches, so a connection that has been replaced
	 * is left alone.
	 */
	protected Connection conn;

	byte singleByte[];
	public boolean closed;
	/**
	 * Set only around wait() in awaitData, so fillFrom notifies even when the queue already held
	 * chunks.
	 */
	boolean waiting;
	int readTimeout;
	/**
	 * totalBytes counts bytes received by fillFrom; bytesRead counts bytes handed to callers.
	 */
	int totalBytes, bytesRead;

    public ChannelInputStream(int maxElements, int readTimeout)
    {
        super();
        queue = new RingBuffer(maxElements);
		this.readTimeout = readTimeout;
	}

    /**
     * Makes the next queued chunk current and returns 1 when it does. It returns -1 when current
     * still has bytes, when the stream is closed or detached, after an interrupt, or when polling
     * found nothing. A timeout of zero or less polls without waiting. A positive timeout waits;
     * once the timeout is exceeded, it closes the stream, sets error 411 and throws.
     */
    protected synchronized int awaitData(int timeout) throws IOException
    {
        int taken = -1;
        Connection conn = this.conn;
        if (closed || conn == null)
        {
            return taken;
        }

        try // InterruptedException
        {
            if (current != null && current.buffer.remaining() > 0)
            {
                return taken;
            }

            // Ends when the stream closes or another connection is attached, so this reader never
            // gets a newer connection's data.
            for (int waitNo = 0; !closed && conn == this.conn; waitNo++) {
                boolean toiled = waitNo * pollMillis > timeout;
                ByteBufferHolder buf = pollChunk();
                if (buf != null) {
                    current = buf;
                    return 1;
                }
                if (closed) {
                    break;
                }
                if (toiled) {
                    if (timeout > 0) {
                        closed = true;
                        if (conn == this.conn) {
                            conn.readPending = false;
                            conn.setErrorCode(411);
                        }
                        throw new IOException("RTi");
                    }
                    break;
                }
                if (timeout > 0) {
                    waiting = true;
                    // Releases the monitor, so a notify from fillFrom can end the step early.
                    wait(pollMillis);
                    waiting = false;
                }
            }
        } catch (InterruptedException e) {
            // interrupted: report no data
        }
        return taken;
    }

    /**
     * Binds the stream to a connection and drops any queued or partly read chunks.
     */
    public void attach(Connection c)
	{
        closed = c == null;
        conn = c;
        while (!queue.isEmpty())
        {
        	queue.poll();
        }
        current = null;
        waiting = false;
    }

    /**
     * The selector loop checks this before retrying a read that stopped on a full queue.
     */
    public boolean canRead()
	{
		return !(closed | queue.isFull());
	}

	@Override
	public int available() throws IOException
	{
		int available = 0;
		ByteBufferHolder current = this.current;
		int remaining;
		if (current == null)
		{
			remaining = 0;
		}
		else
		{
			remaining = current.buffer.remaining();
		}
		// With current drained, a zero-timeout awaitData moves the next chunk in. For example, an
		// empty current and a queued 500-byte chunk give 500.
		if (remaining <= 0 && awaitData(0) > 0)
		{
			ByteBufferHolder next = this.current;
			if (next != null)
			{
				available = next.buffer.remaining();
			}
		}
		else
		{
			available = remaining;
		}
		return available;
	}

	ByteBufferHolder pollChunk()
	{
		return (!queue.isEmpty()) ? ((ByteBufferHolder) queue.poll()) : null;
	}

	/**
	 * Reads into fresh buffers until the queue fills, the channel has no data, or it ends or
	 * fails. Returns the bytes queued by this call; if none were queued, it returns 0 for no data
	 * or -1 for closed.
	 */
	public int fillFrom(Connection conn)
	{
		SslChannel tls = conn.tls;
		if (closed || tls == null)
		{
			return -1;
		}
        boolean full = queue.isFull();
		int k = 0, total = 0;
		ByteBufferHolder bbh;
		while (!(full | closed))
		{
            bbh = new ByteBufferHolder(ByteBuffer.allocateDirect(Connection.bufferSize));
            try
			{
                k = tls.read(bbh.buffer);
			}
			catch (IOException e)
			{
				// closed
                closed = true;
				k = -1;
				if (conn == this.conn)
				{
					conn.setErrorCode(400);
				}
				e.printStackTrace();
				break;
			}
            catch (Exception e)
			{
				// closed
				closed = true;
				k = -1;
				if (conn == this.conn)
				{
					conn.setErrorCode(400);
				}
				break;
			}
			if (k > 0)
			{
				total += k;
				totalBytes += k;
				conn.touch();
                boolean empty = queue.isEmpty();
				bbh.flip2();
                queue.offer(bbh);
                // Wakes a reader that may be waiting. When the queue already held chunks, a 1 ms
                // sleep lets the woken reader run before more are added.
                if (empty || waiting)
                {
                	synchronized (this)
                    {
                        notify();
                    }
                    if (!empty)
                    {
                    	try
						{
							Thread.sleep(1);
						}
						catch (InterruptedException e)
						{
						}
                    }
                }
                full = queue.isFull();
				continue;
			}
			if (k < 0)
            {
                closed = true;

                break;
            }
			// k == 0: nothing more to read now, so stop without closing.
			break;
		}
		if (closed)
		{
			if (conn == this.conn)
			{
				conn.abort();
			}
			full = false;
		}
        // Stays true only when reading stopped on a full queue, so the loop retries once canRead
        // allows.
        conn.readPending = full;
		if (total > 0)
		{
			k = total;
		}
		return k;
	}
	

	public void clearQueue()
	{
		while (!queue.isEmpty())
		{
			queue.poll();
		}
		current = null;
	}

	@Override
    public int read() throws IOException
    {
        if (singleByte == null)
        {
            singleByte = new byte[1];
        }
        // Masking gives 0..255, so a data byte cannot be mistaken for the -1 end marker.
        return (read(singleByte, 0, 1) < 0) ? -1 : (singleByte[0] & 0xff);
    }

    /**
     * Copies from at most one chunk per call and returns as soon as any bytes are copied. It waits
     * with readTimeout only while current is empty. With nothing copied, it returns -1 once closed
     * and 0 otherwise, for example after an interrupted wait.
     */
    @Override
    public int read(byte b[], int off, int len) throws IOException
	{
		int readBytes = 0;
        while (len > 0)
		{
			ByteBufferHolder current = this.current;
			if (current != null)
			{
				int j = Math.min(current.buffer.remaining(), len);
				if (j > 0)
				{
					current.buffer.get(b, off, j);
	                off += j;
	                readBytes += j;
	                len -= j;
	                bytesRead += j;
	                break;
				}
			}
			if (awaitData(readTimeout) < 0)
			{
				break;
			}
		}

		if (readBytes <= 0)
		{
			readBytes = (closed) ? -1 : 0;
		}
		return readBytes;
	}
}
