/*
 * Renders one price series onto a Graphics canvas in a style chosen by an integer mode: lines,
 * sticks, crosses, OHLC ticks, candles, averaged candles, two-colour areas, boxes, histogram bars
 * and ovals. It then overlays event labels. setBounds must run before drawing, because it fixes
 * plotBottom and plotWidth and then calls setPlotSize, which maps both axes to pixel ranges.
 * drawStudy turns a series group into a render mode and calls drawSeries; it then calls
 * drawMarkers, which places each label through drawLabel. drawSeries builds geometry in the shared
 * primaryPainter and secondaryPainter paths and strokes them in batches. applyUpdate re-fits
 * scaleAxis from incoming Instrument data and keeps the last bar value it saw in lastValue.
 */
package com.quarania.and;

public class PriceChartPanel extends ChartIndicator {

    /**
     * Created once in the constructor, so it is never null here, and emptied by reset before the
     * superclass reset runs.
     */
    public ObjectHashMap pendingOps;
    /**
     * Last bar value handled by applyUpdate. A value equal to this one never counts as new, so
     * repeated updates with the same bar value cannot switch auto scaling on again.
     */
    double lastValue;
    /**
     * Holds the raw typeId passed to the constructor, unchanged.
     */
    int flags5;
    /**
     * Scratch vertex buffers of exactly five points, reused by drawLabel for the closed shape of
     * type 6 labels instead of being allocated per label; index 4 repeats index 0 to close the
     * outline.
     */
    int[] polyX;
    int[] polyY;

    public PriceChartPanel(int typeId, boolean hasRatio, Path2 pathA, Path2 pathB, boolean isProvider) {
        // The third argument is true when typeId shares any bit with 100 (binary 1100100); for
        // example typeId 4 gives true and typeId 3 gives false.
        super(pathA, pathB, (typeId & 100) != 0);
        flags5 = typeId;
        hasHeader = hasRatio;
        scaleAxis = new CalendarScale();
        localFlag2 = true;
        pendingOps = new ObjectHashMap();
        this.polyX = new int[5];
        this.polyY = new int[5];
        // Only provider panels get an overlay editor, and it starts hidden.
        if (isProvider) {
            overlay = new FibonacciEditor();
            overlay.setVisibleFlag(false);
        }
        showEntry = true;
        // The arrow sprite sheet is static, so the first panel built loads it and every later
        // panel reuses it; drawSeries uses it as the marker image for signal series.
        if (FigurePainter.arrowSheet == null) {
            FigurePainter.arrowSheet = Config.loadSprite(AppConstants.specFileNames[10]);
        }
    }

