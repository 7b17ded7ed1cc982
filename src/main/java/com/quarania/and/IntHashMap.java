/*
 * Maps int keys to object values using separate chaining. The key is masked into a bucket index,
 * new entries are pushed at the head of their chain, and once the count reaches threshold the
 * table grows and every chain is relinked. clear and reset empty the buckets but keep the table at
 * its current size.
 */
package com.quarania.and;

public class IntHashMap implements Resettable {

	/**
	 * Keeps the low bits of the key; for key 37 and length 16, 37 & 15 = 5.
	 */
	static final int indexFor( final int hash, final int length) {
		return hash & ( length-1 );
	}
	
	transient volatile int modCount;
	
	float loadFactor = 0.75f;
	transient int count;
	int threshold = 16;
	
	transient IntHashEntry[] table = new IntHashEntry[16];
	
	public Object get(int key) {
		IntHashEntry[] tab = table;
	    int index = indexFor( key, tab.length);
	    IntHashEntry e;
	    // Returns null both for a missing key and for a key mapped to null.
	    for( e = tab[index]; ; e = e.next) {
	    	if  ( e == null )
	    		return e;
	    	if  (e.key == key)
	    		return e.value;
	    }
	}
	
	public Object put( int key, Object value) {
		
	    IntHashEntry[] tab = table;
	    int index = indexFor(key, tab.length);
	    IntHashEntry e;
	    Object oldValue;
	    
	    // An existing key keeps its entry and position; only the value changes, and the old value
	    // is returned.
	    for( e = tab[index]; e != null; e = e.next) {
	    	
	        if ( e.key == key ) {
	        	
	            oldValue = e.value;
	            e.value = value;
	            e.recordAccess( this );
	            return oldValue;
	            
	        }
	        
	    }

	    modCount++;
	    addEntry(tab, key, value, index);
	    
	    return null;
	    
	}

	public void clear() {
		
		modCount++;
		IntHashEntry tab[] = table;
		
		for (int i = 0; i < tab.length; i++) {
			
			IntHashEntry e = tab[i];
			tab[i] = null;
			
			while ( e != null ) {
				IntHashEntry next = e.next;
				e.next = null;
				e.value = null;
				e = next;
			}
			
		}
		
		count = 0;
	}
	
	void transfer( final IntHashEntry[] newTable ) {
		
		IntHashEntry[] src = table;
		
		int newCapacity = newTable.length;
		
		for (int j = 0; j < src.length; j++) {
			
			IntHashEntry e = src[j];
			
			if  (e != null) {
				
				src[j] = null;
				
				for( ;; ) {
					IntHashEntry next = e.next;
					int i = indexFor( e.key, newCapacity );
					e.next = newTable[i];
					newTable[i] = e;
					
					if  ( next == null )
						break;
						
					e = next;
				}
				
			}
			
		}
		
	}

	void addEntry( IntHashEntry[] table, int key, Object value, int bucketIndex) {
		table[bucketIndex] = new IntHashEntry(key, value, table[bucketIndex]);
		// The test uses count before the increment, so with threshold 16 the 17th insertion calls
		// resize(32).
		if (count++ >= threshold)
		    resize(2*table.length);
	}
    
	void resize( final int newCapacity ) {
		
		IntHashEntry[] oldTable = table;
		int oldCapacity = oldTable.length;
		
		if  ( count >= threshold && oldCapacity < newCapacity ) {
			
			// The conditions are read again under the lock, so two callers racing past the outer
			// check resize only once.
			synchronized ( this ) {
				
				oldTable = table;
				oldCapacity = oldTable.length;
				
				if  ( count >= threshold && oldCapacity < newCapacity ) {
					
					// Rounds the length up to a multiple of 64 above the request: resize(32) gives
					// (32/64+1)*64 = 64 slots and a threshold of 48.
					final int newLength = ( newCapacity / 64 + 1 ) * 64;
					
					final IntHashEntry[] newTable = new IntHashEntry[newLength];
					transfer( newTable );
					table = newTable;
					threshold = (int)( newLength * loadFactor );
				}
				
			}
			
		}
		
	}

	@Override
	public void reset() {
		clear();
	}

}
