/*
 * Fills one table row per call from an instrument's adjusted values, with columnType passed as the
 * adjustment selector, and flashes changed cells in the later columns. selectNode stores cells at
 * the row given by interval and returns the instrument, or null when the node is not an
 * Instrument, in which case nothing is stored. getRootNode looks up the engine's node for this
 * series and raises its minValue to that of the engine state for its type.
 */
package com.quarania.and;

public class RatioIndicator extends IndicatorSeries
{
   public RatioIndicator(TextModel tmodel)
   {
      super(tmodel,false,false);
   }

   @Override
   public int adjustTextColor(int row, int column, int kind, int defColor, long time, GlyphRun rec, boolean neg, Skin skin)
   {
      // Kinds up to 5, and kind 8, keep the default color; the others flash, with direction -1 for
      // kind 7 and 1 for the rest.
      return kind <= 5 || kind == 8 ? defColor : getFlashColor(row,column,defColor,time,kind == 7 ? -1 : 1,skin);
   }

   @Override
   public GlyphRun selectNode(OrderList table, GlyphRun node, int interval, int range, long tick,
                            boolean atomic)
   {
      double value;
      Instrument inst = null;
      if (node != null && node instanceof Instrument)
      {
         inst = (Instrument)node;
         for (int col=0; col<count; col++)
         {
            int kind = idOf(col);
            if (kind >= 0)
            {
               int index;
               value = Double.NaN;
               switch (kind)
               {
                  case 0:
                  case 1:
                     // Kinds 0 and 1 read adjusted indices 6 and 7.
                     index = kind + 6;
                     value = inst.getAdjustedValue(index,columnType,false);
                     break;
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                     // Raw values[20..23] are shown only for adjustment 0; other adjustments leave
                     // the cell NaN.
                     if (columnType == 0)
                        value = inst.values[kind + 18];
                     break;
                  case 6:
                  case 7:
                  case 8:
                     // Kinds 6 and 7 read indices 4 and 5, and kind 8 reads index 2.
                     index = kind == 8 ? 2 : kind - 2;
                     value = inst.getAdjustedValue(index,columnType,false);
                     break;
                  case 9:
                     value = inst.getAdjustedValue(5,columnType,false);
                     // Ratio of index 4 to index 5, e.g. 30 / 60 = 0.5; a NaN or zero denominator
                     // is stored as it is.
                     if (value == value && value != 0)
                        value = inst.getAdjustedValue(4,columnType,false) / value;
                     break;
                  case 10:
                  case 11:
                     // relative to the value at a fixed adjustment
                     value = inst.getAdjustedValue(6,kind == 10 ? 4 : 13,false);
                     if (value == value && value != 0)
                     {
                        value = inst.getAdjustedValue(6,columnType,false) / value;
                     }
                     else
                        value = Double.NaN;
                     break;
               }

               storeValueAt(null,value,interval,col,tick,false);
            }
         }

      }
      return inst;
   }

   @Override
   public GlyphRun getRootNode()
   {
      GlyphRun root = Config.engine.findExisting(this);
      if (root != null)
      {
         Order table = Config.engine.getState(root.typeIndex);
         // The root's stamp is never left older than the state's, so refresh checks that compare
         // stamps also see updates made to the state.
         if (table != null && table.minValue > root.minValue)
            root.minValue = table.minValue;
      }

      return root;
   }
}
