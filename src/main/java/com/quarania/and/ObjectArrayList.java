/*
 * Growable object list. add and insert grow the backing array through ensureCapacity, which sizes
 * it with roundCapacity and returns false instead of throwing, so a failed growth leaves the list
 * unchanged. get, set and removeAt return null for an index outside 0..size-1; insert is the only
 * method that throws. When releaseElements is set, clear resets each removed Resettable element.
 */
package com.quarania.and;

public class ObjectArrayList implements Resettable, Cloneable {
	
	/**
	 * Rounds the required size up to a step that grows with the size;
	 * returns -1 when the result would be too large for an array.
	 */
	public static int roundCapacity( final long required ) {
		
		// Worked steps: 11 gives (0+1)<<6 = 64; 200 gives (0+1)<<8 = 256; 1000 gives (3+1)<<8 =
		// 1024; 5000 gives (1+1)<<12 = 8192. The result is always strictly above required, so even
		// an exact fit gains one step.
		final long capacity;
		
		if  ( required < 128 )
			capacity = ((required>>6)+1)<<6;
		else if ( required < 1024 )
			capacity = ((required>>8)+1)<<8;
		else if ( required < 4096 )
			capacity = ((required>>10)+1)<<10;
		else if ( required < 16384 )
			capacity = ((required>>12)+1)<<12;
		else if ( required < 65536 )
			capacity = ((required>>14)+1)<<14;
		else 
			capacity = ((required>>16)+1)<<16;
			
		// Capacities above 0x7ffffff7 yield -1, which ensureCapacity turns into a false return.
		return capacity - 0x7ffffff7L > 0 ? -1 : (int)capacity;
	}
	
	/**
	 * When true, clear calls reset on each Resettable element it removes; when false, elements are
	 * only dropped.
	 */
	public boolean releaseElements;
	
	private transient Object[] elements;
	
	private int count;
	
	public ObjectArrayList() {
		this(10);
	}
	
	public ObjectArrayList( final int capacity ) {
		
	    if (capacity < 0)
	        throw new IllegalArgumentException("Illegal Capacity: "+capacity);
	        
		elements = new Object[capacity];
	}
	
	public int size() {
		return count;
	}
	
	public Object set( final int index, final Object value ) {
		
		final Object[] elementData = elements;
		
		Object oldValue = null;
		
		if  ( index < count && index >= 0 && index < elementData.length ) {
			oldValue = elementData[index];
			elementData[index] = value;
		}
			
		return oldValue;
	}
	
	public boolean ensureCapacity( final int minCapacity ) {
		
		// Unlocked pre-check; the array is read again under the lock, so concurrent callers
		// allocate only once.
		if ( minCapacity > elements.length ) {
		
			synchronized ( this ) {
				
				Object[] elementData = elements;
				
				if ( minCapacity > elementData.length ) {
					
					int length = elementData.length;
					int size = count;
					
					// Copies at most the old array length, even if count were to exceed it.
					if  ( size > length ) {
						size = length;
					}
					
					int capacity = roundCapacity( minCapacity );
					
					if  ( capacity < 0 ) {
						return false;
					}
					
					Object[] newData = new Object[capacity];
					
					if  ( size > 0 ) {
						System.arraycopy(elementData, 0, newData, 0, size);
					}
					
					elements = newData;
				}
				
			}
		}
		
		return true;
	}
	
	public boolean contains( final Object value ) {
		return indexOf( value ) >= 0;
	}
	
	public int indexOf( final Object value ) {
		
		if  ( value == null ) {
			for ( int index = 0; index < count; ++index ) {
				if  (elements[index]==null)
					return index;
			}
		}
		else {
			for ( int index = 0; index < count; ++index ) {
				if  ( value.equals(elements[index]) )
					return index;
			}
		}
		
		 return -1;
	}
	
	public Object get( final int index ) {
		
		final Object[] elementData = elements;
		
		return index < count && index >= 0 && index < elementData.length ? elementData[index] : null;
	}
	
	public void clear() {
		
		final Object[] elementData = elements;
		
		final int size = Math.min( count, elementData.length );
		
		for ( int pos = 0; pos < size; ++pos ) {
			
			final Object value;
			
			if  ( releaseElements )
				value = elementData[pos];
			else
				value = null;
			
			elementData[pos] = null;
			
			if  ( value != null && value instanceof Resettable ) {
				((Resettable)value).reset();
			}
		}
		
		count = 0;
	}
	
	public void insert( final int index, final Object value ) {
	
		// index == size appends; any index beyond that, or below zero, throws.
		if  ( index > count || index < 0 )
			throw new IndexOutOfBoundsException("Index: "+index+", Size: "+count);
		
		// If growth fails, nothing is inserted and no error is raised. Example: with size 3,
		// inserting at index 1 shifts 2 elements from slots 1–2 to slots 2–3.
		if  ( ensureCapacity(count+1) ) {
			System.arraycopy(elements, index, elements, index+1, count-index);
			elements[index] = value;
			++count;
		}
		
	}
	
	public Object removeAt( final int index ) {
		
		final Object[] elementData = elements;
		
		Object oldValue = null;
		
		int size = count;
		
		if ( size > elementData.length )
			size = elementData.length;
		
		if  ( index < size && index >= 0 ) {
			
			oldValue = elementData[index];
			// Number of elements after index: removing index 1 of 5 shifts 3 elements left, then
			// the freed last slot is nulled so the array holds no stale reference.
			int list = size - index - 1;
			
			if  ( list > 0 )
				System.arraycopy(elementData, index+1, elementData, index, list);
			
			size -= 1;
			elementData[size] = null;
			
			count = size;
		}
		
		return oldValue;
	}

	public boolean add( final Object value ) {
		
		if  ( ensureCapacity(count+1) ) {
			final Object[] elementData = elements;
			int position = count;
			
			if  (position >= elementData.length )
				position = elementData.length - 1;
		
			elementData[position++] = value;
			count = position;
			return true;
		}
		else
			return false;
		
	}
	
	@Override
	public Object clone() {
		
        try {
        	
            final ObjectArrayList clone = (ObjectArrayList)super.clone();
            
            // The clone's array is exactly count long and shares element references with the
            // original; releaseElements is carried over by super.clone.
            clone.elements = new Object[count];			
            System.arraycopy( elements, 0, clone.elements, 0, count );
            
            return clone;
        }
        catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
	}
	
	public boolean remove( final Object value ) {
		
		if  ( value == null ) {
			
			// Removes only the first match, testing non-null values with the argument's equals, as
			// indexOf does.
			for ( int index = 0; index < count; ++index ) {
				if ( elements[index] == null ) {
					removeAt( index );
					return true;
				}
			}
		}
		else {
			
			for ( int index = 0; index < count; ++index ) {
				if  ( value.equals(elements[index]) ) {
					removeAt( index );
					return true;
				}				
			}
		}
		
		 return false;
	}
	
	@Override
	public void reset() {
		clear();
	}
	
}
