/*
 * Copies count elements of source, starting at index first, into a new list with capacity of at
 * least 50, skipping indexes that fall outside source.
 */
package com.quarania.and;

public class ObjectSlice extends ObjectArrayList {

	public ObjectSlice( final ObjectArrayList source, final int first, final int count ) {
		
		super( Math.max( count, 50 ) );
		
		for ( int pos = 0; pos < count; ++pos ) {
			
			if  ( pos + first >= 0 && pos + first < source.size() )
				add( source.get(pos+first) );
			
		}
		
	}
	
}
