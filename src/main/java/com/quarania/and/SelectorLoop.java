/*
 * Runs one daemon thread that drives every connection. connect creates the shared loop on first
 * use, opens a non-blocking socket, wraps it in an SslChannel and registers it. The run loop then
 * polls the selector, completes connects, moves data through pushTo and fillFrom, steps TLS
 * handshakes and closes idle or timed-out connections. Caller threads add to the connections list
 * and the loop removes from it, with both additions and removals locking the list. If selection
 * fails, reopenSelector moves every live channel to a new selector.
 */
package com.quarania.and;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.security.SecureRandom;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Единый цикл-потока, где используется SelectorProvider (Selector+SocketChannel+чтение/запись потоков через ChannelInputStream и ChannelOutputStream)
 */
public class SelectorLoop extends Thread
{
    private static SelectorLoop instance = null;
    private static Object lock = new Object();

	
    SSLContext sslContext;

    /**
     * Builds a TLS context with the default key and trust managers and installs its socket factory
     * as the HttpsURLConnection default. On failure, sslContext stays null and the next connect
     * tries again.
     */
    protected void initSsl()
    {
    	try
    	{
    	    sslContext = SSLContext.getInstance("TLS");
    	    sslContext.init(null, (TrustManager[]) null, new SecureRandom());
    	    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    	}
    	catch (Exception e)
    	{
			e.printStackTrace();
    	}    	
    }

	
    ObjectArrayList connections = new ObjectArrayList();
    /**
     * A connection with no activity for this long is closed with error 611, whatever its state.
     */
    int timeoutMillis = 180 * 1000; // безоговорочный таймаут
    /**
     * Applies to connections that can neither read nor flush; at 0 or below they close on the
     * first pass.
     */
    int idleLimit; // таймаут простоя после последней активности
	
    private Selector selector;
    public boolean running;

