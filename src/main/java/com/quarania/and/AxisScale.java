/*
 * Maps data values to pixels and back, linearly or on a signed log scale, and builds evenly spaced
 * tick values for the value range. setRange, setPixelRange, setTickCount and setLogScale clear
 * ticksValid when their input changes. computeTicks rebuilds and caches the tick array only while
 * that flag is false. toPixel and valueAt share min, range, pixelOffset and pixelSpan, so both
 * ranges must be set before converting.
 */
package com.quarania.and;

public class AxisScale
{
static final double[] NICE_STEPS = { 0.5, 1, 2, 2.5, 5, 10 };
public static final int[] PERIODS = {4, 5, 10, 15, 30, 60, 62, 64};
public static final int[] SPECIAL_PERIODS = {1, 7, 8};
public static final int[] ALL_PERIODS = {4, 5, 10, 15, 30, 60, 62, 64, 1, 7, 8};
public int pixelStart;
public int pixelLength;
public int labelSpacing;
public int labelCount;

private static final double INV_LOG10 = 1/MathUtil.log(10.0);

public boolean dirty;
public double min,
              max,unit, range, zoom, scaleOffset;
public int gridCount;
protected double[] ticks;
public boolean visible; 


protected boolean autoScale;
public AxisScale parent;

protected int pixelSpan , pixelOffset, pixelEnd, maxTicks = 32;


protected boolean ticksValid;
protected int tickCount;

protected boolean decimalSteps = true;
protected double tolerance = 0.00001, epsilon = 0.0001;

public int minorCount, majorCount, firstIndex, lastIndex;
public int periodCode = -1;
public double zoomRatio = 1.0;

public boolean logScale;

public static double nanSafeMin(double a, double b)
   {return (b!= b)?a:(a!=a)?b:MathUtil.min(a, b);
   }

public static double nanSafeMax(double a, double b)
   {return (b!= b)?a:(a!=a)?b:MathUtil.max(a, b);
   }
    
public double computeStep(double range, double defaultStep)
   {double e = MathUtil.log(range/(100*defaultStep));
	
    return MathUtil.pow(10, MathUtil.ceil(e*INV_LOG10));
   }

public double offsetBy(double from, int shift)
   {return from + shift;
   }

public int toPixel(double from)
   {int v;
    // NaN maps to pixel -1. Otherwise the offset from min, in log units when logScale is set, is
    // scaled by pixelSpan/range and truncated: min 0, range 100, pixelOffset 10, pixelSpan 200 and
    // value 25 give 60. A zero range puts every value at pixelOffset.
    if (from != from)
       return -1;
    if (logScale)
       {if ((from < 0.0 ? -from : from) < 0.00001)
              toLogScale(min);
        from = toLogScale(from)-toLogScale(min);
       }
    else 
       from = from - min;
    v = range == 0.0?pixelOffset:pixelOffset+ (int)(pixelSpan * from/range);
   return v; 
   }
public int findNearestTick(double[] ticks, int count, double d)
   {return -1;
   }
public String formatLabel( double val, boolean toUpper, double inHours) 
   {return null;
   }

String formatLabelDigits(double val, boolean toUpper, double inHours, int digits)
   {return Double.toString(val);
   }

public void setRange(double start, double end, double unit)
   {final double eps = 0.0001;
    // An empty or reversed range is widened to one unit above start.
    if (start >= end)
       end = start+1;
    if (this.min != start || this.max != end || this.unit != unit)
       {if (this.unit != unit)
           {if (logScale)
               {double u = MathUtil.abs(unit)/10;
                if (u < eps)
                    u = eps;
                tolerance = u;
               }
            this.unit = unit;
           }
        this.min = start;
        this.max = end;
        if (logScale)
            range = toLogScale(max) - toLogScale(min);
        else range = end - start;
        ticksValid = false;
       }
    
   }
public void configure(double start, double end, int height, boolean inverse, boolean inside)
   {
   }

public void setLabelWidth(int w)
   {}
public void setPixelRange(int start, int end)
   {if (pixelOffset != start || end != pixelEnd)
       {pixelOffset = start;
        pixelEnd = end;
        pixelSpan = end - start;
        ticksValid = false;
       }
   }
public void setMargins(int top, int bottom, int left, boolean hasTracks)
   {}
public void setTickCount(int maxTicks, boolean force)
   {boolean diff = (maxTicks <= 0) 
                   || this.maxTicks == maxTicks;
    diff = force || (!diff);
    if (maxTicks > 0)
        this.maxTicks = maxTicks;
    if (diff)
       ticksValid = false;
   }
public void setData(DataSet data)
   {
   }
public void setLogScale(boolean set)
   {if (set != logScale)
        {if (set)
            {final double eps = 0.0001;
             double u = MathUtil.abs(unit) / 10;
             if (u < eps)
                  u = eps;
             tolerance = u;
             range = toLogScale(max) - toLogScale(min);
            }
         else
         range = max - min;
         logScale = set;
         ticksValid = false;
        }
   }
public boolean fitsRange(double newStart, double newEnd, int newShift, boolean logScale)
   {return false;
   }
public double[] computeTicks()
   {if (!ticksValid)
   {double d = logScale?max - min:span(min, max);
    double span = MathUtil.max(MathUtil.abs(pixelSpan), (long)maxTicks);
    double[] steps = defaultSteps();
    // Starts from the power of ten given by computeStep and walks the nice steps, multiplying the
    // base by 10 (or 2) after each pass, until span*u/(d+u) reaches maxTicks. With d 100, pixel
    // span 400 and 32 ticks the base is 0.1, and the loop stops at u 10, where 4000/110 is 36.4.
    double f = computeStep(d,  span/maxTicks), u = f;
    int stepIndex = 0;
    // grow the step through the nice steps until the ticks fit
    while (maxTicks > span*u/(d + u))
      {if (stepIndex >= steps.length)
           {stepIndex -= steps.length;
            f *= (decimalSteps)?10:2;
           }
       u = steps[stepIndex++]*f;
      }
    return setTicks(ticksAt(MathUtil.max(u, epsilon)));
   } // != valid
    return ticks;
   }
public double[] setTicks(double[] t)
   {ticks = t;
    // A null array leaves the ticks invalid. tickCount is one past the last nonzero entry at index
    // 1 or above, so {0,10,20,0,0} gives 3; if all those entries are zero it stays the full
    // length.
    ticksValid = t != null;
    if (t != null)
       {int i = t.length;
        for (int j = t.length - 1; j > 0; j--)
           if (t[j] != 0)
              {i = j+1;
                break;
              }
        tickCount = i;
       }
    return t;
   }
   
public double span(double v1, double v2)
   {return logScale? toLogScale(v2) - toLogScale(v1):v2 - v1;
   }
public double valueAt(int m)
   {double v = (m - pixelOffset)*range/pixelSpan;
    if (logScale)
       {if (min < 0)
             return Double.NaN;
        v = v / INV_LOG10;
        v = MathUtil.exp(v);
        v = 10*v*tolerance;
       }
    else v += min;
    return v;
   }

public int countTicks(double dateFrom, double dateTo, double inHours)
   {return 0;
   }
public int countLabels(int maxDigits, int type)
   {return 0;
   }

public void setAutoScale(boolean autoscale)
   { if (autoscale && !this.autoScale)
       autoscale = true;
      if (parent != null)
          parent.autoScale = autoscale;
      autoScale = autoscale; 
   }
public double[] defaultSteps()
   {return NICE_STEPS;
   }

public double[] ticksAt(final double step)
   {int first = (int)MathUtil.floor(min/step);
    int count = MathUtil.max((int)MathUtil.ceil(max/step) - first + 1, 1);
    double[] dest = new double[count];
    for (int n = 0; n < count; n++)
        {dest[n] = (n + first) * step;
        }
    return dest;
   }

public double getMax()
        {return max;
        } // getMax
public double passThrough(double d)
   {return d;
   }

public double getMin()
        {return min;
        } // getMin
public double toLogScale(double v)
   {double r;
    // Magnitudes are divided by tolerance before the logarithm. Positive results are raised to at
    // least 1 and negative ones capped at 1 before scaling, and zero maps to 0. With tolerance
    // 0.1, the value 100 gives log10(1000) = 3.
    if (v < 0.0)
         {r = -MathUtil.log(-v/tolerance);
         if (r > 1)
             r = 1;
         }
     else if(v > 0.0)
      {r = MathUtil.log(v/tolerance);
       if (r < 1)
            r = 1;
       }
     else return 0;
    return r * INV_LOG10;
    }
public boolean isInverted()
{	return false;
}
public boolean needsLabelRotation()
{return periodCode >= 50 || zoomRatio < 1.0;
}
public double[] getValues()
{return null;
}

public int periodIndex()
{int code = 0;
    switch (periodCode)
       {case 1: code = 7; break;
        case 5: code = 1; break;
        case 7: code = 8; break;
        case 8: code = 9; break;
        case 10: code = 2; break;
        case 30: code = 3; break;
        case 60: code = 4; break;
        case 62: code = 5; break;
        case 64: code = 6; break;
        default: break;
       }
    return code;
}
public boolean isAutoScale()
{	return parent != null?parent.autoScale:autoScale;
}
} // AxisScale
