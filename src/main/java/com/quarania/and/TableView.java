/*
 * Declares the operations of a table view: sizing and bounds, style and per-item span settings,
 * range and slot queries, moving and resizing (directly or animated), painting layout, cell and
 * editor lookup, and selection.
 */
package com.quarania.and;

public interface TableView {

	public void setSize( final int height, final int width );
	
	public void setBounds( final int height, final int width, final int left, final int right, final int top, final int bottom, final int scrollTop, final int scrollBottom ) ;
	
	public void setStyle( final int columns, final int rows, final int headerRows, final int footerRows, final boolean scrollHorz, final boolean scrollVert, final HitSpot defInsets);
	
	public void setItem( final int columnSpan, final Object style );
	
	public void setFlags( final int rowSpan, final boolean head, final boolean foot );
	
	public boolean hasRange( final int height, final int originY, final int topSpan, final boolean expand );
	
	/**
	 * getSlot maps a coordinate pair to an int, while getCell and getEditor take a column and a
	 * row.
	 */
	public int getSlot( final int originX, final int originY );
	
	public void moveTo( final int originX, final int originY, final int width  );
	
	public void resize( final int originY, final int height, final int bottomSlot, final int bottomSpan  );
	
	public void resizeAnimated( final int top, final int bottom, final int scrollTop, final int scrollBottom, final boolean maximized );

	/**
	 * layout receives the Graphics target, a vertical delta, a sizings array, a divider value and
	 * a FigurePainter.
	 */
	public void layout( final Graphics graphics, final int deltaY, final int[] sizings, final int divider, final FigurePainter panel );
	
	public HitSpot getCell( final int column, final int row );
	
	public Component getEditor( final int column, final int row );
	
	public void select( final int select, final int direction );
	
	public int getCount();
	
}