    public SelectorLoop()
    {
        super();
        connections = new ObjectArrayList();
        try
		{
			selector = SelectorProvider.provider().openSelector();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

        setDaemon(true);
        running = true;
    }
	

    /**
     * Returns the registered connection before the TCP connect completes, or null if any step
     * throws. Output written meanwhile is queued and sent once the handshake ends.
     */
    public static Connection connect(String host, int port, int readTimeoutMillis)
    {
        try
		{
        	boolean init = false;
	        // init records whether this call created the loop, so only that call passes it to
	        // Config.startThread, after the first connection is registered.
	        if (instance == null)
	        {
	        	synchronized (lock)
	        	{
			        if (instance == null)
			        {
			        	instance = new SelectorLoop();
			        	init = true;
			        }
	        	}
	        }
			 
	        if (instance.sslContext == null)
			{
			   instance.initSsl();
			}
 
	        InetAddress addr = InetAddress.getByName(host);
	        SocketChannel channel = SocketChannel.open();
	        channel.configureBlocking(false);
	        channel.connect(new InetSocketAddress(addr, port));
	        channel.socket().setSoTimeout(readTimeoutMillis);
		
	        Connection conn = new Connection(channel, readTimeoutMillis);
	        conn.touch();
	        SslChannel tls = new SslChannel(conn, channel, instance.sslContext);
	        conn.tls = tls;
	        conn.connecting = true;
	        // The attached Connection is how the loop gets from a ready key back to its
	        // connection.
	        SelectionKey sk = channel.register(instance.selector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ
	        													| SelectionKey.OP_WRITE, conn);
	        conn.key = sk;
	        instance.addConnection(conn);
	        if (init)
	        {
	        	Config.startThread(instance, 2, "r");
	        }
	        return conn;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
        return null;
    }
    

    void addConnection(Connection c)
    {
    	synchronized(connections)
    	{
    		connections.add(c);
    	}
    }

	/**
	 * Tears down in order: TLS, key, TLS input, socket and channel. It then aborts and detaches
	 * the connection and removes it from the list. Each step swallows its own failure so the later
	 * steps still run. The socket output is shut down first only while the input stream is open.
	 */
	protected void closeChannel(Connection connection, boolean setState)
	{
		if (connection.tls != null)
		{
			try
			{
				connection.tls.close();
			}
			catch (Exception e)
			{
			}
		}

		SelectionKey key = connection.key;
		if (key != null)
		{
			try
			{
				if (key.isValid())
				{
					key.cancel();
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				key.attach(null);
			}
			catch (Exception e)
			{
			}
		}

		if (connection.tls != null)
		{
			connection.tls.releaseInput();
		}

		try
		{
			if (connection.channel != null)
			{
				Socket socket = connection.channel.socket();
				if (socket != null)
				{
					if (connection.input.closed == false)
					{
						socket.shutdownOutput();
					}
					socket.close();
				}
				connection.channel.close();
			}
		}
		catch (Throwable t)
		{
			Thread.yield();
		}

		
		connection.key = null;
		connection.channel = null;
		connection.abort();
		connection.detach();

		synchronized (connections)
		{
			connections.remove(connection);
		}
	}

    /**
     * Opens a fresh selector and registers each connection that still has a channel and key,
     * cancelling the old key first. If no selector opens, it sleeps three seconds and returns with
     * the old one in place. The old selector is woken and closed last.
     */
    void reopenSelector()
	{
		if (running)
		{
			Selector oldSelector = selector;
			try
			{
				selector = SelectorProvider.provider().openSelector();
			}
			catch (IOException e1)
			{
				try
				{
					sleep(3000);
				}
				catch (InterruptedException e)
				{
					return;
				}
				e1.printStackTrace();
				return;
			}

			int ii = connections.size();
			for (int i = 0; i < ii; i++)
			{
				Connection connection = (Connection) connections.get(i);
				try
				{
					SocketChannel channel = connection.channel; // if not aborted
					if (channel != null && connection.key != null)
					{
						try
						{
							if (connection.key.isValid())
							{
								connection.key.cancel();
							}
						}
						catch (Exception e)
						{
						}
						SelectionKey key = channel.register(selector, connection.interestOps == 0 ? SelectionKey.OP_READ : connection.interestOps, connection);
						connection.key = key;
					}
				}
				catch (Exception e)
				{
				}
			}
			if (oldSelector != null)
			{
				try
				{
					oldSelector.wakeup();
				}
				catch (Exception e)
				{
				}
				try
				{
					oldSelector.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	

	/**
	 * Each pass sleeps 3 ms, polls the selector without blocking, handles ready keys, then walks
	 * all connections for timeouts, handshakes and retried reads and writes. An interrupt during
	 * the sleep ends the thread.
	 */
	@Override
	public void run()
	{
        Iterator it;
        int selectedKeys;
        Connection connection;
        long slackTmo;
        boolean expired;
        int i;
        
        while (running)
		{
			selectedKeys = 0;
			try
			{
				Thread.sleep(3);
				selectedKeys = selector.selectNow();
			}
			catch (InterruptedException e1)
			{
				break;
			}
			catch (Exception e1)
			{
				reopenSelector();
			}
			if (selectedKeys > 0)
			{
				java.util.Set<SelectionKey> keys = selector.selectedKeys();
				it = keys.iterator();

				while (running && it.hasNext())
				{
					try
					{
						SelectionKey sk = (SelectionKey) it.next();
						// Removed at once, so the key is only reported again when it becomes ready
						// anew.
						it.remove();
						connection = null;
						int ops = sk.readyOps();
						if ((ops & SelectionKey.OP_CONNECT) != 0)
						{
							connection = (Connection) sk.attachment();
							// connecting stays true after finishConnect until the handshake in the
							// connection pass completes, so read and write events are skipped
							// until then.
							if (connection.connecting)
							{
								try
								{
									connection.channel.finishConnect();
									connection.connected = true;
								}
								catch (Exception e)
								{
									// real connection error here
									e.printStackTrace();
									closeChannel(connection, false);
									continue;
								}
							}
						}
						if ((ops & (SelectionKey.OP_READ | SelectionKey.OP_WRITE)) != 0)
						{
							connection = (Connection) sk.attachment();
							if (connection != null && !connection.connecting)
							{
								if ((ops & SelectionKey.OP_WRITE) != 0)
								{
									if (connection.wantsWrite())
									{
										connection.output.pushTo(connection);
	                                    // OP_WRITE is kept only while output remains.
	                                    connection.setInterest((connection.wantsWrite()) ? (SelectionKey.OP_READ | SelectionKey.OP_WRITE) : SelectionKey.OP_READ);
									}
								}
								if ((ops & SelectionKey.OP_READ) != 0)
								{
									if (connection.wantsRead())
									{
										connection.input.fillFrom(connection);
									}
								}
							}
						}
					}
					catch (Exception c)
					{
						if (false)
						{
							try
							{
								SocketChannel channel = null;
								channel.socket().close();
								channel.close();
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}

			slackTmo = System.currentTimeMillis();
			// Walks backwards because closeChannel removes the current entry, which would shift
			// the later ones in a forward walk.
			for (i = connections.size(); --i >= 0;)
			{
				connection = (Connection) connections.get(i);
				long activityTime = connection.getLastActivity();
				boolean readable = connection.wantsRead() && connection.keyValid();

				expired = false;
                // For example, with idleLimit 5000, a connection that cannot read or flush and was
                // last active 6000 ms ago is closed.
                if (!readable)
                {
                    if (!connection.canFlush())
                    {
                    	// close a connection that has been idle too long
                    	if (idleLimit <= 0 || Math.abs(activityTime - slackTmo) > idleLimit) 
                    	{
                    		expired = true;
                    		closeChannel(connection, expired);
                    		continue;
                    	}
                    }
                }

                
                // With 180000 ms, a connection last active 181 s ago is closed with error 611.
                if (slackTmo - activityTime > timeoutMillis)
                {
                	connection.setErrorCode(611);
                	expired = true;
					closeChannel(connection, expired);
                	continue;
				}

				// One handshake step per pass. A result of 0 ends connecting, pushes output
				// written meanwhile and sets interest; any other result waits for the next pass.
				if (connection.connecting && connection.connected)
				{
					try
					{
						int result = connection.tls.handshake();
						if (result == 0)
						{
							connection.connecting = false;
							if (connection.wantsWrite()) // flush buffers, because connecter has done their job
							{
								connection.output.pushTo(connection);
							}
							connection.setInterest((connection.wantsWrite()) ? (SelectionKey.OP_READ | SelectionKey.OP_WRITE) : SelectionKey.OP_READ);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						closeChannel(connection, expired);
						continue;
					}
					continue;
				}
				if (connection.connecting)
				{
					continue;
				}

				// Retries a read that stopped on a full input queue once the reader has made room.
				if (readable && connection.readPending && connection.input.canRead())
				{
					connection.input.fillFrom(connection);
				}
				if (connection.wantsWrite())
				{
					// Pushing here, outside write readiness, sends queued data without waiting for
					// an OP_WRITE event.
					if (connection.isReadable())
					{
						connection.output.pushTo(connection);
                        connection.setInterest((connection.wantsWrite()) ? (SelectionKey.OP_READ | SelectionKey.OP_WRITE) : SelectionKey.OP_READ);
					}
				}
			}
		}
	}
}
