/*
 * Runs client-side TLS over a SocketChannel with an SSLEngine. handshake() has to finish before
 * read and write move application data, because both return 0 until started is set and move data
 * only once handshakeDone is true. netIn holds ciphertext from the socket, appBuffer holds
 * decrypted plaintext and outbound holds wrapped records waiting to be written. The buffers are
 * kept in read mode (flipped), so remaining() is the unconsumed data. flushOutbound, flushPending
 * and wrapHandshake all lock outbound, and closed is set on end of stream, a -1 write or an engine
 * CLOSED status.
 */
package com.quarania.and;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLSession;

public class SslChannel {
	/**
	 * reset sets timeout to 900, and flushOutbound loops only while it is positive; packetSize is
	 * the session's packet buffer size, recorded when the buffers are first allocated.
	 */
	int timeout, packetSize;

	protected ByteBufferHolder outbound;
	/**
	 * Both buffers start empty (position == limit == 0) after reset, so hasRemaining() is false
	 * until data arrives.
	 */
	protected ByteBuffer appBuffer, netIn;
	/**
	 * Zero-capacity source for wraps that must emit only handshake or close records.
	 */
	protected ByteBufferHolder emptyBuffer;
	/**
	 * Scratch space that readMore uses to move a partial record to the front of netIn.
	 */
	protected ByteBuffer spareBuffer;
	protected SSLEngine engine;
	/**
	 * outboundClosed makes close() run once, while closed marks the whole channel unusable.
	 */
	protected boolean closed = false, handshakeDone, outboundClosed = false;
	protected SSLEngineResult.HandshakeStatus handshakeStatus;

	public Connection connection;
	public SocketChannel channel;
	protected boolean started;
	protected SSLContext sslContext;

	public SslChannel(Connection connection, SocketChannel channel, SSLContext ctx) {
		this.connection = connection;
		this.channel = channel;
		sslContext = ctx;
	}

	/**
	 * Serves buffered plaintext first and touches the socket only when appBuffer is empty; it then
	 * unwraps one record and copies again. It returns the bytes copied, -1 if none were copied and
	 * the channel is closed, and 0 otherwise.
	 */
	public int read(ByteBuffer dst) throws IOException {
		int ret = 0;

		if (closed)
		{
			throw new IOException("closed");
		}
		if( ! started || dst.remaining() == 0)
			return ret;

		if(handshakeDone)
		{
			int remAppBuffer = appBuffer.remaining();
			int remDest = dst.remaining();

			int minRem = Math.min(remAppBuffer, remDest);
			if(minRem > 0 )
			{
				// put(ByteBuffer) throws when the source has more remaining than the destination,
				// so a smaller dst is filled byte by byte. Example: 100 plaintext bytes and a
				// 40-byte dst copy 40 and leave 60, so the socket is not read on this call.
				if( minRem == remAppBuffer)
				{
					dst.put(appBuffer);
				}
				else
				{
					for(int i=0; i < minRem; i++)
						dst.put(appBuffer.get());				
				}
				ret += minRem;
			}
 
			remAppBuffer = appBuffer.remaining();
			if(remAppBuffer <= 0) 
			{
				// The socket is refilled only when netIn is drained, because clear() would
				// otherwise discard a second record that arrived in the same read.
				if( ! netIn.hasRemaining() )
				{
					netIn.clear();
					int read = channel.read(netIn);
					netIn.flip();
					if(read < 0)
						closed = true;
				}

				if( netIn.hasRemaining() )
				{
					appBuffer.clear();
					SSLEngineResult unRes = engine.unwrap(netIn, appBuffer);
					appBuffer.flip();
					remAppBuffer = appBuffer.remaining();
					SSLEngineResult.Status st = unRes.getStatus();
					if(st == SSLEngineResult.Status.CLOSED)
						closed = true;

					// The record is incomplete, so readMore keeps the partial bytes and reads more
					// before unwrapping again.
					if(st == SSLEngineResult.Status.BUFFER_UNDERFLOW) 
					{
						unRes = readMore();
						remAppBuffer = appBuffer.remaining();
					}
				}
			}

			//If still have remaining because of incomplete min_rem:
			minRem = Math.min(remAppBuffer, dst.remaining());
			// Copies plaintext from the unwrap that was just done, so one call can return bytes
			// from both the old and the new record.
			if(minRem > 0)
			{
				if( minRem == remAppBuffer)
				{
					dst.put(appBuffer);
				}
				else
				{
					for(int i=0; i < minRem; i++)
						dst.put(appBuffer.get());
				}
				ret += minRem;
			}
		}

		// Bytes are returned ahead of the end-of-stream signal, so the last plaintext is delivered
		// before -1.
		if(ret > 0)
			return ret;
		if(closed)
			return -1;
		return 0;
	}

