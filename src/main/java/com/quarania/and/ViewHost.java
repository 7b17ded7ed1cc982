/*
 * Declares the operations a host of list or grid nodes offers. These cover counting and locating
 * nodes by position; creating, adding, placing, moving and removing Component nodes; selection and
 * enablement; labels; and refresh, reset and flush. No behaviour is defined here, so every result
 * depends on the implementing class.
 */
package com.quarania.and;

/**
 * ViewHost.java - contract for a host of list/grid nodes.
 */
public interface ViewHost {

	public int size();
	/**
	 * Maps a point, with a width and height, to an index. What a miss returns is left to the
	 * implementation.
	 */
	public int indexAt(int x, int y, int w, int h);
	public int insertNode(Object nenr, HitSpot sptr, Component wvar, String strLabel, Desktop pTheDesktop);

	public Component findNode(int x, int y, Desktop p);
	public Component findNodeIn(int x, int y, Desktop p, HitSpot spotCtrl);

	public Component nodeAt(Component n, int idx);

	public Component createNode(String idTag, String val, Object tip, Object tag, boolean layout, BasePanel pnl, HitSpot tr, Component mnr);

	public Object dataFor(boolean serialize);

	public void setRange(int iStart, int iEnd);

	public void attach(TextBuilder widchart, int kb);

	public void removeNode(Component widToRem);
	public void placeNode(Component widToAdd, int h, int iSize, int x, int y, Desktop p);
	public void setVisible(Component wvizit, int h, boolean vis);
	public void moveNode(Component wtomvari, Component widOutside, int indx, int indx2, int kbInd, Desktop pTheDesktop, boolean isChart);
	public void addEntry(String text_string_1, String text_string_2, Object the_obj, HitSpot to_enable_obj, Component icon_widget, Desktop the_desktop, String agent_string, boolean enable);

	public void setLabels(String[] names, int aclass);

	public boolean matches(Object tag, Component underTestNode, HitSpot disen, Desktop ato, int h, boolean enable);

	public int[] rowsFor(Desktop desktop);

	public Component[] childrenOf(int toState);

	public Component selectNode(int c, int eve, Desktop tsk);

	public void clearSelection();
	public void setEnabled(boolean optionsEnabled);

	public int[] columnsFor(Desktop po);

	public void refresh();
	public void scrollTo(Desktop nodeToScrollTo);
	public boolean isEmpty();

	public void reset();

	public boolean isBusy();

	public void flush();
}
// end com.quarania.and.ViewHost
