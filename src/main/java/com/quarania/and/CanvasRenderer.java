/*
 * Draws onto an Android Canvas for the Graphics base class by mapping each abstract drawing call
 * to Canvas and Paint operations. attach must run first: it binds the canvas, the view and the
 * starting clip, builds the stroke paint, and may recompute font metrics. The clip lives in four
 * inherited fields: clipWidth and clipHeight hold the left and top edges, and areaWidth and
 * areaHeight hold the size. It can be saved on a stack of four-int records in pixelBuffer, with
 * baseX as the depth. Methods that switch paint to FILL set it back to STROKE, and strokePath
 * replays a packed command list of lines, boxes and filled charts.
 */
package com.quarania.and;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.view.View;

public class CanvasRenderer extends Graphics {
    /**
     * A three-by-three weight table whose nine entries sum to 1: 0.25 in the center, 0.125 on the
     * edges and 0.0625 in the corners.
     */
    static float[][] kernel = new float[][]{
        {0.0625f, 0.125f, 0.0625f},
        {0.125f, 0.25f, 0.125f},
        {0.0625f, 0.125f, 0.0625f}
    };
    /**
     * Set by attach, and the drawing methods use it, so attach must come before any drawing.
     */
    public Canvas canvas;
    /**
     * The main paint, left in STROKE style between calls and colored with color; strokePath uses
     * it only for its bevelled boxes and filled charts.
     */
    public Paint paint = new Paint();
    View view;
    /**
     * A separate paint for strokePath's lines, dashes and type 2 boxes; it is recreated on each
     * attach and reset at the start of each strokePath.
     */
    private Paint strokePaint;
    /**
     * A shared scratch path; each method that uses it resets it before building, so nothing in it
     * survives from one call to the next.
     */
    private Path path = new Path();
    private RectF rect = new RectF();
    /**
     * A dash pattern of 12 units drawn and 6 skipped, built lazily by whichever of strokePath or
     * drawImageRect needs it first and then shared.
     */
    PathEffect dashEffect;

    public CanvasRenderer() {
        alpha = 3;
    }

    /**
     * Pushes the clip. The existing records shift up by four ints (arraycopy copies as if through
     * a temporary array, so the overlap is handled), and the current clip is written into slots 0
     * to 3. pixelBuffer must hold at least 64 ints, and records beyond the sixteenth are
     * overwritten. The new depth is returned.
     */
    @Override
    public int getDepth() {
        System.arraycopy(pixelBuffer, 0, pixelBuffer, 4, 60);
        pixelBuffer[0] = clipWidth;
        pixelBuffer[1] = clipHeight;
        pixelBuffer[2] = areaWidth;
        pixelBuffer[3] = areaHeight;
        return (++baseX);
    }

    /**
     * Pops one record when the depth is above zero. The records shift down by four, which discards
     * the one in slots 0 to 3, and the four clip fields load from the record now at the front.
     * With reclip the canvas clip is replaced to match; at depth zero nothing changes and 0 is
     * returned.
     */
    @Override
    public int setAntialias(boolean reclip) {
        if (baseX > 0) {
            baseX--;
            System.arraycopy(pixelBuffer, 4, pixelBuffer, 0, 60);
            clipWidth = pixelBuffer[0];
            clipHeight = pixelBuffer[1];
            areaWidth = pixelBuffer[2];
            areaHeight = pixelBuffer[3];
            if (reclip) {
                canvas.clipRect(clipWidth, clipHeight, clipWidth + areaWidth, clipHeight + areaHeight, Region.Op.REPLACE);
            }
        }
        return baseX;
    }

    /**
     * First step of a three-call transform sequence. With restore false it saves the canvas and
     * returns a nine-value matrix array; drawObject(values, false) then applies it, and
     * drawObject(any, true) undoes it by restoring the canvas. With restore true it does nothing
     * and returns null.
     */
    @Override
    public Object drawTransformed(Object matrixState, float scaleX, float skewX, float skewY, float scaleY, float translateX, float translateY, boolean restore) {
        float[] values = null;
        View owner;
        if (!restore) {
            owner = view;
            // A passed array is reused and must hold at least nine floats, since Matrix.getValues
            // writes nine.
            values = matrixState != null ? (float[]) matrixState : new float[9];
            Matrix matrix = null;
            // Without a view, the array keeps its earlier contents (or zeros when new), except for
            // the four entries set below.
            if (owner != null) {
                matrix = owner.getMatrix();
                matrix.getValues(values);
            }
            // The indexes follow Matrix value order: 0 is scale x, 2 is translate x, 4 is scale y
            // and 5 is translate y.
            values[0] = scaleX;
            values[2] = translateX;
            values[4] = scaleY;
            values[5] = translateY;
            canvas.save();
        }
        return values;
    }

