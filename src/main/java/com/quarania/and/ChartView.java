/*
 * Builds and draws a zoomable treemap of instruments, or of live orders in live mode, colored by a
 * value that `mode` selects. `onDataAt` rebuilds the per-record arrays under `lock2`: a weight and
 * a value for each record, the color range, and the grouping of records by code, with groups and
 * their members sorted by weight. `paint` then calls `drawTreemapGroups`, which recursively splits
 * the area among groups and passes each group to `drawTreemapSlice` to tile its records, color
 * them and register hit spots. Pinch, drag, the two child buttons and keys change `savedBounds`
 * (the virtual size) and the two drag offsets, which are clamped against `bounds`. Nothing is
 * drawn until `onDataAt` has set `itemCount` above zero.
 */
package com.quarania.and;

public class ChartView extends BasePanel implements BaseProvider {
  /**
   * A derived scaled font kept per base font; it is static, so every instance shares it, and
   * `paint` rebuilds it only when `Font.leftFonts[0]` changes.
   */
  static Font lastFont, derivedFont;
  /**
   * Selects the value that `onDataAt` reads for each record (cases 0 to 18) and the color rule
   * that `drawTreemapSlice` applies to it.
   */
  public int mode;
  /**
   * Number of groups (j + 1 in `onDataAt`), not number of records; zero when no record was kept.
   */
  int itemCount;
  /**
   * Sum of the integer weights of the kept records; the root total for the group split.
   */
  long totalWeight;
  /**
   * Color range after outlier trimming; `midValue` is the value that paints as `neutralColor`.
   */
  double minValue, maxValue, midValue;
  OrderList series; // series
  /**
   * Reset to 0 whenever `onDataAt` switches to a different source list.
   */
  int seriesVersion;
  public OrderList liveSeries; // live orders
  public Component contentView;
  /**
   * Set by `paint` from the theme's dark flag and read by the tile and frame drawing.
   */
  int gridColor, neutralColor, fillColor, lowColor, highColor, highBandColor, edgeColor, textColor;
  /**
   * `rank` is permuted by the sorts in `onDataAt` and then copied into `order`, which
   * `drawTreemapSlice` reads as `order[s]` to map a position to a record index.
   */
  int[] order, rank;
  long[] weights; // tile weights
  /**
   * Per-record code from the instrument's code stat, rounded; dividing by 1000000 gives the group
   * key.
   */
  int[] groups;
  double[] values; // calculated value
  /**
   * Fill color last painted for each record index; `colorOf` reads it back.
   */
  int[] barColors;
  int[] flags3;
  /**
   * Instruments in normal mode and Orders in live mode; the leaf drawing casts according to
   * `liveMode`.
   */
  GlyphRun[] items;
  /**
   * Formatted value text per record; null when the value was not a number.
   */
  String[] labels;
  /**
   * Previous position of the second pointer, used for pinch detection; -1 means no second pointer
   * is being tracked.
   */
  int lastY2, lastX2;
  /**
   * When `cacheEnabled` is false, an instrument that appears twice is counted once per rebuild;
   * `flatSort` puts all records into one group sorted only by weight.
   */
  public boolean cacheEnabled, flatSort;
  /**
   * Last spot hit; key presses act on its tag.
   */
  public HitSpot selectedSpot;
  boolean liveMode;
  public String separator;
  /**
   * Group tables have a fixed capacity of 32, so grouping stops after 32 groups; `groupStarts`
   * indexes into `rank`, and `sortedOrder` lists group indices in the order of the weight sort.
   */
  long[] groupWeights;
  int[] groupCounts, groupStarts, groupKeys, groupOffsets, sortedOrder, groupOrder;
  /**
   * Reused buffers, so formatting a number does not allocate a new builder.
   */
  TextBuilder valueBuilder, labelBuilder;
  /**
   * Held by `onDataAt` while it rebuilds the shared arrays.
   */
  Object lock2;
  /**
   * The two zoom buttons: index 0 zooms out (2000) and index 1 zooms in (2001).
   */
  ChartRow[] scrollBars;
  int labelColor, labelShadow;
  // quotes already taken while caching is off
  ObjectHashMap itemCache;
  /**
   * Starts at -1 so the first `paint` always assigns the theme colors.
   */
  int themeMode;

  public ChartView(EventSink listener, boolean liveMode) {
    widgetState = 31;
    this.listener = listener;
    clickable = true;
    listening = true;
    this.liveMode = liveMode;
    separator = "";
    // 32 matches the cap on groups enforced in `onDataAt`.
    groupWeights = new long[32];
    groupCounts = new int[32];
    groupStarts = new int[32];
    groupKeys = new int[32];
    groupOffsets = new int[32];
    sortedOrder = new int[32];
    groupOrder = new int[32];
    valueBuilder = new TextBuilder();
    labelBuilder = new TextBuilder();
    lock2 = new Object();
    scrollBars = new ChartRow[2];
    for (int i = 0; i < 2; i++) {
      scrollBars[i] = new ChartRow(5, null, this, 0);
      scrollBars[i].minWidth = (i == 0 ? 9 : 26);
      scrollBars[i].depth = 11;
      scrollBars[i].highlighted = true;
      // Added as children so `super.paint` draws them and touches reach `onTouch`.
      addChild(scrollBars[i]);
    }
    labelColor = 0xCCCCCC;
    labelShadow = 0x111111;
    itemCache = new ObjectHashMap();
    themeMode = -1;
  }

  /**
   * Decodes a hit spot whose id was assigned as record index + 1024, so id 1027 maps to record 3.
   * Field 0 gives "name - label" of the instrument; any other field gives that record's value
   * label. Returns null for other tags or out-of-range ids.
   */
  public String formatItem(HitSpot item, int field) {
    Object tag = item.tag;

    if (tag instanceof Instrument) {
      Instrument q = (Instrument)tag;
      int i = item.id - 1024;

      if (field == 0) {
        return new StringBuilder(String.valueOf(q.name)).append(" - ").append(q.label).toString();
      } else if (i >= 0 && i < labels.length) {
        return labels[i];
      }
    }

    return null;
  }

