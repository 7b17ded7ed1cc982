/*
 * Keeps price alerts parsed from comma-separated strings in the static alerts list, and the
 * instruments they watch in watchList. One listener instance is registered with the engine once
 * any alert exists. onDataAt then evaluates the alerts against each watched instrument, sets its
 * hasSignal and posts one combined message when a signal newly appears. loadAlerts or addAlert
 * must run first, since onDataAt returns at once while instance, watchList or owner is missing,
 * and toString and serializeAlerts write the alerts back out.
 */
package com.quarania.and;

public class PriceAlert
  extends Order
  implements EventSink
{
  public boolean matched;
  /**
   * An inactive alert is never re-evaluated and never reports a match.
   */
  public boolean active4;
  public String tag;
  /**
   * A direction per slot: positive needs the value above the threshold, negative below, and 0
   * leaves the slot unused.
   */
  public int[] modes;
  public double[] thresholds;
  TextBuilder textBuffer;
  /**
   * Counts hasSignal changes and wraps back to 10 once it passes 1000.
   */
  private static int updateCount;
  public static boolean enabled = true;
  static TextBuilder buffer = new TextBuilder();
  /**
   * Threshold slots: 0 last price, 1 change ratio in percent, 2 position, 3 ratios[29] in percent.
   */
  public static int fieldCount = 4;
  public static int maxLength = 80;
  public static ObjectArrayList alerts = new ObjectArrayList();
  public static ObjectArrayList watchList = null;
  public static PriceAlert instance;
  public static Config owner;
  
  public PriceAlert()
  {
    reset();
    this.textBuffer = new TextBuilder();
  }
  
  /**
   * Parses each record's alias, registers the instrument of each parsed alert and replaces alerts
   * with the new list, dropping any alias that fails to parse. addAlert still sees the old list
   * during the loop, so the listener is created here when at least one alert parsed.
   */
  public static void loadAlerts(OrderList rt, Config zapp)
  {
    ObjectArrayList alerts1 = new ObjectArrayList();
    for (int i = 0; (rt != null) && (i < rt.size()); i++)
    {
      GlyphRun pd = rt.getRecordAt(i);
      PriceAlert pa1 = new PriceAlert();
      if (pa1.parse(pd.alias))
      {
        alerts1.add(pa1);
        addAlert(pa1, zapp);
      }
    }
    if ((instance == null) && (alerts1.size() > 0)) {
      instance = new PriceAlert();
      owner = zapp;
      Config.engine.setRecordListener(instance, true);
    }
    alerts = alerts1;
  }
  
  public static void addAlert(PriceAlert pa1, Config zapp)
  {
    if ((pa1 == null) || (pa1.typeIndex < 0) || (pa1.name == null)) {
      return;
    }
    if ((instance == null) && (alerts != null) && (alerts.size() > 0))
    {
      instance = new PriceAlert();
      owner = zapp;
      Config.engine.setRecordListener(instance, true);
    }
    if (watchList == null) {
      watchList = new ObjectArrayList();
    }
    // Each instrument is watched once per type and name; a repeat returns before any new request
    // to the engine.
    for (int i = 0; i < watchList.size(); i++)
    {
      GlyphRun pd1 = (GlyphRun)watchList.get(i);
      if ((pd1 != null) && (pa1.typeIndex == pd1.typeIndex) && (pa1.name.equals(pd1.name))) {
        return;
      }
    }
    watchList.add(new GlyphRun(pa1.typeIndex, pa1.name));
    Config.engine.processFlag(pa1.typeIndex, false);
    Config.engine.requestChangesNow(pa1.typeIndex, pa1.name, pa1.modes[3] != 0 ? Engine.CODE_SC_SR : Engine.CODE_SC_ALT);
  }
  
  /**
   * Writes entries as 'a0','<alert>';'a1','<alert>' and so on, numbering only alerts with a
   * non-null toString. With none, it returns "" while instruments are still watched and null
   * otherwise.
   */
  public static String serializeAlerts()
  {
    TextBuilder out = new TextBuilder();
    int count = 0;
    for (int i = 0; (alerts != null) && (i < alerts.size()); i++)
    {
      String s1 = ((PriceAlert)alerts.get(i)).toString();
      if (s1 != null)
      {
        if (count > 0) {
          out.append(';');
        }
        out.append("'a").appendInt(count).append("','").append(s1).append("'");
        count++;
      }
    }
    return count == 0 ? (watchList != null) && (watchList.size() > 0) ? "" : null : out.toString();
  }
  
  /**
   * Zeroing connectTime lets the next onDataAt pass its time check at once.
   */
  public static void resetAll()
  {
    if (alerts != null) {
      for (int i = 0; i < alerts.size(); i++)
      {
        PriceAlert pa1 = (PriceAlert)alerts.get(i);
        if (pa1 != null) {
          pa1.minValue = -1L;
        }
      }
    }
    if (watchList != null) {
      for (int i = 0; i < watchList.size(); i++)
      {
        GlyphRun pd1 = (GlyphRun)watchList.get(i);
        pd1 = Config.engine.findExisting(pd1);
        if ((pd1 instanceof Instrument)) {
          ((Instrument)pd1).hasSignal = false;
        }
      }
    }
    Engine.connectTime = 0L;
    Engine.nextSequence += 1L;
  }
  
  @Override
  public void onKeyDown(Event event) {}
  
  @Override
  public void onKeyUp(Event event) {}
  
  @Override
  public void onTouch(ActionEvent event) {}
  
  @Override
  public void onScroll(int delta) {}
  
  @Override
  public void onDataAt(Object src, long time)
  {
    // Returns while setup is incomplete, when time lies within 10000 of the last posted alert in
    // either direction, or while the activity reports ready; connectTime 50000 and time 55000
    // return.
    if ((instance == null) || (watchList == null) || (owner == null) || (Math.abs(Engine.connectTime - time) < 10000L) || (Config.activity.isReady())) {
      return;
    }
    int hits = 0;
    boolean enabledChanged = false;
    synchronized (buffer)
    {
      buffer.setLength(0);
      if (alerts != null) {
        for (int i = 0; i < watchList.size(); i++)
        {
          GlyphRun pd1 = (GlyphRun)watchList.get(i);
          pd1 = Config.engine.findExisting(pd1);
          if ((pd1 instanceof Instrument))
          {
            Instrument zc = (Instrument)pd1;
            boolean newState = false;
            // Evaluation stops at the first matching alert, so later alerts for the same
            // instrument add no text.
            for (int j = 0; (!newState) && (j < alerts.size()); j++) {
              newState |= ((PriceAlert)alerts.get(j)).evaluate(zc, buffer, owner);
            }
            if (zc.hasSignal != newState)
            {
              updateCount += 1;
              zc.hasSignal = newState;
              // Only instruments turning on count, so a message is posted for new signals but not
              // for signals clearing.
              enabledChanged |= newState;
            }
            if (newState) {
              hits++;
            }
            // Scanning stops after the eighth instrument with a signal.
            if (hits > 7) {
              break;
            }
          }
        }
      }
      if ((hits > 0) && (enabledChanged))
      {
        Engine.connectTime = time;
        if (Config.options[4] != 0) {
          Config.activity.vibrate(120);
        }
        buffer.insert(0, AppConstants.alertTemplates[2]);
        Config.postMessage(1, buffer.toString(), 30000);
      }
    }
    if (updateCount > 1000) {
      updateCount = 10;
    }
  }
  
  /**
   * Re-evaluates only when the instrument matches by type and name and alerts are enabled and this
   * one active; otherwise the previous match is returned. The result holds only if at least one
   * set slot passes and none fails: with mode 1 and threshold 100, price 101 passes and 99 fails.
   * A match appends name, formatted price and tag to out, separated by '|'.
   */
  public boolean evaluate(Instrument zc, TextBuilder out, Config zapp)
  {
    if ((zc != null) && (typeIndex == zc.typeIndex) && (zc.name != null) && (name.equals(zc.name)))
    {
      if ((enabled) && (active4)) {
        synchronized (instance)
        {
          minValue = ((GlyphRun) zc).minValue;
          double newPrice = zc.lastPrice();
          boolean newState = false;
          // every set threshold must be passed in the direction given by its mode
          for (int i = 0; i < fieldCount; i++) {
            if ((modes[i] != 0) && (thresholds[i] != 0.0D) && (thresholds[i] == thresholds[i]))
            {
              double newValue = newPrice;
              switch (i)
              {
              case 0: 
                newValue = newPrice;
                break;
              case 2: 
                newValue = zc.position();
                break;
              case 3: 
                newValue = 100.0D * zc.ratios[29];
                break;
              case 1: 
                newValue = 100.0D * zc.changeRatio();
              }
              // A NaN value, or a zero price in slot 0, skips the slot without deciding the
              // result.
              if ((newValue != newValue) || ((i == 0) && (newValue == 0.0D))) {
                continue;
              }
              // The mode's sign flips the comparison, so mode -1 passes only when the value is
              // below the threshold.
              if (modes[i] * thresholds[i] >= modes[i] * newValue)
              {
                newState = false;
                break;
              }
              newState = true;
            }
          }
          if (newState != this.matched)
          {
            this.matched = newState;
            zc.label = (newState ? this.tag : null);
          }
          if (newState)
          {
            if (out.length() > 0) {
              out.append('|');
            }
            out.append(zc.name).append(' ');
            Config.formatNumber(newPrice, 2, false, out);
            if ((tag != null) && (tag.length() > 0)) {
              out.append(' ').append(tag);
            }
          }
        }
      }
      return (this.matched) && (this.active4);
    }
    return false;
  }
  
  /**
   * Returns false on a format error, but the name and type are set before the triples are checked.
   * Triples with an index outside 0 to 3 or an invalid threshold are skipped, at least one must be
   * accepted, and slots not named keep earlier values.
   */
  public boolean parse(String s1)
  {
    boolean err = false;
    // name and type, active flag, optional @tag, then triples of index, mode and threshold
    String[] parts = Config.split(s1, ",");
    if ((parts == null) || (parts.length <= 4))
    {
      err = true;
    }
    else
    {
      if (parts[0] == null) {
        return false;
      }
      String n;
      String type;
      // With buildId at least 41340, "XY.ABC" gives type XY and name ABC; otherwise "ABC:XY" gives
      // name ABC and type XY.
      if ((LoginPanel.buildId >= 41340) && (parts[0].indexOf('.') > 0))
      {
        n = parts[0].substring(parts[0].lastIndexOf('.') + 1);
        type = parts[0].substring(0, parts[0].lastIndexOf('.'));
      }
      else if (parts[0].indexOf(':') >= 0)
      {
        n = parts[0].substring(0, parts[0].indexOf(':'));
        type = parts[0].substring(parts[0].indexOf(':') + 1);
      }
      else
      {
        return false;
      }
      setName(Engine.internName(n), type);
      int k;
      int m;
      if (parts[2].startsWith("@"))
      {
        k = 3;
        this.tag = parts[2].substring(1);
        m = 1;
      }
      else
      {
        this.tag = null;
        k = 2;
        m = 1;
      }
      for (int i = k; i + 2 < parts.length; i += 3)
      {
        int idx = (int)Config.parseDouble(parts[i]);
        int mode = (int)Config.parseDouble(parts[(i + 1)]);
        double threshold = Config.parseDouble(parts[(i + 2)]);
        if ((idx >= 0) && (idx < fieldCount) && (Instrument.isValid(threshold)))
        {
          this.modes[idx] = mode;
          this.thresholds[idx] = threshold;
          m = 0;
        }
      }
      this.active4 = (Config.parseDouble(parts[1]) > 0.0D);
      err = m != 0;
    }
    // On success, fields holds the name, one display text per slot built from the dateFormats
    // entry for the mode's sign plus the formatted threshold, then the tag; numbers holds the
    // active flag and thresholds, 0 for unused slots.
    if (!err)
    {
      this.fields[0] = this.name;
      this.numbers[1] = (this.active4 ? 1 : 0);
      int k = 2;
      for (int i = 0; i < fieldCount; i++) {
        if ((this.modes[i] != 0) && (this.thresholds[i] != 0.0D) && (this.thresholds[i] == this.thresholds[i]))
        {
          this.numbers[k] = this.thresholds[i];
          this.fields[(k++)] = (ListTables.dateFormats[2][(this.modes[i] > 0 ? 0 : 1)] + ' ' + formatThreshold(i));
        }
        else
        {
          this.numbers[k] = 0.0D;
          this.fields[(k++)] = null;
        }
      }
      this.fields[(fieldCount + 2)] = this.tag;
    }
    return !err;
  }
  
  @Override
  public void onTick(long time) {}
  
  @Override
  public void onTimeout(long time) {}
  
  @Override
  public void reset()
  {
    ensureCapacity(16);
    this.modes = new int[fieldCount];
    this.thresholds = new double[fieldCount];
    this.numbers[1] = 1.0D;
  }
  
  /**
   * Slot 2 uses a different number format, and slots 1 and 3 get a percent sign.
   */
  public String formatThreshold(int idx)
  {
    this.textBuffer.setLength(0);
    if (idx == 2) {
      Config.formatNumber(this.thresholds[idx], 6, false, this.textBuffer);
    } else {
      Config.formatNumber(this.thresholds[idx], 0, 4, Config.decimalSeparator, Config.groupSeparator, false, false, true, this.textBuffer, true);
    }
    if ((this.textBuffer.length() > 0) && ((idx == 1) || (idx == 3))) {
      this.textBuffer.append(' ').append('%');
    }
    return this.textBuffer.toString();
  }
  
  @Override
  public String toString()
  {
    // Null when no slot is set; otherwise name.type, the active flag, an optional @tag and one
    // index,mode,threshold triple per set slot, e.g. "ABC.XY,1,@t,0,1,100.0".
    String source = null;
    for (int i = 0; i < fieldCount; i++) {
      if ((this.modes[i] != 0) && (this.thresholds[i] != 0.0D) && (this.thresholds[i] == this.thresholds[i]))
      {
        if (source == null)
        {
          source = this.name + "." + Engine.nameForId(this.typeIndex) + (this.active4 ? ",1" : ",0");
          if ((this.tag != null) && (this.tag.length() > 0)) {
            source = source + ",@" + this.tag;
          }
        }
        source = source + "," + i + "," + this.modes[i] + "," + this.thresholds[i];
      }
    }
    return source;
  }
}
