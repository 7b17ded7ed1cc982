/*
 * Keeps a static registry of orders keyed by table id and name, each linked to a source Order
 * whose fields hold trigger and band settings. The first create call builds sharedInstance and
 * registers it with the engine as the record listener. Its onDataAt feeds each confirmed order the
 * matching Instrument. apply recomputes a low and high price around the chosen market price and
 * writes them into the source. It then sends a semicolon-separated request while the order is
 * confirmed.
 */
package com.quarania.and;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TradeOrder extends Order implements StreamFilter, EventSink
{
/**
 * Built by the first create call; apply also uses it as its lock.
 */
public static TradeOrder sharedInstance = null;
public static boolean enabled = true;
public static Config owner = null;
/**
 * Registry of every created order; create locks it while searching and adding.
 */
public static ObjectArrayList orders = new ObjectArrayList();
 
boolean confirmed;
public EventSink listener;
public Order source;



public TradeOrder()
   {reset();
   }
public TradeOrder(int tableId, String id, Order record)
   {reset();
    this.typeIndex = tableId;
    name = id;
    source = record;
   }

private synchronized EventSink merge(EventSink main, EventSink extra, boolean add)
   {return add?CompositeSink.merge(main, extra)
              :CompositeSink.remove(main, extra);
   }

public static TradeOrder create(Order data, Config owner)
   {int tableId;
    TradeOrder t = null;
    String id;
    if (data == null)
        return null;
    // The table id comes from field 3 and the name from field 4; a negative id or a missing name
    // gives null.
    tableId = (int)data.getNumberOrZero(3);
    id = data.getText(4);
    if (tableId < 0 || id == null)
        t = null;
    else synchronized (orders)
        {TradeOrder tv;
         // An existing match is reused with its source replaced and its confirmation cleared, so
         // it must be confirmed again before apply acts.
         for (int i = orders.size()-1; i >= 0; i--)
             {
              tv = (TradeOrder)orders.get(i);
              if (tv == null)
                  continue;
              if( (tableId == tv.typeIndex)
                  && id.equals(tv.name))
                  {t = tv;
                   t.confirmed = false;
                   tv.source = data;
                   break;
                  }
             }
         if (t == null)
            {t = new TradeOrder(tableId, id, data);
             orders.add(t);
             if (sharedInstance == null)
                {sharedInstance = new TradeOrder();
                 TradeOrder.owner = owner;
                 Config.engine.setRecordListener(sharedInstance, true);
                }
            }
        }
   // The order's listener, if any, is told of the data even when the order was only found, not
   // created.
   if (t != null && t.listener != null)
      t.listener.onDataAt(data,0);
   return t;
  }
public static TradeOrder find( int tableId, String id)
   {TradeOrder t;
    if (tableId < 0 || id == null)
        return null;
    for (int i = orders.size()-1; i >= 0; i--)
        {t = (TradeOrder)orders.get(i);
         if (t != null
             && tableId == t.typeIndex
             && id.equals(t.name))
             return t;
        } 
    return null;
   }

@Override
public InputStream wrapInput(InputStream in, Resource source, String encoding)
   {return Config.protocol.getEntry(0).wrapInput(in, source, encoding);
   }
@Override
public OutputStream wrapOutput(OutputStream out, Resource source)
   {return Config.protocol.getEntry(0).wrapOutput(out, source);
   }
@Override
public void process(Request r, Connector owner)
       throws IOException
   {TokenInputStream reader = new TokenInputStream(r.stream, r.entry.readBuffer, Config.encoding, null);
    reader.mode = 3;
    Config.fileFormat = 3;
    boolean isError = false;
    StringBuilder b = new StringBuilder();
    if (10 == r.type)
       isError = true;
     boolean fail = false;
    // Opening zt tags are skipped; the closing one sets the request state to 5 and ends the scan,
    // as does a GOLogon tag. A tag matching the first or second entry of dialogTexts[0] sets fail,
    // which stays set and clears confirmation.
    while (reader.advanceToTag())
       {if ( reader.matchesTag("zt"))
           continue;
        if (reader.matchesClosingTag("zt"))
           {r.setState(5);
            break;
           }
        if (reader.matchesTag("GOLogon"))
            break;
        for (int i = 0; i < ListTables.dialogTexts[0].length; i++)
           if (reader.matchesTag(ListTables.dialogTexts[0][i]) || reader.matchesClosingTag(ListTables.dialogTexts[0][i]))
              {switch (i)
                  {case 0:
                   case 1:
                      fail = true;
                   break;  
                  }
               break;
              }
        if (fail)
           setConfirmed(false);
        if (reader.advanceField())
           b.append(reader.readToken());
       }
   }
@Override
public void onKeyDown(Event e)
   {
   }
@Override
public void onTouch(ActionEvent e)
   {
   }

public void setListener(EventSink l, boolean add)
   {listener = merge(listener, l, add);
   }
@Override
public void drain(InputStream in)
   {}
@Override
public void onDataAt(Object data, long invoker)
   {if (sharedInstance == null || orders == null)
        return;
    TradeOrder to;
    GlyphRun r;
    for (int i = orders.size()-1; i >= 0; i--)
        {to = (TradeOrder)orders.get(i);
         if (to == null)
            continue;
         if (to.confirmed && (r = Config.engine.findExisting(to)) != null && r instanceof Instrument)
            to.apply((Instrument)r);
        }
   } // onDataAt
   
@Override
public void onKeyUp(Event e)
   {
   }
@Override
public void onTick(long tick)
   {
   }
@Override
public void onTimeout(long timeout)
   {
   }
@Override
public void onScroll(int dx)
   {
   }
@Override
public String getName()
   {return AppConstants.messageTexts[39];
   }
@Override
public void reset()
   {minValue = 0;
    ensureCapacity(32);
   }
public void setConfirmed(boolean c)
   {if (confirmed != c)
       {confirmed = c;
        Engine.nextSequence++;
       }
   }
public boolean isConfirmed()
   {return confirmed;
   }
boolean adjustPrices( double last, final double mid, Order nr, final int d)
   {boolean changed = false;
    double tpValue, slValue, h = 0,l = 0;
    // A NaN price changes nothing and returns false.
    if (last == last)
      {boolean tpSet = false;
       slValue= nr.getValue(38);
       tpValue = nr.getValue(39);
       // Field 39 is an offset added to the price. Field 38, when positive, gives a band in
       // points; otherwise field 37 gives one in percent.
       if (tpValue == tpValue)
           last += tpValue;
       if (slValue > 0) // in points
          {h = last+slValue;
           l = last - slValue;
           tpSet = true;
          }
       else 
          {slValue = nr.getValue(37);
           if (slValue > 0) // in percent
              {h = last +last*slValue/100.0;
               l = last -last*slValue/100.0;
               tpSet = true;
              }
          }
       // For 1 to 9 decimals, prices are scaled by 100000 and rounded to Config.tickSize, the high
       // up and the low down. The tick is asked for again once, since it may differ at the rounded
       // value. With a tick of 10, a high of 1.234567 becomes 123457 and then 1.2346.
       if (d > 0 && d < 10)
          {long v = Math.round(h*100000);
           int r = Config.tickSize(v, d);
           if ((v % r) != 0)
                {v = v + (r - v%r);
                 r = Config.tickSize(v, d);
                 if ((v % r) != 0)
                       v = v + (r - v%r);
                 h = v/100000.0;
                } // round up
            v = Math.round(l*100000);
            r = Config.tickSize(v, d);
            if (v % r != 0)
                {v = v - v%r;
                 r = Config.tickSize(v, d);
                 if ((v % r) != 0)
                       v = v - v%r;
                 l = v/100000.0;
                } // round down
          } // Decimal
       else
          {if (h > 100)
              h = (long)(h*4+0.5)/4.0;
           else if (h >= 1)
              h = (long)(h*100+0.5)/100.0;
           else if (h > 0)
              h = (long)(h*1000+0.5)/1000.0;
           if (l > 100)
              l = (long)(4*l+0.5)/4.0;
           else if (l >= 1)
              l = (long)(100*l+0.5)/100.0;
           else if (l > 0)
              l = (long)(1000*l+0.5)/1000.0;
          }
       if (last == 0)
          {h = 0; 
           l = 0;
          }
       // With no band, or a low not below the high, nothing is written. Otherwise the low goes to
       // field 6 and the high to field 32 of source.
       if (!tpSet || (l >= h))
           return false;

       source.setNumber(6, l);
       source.setNumber(32, h);
       changed = true;
      }
    return changed;
   }

public boolean apply(Instrument from)
   {if (from == null)
       return false;
   
    Order nr = source;
    // Each instrument stamp is acted on at most once. Updates no newer than minValue, an
    // unconfirmed or sourceless order, or a disabled feature return early, and every path returns
    // false.
    if (!enabled || minValue >= from.lastStamp || !confirmed || nr == null) 
       return false;
    synchronized (sharedInstance)
      {minValue = from.lastStamp;
       double stop = nr.getValue(35);
       double newR = nr.getValue(40);
       double bid = from.lastPrice();
       double last;
       int d;
       // Field 40 picks the price: 2 for the last value, 1 for the mid price, anything else for
       // lastPrice, which also replaces a zero price.
       if (newR == 2.0)
          last = from.getLastValue();
       else if (newR == 1.0)
          last = from.getMidPrice();
       else last = bid;
   
       d = (int)(from.stats[9]+0.5);
       if (last == 0)
          last = bid;
       newR = nr.getValue(41);
       if (newR != newR)
          newR = 0;
   
        // Only a move larger than (0.001 + field 41) * price / 1000 triggers. At price 100 with
        // field 41 at 0 that is 0.0001; with field 41 at 1 it is 0.1001.
        if (Math.abs(stop - last) > (0.001+newR) * last/1000.0)
         {
          nr.setNumber(35, last);
          if (adjustPrices(last, bid, nr, d))
             sendOrder(nr);
          if (listener != null)
             listener.onDataAt(nr, 0);
         }
      }
    return false;
   } // apply
public void sendOrder( Order nr)
   {TextBuilder t = new TextBuilder();
    t.append(AppConstants.messageTexts[3]);
    t.append(Config.accountId()).append(';');
    t.append(nr.getText(0)).append(';');
    t.append(nr.getText(2)).append(';');
    int tableId = (int)nr.getValue(3);
    String symbol = Config.engine.resolveAlias(tableId, nr.getText(4));
    int tp = Config.typeOf(tableId);
   
    // symbols of type 2 or 1 with a two-letter dot suffix are sent as type 6 when that type is not enabled
    if ( ((tp == 2 && !Config.optionsAllowed) 
          || (tp == 1 && !Config.stocksAllowed))
          && symbol != null 
          && symbol.lastIndexOf('.') == (symbol.length()-3))
       tp = 6;
   
    // A symbol such as AB.CD, with its dot three characters from the end, passes the suffix test
    // above.
    t.append(Engine.nameForId(tp)).append(';');
    t.append(symbol).append(';');
    t.appendInt((int)nr.getNumberOrZero(5)).append(';'); // qty
    t.append("L").append(';');
    // Field 6 carries the low band price, and field 32 further on carries the high one.
    t.append(nr.getNumberOrZero(6)).append(';');
    t.append("D").append(';');
    t.append("q").append(';');
    t.append(nr.getNumberOrZero(11)).append(';');
    t.append("0;");
    t.append("0").append(';');
    t.append("0").append(';');
    t.appendInt(0).append(';');
    t.appendInt(0).append(';');
    t.appendInt((int)nr.getNumberOrZero(31)).append(';');
    t.append(nr.getNumberOrZero(32)).append(';');
    t.appendInt(100).append(';');
    t.append(AppConstants.messageTexts[4]);
    // The request is sent only while the order is confirmed, as type 10 with this order as its
    // handler.
    if (confirmed)
      Config.engine.createRequest(10, "?A=Confirm", t.toString(), true, this);
   } // sendOrder
} // class TradeOrder
