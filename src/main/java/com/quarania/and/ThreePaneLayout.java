/*
 * Lays out four child views in one horizontally scrollable row (navPanel, both views of listPanel,
 * detailPanel, then previewPanel) and keeps them all pointed at one selected GlyphRun target.
 * parseUrl and onKeyDown change the target and pass it to each child. onDataAt then looks up the
 * live record through Config.engine and refreshes the children, with shouldUpdate limiting the
 * detail and preview refreshes. setBounds derives pane widths from the font's character advance
 * and the scroll offset held in dragDeltaY, and records the total content width in savedBounds[2];
 * resetDrag and setTouchDown use that width to clamp dragging. Touches on navigation hot spots can
 * write a formatted price into the parent when it is an ItemCallback.
 */
package com.quarania.and;

public class ThreePaneLayout extends FigurePainter
{
    public Config                root;
    public GlyphRun                  target;
    public ListView                navPanel = new ListView();
    public SplitView               listPanel;
    public com.quarania.and.BarSeriesView    previewPanel;
    public com.quarania.and.PriceLevelPanel    detailPanel;
    public boolean                 fixedLeft;
    /**
     * Stays true until the first touch that is not a vertical swipe, which triggers one extra
     * relayout in setTouchDown.
     */
    public boolean                 firstLayout;
    /**
     * Record time of the last accepted refresh; -1 lets the next record time above -1 pass
     * shouldUpdate.
     */
    long                           lastTime;
    /**
     * Tick of the last refresh accepted on a newer time; reset to 0 after a refresh forced only by
     * tick distance.
     */
    long                           lastUpdateTime;
    public int                     tabIndex;
    /**
     * 0, 1 or 2 as derived from the record options in onDataAt; a change reloads the navPanel
     * layout.
     */
    int                            mode;
    /**
     * Target set by parseUrl and stored with Config.storeItem(32, ...) once its record reports a
     * positive last price, then cleared so it is stored only once.
     */
    GlyphRun                         pendingTarget;
    /**
     * Two minimum widths of 80, passed to navPanel.setSizes in onResult.
     */
    int[]                          minWidths;
    boolean dirty2;
    int dividerWidth = 9;

    public ThreePaneLayout(FigurePainter parent)
    {
        navPanel.setListener((EventSink)this);
        navPanel.listener = this;
        navPanel.active = false;
        listPanel = new SplitView(true, this);
        addChild(navPanel);
        addChild(listPanel.mainView);
        addChild(listPanel.sideView);
        previewPanel = new com.quarania.and.BarSeriesView(true);
        addChild(previewPanel);
        detailPanel = new com.quarania.and.PriceLevelPanel(true, this, parent);
        addChild(detailPanel);
        navPanel.fixedHeight = true;
        minWidths = new int[2];
        minWidths[1] = minWidths[0] = 80;
        fixedLeft = true;
        firstLayout = true;
    }

@Override
    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        // Starts at the scroll offset, so every pane shifts left as dragDeltaY grows more
        // negative.
        int xOff = dragDeltaY;
        int separatorWidth = Font.glyphHeight;
        int columnWidth = Font.leftFonts[0].pixelAdvance * 28;
        int minGap = Font.leftFonts[0].pixelAdvance * 16;
        // Any width under two character advances is treated as 0, which drives the layout into the
        // narrow branch below.
        if(width < 2*Font.leftFonts[0].pixelAdvance) width = 0;
        // Adds one advance for each whole column that fits and one more for every four columns;
        // with an advance of 10 (column 280) and width 1200 this gives 280+(4+1)*10 = 330.
        int previewSplitPos = columnWidth+ (width/columnWidth+width/(columnWidth*4))*Font.leftFonts[0].pixelAdvance;
        int leftPro = previewSplitPos-4*Font.leftFonts[0].pixelAdvance;
        // Space left after the nav pane, two preview-width panes and a separator, never smaller
        // than previewSplitPos; in the example 1200-290-330-330-sep is below 330, so mainPro
        // becomes 330.
        int mainPro = width-leftPro-previewSplitPos-previewSplitPos-separatorWidth;
        if(mainPro < previewSplitPos) mainPro = previewSplitPos;

