/*
 * A HitSpot extends ActionEvent with a rectangle, an owner, a tag and state flags. Hit tests go
 * through contains or containsMargin. Routing resolves the target with getOwner, which prefers a
 * Component tag over the owner field, then calls onHit, onHitDismiss or onMessage on that target.
 * release marks the spot dirty and drops its references; reuse refills the fields and clears dirty
 * again, so one instance can serve many placements.
 */
package com.quarania.and;

/**
 * HitSpot.java - clickable screen area.
 *
 * One registered rectangle (bounds, id, tag) that a tap or mouse event
 * can land on, resolved to the widget that owns it.
 */
public class HitSpot extends ActionEvent  {

	/**
	 * Counter behind serial. Each construction takes the current value and then increments it.
	 */
	static int instanceCount;
    public final int serial;

    public int id = 0;
    public int left = 0;
    public int top = 0;
    public int width = 0;
    public boolean dirty;
    public int height = 0;
    public int padding = 0;
    public int lineHeight = 0;
    public boolean sticky = false;
    public int right;
    public int bottom;
    public String label = null;
    public String text = null;
    public Component owner = null;
    public Object tag = null;
    
    /**
     * A lineHeight of -1 selects the default 12. index starts at -1, and sticky and padding keep
     * their field defaults.
     */
    public HitSpot(Object tag, Component owner, int id, int left, int top, int width, int height, int iLeading, boolean hidden, boolean enabled, boolean focusable, String text, int order) {
        super(owner, id, tag, 0);

        this.serial = HitSpot.instanceCount++;
        this.id = id;
        this.setBounds(left, top, width, height);
        this.text = text;
        this.owner = owner;
        this.tag = tag;
        this.hidden = hidden;
    
        this.enabled = enabled;
        this.focusable = focusable;
        this.index = -1;
        this.order = order;
        this.lineHeight = (iLeading == -1) ? 12 : iLeading;
    }

    public boolean hidden;
    public boolean enabled;
    public boolean focusable;
    public int index;
    public int order;

    void setBounds(int left, int top, int width, int height) {

        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
    
    /** reassigns this spot's fields so it can be reused */
    public void reuse(int id, int left, int top, int width, int height,
            int iLeading, boolean hidden, boolean enabled, boolean focusable,
            boolean sticky, String text, int padding, int index, Object tag,
            int iStatus, int iCleanup) {

        // Unlike the constructor, reuse takes index from the caller and order from iCleanup. It
        // clears dirty so that a released spot counts as live again.
        this.id = id;
        this.text = text;
        this.setBounds(left, top, (width < 0) ? (width + 0) : width, height);
        this.index = index;
        this.hidden = hidden;
        this.enabled = enabled;
        this.focusable = focusable;
        this.tag = tag;
        this.dirty = false;
        this.sticky = sticky;
        this.lineHeight = (iLeading == -1) ? 12 : iLeading;
        this.padding = padding;
        this.order = iCleanup;
    }

    /**
     * Passes the tap position, scroll delta and hover flag to the resolved owner. Nothing happens
     * when getOwner finds no Component.
     */
    public void notifyOwner(int x, int y, int iDelta, boolean hover) {

        Component widOwner = this.getOwner();

        if (widOwner != null) {

            widOwner.onHit(this, x, y, iDelta, hover);
        }
    }

    public void notifyChild(HitSpot hsCaller) {

        Component widOwner = this.getOwner();

        if (widOwner != null) {

            widOwner.onHitDismiss(hsCaller);
        }
    }

    /* repaints the owner for clip mode 2, the full row for clip mode 1, else just this spot's area */
    public void draw(FigurePainter wp) {
        // Repaint scope depends on repaintMode: 2 on the owner or its parent invalidates the whole
        // owner, 1 repaints a full-width strip taken from the painter's bounds[2], and anything
        // else repaints only this spot. Strips start glyphHeight above top and grow by
        // doubleHeight, so top 40 and height 20 give y = 40 - glyphHeight and height 20 +
        // doubleHeight. Unlike the notify methods, this reads the owner field rather than
        // getOwner.
        if (owner != null) {

            if ((owner.repaintMode == 2) || ((owner.parentWidget != null) && (owner.parentWidget.repaintMode == 2))) {

                owner.invalidate();

            } else if (owner.repaintMode == 1) {

                wp.clipAndRepaint(0, this.top - Font.glyphHeight, wp.bounds[2], this.height + Font.doubleHeight);

            } else {

                wp.clipAndRepaint(this.left, this.top - Font.glyphHeight, this.width, this.height + Font.doubleHeight);
            }
        }
    }

    boolean contains(int x, int y) {

        // Bounds are half-open: left 10 and width 5 accept x from 10 to 14.
        return (x >= this.left) && (x < (this.left + this.width)) && (y >= this.top) && (y < (this.top + this.height));
    }

    public boolean containsMargin(int x, int y, int margin) {

        // Widens the box by margin on every side. With margin 3, left 10 and width 5, any x from 7
        // up to but not including 18 hits.
        return ((x + margin) >= this.left) && (x < (this.left + this.width + margin)) && ((y + margin) >= this.top) && (y < (this.top + this.height + margin));
    }

    public boolean ownsNode(Component node) {

        // True when node is the owner or one of its ancestors via parentWidget. A null node or
        // null owner gives false.
        Component widOwner = this.owner;

        if (node != null) {
            while (widOwner != null) {

                if (widOwner == node) {

                    return true;
                }
                widOwner = widOwner.parentWidget;
            }
        }
        return false;
    }

    @Override
    public void release() {

        // dirty marks the spot as released until reuse clears it. Dropping owner and tag makes
        // getOwner return null, so later notify and dispatch calls do nothing.
        this.dirty = true;
        this.owner = null;
        this.tag = null;
        super.release();
    }

    Component getOwner() {

        if (this.tag instanceof Component)
            return (Component) this.tag;

        return this.owner;
    }

    public void dispatch() {

        Component wOwner = this.getOwner();

        if (wOwner != null) {

            wOwner.onMessage(this);
        }
    }

    public boolean hasVisibleChild() {

        // True when the owner or any ancestor reports isStateActive; with no owner the result is
        // false.
        boolean boolReturn = false;
        Component widVisible = this.owner;

        while (widVisible != null) {

            if (widVisible.isStateActive() == true) {

                boolReturn = true;
                break;
            }
            widVisible = widVisible.parentWidget;
        }
        return boolReturn;
    }

    /**
     * The owner's string for this spot, or null without an owner.
     */
    public String getText() {

        return owner != null ? owner.textFor(this, tag) : null;
    }

    /**
     * The name of the Record carried in {@link #tag tag},
     * or null if the tag is not a Record.
     */
    public String getTagText() {

        return (tag instanceof GlyphRun) ? ((GlyphRun) tag).name : null;
    }

    /**
     * The tag's string form, or null without a tag.
     */
    public String getTagString() {

        return (tag == null) ? null : tag.toString();
    }

    @Override
    public String toString() {

        // Debug description: serial, id, dirty flag, bounds, tag, owner and the owner's caption.
        return "hs [" + this.serial + "] id:" + this.id + " " + this.dirty
                + " " + this.left + "," + this.top + ","
                + this.width + "," + this.height
                + " o:" + this.tag
                + " p=" + this.owner
                + " l=" + ((this.owner != null) ? this.owner.caption : "");
    }
}
// end com.quarania.and.HitSpot
