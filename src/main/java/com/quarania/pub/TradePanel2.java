/*
 * Sets up a panel whose contents come from a TradePanel3 session; it copies the session's measured
 * bounds, widening them in orderMode, and forwards activation to the session's buttons.
 */
package com.quarania.pub;

import com.quarania.and.Font;
import com.quarania.and.GlyphRun;
import com.quarania.and.Graphics;
import com.quarania.and.TradePanel3;

public class TradePanel2 extends P2{
	boolean enabled7;
	public TradePanel2() 
	{
		super();
		this.tier = 16;
		index = 0x1fc0;
		session2 = TradePanel3.create(this, "B", null, null, statusBar, navigator, false, null, panels, tabButtons);	
		online = true;
		enabled7 = true;
		locked3 = true;
		session2.switchButton.setIndex(27);
		listening = true;
	}

	
	@Override
	public int measure(Graphics painter, int[] w, int h)
	{
		session2.measure(painter, w, h);

		for (int i=0; i<4; i++)
		{
			// In orderMode the third bound is widened by twenty advances of the first left font.
			savedBounds[i] = (i == 2 && session2.orderMode) ? session2.savedBounds[i] + Font.leftFonts[0].pixelAdvance * 20 : session2.savedBounds[i];
		}
		return savedBounds[2];
	}

	@Override
	public void setTouchDown(int x, int y, int ptrId, int w, boolean bSelect)
	{
		// In orderMode a press in the top two baselines starts a drag instead of a normal touch.
		if (session2.orderMode && y < Font.baseline * 2)
		{
			beginDrag(x, y, ptrId, w);
		}
		else
		{
			super.setTouchDown(x, y, ptrId, w, false);
		}
	}
	
	@Override
	public boolean isOpaque()
	{
		return enabled7;
	}

	@Override
	public boolean matchesSession(GlyphRun b) 
	{
		return b != null && b.sameName(session2.defaultRecord);
	}

	public void setEnabled(boolean b)
	{
		enabled7 = b;
	}

	@Override
	public void setActive(boolean b)
	{
		// Deactivating also clears enabled7, which isOpaque reports; activating leaves it as set
		// by setEnabled.
		if (!b) enabled7 = false;
		session2.switchButton.forwardHits = b;
		session2.cancelButton.forwardHits = b;
		session2.switchButton.setIndex(b ? 28 : 27);
		session2.setActive2(b);
	}

}