  @Override
  public String textFor(HitSpot markup, Object item) {
    String s = null;

    for (int i = items.length - 1; i >= 0; i--) {
      GlyphRun r = items[i];

      if (item != r) {
        continue;
      }

      s = labels[i] == null ? "" : labels[i];

      Instrument q = null;

      if (r instanceof Instrument) {
        q = (Instrument)r;
      } else if (r instanceof GlyphRun) {
        q = (Instrument)r.sibling;
      }

      if (q != null) {
        labelBuilder.setLength(0);
        Config.formatNumber(q.lastPrice(), 1, false, labelBuilder);

        if (s != null && s.length() > 0) {
          labelBuilder.append(' ').append(separator).append(' ').append(s);
        }

        s = labelBuilder.toString();
      }

      break;
    }

    return s;
  }

  @Override
  public void setBounds(int x, int y, int w, int h) {
    // Compared before `super.setBounds` replaces the old size.
    boolean sized = (w != bounds[2] || h != bounds[3]);

    super.setBounds(x, y, w, h);

    if (sized) {
      // A resize drops any zoom: the virtual size becomes the new size and both offsets return to
      // 0.
      savedBounds[2] = w;
      savedBounds[3] = h;
      dragDeltaX = 0;
      dragDeltaY = 0;
    }

    // Each button is a lineSpacing square at the top right, with button 1 at the far right edge
    // and button 0 just to its left.
    int y2 = Font.leftFonts[0].glyphLead, sz = Font.lineSpacing;

    scrollBars[1].setBounds(w - sz, y2, sz, sz);
    scrollBars[0].setBounds(w - (sz << 1), y2, sz, sz);
  }

  @Override
  public void setTouchDown(int x, int y, int x2, int y2, boolean verticalBias) {
    if (x2 != -1 && y2 != -1 && lastX2 != -1 && lastY2 != -1) {
      // Total movement of both pointers since the last accepted step, on each axis.
      int dx = (int)(MathUtil.abs(lastX - x) + MathUtil.abs(lastX2 - x2));
      int dy = (int)(MathUtil.abs(lastY - y) + MathUtil.abs(lastY2 - y2));
      int t = Font.glyphHeight;

      // Steps smaller than one glyph height are ignored, but the method still returns, so a small
      // two-finger move never pans.
      if (dx > t || dy > t) {
        int orientation = 0;

        // pinch: fingers moved closer together zooms out
        if (MathUtil.abs(lastY - lastY2) + MathUtil.abs(lastX - lastX2) > MathUtil.abs(y2 - y) + MathUtil.abs(x2 - x)) {
          orientation = 2000;
        } else {
          orientation = 2001;
        }

        // The amount is capped at 8 glyph heights; with t = 10, dx = 15 and dy = 5 it zooms by
        // min(80, 20) = 20.
        zoom(orientation, MathUtil.min(t << 3, dx + dy));
        lastX2 = x2;
        lastX = x;
        lastY2 = y2;
        lastY = y;
        prevDragX = dragDeltaY;
        prevDragY = dragDeltaX;
        Config.commit();
      }

      return;
    }

    // Vertical offset: the lower bound lets the bottom edge reach the view, and the upper bound
    // centers content smaller than the view. For a view of 400 and a virtual height of 300
    // (velocity 0), the range is [100, 50], so dy ends at 50, which centers it.
    int dy = dragDeltaX + (y - lastY), h = savedBounds[3];

    lastY = y;

    if (dy < bounds[3] - h - velocityY) {
      dy = bounds[3] - h - velocityY;
    }

    if (dy > velocityY + (MathUtil.max(0, bounds[3] - h) / 2)) {
      dy = velocityY + (MathUtil.max(0, bounds[3] - h) / 2);
    }

    // Horizontal finger movement is doubled before clamping.
    int dx = dragDeltaY + (x - lastX) * 2;

    lastX = x;

    int w = savedBounds[2];

    if (dx < bounds[2] - w - velocityX) {
      dx = bounds[2] - w - velocityX;
    }

    if (dx > velocityX + (MathUtil.max(0, bounds[2] - w) / 2)) {
      dx = velocityX + (MathUtil.max(0, bounds[2] - w) / 2);
    }

    // Repaints only when an offset actually changed.
    if (dx != dragDeltaY || dy != dragDeltaX) {
      dragDeltaY = dx;
      dragDeltaX = dy;
      invalidate();
    }
  }

  @Override
  public void paint(Graphics g, int renderPass, int[] clip, int w, FigurePainter painter) {
    Font font = Font.leftFonts[0];

    if (lastFont != font) {
      derivedFont = Font.deriveScaled(font, 15);
      derivedFont.paintAll(g);
      lastFont = font;
    }

    // Colors are reassigned only when the theme's dark flag differs from the last paint.
    if (themeMode != (g.stroke.dark ? 1 : 0)) {
      themeMode = g.stroke.dark ? 1 : 0;

      if (themeMode == 0) {
        neutralColor = 0x444444;
        lowColor = 0xF63538;
        highColor = 0x3366DD;
        fillColor = 0x666666;
        gridColor = 0x999999;
        highBandColor = 0x33CC66;
        edgeColor = 0x3366AA;
        textColor = 0xA62528;
      } else {
        neutralColor = 0x555555;
        fillColor = 0x888888;
        lowColor = 0xFA3A3C;
        highColor = 0x386AE2;
        gridColor = 0x999999;
        highBandColor = 0x38D06A;
        edgeColor = 0x386AAE;
        textColor = 0xAA2A2C;
      }
    }

    g.setFont(font);

    // The spot under touch 0 is passed down so its tile gets the inset highlight box.
    HitSpot mark = findTouchWidget(0);
    boolean noWrap = Config.rootScreen.isCompact();

    int strip = scrollBars[0].bounds[1] + scrollBars[0].bounds[3];   // the zoom buttons' strip, above the tiles
    drawTreemapGroups(g, groupWeights, 0, itemCount, groupStarts, groupCounts,
    groupKeys, dragDeltaY, dragDeltaX + strip, savedBounds[2], savedBounds[3] - strip, 0,
    totalWeight, weights, values, midValue, minValue, maxValue, items, labels,
    font, derivedFont, renderPass, painter, mark, groupOffsets, flags3, noWrap);

    // Scroll indicators are drawn only on axes where the view is smaller than the virtual size;
    // `sz` shifts the bar by the current velocity in the direction of the offset's sign.
    if (w != 2 && g.areaHeight >= bounds[3]) {
      int margin = Font.quarterHeight, scale = 0;
      int db = 0, sb = 0;

      if (boundsChanged && this == painter.getOwner()) {
        // Selects `tiles[0]` instead of `tiles[2]` for the bars.
        scale = 1;
      }

      if (bounds[3] < savedBounds[3]) {
        int d = bounds[3] - margin;
        int sz = 0;

        sb = bounds[2];
        db = bounds[3];

        if (dragDeltaX < 0) {
          sz = (velocityY != 0 ? velocityY : 0);
        } else {
          sz = -(velocityY != 0 ? velocityY : 0);
        }

        FigurePainter.drawProgressBar(g, sb, db, -(dragDeltaX + sz), d, savedBounds[3], margin, margin, false, velocityY != 0, 0, g.stroke.tiles[scale != 0 ? 0 : 2]);
      }

      if (bounds[2] < savedBounds[2]) {
        int d = bounds[2] - margin;
        int sz = 0;

        sb = bounds[2];
        db = bounds[3];

        if (dragDeltaY < 0) {
          sz = (velocityX != 0 ? velocityX : 0);
        } else {
          sz = -(velocityX != 0 ? velocityX : 0);
        }

        FigurePainter.drawProgressBar(g, sb, db, -(dragDeltaY + sz), d, savedBounds[2], margin, margin, false, velocityX != 0, 1, g.stroke.tiles[scale != 0 ? 0 : 2]);
      }
    }

    // Children (the zoom buttons) are painted only once at least one group exists.
    if (itemCount > 0) {
      super.paint(g, renderPass, clip, w, painter);
    }
  }

