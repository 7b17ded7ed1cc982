/*
 * Draws each data point as a pseudo-3D bar with top, side and front faces, placed horizontally by
 * scaleAxis and vertically by timeAxis. Points are matched to the axis values by walking both
 * arrays in ascending order. Each slot is shifted right and up by its depth times its slot index,
 * so several series stack in depth. The last slot recomputes that depth; when the total shift
 * changes, it resizes the plot and requests a redraw.
 */
package com.quarania.and;

public class BarRenderer extends PriceChartPanel
{
public int barCount;

/**
 * Reusable four-vertex buffers for each face polygon.
 */
int[] xPoints;
int[] yPoints;

public BarRenderer(int colorCount, boolean forIndicator, Path2 cfg)
   {super(100, true, cfg, null, false);
    this.barCount = colorCount;
    slotCount = 1;
    useHorizontalSpacing = true;
    shiftDirection =  Font.spaceWidth;
    xPoints = new int[4];
    yPoints = new int[4];
    // The order index buffer is allocated only when forIndicator is true.
    if ((sortedOrder = forIndicator) != false)
       orderIndex = new int[32];
   }
@Override
public void drawStudy(Graphics g, DataSet data, int slotId, double min, double max,
                      boolean clipTop, int left, int width,
                      int slotHeight, FigurePainter plotter)
   {double unit = scaleOf(data);
    double[] timeValues = scaleAxis.getValues();
    double[] topValues;
    double[] bottomValues;
    // The baseline for bars is the pixel of value zero, clamped to plotBottom.
    int yPos = timeAxis.toPixel(0.0);
    if (yPos > plotBottom)
        yPos = plotBottom;
    int startI = 0;
    int hShift;
    boolean sizeChanged = false;
    int lineWidth = data.lineStyle;
    primaryPainter.setSmooth(true);
    primaryPainter.setWidth((float)lineWidth);
    int color = data.color;
    boolean clipped = false;         // reached right border
    int leftIndex = data.param4;
    int xPos;
    int barLen;
    if (slotId == (barCount-1))
       {int vShift = (bounds[2] - Font.lineSpacing) / (data.length+7);
        shiftDirection = MathUtil.min(Font.doubleHeight<<2, vShift);
        if (shiftAmount != barCount*shiftDirection)
           {shiftAmount = barCount*shiftDirection;
            sizeChanged = true;
           }
       }   // if last
    int depth = shiftDirection;
    hShift = depth*slotId;
    g.setColor(color);
    topValues = (data.data[1]);
    bottomValues = (data.data[0]);
    if (timeValues != null && bottomValues != null)
       {int timeCount = timeValues.length;
        int dataCount = data.length;
        for (int i = 0, indI;i < timeCount; i++)
           {for (indI = startI; indI < dataCount && bottomValues[indI]+0.00001 < timeValues[i]; indI++);
            startI = indI;
            if (indI >= dataCount || (i+leftIndex >= timeCount))
               break;
            if (bottomValues[indI] != bottomValues[indI]
                || bottomValues[indI] == 0.0 || bottomValues[indI] - timeValues[i] > 0.00001)
               continue;
            if (timeValues[i+leftIndex] <  min 
                || timeValues[i+leftIndex] > max
                || topValues[indI] != topValues[indI])
               continue;
            xPos = scaleAxis.toPixel(timeValues[i+leftIndex]);
            // The first bar past the right edge is still drawn; the next one ends the loop.
            if (clipped)
               break;

            if (xPos > left+width) clipped = true;
            if (xPos < 0 || (topValues[indI]) == 0)
               continue;
            barLen = timeAxis.toPixel(topValues[indI]/unit);
            xPos += hShift;
            barLen -= hShift;
            int base = yPos - hShift;
            int front;
            int barColor;
            // Negative bars put their front edge just below the baseline, and a bar in palette
            // colour 2 switches to palette colour 4.
            if (topValues[indI] < 0)
               {barColor = color == g.stroke.paletteColors[2] ? g.stroke.paletteColors[4] : color;
                front = base + 1;
               }
            else
               {front = barLen;
                barColor = color;
               }
            // top, side and front faces of the 3D bar
            g.setStroke(0xdd000000 | ColorTone.adjustBrightness(barColor, -17));
            xPoints[0] = xPos; yPoints[0]=front;
            xPoints[1] = xPos+depth; yPoints[1]=front-depth;
            xPoints[2] = xPos+depth+depth; yPoints[2]=front-depth;
            xPoints[3] = xPos+depth; yPoints[3]=front;
            g.fillPolyline(xPoints, yPoints, 4);

            // The side face runs from the bar top down to the baseline, offset by the depth to the
            // right and up.
            g.setStroke(0xdd000000 | ColorTone.adjustBrightness(barColor, -34));
            if (topValues[indI] >= 0)
               front = base;
            xPoints[0] = xPos+depth; yPoints[0]=barLen;
            xPoints[1] = xPos+depth; yPoints[1]=front;
            xPoints[2] = xPos+depth+depth; yPoints[2]=front-depth;
            xPoints[3] = xPos+depth+depth; yPoints[3]=barLen-depth;
            g.fillPolyline(xPoints, yPoints, 4);

            g.setStroke(0xf0000000 | barColor);
            xPoints[0] = xPos; yPoints[0]=barLen;
            xPoints[1] = xPos+depth; yPoints[1]=barLen;
            xPoints[2] = xPos+depth; yPoints[2]=base;
            xPoints[3] = xPos; yPoints[3]=base;
            g.fillPolyline(xPoints, yPoints, 4);
            g.setColor(barColor);
           }
       }
    if (sizeChanged)
       {setPlotSize(Font.doubleHeight, shiftAmount+Font.spaceWidth);
        requestRedraw(true);
       }
   }

   }