        // With fixedLeft the nav pane is not subtracted, so the snapping below measures against
        // the full width.
        int horzSpace = width-(fixedLeft ? 0:leftPro);
        if(horzSpace >= previewSplitPos-minGap/2)
        {
            // Snaps to 1, 2 or 3 equal panes when that is within minGap of the natural width; with
            // an advance of 10, width 700 gives previewSplitPos 300, and |700-600| = 100 <= 160 at
            // i = 2, so the list, detail and preview panes become 350 wide.
            for(int i=1; i <= 3; ++i)
            {
                if(Math.abs(horzSpace-i*previewSplitPos) <= minGap)
                {
                    mainPro = horzSpace/i;
                    previewSplitPos = mainPro;
                    break;
                }
            }
        }
        else
        {
            // Narrow case: nav takes at least half the width, and the list and later panes take
            // what is left, but no less than previewSplitPos-minGap.
            leftPro = Math.max(width >> 1, previewSplitPos-minGap);
            horzSpace = (fixedLeft ? 0:leftPro);
            mainPro = Math.max(width-horzSpace, previewSplitPos-minGap);
            previewSplitPos = mainPro;
        }
        // Clamps the offset so the last pane's right edge stays no more than velocityX inside the
        // view, and the first pane's left edge no more than velocityX from 0.
        if(xOff < width-leftPro-mainPro-previewSplitPos-previewSplitPos-velocityX)
            xOff = width-leftPro-mainPro-previewSplitPos-previewSplitPos-velocityX;
        if(xOff > velocityX)
            xOff = velocityX;
        navPanel.setBounds(xOff, 0, leftPro, height);
        xOff += leftPro;
        listPanel.setBounds(xOff, 0, mainPro, height);
        xOff += mainPro;
        detailPanel.setBounds(xOff, 0, previewSplitPos, height);
        xOff += previewSplitPos;
        previewPanel.setBounds(xOff, 0, previewSplitPos, height);
        // Total content width, used by resetDrag and setTouchDown to compute the scrollable
        // distance.
        savedBounds[2] = mainPro+leftPro+previewSplitPos+previewSplitPos;
    }

@Override
    public void parseUrl(Object newTarget, boolean unused)
    {
        GlyphRun prev = target;
        if(newTarget instanceof GlyphRun)
        {
            GlyphRun r = ((GlyphRun)newTarget).effective();
            // A missing or disabled record is ignored outright, leaving the current target and
            // panels untouched.
            if(r == null || !Config.isEnabled(0, r.typeIndex)) return;
            target = new GlyphRun(r.typeIndex, r.name);
            pendingTarget = target;
        }
        // Children are only retargeted when the target really changes; any other argument just
        // falls through to the refresh below.
        if(target != null && target != prev)
        {
            navPanel.applyFilter(target.typeIndex, target.name);
            dirty2 = false;
            previewPanel.setCurrent(target);
            listPanel.session = target;
            detailPanel.setDataSource(target);
            // Clearing these timestamps makes the next refresh pass in every pane.
            lastTime = -1;
            listPanel.lastUpdate = -1;
            previewPanel.lastUpdate = -1;
            invalidate();
        }
        previewPanel.parseUrl(null, false);
        onDataAt(null, 0l);
    }

    protected boolean shouldUpdate(long time, long tick)
    {
        // Skips when the record time is not newer, unless ticks are positive and more than 640
        // apart; for example lastTime 100 with lastUpdateTime 1000 and tick 1700 refreshes once.
        if(time <= lastTime && (lastUpdateTime <= 0 || tick <= 0 || Math.abs(tick-lastUpdateTime) <= 640))
        {
            return false;
        }
        // After a refresh forced by tick distance, lastUpdateTime drops to 0, so repeats at the
        // same time are refused until a newer time arrives.
        if(time <= lastTime) lastUpdateTime = 0;
           else lastUpdateTime = tick;
        return true;
    }