	/**
	 * Until the buffers exist (netIn is null), only the flags are reset. Otherwise every buffer is
	 * emptied in read mode so no stale data looks pending.
	 */
	public void reset() 
	{
		if(netIn != null)
		{
			this.outbound.reset();
			appBuffer.clear();
			this.emptyBuffer.buffer.clear();
			this.outbound.buffer.position(0);
			this.outbound.buffer.limit(0);
			this.appBuffer.position(0);
			this.appBuffer.limit(0);
			this.netIn.clear();
			this.netIn.position(0);
			this.netIn.limit(0);
			this.spareBuffer.clear();
		}
		
		handshakeDone = false;
		closed = false;
		outboundClosed = false;
		started = false;
		timeout = 900;

	}

	/**
	 * Returns the number of bytes taken from src, not the number written to the socket. New data
	 * is wrapped only when earlier records are fully drained; otherwise it returns 0 and the
	 * caller must retry.
	 */
	public int write(ByteBuffer src) throws IOException {
		int ret = 0;
		
		if (closed)
		{
			throw new IOException("sscclosed");
		}
		
		if( ! started )
			return ret;

		flushPending();
		if(handshakeDone && ! this.outbound.hasRemaining())
		{
			this.outbound.reset();
			SSLEngineResult engRes = this.engine.wrap(src, this.outbound.buffer);
			this.outbound.flip2();
			ret = engRes.bytesConsumed();
			
			int wt = channel.write(this.outbound.buffer);
			if(wt == -1) 
			{
				closed = true; 
				ret = -1;
			}
		}

		return ret;
	}

	/**
	 * Writes pending records in a loop, sleeping 18 ms between tries while holding the outbound
	 * lock, until they drain or the channel closes. Returns false only when closed.
	 */
	protected boolean flushOutbound() throws IOException, InterruptedException 
	{
		boolean ret = true;
		if (outbound.hasRemaining())
		{
			synchronized (outbound)
			{
				while (!closed && timeout > 0 && outbound.hasRemaining()) {
					if (channel.write(outbound.buffer) == -1)
					{
						closed = true;
					}
					Thread.sleep(18);
				}
			}
		}
		ret = !closed ? true : false;
		return ret;
	}

	/**
	 * Makes a single write attempt and leaves any partial remainder for the next call.
	 * hasRemaining is checked again under the lock because another thread may have drained
	 * outbound.
	 */
	public int flushPending() throws IOException {
		int ret = -1;
		if( outbound.hasRemaining() ) 
		{
			synchronized(outbound) 
			{
				if(( outbound.hasRemaining() ))
				{
					if (channel.write(outbound.buffer) == -1)
					{
						closed = true;
					}
					if(closed || ( ! outbound.hasRemaining() ))
					{
						outbound.notify();
					}
				}
			}
		}

		ret = !closed ? 1 : -1;
		return ret;
		
	}

