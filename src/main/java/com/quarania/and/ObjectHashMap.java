/*
 * Maps objects to objects using separate chaining, with support for a null key: null is replaced
 * by the NULL_KEY sentinel on the way in, and HashEntry.getKey restores it. put, get, containsKey
 * and removeEntry share one path: mask the key, spread its hashCode through hash, mask the result
 * into a bucket, then walk the chain comparing the cached hash first and the keys second. Growth
 * works as in IntHashMap: adding past threshold rebuilds the table at a multiple of 64.
 */
package com.quarania.and;

public class ObjectHashMap implements Resettable {
	
	/**
	 * Stands in for null, so stored keys are never null and keyEquals can call equals on them.
	 */
	static final Object NULL_KEY = new Object();
	
	static final int indexFor( final int h, final int length) {
		return h & (length-1);
	}
	
	static final Object maskNull( final Object key ) {
		return key==null?NULL_KEY:key;
	}
	
	static final Object unmaskNull( final Object key ) {
		return key==NULL_KEY ? null : key;
	}
	
	transient volatile int modCount;
	
	/**
	 * When true, clear calls reset on each Resettable value it drops.
	 */
	public boolean releaseValues;
	
	float loadFactor = 0.75f;
	transient int count;
	int threshold = 16;
	
	transient HashEntry[] table = new HashEntry[16];
	
	public int size() {
		return count;
	}

	void resize( final int newCapacity ) {
		
		HashEntry[] oldTable = table;
		int oldCapacity = oldTable.length;
		
		if  ( count >= threshold && oldCapacity < newCapacity ) {
			synchronized ( this ) {
				oldTable = table;
				oldCapacity = oldTable.length;
				if  ( count >= threshold && oldCapacity < newCapacity ) {
					
					int newLength = ( newCapacity / 64 + 1 ) * 64;
					
					HashEntry[] newTable = new HashEntry[newLength];
					transfer( newTable );
					table = newTable;
					threshold = (int)(newLength*loadFactor);
				}
			}
		}
	}
	
	/**
	 * Transfers all entries from current table to newTable.
	 */
	void transfer( final HashEntry[] newTable ) {
		
		HashEntry[] src = table;
		int newCapacity = newTable.length;
		
		for (int j = 0; j < src.length; j++) {
			HashEntry e = src[j];
			if  (e != null) {
				
				src[j] = null;
				
				for( ;; ) {
					HashEntry next = e.next;
					// Entries are pushed onto the head of their new bucket, so each chain comes
					// out in reverse order; the cached hash avoids calling hashCode again.
					int i = indexFor( e.hash, newCapacity);
					e.next = newTable[i];
					newTable[i] = e;
					
					if  ( next == null )
						break;
						
					e = next;
				}
			}
		}
	}
	
	void addEntry( final HashEntry[] table, final int hash, final Object key, final Object value, final int bucketIndex) {
	
		table[bucketIndex] = new HashEntry(hash, key, value, table[bucketIndex]);
		
		if  (count++ >= threshold) {
			resize(2*table.length);
		}
	}
	
	/**
	 * key1 is always an already-masked key here, never null, so equals can be called on it.
	 */
	boolean keyEquals( final Object key1, final Object key2 ) {
		return key1 == key2 || key1.equals( key2 );
	}
	
	public Object put( final Object key, final Object value ) {
	
		final Object k = maskNull( key );
		final int hash = hash(k);
		final HashEntry[] tab = table;
		final int index = indexFor( hash, tab.length );
		
		for( HashEntry e = tab[index]; e != null; e = e.next ) {
			if  ( e.hash == hash && keyEquals(k, e.key) ) {
				Object oldValue = e.value;
				e.value = value;
				e.recordAccess( this );
				return oldValue;
			}
		}
		
		modCount++;
		addEntry( tab, hash, k, value, index );
		
		return null;
	}
	
	public void clear() {
		
		modCount++;
		
		HashEntry[] tab = table;
		
		HashEntry e, next;
		Object v;

		for (int i = 0; i < tab.length; i++) {
			
			e = tab[i];
			
			tab[i] = null;
			
			while ( e != null ) {
				
				next = e.next;
				
				if  ( releaseValues )
					v = e.value;
				else
					v = null;
				
				e.next = null;
				e.value = null;
				
				if  ( v != null && v instanceof Resettable ) {
					 ((Resettable)v).reset();
				}
				
				e = next;
			}
		}
		
		count = 0;
	}
	
	int hash( final Object key ) {
		
		int h = key.hashCode();
		// Equals h * -127 with int wraparound; hashCode 1 gives 1 - 128 = -127, and -127 & 15
		// selects bucket 1 in a 16-slot table.
		return h - (h << 7);
	}
	
	
	public Object get( Object key ) {
		
		if  ( key == null )
			key = NULL_KEY;
		
		int hash = hash(key);
		HashEntry[] tab = table;
		
		for( HashEntry e = tab[indexFor(hash, tab.length)]; ; e = e.next) {
			
			// A missing key and a key mapped to null both yield null; containsKey tells them
			// apart.
			if  ( e == null )
				return e;
			
			if  ((e.hash == hash) && keyEquals(key, e.key))
		        return e.value;
		}
		
	}
	
	
	public boolean containsKey( final Object key ) {

		final Object k = maskNull( key );
		final int hash = hash(k);
		final HashEntry[] tab = table;
		
		for( HashEntry e = tab[indexFor(hash, tab.length)]; e != null; e = e.next ) {
			if  ( e.hash == hash && keyEquals(k, e.key) )
				return true;
		}
			
		return false;
	}
	
	public Object remove( final Object key ) {
		HashEntry e = removeEntry( key );
		return e != null ? e.value : e;
	}
	
	HashEntry removeEntry( final Object key ) {

		Object k = maskNull( key );
		int hash = hash(k);
		HashEntry[] tab = table;
		final int index = indexFor( hash, tab.length );
		HashEntry e = tab[index];
		HashEntry prev = e;
		
		while ( e != null ) {
			HashEntry next = e.next;
			if  ( e.hash == hash && keyEquals(k, e.key) ) {
				modCount++;
				--count;
				// prev equals e only when the match is the bucket head, which is then replaced by
				// its successor.
				if  ( prev == e )
					tab[index] = next;
				else
					prev.next = next;
					
				e.recordRemoval( this );
				break;
			}
			prev = e;
			e = next;
		}
		
		return e;
	}
	
	@Override
	public void reset() {
		clear();
	}

}
