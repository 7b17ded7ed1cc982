/*
 * Ties one non-blocking socket channel to its TLS wrapper, its selection key and a pair of
 * buffered streams, and holds the flags the selector loop reads. The constructor builds both
 * streams with queues sized 64 and attaches them; SelectorLoop sets tls and key afterwards. abort
 * stops both streams and drops their data, while detach also unbinds them and clears the channel
 * and TLS references.
 */
package com.quarania.and;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * TCP-соединение, с подвязанными на него потоками и обёрткой SSL-канала.
 */
public class Connection
{
	/**
	 * Step length of writer waits in ChannelOutputStream.waitForSpace.
	 */
	public static int waitMillis = 90; // maximal while (cond) {sleep(waitMillis)}
	public static int bufferSize = 8 * 1024; // buffers are allocated this size

	public SelectionKey key;
	public SslChannel tls;
	public boolean connecting, connected;

	/**
	 * reopenSelector registers channels again with interestOps, or with OP_READ when it is 0.
	 */
	int interestOps, savedInterest;
	long lastActivity;
	boolean closed, halted;

	public SocketChannel channel;

	ChannelInputStream input;
	ChannelOutputStream output;

	/**
	 * fillFrom sets readPending when it stops on a full input queue. readDisabled makes isReadable
	 * false, which holds back pushTo in the loop's connection pass.
	 */
	boolean readDisabled, readPending;
	int errorCode;

    public Connection(SocketChannel sc, int readTimeout)
    {
        channel = sc;
		input = new ChannelInputStream(64, readTimeout);
		// The output stream takes the read timeout as its write timeout.
		output = new ChannelOutputStream(64, readTimeout);
		input.attach(this);
		output.attach(this);
    }

    public static void flipChunk(ByteBufferHolder bbh, boolean force)
	{
		if (!bbh.flipped)
		{
			bbh.flip2();
		}
	}

	/**
	 * When the key is missing or cancelled, the new value is only recorded.
	 */
	public void setInterest(int newInterest)
    {
        if (interestOps != newInterest)
        {
            interestOps = newInterest;
            savedInterest = newInterest;
			if (key != null && key.isValid())
            {
                key.interestOps(newInterest);
            }
        }
    }

	public boolean isReadable()
	{
		return !readDisabled;
	}

	public void setErrorCode(int i)
	{
		errorCode = i;
	}

	public boolean isRunning()
	{
		return !halted;
	}

	public void touch()
	{
		lastActivity = System.currentTimeMillis();
	}

    /**
     * The loop keeps OP_WRITE interest while this holds.
     */
    public boolean wantsWrite()
    {
    	return !(output.closed | input.closed)
                && (output.hasQueued() || (tls != null && tls.hasPendingOutput()));
    }

    public boolean wantsRead()
    {
        return !closed && !input.closed && !output.closed;
    }

    /**
     * Leaves the channel and key in place; SelectorLoop.closeChannel releases them.
     */
    public void abort()
	{
		closed = true;
		input.closed = true;
		output.closed = true;
		readPending = false;
		input.clearQueue();
		output.clearQueue();
	}

    public boolean keyValid()
    {
        // A connection without a key counts as valid.
        return key == null || key.isValid();
    }

	public long getLastActivity()
	{
		return lastActivity;
	}

    public boolean canFlush()
    {
        return !(output.closed | input.closed) && output.hasPending();
    }

    public void detach()
	{
		closed = true;
		input.attach(null);
		output.attach(null);
		channel = null;
		tls = null;
	}

	public InputStream getInput()
	{
		return input;
	}

	public OutputStream getOutput()
	{
		return output;
	}
}