	/**
	 * Returns 0 once the handshake is done and -1 if it stopped first, for example because the
	 * channel closed or the thread was interrupted.
	 */
	public int handshake() throws IOException, InterruptedException 
	{
		int ret = 0;

		if( handshakeDone)
			return 0;

		if(! started)
		{
			this.engine = sslContext.createSSLEngine();
			SSLSession session = engine.getSession();

			// Buffers are allocated once, sized from the session, and reused on later handshakes
			// unless releaseInput cleared netIn.
			if(this.netIn == null)
			{
				packetSize = session.getPacketBufferSize();
				int appSize = session.getApplicationBufferSize();
				this.outbound = new ByteBufferHolder(ByteBuffer.allocateDirect(packetSize));
				this.appBuffer = ByteBuffer.allocateDirect(appSize);
				this.netIn = ByteBuffer.allocateDirect(packetSize);
				this.spareBuffer = ByteBuffer.allocateDirect(packetSize);
				this.emptyBuffer = new ByteBufferHolder(ByteBuffer.allocateDirect(0));
			}
			// reset clears started, so started must be set after it.
			reset();

			// Client mode has to be chosen before beginHandshake.
			this.engine.setUseClientMode(true);
			this.engine.beginHandshake();
			this.handshakeStatus = this.engine.getHandshakeStatus();

			started = true;
		}
		// Records left from an earlier call go out before new ones are produced.
		if( ! flushOutbound())
		{
			return 0;
		}

		try
		{
			while( ! ( handshakeDone || closed ))
			{
				switch(handshakeStatus)
				{
					case NOT_HANDSHAKING:
					{
						throw new IOException("NOT_HANDSHAKING during handshake");
					}
					case FINISHED:
					{
						handshakeDone = true;
						break;
					}
					case NEED_WRAP:
					{
						SSLEngineResult res = wrapHandshake();
						flushOutbound();

						if(res.getStatus() != Status.OK)
						{
							closed = true;
							throw new IOException("Unexpected status:" + res.getStatus() + " during handshake WRAP.");
						}

						// wrapHandshake has already stored the new status, so delegated tasks run
						// immediately instead of on the next loop.
						if(handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK)
						{
							handshakeStatus = runDelegatedTasks();
						}
						break;
					}
					case NEED_TASK:
					{
						handshakeStatus = runDelegatedTasks();
						break;
					}
					case NEED_UNWRAP:
					{
						// unwrapHandshake updates handshakeStatus and handshakeDone itself, so its
						// result is not needed here.
						SSLEngineResult res = unwrapHandshake();
						break;
					}
					default:
					{
						closed = true;
						throw new IllegalStateException("Invalid handshake status:"+handshakeStatus);
					}
				}
				Thread.sleep(1);
			}
		} 
		catch (InterruptedException ex) 
		{
		}

		// Sends any last record, such as the client's Finished message, that was wrapped but not
		// yet fully written.
		if( ! closed && handshakeDone && outbound.hasRemaining() )
		{
			flushOutbound();
		}

		ret = ! handshakeDone ? -1 : 0;

		return ret;
	}

	/**
	 * Runs each delegated task on the calling thread until none remain, then returns the engine's
	 * updated status.
	 */
	protected HandshakeStatus runDelegatedTasks() {
		for (;;) 
		{
			Runnable task = engine.getDelegatedTask();
			if( ! (task != null))
				break;

			task.run();
		}

		return engine.getHandshakeStatus();
	}

	/**
	 * The wrap, flip and first write all happen under the outbound lock, so a concurrent flush
	 * never sees the buffer half reset.
	 */
	protected SSLEngineResult wrapHandshake() throws IOException {
		SSLEngineResult engRes;
		synchronized(this.outbound) 
		{
			outbound.reset();
			engRes = engine.wrap(emptyBuffer.buffer, outbound.buffer);
			outbound.flip2();
			flushPending(); 
		}

		this.handshakeStatus = engRes.getHandshakeStatus();
		if( this.handshakeStatus == HandshakeStatus.FINISHED )
			this.handshakeDone = true;

		return engRes;

	}