    /**
     * Forces full opacity, so 0x123456 becomes 0xff123456; setStroke keeps the caller's alpha byte
     * instead.
     */
    @Override
    public void setColor(int rgb) {
        color = ((rgb) | 0xff000000);
        paint.setColor(color);
    }

    /**
     * Moves the origin by a relative offset. The canvas is translated by (dx, dy), so the clip
     * corner and the top record's corner shift by the opposite amount to keep covering the same
     * screen area. For example, clip left 50 becomes 30 after setOrigin(20, 0). Only slots 0 and 1
     * of the stack change.
     */
    @Override
    public void setOrigin(int dx, int dy) {
        originX += dx;
        originY += dy;
        clipWidth -= dx;
        clipHeight -= dy;
        pixelBuffer[0] -= dx;
        pixelBuffer[1] -= dy;
        canvas.translate(dx, dy);
    }

    /**
     * Narrows the clip to the intersection of the current clip and the given rectangle; it does
     * not fill anything. It does nothing when the rectangle equals the current clip or the clip is
     * already empty. An empty clip stays empty until a pop, flushGraphics or attach resets the
     * fields.
     */
    @Override
    public void fillRect(int x, int y, int width, int height) {
        if (!(x == clipWidth && y == clipHeight && width == areaWidth && height == areaHeight) && areaWidth != 0 && areaHeight != 0) {
            // A non-positive size makes the clip empty: the area becomes zero and the canvas clip
            // is replaced by a zero-size rectangle at the current corner.
            if (width <= 0 || height <= 0) {
                areaHeight = 0;
                areaWidth = 0;
                canvas.clipRect(clipWidth, clipHeight, clipWidth, clipHeight, Region.Op.REPLACE);
            } else {
                // Clamps the request to the current clip. Example: with clip (10, 10, 100, 50) and
                // request (0, 20, 200, 10), width becomes 190 at x 10, then is cut to 100 at the
                // right edge, giving clip (10, 20, 100, 10).
                if (x < clipWidth) {
                    width -= clipWidth - x;
                    x = clipWidth;
                }
                if (y < clipHeight) {
                    height -= clipHeight - y;
                    y = clipHeight;
                }
                if (x + width > clipWidth + areaWidth) {
                    width = clipWidth + areaWidth - x;
                }
                if (y + height > clipHeight + areaHeight) {
                    height = clipHeight + areaHeight - y;
                }
                // A clamped size of zero or less means no overlap; the corner is left as it was
                // and both sizes are zeroed below.
                if (width <= 0) {
                    areaWidth = 0;
                } else {
                    areaWidth = width;
                    clipWidth = x;
                }
                if (height <= 0) {
                    areaHeight = 0;
                } else {
                    areaHeight = height;
                    clipHeight = y;
                }
                if (areaWidth > 0 && areaHeight > 0) {
                    // INTERSECT is enough here because the new rectangle already lies inside the
                    // old clip.
                    canvas.clipRect(clipWidth, clipHeight, clipWidth + areaWidth, clipHeight + areaHeight, Region.Op.INTERSECT);
                } else {
                    areaHeight = 0;
                    areaWidth = 0;
                    canvas.clipRect(clipWidth, clipHeight, clipWidth, clipHeight, Region.Op.REPLACE);
                }
            }
        }
    }

