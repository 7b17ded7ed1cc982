package com.quarania.and;

/**
 * ViewHost.java - contract for a host of list/grid nodes.
 */
public interface ViewHost {

	public int size();
	public int indexAt(int x, int y, int w, int h);
	public int insertNode(Object nenr, HitSpot sptr, Widget wvar, String strLabel, Desktop pTheDesktop);

	public Widget findNode(int x, int y, Desktop p);
	public Widget findNodeIn(int x, int y, Desktop p, HitSpot spotCtrl);

	public Widget nodeAt(Widget n, int idx);

	public Widget createNode(String idTag, String val, Object tip, Object tag, boolean layout, BasePanel pnl, HitSpot tr, Widget mnr);

	public Object dataFor(boolean serialize);

	public void setRange(int iStart, int iEnd);

	public void attach(TextBuilder widchart, int kb);

	public void removeNode(Widget widToRem);
	public void placeNode(Widget widToAdd, int h, int iSize, int x, int y, Desktop p);
	public void setVisible(Widget wvizit, int h, boolean vis);
	public void moveNode(Widget wtomvari, Widget widOutside, int indx, int indx2, int kbInd, Desktop pTheDesktop, boolean isChart);
	public void addEntry(String text_string_1, String text_string_2, Object the_obj, HitSpot to_enable_obj, Widget icon_widget, Desktop the_desktop, String agent_string, boolean enable);

	public void setLabels(String[] names, int aclass);

	public boolean matches(Object tag, Widget underTestNode, HitSpot disen, Desktop ato, int h, boolean enable);

	public int[] rowsFor(Desktop desktop);

	public Widget[] childrenOf(int toState);

	public Widget selectNode(int c, int eve, Desktop tsk);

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
