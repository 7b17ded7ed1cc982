/*
 * Wraps one of three transports, a raw Socket, a channel from SelectorLoop, or a URLConnection,
 * behind the Connector interface. openWithArgs picks the transport from a numeric code and returns
 * a new instance holding only that one. Every other method checks the fields in turn to find which
 * is set. Header, request-method and output-flag calls act only on a URL connection and do nothing
 * otherwise.
 */
package com.quarania.and;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class NetConnection extends Connector
{

	protected Connection channel;
	protected Socket socket;
	public URLConnection urlConnection;

	public NetConnection()
	{
	}

	private NetConnection(Connection connection)
	{
		this.channel = connection;
	}

	private NetConnection(Socket socket)
	{
		this.socket = socket;
	}

	public NetConnection(URLConnection urlConnection)
	{
		this.urlConnection = urlConnection;
	}

	@Override
	public int getResponseCode2() throws IOException
	{
		// Only URL-backed instances report a real status: socket, channel and empty instances
		// answer 200, and non-HTTP URL connections answer 0.
		if (urlConnection == null)
		{
			return 200;
		}
		else if (urlConnection instanceof HttpURLConnection)
		{
			HttpURLConnection urlConnectionHttp = (HttpURLConnection) urlConnection;
			return urlConnectionHttp.getResponseCode();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public Connector openWithArgs(String url, int transport, int timeout, int readTimeout, int port) throws IOException
	{
		// Code 4 opens a socket whose reads time out after readTimeout ms, and code 8 goes through
		// SelectorLoop, so for both url must be a host name. Any other code expects a full URL,
		// and only that path uses the timeout argument.
		if (transport == 4)
		{
			// plain TCP socket
			InetSocketAddress address = new InetSocketAddress(url, port);
			Socket socket = new Socket();
			if (socket != null)
			{
				socket.setSoTimeout(readTimeout);
				socket.connect(address);
				return new NetConnection(socket);
			}
		}
		else if (transport == 8)
		{
			// channel opened through SelectorLoop
			return new NetConnection(SelectorLoop.connect(url, port, readTimeout));
		}
		// URL connection fallback
		URL url1 = new URL(url);
		URLConnection urlConnection = url1.openConnection();
		if (urlConnection != null)
		{
			// -1 keeps the connection's default; any other value goes straight to the setter.
			if (timeout != -1)
				urlConnection.setConnectTimeout(timeout);
			if (readTimeout != -1)
				urlConnection.setReadTimeout(readTimeout);
			return new NetConnection(urlConnection);
		}
		return null;
	}

	@Override
	public InputStream openInput(Resource resource) throws IOException
	{
		InputStream inputStream = null;
		// Sources are tried in the same order as in openOutput: channel, then socket, then URL
		// connection; with none set the result is null.
		if (channel != null)
		{
			inputStream = channel.getInput();
		}
		else if (socket != null)
		{
			inputStream = socket.getInputStream();
		}
		else if (urlConnection != null)
		{
			inputStream = urlConnection.getInputStream();
			String contentEncoding = null;
			// The header named by messageTexts[42] is read only once a body stream exists. A value
			// equal to settingKeys[57] adds gzip decoding, settingKeys[81] adds zlib inflating,
			// and anything else leaves the raw stream.
			if (inputStream != null)
				contentEncoding = urlConnection.getHeaderField(AppConstants.messageTexts[42]);
			if (contentEncoding != null)
			{
				if (contentEncoding.equals(AppConstants.settingKeys[57]))
				{
					inputStream = new GZIPInputStream(inputStream);
				}
				else if (contentEncoding.equals(AppConstants.settingKeys[81]))
				{
					inputStream = new InflaterInputStream(inputStream);
				}
			}
		}
		return inputStream;
	}

	@Override
	public void setRequestMethod2(String method) throws ProtocolException
	{
		if (urlConnection instanceof HttpURLConnection)
		{
			HttpURLConnection urlConnectionHttp = (HttpURLConnection) urlConnection;
			urlConnectionHttp.setRequestMethod(method);
		}
	}

	@Override
	public void setHeader(String key, String value)
	{
		if (urlConnection != null)
		{
			urlConnection.setRequestProperty(key, value);
		}
	}

	@Override
	public void setFollowRedirects(boolean doOutput)
	{
		// Only toggles doOutput, which HttpURLConnection accepts only before it connects.
		if (urlConnection instanceof HttpURLConnection)
		{
			HttpURLConnection urlConnectionHttp = (HttpURLConnection) urlConnection;
			urlConnectionHttp.setDoOutput(doOutput);
		}
	}

	@Override
	public OutputStream openOutput(Resource resource) throws IOException
	{
		if (channel != null)
			return channel.getOutput();
		else if (socket != null)
			return socket.getOutputStream();
		else if (urlConnection != null)
		{
			return urlConnection.getOutputStream();
		}
		return null;
	}

	@Override
	public String getHeader(String key)
	{
		if (urlConnection == null)
			return null;
		else
			return urlConnection.getHeaderField(key);
	}

	@Override
	public void closeConnection() throws IOException
	{
		// Each field is copied and cleared before it is released, so a second call finds nothing
		// left to close.
		URLConnection urlConnection = this.urlConnection;
		this.urlConnection = null;
		if (urlConnection instanceof HttpURLConnection)
		{
			HttpURLConnection urlConnectionHttp = (HttpURLConnection) urlConnection;
			urlConnectionHttp.disconnect();
		}
		Socket socket = this.socket;
		this.socket = null;
		if (socket != null)
		{
			socket.close();
		}
		Connection connection = this.channel;
		this.channel = null;
		if (connection != null)
		{
			connection.detach();
		}
	}
}
