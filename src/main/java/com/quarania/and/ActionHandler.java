/*
 * Callback contract that receives one int, one string and three boolean flags.
 */
package com.quarania.and;

public interface ActionHandler {
	
	public void handle( final int param1, final String param2, final boolean param3, final boolean param4, final boolean param5 );
	
}