@Override
    public void onResult(ObjectHashMap params, String url)
    {
        root = (Config)params.get("z");
        listPanel.setOwner(root);
        previewPanel.setOwner(root);
        detailPanel.onResult(params, null);
        // The nav list restores its state from the "t" entry, while "z" above supplies the shared
        // Config owner.
        navPanel.loadState(params, "t");
        navPanel.host = this;
        navPanel.setSizes(minWidths);
        navPanel.model.setFrozen(true);
        navPanel.model.setGroupId(0);
        navPanel.model.setFrozen(true);
        navPanel.model.zoom = 2;
    }

@Override
    public void onDataAt(Object obj, long tick)
    {
        long time = -1;
        GlyphRun rec = Config.engine.findExisting(target);
        // Nothing refreshes until the target has an enabled record in the engine.
        if(rec == null || !Config.isEnabled(0, rec.typeIndex)) return;
        if(rec != null) time = rec.clampMinimum(-1);
        if(rec != null)
            listPanel.onDataAt(obj, tick);
        if(shouldUpdate(time, tick))
        {
            if(rec != null)
            {
                previewPanel.onDataAt(obj, tick);
                detailPanel.onDataAt(obj, tick);
                Instrument r = (Instrument)rec;
                int options = rec.getOptions();
                // Any bit in 0x0f00 selects mode 2; otherwise options equal to exactly 32 selects
                // 1; anything else selects 0. Modes 2, 1 and 0 pick m2Keys entries 5, 4 and 3.
                int m = ((options&0x0f00) != 0 ? 2 : (options == 32 ? 1 : 0));
                if(mode != m)
                {
                    mode = m;
                    navPanel.loadLayout(AppConstants.m2Keys[(m == 2 ? 5 : (m == 1 ? 4 : 3))], tabIndex, true);
                }
                if(pendingTarget != null && r.lastPrice() > 0 && r.sameName(pendingTarget))
                {
                    Config.storeItem(32, pendingTarget);
                    pendingTarget = null;
                }
            }
            // Recorded only after a refresh, so a skipped call leaves lastTime for the next
            // comparison.
            lastTime = time;
            invalidate();
        }
    }

@Override
    public void onEnabledChanged(boolean active)
    {
        navPanel.onEnabledChanged(active);
    }

@Override
    public void setVisibleFlag(boolean visible)
    {
        navPanel.setVisibleFlag(visible);
        listPanel.setVisibleFlag(visible);
        previewPanel.setVisibleFlag(visible);
        detailPanel.setVisibleFlag(visible);
        if(visible)
        {
            // On becoming visible, both panes are retargeted and the preview bars cleared, so no
            // stale series shows.
            previewPanel.session = target;
            previewPanel.clearBars();
            listPanel.session = target;
            listPanel.lastUpdate = -1;
        }
        relayoutBounds();
        if(visible)
        {
            // Resetting lastTime before onDataAt makes the first refresh after showing pass
            // shouldUpdate.
            lastTime = -1;
            onDataAt(null, 0l);
        }
        super.setVisibleFlag(visible);
    }

@Override
    public void resetDrag(int xOff, int yOff)
    {
        super.resetDrag(xOff, yOff);
        // Positive offsets are dropped first, so the offset is 0 or negative before the clamp
        // below.
        if(dragDeltaY > 0) dragDeltaY = 0;
        // Content width minus view width; with 1280 of content in an 800-wide view the offset may
        // go down to -(480+velocityX).
        int scrollWidth = savedBounds[2]-bounds[2];
        int xOff2 = dragDeltaY;
        if(-xOff2 > velocityX+scrollWidth)
            xOff2 = -scrollWidth-velocityX;
        else
        if(xOff2 > velocityX)
            xOff2 = velocityX;
        dragDeltaY = xOff2;
        relayoutBounds();
        invalidate();
    }

