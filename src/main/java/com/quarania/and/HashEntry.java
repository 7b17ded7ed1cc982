/*
 * Chain node for ObjectHashMap buckets that holds the cached hash, the key as stored (null keys
 * replaced by ObjectHashMap.NULL_KEY) and a mutable value, linked through next. getKey undoes that
 * masking, so equals, hashCode and toString see null rather than the sentinel.
 */
package com.quarania.and;

class HashEntry {
	
    final Object key;
    Object value;
    /**
     * Holds the map's spread hash, which transfer reuses so that resizing never calls hashCode
     * again.
     */
    final int hash;
    HashEntry next;

    HashEntry( final int hash, final Object key, final Object value, final HashEntry next ) {
        this.value = value;
        this.next = next;
        this.key = key;
        this.hash = hash;
    }

    public Object getKey() {
        return ObjectHashMap.unmaskNull(key);
    }

    public Object getValue() {
        return value;
    }
    
    /**
     * Empty body; ObjectHashMap.put calls it when overwriting a value, and removeEntry calls
     * recordRemoval after unlinking.
     */
    void recordAccess( final ObjectHashMap m ) {
    }

    void recordRemoval( final ObjectHashMap m) {
    }
    
    @Override
    public boolean equals( final Object o ) {
        boolean result = false;
        if  (o instanceof HashEntry) {
        	HashEntry e = (HashEntry)o;
            Object k1 = getKey();
            Object k2 = e.getKey();
            if ((k1==k2) || ((k1 != null) && k1.equals(k2))) {
                Object v1 = getValue();
                Object v2 = e.getValue();
                if (v1==v2 || ((v1 != null) && v1.equals(v2)))
                    result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return (key==ObjectHashMap.NULL_KEY ? 0 : key.hashCode()) ^
               (value==null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return getKey() + "=" + getValue();
    }
}
