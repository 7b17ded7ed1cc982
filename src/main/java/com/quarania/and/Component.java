/*
 * Base of a widget tree in which each component keeps its place relative to its parent in bounds
 * and its screen place in absoluteBounds, which setBounds derives from the parent's absolute
 * origin. Repaint, redraw, title, native-clip and stop requests climb parentWidget links until
 * they reach a component that has a nativeView. The static fields are shared by every component
 * (hover, focus, dialog and main widgets, change flags, the layout lock), and reset removes this
 * component from them before unlinking it. Touch handling locks a swipe to one axis once the
 * movement is decisive, and resetDrag or beginDrag clears that lock. Events go out through
 * postEvent, which reuses one ActionEvent per component, and most other methods are empty defaults
 * for subclasses.
 */
package com.quarania.and;

public abstract class Component implements Resettable, EventSink {
    public static InputField activeRoot;
    public static Component focusedComponent;
    /**
     * While set, invalidate, clipAndRepaint and requestRedraw still mark needsRedraw but send
     * nothing to the native view.
     */
    public static volatile boolean layoutLocked;
    public static Component hoverWidget;
    public static ListMenu mainWidget;
    protected static ListMenu rootWidget;
    public static ComboBox dialogWidget;
    public static RenderThread eventSink;
    public static boolean boundsChanged;
    public static boolean sizeChanged;
    public static boolean updatePending;
    public static Object lock = new Object();
    /**
     * The one event object that both postEvent overloads refill and hand out; reset releases it.
     */
    private ActionEvent pendingEvent;
    public int minWidth;
    public int minHeight;
    public boolean pressed;
    public boolean hovered;
    public int stateCode;
    boolean hidden;
    /**
     * Guards reset, so the unlinking part of reset runs once; cancelDrag clears it to force a
     * second run.
     */
    public boolean disposed;
    public int flags;
    /**
     * Read as ranges by the code below: 3 makes a hover widget closable in setHoverWidget, 40 and
     * above counts as active, 40 to 47 is what findActionChild looks for, and a childWidget in
     * state 16 is placed and shown along with its parent.
     */
    public int widgetState;
    public int index;
    public int widgetType;
    public boolean selected;
    public int contentWidth;
    public int contentHeight;
    public Monitor nativeView;
    /**
     * Reset to 0 by setBounds whenever the matching size changes; beginDrag copies these into
     * prevDragX and prevDragY.
     */
    public int dragDeltaX;
    public int dragDeltaY;
    public int prevDragX;
    public int prevDragY;
    public int depth;
    public Component parentWidget;
    public Component nextSibling;
    public Component prevSibling;
    public EventSink secondaryListener;
    protected EventSink tertiaryListener;
    public Component tagWidget;
    /**
     * Only a child whose widgetState is 16 follows this component's setBounds and setVisibleFlag.
     */
    public Component childWidget;
    public HitSpot touchState;
    public int marginLeft;
    public boolean clickable;
    public boolean enabled;
    public int marginTop;
    /** The caption's room in a captioned field or button: its left column's width, or its top row's height. */
    public int paddingLeft;
    public int paddingTop;
    public boolean transparent;
    public int pivotX;
    protected int pivotY;
    protected Component overlayWidget;
    public boolean passThrough;
    /**
     * When set, dispatchHit hands the call to the parent instead of returning null.
     */
    public boolean forwardHits;
    public int lastY;
    public int touchStartX;
    public int touchStartY;
    /** The latest point of a touch: setTouchDown keeps x here too (as touchX); ChartRow, ListView, TradeWindow keep their own. */
    public int touchDownX;
    public int touchDownY;
    public boolean horizontalDrag;
    public boolean verticalDrag;
    public boolean editing;
    /**
     * Mode 2 makes clipAndRepaint redraw the whole widget rather than just the requested part.
     */
    public int repaintMode;
    public int velocityX;
    public int velocityY;
    public boolean active;
    /**
     * Gates updateOwner: only a listening component is added to or removed from a host's overlays.
     */
    public boolean listening;
    public Component linkedWidget;
    public String name;
    public String caption;
    public int initialX;
    public int initialY;
    public boolean editable;
    public boolean overlayShown;
    public boolean requested;
    public boolean layoutValid;
    public int touchX;
    public int touchY;
    public int lastX;
    /** Focus navigation as FigurePainter reads it: bits of the arrow directions (see mapDirectionMask). */
    public int navMask;
    public int blockMask;
    public int editMode;
    public boolean skipFocus;
    public boolean groupFocus;
    /** Editor and focus position kept on an overlay's top level while it has the focus. */
    public Component returnFocus;
    public int returnX;
    public int returnY;
    /**
     * x and y relative to the parent, then width and height; setBounds clamps negative sizes to 0.
     */
    public int[] bounds = new int[4];
    public int[] savedBounds = new int[4];
    /**
     * Screen rectangle from setBounds: a negative local x or y is pinned to the parent's origin
     * and the size shrinks by the same amount.
     */
    public int[] absoluteBounds = new int[4];
    public boolean drawBackground = true;
    public boolean needsRedraw = true;
    public boolean repaintable = true;
    public boolean focusable = true;
    public boolean visible = true;
    public int zOrder = 0;
    public int scrollOffset = 0;
    public int alphaLevel = 4;
    public EventSink listener;

