/*
 * Caches the formatted texts and pixel widths of one quote row: name, price, amount, a
 * time-formatted volume field and the percent change. update reformats a field only when its key
 * value differs. When a similar label already holds the same value, its text is copied instead of
 * formatted again. update also sets layoutMode to 200, so the next layout call measures every
 * field at the given font index.
 */
package com.quarania.and;

public class PriceLabel
{

public GlyphRun dataSource;
public String text;
public int textWidth, priceWidth, amountWidth, changeWidth, volumeWidth, cachedWidth;
public int precision;
int layoutMode;
public char[] volumeText, priceText,changeText, amountText;

public int count;
public double sortKey; 
public double priceKey, amountKey;
public long volumeKey, volumeEnd;
public double changePct = -1, previousValue=-1;
public long timeKey= -1;

void updateChange(Instrument quote, double newPrice, Config config, PriceLabel other, boolean cache, TextBuilder t)
        {double r = quote.referencePrice();
         if (r > 0 && newPrice > 0)
            {double p = (newPrice-r)/r;
             // Text is rebuilt only when the change differs or no text exists yet. If another
             // label holds the same change, its text is copied and measured instead.
             if (p != changePct || changeText == null)
               {if (other != null
                    && other != this
                    && other.changeText != null
                    && other.changePct == p)
                    {changeText = Config.copyChars(other.changeText, changeText);
                     changeWidth = Font.charsWidthAt(4, 0, changeText);
                    }
                 else 
                    {Config.formatNumber(p*100, 2, 2, Config.decimalSeparator, Config.groupSeparator, true, Instrument.isValid(quote.position()),true, t, false);
                     changeText = Config.toChars(changeText, t);
                     if (cache)
                         changeWidth = Font.charsWidthAt(4, 0, changeText);
                    }
                 changePct = p;                 
                } // change differs
            } // reference and price known
        else 
           {if (changeText != null)
                changeText[0] = '\uffff';
            changePct = -1;
           }
        } // updateChange
public void update( Instrument data, String text, Config config, long tick, long volume, double price, double amount, double changePct, int optLabel,
                   PriceLabel similar,
                   TextBuilder tb, int buyVolume
                   )
   {dataSource= data;
    layoutMode = 200;
    precision = data.getOptions();
    int dec;
    if (this.text != null && this.text.equals(text))
        this.text = text;
    else 
    {textWidth = Font.stringWidthAt(4, 0, text);
     this.text = text;
     // sortKey comes from the first character only, divided by 1000.
     sortKey = (this.text == null || text.length() < 1)?0:text.charAt(0)/1000.0;
    } // change
   timeKey = tick;
      // An optLabel of 100 selects Config.defaultDecimals.
      dec = optLabel==100?Config.defaultDecimals:optLabel;
   if (volumeKey != volume)
      {
      if (similar != null 
          && similar != this 
          && similar.volumeKey == volume)
         {
         volumeText = Config.copyChars(similar.volumeText, volumeText);
         }// same
      else
         {tb.setLength(0);
          // Only volume modulo 1000000 is formatted, and through formatTime.
          Config.formatTime(volume%1000000, true, true, tb, false);
          volumeText = Config.toChars(volumeText, tb);
         }
      } // if volume changed
    volumeKey = volume;
    volumeEnd = buyVolume+volume;
    
    if (priceKey != price)
       {
	    if (similar != null  
            && similar != this 
            && similar.priceKey == price)
           {priceText = Config.copyChars(similar.priceText, priceText);
            priceWidth = Font.charsWidthAt(4, 0, priceText);
           }
        else 
           {Config.formatNumber(price, dec, 4, Config.decimalSeparator, Config.groupSeparator, false, false, false, tb, false);
            priceText = Config.toChars(priceText, tb);
            priceWidth = Font.charsWidthAt(4, 0, priceText);
           } 
        } // if price changed
    priceKey = price;
    
    if (amountKey != amount)
      {
      if (similar != null 
          && similar != this 
          && similar.amountKey == amount)
         {amountText = Config.copyChars(similar.amountText, amountText);
          amountWidth = similar.amountWidth;
         }// same
      else
         {Config.formatNumber(amount, 0, 0, Config.decimalSeparator, Config.groupSeparator, false, false, true, tb, false);
          amountText = Config.toChars(amountText, tb);
          amountWidth = Font.charsWidthAt(4, 0, amountText);
         }
      } // if amount changed
   amountKey = amount;
   updateChange(data, price, config, similar, true, tb);
   // count takes the changePct argument truncated, not the field.
   count = (int)changePct;
   }
public void layout(boolean newFont, int idx)
   {int w;
    final int pad = Font.glyphHeight*2;
    // Mode 200 only measures the stored texts. Other modes add pad to the price and change widths
    // and size the row from them.
    if (layoutMode == 200)
       {textWidth = Font.stringWidthAt(idx, 0, text);
         priceWidth = Font.charsWidthAt(idx, 0, priceText);
         amountWidth = Font.charsWidthAt(idx, 0, amountText);
         changeWidth= Font.charsWidthAt(idx, 0, changeText);
        }
	else 
        {priceWidth = Font.stringWidthAt(idx, 0, text);
         priceWidth = Font.charsWidthAt(idx, 0, priceText)+pad;
         changeWidth = Font.charsWidthAt(idx, 0, changeText)+pad;
         volumeWidth = Font.charsWidthAt(idx, 0, volumeText);
         if (layoutMode == 0)  // max (price with padding, amount+change)
            {w = priceWidth+3*pad;
             w = Math.max(w, amountWidth+(changePct == 0?0:changeWidth));
            }
         else
            {
             w = priceWidth+(layoutMode==2?volumeWidth+pad:0);
             w = Math.max(w,  pad+amountWidth+changeWidth);
            }
         textWidth = w;
        }
    // cachedWidth keeps its first value until a new font is signalled.
    if (newFont || cachedWidth == 0)
       cachedWidth = textWidth;
   }

   } // class PriceLabel