    /**
     * Fills the triangle through the three points, closing the path back to the first point, then
     * returns the style to STROKE.
     */
    @Override
    public void fillPolygon(int x1, int y1, int x2, int y2, int x3, int y3) {
        path.reset();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.lineTo(x1, y1);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Fills a gradient area from color2 to color1, both forced opaque. Direction 0 uses one
     * LinearGradient over the rectangle, vertical when event is 0 and horizontal otherwise. Other
     * directions draw one line per row when event is 0, or one line per column otherwise. The
     * color for step i comes from ColorTone.blend over height or width steps.
     */
    @Override
    public void fillQuad(int x, int y, int width, int height, int color2, int color1, int event, int direction) {
        if (direction == 0) {
            LinearGradient grad = new LinearGradient(x, y, x + ((event != 0) ? width : 0), y + ((event == 0) ? height : 0), (color2 | 0xff000000), (color1 | 0xff000000), Shader.TileMode.CLAMP);
            paint.setShader(grad);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, y, x + width, y + height, paint);
        } else if (direction == 1) {
            // Direction 1 narrows by one unit on each side per step, giving a trapezoid. For
            // example, a 10-wide, 3-high call with event 0 draws rows spanning 0..10, 1..9 and
            // 2..8 relative to x.
            paint.setStyle(Paint.Style.STROKE);
            if (event == 0) {
                for (int i = 0; i < height; i++) {
                    paint.setColor(ColorTone.blend(color2, color1, i, height) | 0xff000000);
                    canvas.drawLine(x + i, y + i, (x + width - i), y + i, paint);
                }
            } else {
                for (int i = 0; i < width; i++) {
                    paint.setColor(ColorTone.blend(color2, color1, i, width) | 0xff000000);
                    canvas.drawLine(x + i, y + i, x + i, (y + height - i), paint);
                }
            }
        } else {
            // Any other direction widens instead: row i spans x+height-i to x+width-height+i, so
            // the first row is inset by height on both sides. Columns follow the same pattern
            // using width.
            if (event == 0) {
                for (int i = 0; i < height; i++) {
                    paint.setColor(ColorTone.blend(color2, color1, i, height) | 0xff000000);
                    canvas.drawLine(x + height - i, y + i, (x + width - height + i), y + i, paint);
                }
            } else {
                for (int i = 0; i < width; i++) {
                    paint.setColor(ColorTone.blend(color2, color1, i, width) | 0xff000000);
                    canvas.drawLine(x + i, (y + width - i), x + i, (y + height - width + i + 1), paint);
                }
            }
        }
        // The loops above overwrote the paint color, so this clears the shader and restores color
        // and STROKE.
        paint.setShader(null);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Strokes an arc of the oval inside the rectangle. Canvas angles run clockwise from three
     * o'clock, so the start becomes 360 - startAngle and the sweep is negated. For example,
     * startAngle 90 with arcAngle 90 starts at 270 (top) and sweeps back to 180 (left).
     */
    @Override
    public void drawShape(int x, int y, int width, int height, int startAngle, int arcAngle, boolean useCenter) {
        paint.setStyle(Paint.Style.STROKE);
        rect.set(x, y, x + width, y + height);
        canvas.drawArc(rect, 360 - startAngle, -arcAngle, useCenter, paint);
    }

    /**
     * Draws the bitmap held by a BitmapWrapper at (x, y). A null display or a null bitmap draws
     * nothing, as does a bitmap that clipOverlaps rejects. Any other Display type makes the cast
     * throw ClassCastException.
     */
    @Override
    public void drawDisplay(Display display, int x, int y) {
        Bitmap bmp = null;
        if (display != null) {
            bmp = ((BitmapWrapper) display).bitmap;
        }
        if (bmp != null) {
            if (clipOverlaps(x, y, bmp.getWidth(), bmp.getHeight())) {
                canvas.drawBitmap(bmp, x, y, paint);
            }
        }
    }

    /**
     * Replays config as a list of commands, one type byte each, reading each command's arguments
     * from coords in order through index. Each command must consume exactly its own count of
     * values, or later commands are read from the wrong place. Line runs (types 0 and 1) build up
     * in the shared path and are drawn with strokePaint; types 2 to 6 draw straight away.
     */
    @Override
    public void strokePath(Path2 config) {
        // The stroke width scales with the font: strokeWidth 2 with Font.maxHeight 40 gives 2 * 40
        // / 160 = 0.5. A width of 0 or less leaves the paint's default width.
        float lineWidth = (config.strokeWidth * Font.maxHeight / 160f);
        Paint paint = strokePaint;
        Path path = this.path;
        // -1 means the prior stroke width has not been captured yet; the first place that applies
        // lineWidth records it so it can be restored after the loop.
        float stroke = -1;
        PathEffect eff = null;
        paint.reset();
        // strokeSet means a line run has set up strokePaint and the path may hold undrawn
        // segments; validBrush means type 5 has set it up for dashes. Each flag clears the other
        // when its command configures the paint.
        boolean strokeSet = false;
        int commandCount = config.size;
        byte[] commands = config.getTypes();
        int[] coords = config.getCoords();
        int index = 0;
        path.reset();
        int brushSize = 0;
        boolean validBrush = false;
        int count = 0;
        while (brushSize < commandCount) {
            switch (commands[brushSize]) {
                // Type 0 moves to (x, y) and uses two values.
                case 0:
                    path.moveTo(coords[index++], coords[index++]);
                    break;
                // Type 1 draws a line to (x, y). The first line after strokeSet is cleared sets
                // the width, the STROKE style and the color once.
                case 1:
                    if (!strokeSet) {
                        if (lineWidth > 0) {
                            if (stroke == -1) {
                                stroke = paint.getStrokeWidth();
                            }
                            paint.setStrokeWidth(lineWidth);
                        }
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(color);
                        strokeSet = true;
                        validBrush = false;
                    }
                    path.lineTo(coords[index++], coords[index++]);
                    // count is never reset, so once it passes 512, each further segment is drawn
                    // at once and the path restarts at that segment's end point.
                    if (count++ > 512) {
                        canvas.drawPath(path, paint);
                        path.reset();
                        path.moveTo(coords[index - 2], coords[index - 1]);
                    }
                    break;
                // Type 2 draws a box from six values: x, y, width, height, color and one skipped
                // value. If highlighting is on and the color equals StreamReader.highlightColor,
                // the box gets the highlight background at alpha 0xee and an opaque outline in its
                // own color. Other boxes are filled in their color at alpha 0xee.
                case 2: {
                    int x = coords[index++];
                    int y = coords[index++];
                    int width = coords[index++];
                    int height = coords[index++];
                    int clr = coords[index++];
                    // the sixth value is not used here
                    index++;
                    if (clr == StreamReader.highlightColor && StreamReader.highlightEnabled) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(StreamReader.highlightBackground | 0xee000000);
                        canvas.drawRect(x, y, x + width, y + height, paint);
                        paint.setColor(clr | 0xff000000);
                        if (lineWidth > 0) {
                            if (stroke == -1) {
                                stroke = paint.getStrokeWidth();
                            }
                            paint.setStrokeWidth(lineWidth);
                        }
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(x, y, x + width, y + height, paint);
                        paint.setColor(color);
                        break;
                    }
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(clr | 0xee000000);
                    canvas.drawRect(x, y, x + width, y + height, paint);
                    paint.setColor(color);
                    paint.setStyle(Paint.Style.STROKE);
                    break;
                }
                // Type 3 uses seven values: x, y, width, height, fill, light and shadow. It draws
                // with the main paint as a filled box. Boxes wider than 2 get light left and top
                // edges and shadow bottom and right edges, one unit inside the far sides.
                case 3: {
                    int x = coords[index++];
                    int y = coords[index++];
                    int width = coords[index++];
                    int height = coords[index++];
                    int fillColor = coords[index++];
                    int lightColor = coords[index++];
                    int shadowColor = coords[index++];
                    this.paint.setColor(fillColor | 0xff000000);
                    this.paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(x, y, x + width, y + height, this.paint);
                    this.paint.setStyle(Paint.Style.STROKE);
                    if (width > 2) {
                        this.paint.setColor(lightColor | 0xff000000);
                        canvas.drawLine(x, y, x, y + height - 1, this.paint);
                        canvas.drawLine(x + 1, y, x + width - 1, y, this.paint);
                        this.paint.setColor(shadowColor | 0xff000000);
                        canvas.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1, this.paint);
                        canvas.drawLine(x + width - 1, y, x + width - 1, y + height - 1, this.paint);
                    }
                    this.paint.setColor(color);
                    break;
                }
                // Type 4 fills the area under a polyline. Its values are a point count, a fill
                // color, a baseline y, then count pairs of x and y. Counts are capped at 30, and a
                // negative count ends the command.
                case 4: {
                    int pointCount = coords[index++];
                    if (pointCount < 0) {
                        break;
                    }
                    pointCount = pointCount > 30 ? 30 : pointCount;
                    int fillColor = coords[index++];
                    // This reset also clears any line-run segments still pending in the shared
                    // path.
                    path.reset();
                    int startY = coords[index++];
                    // the first point is read again by the loop below
                    int lastX = coords[index];
                    // Example: count 2, baseline 100 and points (10, 50) and (20, 40) trace (10,
                    // 100), (10, 50), (20, 40), (20, 100), and FILL closes the shape back to the
                    // start.
                    path.moveTo(lastX, startY);
                    int lastY = coords[index + 1];
                    for (int k = 0; k < pointCount; ++k) {
                        lastX = coords[index++];
                        lastY = coords[index++];
                        path.lineTo(lastX, lastY);
                    }
                    path.lineTo(lastX, startY);
                    this.paint.setStyle(Paint.Style.FILL);
                    this.paint.setColor(0x77000000 | fillColor);
                    canvas.drawPath(path, this.paint);
                    this.paint.setStyle(Paint.Style.STROKE);
                    this.paint.setColor(color);
                    path.reset();
                    break;
                }
                // Type 5 draws a filled band with dashed guide lines. Its values are a count, a
                // fill color, a mark color, a mark y and a base y, then count x and y pairs. The
                // area under the points is filled down to base y at alpha 0x66.
                case 5: {
                    int pointCount = coords[index++];
                    if (pointCount < 0) {
                        break;
                    }
                    pointCount = pointCount > 30 ? 30 : pointCount;
                    int fillColor = coords[index++];
                    int markColor = coords[index++];
                    int markY = coords[index++];
                    int baseY = coords[index++];
                    // the first point is read again by the loop below
                    int startX = coords[index];
                    path.reset();
                    path.moveTo(startX, baseY);
                    // topY is the first point's y; dashed lines are drawn at baseY and topY from
                    // the first point's x to the last.
                    int topY = coords[index + 1];
                    int lastX = startX;
                    for (int k = 0; k < pointCount; ++k) {
                        lastX = coords[index++];
                        path.lineTo(lastX, coords[index++]);
                    }
                    path.lineTo(lastX, baseY);
                    this.paint.setStyle(Paint.Style.FILL);
                    this.paint.setColor(0x66000000 | fillColor);
                    canvas.drawPath(path, this.paint);
                    this.paint.setStyle(Paint.Style.STROKE);
                    this.paint.setColor(color);
                    path.reset();
                    // Sets up strokePaint for dashes once and clears strokeSet, so the next type 1
                    // sets the line color and style again.
                    if (!validBrush) {
                        validBrush = true;
                        if (lineWidth > 0) {
                            if (stroke == -1) {
                                stroke = paint.getStrokeWidth();
                            }
                            paint.setStrokeWidth(lineWidth);
                        }
                        paint.setStyle(Paint.Style.STROKE);
                        strokeSet = false;
                    }
                    if (dashEffect == null) {
                        dashEffect = new DashPathEffect(new float[]{12, 6}, 0);
                    }
                    // eff keeps the paint's original path effect, captured once, and it is put
                    // back after the dashes so later line runs do not inherit them.
                    if (eff == null) {
                        eff = paint.getPathEffect();
                    }
                    paint.setPathEffect(dashEffect);
                    // The dashes use fillColor as changed by ColorTone.adjustBrightness with 34,
                    // at alpha 0xaa.
                    int temp = ColorTone.adjustBrightness(fillColor, 34);
                    paint.setColor(0xaa000000 | (temp & 0x00ffffff));
                    path.moveTo(startX, baseY);
                    path.lineTo(lastX, baseY);
                    path.moveTo(startX, topY);
                    path.lineTo(lastX, topY);
                    canvas.drawPath(path, paint);
                    path.reset();
                    // A mark color of -1 means no mark line; any other value draws an opaque
                    // dashed line at markY.
                    if (markColor != -1) {
                        paint.setColor(0xff000000 | (0x00ffffff & markColor));
                        path.moveTo(startX, markY);
                        path.lineTo(lastX, markY);
                        canvas.drawPath(path, paint);
                        path.reset();
                    }
                    paint.setPathEffect(eff);
                    break;
                }
                // Type 6 draws a fan of filled shapes from a fixed left edge. Its values are a
                // count, a fill color, start x, start y and end y, then count - 1 triples of x,
                // top y and bottom y. Each triple adds the outline (x, top), (x, bottom), (startX,
                // endY), (startX, startY), filled at alpha 0x77. A count of 1 fills nothing.
                case 6: {
                    int pointCount = coords[index++];
                    if (pointCount < 0) {
                        break;
                    }
                    pointCount = pointCount > 30 ? 30 : pointCount;
                    int fillColor = coords[index++];
                    int startX = coords[index++];
                    int startY = coords[index++];
                    int endY = coords[index++];
                    path.reset();
                    path.moveTo(startX, startY);
                    for (int k = 1; k < pointCount; ++k) {
                        int x2 = coords[index++];
                        int y1 = coords[index++];
                        int finalY = coords[index++];
                        path.lineTo(x2, y1);
                        path.lineTo(x2, finalY);
                        path.lineTo(startX, endY);
                        path.lineTo(startX, startY);
                    }
                    this.paint.setStyle(Paint.Style.FILL);
                    this.paint.setColor(0x77000000 | fillColor);
                    canvas.drawPath(path, this.paint);
                    this.paint.setStyle(Paint.Style.STROKE);
                    this.paint.setColor(color);
                    path.reset();
                    break;
                }
            }
            ++brushSize;
        }
        // Draws the line run still pending in the path, then restores the captured stroke width.
        if (strokeSet) {
            canvas.drawPath(path, paint);
            path.reset();
        }
        if (stroke != -1) {
            paint.setStrokeWidth(stroke);
        }
        this.path.reset();
    }

    /**
     * Binds the renderer to a canvas, its Rect clip bounds and a view, and resets paint and
     * origin. The clip's left and top go into clipWidth and clipHeight, and its size goes into
     * areaWidth and areaHeight.
     */
    public void attach(Object target, Object clip, View owner) {
        view = owner;
        canvas = (Canvas) target;
        paint.reset();
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.STROKE);
        originX = 0;
        originY = 0;
        Rect clipBounds = (Rect) clip;
        clipWidth = clipBounds.left;
        clipHeight = clipBounds.top;
        areaWidth = clipBounds.right - clipWidth;
        areaHeight = clipBounds.bottom - clipHeight;
        strokePaint = new Paint();
        // Runs when Font.cacheLimit is set and the font table has a first entry. cacheLimit is
        // cleared before Font.computeMetrics, so later attaches skip this block. With value 2, the
        // root screen component's fourth bounds value is raised by one and set back, then
        // invalidated; other values call relayoutBounds.
        if (Font.cacheLimit != 0 && Font.fontTable[0][0] != null) {
            boolean resize = Font.cacheLimit == 2;
            Font.cacheLimit = 0;
            Font.computeMetrics(this);
            Component widget = (Component) Config.rootScreen;
            if (widget != null) {
                if (resize) {
                    int top = widget.bounds[3];
                    widget.setBounds(widget.bounds[0], widget.bounds[1], widget.bounds[2], top + 1);
                    widget.setBounds(widget.bounds[0], widget.bounds[1], widget.bounds[2], top);
                    widget.invalidate();
                } else {
                    widget.relayoutBounds();
                }
            }
        }
    }

    /**
     * Second and third steps of the sequence started by drawTransformed. With restore false it
     * translates by entries 2 and 5, then scales by entries 0 and 4; a null array changes nothing.
     * With restore true it restores the canvas, undoing the save made in drawTransformed.
     */
    @Override
    public void drawObject(Object matrixState, boolean restore) {
        if (!restore) {
            if (matrixState != null) {
                float[] values = (float[]) matrixState;
                canvas.translate(values[2], values[5]);
                canvas.scale(values[0], values[4]);
            }
        } else {
            canvas.restore();
        }
    }

    /**
     * Fills the polygon through the first pointCount points. xs[0] and ys[0] are read even when
     * pointCount is 0, so both arrays need at least one entry.
     */
    @Override
    public void fillPolyline(int[] xs, int[] ys, int pointCount) {
        path.reset();
        path.moveTo(xs[0], ys[0]);
        for (int i = 1; i < pointCount; ++i) {
            path.lineTo(xs[i], ys[i]);
        }
        path.lineTo(xs[0], ys[0]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Re-applies the clip stored in the top record without popping it, which discards any
     * narrowing done since; at depth zero the clip is left as it is.
     */
    @Override
    public void flushGraphics() {
        if (baseX > 0) {
            clipWidth = pixelBuffer[0];
            clipHeight = pixelBuffer[1];
            areaWidth = pixelBuffer[2];
            areaHeight = pixelBuffer[3];
            canvas.clipRect(clipWidth, clipHeight, clipWidth + areaWidth, clipHeight + areaHeight, Region.Op.REPLACE);
        }
    }

    /**
     * Unlike setColor, this keeps the alpha byte, so 0x00ff0000 paints fully transparent.
     */
    @Override
    public void setStroke(int clr) {
        color = clr;
        paint.setColor(clr);
    }

    /**
     * Fills the rectangle at (x, y) of size w by h, but only when clipOverlaps accepts it; no line
     * is drawn.
     */
    @Override
    public void drawLine(int x, int y, int w, int h) {
        if (clipOverlaps(x, y, w, h)) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, y, x + w, y + h, paint);
            paint.setStyle(Paint.Style.STROKE);
        }
    }

    /**
     * Fills a pie wedge of the oval with the center included, using the same angle conversion as
     * drawShape.
     */
    @Override
    public void drawPolygon(int x, int y, int width, int height, int startAngle, int arcAngle) {
        paint.setStyle(Paint.Style.FILL);
        rect.set(x, y, x + width, y + height);
        canvas.drawArc(rect, 360 - startAngle, -arcAngle, true, paint);
        paint.setStyle(Paint.Style.STROKE);

    }

    /**
     * Uses the paint's current style, which is STROKE between calls, so this draws an outline.
     */
    @Override
    public void drawRect(int x, int y, int width, int height) {
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    /**
     * Outlines a rounded rectangle with corner radii arcWidth and arcHeight; it is skipped only
     * when both width and height are 0 or less.
     */
    @Override
    public void drawQuad(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (width > 0 || height > 0) {
            rect.set(x, y, x + width, y + height);
            canvas.drawRoundRect(rect, arcWidth, arcHeight, paint);
        }
    }

    /**
     * Draws a line from (x, y) to (chord, angle). It adds one unit at the endpoint with the larger
     * x, unless the two x values are equal, and, for lines that are not horizontal, at the
     * endpoint with the larger y. For example, (5, 5) to (9, 5) draws 5..10, and equal points draw
     * a zero-length line.
     */
    @Override
    public void fillOval(int x, int y, int chord, int angle) {
        if (angle == y) {
            if (chord >= x) {
                canvas.drawLine(x, y, chord + ((chord != x) ? 1 : 0), angle, paint);
            } else {
                canvas.drawLine(x + 1, y, chord, angle, paint);
            }
        } else if (angle > y) {
            if (chord >= x) {
                canvas.drawLine(x, y, chord + ((chord != x) ? 1 : 0), angle + 1, paint);
            } else {
                canvas.drawLine(x + 1, y, chord, angle + 1, paint);
            }
        } else {
            if (x >= chord) {
                canvas.drawLine(chord, angle, x + (x != chord ? 1 : 0), y + 1, paint);
            } else {
                canvas.drawLine(chord + 1, angle, x, y + 1, paint);
            }
        }
    }

    /**
     * Fills a rounded rectangle, the fill counterpart of drawQuad, with no size check.
     */
    @Override
    public void fillArc(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        paint.setStyle(Paint.Style.FILL);
        rect.set(x, y, x + width, y + height);
        canvas.drawRoundRect(rect, arcWidth, arcHeight, paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Fills the oval inside the rectangle rather than outlining it; it is skipped only when both
     * sizes are 0 or less.
     */
    @Override
    public void drawOval(int x, int y, int width, int height) {
        if (width > 0 || height > 0) {
            paint.setStyle(Paint.Style.FILL);
            rect.set(x, y, x + width, y + height);
            canvas.drawOval(rect, paint);
            paint.setStyle(Paint.Style.STROKE);
        }
    }

    /**
     * Fills a box in fillColor, used with its own alpha byte, rounded by radius when radius is
     * positive, then restores color and STROKE.
     */
    @Override
    public void drawArc(int fillColor, int x, int y, int width, int height, int radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        if (radius > 0) {
            rect.set(x, y, x + width, y + height);
            canvas.drawRoundRect(rect, radius, radius, paint);
        } else {
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
    }

    /**
     * Draws a dashed line from (x1, y1) to (x2, y2) with the main paint, then puts back the
     * paint's earlier path effect so later strokes keep it.
     */
    @Override
    public void drawImageRect(int x1, int y1, int x2, int y2) {
        if (dashEffect == null) {
            dashEffect = new DashPathEffect(new float[]{12, 6}, 0);
        }
        Paint paint = this.paint;
        PathEffect orig = paint.getPathEffect();
        paint.setPathEffect(dashEffect);
        Path path = this.path;
        path.reset();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        path.reset();
        paint.setPathEffect(orig);
    }

}
