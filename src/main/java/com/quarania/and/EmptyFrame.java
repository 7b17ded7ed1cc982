/*
 * Placeholder panel showing a numbered title and an add cell. Touching the add cell sets up the
 * shared main widget with this frame as its listener and parent, and the root host places it at
 * the cell's bottom-right corner. The title cell is never a child of the frame: hideChild adds it
 * to a given widget and layoutChild positions it beside that widget. Key events go to the root
 * host.
 */
package com.quarania.and;

public class EmptyFrame
    extends BasePanel
{
    public String label2;
    ChartRow titleCell;
    ChartRow addCell;

    public EmptyFrame(int number, Config owner)
    {
        this.owner = owner;
        // The number is shown one-based, e.g. 0 gives "EmptyFrame 1", and toString returns the
        // same text.
        label2 = "EmptyFrame " + Integer.toString(number + 1);
        this.titleCell = new ChartRow(0, label2, this);
        this.titleCell.setAlphaLevel(10);
        this.titleCell.setZOrder(5);
        this.addCell = new ChartRow(4, "click ... to add", this);
        this.addCell.setZOrder(0);
        this.addCell.setAlphaLevel(10);
        addChild(addCell);
    }

    @Override
    public void setBounds(int x, int y, int w, int h)
    {
        super.setBounds(x, y, w, h);
        addCell.setBounds(Font.glyphHeight, Font.glyphHeight,
            Font.stringWidthAt(10, 0, addCell.getName2()) + Font.spaceWidth, Font.lineSpacing);
    }

    @Override
    public void onEnabledChanged(boolean value)
    {
    }

    @Override
    public void onKeyDown(Event evt)
    {
        Desktop root = findRootHost();
        root.onKeyDown(evt);
    }

    @Override
    public void onTouch(ActionEvent evt)
    {
        Object obj = evt.getSource();

        if (obj == this.addCell)
        {
            Config.protocol.addWithOptions(Component.mainWidget, this.addCell.touchState, this, this, null, true, true, null, null, null, null,
                0);
            Component.mainWidget.setListener(1072, this);
            Component.mainWidget.setParentWidget(this);
            Desktop root = findRootHost();
            root.placeChild(Component.mainWidget, null, this.addCell.bounds[0] + this.addCell.bounds[2],
                this.addCell.bounds[1] + this.addCell.bounds[3]);
        }
    }

    @Override
    public void hideChild(Component widget)
    {
        widget.addChild(titleCell);
    }

    @Override
    public void layoutChild(Component w, int x, int y, int x2, Component w2)
    {
        if (w != null)
        {
            // The title sits x2 plus one glyph height across, with w's width and one pixel less
            // than w's height.
            titleCell.setBounds(x2 + Font.glyphHeight, 0, w.bounds[2], -1 + w.bounds[3]);
        }
    }

    @Override
    public void reset()
    {
        // The title cell was never added as a child of this frame, so it is reset and dropped here
        // before super.reset.
        this.repaintable = false;

        if (this.titleCell != null)
        {
            this.titleCell.reset();
            this.titleCell = null;
        }

        super.reset();
    }

    @Override
    public String toString()
    {
        return this.label2;
    }
}