    public Component() {
        this(null);
    }

    public Component(EventSink listener) {
        this.listener = listener;
    }

    /**
     * Walks the array from its last slot to its first, emptying each slot before calling reset so
     * the array no longer holds a disposed component; a null array or null slot is skipped.
     */
    public static void disposeAll(Component[] widgets) {
        if (widgets != null) {
            for (int i = widgets.length - 1; i >= 0; i--) {
                Component t = widgets[i];
                if (t != null) {
                    widgets[i] = null;
                    t.reset();
                }
            }
        }
    }

    /**
     * Records p as the overlay of the active input root and of the dialog, each only if it is
     * visible, and then makes p the hover widget, which may close the one hovered before.
     */
    public static void setOverlay(Component p) {
        Component t = InputField.activeRoot;
        if (t != null && t.visible) {
            t.overlayWidget = p;
        }
        if (dialogWidget != null && dialogWidget.visible) {
            dialogWidget.overlayWidget = p;
        }
        setHoverWidget(p);
    }

    /** Opens p for typing: p takes the overlay, and the app's view the key focus with the soft keyboard. */
    public void requestFocus(Component p) {
        setOverlay(p);
        Desktop host = p.findRootHost();
        if (host != null) {
            host.overlayWidget = p;   // the keys go to p (Desktop.hasRange)
            if (host.nativeView instanceof TradeView) {
                ((TradeView) host.nativeView).showKeyboard();
            }
        }
    }

    /**
     * The old hover widget is closed with closeWith(false, null, false) only when it differs from
     * the new one, is active, has widgetState 3, and the new widget is null or below state 40. For
     * example, an old widget in state 3 gives way to a new one in state 12 by closing, but stays
     * open when the new one is in state 41.
     */
    public static void setHoverWidget(Component widget) {
        Component oldHover = Component.hoverWidget;
        if (oldHover != widget && (widget == null || !widget.isStateActive()) && oldHover != null && oldHover.active
                && oldHover.widgetState == 3) {
            oldHover.closeWith(false, null, false);
        }
        Component.hoverWidget = widget;
    }

    /**
     * Reapplies the current bounds so absoluteBounds follows a parent that has moved; a width of 0
     * is treated as not laid out yet and skipped.
     */
    public void relayoutBounds() {
        if (bounds[2] > 0) {
            setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
        }
    }

    public Component getParentWidget() {
        return parentWidget;
    }

    public void onAttach() {
    }

    public String getName2() {
        return name;
    }

    /**
     * Starts at the parent, so this component itself is never returned, and skips ListMenu
     * instances on the way up.
     */
    public FigurePainter findRootPanel() {
        Component w = this;
        while ((w = w.parentWidget) != null) {
            if (w instanceof FigurePainter && !(w instanceof ListMenu)) {
                FigurePainter p = (FigurePainter) w;
                return p;
            }
        }
        return null;
    }

    /**
     * Keeps climbing after a match, so the outermost Desktop wins, and this component counts if it
     * is a Desktop.
     */
    public Desktop findRootHost() {
        Desktop screen2 = null;
        Component w = this;
        while (w != null) {
            if (w instanceof Desktop) {
                screen2 = (Desktop) w;
            }
            w = w.parentWidget;
        }
        return screen2;
    }

    /**
     * Returns this component or the nearest ancestor whose widgetState lies in 40 to 47, or null.
     */
    public Component findActionChild() {
        Component w = this;
        while (w != null) {
            if (w.widgetState >= 40 && w.widgetState <= 47) {
                return w;
            }
            w = w.parentWidget;
        }
        return null;
    }

    public int getWidgetType() {
        return widgetType;
    }

    /**
     * Until an axis is locked, squared displacements are compared: with dx 6 and dy 2, sx is 36
     * and sy 4, so the result is true, and horizontalDrag is locked only if 36 also exceeds
     * Font.clipArea. After a lock the stored flag is returned unchanged.
     */
    public boolean isHorizontalSwipe() {
        if (!horizontalDrag && !verticalDrag) {
            int dx = touchX - touchStartX;
            int dy = touchY - touchStartY;
            int sx = dx * dx;
            int sy = dy * dy;
            if (sx > Font.clipArea && sx > sy) {
                horizontalDrag = true;
            } else if (sy > Font.clipArea && sy > sx) {
                verticalDrag = true;
            }
            return sx > sy;
        }
        return horizontalDrag;
    }

