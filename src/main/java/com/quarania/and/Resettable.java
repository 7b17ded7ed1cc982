/*
 * Declares reset(); the collections here implement it as clear().
 */
package com.quarania.and;

public interface Resettable {

	public void reset();
	
}
