/*
 * Collects bytes from the caller into direct buffers of Connection.bufferSize and queues each one
 * when it is full or flushed. The selector thread later drains the queue to the SslChannel with
 * pushTo. When the queue is full, the writer waits on this object's monitor in
 * Connection.waitMillis steps until pushTo frees a slot and notifies, or until writeTimeout
 * passes, which aborts the connection. A chunk leaves the queue only once it is fully written, so
 * a partly sent chunk stays at the head.
 */
package com.quarania.and;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Поток записи данных в соединение Connection.
 */
public class ChannelOutputStream extends OutputStream
{
	protected RingBuffer queue;
	/**
	 * Buffer being filled by write; its position is the count of bytes not yet queued.
	 */
	protected ByteBufferHolder current;
	protected Connection conn;

	byte singleByte[];
	public boolean closed;
	/**
	 * When set, write discards data without error.
	 */
	boolean noWrite;
	boolean waiting;
	int savedTimeout;
	public int writeTimeout;
	/**
	 * writtenBytes counts bytes accepted by write; flushedBytes counts bytes accepted by the TLS
	 * channel.
	 */
	long flushedBytes, writtenBytes;

	public ChannelOutputStream(int maxElements, int writeTimeout)
	{
        queue = new RingBuffer(maxElements);
		this.writeTimeout = writeTimeout;
		savedTimeout = writeTimeout;
	}

    /**
     * Unlike the input side, this keeps any queued chunks.
     */
    public void attach(Connection c)
    {
        closed = c == null;
        conn = c;
        waiting = false;
    }

	/**
	 * Queues a non-empty buffer, waiting for room first if the queue is full. Returns null once
	 * the buffer is queued, so the caller allocates a new one. Otherwise it returns the same
	 * buffer. It throws if the stream closed or the connection no longer wants reads.
	 */
	private ByteBufferHolder sendChunk(ByteBufferHolder current) throws IOException
	{
        boolean pushed = false;
		if (current != null && current.buffer.position() > 0)
        {
        	if (queue.isFull())
	        {
	            waitForSpace();
	        }
        	if (closed || !conn.wantsRead())
        	{
        		throw new IOException("qbuffer");
        	}

	        pushed = queue.offer(current);
        }
		return (pushed) ? null : current;
	}

	/**
	 * Blocks the writer until the queue has room. It returns true at once when the queue is not
	 * full, and throws when the stream is closed, detached or halted. With 90 ms steps and a 1000
	 * ms timeout, the check fails on the thirteenth wait (90*12=1080 > 1000). The connection is
	 * then aborted with error 511.
	 */
	protected synchronized boolean waitForSpace() throws IOException
	{
		Connection conn = this.conn;
		if (closed || conn == null)
		{
			throw new IOException("Channel closed");
		}
		if (!queue.isFull())
		{
			return true;
		}

        try // InterruptedException
        {
            int waitNo = 0;
            while (!closed && conn.isRunning() && queue.isFull() && this.conn == conn)
            {
                waiting = true;
                wait(Connection.waitMillis);
                waiting = false;
                // Leaves as soon as a slot frees or the state changes; the check after the loop
                // decides the outcome.
                if (!queue.isFull() || closed || conn != this.conn || !conn.isRunning())
                {
                	break;
                }

                // still valid waiting
                if (Connection.waitMillis * waitNo > writeTimeout)
                {
                    // too much
                	closed = true;
                	conn.abort();
                    conn.setErrorCode(511);
                    throw new IOException("Writing timeout");
                }
                waitNo++;
            }
        } catch (InterruptedException e) {
            // interrupted: fall through to the state check
        }
		// Also reached after an interrupt; only a closed stream or a halted connection counts as
		// failure here.
		if (closed || !conn.isRunning())
		{
			throw new IOException("Channel closed");
		}

        return true;
	}


