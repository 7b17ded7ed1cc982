/*
 * Chain node for IntHashMap buckets, keyed by a primitive int, so the key itself serves as the
 * hash and no null masking is needed.
 */
package com.quarania.and;

class IntHashEntry {
	
	final int key;
	Object value;
	IntHashEntry next;

	IntHashEntry( final int key, final Object value, final IntHashEntry next ) {
		this.value = value;
		this.next = next;
		this.key = key;
	}
		
	public Object getValue() {
		return value;
	}
	    
	/**
	 * Empty body; IntHashMap.put calls it after replacing the value of an existing key.
	 */
	void recordAccess( final IntHashMap m ) {
	}
	
	@Override
	public boolean equals( final Object other ) {
		
		boolean result = false;
		
		if  (other instanceof IntHashEntry) {
			
			IntHashEntry o = (IntHashEntry)other;
			
			if  ( o.key == key ) {
				
		        Object v1 = getValue();
		        Object v2 = o.getValue();
		        
		        if  ( v1 == v2 || ((v1 != null) && v1.equals(v2)) )
		        	result = true;
				
			}
				
		}
		
		return result;
	}
		
	@Override
	public String toString() {
		return key + "=" + getValue();
	}

}
