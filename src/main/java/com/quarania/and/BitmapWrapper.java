/*
 * Adapts an Android Bitmap to Display, reporting its size, or -1 for each dimension when no bitmap
 * is held.
 */
package com.quarania.and;

import android.graphics.Bitmap;

public class BitmapWrapper extends Display
   {
    public Bitmap bitmap;
    public BitmapWrapper(Bitmap i)
       {bitmap = i;
       }
    @Override
    public int getWidth()
       {return bitmap == null?-1:bitmap.getWidth();
       }
    @Override
    public int getHeight()
       {return bitmap == null?-1:bitmap.getHeight();
       }
   }