@Override
    public void setTouchDown(int xValue, int yValue, int oldX, int oldY, boolean fling)
    {
        int dx = xValue-lastX;
        // Each pixel of finger movement scrolls two pixels.
        int xOff = dragDeltaY+dx*2;
        int scrollWidth = savedBounds[2]-bounds[2];
        FigurePainter p = findRootHost();
        boolean swipeVisual = p.isVerticalSwipe();
        if(!swipeVisual && firstLayout)
        {
            firstLayout = false;
            relayoutBounds();
        }
        if(listPanel.visible)
        {
            listPanel.measureExtra(listPanel.offsetFrom(xValue, this, 0),
              listPanel.offsetFrom(yValue, this, 1), 3, 2, -1, -1, false);
        }
        if(navPanel.visible || listPanel.visible)
        {
            // Horizontal scrolling is skipped during a vertical swipe and while the root host's
            // owner is navPanel.
            if(!swipeVisual && p.getOwner() != navPanel)
            {
                if(-xOff > velocityX+scrollWidth)
                    xOff = -scrollWidth-velocityX;
                else
                if(xOff > velocityX)
                    xOff = velocityX;
                // Relayout and redraw only when the clamped offset actually moved.
                if(xOff != dragDeltaY)
                {
                    dragDeltaY = xOff;
                    relayoutBounds();
                    invalidate();
                }
            }
        }
        lastX = xValue;
        lastY = yValue;
    }

@Override
    public void onKeyDown(com.quarania.and.Event event)
    {
        // Only text events from the main widget with action id 1907 are parsed into a new target.
        if(event.getSource() != com.quarania.and.Component.mainWidget) return;
        if(com.quarania.and.Component.mainWidget.actionId == 1907)
        {
            String s = event.getText();
            GlyphRun r = new GlyphRun();
            if(Config.parseRecord(s, Config.configKey, r))
            {
                // Cleared before parseUrl so the following refresh is not skipped even if the
                // target is the same.
                lastTime = -1;
                parseUrl(r, false);
            }
        }
    }

@Override
public void onTouch(com.quarania.and.ActionEvent event)
    {
        double price = 0;
        int field = -1;
        if(event.getSource() == navPanel)
        {
            Object hit = event.getPayload();
            int eventCode = event.getCode();
            if(hit != null && hit instanceof HitSpot)
            {
                HitSpot hs = (HitSpot)hit;
                // Event code 4 on a numbered hot spot fills a parent ItemCallback; any other hit
                // on the nav list opens the item screen below.
                if(eventCode == 4 && hs.top > 0 && hs.tag instanceof Instrument
                           && parentWidget instanceof ItemCallback)
                {
                    Instrument r = (Instrument)hs.tag;
                    if(r != null)
                    {
                        // Hot spot 18 takes the last price; 20 and 22 read values[t] into field 3,
                        // 21 and 23 into field 1. Other codes leave field at -1, so nothing is
                        // written.
                        int t = -1;
                        if(hs.top == 18)
                        {
                            price = r.lastPrice();
                            field = 3;
                        }
                        else
                        if(hs.top == 20)
                        {
                            t = 20;
                            field = 3;
                        }
                        else
                        if(hs.top == 21)
                        {
                            t = 21;
                            field = 1;
                        }
                        else
                        if(hs.top == 22)
                        {
                            t = 22;
                            field = 3;
                        }
                        else
                        if(hs.top == 23)
                        {
                            t = 23;
                            field = 1;
                        }
                        if(t >= 0) price = r.values[t];
                    }
                }
                else
                {
                    Config.rootScreen.showItems((HitSpot)hs, 1, this, null, true, false, 0, 4064);
                }
            }
        }
        // price == price skips NaN
        if(price == price && price != 0 && field > 0)
        {
            TextBuilder tb = new TextBuilder(16);
            // Field 1 is written with no decimals, and other fields with Config.defaultPrecision.
            Config.formatNumber(price,
              (field == 1 ? 0:Config.defaultPrecision), (field == 1 ? 0:4), false, true, tb, false);
            ((ItemCallback)parentWidget).setItemText(field, tb.toString());
            ((ItemCallback)parentWidget).setActive(true);
        }
    }

}
