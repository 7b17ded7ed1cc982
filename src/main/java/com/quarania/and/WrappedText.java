/*
 * Lays out text as a column of ChartRow children, wrapping rows wider than the available width at
 * spaces and moving the first ^a href=...^label^/a^ marker out into a separate link row. setText
 * splits the source and forces a rebuild. layout then refills the rows and records row count,
 * widest row and total height before asking the parent to show this painter.
 */
package com.quarania.and;

public class WrappedText extends FigurePainter
{
	public int lineCount;
	public Component[] elements;
	String[] lines;

	int availWidth;
	public boolean hasLink;

	public ChartRow link;

	String linkUrl;
	public int height;
	public int contentHeight3;

	public void setText(String s, String delim)
	{
		lines = Config.split(s, delim);
		// Clearing the cached width makes the next layout rebuild the rows even when invalidate is
		// false.
		availWidth = -1;
	}

	public void layout(int[] extents, boolean invalidate, Component parent, boolean indent, boolean maximize, int axisGap, int activeColor, boolean center)
	{
		String[] strings = lines;
		int width = extents[2] - axisGap;
		alphaLevel = 8;
		// With invalidate set, this path is taken only when there is no text, and then it clears
		// the parent and zeroes both heights.
		if (strings == null || (!invalidate && availWidth == width))
		{
			if (invalidate)
			{
				parent.clearChildren(false);
				height = 0;
				contentHeight3 = 0;
			}
			return;
		}
		int count = strings.length;
		Component[] children = Config.resizeArray(elements, count);
		boolean foundLink = false;
		// Working copy, since wrapping and merging rewrite entries in place while lines must stay
		// intact for later layouts.
		String[] texts = new String[count];
		for (int i = 0; i < count; i++)
			texts[i] = strings[i];
		int yStep = Font.lineHeight;
		int yGap = Font.quarterHeight;
		int margin = center ? Font.ascentLimit : Font.baseline - Font.rowPadding;
		int seed = yStep + yGap;
		if (indent)
			seed += Font.bottomLine;
		int slot = -1;
		int count2 = 0;
		int blankCount = 0;
		boolean modified = false;
		if (invalidate)
			parent.clearChildren(false);
		clearChildren(false);
		int trailingHtml = 0;
		int lineMax = seed;
		int textCount = texts.length;
		// count grows when a line is wrapped and shrinks when two lines are merged
		for (int row = 0; row < count; row++)
		{
			slot++;
			String text = texts[slot];
			if (text == null)
				continue;
			if (text.length() == 0)
			{
				blankCount++;
			}
			else
			{
				// After a wrap, the remainder is joined with the next source line unless that line
				// holds a link marker, and the array shifts left.
				if (trailingHtml != 0 && slot + 1 < textCount && texts[slot + 1] != null && texts[slot + 1].indexOf("^a href=") < 0)
				{
					// merge the next line into the wrapped remainder
					text = new StringBuilder(String.valueOf(text)).append(" ").append(texts[slot + 1]).toString();
					count--;
					textCount--;
					System.arraycopy(texts, slot + 1, texts, slot, textCount - slot);
				}
			}
			int htm = text.indexOf("^a href=");
			if (htm >= 0 && !foundLink)
			{
				// Take the first ^a href=...^label^/a^ out of the text and keep it as a separate link row.
				int l = text.indexOf("^", htm + 1);
				if (l >= 0)
				{
					int m = text.indexOf("^/a^", l);
					if (m > 0)
					{
						String b1 = text.substring(0, htm);
						String b2 = text.substring(m + 4);
						String b3 = text.substring(l + 1, m);
						// For "a ^a href=u^go^/a^ b": htm is 2, l is 11 and m is 14. After these
						// steps htm is 10 and l is 1, so linkUrl is "u", the label is "go" and the
						// text becomes "a  b".
						htm += 8;
						l -= htm;
						linkUrl = text.substring(htm, htm + l);
						link = new ChartRow(6, b3, this);
						foundLink = true;
						text = new StringBuilder(String.valueOf(b1)).append(b2).toString().trim();
					}
				}
			}
			int measure = seed + yStep + Font.stringWidthAt(alphaLevel, activeColor, text);
			// Split out words for soft wrapping when one line is too long.
			texts[slot] = null;
			trailingHtml = 0;
			// Each pass moves the text after the space found by ServiceBridge.indexOf2 to the
			// front of the remainder. With no space left the row stays wider than width.
			while (measure > width)
			{
				int pos2 = ServiceBridge.indexOf2(text, ' ');
				if (pos2 < 0)
					break;
				trailingHtml = 1;
				if (texts[slot] == null)
				{
					texts[slot] = text.substring(pos2 + 1);
				}
				else
				{
					String cur = text.substring(pos2 + 1);
					texts[slot] = new StringBuilder(String.valueOf(cur)).append(' ').append(texts[slot]).toString();
				}
				text = text.substring(0, pos2);
				measure = seed + yStep + Font.stringWidthAt(alphaLevel, activeColor, text);
			}
			if (texts[slot] != null)
			{
				// Stepping slot back makes the next iteration lay out the remainder as its own
				// row.
				slot--;
				count++;
				children = Config.resizeArray(children, count);
			}
			lineMax = MathUtil.max(lineMax, measure);
			// Components from an earlier layout are reused by row index and only renamed.
			Component obj = children[row];
			if (obj == null)
			{
				obj = new ChartRow(0, text, null);
				children[row] = obj;
			}
			else
			{
				obj.setName(text);
			}
			obj.setAlphaLevel(8);
			obj.setZOrder(2);
			obj.setFocusable(false);   // text, not a control: drawn in the tone's dark text colour, readable on the panel
			addChild(obj);
			count2++;
			modified = true;
		}
		lineCount = count2;
		hasLink = foundLink;
		// With margin 10, three rows (one blank), yStep 12, not centered and not maximized, the
		// height is 30 + 12 - 12 = 30.
		int totalHeight = margin * count2;
		totalHeight += center ? yStep >> 1 : yStep;
		totalHeight -= blankCount * yStep;
		if (maximize)
			totalHeight += margin + yGap;
		if (count2 <= 1 && maximize)
			totalHeight = MathUtil.max(totalHeight, Font.bottomLine + yStep);
		availWidth = width;
		contentHeight3 = lineMax;
		height = totalHeight;
		for (int v = count; v < lineCount; v++)
		{
			Component detached = null;
			if (v < children.length)
				detached = children[v];
			if (detached != null)
				showChild(detached, false);
		}
		elements = children;
		lineCount = count;
		parent.showChild(this, modified);
	}
}