    /**
     * Walks the sorted grid values of scaleAxis and the series x values (data[0]) together, and
     * draws at most one point per tick that lies inside [minVal, maxVal]. The previous point
     * (lastX, lastY, prevValid) and the reference line refY carry over from tick to tick, so each
     * point can connect to, fill toward or be compared with the one before it. Geometry builds up
     * in the painter paths and is stroked when a count passes 265, when the area colour flips, and
     * once more at the end.
     */
    private void drawSeries(Graphics gg, DataSet series, int muted, int renderMode, double minVal, double maxVal, int clipLeft, int clipRight) {
        // Every raw value is divided by this factor before the axis turns it into a pixel.
        double scale = scaleOf(series);
        Skin colors = gg.stroke;
        int highY = 0;
        int lowY = 0;
        int openY = 0;
        int xPix = 0;
        int yPix = 0;
        double haClose = 0.0;
        boolean prevValid = false;
        // maxBars is the visible bar count truncated to an int; when it is zero or less, slotW
        // stays 1.
        int maxBars = (int) scaleAxis.range;
        int slotW = 1;
        int lastX = 0;
        int lastY = 0;
        int baseW = Font.glyphHeight;
        int lineUnit = Font.quarterHeight;
        int halfW = lineUnit >> 1;
        if (halfW < 1) {
            halfW = 1;
        }
        if (maxBars > 0) {
            // Pixels per bar after leaving one glyph height of margin, a 1 pixel gap and a quarter
            // of lineUnit. For example, plotWidth 500, baseW 10, maxBars 48 and lineUnit 4 give
            // 490 / 48 = 10, minus 1 and minus 1, so slotW is 8.
            slotW = (this.plotWidth - baseW) / maxBars - 1 - (lineUnit >> 2);
        }
        int barW;
        int halfBar;
        if (slotW < 1) {
            barW = 1;
            halfBar = 1;
            halfW = 0;
        } else {
            // A wide slot uses 7/8 of its width and a narrow one uses all of it, halved. With
            // slotW 16 and baseW 10: 16 * 7 >> 3 = 14, halfBar 7, barW 15. With slotW 8: halfBar
            // 4, barW 9. barW is always odd so the bar centres on xPix.
            halfBar = (slotW >= baseW ? slotW * 7 >> 3 : slotW) >> 1;
            barW = (halfBar << 1) + 1;
            // Shrinks the wick half width until seven of them fit inside the bar. For barW 15, a
            // halfW of 3 gives 21 >= 15 and drops to 2, and 14 < 15 stops the loop.
            while (halfW > 0 && halfW * 7 >= barW) {
                halfW--;
            }
        }
        // Tick and candle modes (1, 2, 3) never draw bodies narrower than 3 pixels; at that size
        // wicks are 1 pixel wide, since halfW is 0.
        if ((renderMode == 2 || renderMode == 1 || renderMode == 3) && barW <= 3) {
            barW = 3;
            halfW = 0;
            halfBar = 1;
        }
        int strokeSpan = 1;
        // Odd stroke width centred on x; halfW 2 gives 5 pixels, and halfW 0 leaves 1.
        if (halfW > 0) {
            strokeSpan = (halfW << 1) + 1;
        }
        // Pixel of value zero, clamped so it never falls below the plot bottom; stick, box,
        // histogram and oval modes use it as their baseline.
        int baseY = this.timeAxis.toPixel(0.0);
        double[] gridLines = scaleAxis.getValues();
        boolean dualBand = series.period == 113;
        boolean cloud = series.period == 110;
        if (baseY > this.plotBottom) {
            baseY = this.plotBottom;
        }
        int refY;
        // highLimit == highLimit is false only for NaN, and setLimits stores NaN for an unset
        // limit, so area mode 4 then falls back to the zero baseline.
        if (renderMode == 4 && highLimit == highLimit) {
            refY = this.timeAxis.toPixel(highLimit);
        } else {
            refY = baseY;
        }
        int pathCount = 0;
        int secondaryCount = 0;
        int lineStyle = series.lineStyle;
        int altColor = 0;
        int tickRight;
        int tickLeft;
        if (renderMode == 1) {
            // Open tick to the left and close tick to the right. barW 9 with lineStyle 1 gives
            // tickLeft 4 and tickRight 5; when barW is under 3 the close tick is fixed at 2.
            tickLeft = barW / 3 + 1;
            tickRight = barW < 3 ? 2 : barW / 3 + 1 + lineStyle;
        } else {
            tickRight = 0;
            tickLeft = 0;
        }
        if (renderMode == 1 || renderMode == 4 || renderMode == 0) {
            this.primaryPainter.setActive(true);
            this.primaryPainter.setWidth((float) (lineStyle + 1));
            if (renderMode == 4 && this.secondaryPainter != null) {
                this.secondaryPainter.setActive(true);
            }
        } else if (renderMode == 2 || renderMode == 10 || renderMode == 3) {
            this.primaryPainter.setActive(true);
            // Line width scales with the wick half width relative to the font height and is capped
            // at 2. Any value of 1 or less becomes 1 when halfW is positive and 0 otherwise; for
            // example halfW 1 with maxHeight 100 gives 1.2.
            float lineW = halfW * 120.0F / Font.maxHeight;
            if (lineW > 1.0F) {
                if (lineW > 2.0F) {
                    lineW = 2.0F;
                }
            } else {
                lineW = halfW == 0 ? 0 : 1;
            }
            this.primaryPainter.setWidth(lineW);
        }

        // n is the series length, and the loop never reads more than n entries of data[0] and
        // data[1].
        int n = series.length;
        double[] baseVals = series.data[0];
        double[] yRaw = series.data[1];
        double[] hiY = series.data[3];
        double[] loY = series.data[4];
        double[] opens = series.data[2];
        double[] secondMid = series.data[5];
        double[] stackValues = series.data[6];
        boolean signals = series.signalMode;
        boolean stepFill = series.period == 116;
        // A step-fill series (period 116) draws nothing when the scale axis period code is 4.
        if (stepFill && scaleAxis.periodCode == 4) {
            return;
        }
        // Periods 501 to 599 plot data[13] as the value and drop every auxiliary array. The
        // hasOHLC checks and the stacked-box check then skip their parts, and bars fall back to
        // the value itself.
        if (series.period > 500 && series.period < 600) {
            yRaw = series.data[13];
            stackValues = null;
            secondMid = null;
            opens = null;
            loY = null;
            hiY = null;
        }

        int markerSize = 0;
        int markerHalf;
        boolean markerFlag;
        Display marker;
        // Signal series always draw as a two-colour area (mode 4) with arrow markers. A non-NaN
        // baseLevel moves the reference line to that level; otherwise refY keeps the value chosen
        // above.
        if (signals) {
            markerFlag = series.flipMarkers;
            renderMode = 4;
            marker = FigurePainter.arrowSheet;
            markerSize = Font.glyphHeight;
            markerHalf = markerSize >> 1;
            if (series.baseLevel == series.baseLevel) {
                refY = this.timeAxis.toPixel(series.baseLevel);
            }
        } else {
            markerHalf = 0;
            markerFlag = false;
            marker = null;
        }

        // Two-band, cloud and signal series halve barW. They also need the secondary path, so it
        // is created on first use or reactivated, with a width equal to lineStyle.
        if (dualBand || cloud || signals) {
            barW >>= 1;
            if (this.secondaryPainter == null) {
                this.secondaryPainter = new Path2();
            } else {
                this.secondaryPainter.setActive(true);
            }
            this.secondaryPainter.setWidth((float) lineStyle);
        }

        if (renderMode == 4) {
            // In area mode the passed colour is replaced: muted, a darkened background, marks one
            // side of the reference line, and altColor, a darkened alternate background, marks the
            // other.
            muted = ColorTone.adjustBrightness(colors.background, -34);
            altColor = ColorTone.adjustBrightness(colors.backgroundAlt, -34);
        }
        boolean clipped = false;
        // Only modes 1 to 4 read open, high and low prices.
        boolean hasOHLC = renderMode == 1 || renderMode == 2 || renderMode == 3 || renderMode == 4;
        boolean rising = false;
        int valueIndex = 0;
        // -1 means no band pixel has been recorded yet; the first cloud point then copies its own
        // pixels.
        int lastHighY = -1;
        int lastLowY = -1;
        int lastDir = 0;
        double openValue = 0.0;
        double prevTickVal = 0.0;
        double highVal2 = 0.0;
        double lowVal2 = 0.0;
        gg.setColor(muted);
        boolean firstPoint = true;

        // Without grid values, x values or main values nothing is added to either path, so the
        // final strokes below are skipped because both counts stay 0.
        if (gridLines != null && baseVals != null && yRaw != null) {
            int gridCount = gridLines.length;
            if (n > 0) {
                boolean gapFlag = false;
                double haOpen = 0.0;
                int colorNow = muted;

                // valueIndex only moves forward, so the scan costs at most gridCount + n steps,
                // and each tick consumes at most one value.
                for (int tick = 0; tick < gridCount; tick++) {
                    double gridVal = gridLines[tick];
                    // A tick outside [minVal, maxVal] clears prevValid (see the else branch at the
                    // end), so the line breaks instead of joining across the hidden stretch.
                    if (!(minVal > gridVal) && !(maxVal < gridVal)) {
                        // skip values that lie before the current tick
                        for (; valueIndex < n && baseVals[valueIndex] + 1.0E-5 < gridVal; valueIndex++) {
                            // For signal series a NaN among the skipped values marks a gap, and
                            // the next valid skipped value moves the reference line to its own
                            // level.
                            if (signals) {
                                double skipped = yRaw[valueIndex];
                                if (skipped == skipped) {
                                    if (gapFlag) {
                                        gapFlag = false;
                                        refY = this.timeAxis.toPixel(skipped / scale);
                                    }
                                } else {
                                    gapFlag = true;
                                }
                            }
                        }

                        // Running out of values ends the whole tick loop, not just this tick.
                        if (valueIndex >= n) {
                            break;
                        }

                        // The value must be non-NaN, non-zero and no more than 1e-5 past the tick.
                        // With tick 10.0, a value of 10.000005 matches, while 10.1 waits for a
                        // later tick and leaves the drawing state untouched.
                        if (baseVals[valueIndex] == baseVals[valueIndex] && baseVals[valueIndex] != 0.0
                                && !(baseVals[valueIndex] - gridVal > 1.0E-5)) {
                            // Happens once per call: the point just before the first visible one
                            // seeds lastX and lastY, so the line enters from the left. Step-fill
                            // series walk further back past NaN values, but never below index 0.
                            // The starting area colour depends on which side of refY that point
                            // lies.
                            if (firstPoint) {
                                if (valueIndex > 0) {
                                    int prevIndex = valueIndex - 1;
                                    if (stepFill) {
                                        prevIndex = valueIndex;
                                        double prevVal;
                                        do {
                                            prevIndex--;
                                            prevVal = yRaw[prevIndex];
                                        } while (prevVal != prevVal && prevIndex > 0);
                                    }
                                    double prevVal = yRaw[prevIndex];
                                    prevValid = prevVal == prevVal;
                                    if (prevValid) {
                                        lastX = this.scaleAxis.toPixel(baseVals[prevIndex]);
                                        lastY = this.timeAxis.toPixel(prevVal / scale);
                                        colorNow = lastY > refY ? altColor : muted;
                                    }
                                }
                                firstPoint = false;
                            }

                            double valueNow = yRaw[valueIndex];
                            if (hasOHLC && opens != null && valueIndex < opens.length) {
                                // A NaN or zero open falls back to the close. openY is 0, meaning
                                // none, only when the close is also NaN or zero.
                                openValue = opens[valueIndex];
                                if (openValue != openValue || openValue == 0.0) {
                                    openValue = valueNow;
                                }
                                openY = openValue == openValue && openValue != 0.0 ? this.timeAxis.toPixel(openValue / scale) : 0;
                            }

                            int limit;
                            boolean spikeFlag;
                            if (valueNow == valueNow) {
                                xPix = this.scaleAxis.toPixel(gridVal);
                                // Once a point lands past clipLeft + clipRight, the next valid
                                // point ends the loop. One point beyond the right edge is still
                                // drawn, so the last segment reaches the edge.
                                if (clipped) {
                                    break;
                                }
                                if (xPix > clipLeft + clipRight) {
                                    clipped = true;
                                }
                                // Points left of pixel 0, and zero values in mode 10, are skipped
                                // with continue, so they do not update the previous point.
                                if (xPix < 0 || renderMode == 10 && valueNow == 0.0) {
                                    continue;
                                }
                                limit = this.timeAxis.toPixel(valueNow / scale);
                                spikeFlag = xPix >= 0;
                                // After a signal gap the reference line restarts at this point's
                                // own level, because limit is copied into refY at the end of the
                                // iteration; otherwise limit keeps the current reference.
                                if (gapFlag) {
                                    gapFlag = false;
                                    yPix = limit;
                                } else {
                                    yPix = limit;
                                    limit = refY;
                                }
                            } else if (signals) {
                                gapFlag = true;
                                limit = refY;
                                spikeFlag = false;
                            } else if (stepFill && prevValid) {
                                if (tick == gridCount - 1) {
                                    // interpolate towards the next valid value
                                    for (int next = valueIndex + 1; next < n; next++) {
                                        valueNow = yRaw[next];
                                        if (valueNow == valueNow) {
                                            int xNext = this.scaleAxis.toPixel(baseVals[next]);
                                            int yNext = this.timeAxis.toPixel(valueNow / scale);
                                            xPix = this.scaleAxis.toPixel(gridVal);
                                            if (xNext != lastX) {
                                                yPix = lastY + (yNext - lastY) * (xPix - lastX) / (xNext - lastX);
                                                break;
                                            }
                                            valueNow = Double.NaN;
                                            break;
                                        }
                                    }
                                }
                                if (valueNow == valueNow) {
                                    spikeFlag = true;
                                    limit = refY;
                                } else {
                                    // No usable value: the held point is reused and nothing is
                                    // drawn, while prevValid stays set (see the update at the end
                                    // of the loop).
                                    limit = refY;
                                    spikeFlag = false;
                                    yPix = lastY;
                                    xPix = lastX;
                                }
                            } else {
                                // Any other missing value is not drawn and clears prevValid at the
                                // end of the iteration, breaking the line.
                                limit = refY;
                                spikeFlag = false;
                            }

                            if (hasOHLC && hiY != null && loY != null && valueIndex < loY.length) {
                                highVal2 = hiY[valueIndex];
                                lowVal2 = loY[valueIndex];
                                // Missing or zero highs and lows fall back to the value. A pixel
                                // of 0 then means there is no high or low to draw.
                                if (highVal2 != highVal2 || highVal2 == 0.0) {
                                    highVal2 = valueNow;
                                }
                                if (lowVal2 != lowVal2 || lowVal2 == 0.0) {
                                    lowVal2 = valueNow;
                                }
                                highY = highVal2 != 0.0 && highVal2 == highVal2 ? this.timeAxis.toPixel(highVal2 / scale) : 0;
                                lowY = lowVal2 != 0.0 && lowVal2 == lowVal2 ? this.timeAxis.toPixel(lowVal2 / scale) : 0;
                            }

                            // A signal marker is drawn for an undrawn gap point that follows a
                            // valid one. It is placed relative to the upper of limit and lastY:
                            // baseW below it when flipped, or baseW * 3 + markerSize above it
                            // otherwise, and clamped into the plot.
                            if (marker != null && !spikeFlag && prevValid) {
                                int mY = MathUtil.min(limit, lastY) - (markerFlag ? -baseW : baseW * 3 + markerSize);
                                if (mY > this.plotBottom) {
                                    mY = this.plotBottom - markerSize;
                                }
                                if (mY < 0) {
                                    mY = 0;
                                }
                                gg.fillRect(xPix - markerHalf, mY, markerSize, markerSize);
                                gg.drawDisplay(marker, xPix - markerHalf - (markerFlag ? 0 : markerSize), mY);
                                gg.flushGraphics();
                            }

                            // Defaults to the previous direction, so only cloud drawing can change
                            // lastDir.
                            int segDir = lastDir;
                            // Points left of clipLeft add no geometry but still become the
                            // previous point, so the first visible segment starts from them.
                            if (xPix >= clipLeft && spikeFlag) {
                                switch (renderMode) {
                                    case 0: {
                                        pathCount++;
                                        // Line style 4 draws a vertical stick from the point down
                                        // to the zero baseline.
                                        if (series.lineStyle == 4) {
                                            this.primaryPainter.moveTo(xPix, yPix);
                                            this.primaryPainter.lineTo(xPix, baseY);
                                            break;
                                        }
                                        if (series.lineStyle == 3) {
                                            // Line style 3 draws an X with arm length barW / 8 +
                                            // 1, capped at a space width; barW 17 gives 3. Once
                                            // barW exceeds 8, the path width stays 1 for the rest
                                            // of this call.
                                            int dim = (barW >> 3) + 1;
                                            if (dim > Font.spaceWidth) {
                                                dim = Font.spaceWidth;
                                            }
                                            if (barW > 8) {
                                                this.primaryPainter.setWidth(1.0F);
                                            }
                                            pathCount++;
                                            this.primaryPainter.moveTo(xPix - dim, yPix + dim);
                                            this.primaryPainter.lineTo(xPix + dim, yPix - dim);
                                            this.primaryPainter.moveTo(xPix + dim, yPix + dim);
                                            this.primaryPainter.lineTo(xPix - dim, yPix - dim);
                                            break;
                                        }
                                        if (prevValid) {
                                            // pathCount is 1 right after a stroke or at the start,
                                            // so the path must first move to the previous point
                                            // before adding a segment.
                                            if (pathCount == 1) {
                                                this.primaryPainter.moveTo(lastX, lastY);
                                            }
                                            // Two-band mode needs data[2] to data[5] to be
                                            // present. When the value changes, a new step starts
                                            // barW to the right; the high band goes to the primary
                                            // path and the low band to the secondary path.
                                            if (dualBand) {
                                                int maxPix = this.timeAxis.toPixel(hiY[valueIndex] / scale);
                                                int minPix = this.timeAxis.toPixel(loY[valueIndex] / scale);
                                                if (lastY != yPix) {
                                                    lastX += barW;
                                                    this.primaryPainter.moveTo(lastX, maxPix);
                                                    this.secondaryPainter.moveTo(lastX, minPix);
                                                }
                                                if (valueIndex == n - 1) {
                                                    // The last point is pushed one more interval plus
                                                    // barW to the right; lastX 100, xPix 110 and barW 4
                                                    // give 124.
                                                    xPix += xPix - lastX + barW;
                                                }
                                                pathCount++;
                                                this.primaryPainter.addSegment(lastX, maxPix, xPix, maxPix, this.timeAxis.toPixel(opens[valueIndex] / scale), colors.highlightColor, -1, 0);
                                                secondaryCount++;
                                                this.secondaryPainter.addSegment(lastX, minPix, xPix, minPix, this.timeAxis.toPixel(secondMid[valueIndex] / scale), colors.panelColor, muted, yPix);
                                                break;
                                            }
                                            if (cloud) {
                                                int maxPix = this.timeAxis.toPixel(hiY[valueIndex] / scale);
                                                int minPix = this.timeAxis.toPixel(loY[valueIndex] / scale);
                                                if (valueIndex == n - 1) {
                                                    xPix += barW;
                                                }
                                                if (lastHighY == -1) {
                                                    lastHighY = maxPix;
                                                }
                                                if (lastLowY == -1) {
                                                    lastLowY = minPix;
                                                }
                                                // Direction is 1 when the high band's pixel lies
                                                // above the low band's pixel and -1 otherwise; a
                                                // flip between points means the bands crossed.
                                                segDir = maxPix < minPix ? 1 : -1;
                                                int newMin;
                                                if (xPix != lastX && segDir != lastDir && lastDir != 0 && lastHighY != lastLowY) {
                                                    // the bands cross between the two points
                                                    int dx = (int) MathUtil.abs(maxPix - minPix);
                                                    int dPrev = (int) MathUtil.abs(lastHighY - lastLowY);
                                                    // The crossing x is placed in proportion to the two
                                                    // gaps. With lastX 100, xPix 120, previous gap 6 and
                                                    // current gap 4, it lands at 100 + 20 * 6 / 10 =
                                                    // 112. The section before it is filled in the old
                                                    // direction's colour.
                                                    int split = lastX + (xPix - lastX) * dPrev / (dx + dPrev);
                                                    int newMax = lastHighY + (split - lastX) * (maxPix - lastHighY) / (xPix - lastX);
                                                    newMin = lastLowY + (split - lastX) * (minPix - lastLowY) / (xPix - lastX);
                                                    this.primaryPainter.addSpan(lastX, lastHighY, lastLowY, split, newMax, newMin,
                                                            lastDir > 0 ? 8965256 : 13402248);
                                                    pathCount++;
                                                    lastHighY = newMax;
                                                    lastX = split;
                                                    lastDir = segDir;
                                                } else {
                                                    newMin = lastLowY;
                                                }
                                                pathCount++;
                                                // When both bands collapse to one pixel at both
                                                // ends, an extra span one pixel lower keeps the band
                                                // visible.
                                                if (maxPix == minPix && lastHighY == newMin) {
                                                    this.primaryPainter.addSpan(lastX, lastHighY, newMin + 1, xPix, maxPix, minPix + 1,
                                                            lastDir > 0 ? 8965256 : 13402248);
                                                }
                                                this.primaryPainter.addSpan(lastX, lastHighY, newMin, xPix, maxPix, minPix,
                                                        segDir > 0 ? 8965256 : 13402248);
                                                lastLowY = minPix;
                                                lastHighY = maxPix;
                                                break;
                                            }
                                            // Plain connected line to the current point.
                                            pathCount++;
                                            this.primaryPainter.lineTo(xPix, yPix);
                                            break;
                                        }
                                        // With no valid previous point, a 1 pixel dot marks the
                                        // isolated point.
                                        this.primaryPainter.moveTo(xPix, yPix);
                                        this.primaryPainter.lineTo(xPix, yPix + 1);
                                        break;
                                    }
                                    case 1: {
                                        pathCount++;
                                        // Each part of the OHLC tick is drawn only when its pixel
                                        // is positive, since 0 marks a missing price.
                                        if (openY > 0) {
                                            this.primaryPainter.moveTo(xPix - tickLeft, openY);
                                            this.primaryPainter.lineTo(xPix, openY);
                                        }
                                        if (yPix > 0) {
                                            this.primaryPainter.moveTo(xPix, yPix);
                                            this.primaryPainter.lineTo(xPix + tickRight, yPix);
                                        }
                                        if (highY > 0 && lowY > 0) {
                                            this.primaryPainter.moveTo(xPix, highY);
                                            this.primaryPainter.lineTo(xPix, lowY);
                                        }
                                        break;
                                    }
                                    case 2:
                                    case 3: {
                                        if (renderMode == 3) {
                                            // Heikin-Ashi style candles
                                            if (valueNow == valueNow && openValue == openValue && openValue != 0.0 && valueNow != 0.0) {
                                                // When the running averages are unset and a previous
                                                // bar exists, they are seeded from the two bars
                                                // before this one. Each is averaged as (close + open
                                                // + high + low) / 4, and if a bar has a missing or
                                                // zero price the earlier average is reused.
                                                if ((haOpen == 0.0 || haClose == 0.0) && valueIndex > 0 && opens != null
                                                        && valueIndex < opens.length && loY != null && valueIndex < loY.length) {
                                                    double prevAvg;
                                                    if (valueIndex > 1) {
                                                        double close2 = yRaw[valueIndex - 2];
                                                        double open2 = opens[valueIndex - 2];
                                                        double high2 = hiY[valueIndex - 2];
                                                        double low2 = loY[valueIndex - 2];
                                                        if (close2 == close2 && open2 == open2 && high2 == high2 && low2 == low2
                                                                && close2 != 0.0 && open2 != 0.0 && high2 != 0.0 && low2 != 0.0) {
                                                            prevAvg = (close2 + open2 + high2 + low2) / 4.0;
                                                            haOpen = (open2 + prevAvg) / 2.0;
                                                        } else {
                                                            prevAvg = haClose;
                                                        }
                                                    } else {
                                                        prevAvg = haClose;
                                                    }
                                                    double close = yRaw[valueIndex - 1];
                                                    double open = opens[valueIndex - 1];
                                                    double high = hiY[valueIndex - 1];
                                                    double low = loY[valueIndex - 1];
                                                    if (close == close && open == open && high == high && low == low
                                                            && close != 0.0 && open != 0.0 && high != 0.0 && low != 0.0) {
                                                        haClose = (close + open + high + low) / 4.0;
                                                        haOpen = valueIndex > 1 && haOpen != 0.0 && prevAvg != 0.0
                                                                ? (haOpen + prevAvg) / 2.0 : (open + prevAvg) / 2.0;
                                                    } else if (valueIndex > 1) {
                                                        haOpen = openValue;
                                                        haClose = prevAvg;
                                                    } else {
                                                        haClose = prevAvg;
                                                    }
                                                }
                                                if (haOpen != 0.0 && haClose != 0.0) {
                                                    // Averaged open = mean of the previous averaged open
                                                    // and close, and averaged close = mean of this bar's
                                                    // four prices. Example: previous 10 and 12 give open
                                                    // 11; O 12, H 14, L 11, C 13 give close 12.5. The
                                                    // high then stays 14, and the low becomes min(11,
                                                    // 11) = 11.
                                                    haOpen = (haOpen + haClose) / 2.0;
                                                } else {
                                                    haOpen = openValue;
                                                }
                                                haClose = (openValue + highVal2 + lowVal2 + valueNow) / 4.0;
                                                if (highVal2 == highVal2 && lowVal2 == lowVal2 && highVal2 != 0.0 && lowVal2 != 0.0) {
                                                    highVal2 = MathUtil.max(highVal2, haOpen > haClose ? haOpen : haClose);
                                                    lowVal2 = MathUtil.min(lowVal2, haOpen < haClose ? haOpen : haClose);
                                                } else {
                                                    lowVal2 = 0.0;
                                                    highVal2 = 0.0;
                                                }
                                                if (openValue == 0.0) {
                                                    openY = 0;
                                                } else {
                                                    openY = this.timeAxis.toPixel(haOpen / scale);
                                                }
                                                yPix = valueNow == 0.0 ? 0 : this.timeAxis.toPixel(haClose / scale);
                                                if (highVal2 == 0.0) {
                                                    highY = 0;
                                                } else {
                                                    highY = this.timeAxis.toPixel(highVal2 / scale);
                                                }
                                                lowY = lowVal2 == 0.0 ? 0 : this.timeAxis.toPixel(lowVal2 / scale);
                                            } else {
                                                // An invalid bar resets both averages, so the next
                                                // valid bar seeds them again.
                                                haOpen = 0.0;
                                                haClose = 0.0;
                                            }
                                            rising = haOpen <= haClose;
                                        }

                                        if (renderMode == 2) {
                                            // A plain candle rises when open <= close, so an
                                            // unchanged bar counts as rising.
                                            rising = openValue <= valueNow;
                                        }

                                        // Wicks need both a high and a low pixel. A rising bar
                                        // draws from the high to the close and from the open to
                                        // the low; a falling bar draws from the high to the open
                                        // and from the close to the low.
                                        if (highY != 0 && lowY != 0) {
                                            if (rising) {
                                                gg.setColor(colors.shadowColor);
                                                gg.drawLine(xPix - halfW, highY, strokeSpan, yPix - highY);
                                                gg.drawLine(xPix - halfW, openY, strokeSpan, lowY - openY);
                                            } else {
                                                gg.setColor(colors.glowColor);
                                                gg.drawLine(xPix - halfW, highY, strokeSpan, openY - highY);
                                                gg.drawLine(xPix - halfW, yPix, strokeSpan, lowY - yPix);
                                            }
                                        }

                                        // Without a close pixel there is no body to draw.
                                        if (yPix == 0) {
                                            break;
                                        }

                                        // The body spans the open and close pixels and is never
                                        // shorter than halfW. With openY 120, yPix 100 and halfBar
                                        // 4, it starts at xPix - 4, 100 and is barW wide and 20
                                        // tall.
                                        if (openValue != valueNow && openValue != 0.0) {
                                            int maxH;
                                            int minH;
                                            if (openY > yPix) {
                                                maxH = openY;
                                                minH = yPix;
                                            } else {
                                                maxH = yPix;
                                                minH = openY;
                                            }
                                            int rectX = xPix - halfBar;
                                            int rectH = maxH - minH;
                                            if (rectH < halfW) {
                                                rectH = halfW;
                                            }
                                            pathCount++;
                                            if (rising) {
                                                this.primaryPainter.addBar(rectX, minH, barW, rectH, colors.shadowColor, colors.highlightColor);
                                            } else {
                                                this.primaryPainter.addBar(rectX, minH, barW, rectH, colors.glowColor, colors.glowAlt);
                                            }
                                            break;
                                        }

                                        // Open equal to close, or a zero open, draws a flat
                                        // strokeSpan-thick line across the bar instead of a body.
                                        gg.setColor(rising ? colors.shadowColor : colors.glowColor);
                                        gg.drawLine(xPix - halfBar, yPix - halfW, barW, strokeSpan);
                                        break;
                                    }
                                    case 4: {
                                        int fillColor;
                                        // A point on the reference line keeps the current colour.
                                        // Below it (a larger pixel y) the colour is altColor,
                                        // above it muted, and markerFlag swaps the two.
                                        if (yPix == limit) {
                                            fillColor = colorNow;
                                        } else if (yPix > limit) {
                                            fillColor = markerFlag ? muted : altColor;
                                        } else {
                                            fillColor = markerFlag ? altColor : muted;
                                        }
                                        if (fillColor != colorNow) {
                                            int splitX;
                                            int splitY;
                                            if (prevValid) {
                                                if (lastY != yPix) {
                                                    if (xPix != lastX) {
                                                        // The crossing x is interpolated where the segment
                                                        // meets limit. With last (100, 80), current (120,
                                                        // 120) and limit 100, it is 20 * 20 / 40 + 100 =
                                                        // 110. If the result falls outside the segment, the
                                                        // previous point is used instead.
                                                        splitX = lastY < limit
                                                                ? (xPix - lastX) * (limit - lastY) / (yPix - lastY) + lastX
                                                                : (xPix - lastX) * (lastY - limit) / (lastY - yPix) + lastX;
                                                        splitY = limit;
                                                    } else {
                                                        splitY = lastY;
                                                        splitX = lastX;
                                                    }
                                                    if (splitX < lastX || splitX > xPix) {
                                                        splitY = lastY;
                                                        splitX = lastX;
                                                    }
                                                    if (pathCount == 0) {
                                                        this.primaryPainter.moveTo(lastX, lastY);
                                                    }
                                                    this.primaryPainter.lineTo(splitX, splitY);
                                                    if (this.secondaryPainter != null) {
                                                        secondaryCount++;
                                                        if (colorNow == altColor) {
                                                            this.secondaryPainter.addStepped(lastX, lastY, splitX, splitY, limit + 1,
                                                                    markerFlag ? colors.panelColor : colors.accentAlt);
                                                        } else {
                                                            this.secondaryPainter.addStepped(lastX, lastY, splitX, splitY, limit,
                                                                    markerFlag ? colors.accentAlt : colors.panelColor);
                                                        }
                                                    }
                                                } else {
                                                    splitY = lastY;
                                                    splitX = lastX;
                                                }
                                                // Strokes what was built so far in the old colour,
                                                // then starts the new colour's path at the crossing
                                                // point.
                                                gg.setColor(colorNow);
                                                if (secondaryCount > 0) {
                                                    gg.strokePath(this.secondaryPainter);
                                                    this.secondaryPainter.setActive(false);
                                                    secondaryCount = 0;
                                                }
                                                gg.strokePath(this.primaryPainter);
                                                this.primaryPainter.setActive(false);
                                                pathCount = 0;
                                                this.primaryPainter.moveTo(splitX, splitY);
                                            } else {
                                                splitY = lastY;
                                                splitX = lastX;
                                            }
                                            colorNow = fillColor;
                                            lastY = splitY;
                                            lastX = splitX;
                                        }

                                        pathCount++;
                                        gg.setColor(fillColor);
                                        // Connects to the previous point and adds a fill toward
                                        // the reference line; the altColor side is shifted down 1
                                        // pixel.
                                        if (prevValid) {
                                            if (pathCount == 1) {
                                                this.primaryPainter.moveTo(lastX, lastY);
                                            }
                                            this.primaryPainter.lineTo(xPix, yPix);
                                            if (this.secondaryPainter != null) {
                                                secondaryCount++;
                                                if (colorNow == altColor) {
                                                    this.secondaryPainter.addStepped(lastX, lastY + 1, xPix, yPix, limit + 1, colors.accentAlt);
                                                    break;
                                                }
                                                this.secondaryPainter.addStepped(lastX, lastY, xPix, yPix, limit, colors.panelColor);
                                            }
                                            break;
                                        }
                                        if (marker != null) {
                                            // On the first point after a break, a marker sits
                                            // baseW below the point, or markerSize + 2 * baseW
                                            // above it when flipped, clamped into the plot.
                                            int drawY = (markerFlag ? -markerSize - baseW * 2 : baseW) + yPix;
                                            if (drawY > this.plotBottom - markerSize) {
                                                drawY = this.plotBottom - markerSize;
                                            }
                                            if (drawY < 0) {
                                                drawY = 0;
                                            }
                                            gg.fillRect(xPix - markerHalf, drawY, markerSize, markerSize);
                                            gg.drawDisplay(marker, xPix - markerHalf - (markerFlag ? markerSize : 0), drawY);
                                            gg.flushGraphics();
                                        }
                                        this.primaryPainter.moveTo(xPix, yPix);
                                        this.primaryPainter.lineTo(xPix, yPix);
                                        break;
                                    }
                                    case 10: {
                                        // A non-zero stacked amount adds a grey box from the value
                                        // up to value + stack.
                                        if (stackValues != null && stackValues[valueIndex] != 0.0) {
                                            highY = this.timeAxis.toPixel((stackValues[valueIndex] + valueNow) / scale);
                                            // Box width is cut at the plot's right edge. With
                                            // plotWidth 500, xPix 498, halfBar 4 and barW 9, it is
                                            // min(9, 6) = 6.
                                            this.primaryPainter.addBox(xPix - halfBar, highY, MathUtil.min(barW, this.plotWidth - xPix + halfBar), yPix - highY,
                                                    7829367, 8947848, 6710886);
                                            pathCount++;
                                        }
                                        // A positive value whose bar would sit at the baseline is
                                        // lifted to 2 pixels above it so it stays visible.
                                        if ((yPix == baseY || yPix == baseY - 1) && valueIndex >= 0 && valueIndex < yRaw.length && valueNow > 0.0) {
                                            yPix = baseY - 2;
                                        }
                                        if (yPix < baseY) {
                                            pathCount++;
                                            // The bar takes the highlight colours when this bar's
                                            // high-array entry is non-negative and below the
                                            // previous bar's, and border colours otherwise.
                                            if (valueIndex >= 1 && valueIndex < hiY.length && hiY[valueIndex] >= 0.0
                                                    && hiY[valueIndex] < hiY[valueIndex - 1]) {
                                                this.primaryPainter.addBox(xPix - halfBar, yPix, MathUtil.min(barW, this.plotWidth - xPix + halfBar), baseY - yPix,
                                                        colors.highlightColor, colors.highlightColor, colors.backgroundAlt);
                                                break;
                                            }
                                            this.primaryPainter.addBox(xPix - halfBar, yPix, MathUtil.min(barW, this.plotWidth - xPix + halfBar), baseY - yPix,
                                                    colors.border, colors.border, colors.background);
                                        }
                                        break;
                                    }
                                    case 13: {
                                        // Histogram bars run between the point and the zero
                                        // baseline. Their colour depends on which side they lie
                                        // and whether the value rose over prevTickVal, the
                                        // previous point's value, and a translucent arc is drawn
                                        // over one of those cases.
                                        if (yPix != 0) {
                                            int x = xPix - halfBar;
                                            int w = MathUtil.min(barW, this.plotWidth - xPix + halfBar);
                                            if (yPix > baseY) {
                                                gg.setColor(prevTickVal < valueNow ? colors.backgroundAlt : colors.highlightColor);
                                                gg.drawRect(x, baseY, w, yPix - baseY);
                                                if (prevTickVal > valueNow) {
                                                    gg.drawArc(0x99000000 | colors.highlightColor, x, baseY, w, yPix - baseY, 0);
                                                }
                                            } else {
                                                gg.setColor(prevTickVal >= valueNow ? colors.divider : colors.dividerShade);
                                                gg.drawRect(x, yPix, w, baseY - yPix);
                                                if (prevTickVal <= valueNow) {
                                                    gg.drawArc(0x99000000 | colors.dividerShade, x, yPix, w, baseY - yPix, 0);
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    case 14: {
                                        if (yPix != 0) {
                                            // Ovals sit on the baseline with radius lineUnit + 1,
                                            // narrowed to barW when bars are narrower. The stroke
                                            // uses one of two fixed ARGB values per skin, chosen
                                            // by the side of the baseline, and the colour is then
                                            // restored to muted.
                                            int radius = lineUnit + 1;
                                            if (colors.dark) {
                                                gg.setStroke(yPix > baseY ? -1428357120 : -1442801408);
                                            } else {
                                                gg.setStroke(yPix > baseY ? -1428344064 : -1442788352);
                                            }
                                            if (radius < barW) {
                                                gg.drawOval(xPix - radius, baseY - radius, radius << 1, radius << 1);
                                            } else {
                                                gg.drawOval(xPix - barW, baseY - radius, barW << 1, radius << 1);
                                            }
                                            gg.setColor(muted);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }

                            // flush long paths
                            if (secondaryCount > 265) {
                                gg.strokePath(this.secondaryPainter);
                                this.secondaryPainter.setActive(false);
                                secondaryCount = 0;
                            }
                            if (pathCount > 265 && this.primaryPainter != null) {
                                gg.strokePath(this.primaryPainter);
                                this.primaryPainter.setActive(false);
                                pathCount = 0;
                            }

                            // A step-fill series keeps prevValid set while it holds a point across
                            // NaN values; other series follow this point's drawability.
                            if (!stepFill || !prevValid) {
                                prevValid = spikeFlag;
                            }
                            lastX = xPix;
                            prevTickVal = valueNow;
                            // The current point and reference become the previous ones for the
                            // next tick.
                            refY = limit;
                            lastY = yPix;
                            lastDir = segDir;
                        }
                    } else {
                        prevValid = false;
                    }
                }
            }
        }

        // Strokes any geometry left after the last flush.
        if (secondaryCount > 0) {
            gg.strokePath(this.secondaryPainter);
        }
        if (pathCount > 0) {
            gg.strokePath(this.primaryPainter);
        }
    }

    /**
     * Uses the first configured suffix that the symbol ends with, and passes that suffix's pair of
     * parameters (entries 2i and 2i + 1) to fitsRange with 0 and false. It returns false when no
     * suffixes are configured or none match; symbol must not be null.
     */
    static boolean matchSymbol(String symbol, AxisScale axis) {
        String[] suffixes = Config.symbolSuffixes;
        if (suffixes == null) return false;
        for (int i = 0; i < suffixes.length; i++) {
            if (suffixes[i] != null && symbol.endsWith(suffixes[i])) {
                return axis.fitsRange(Config.symbolParams[i * 2], Config.symbolParams[i * 2 + 1], 0, false);
            }
        }
        return false;
    }

    /**
     * Zero means unset and is stored as NaN. The high limit is also NaN whenever the scale axis
     * does not need rotated labels, which makes area drawing fall back to the zero baseline.
     */
    public void setLimits(double low, double high) {
        double min = (low == 0.0) ? Double.NaN : low;
        double max = (high == 0.0 || !scaleAxis.needsLabelRotation()) ? Double.NaN : high;
        lowLimit = min;
        highLimit = max;
    }

    @Override
    public void setBounds(int x0, int y0, int x1, int height) {
        // Leaves room for one line of text at the bottom when a header is shown and labelOffset is
        // not negative.
        this.plotBottom = this.hasHeader && this.labelOffset >= 0 ? (height - Font.ascentLimit) : height;
        this.plotWidth = x1;

        super.setBounds(x0, y0, x1, height);
        // On the main panel, side flag 2 is on only when showExtra is set and the width exceeds 12
        // bottom-line heights, for example over 120 pixels when that height is 10.
        if (isMain && !this.isStepped) {
            boolean show = showExtra && x1 > Font.bottomLine * 12;
            if (this.sideFlags[2] != show) {
                this.sideFlags[2] = show;
            }
        }

        // Runs last so both axes are remapped with the new plotBottom and plotWidth.
        setPlotSize(this.paddingLeft2, this.paddingRight);
    }

    @Override
    public void drawStudy(Graphics gg, DataSet series, int sayDraws, double low, double high, boolean singleColor, int subplotX, int subplotWidth, int zeroStamp, FigurePainter mask) {
        int type = series.group;
        int color = series.color;
        if (type == 4) {
            color = ColorTone.adjustBrightness(series.color, -72);
            series.lineStyle = 0;
        }

        boolean fillArea = (type == 2 || type == 1 || type == 3);
        int mode = singleColor && fillArea ? 0 : type;
        drawSeries(gg, series, color, mode, low, high, subplotX, subplotWidth);
        if (!this.drawStyleFlag && this.sideFlags[5] && !series.hideMarkers &&
                (scaleAxis.zoomRatio == 1.0 || scaleAxis.zoomRatio == 7.0 || scaleAxis.zoomRatio == 8.0)) {
            drawMarkers(gg, series, fillArea, subplotX, subplotWidth, zeroStamp, mask, scaleAxis.zoomRatio != 8.0);
        }
    }

    /**
     * Each label entry supplies an x value (data[8]), an icon type (data[9]), a text value
     * (data[10]) and a colour value (data[11]). It is anchored to the nearest bar and placed at
     * that bar's high when fillArea and the high is non-zero, otherwise at its close. The x, type
     * and text arrays must be at least as long as the text array.
     */
    void drawMarkers(Graphics gg, DataSet series, boolean fillArea, int subplotX, int subplotWidth, int zeroStamp, FigurePainter mask, boolean onlyInfo) {
        double div = scaleOf(series);
        double minValue = scaleAxis.getMin();
        double maxValue = scaleAxis.getMax();
        Skin colors = gg.stroke;
        int size = series.length;

        double[] textValues = series.data[10];
        double[] colorValues = series.data[11];
        double[] xValues    = series.data[8];
        double[] iconValues = series.data[9];
        double[] closes     = series.data[1];
        double[] highs      = series.data[3];
        double[] xVals      = series.data[0];

        if (textValues == null || xValues == null || iconValues == null) {
            return;
        }

        for (int i = 0; i < textValues.length; i++) {
            if ((onlyInfo || iconValues[i] == 2.0 || iconValues[i] == 3.0) && minValue <= xValues[i] && maxValue >= xValues[i]) {
                // A negative index means no bar matches. A label past the last bar is anchored to
                // that bar and shifted right by one glyph height.
                int xyIndex = scaleAxis.findNearestTick(xVals, size, xValues[i]);
                int xOffset;
                if (xyIndex < 0 && size > 0 && xValues[i] > xVals[size - 1]) {
                    xyIndex = scaleAxis.findNearestTick(xVals, size, xVals[size - 1]);
                    xOffset = Font.glyphHeight;
                } else {
                    xOffset = 0;
                }

                if (xyIndex >= 0) {
                    int x = scaleAxis.toPixel(xValues[i]);
                    if (x >= subplotX && x <= subplotWidth + subplotX) {
                        int y = timeAxis.toPixel((fillArea && highs != null && highs[xyIndex] != 0.0 ? highs[xyIndex] : closes[xyIndex]) / div);
                        int type = (int) iconValues[i];
                        // Types 3, 2 and 1 map to r, s and d; every other type maps to e.
                        String info = type == 3 ? "r" : type == 2 ? "s" : type == 1 ? "d" : "e";

                        drawLabel(gg, info, xOffset + x, y, type, series.color, colors.tones[6].lineColor, series, xValues[i], zeroStamp, mask,
                                textValues == null ? 0.0 : textValues[i], colorValues == null ? 0.0 : colorValues[i]);
                    }
                }
            }
        }
    }

    void drawLabel(Graphics gg, String text, int x, int y, int type, int bgColor, int textColor, Object data, double startStamp, int zeroStamp, FigurePainter mask, double lowValue, double sideData) {
        int gh = Font.glyphHeight;
        int ec = Font.spaceWidth;
        int hh = Font.doubleHeight + gh;
        // The label centre rises with its type. With glyphHeight 10 and doubleHeight 20, hh is 30,
        // so type 1 sits 2 * 20 + 30 = 70 pixels above y and any type above 2 sits 4 * 20 + 30 =
        // 110 above. It is clamped to no less than one space width from the top.
        int cy = y - ((type <= 2 ? type + 1 : 4) * (gh + gh) + hh);
        if (gg.stroke.dark) {
            gg.setStroke((type == 1 ? 6697728 : type != 2 && type != 3 ? 4505 : 10027008) | 0xbb000000);
        } else {
            gg.setStroke((type == 1 ? 8930304 : type != 2 && type != 3 ? 4505 : 8912896) | 0x88000000);
        }
        int hw = (hh >> 1);
        int hel = (hh << 1);
        cy = cy < ec ? ec : cy;
        if (type == 6) {
            int morning;
            int evening;
            int evening2;
            if (gg.stroke.dark) {
                textColor = 16777215;
                evening = -1722460843;
                evening2 = -1728040039;
                morning = -1711341568;
            } else {
                evening = -2004318072;
                evening2 = -2013226548;
                morning = -1996523776;
            }

            // hw is made even so that hw2 is exactly half of it; hh 30 gives hw 15, then 16, then
            // hw2 8.
            if ((hw % 2) == 1) {
                hw++;
            }
            int hw2 = hw >> 1;
            gg.setStroke(sideData < 0.0 ? morning : (sideData > 0.0 ? evening2 : evening));
            int ty = cy + hh - gh;
            // A negative sideData raises the base by hw2 and draws a triangle with its apex hw
            // pixels lower; otherwise the apex is hh above the base line and the base sits hw
            // above ty.
            if (sideData < 0.0) {
                ty -= hw2;
                gg.fillPolygon(x, ty + hw, x - hw2, ty, x + hw2, ty);
            } else {
                gg.fillPolygon(x, ty - hh, x - hw2, ty - hw, x + hw2, ty - hw);
            }

            int yectorColor = lowValue < 0.0 ? morning : (lowValue > 0.0 ? evening2 : evening);
            gg.setStroke(yectorColor);
            // The quadrilateral has a 2 * hw2 edge and a 2 * hw edge, hw apart, and their order
            // flips with the sign of sideData. The negative case also raises the text by one glyph
            // height.
            if (sideData < 0.0) {
                polyX[0] = x - hw2;
                polyY[0] = ty;
                polyX[1] = x + hw2;
                polyY[1] = polyY[0];
                polyX[2] = x + hw;
                polyY[2] = ty - hw;
                polyX[3] = x - hw;
                polyY[3] = polyY[2];
                polyX[4] = polyX[0];
                polyY[4] = polyY[0];
                cy -= gh;
            } else {
                polyX[0] = x - hw;
                polyY[0] = ty;
                polyX[1] = x + hw;
                polyY[1] = polyY[0];
                polyX[2] = x + hw2;
                polyY[2] = ty - hw;
                polyX[3] = x - hw2;
                polyY[3] = polyY[2];
                polyX[4] = polyX[0];
                polyY[4] = polyY[0];
            }
            gg.fillPolyline(polyX, polyY, 5);
        } else {
            // Every type other than 6 draws a circle hh wide centred on x.
            gg.drawOval(x - hw, cy, hh, hh);
        }
        gg.setColor(textColor);
        gg.setFont(Font.boldFonts[0]);
        // The text is centred horizontally by subtracting half its measured width.
        gg.drawStringAt(text, x - (gg.textWidth(text) >> 1), cy + hh - Font.quarterHeight - (((hh - Font.clipLeft) + Font.clipTop) >> 1));
        // While hintState is negative, a square 2 * hh wide, starting at x - hh and cy - hw, is
        // registered as the label's hit area.
        if (this.hintState < 0) {
            addHit(zeroStamp, data, (int) startStamp, x - hh, cy - hw, hel, hel, mask);
        }
    }

    @Override
    public void parseUrl(Object cItem, boolean sCState) {
    }

    /**
     * Returns whether the scale axis range or offset changed. Below zoom ratio 1 it re-fits the
     * range from the instrument; otherwise it only follows the latest daily bar value.
     */
    public boolean applyUpdate(Instrument data) {
        boolean changed = false;
        if (data != null) {
            if (scaleAxis.zoomRatio < 1.0) {
                if (data.typeIndex == 6) {
                    changed = matchSymbol(data.name, scaleAxis);
                } else {
                    // The upper bound starts at data.values[0] and is raised to the first number
                    // of the stored "_mstate" entry when that is larger.
                    Order numberItem = (Order) Config.engine.getItem(data.typeIndex, "_mstate");
                    int max = (int) data.values[0];
                    int stored;
                    if (numberItem != null) {
                        stored = (int) numberItem.getNumberOrZero(0);
                        if (stored > max) {
                            max = stored;
                        }
                    } else {
                        stored = 0;
                    }

                    boolean equal;
                    if (data.lastIndexFour > 0 && data.intradayBars[0] != null) {
                        double V1 = data.intradayBars[0][data.lastIndexFour - 1];
                        // The last intraday value turns auto scaling on only when it is positive
                        // and differs from both lastValue and the current offset, and either auto
                        // scaling is already on or the value lies below the axis max within
                        // gridCount steps of it.
                        equal = (V1 > 0 && V1 != lastValue && (scaleAxis.isAutoScale() || (scaleAxis.max > V1 && scaleAxis.span(V1, scaleAxis.max) <= scaleAxis.gridCount)) && V1 != scaleAxis.scaleOffset);
                        scaleAxis.scaleOffset = V1;
                        lastValue = V1;
                        if (equal) {
                            scaleAxis.setAutoScale(true);
                        }
                        // When V1's integer part exceeds the stored number, max is replaced by it.
                        if (stored < (int) V1) {
                            max = (int) V1;
                        }
                    } else {
                        equal = false;
                    }

                    // An instrument with a zero min and max borrows the range from its period item
                    // or, failing that, entries 4 and 5 of the stored entry; with neither, changed
                    // stays false.
                    if (data.maxValue == 0.0 && data.minValue == 0.0) {
                        Instrument tItem = (Instrument) Config.engine.getItem(data.typeIndex, data.getPeriodName());
                        if (tItem != null && tItem.maxValue != 0.0 && tItem.minValue != 0.0) {
                            changed = scaleAxis.fitsRange(tItem.minValue, tItem.maxValue, max, equal);
                        } else if (numberItem != null) {
                            changed = scaleAxis.fitsRange(numberItem.getNumberOrZero(4), numberItem.getNumberOrZero(5), max, equal);
                        }
                    } else {
                        changed = scaleAxis.fitsRange(data.minValue, data.maxValue, max, equal);
                    }
                }
                // Only the main panel rebuilds its series after a range change.
                if (changed && isMain) {
                    resetSeries();
                }
            } else {
                if (data.lastIndexOne > 0 && data.dailyBars[0] != null) {
                    double V1 = data.dailyBars[0][data.lastIndexOne - 1];

                    // The daily branch acts only when the last value differs from the current
                    // offset, and it reports a change only when auto scaling is switched on and
                    // the margins are reset.
                    if (V1 != scaleAxis.scaleOffset) {
                        boolean equal = (V1 > 0 && V1 != lastValue && (scaleAxis.isAutoScale() || (scaleAxis.max > V1 && scaleAxis.span(V1, scaleAxis.max) <= scaleAxis.gridCount)) && V1 != scaleAxis.scaleOffset);
                        scaleAxis.scaleOffset = V1;
                        lastValue = V1;
                        if (equal) {
                            scaleAxis.setAutoScale(true);
                            scaleAxis.setMargins(scaleAxis.periodCode, scaleAxis.majorCount, scaleAxis.firstIndex, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }

    @Override
    public void setPlotSize(int x, int y) {
        DataSet dataSet = getFirstItem();
        // For a series of group 10 the left padding is folded into the right, so x becomes 0 and y
        // grows by x.
        if (dataSet != null && dataSet.group == 10) {
            y += x;
            x = 0;
        }
        this.paddingLeft2 = x;
        this.paddingRight = y;
        int pX = sideFlags[2] ? (parentIndicator == null ? this.headerHeight : parentIndicator.headerHeight) : 0;
        // The horizontal axis runs from one glyph height to plotWidth, minus the header width when
        // side flag 2 is on, minus the scroll amount. For example, width 600, header 50 and scroll
        // 0 map it to 10 through 550.
        this.scaleAxis.setPixelRange(Font.glyphHeight, this.plotWidth - pX - scrollAmount);
        this.timeAxis.setPixelRange((this.plotBottom - x), y);
    }

    @Override
    public void reset() {
        // Drops queued state before the superclass reset runs.
        this.resetPending = false;
        if (this.pendingOps.size() > 0) {
            this.pendingOps.clear();
        }
        super.reset();
    }
}