    /**
     * Same test as isHorizontalSwipe; when sx equals sy before any lock, both methods return
     * false.
     */
    public boolean isVerticalSwipe() {
        if (!horizontalDrag && !verticalDrag) {
            int dx = touchX - touchStartX;
            int dy = touchY - touchStartY;
            int sx = dx * dx;
            int sy = dy * dy;
            if (sx > Font.clipArea && sx > sy) {
                horizontalDrag = true;
            } else if (sy > Font.clipArea && sy > sx) {
                verticalDrag = true;
            }
            return sx < sy;
        }
        return verticalDrag;
    }

    /**
     * Calls onPointerDown with -1 coordinates only when there is no active input root; the base
     * onPointerDown does nothing.
     */
    public void ensureRoot() {
        if (InputField.activeRoot == null) {
            onPointerDown(-1, -1, true, true);
        }
    }

    public boolean isStateActive() {
        return widgetState >= 40;
    }

    public boolean canDrag() {
        return false;
    }

    /**
     * Clearing disposed first makes reset run its full unlinking again.
     */
    public void cancelDrag() {
        disposed = false;
        reset();
    }

    public int getScrollPosition() {
        return 0;
    }

    public boolean isAccepting() {
        return true;
    }

    public int[] getBounds() {
        return bounds;
    }

    public int[] getAbsoluteBounds() {
        return absoluteBounds;
    }

    /**
     * Converts value along axis 0 (x) or 1 (y) from ref's coordinates to this component's: ref
     * absolute 100, value 10 and own absolute 40 give 70. A negative local offset is added back
     * because setBounds pinned the absolute origin to the parent: with bounds[axis] -15 the result
     * is 85. A null ref returns value unchanged.
     */
    public int offsetFrom(int value, Component ref, int axis) {
        int result = value;
        if (ref != null) {
            result = ref.absoluteBounds[axis] + value;
            if (bounds[axis] < 0) {
                result -= bounds[axis];
            }
            result -= absoluteBounds[axis];
        }
        return result;
    }

    public int paintLabel(Graphics g, Component source, int x, String text, int y) {
        return y;
    }

    public int measure(Graphics g, int[] size, int mode) {
        return 0;
    }

    public HitSpot addHit(int kind, Object tag, int id, int x, int y, int width, int height, int style,
            boolean clickable, boolean horizontal, boolean vertical, int priority, int value, FigurePainter painter) {
        return addHit(kind, tag, id, x, y, width, height, style, clickable, horizontal, vertical, false, null, value,
                -1, priority, painter);
    }

    /**
     * Only kind 1 registers anything. The local rectangle is shifted by any negative own offset,
     * then clipped to 0..width and 0..height; with width 100, x 80 and width 40 becomes width 20.
     * An empty result yields null; otherwise painter.obtainEntry receives absolute coordinates.
     */
    public HitSpot addHit(int kind, Object tag, int id, int x, int y, int width, int height, int style,
            boolean clickable, boolean horizontal, boolean vertical, boolean centered, String label, int value,
            int index, int priority, FigurePainter painter) {
        HitSpot result = null;
        if (kind == 1) {
            if (bounds[0] < 0) {
                x += bounds[0];
            }
            if (bounds[1] < 0) {
                y += bounds[1];
            }
            if (x <= bounds[2] && y <= bounds[3]) {
                if (x + width > bounds[2]) {
                    width = bounds[2] - x;
                }
                if (height + y > bounds[3]) {
                    height = bounds[3] - y;
                }
                if (x < 0) {
                    width += x;
                    x = 0;
                }
                // id 111114 keeps a negative y offset
                if (y < 0 && id != 111114) {
                    height += y;
                    y = 0;
                }
                if (width > 0 && height > 0) {
                    result = painter.obtainEntry(kind, this, tag, id, absoluteBounds[0] + x, absoluteBounds[1] + y,
                            width, height, style, clickable, horizontal, vertical, centered, label, value, index,
                            priority);
                }
            }
        }
        return result;
    }

    /**
     * Short form: style -1, not clickable, no label, value 0, index -1, priority 0.
     */
    public HitSpot addHit(int kind, Object tag, int id, int x, int y, int width, int height, FigurePainter painter) {
        return addHit(kind, tag, id, x, y, width, height, -1, false, false, false, false, null, 0, -1, 0, painter);
    }

    /**
     * Passes the call up while each component has forwardHits set; the first one without it
     * returns null.
     */
    public HitSpot dispatchHit(Component w, HitSpot hit, int width, boolean compact) {
        Component f = parentWidget;
        if (forwardHits && f != null) {
            return f.dispatchHit(w, hit, width, compact);
        }
        return null;
    }

