/*
 * Wraps a ChartPanel2 as a bid/ask price panel and forwards layout, touch, keyboard and drag input
 * to it. onResult restores the table and picks three or four columns from the source's column
 * count. With live data, onDataAt reads the selected instrument's bid and ask, snaps each to a
 * tick, rounding the bid down and the ask up, and writes it into the chart's top and bottom labels
 * only when it has changed. setDataSource switches the filtered symbol.
 */
package com.quarania.and;

/** Bid/Ask trading panel based on chart shell */
public class PriceLevelPanel extends BasePanel
{
	/**
	 * Last values shown, so the text is reformatted only on change.
	 */
	double lastBid, lastAsk;
	boolean live;
    TextBuilder textBuf;

    public PriceLevelPanel(boolean useLiveData, EventSink keys, 
    		Component sessionsLabel) {
    	visible = true;
    	detailPanel = new ChartPanel2(useLiveData, sessionsLabel);
    	// The sprite sheet is loaded only when none is loaded yet.
    	if (arrowSheet == null) arrowSheet = Config.loadSprite(AppConstants.specFileNames[10]);

		addChild(detailPanel);
		live = useLiveData;
    }

    @Override
    public void setBounds(int x, int y, int w, int h)
    {
    	super.setBounds(x, y, w, h);
    	detailPanel.setBounds(0,0,w,h);
    }
    
    @Override
    public void setTouchDown(int x, int y, int px, int py, boolean isUp)
    {
        focusChild = this;
        // The chart gets this panel's velocity before the touch is forwarded, so its scrolling
        // continues the gesture.
        detailPanel.velocityY = velocityY;
        detailPanel.setTouchDown(x, y, px, py, isUp);
    }
    
    /** Shows four columns when the table has at least four, else three. */
    @Override
    public void onResult(ObjectHashMap post, String url)
    {
    	super.onResult(post, url);
    	detailPanel.loadState(post, "w");

    	boolean level2 = detailPanel.model.source.getCount() >= 4;
    	detailPanel.model.parseColumns(level2? "1,0,2,3":"1,0,2");
    	detailPanel.hiddenCount = level2?1:0;
    }

    /** Live callback */
    @Override
    public void onDataAt(Object post, long time)
    {
    	if (!live || detailPanel.model == null) return;
        
    	GlyphRun rec = detailPanel.model.getSelected();
    	Instrument detail = rec instanceof Instrument?
    			(Instrument) rec:null;
    	ChartPanel2 panel = (ChartPanel2) detailPanel;
    	// Side 0 is the bid (counter 27) and side 1 is the ask (counter 28).
    	for(int side=0 ; side<2 ; side++) {
	    	double value = 0;
	    	// Ticks are in units of 1e-5 of the price; a tick of 1000 means 0.01.
	    	int tick = 1000;
	    	if (detail != null) {
	        	value = detail.counters[27+side];
	        	boolean bid = side == 0;
	        	int scale = (int) (.5 + detail.stats[9]);
	        	int type = detail.type;
	        	if (type == 89) tick = 10;
	        	else if ((type != 80) | (type != 67)) {
	        		if (value > 0 && (bid? value < 1:value <= 1)) tick = 100;
	        	}
	        	if (type == 70 || type == 67
	        			|| type == 80) {
	        		if (value >= 100) tick = 1000;
	        		if (value >= 200) tick = 2500;
	        	} else if (type == 84) {
	        		if (value >= 100) tick = 10000;
	        		if (value >= 200) tick = 20000;
	        	} else {
	        		long integer = Math.round(value*100000);
	        		if (scale > 0 && scale < 10)
	        			tick = Config.tickSize(integer, scale);
	                else tick = 10;
	        	}
	        	long integer = Math.round(value*100000);
	        	// Worked example: bid 1.23456 with tick 10 gives 123456, so v = 123450 and the
	        	// value becomes 1.2345; an ask would rise to 123460. The tick is then recomputed
	        	// at the next level, and v is snapped again if it no longer divides.
	        	if (integer % tick != 0) {
	        		long v = integer + (bid? -(integer%tick):
    		    		tick-(integer%tick));
	        		value = v/100000.;
	        		tick = Config.tickSize(v+(bid?tick:-tick), scale);
	    			if (v % tick != 0) {
	    	        	v = v + (bid? -(v%tick):tick-(v%tick));
	    				value = v/100000.;
	    			}
	        	}
	    	}
	    	int scale = tick <= 100? 4:(tick <= 1000? 3:(
	    			tick <= 1000? 2:(tick <= 10000? 1:0)));
	    	// Without a selected instrument the value is 0, so the labels show zero once and are
	    	// not reformatted after that.
	    	if(value != (side==0 ? lastBid:lastAsk)) {
            	if (textBuf == null) textBuf = new TextBuilder();
                textBuf.setLength(0);
            	Config.formatNumber(value, Math.max(0, scale-2),
               		 	scale, false, false, textBuf, false);
               	String s = textBuf.toString();
               	if (side == 0) {
              		 this.lastBid = value;
              		 panel.topLabel = s;
               	} else {
              		 this.lastAsk = value;
              		 panel.bottomLabel = s;
               	}
	        }
    	}
    }

    /** Mark as changed and ask the table for a refresh */
    @Override
    public void parseUrl(Object data, boolean auto)
    {
    	requestRedraw(true);

    	if (detailPanel.model != null) detailPanel.model.onDataAt(null, 0);
    }
    
    /** Pass up/down to panel so that it scrolls by a small step.
     * Always returns true. */
    @Override
    public boolean dispatchFlag(boolean isDown, boolean isShift)
    {
    	focusChild = this;
        // Each key press moves by one thirty-second of the panel height plus one pixel; a
        // 320-pixel panel moves 11 pixels.
        int y = isDown? detailPanel.lastY+(bounds[3]>>5)+1:
         	detailPanel.lastY-1-(bounds[3]>>5);
    	
        // fake a drag gesture (x,y) = (last position) (px,py) = (last position+delta)
    	detailPanel.setTouchDown(detailPanel.lastX, y, detailPanel.lastX, detailPanel.lastY, true);
        return true;
    }
    
    @Override
    public void resetDrag(int x, int y)
    {
        touchDownX = x;
        touchDownY = y;
        velocityX = 0;
        velocityY = 0;
        detailPanel.moveRelative(x, y, this);
    }
    
    @Override
    public void beginDrag(int x, int y, int w, int h)
    {
    	super.beginDrag(x, y, w, h);
    	// The chart gets the drag start point so that later deltas line up with the gesture.
    	detailPanel.lastY = lastY;
    	detailPanel.lastX = lastX;
    }
    
    /** Set bid/ask symbol */
    public void setDataSource(GlyphRun src)
    {
        if (src != session)
        {
        	session = src;
            // Resetting lastUpdate makes the next update treat the new source as unseen.
            lastUpdate = -1;
            if (src != null) detailPanel.applyFilter(src.typeIndex, src.name);
        }
    }
} // class PriceLevelPanel
