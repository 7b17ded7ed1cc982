/*
 * Adapts an InputStream in a named charset to the TextDecoder read and close contract by wrapping
 * InputStreamReader. createFor works as a factory, so a bare instance can produce working readers.
 * The class also holds shared static highlight settings.
 */
package com.quarania.and;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class StreamReader extends TextDecoder {
	/** Chart boxes drawn in highlightColor get a highlightBackground fill while highlightEnabled (CanvasRenderer). */
	public static int highlightColor, highlightBackground;
	public static boolean highlightEnabled;
	protected InputStreamReader reader;

	/**
	 * Leaves reader null, so only instances made by createFor can read or close.
	 */
	public StreamReader() {

	}

	protected StreamReader(InputStream inputStream, String charset)
			throws UnsupportedEncodingException {
		this.reader = new InputStreamReader(inputStream, charset);
	}

	@Override
	public int read(char[] buffer) throws IOException {
		// Fills at most the whole buffer and returns the number of chars read, or -1 at end of
		// stream.
		return this.reader.read(buffer, 0, buffer.length);
	}

	@Override
	protected TextDecoder createFor(InputStream input, String charset) throws UnsupportedEncodingException {
		return new StreamReader(input, charset);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