    public String textFor(HitSpot hit, Object remote) {
        return null;
    }

    public void setLastPoint(int x, int y, int mode) {
        this.lastX = x;
        this.lastY = y;
    }

    /**
     * A change of place or size marks needsRedraw, and a changed height or width resets the
     * matching drag delta. The state-16 child is sized to Font.underlineY wide and Font.underlineY
     * minus Font.padding high, at the top right inset by Font.padding. For the absolute rectangle,
     * a parent at absolute x 200 with x -30 and w 100 gives absolute x 200 and width 70, while
     * bounds keeps -30 and 100.
     */
    public void setBounds(int x, int y, int w, int h) {
        if (h < 0) {
            h = 0;
        }
        if (w < 0) {
            w = 0;
        }
        if (x != bounds[0] || y != bounds[1] || w != bounds[2] || h != bounds[3]) {
            needsRedraw = true;
            if (h != bounds[3]) {
                dragDeltaY = 0;
            }
            if (w != bounds[2]) {
                dragDeltaX = 0;
            }
        }
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
        if (this.childWidget != null && this.childWidget.widgetState == 16) {
            int widgetWidth = Font.padding;
            int widgetHeight = Font.underlineY;
            this.childWidget.setBounds(x + w - widgetHeight - widgetWidth, y + widgetWidth, widgetHeight,
                    widgetHeight - widgetWidth);
        }
        Component t = this.parentWidget;
        if (t != null && t.absoluteBounds != null) {
            if (x >= 0) {
                x += t.absoluteBounds[0];
            } else {
                w += x;
                x = t.absoluteBounds[0];
            }
            if (y >= 0) {
                y += t.absoluteBounds[1];
            } else {
                h += y;
                y = t.absoluteBounds[1];
            }
        }
        if (absoluteBounds != null) {
            absoluteBounds[0] = x;
            absoluteBounds[1] = y;
            absoluteBounds[3] = h;
            absoluteBounds[2] = w;
        }
    }

    public void layoutExtra(int x, int y, int w, int h, int state, int flags, boolean skipUpdate) {
    }

    /**
     * Ignored when justMoved is this component; otherwise the point is shifted by the difference
     * of the two absolute origins, with w and h shifted only when not -1, and then passed to
     * setTouchDown.
     */
    public void moveRelativeTo(int x, int y, int w, int h, Component justMoved) {
        if (justMoved != this) {
            if (justMoved != null) {
                x += justMoved.absoluteBounds[0] - absoluteBounds[0];
                y += justMoved.absoluteBounds[1] - absoluteBounds[1];
                if (w != -1) {
                    w += justMoved.absoluteBounds[0] - absoluteBounds[0];
                }
                if (h != -1) {
                    h += justMoved.absoluteBounds[0] - absoluteBounds[0];
                }
            }
            setTouchDown(x, y, w, h, true);
        }
    }

    /**
     * Only x and y are used here: they become touchX, touchY and touchDownX; the other arguments
     * are ignored.
     */
    public void setTouchDown(int x, int y, int justMovedX, int justMovedY, boolean justMoved) {
        this.touchX = x;
        this.touchY = y;
        this.touchDownX = x;   // the name pages that drag (MC) read the finger's x under
    }

    /**
     * Clears the static change flags shared by all components; the arguments are not used.
     */
    public void clearChangeFlags(int x, int y, int w, int h, boolean first, boolean second) {
        boundsChanged = false;
        sizeChanged = false;
    }

    /**
     * The point is shifted by the difference of the two absolute origins and kept as the last
     * point only if containsLocal accepts it.
     */
    public void moveIfInside(int x, int y, int mode, Component justMoved) {
        if (justMoved != null) {
            x += justMoved.absoluteBounds[0] - absoluteBounds[0];
            y += justMoved.absoluteBounds[1] - absoluteBounds[1];
        }
        if (containsLocal(x, y)) {
            setLastPoint(x, y, mode);
        }
    }

    /**
     * After shifting by the origin difference, the point goes to resetDrag, whose base form
     * ignores it and clears the drag state.
     */
    public void moveRelative(int x, int y, Component ncaHost) {
        if (ncaHost != this) {
            if (ncaHost != null) {
                x += ncaHost.absoluteBounds[0] - absoluteBounds[0];
                y += ncaHost.absoluteBounds[1] - absoluteBounds[1];
            }
            resetDrag(x, y);
        }
    }

    public void setStyle(int colorIdx, Skin theme) {
        zOrder = colorIdx;
    }

    public abstract void paint(Graphics g, int totalWidth, int[] remainingSize, int startX, FigurePainter source);

    public void paintWith(Graphics g, int width, int[] startX, Component ncaHost, FigurePainter source) {
    }