  // lays out the items of one group; several items are split into four weight buckets
  void drawTreemapSlice(Graphics g, long[] weights, int s, int e, int x, int y, int w, int h, int level, long totalWeight, double[] values, double midValue, double minValue, double maxValue, GlyphRun[] items, String[] titles, Font font, Font font2, int ch, FigurePainter painter, HitSpot mark, int[] offsets, boolean style) {
    // Tiles smaller than one glyph height on either side are skipped, along with their contents.
    int margin = Font.glyphHeight;

    if (e <= 0 || totalWeight <= 0 || w < margin || h < margin) {
      return;
    }

    // Leaf: a single record is filled, bordered, labeled and registered as a hit spot.
    if (e == 1) {
      int i = order[s];
      GlyphRun item = items[i];
      Instrument q = null;
      Order asc = null;

      if (item != null) {
        if (liveMode) {
          asc = (Order) item;
          q = (Instrument) asc.sibling;
        } else {
          q = (Instrument) item;
        }
      }

      int cx = x, cy = y;
      int color = -1;

      margin = Font.glyphHeight;

      if (x < 0) {
        cx += 0;
      }

      // Mode 10 blends toward `edgeColor` with the value taken as a percent of 100. Mode 12 blends
      // from `textColor` with value times 100 out of 500, and a zero value paints neutral.
      if (mode == 10) {
        color = ColorTone.blend(neutralColor, edgeColor, (int)values[i], 100);
      } else if (mode == 12) {
        color = (values[i] == 0 ? neutralColor : ColorTone.blend(textColor, neutralColor, (int)(values[i] * 100), 500));
      } else if (mode != 7) {
        // Mode 8 diverges around `midValue`, scaled by the distance to the matching range end.
        // With mid 0.5, max 0.9 and value 0.7 the weight is 100 × 0.2 / 0.4 = 50 toward
        // `highColor`.
        if (mode == 8) {
          if (values[i] != midValue && maxValue != midValue && minValue != midValue) {
            if (values[i] > midValue) {
              color = ColorTone.blend(neutralColor, highColor, (int)(100 * (values[i] - midValue) / (maxValue - midValue)), 100);
            } else {
              color = ColorTone.blend(neutralColor, lowColor, (int)(100 * (midValue - values[i]) / (midValue - minValue)), 100);
            }
          } else {
            color = neutralColor;
          }
        } else if (maxValue == minValue) {
          color = neutralColor;
        } else if (values[i] >= midValue) {
          color = ColorTone.blend(neutralColor, highBandColor, (int)(100 * (values[i] - midValue) / (maxValue - midValue)), 100);
        } else {
          color = ColorTone.blend(neutralColor, lowColor, (int)(100 * (midValue - values[i]) / (midValue - minValue)), 100);
        }
      } else if (values[i] != 0 && q != null && maxValue != midValue) {
        if (q.change() >= 0) {
          color = ColorTone.blend(neutralColor, highColor, (int)(100 * (values[i] - midValue) / (maxValue - midValue)), 100);
        } else {
          color = ColorTone.blend(neutralColor, lowColor, (int)(100 * (values[i] - midValue) / (maxValue - midValue)), 100);
        }
      } else {
        color = neutralColor;
      }

      g.setColor(color);
      g.fillArc(cx, cy, w, h, margin, margin);
      barColors[i] = color;

      // The marked tile gets a box inset by one margin and lightened by 51; the others get a
      // border lightened in dark themes or darkened in light ones by 34.
      if (mark != null && mark.tag == item) {
        Painter.drawBox(g, cx + margin, cy + margin, w - margin - margin, h - margin - margin, ColorTone.adjustBrightness(color, 51), color, Font.quarterHeight, margin);
      } else {
        Painter.drawBox(g, cx, cy, w, h, ColorTone.adjustBrightness(color, g.stroke.dark ? 34 : -34), color, Font.quarterHeight, margin);
      }

      g.setFont(font2);

      String t2 = null, t3 = titles[i];
      int m = Font.quarterHeight, m2 = Font.halfHeight, h4 = Font.lineSpacing, m3 = font2.glyphWidth;
      int len = 0, len2 = 0;

      // The main text is the order's text field 4 in live mode and the instrument name otherwise;
      // the second text is the value label.
      if (asc != null) {
        t2 = asc.getText(4);
      } else if (q != null) {
        t2 = q.name;
      }

      len = (t2 == null ? 0 : g.textWidth(t2));
      len2 = g.textWidth(t3);

      // fall back to the smaller font when the labels don't fit
      if (len + m > w || h < m3 + m || (len + len2 > w && h < h4 + m3)) {
        g.setFont(font);
        len = g.textWidth(t2);
        len2 = g.textWidth(t3);
        m3 = font.glyphWidth;
      }

      // Layout choice: two centered lines when the tile is tall enough and the label fits, else
      // name and label side by side when both fit, else the name alone.
      if (len > 0 && len < w && h + m > m3) {
        boolean two = (h > h4 + m3 + m3 + m && len2 > 0 && len2 + m2 < w);
        boolean eol = (!two && len + len2 + m2 + m2 < w);
        int top = (two ? h / 2 - m3 : (h - m3) / 2) - m;
        y += margin;

        if (two) {
          g.drawStringShadow(t2, x + (w - len) / 2, y + top + m3, labelColor, labelShadow, -margin);
          g.drawStringShadow(t3, x + (w - len2) / 2, y + top + m3 + m3 + m, labelColor, labelShadow, -margin);
        } else if (eol) {
          g.drawStringShadow(t2, x + (w - len - len2 - m) / 2, y + top + m3, labelColor, labelShadow, -margin);
          g.drawStringShadow(t3, (w - len - len2 - m) / 2 + x + len + m, y + top + m3, labelColor, labelShadow, -margin);
        } else {
          g.drawStringShadow(t2, x + (w - len) / 2, y + top + m3, labelColor, labelShadow, -margin);
        }
      }

      if (q != null) {
        // Id i + 1024 is what `formatItem` and `colorOf` decode; instrument options are attached
        // only when `style` is set and the view is not zoomed horizontally.
        addHit(ch, item, i + 1024, x, cy, w, h, -1, false, true, false, false, q.label, 0, 0, (style && bounds[2] == savedBounds[2]) ? q.getOptions() : 0, painter);
      } else {
        addHit(ch, item, i + 1024, x, cy, w, h, -1, false, true, false, false, null, 0, 0, 0, painter);
      }
    } else {
      int half = 0, count = 0;
      // Each bucket fills until it reaches a quarter of the total. The first bucket always leaves
      // at least one record for the others. `half`, `count` and `index` end up as the end
      // positions of buckets 1, 2 and 3, and bucket 4 takes the rest.
      long total = totalWeight >> 2;

      if (total == 0) {
        total = 1;
      }

      long wx1 = 0, wx2 = 0, wx3 = 0, wx4 = 0;
      int index = 0;

      for (int x1 = 0; x1 < e; x1++) {
        int i = order[s + x1];

        if (wx1 < total && x1 < e - 1) {
          wx1 += weights[i];
          half = x1 + 1;
        } else if (wx2 < total) {
          wx2 += weights[i];
          count = x1 + 1;
        } else if (wx3 < total) {
          wx3 += weights[i];
          index = x1 + 1;
        } else {
          wx4 += weights[i];
        }
      }

      // Taller than 1.5 times the width: a top band holds buckets 1 and 4, and a bottom band holds
      // buckets 2 and 3. With total 100, buckets 30/25/25/20, w = 100 and h = 200, the band is 200
      // × 50 / 100 = 100 high, bucket 1 is 60 wide and bucket 4 is 40 wide.
      if (w << 2 < h * 6) {
        int dx = (int)((double)(h * (wx1 + wx4)) / totalWeight), dx2 = 0;

        if (wx1 + wx4 != 0) {
          dx2 = (int)((double)(w * wx1) / (wx1 + wx4));
        } else {
          dx2 = w;
        }

        drawTreemapSlice(g, weights, s, half, x, y, dx2, dx, level + 1, wx1, values, midValue, minValue, maxValue, items, titles, font, font2, ch, painter, mark, offsets, style);

        if (dx2 < w) {
          drawTreemapSlice(g, weights, s + index, e - index, x + dx2, y, w - dx2, dx, level + 1, wx4, values, midValue, minValue, maxValue, items, titles, font, font2, ch, painter, mark, offsets, style);
        }

        if (wx2 + wx3 != 0) {
          dx2 = (int)((double)(w * wx2) / (wx2 + wx3));
          drawTreemapSlice(g, weights, s + half, count - half, x, y + dx, dx2, h - dx, level + 1, wx2, values, midValue, minValue, maxValue, items, titles, font, font2, ch, painter, mark, offsets, style);

          // Bucket 3 is drawn only if it received records.
          if (dx2 < w && index > count) {
            drawTreemapSlice(g, weights, s + count, index - count, x + dx2, y + dx, w - dx2, h - dx, level + 1, wx3, values, midValue, minValue, maxValue, items, titles, font, font2, ch, painter, mark, offsets, style);
          }
        }

        return;
      }

      // Otherwise a left column holds bucket 1 above bucket 4, and the right column holds buckets
      // 2 and 3; bucket 1 takes the full height when bucket 4 is empty.
      int dx = (int)((double)(w * (wx1 + wx4)) / totalWeight), dx2 = 0;

      if (wx1 + wx4 != 0 && wx4 != 0) {
        dx2 = (int)((double)(h * wx1) / (wx1 + wx4));
      } else {
        dx2 = h;
      }

      drawTreemapSlice(g, weights, s, half, x, y, dx, dx2, level + 1, wx1, values, midValue, minValue, maxValue, items, titles, font, font2, ch, painter, mark, offsets, style);
      drawTreemapSlice(g, weights, s + index, e - index, x, y + dx2, dx, h - dx2, level + 1, wx4, values, midValue, minValue, maxValue, items, titles, font, font2, ch, painter, mark, offsets, style);

      if (wx2 + wx3 != 0) {
        dx2 = (int)((double)(h * wx2) / (wx2 + wx3));
        drawTreemapSlice(g, weights, s + half, count - half, x + dx, y, w - dx, dx2, level + 1, wx2, values, midValue, minValue, maxValue, items, titles, font, font2, ch, painter, mark, offsets, style);
        drawTreemapSlice(g, weights, s + count, index - count, x + dx, y + dx2, w - dx, h - dx2, level + 1, wx3, values, midValue, minValue, maxValue, items, titles, font, font2, ch, painter, mark, offsets, style);
      }
    }
  }

