/*
 * Declares access to a ZlibInflater source and to byte arrays by int.
 */
package com.quarania.and;

public interface Resource  {

    public ZlibInflater getSource();
    public byte[] getBytes(int dept);
}