    public void appendText(TextBuilder lines) {
    }

    public void onResult(ObjectHashMap selectedIds, String childName) {
    }

    @Override
    public void onKeyDown(Event e) {
    }

    @Override
    public void onTouch(ActionEvent e) {
    }

    /**
     * The same ActionEvent is refilled and handed out on each call, so a receiver that keeps it
     * sees it change on the next post; a null target posts nothing.
     */
    public void postEvent(EventSink target, Object source, int code, Object data, int extra) {
        if (target != null) {
            ActionEvent e = pendingEvent;
            if (e == null) {
                pendingEvent = new ActionEvent(source, code, data, extra);
            } else {
                e.update(source, code, data, extra);
            }
            target.onTouch(pendingEvent);
        }
    }

    public void onMessage(HitSpot hit) {
    }

    public void onHit(HitSpot hit, int maxLen, int value, int appIndex, boolean created) {
    }

    /**
     * Hiding is delegated to the child, which clears its own children with hidden set.
     */
    public void hideChild(Component child) {
        child.clearChildren(true);
    }

    public void layoutChild(Component flags, int maxWidth, int maxHeight, int mdpi, Component prev) {
    }

    /**
     * With a sibling given, the outermost Desktop places it at the bottom of topSibling: absolute
     * y 120 with height 30 gives 150. That path needs both topSibling and a root Desktop.
     */
    public void linkSibling(Component siblingWidget, Component topSibling, int idx) {
        if (siblingWidget != null) {
            siblingWidget.nextSibling = topSibling;
            Desktop host = findRootHost();
            host.placeChild(siblingWidget, this, idx, topSibling.absoluteBounds[1] + topSibling.bounds[3]);
        }
    }

    public void onChildValue(Component w, Object value) {
    }

    public void postEvent(Object source, int code, Object data, int extra) {
        if (listener != null) {
            ActionEvent e = pendingEvent;
            if (e == null) {
                pendingEvent = new ActionEvent(source, code, data, extra);
            } else {
                e.update(source, code, data, extra);
            }
            listener.onTouch(pendingEvent);
        }
    }

    @Override
    public void onDataAt(Object arg, long parsedValue) {
    }

    public void parseUrl(Object w, boolean keyClicked) {
    }

    public void closeWith(boolean value, GlyphRun newText, boolean forceDayOfWeek) {
    }

    public void layoutContent(int[] remaining, boolean layoutUpdates, boolean hasPaused, int yOffset) {
    }

    /**
     * Adds each entry with forceParent true; a null array adds nothing, and null entries are
     * passed on as they are.
     */
    public void addAll(Component[] widgets) {
        int count = widgets == null ? 0 : widgets.length;
        for (int i = 0; i < count; i++) {
            showChild(widgets[i], true);
        }
    }

    public boolean isOpaque() {
        return false;
    }

    public boolean handleKey(int x, int y, int screenX, boolean key, int size) {
        return false;
    }

    public boolean dispatchHit(HitSpot hit, int offsetTop, int offsetLeft, Component w, boolean isRemote) {
        return false;
    }

    public boolean acceptsObject(Object item) {
        return true;
    }

    public boolean dispatchFlag(boolean left, boolean scrollIt) {
        return false;
    }

    public String[] getStrings(HitSpot hit, boolean portrait) {
        return null;
    }

    @Override
    public void onTick(long deltaMs) {
    }

    /**
     * An invisible component, or one keeping its parent, only takes the new link. Otherwise hit
     * entries and overlay registration move only when the outermost Desktop changes: the old host
     * drops the entries and the overlay, and the new host gets the overlay.
     */
    public void setParentWidget(Component parent) {
        if (!visible || parentWidget == parent) {
            parentWidget = parent;
            return;
        }
        FigurePainter oldHost = null;
        Component oldParent = parentWidget;
        if (oldParent != null) {
            oldHost = oldParent.findRootHost();
        }
        Desktop newHost = null;
        if (parent != null) {
            newHost = parent.findRootHost();
        }
        parentWidget = parent;
        if (!visible || newHost == oldHost) {
            return;
        }
        if (oldHost != null) {
            oldHost.removeEntriesOf(this, true);
            updateOwner(oldHost, false);
        }
        if (newHost != null) {
            updateOwner(newHost, true);
        }
    }

    public void setRepaintable(boolean v) {
        repaintable = v;
    }

    public GlyphRun lookupRecord(String path) {
        return null;
    }

    public Component findChild(Component w) {
        return null;
    }

    /**
     * The arguments are not used here; clearing both axis locks lets the next isHorizontalSwipe or
     * isVerticalSwipe decide the axis again.
     */
    public void resetDrag(int axis, int mode) {
        verticalDrag = false;
        horizontalDrag = false;
        velocityX = 0;
        velocityY = 0;
    }