  /**
   * Same quarter split as `drawTreemapSlice`, but over groups taken through `sortedOrder`. Here
   * `weights` are group weights, `items` are group starts, `counts` are group sizes, `subItems`
   * are group keys and `miniWeights` are record weights. The first and last buckets share one band
   * or column, and the middle two share the other.
   */
  void drawTreemapGroups(Graphics g, long[] weights, int s, int e, int[] items,
    int[] counts, int[] subItems, int x, int y, int w, int h, int level,
    long totalWeight, long[] miniWeights, double[] values, double midValue,
    double minValue, double maxValue, GlyphRun[] records, String[] titles, Font font, Font font2, int ch, FigurePainter painter, HitSpot mark,
    int[] offsets, int[] barColors, boolean style) {
    if (e <= 0 || totalWeight <= 0) {
      return;
    }

    int index = 0, counta = 0, midFont = 0;
    long total = totalWeight >> 2;
    // The frame width grows with zoom: with glyphHeight 8 and a 2x virtual width, it is 8 + 4 =
    // 12.
    int margin = Font.glyphHeight + (savedBounds[2] << 1) / bounds[2];

    if (total == 0) {
      total = 1;
    }

    if (font2 == null) {
      font2 = font;
    }

    if (e != 1) {
      long wx0 = 0, wx1 = 0, wx2 = 0, wx3 = 0;

      for (int x1 = 0; x1 < e; x1++) {
        int i = sortedOrder[s + x1];

        if (wx0 < total && x1 < e - 1) {
          wx0 += weights[i];
          index = x1 + 1;
        } else if (wx3 < total) {
          wx3 += weights[i];
          midFont = x1 + 1;
        } else if (wx2 < total) {
          wx2 += weights[i];
          counta = x1 + 1;
        } else {
          wx1 += weights[i];
        }
      }

      if (w << 2 < h * 6) {
        int dx = (int)((double)(h * (wx0 + wx1)) / totalWeight), dx2 = 0;

        if (wx0 + wx1 != 0 && wx1 != 0) {
          dx2 = (int)((double)(w * wx0) / (wx0 + wx1));
        } else {
          dx2 = w;
        }

        drawTreemapGroups(g, weights, s, index, items, counts, subItems, x, y, dx2, dx, level + 1, wx0, miniWeights, values, midValue, minValue, maxValue, records, titles, font, font2, ch, painter, mark, offsets, barColors, style);

        if (dx2 < w && counta > 0) {
          drawTreemapGroups(g, weights, s + counta, e - counta, items, counts, subItems, x + dx2, y, w - dx2, dx, level + 1, wx1, miniWeights, values, midValue, minValue, maxValue, records, titles, font, font2, ch, painter, mark, offsets, barColors, style);
        }

        if (wx3 + wx2 != 0) {
          dx2 = (int)((double)(w * wx3) / (wx3 + wx2));

          if (midFont > index) {
            drawTreemapGroups(g, weights, s + index, midFont - index, items, counts, subItems, x, y + dx, dx2, h - dx, level + 1, wx3, miniWeights, values, midValue, minValue, maxValue, records, titles, font, font2, ch, painter, mark, offsets, barColors, style);
          }

          if (dx2 < w && counta > midFont) {
            drawTreemapGroups(g, weights, s + midFont, counta - midFont, items, counts, subItems, x + dx2, y + dx, w - dx2, h - dx, level + 1, wx2, miniWeights, values, midValue, minValue, maxValue, records, titles, font, font2, ch, painter, mark, offsets, barColors, style);
          }
        }

        return;
      }

      int dx = (int)((double)(w * (wx0 + wx1)) / totalWeight), dx2 = 0;

      if (wx0 + wx1 != 0) {
        dx2 = (int)((double)(h * wx0) / (wx0 + wx1));
      } else {
        dx2 = h;
      }

      drawTreemapGroups(g, weights, s, index, items, counts, subItems, x, y, dx, dx2, level + 1, wx0, miniWeights, values, midValue, minValue, maxValue, records, titles, font, font2, ch, painter, mark, offsets, barColors, style);

      if (counta > 0) {
        drawTreemapGroups(g, weights, s + counta, e - counta, items, counts, subItems, x, y + dx2, dx, h - dx2, level + 1, wx1, miniWeights, values, midValue, minValue, maxValue, records, titles, font, font2, ch, painter, mark, offsets, barColors, style);
      }

      if (wx3 + wx2 != 0) {
        dx2 = (int)((double)(h * wx3) / (wx3 + wx2));

        drawTreemapGroups(g, weights, s + index, midFont - index, items, counts, subItems, x + dx, y, w - dx, dx2, level + 1, wx3, miniWeights, values, midValue, minValue, maxValue, records, titles, font, font2, ch, painter, mark, offsets, barColors, style);
        drawTreemapGroups(g, weights, s + midFont, counta - midFont, items, counts, subItems, x + dx, y + dx2, w - dx, h - dx2, level + 1, wx2, miniWeights, values, midValue, minValue, maxValue, records, titles, font, font2, ch, painter, mark, offsets, barColors, style);
      }

      return;
    } else {
      // Leaf: the group's records are tiled first, then the frame and the key badge are drawn over
      // them.
      int group = sortedOrder[s];

      drawTreemapSlice(g, miniWeights, items[group], counts[group], x, y, w, h, 0, weights[group], this.values, midValue, minValue, maxValue, records, titles, font, font2, ch, painter, mark, barColors, style);
      g.setFont(font2);
      Painter.drawFrame(g, x, y, w, h, fillColor, neutralColor, margin);

      int flag = subItems[group], len = 0;
      String label = Config.formatLabel(flag);
      // True beyond 2x horizontal zoom, which switches the badge to the derived font.
      boolean multi = (savedBounds[2] > bounds[2] << 1);

      // Groups with key 0, such as the single flat group, get no badge; when the badge would not
      // fit, the tile area is filled first.
      if (flag > 0 && label != null) {
        Font bigFont = (multi ? font2 : font);

        g.setFont(bigFont);

        int h5 = bigFont.glyphWidth, pad = bigFont.glyphAdvance;
        len = margin >> 1;
        int len4 = g.textWidth(label) + pad, m3 = pad >> 1, h3 = h5 + m3 + m3;
        boolean clip = (len4 + m3 > w || h3 + m3 > h);

        if (clip) {
          g.fillRect(x, y, w - m3, h);
        }

        g.drawArc(g.stroke.tiles[7], x + len, y + len, len4 + m3, h3, 0);
        g.setColor(gridColor);
        g.drawStringAt(label, x + len + m3, y + len + h5);
        g.flushGraphics();
      }

      return;
    }
  }

