/*
 * Keeps an off-screen RGB_565 bitmap with a CanvasRenderer bound to it, rebuilt by drawTo whenever
 * the requested size changes, and copies that bitmap onto another renderer's canvas in drawFrom.
 * getGraphics hands out the bound renderer, first drawing a corner-to-corner line in the given
 * color unless the color is -1.
 */
package com.quarania.and;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;

public class BitmapSurface extends Image {
	CanvasRenderer canvas;
	Bitmap bitmap;

	@Override
	public Graphics getGraphics(int color) {
		if (color != -1 && this.canvas != null) {
			this.canvas.setColor(color);
			this.canvas.drawLine(0, 0, this.width, this.height);
		}
		return this.canvas;
	}

	@Override
	public Image copyImage() {
		return new BitmapSurface();
	}

	@Override
	public void drawTo(Graphics outDst, int newWidth, int newHeight) {
		// The bitmap and renderer are recreated only when missing or resized, so repeated calls at
		// the same size keep the existing pixels.
		if (bitmap == null || this.width != newWidth || newHeight != this.height) {
			Bitmap tempBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
			this.width = newWidth;
			this.height = newHeight;
			Rect bounds = new Rect(0, 0, newWidth, newHeight);
			CanvasRenderer gfx = new CanvasRenderer();
			Canvas xCanvas = new Canvas();
			xCanvas.setBitmap(tempBitmap);
			// REPLACE makes the clip exactly the new bitmap's bounds.
			xCanvas.clipRect(bounds, Region.Op.REPLACE);
			gfx.attach(xCanvas, bounds, null);
			gfx.getDepth();
			this.canvas = gfx;
			this.bitmap = tempBitmap;
		}
	}

	@Override
	public void drawFrom(Graphics gfx, int xPos, int yPos) {
		if (gfx.clipOverlaps(xPos, yPos, this.width, this.height)) {
			// The cast throws ClassCastException if gfx is any other Graphics type.
			CanvasRenderer nativeGfx = (CanvasRenderer) gfx;
			nativeGfx.canvas.drawBitmap(this.bitmap, (float) xPos, (float) yPos, nativeGfx.paint);
		}
	}
}