	public boolean hasPendingOutput() 
	{
		return this.outbound.hasRemaining();
	}

	/**
	 * Keeps unwrapping while the status is OK and the engine still needs to unwrap, which consumes
	 * several records from one socket read. Returns null if end of stream comes before any unwrap.
	 */
	protected SSLEngineResult unwrapHandshake() throws IOException, InterruptedException {
		SSLEngineResult engRes = null;
		boolean done = false;
		do
		{
			if(! netIn.hasRemaining())
			{
				netIn.clear();
				int read = channel.read(netIn);
				// When nothing has arrived yet, it waits 18 ms; the empty netIn then gives
				// BUFFER_UNDERFLOW, and readMore tries the socket again.
				if(read == 0) 
				{
					Thread.sleep(18);
				}
				netIn.flip();
				if(read < 0) 
				{
					closed = true;
					return engRes;
				}
			}

			appBuffer.clear();
			engRes = engine.unwrap(netIn, appBuffer);
			appBuffer.flip();
			if(engRes.getStatus() == SSLEngineResult.Status.CLOSED) 
			{
				closed = true;
			}
			else if(engRes.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) 
			{
				engRes = readMore();
			}

			if(closed) 
			{
				return engRes;
			}

			if(engRes != null) 
			{
				if ((engRes.getStatus() == SSLEngineResult.Status.OK)
						&& (engRes.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED)) 
				{
					handshakeDone = true;
				} 

				handshakeStatus = engRes.getHandshakeStatus();
				if ((engRes.getStatus() == SSLEngineResult.Status.OK)
						&& (engRes.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK)) 
				{
					handshakeStatus = runDelegatedTasks();
				}
				done = ( 
						(engRes.getStatus() == SSLEngineResult.Status.OK) 
						&& (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP));
			} 
			else 
			{
				done = (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP);
			}
		} while (done);

		return engRes;
	}

	/**
	 * A close_notify is sent only if the handshake finished, the channel is still open and the
	 * connection is readable.
	 */
	public void close() throws IOException 
	{
		if(this.outboundClosed)

			return;
		this.outboundClosed = true;

		if(this.started) 
		{
			this.engine.closeOutbound();
			if(
					( ! closed)
					&& handshakeDone && connection.isReadable()) 
			{
				// Records already buffered get one write attempt before outbound is cleared to
				// hold the close_notify.
				flushPending(); 
				this.outbound.buffer.clear();
				SSLEngineResult engRes = this.engine.wrap( this.emptyBuffer.buffer, this.outbound.buffer);
				if(engRes.getStatus() != SSLEngineResult.Status.CLOSED) 
				{
					return;
				}
				this.outbound.flip2();
				int wt = channel.write(this.outbound.buffer);
				if(wt != -1) 
				{
					flushPending();
				}
			}
		}
		closed = true;

	}

	public void releaseInput() 
	{
		// With netIn null, the next handshake allocates every buffer again and reset skips
		// clearing them.
		netIn = null;
		return;
	}
	

	// Keeps the partial packet, reads more from the channel and retries the unwrap.
	SSLEngineResult readMore() throws IOException 
	{
		SSLEngineResult res;
		// Moves the unconsumed bytes to the front of netIn and reads after them. Example: 300
		// bytes left at position 700 are copied to 0..300, the read appends n bytes, and the flip
		// exposes 300+n. Returns null on end of stream.
		this.spareBuffer.clear();
		spareBuffer.put(netIn);

		this.spareBuffer.flip();
		this.netIn.clear();
		netIn.put(this.spareBuffer);
		netIn.limit(netIn.capacity());

		int readMore = channel.read(this.netIn);
		if(readMore < 0) 
		{
			closed = true;
			res = null;
		} else 
		{
			netIn.flip();
			appBuffer.clear();
			res = engine.unwrap(netIn, appBuffer);
			appBuffer.flip();
		}

		return res;
	}

}
