package com.quarania.and;

/**
 * LayoutCursor tracks the pen position while laying out runs; the fit values keep the largest
 * metrics of every style it has bound.
 */
public class LayoutCursor
{
  final HtmlView owner;
  public int baseX, baseY, width;
  public Font style;
  public int spacing, cellHeight, cellWidth;
  public int fitSpacing, fitHeight, fitWidth;
  public int cursorX, cursorY, anchorX, anchorY, markX;
  public int advance, inset, color;
  public boolean needsLayout;

  // Constructor
  public LayoutCursor(HtmlView ref, Graphics g, Font s, int w)
  {
    // Set document origin
    owner = ref;
    // baseX records colorIndex at creation. layoutSegment widens the run by (colorIndex - baseX) *
    // col2.
    baseX = owner.state.activeIndex;
    baseY = owner.state.hoverIndex;

    // Reset metrics and positions
    width = w;
    style = s;
    spacing = 0;
    cellHeight = 0;
    cellWidth = 0;
    fitSpacing = 0;
    fitHeight = 0;
    fitWidth = 0;
    cursorX = 0;
    cursorY = 0;
    // A value of -1 means no anchor or mark has been saved yet.
    anchorX = -1;
    anchorY = -1;
    markX = -1;
    needsLayout = true;
    
    // Bind style to graphics context
    bindStyle(g, s);
  }

  // Save current position as anchor
  public void saveMark()
  {
    // Save current position as anchor
    markX = anchorX = cursorX;
    anchorY = cursorY;
  }

  // Advance cursor to next line
  public void advanceLine(int n)
  {
    // Carriage-return and move n lines down
    cursorX = 0;
    // A line's height uses the fit maxima. For example, fitHeight 12 and fitSpacing 24 move two
    // lines down by 72.
    cursorY += (fitHeight + fitSpacing) * n;
    needsLayout = true;
  }

  // Layout a single text segment
  public void layoutSegment(Graphics g, int row0,
    int col0, int col1, int col2)
  {
    // Layout a single text segment
    owner.measureRun(g, this, col0, col1,
      width + (owner.state.activeIndex - baseX) * col2,
      HtmlView.spacingTags, true);

    // Anchor segment appropriately
    if (row0 == 1)
      cursorX = width - inset;
    // A row0 of 1 right-aligns and 2 centres; for example, width 200 with inset 40 gives 80. Any
    // other value keeps the measured cursorX.
    if (row0 == 2)
      cursorX = (width - inset) / 2;

    // Set vertical positions
    cursorY += advance;
    // The anchor and mark follow the segment's position, just as saveMark sets them.
    markX = anchorX = cursorX;
    anchorY = cursorY;
    needsLayout = false;
  }

  // Bind style to graphics context
  public void bindStyle(Graphics g, Font style)
  {
    // Bind style to graphics context
    g.setFont(style);
    style.paintAll(g);
    cellWidth = style.glyphWidth;
    cellHeight= style.glyphAdvance;
    // Spacing is twice the glyph advance, so an advance of 12 gives 24.
    spacing = style.glyphAdvance << 1;
    // The fit values only ever grow, so mixed styles keep the largest cell.
    fitWidth = MathUtil.max(cellWidth, fitWidth);
    fitHeight= MathUtil.max(cellHeight, fitHeight);
    fitSpacing = MathUtil.max(spacing, fitSpacing);
    color = style.fontOrigin;
  }

  // Shift document origin
  public void shiftOrigin(int dx)
  {
    // Shift document origin
    baseX += dx;
  }
}