  @Override
  public void onKeyDown(Event evt) {
    String key = evt.getText();

    // Keys do nothing until a spot has been hit; the key text and the spot's tag go to
    // `Config.runAction`.
    if (selectedSpot != null) {
      Config.runAction(this, key, selectedSpot.tag, null, selectedSpot, false, true, false);
    }
  }

  @Override
  public void onTouch(ActionEvent evt) {
    Object w = evt.getSource();

    if (w == scrollBars[0] || w == scrollBars[1]) {
      // Step is a twelfth of the width plus one; a 600-pixel-wide view zooms by 51.
      zoom((w == scrollBars[0] ? 2000 : 2001), bounds[2] / 12 + 1);
      invalidate();
    }
  }

  @Override
  public void onHit(HitSpot spot, int localX, int localY, int mask, boolean longPress) {
    if (spot != null) {
      selectedSpot = spot;
      // The label is cleared before the event is posted with the spot's id.
      selectedSpot.label = null;
      postEvent(this, spot.id, spot, localX);
    }
  }

  @Override
  public void onDataAt(Object cookie, long reference) {
    int mode = this.mode;
    OrderList source;

    if (liveMode) {
      source = liveSeries;
    } else {
      source = Config.engine.getTableFor(session);
    }

    if (source == null) {
      return;
    }

    boolean adjusted = Instrument.legacyMode;

    synchronized (lock2) {
      // With caching off, the duplicate filter is cleared on each rebuild, so it removes
      // duplicates only within one pass.
      if (!cacheEnabled && !liveMode) {
        itemCache.clear();
      }

      // A new source list resets the offsets and the zoom to the view size.
      if (source != series) {
        series = source;
        seriesVersion = 0;
        dragDeltaX = dragDeltaY = 0;
        savedBounds[2] = bounds[2];
        savedBounds[3] = bounds[3];
      }

      int cnt = source.size();

      // Arrays only grow and are never shrunk, so entries past the kept count keep stale data.
      if (weights == null || weights.length < cnt) {
        weights = new long[cnt];
        order = new int[cnt];
        rank = new int[cnt];
        values = new double[cnt];
        items = new GlyphRun[cnt];
        labels = new String[cnt];
        groups = new int[cnt];
        barColors = new int[cnt];
        flags3 = new int[cnt];
      }

      int index = 0;
      long total = 0;
      double max = 0, min = 0, max2 = 0, max3 = 0, min2 = 0, min3 = 0;
      double bestMax1 = 0, bestMin1 = 0;

      if (liveMode) {
        index = 0;
        bestMax1 = bestMin1 = 0;
        max3 = max2 = max = 0;
        min3 = min2 = min = 0;
        total = 0;

        for (int i = 0; i < cnt; i++) {
          Order asc = (Order)source.getAt(i);

          if (asc == null) {
            continue;
          }

          // Live records with near-zero weight (field 24) or zero count (field 5) are skipped.
          double w = asc.getNumberOrZero(24), p = 0;
          double count = asc.getNumberOrZero(5);

          if (MathUtil.abs(w) <= 0.0001 || count == 0) {
            continue;
          }

          Instrument q = (Instrument)asc.sibling;

          items[index] = asc;
          groups[index] = (q == null ? 0 : (int)(q.stats[Instrument.codeRow] + 0.5));
          weights[index] = (long)w;
          total += (long)w;
          // The reference is field 26 in mode 0 and field 25 otherwise; for weight 110 and
          // reference 100, pct is 0.10, and -0.10 for a sell-type order.
          p = asc.getNumberOrZero(mode == 0 ? 26 : 25);

          double pct = Double.NaN;

          if (p != 0 && w != 0) {
            pct = (w - p) / MathUtil.abs(p);

            if (Portfolio.isSellType((Quotable)asc)) {
              pct *= -1;
            }
          }

          // NaN fails `pct == pct`; such a record is still kept, with value 0 and no label.
          if (pct == pct) {
            // Keeps a descending max, max2, max3 and bestMax1, shifting them down on each new
            // maximum; the minima are tracked the same way.
            if (index == 0 || pct > max) {
              if (index == 0) {
                max3 = max2 = max = pct;
              } else {
                bestMax1 = max3;
                max3 = max2;
                max2 = max;
                max = pct;
              }
            } else if (pct > max2) {
              max2 = pct;
            } else if (pct > max3) {
              max3 = pct;
            } else if (pct > bestMax1) {
              bestMax1 = pct;
            }

            if (index == 0 || pct < min) {
              if (index == 0) {
                bestMin1 = min3 = min2 = min = pct;
              } else {
                bestMin1 = min3;
                min3 = min2;
                min2 = min;
                min = pct;
              }
            } else if (pct < min2) {
              min2 = pct;
            } else if (pct < min3) {
              min3 = pct;
            } else if (pct < bestMin1) {
              bestMin1 = pct;
            }

            // The label is reformatted only when this slot's value changed, so an unchanged value
            // reuses the previous text.
            if (values[index] != pct) {
              valueBuilder.setLength(0);
              labels[index] = Config.formatNumber(pct, (mode >= 10 && mode < 13 ? 1 : 8), false, valueBuilder);
            }
          } else {
            pct = 0;
            labels[index] = null;
          }

          values[index] = pct;
          index++;
        }
      } else {
        for (int i = 0; i < cnt; i++) {
          Instrument q = (Instrument)Config.engine.findExisting(source.getRecordAt(i));

          if (q == null) {
            continue;
          }

          if (!cacheEnabled) {
            if (itemCache.get(q) != null) {
              continue;
            }

            itemCache.put(q, q);
          }

          items[index] = q;

          double w = q.stats[Instrument.valueRow];

          // The value stat is scaled down by 1000000 and truncated, so 2500000 gives weight 2 and
          // 800000 gives weight 0, yet the second record is still kept.
          if (w == w && !(w <= 0.0001)) {
            w /= 1000000.0;
            groups[index] = (int)(q.stats[Instrument.codeRow] + 0.5);
            weights[index] = (long)w;
            total += (long)w;

            Instrument top3 = (mode >= 10 ? q : null);

            double pct = Double.NaN;

            if ((mode < 11 || top3 != null)) {
              // Modes 13 to 18 read bands 6 to 11 in both branches of the legacy flag; mode 7
              // stays NaN unless both of its inputs are positive.
              switch (mode) {
                case 0:
                  pct = q.values[8];
                break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                  pct = q.ratios[mode + 0 - 1];
                break;
                case 7:
                  if (q.values[6] > 0 && q.stats[8] > 0) {
                    pct = q.values[6] / q.stats[8];
                  }
                break;
                case 8:
                  pct = q.values[16];
                break;
                case 9:
                  pct = q.stats[32];
                break;
                case 10:
                  pct = top3.bands[26];
                break;
                case 11:
                  pct = top3.bands[27];
                break;
                case 12:
                  pct = top3.bands[30];
                break;
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                  if (adjusted) {
                    if (mode <= 15) {
                      pct = top3.bands[mode + 6 - 13];
                      break;
                    }

                    pct = top3.bands[mode + 9 - 16];
                    break;
                  }

                  pct = top3.bands[mode + 6 - 13];
                break;
                default:
                break;
              }
            }

            if (pct == pct) {
              if (index == 0 || pct > max) {
                if (index == 0) {
                  max2 = max3 = max = pct;
                } else {
                  bestMax1 = max3;
                  max3 = max2;
                  max2 = max;
                  max = pct;
                }
              } else if (pct > max2) {
                max2 = pct;
              } else if (pct > max3) {
                max3 = pct;
              } else if (pct > bestMax1) {
                bestMax1 = pct;
              }

              if (index == 0 || pct < min) {
                if (index == 0) {
                  bestMin1 = min = min2 = min3 = pct;
                } else {
                  bestMin1 = min3;
                  min3 = min2;
                  min2 = min;
                  min = pct;
                }
              } else if (pct < min2) {
                min2 = pct;
              } else if (pct < min3) {
                min3 = pct;
              } else if (pct < bestMin1) {
                bestMin1 = pct;
              }

              if (values[index] != pct) {
                valueBuilder.setLength(0);
                labels[index] = Config.formatNumber(pct, (mode >= 10 && mode < 13 ? 1 : 8), false, valueBuilder);
              }
            } else {
              pct = 0;
              labels[index] = null;
            }

            values[index] = pct;
            index++;
          }
        }
      }

      // the larger the working set, the more outliers are skipped for the color range
      if (index <= 360 || bestMax1 == 0) {
        // Example: with 200 values and a nonzero third-largest value, the range uses the
        // third-largest and third-smallest values; above 360 with a nonzero fourth value, the
        // fourth values already in bestMax1 and bestMin1 are kept.
        if (index > 120 && max3 != 0) {
          bestMax1 = max3;
          bestMin1 = min3;
        } else if (index > 40 && max2 != 0) {
          bestMax1 = max2;
          bestMin1 = min2;
        } else {
          bestMax1 = max;
          bestMin1 = min;
        }
      }

      // Modes below 7 use a range symmetric about zero: min -0.02 and max 0.05 become -0.05 and
      // 0.05.
      if (mode < 7) {
        if (bestMin1 > -bestMax1) {
          bestMin1 = -bestMax1;
        }

        if (-bestMin1 > bestMax1) {
          bestMax1 = -bestMin1;
        }
      }

      // The midpoint is the range average below mode 9, except 0 for mode 7 and 0.5 for mode 8;
      // from mode 9 on it is 0, and modes 13 and up cap the maximum at 1.
      double mid = (mode >= 9 ? 0 : (bestMin1 + bestMax1) / 2);

      if (mode == 7) {
        mid = 0;
      } else if (mode == 8) {
        mid = 0.5;
      } else if (mode != 12 && mode >= 13 && bestMax1 > 1) {
        bestMax1 = 1;
      }

      for (int i = 0; i < groupWeights.length; i++) {
        groupWeights[i] = groupCounts[i] = groupStarts[i] = groupKeys[i] = 0;
      }

      int j = 0;

      for (int x = 0; x < index; x++) {
        rank[x] = x;
      }

      if (!flatSort) {
        // Sorts record indices by group code so equal keys are adjacent in `rank`.
        Config.sortGroupIndices(groups, 0, index - 1, 1000000, rank);

        int ste = 0, code = 0;

        j = -1;

        for (int i = 0; i < index; i++) {
          int x = rank[i];
          int gc = groups[x] / 1000000;

          // A new group starts at the first record or when a positive key changes; records with
          // key 0 join the current group.
          if (j < 0 || (gc > 0 && code != gc)) {
            if (j >= 0) {
              groupCounts[j] = ste;
            }

            j++;

            // A 33rd group would overflow the 32-entry tables, so the walk stops and the remaining
            // records belong to no group.
            if (j == groupWeights.length) {
              j--;
              break;
            }

            ste = 0;
            groupStarts[j] = i;
            groupKeys[j] = gc;
            code = gc;
          }

          if (j >= 0) {
            groupWeights[j] += weights[x];
            groupCounts[j] = ++ste;
          }
        }

        for (int i = 0; i <= j; i++) {
          groupOrder[i] = i;
        }

        // Groups are ordered by total weight, then each group's members are sorted by weight
        // within its own slice of `rank`.
        Config.sortIndices(groupWeights, 0, j, groupOrder);

        for (int i = 0; i <= j; i++) {
          int start = groupStarts[i], num = groupCounts[i];

          if (num > 1) {
            Config.sortIndices(weights, start, num + start - 1, rank);
          }
        }
      } else {
        // Flat mode: one group holds every record, with key 0 so no badge is drawn; with no
        // records, j = -1 gives `itemCount` 0.
        Config.sortIndices(weights, 0, index - 1, rank);
        groupStarts[0] = 0;
        groupCounts[0] = index;
        groupWeights[0] = total;

        j = index > 0 ? 0 : -1;
        groupOrder[0] = 0;
        sortedOrder[0] = 0;
      }

      for (int i = 0; i <= j; i++) {
        sortedOrder[i] = groupOrder[i];
      }

      for (int i = 0; i < index; i++) {
        order[i] = rank[i];
      }

      minValue = bestMin1;
      maxValue = bestMax1;
      midValue = mid;
      totalWeight = total;
      // Publishes the group count last; `paint` draws nothing while it is 0.
      itemCount = j + 1;
    }
  }