    /**
     * Saves the current drag deltas as the previous ones, records the start point, sets both
     * velocities to Font.descentLine and clears the axis locks.
     */
    public void beginDrag(int x, int y, int w, int h) {
        prevDragX = dragDeltaX;
        prevDragY = dragDeltaY;
        lastX = x;
        lastY = y;
        velocityX = Font.descentLine;
        velocityY = Font.descentLine;
        verticalDrag = false;
        horizontalDrag = false;
    }

    public void measureExtra(int x, int y, int w, int h, int state, int flags, boolean skipUpdate) {
    }

    /**
     * Shifts the point, and w and h unless -1, into this component's origin and then starts a drag
     * through beginDrag; bounds are not changed.
     */
    public void setBoundsIn(int x, int y, int w, int h, Component ncaHost) {
        if (ncaHost != null) {
            x += ncaHost.absoluteBounds[0] - absoluteBounds[0];
            y += ncaHost.absoluteBounds[1] - absoluteBounds[1];
            if (w != -1) {
                w += ncaHost.absoluteBounds[0] - absoluteBounds[0];
            }
            if (h != -1) {
                h += ncaHost.absoluteBounds[0] - absoluteBounds[0];
            }
        }
        beginDrag(x, y, w, h);
    }

    public void onPointerDown(int i, int state, boolean animationMode, boolean directionMode) {
    }

    @Override
    public void onTimeout(long arg) {
    }

    @Override
    public void onKeyUp(Event e) {
    }

    public void setListener(EventSink l) {
        this.listener = l;
    }

    public void updateOwner(FigurePainter owner, boolean add) {
        if (listening && owner != null) {
            if (add) {
                owner.addOverlay(this);
            } else {
                owner.removeOverlay(this);
            }
        }
    }

    public void onSelectedChanged(boolean consumed) {
    }

    public boolean isClickable() {
        return false;
    }

    /**
     * Tests an absolute point with slop widening every side: absolute (10,10) sized 20 by 20 with
     * slop 3 accepts x from 7 up to 32.
     */
    public boolean containsPoint(int x, int y, int slop) {
        int dx = x - absoluteBounds[0];
        int dy = y - absoluteBounds[1];
        return dx + slop >= 0 && dx < absoluteBounds[2] + slop && dy + slop >= 0 && dy < absoluteBounds[3] + slop;
    }

    public void setLastPos(int x, int y) {
        lastX = x;
        lastY = y;
    }

    public double[] getDoubles() {
        return null;
    }

    public void onDetach() {
    }

    @Override
    public void onScroll(int dy) {
    }

    public void setPressedState(int i, boolean z) {
    }

    public void setSecondaryListener(EventSink l) {
        this.secondaryListener = l;
    }

    public void onChildAdded(Component child) {
    }

    public void showChild(Component child, boolean forceParent) {
    }

    public void setTertiaryListener(EventSink l) {
        this.tertiaryListener = l;
    }

    /** The listener of what is typed (an input's keys, through its tertiary listener). */
    public void setHandler(EventSink l) {
        setTertiaryListener(l);
    }

    public void onHitDismiss(HitSpot hit) {
    }

    public void onEnabledChanged(boolean shown) {
    }

    // Invalidate (request full refresh / repaint the widget's bounds)
    public void invalidate() {
        // needsRedraw is set even while layout is locked; the repaint goes either to the native
        // view as the own bounds or to the parent's clipAndRepaint in the parent's coordinates.
        needsRedraw = true;
        if (layoutLocked)
            return;
        if (nativeView != null) {
            nativeView.paintArea(bounds[0], bounds[1], bounds[2], bounds[3]);
        } else if (parentWidget != null) {
            parentWidget.clipAndRepaint(bounds[0], bounds[1], bounds[2], bounds[3]);
        }
    }

    /**
     * Climbs to the nearest native view and sets its bounds to the rectangle; nothing is painted
     * here.
     */
    public void repaintRegion(int x, int y, int w, int h) {
        if (nativeView != null) {
            nativeView.setBounds(x, y, w, h);
        } else if (parentWidget != null) {
            parentWidget.repaintRegion(x, y, w, h);
        }
    }

    public void setName(String n) {
        name = n;
    }

    public void setDrawBackground(boolean draw) {
        drawBackground = draw;
    }