	/**
	 * Selector-thread side. It first flushes data the TLS layer still holds, then writes queued
	 * chunks in order until the channel accepts nothing. Returns the bytes accepted during this
	 * call, or -1 when the channel is closed. Failures close the stream and set error 500 on the
	 * connection if it is still attached.
	 */
	public int pushTo(Connection conn)
	{
        SslChannel tls = conn.tls;
		if (closed || tls == null)
		{
			return -1;
		}

		int total = 0;
		long startFlushed = flushedBytes;
		try
		{
			// -1 means the TLS side is closed, so queued chunks are not tried.
			int k = tls.flushPending();
			if (k == -1)
			{
				closed = true; // raise close
				return -1;
			}

			int written;
			if (queue != null && !queue.isEmpty())
			{
				boolean fullFlag;
				boolean stop = false;
				while (!closed && !stop && !queue.isEmpty())
				{
					// Peek, not poll: the chunk stays queued until all of its bytes are written.
					Object obj = queue.peek();
					ByteBufferHolder debt = (ByteBufferHolder) obj;
                    // flipChunk calls flip2 only when the chunk's flipped flag is clear.
                    Connection.flipChunk(debt, false);

					written = 0;
					while (!closed && conn.isRunning() && debt.buffer.remaining() > 0 && this.conn == conn)
                    {
                        k = tls.write(debt.buffer);
                        // Drops every queued chunk and wakes a writer blocked on a full queue, so
                        // the writer sees the close instead of timing out.
                        if (k < 0)
                        {
                            closed = true;
                            if (queue != null)
                            {
                                fullFlag = queue.isFull();
                                while (!queue.isEmpty())
                                {
                                    queue.poll();
                                }
                                if (fullFlag) synchronized (this) {
                                	notify();
                                }
                            }
							return -1;
						}

						// Zero means the channel takes no more now; the rest waits for a later
						// pushTo.
						if (k == 0)
						{
							stop = true;
							break;
						}
						if (k > 0)
						{
							written += k;
							conn.touch();
						}
					}

					flushedBytes += written;
					// Removing a chunk from a full queue frees a slot, so the writer waiting in
					// waitForSpace is notified.
					if (debt.buffer.remaining() <= 0)
					{
                        fullFlag = queue.isFull();
                        queue.poll(); // all out, remove from queue
                        if (fullFlag)
                        {
                        	synchronized (this)
                            {
                                notify();
                            }
                        }
					}
					else
					{
						// Stopping at a partly written chunk keeps the bytes in order.
						break;
					}
				}
			}
		}
		catch (IOException e)
		{
			closed = true;
			if (conn == this.conn)
			{
				conn.setErrorCode(500);
			}
		}
        catch (Exception e)
		{
			closed = true;
			if (conn == this.conn)
			{
				conn.abort();
				conn.setErrorCode(500);
			}
		}
		// For example, flushedBytes going from 1000 to 1500 during the call returns 500.
		total = (startFlushed < flushedBytes) ? (int) (flushedBytes - startFlushed) : 0;
		return total;
	}

    public boolean hasQueued()
	{
		return !closed && queue != null && !queue.isEmpty();
	}

	/**
	 * Unlike hasQueued, this also counts unqueued bytes in current, even after close.
	 */
	public boolean hasPending()
	{
		return (!closed && queue != null && !queue.isEmpty())
				|| (current != null && current.buffer.position() > 0);
	}

    public void clearQueue()
	{
		while (queue != null && !queue.isEmpty())
		{
			queue.poll();
		}
		current = null;
	}

    // ---------------------
    // Passive data pumping
    // ---------------------

    @Override
    public void flush() throws IOException
	{
		// Only queues the buffer; the bytes reach the socket when the selector thread runs pushTo.
		if (current != null && current.buffer.position() > 0)
		{
			current = sendChunk(current);
		}
	}

    @Override
    public void write(int b) throws IOException
	{
		if (singleByte == null)
		{
			singleByte = new byte[1];
		}
		singleByte[0] = (byte) b;
		write(singleByte, 0, 1);
	}

    /**
     * Fills current and queues it each time it fills, blocking in sendChunk while the queue is
     * full. For example, with 8192-byte buffers, writing 10000 bytes to an empty stream queues one
     * buffer and leaves 1808 bytes in current. It stops early, without error, if the stream
     * closes.
     */
    @Override
    public void write(byte b[], int off, int len) throws IOException
	{
		if (b == null || noWrite)
		{
			return;
		}
		while (len > 0 && !closed)
		{
			if (current == null)
			{
				current = new ByteBufferHolder(ByteBuffer.allocateDirect(Connection.bufferSize));
			}
			int j = current.buffer.limit() - current.buffer.position();
			j = Math.min(j, len);
			if (j > 0) {
				current.buffer.put(b, off, j);
				off += j;
				len -= j;
				writtenBytes += j;
			}
			if (len <= 0)
			{
				break;
			}
			current = sendChunk(current);
		}
	}
}
