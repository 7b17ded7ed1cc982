/*
 * Static facade over one pluggable implementation: each static method ending in 2 forwards its
 * arguments unchanged to the matching abstract method on s2_instance and returns that method's
 * result. The abstract methods cover character search, obtaining, releasing and recycling buffers,
 * byte decoding, timed waiting and string joining.
 */
package com.quarania.and;

import java.io.UnsupportedEncodingException;

public abstract class ServiceBridge {
	
	/**
	 * Must be set to a concrete subclass before any static call; while it is null, every
	 * forwarding method throws NullPointerException.
	 */
	public static ServiceBridge s2_instance;
	
	public static int indexOf2(final String s, final char c ) {
		return s2_instance.indexOf(s,c);
	}
	
	public static int indexOf2(final String s, final char c, final int offset ) {
		return s2_instance.indexOf(s,c,offset);
	}
	
	public static Object obtainBuffer2() {
		return s2_instance.obtainBuffer();
	}
	
	/**
	 * Checked exceptions thrown by the implementation propagate unchanged to the caller.
	 */
	public static String decodeBytes2( final byte[] bytes, final int offset, final int count )  throws UnsupportedEncodingException {
		return s2_instance.decodeBytes(bytes, offset, count);
	}
	
	public static void waitOn2( final Object lock, final long millis ) throws InterruptedException {
		s2_instance.waitOn(lock, millis);
	}
	
	public static void joinStrings2( final String[] strings, final String delim ) {
		s2_instance.joinStrings(strings, delim);
	}
	
	public static void release2( final Object buffer ) {
		s2_instance.release(buffer);
	}
	
	public static void recycle2( final Object buffer ) {
		s2_instance.recycle(buffer);
	}
	
	public abstract int indexOf( final String  s, final char c );
	public abstract int indexOf( final String  s, final char c, final int offset );
	
	public abstract Object obtainBuffer();
	public abstract String decodeBytes( final byte[] bytes, final int offset, final int count )  throws UnsupportedEncodingException;
	public abstract void waitOn( final Object lock, final long millis ) throws InterruptedException;
	public abstract void joinStrings( final String[] strings, final String delim );
	
	public abstract void release( final Object buffer );
	public abstract void recycle( final Object buffer );
	
}
