/*
 * Declares what a list receiver implements: label lookup by int, clearing, adding labels or
 * entries carrying an ActionHandler, enabling and refreshing.
 */
package com.quarania.and;

public interface Listener {
	
	public String labelFor(final int item);
	
	public void clear();
	
	public void add(final Object label);
	
	public void addEntry(final Object message, final int index, final String icon, final ActionHandler command, final boolean highlight);
	
	public void put(final String message, final String icon);
	
	public void setEnabled( final boolean enabled);
	
	public void refresh();
	
}