    /**
     * x and y are local. The rectangle is clipped to this component's size and dropped if empty,
     * then passed up in the parent's coordinates: bounds (10,20,50,40) with a request of
     * (-5,30,20,20) clips to (0,30,15,10) and reaches the parent as (10,50,15,10). A request
     * covering the whole widget also marks needsRedraw.
     */
    public void clipAndRepaint(int x, int y, int w, int h) {
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        if (x + w > bounds[2]) {
            w = bounds[2] - x;
        }
        if (y + h > bounds[3]) {
            h = bounds[3] - y;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        if (x == 0 && y == 0 && w >= bounds[2] && h >= bounds[3]) {
            needsRedraw = true;
        }
        if (nativeView != null) {
            if (!layoutLocked) {
                nativeView.paintArea(x + bounds[0], y + bounds[1], w, h);
            }
            return;
        }
        if (parentWidget != null) {
            // mode 2 always repaints the whole widget
            if (repaintMode == 2) {
                needsRedraw = true;
                parentWidget.clipAndRepaint(bounds[0], bounds[1], bounds[2], bounds[3]);
            } else {
                parentWidget.clipAndRepaint(bounds[0] + x, bounds[1] + y, w, h);
            }
        }
    }

    /**
     * Climbs to the nearest native view and makes the text its title.
     */
    public void showText(String text) {
        if (nativeView != null) {
            nativeView.setTitle(text);
        } else if (parentWidget != null) {
            parentWidget.showText(text);
        }
    }

    /**
     * needsRedraw is set only when turning visible. The host steps run even if the flag did not
     * change: hiding drops this component's hit entries and its touchState, and updateOwner adds
     * or removes the overlay.
     */
    public void setVisibleFlag(boolean visible) {
        boolean visibleChanged = this.visible != visible;
        if (visibleChanged) {
            if (visible) {
                needsRedraw = true;
            }
            this.visible = visible;
        }
        if (this.childWidget != null && this.childWidget.widgetState == 16) {
            this.childWidget.setVisibleFlag(visible);
        }
        Component parent = parentWidget;
        if (parent != null) {
            FigurePainter screen2 = findRootHost();
            if (screen2 != null) {
                if (!visible) {
                    screen2.removeEntriesOf(this, true);
                }
                updateOwner(screen2, visible);
            }
        }
        if (!visible) {
            touchState = null;
        }
    }

    public void onLayoutDone() {
    }

    // true when the given rectangle overlaps this widget's absolute bounds
    public boolean isOutsideBounds(int x, int y, int w, int h) {
        // Uses the size from bounds with the origin from absoluteBounds; a zero or negative size
        // on either side gives false. For a widget at (100,100) sized 50 by 50, a rectangle at
        // (140,120) sized 20 by 20 gives true, and one at (150,120) gives false because 150 is not
        // past 150. The rx < x and ry < y tests catch an int overflow of x + w or y + h.
        boolean outside = false;
        int rootW = bounds[2];
        int rootH = bounds[3];
        int rootX = absoluteBounds[0];
        int rootY = absoluteBounds[1];
        if (w > 0 && h > 0 && rootW > 0 && rootH > 0) {
            int rx = x + w;
            int ry = y + h;
            int rwax = rootW + rootX;
            int rhay = rootH + rootY;
            outside = (rx < x || rx > rootX) && (ry < y || ry > rootY) && (rwax < rootX || rwax > x)
                    && (rhay < rootY || rhay > y);
        }
        return outside;
    }

    /**
     * Zeroes drag deltas and velocities but, unlike resetDrag, leaves the axis locks as they are.
     */
    public void resetVelocity() {
        prevDragX = 0;
        prevDragY = 0;
        dragDeltaX = 0;
        dragDeltaY = 0;
        velocityX = 0;
        velocityY = 0;
    }

    public String[] getStatusStrings() {
        return null;
    }

    /**
     * which 0 reads the focus entry, 1 the hover entry and anything else the previous entry. The
     * entry is returned only if this component or a direct child owns it, this component is
     * visible, and its top-left point passes isOutsideBounds as a 1 by 1 rectangle.
     */
    public HitSpot findTouchWidget(int which) {
        HitSpot hit;
        if (which == 0) {
            hit = FigurePainter.focusEntry;
        } else if (which == 1) {
            hit = FigurePainter.hoverEntry;
        } else {
            hit = FigurePainter.previousEntry;
        }
        return hit == null || hit.owner != this && (hit.owner == null || hit.owner.parentWidget != this)
                || !visible || !isOutsideBounds(hit.left, hit.top, 1, 1) ? null : hit;
    }

    public void onPointerCancel(int x, int y) {
    }

    public void clearChildren(boolean hidden) {
    }

    public boolean isEmptyClick() {
        return false;
    }

    @Override
    public void reset() {
        if (hoverWidget == this) {
            hoverWidget = null;
        }
        if (focusedComponent == this) {
            focusedComponent = null;
        }
        if (dialogWidget.tagWidget == this) {
            dialogWidget.tagWidget = null;
        }
        Component activeInput_0 = InputField.activeRoot;
        if (activeInput_0 != null && activeInput_0.tagWidget == this) {
            activeInput_0.tagWidget = null;
        }
        if (mainWidget.tagWidget == this) {
            mainWidget.tagWidget = null;
        }
        if (!disposed) {
            repaintable = false;
            Component child = this.childWidget;
            disposed = true;
            parentWidget = null;
            this.childWidget = null;
            nextSibling = null;
            prevSibling = null;
            tagWidget = null;
            touchState = null;
            listener = null;
            secondaryListener = null;
            tertiaryListener = null;
            if (hoverWidget == this) {
                hoverWidget = null;
            }
            ActionEvent e = pendingEvent;
            if (e != null) {
                e.release();
                pendingEvent = null;
            }
            if (child != null && !child.disposed) {
                child.parentWidget = null;
                child.nextSibling = null;
                child.prevSibling = null;
                child.tagWidget = null;
                child.touchState = null;
                child.listener = null;
                child.secondaryListener = null;
                child.tertiaryListener = null;
            }
        }
    }

    public void setZOrder(int z) {
        zOrder = z;
    }

    public void addChild(Component child) {
        showChild(child, true);
    }

    /**
     * Repaints only when the value actually changes.
     */
    public void setFocusable(boolean v) {
        if (focusable != v) {
            focusable = v;
            invalidate();
        }
    }

    public void setAlphaLevel(int level) {
        alphaLevel = level;
    }

    /**
     * The parent is asked with false, so only the component where the call started gets
     * needsRedraw; the native view at the top is started.
     */
    public void requestRedraw(boolean forceLayout) {
        if (forceLayout) {
            needsRedraw = true;
        }
        if (layoutLocked)
            return;
        if (nativeView != null) {
            nativeView.start();
        } else if (parentWidget != null) {
            parentWidget.requestRedraw(false);
        }
    }

    /**
     * Local coordinates: from 0 up to the size, not including it.
     */
    public boolean containsInner(int x, int y) {
        return x >= 0 && y >= 0 && x < bounds[2] && y < bounds[3];
    }

    public void setWidgetType(int type) {
        widgetType = type;
    }

    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * Coordinates in the parent's space, tested against the local offset and size.
     */
    public boolean containsInBounds(int x, int y) {
        return x >= bounds[0] && x < bounds[0] + bounds[2] && y >= bounds[1] && y < bounds[1] + bounds[3];
    }

    public void setScrollOffset(int z, int offset) {
        setZOrder(z);
        scrollOffset = offset;
    }

    public boolean onFocusChanged(boolean alsoChanged) {
        return false;
    }

    public Component getOwner() {
        return null;
    }

    /**
     * The nearest native view is clipped to ncaHost's absolute rectangle, or to an empty one when
     * ncaHost is null, this component, or has width 0.
     */
    public void updateNativeClip(Component ncaHost) {
        if (nativeView != null) {
            if (ncaHost != null && ncaHost != this && ncaHost.bounds[2] != 0) {
                nativeView.setBounds(ncaHost.absoluteBounds[0], ncaHost.absoluteBounds[1], ncaHost.bounds[2],
                        ncaHost.bounds[3]);
            } else {
                nativeView.setBounds(0, 0, 0, 0);
            }
        } else if (parentWidget != null) {
            parentWidget.updateNativeClip(ncaHost);
        }
    }

    /**
     * Absolute coordinates tested against absoluteBounds, whose size may be smaller than bounds
     * after a negative offset.
     */
    public boolean containsLocal(int x, int y) {
        x -= absoluteBounds[0];
        y -= absoluteBounds[1];
        return x >= 0 && x < absoluteBounds[2] && y >= 0 && y < absoluteBounds[3];
    }

    /**
     * Counts this component itself as its own ancestor; a null ancestor gives false.
     */
    public boolean isDescendantOf(Component ancestor) {
        Component seek = this;
        if (ancestor != null) {
            do {
                Component t = seek;
                if (t == ancestor)
                    return true;
                seek = t.parentWidget;
            } while (seek != null);
        }
        return false;
    }

    public boolean isShownInTree() {
        // Without an override, the recursion ends at a component that has no parent, and that
        // component returns false.
        return visible && parentWidget != null && parentWidget.isShownInTree();
    }

    @Override
    public String toString() {
        String s = getClass().getName();
        // Prefixes the last two characters of the class name.
        return s.substring(s.length() - 2) + ": " + caption + ":" + name + " t=" + widgetState + " "
                + visible + " r=" + bounds[0] + "," + bounds[1] + "," + bounds[2] + "," + bounds[3];
    }

    /**
     * Climbs to the nearest native view and stops it.
     */
    public void refreshNative() {
        if (nativeView != null) {
            nativeView.stop();
        } else if (parentWidget != null) {
            parentWidget.refreshNative();
        }
    }
}