  @Override
  public boolean handleKey(int keyCode, int x, int y, boolean down, int downTime) {
    boolean result = false;

    if (keyCode == 155 || keyCode == 107 || keyCode == 127 || keyCode == 109 || keyCode == 45 || keyCode == 43) {
      // Codes 127, 109 and 45 zoom out, and the other three zoom in, by a twelfth of the width
      // plus one; only these keys return true.
      zoom((keyCode != 127 && keyCode != 109 && keyCode != 45) ? 2001 : 2000, bounds[2] / 12 + 1);
      result = true;
    }

    return result;
  }

  public int colorOf(HitSpot item) {
    if (item.tag instanceof Instrument) {
      // Same id scheme as `formatItem`; -1 when the spot is not an instrument tile or its index is
      // out of range.
      int i = item.id - 1024;

      if (i >= 0 && i < barColors.length) {
        return barColors[i];
      }
    }

    return -1;
  }

  @Override
  public void resetDrag(int velX, int velY) {
    int dy = dragDeltaY, dx = dragDeltaX, newDx = 0;

    velocityX = velocityY = 0;

    if (savedBounds[2] < bounds[2]) {
      savedBounds[2] = bounds[2];
      savedBounds[3] = bounds[3];
    }

    if (bounds[2] == savedBounds[2] || MathUtil.abs(dy) <= velocityX) {
      dy = 0;
    }

    if (savedBounds[3] == bounds[3] || MathUtil.abs(dx) <= velocityY) {
      dx = 0;
    }

    if (dy < bounds[2] - savedBounds[2]) {
      dy = bounds[2] - savedBounds[2];
    }

    if (dx < bounds[3] - savedBounds[3]) {
      dx = bounds[3] - savedBounds[3];
    }

    horizontalDrag = verticalDrag = false;

    if (savedBounds[2] < bounds[2]) {
      savedBounds[2] = bounds[2];
      dy = 0;
    }

    // If the virtual height had to grow to the view height, the vertical offset becomes 0.
    if (savedBounds[3] < bounds[3]) {
      savedBounds[3] = bounds[3];
    } else {
      newDx = dx;
    }

    lastY2 = lastX2 = -1;
    super.resetDrag(velX, velY);

    if (dy != dragDeltaY || newDx != dragDeltaX) {
      dragDeltaY = dy;
      dragDeltaX = newDx;
    }

    invalidate();
  }

  @Override
  public void beginDrag(int pointerId, int x, int x2, int y2) {
    // Records the second pointer's start, which arms pinch handling in `setTouchDown`.
    lastX2 = x2;
    lastY2 = y2;
    super.beginDrag(pointerId, x, x2, y2);
  }

  /**
   * Direction 2000 shrinks and 2001 grows the virtual size, keeping its aspect through `delta2`.
   * The step is scaled up for content taller than wide. Returns at once when the virtual size is
   * zero on either axis.
   */
  public void zoom(int dir, int delta) {
    int w1 = savedBounds[2], h1 = savedBounds[3];

    if (w1 == 0 || h1 == 0) {
      return;
    }

    if (h1 > w1) {
      delta = delta * h1 / w1;
    }

    int delta2 = delta * h1 / w1;
    int adjW = w1 + (dir == 2000 ? -delta : delta);
    int adjH = h1 + (dir == 2000 ? -delta2 : delta2);
    // The zoom-out floor is the full view size at rest, or 80% of it while a fling velocity is
    // set.
    int maxX = (velocityX == 0 ? 10 : 8);

    // bounds check
    if (dir == 2000) {
      if (adjW < bounds[2] * maxX / 10) {
        adjW = bounds[2] * maxX / 10;
      }

      if (adjH < bounds[3] * maxX / 10) {
        adjH = bounds[3] * maxX / 10;
      }
    } else {
      // Zooming in from below the view size snaps exactly to the view size first.
      if (adjW > bounds[2] && w1 < bounds[2]) {
        adjW = bounds[2];
        adjH = bounds[3];
      }
    }

    // Zooming in stops once the virtual size reaches 12 times the view on both axes.
    if (dir == 2000 || adjW < bounds[2] * 12 || adjH < bounds[3] * 12) {
      // Rescales the offsets about the view center: view 400, offset -100 and width 800 to 1000
      // gives (-100 - 200) × 1000 / 800 + 200 = -175.
      dragDeltaY = (int)(1d * (dragDeltaY - bounds[2] / 2) * adjW / w1 + bounds[2] / 2);
      dragDeltaX = (int)(1d * (dragDeltaX - bounds[3] / 2) * adjH / h1 + bounds[3] / 2);

      // Content narrower than the view is centered; otherwise the offset is clamped so neither
      // edge leaves a gap.
      if (bounds[2] >= adjW) {
        dragDeltaY = (bounds[2] - adjW) / 2;
      } else if (bounds[2] - adjW > dragDeltaY) {
        dragDeltaY = bounds[2] - adjW;
      } else if (dragDeltaY > 0) {
        dragDeltaY = 0;
      }

      if (bounds[3] >= adjH) {
        dragDeltaX = (bounds[3] - adjH) / 2;
      } else if (bounds[3] - adjH > dragDeltaX) {
        dragDeltaX = bounds[3] - adjH;
      } else if (dragDeltaX > 0) {
        dragDeltaX = 0;
      }

      savedBounds[2] = adjW;
      savedBounds[3] = adjH;

      // Content that ends smaller than the view is set just inside it by a quarter height and
      // inset by half that margin.
      if (savedBounds[2] < bounds[2]) {
        savedBounds[2] = bounds[2] - Font.quarterHeight;
        dragDeltaY = Font.quarterHeight >> 1;
      }

      if (savedBounds[3] < bounds[3]) {
        savedBounds[3] = bounds[3] - Font.quarterHeight;
        dragDeltaX = Font.quarterHeight >> 1;
      }

      invalidate();
    }
  }

  @Override
  public void invalidate() {
    super.invalidate();

    // Also repaints both zoom buttons; the null check allows calls before `scrollBars` is
    // assigned.
    if (scrollBars != null && scrollBars[1] != null) {
      scrollBars[0].invalidate();
      scrollBars[1].invalidate();
    }
  }

  @Override
  public Component getBase() {
    return contentView;
  }
}
