/*
 * Formats epoch milliseconds through a pattern of repeated letters and parses loosely written date
 * strings into a Calendar. format lazily creates a GMT calendar and a reusable TextBuilder;
 * formatTo then prints one field per run of equal letters. The last result is reused while later
 * times fall in the same second, or the same millisecond when the pattern contains 'S'. The static
 * parsing helpers share no state with instances.
 */
package com.quarania.and;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateFormatter
{
  /**
   * Supplies the default locale's weekday, month and AM/PM names.
   */
  static private java.text.DateFormatSymbols symbols = new java.text.DateFormatSymbols();
  /**
   * Each three-letter entry plus its comma takes 4 bytes, which is why indexOfMonth steps by count
   * plus one.
   */
  final static byte[] MONTH_ABBREVS = 
    "jan,feb,mar,apr,may,jun,jul,aug,sep,oct,nov,dec".getBytes();
  private char[] pattern;
  /**
   * The cache granularity: 1 ms with 'S' in the pattern, otherwise 1000 ms.
   */
  private int tickMillis;
  /**
   * Zero means nothing is cached yet.
   */
  private long lastFormatted;
  private String lastResult;
  private Calendar calendar;
  private TextBuilder buffer;
  
  public DateFormatter(String pattern)
  {
    this.pattern = pattern.toCharArray();
    tickMillis = pattern.indexOf("S") >= 0 ? 1 : 1000;
    lastFormatted = 0;
    lastResult = null;
    calendar = null;
    buffer = null;
  }
  
  /**
   * Stops at the first non-digit and returns -1 only if the digits read so far sum to zero: "12x"
   * with count 3 gives 12, while "x1" and "0x" give -1.
   */
  public static int parseDigits(String text, int offset, int count)
  {
    int result = 0;
    for (int i=0; i<count; i++)
    {
      int c = text.charAt(offset + i);
      if (c >= '0' && c <= '9')
        result = result * 10 + (c - '0');
      else
      {
        if (result == 0)
          result = -1;
        break;
      }
    }
    return result;
  } 
  
  /**
   * Compares three characters case-insensitively with each table entry, skipping the separator.
   * "Mar" matches entry 2, a zero-based Calendar month; no match returns -1.
   */
  public static int indexOfMonth(byte[] table, String text, int offset, 
    int count)
  {
    int period = table.length;
    char c1 = Character.toLowerCase(text.charAt(offset));
    char c2 = Character.toLowerCase(text.charAt(offset + 1));
    char c3 = Character.toLowerCase(text.charAt(offset + 2));
    count++;
    for (int i=0; i*count+2<period; i++)
    {
      if (table[i * count] == c1 && table[i * count + 1] == c2 && 
        table[i*count + 2] == c3)
        return i;
    }
    return -1;
  }
  
  // Reads date fields, a month name and the time of day separated by
  // " -:,."; the date is only set on the calendar when complete.
  public static long parseDate(String text, Calendar cal)
  {
    if (text == null)
      return 0;
    int day = -1;
    int month = -1;
    int year = -1;
    int hour = 0;
    int minute = 0;
    int second = 0;
    int milli = 0;
    int pos = 0;
    int seq = 0;
    int len = text.length();
    for (int i=0; i<len; i++)
    {
      int c = text.charAt(i);
      // A token ends at a separator or at the last character, which is counted when it is not a
      // separator itself.
      if (i == len - 1 || c == ' ' || c == '-' || c == ':' || c == ',' || c == '.')
      {
        int count = i - pos;
        if (i == len - 1 && c != ' ' && c != '-' && c != ':' && c != ',' && c != '.')
          count++;
        // The first ':' after a complete date starts time mode, and each later token moves on:
        // "10:30:15.250" gives hour 10, minute 30, second 15, milli 250.
        if (seq == 0 && c == ':' && day != -1 && year != -1 && month != -1)
          seq = 1;
        else if (seq > 0)
          seq++;
        if (count > 0)
        {
          int value = parseDigits(text, pos, count);
          // In date mode the first one- or two-digit token is the day and any later one the year;
          // a token not starting with a digit is skipped.
          if (count <= 2)
          {
            if (value >= 0)
            {
              if (seq == 0)
                if (day < 0)
                  day = value;
                else
                  year = value;
              else if (seq == 1)
                hour = value;
              else if (seq == 2)
                minute = value;
              else if (seq == 3)
                second = value;
              else if (seq == 4)
                milli = value;
            }
          }
          else if (count == 3)
          {
            if (seq == 0)
              month = indexOfMonth(MONTH_ABBREVS, text, pos, count);
            else if (seq == 4 && value >= 0)
              milli = value;
          }
          else if (count == 4 && seq == 0)
            year = value;
          else if (count == 8 && seq == 0 && value > 18000101)
          {
            year = value / 10000;
            month = value / 100 % 100 - 1;
            day = value % 100;
          }
        }
        pos = i + 1;
      }
    }
    // If any part is missing, the calendar keeps its current time, and that time plus milli is
    // returned.
    if (year != -1 && month != -1 && day != -1)
    {
      cal.set(year, month, day, hour, minute, second);
      cal.set(Calendar.MILLISECOND, 0);
    }
    return cal.getTimeInMillis() + milli;
  }
  
  public String format(long t)
  {
    if (calendar == null)
      calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    if (buffer == null)
      buffer = new TextBuilder(128);
    String result;
    // A cached result is reused only when both times fall in the same tick.
    if (lastFormatted > 0 && lastFormatted / tickMillis == t / tickMillis)
      result = lastResult;
    else
    {
      calendar.setTimeInMillis(t);
      result = formatTo(calendar, buffer);
    }
    return result;
  }

  public String formatTo(Calendar calendar, TextBuilder buffer)
  {
    buffer.setLength(0);
    int len = pattern.length;
    for (int i=0; i<len; i++)
    {
      char c = pattern[i];
      int j = 1;
      
      for (; i + j < len && c == pattern[i + j];)
        j++;
      
      int value = 0;
      
      String name = null;
      boolean asText = j >= 4;
      
      switch (c)
      {
        case 'w':
        case 'W':
          value = calendar.get(8);
          break;
          
        case 'D':
          value = calendar.get(6);
          break;
          
        case 'E':
          value = calendar.get(7);
          name = asText ? 
            symbols.getWeekdays()[value] : symbols.getShortWeekdays()[value];
          break;
          
        case 'a':
          value = calendar.get(9);
          name = symbols.getAmPmStrings()[value]; 
          break;
          
        case 'd':
          value = calendar.get(5);
          break;

        case 'F':
          value = calendar.get(8);
          break;

        case 'H':
        case 'h':
          value = calendar.get(11);
          break;

        case 'M':
          value = calendar.get(Calendar.MONTH);
          if (asText)
            name = symbols.getMonths()[value];
          else 
            if (j == 3)
              name = symbols.getShortMonths()[value];
            else
              value++;
          break;

        case 'm':
          value = calendar.get(12);
          break;

        case 's':
          value = calendar.get(13);
          break;
          
        case 'S':
          value = calendar.get(14);
          break;

        case 'y':
          value = calendar.get(1);
          // Fewer than four 'y' keep the last two digits, so 1987 prints 87.
          if (j < 4)
            value %= 100;
          break;
          
        case 'z':
          name = calendar.getTimeZone().getID();
          break;

        case '\'':
          // quoted literal text up to the closing quote
          for (i++; i<len; i++)
          {
            c = pattern[i];
            if (c == '\'')
              break;
            buffer.append(c);
          }
          // The inner loop stops on the closing quote, and the outer i++ steps past it; an
          // unclosed quote takes the rest of the pattern.
          continue;
          
        default:
          buffer.append(c);
          // Non-letters are copied one by one, because i is not advanced over the run.
          continue;
      }
      i += j - 1;
      if (name != null)
        buffer.append(name);
      else
      {
        // Only one zero is padded: "dd" prints 5 as "05", but "SSS" prints 7 as "07".
        if (j > 1 && value < 10)
          buffer.append('0');
        buffer.appendInt(value);
      }
    }
    String result = buffer.toString();
    long t = calendar.getTimeInMillis();
    // The cache follows times that move forward or jump back more than 30 s; smaller backward
    // steps keep the newer entry.
    if (t > lastFormatted || MathUtil.abs(lastFormatted - t) > 30 * 1000)
    {
      lastResult = result;
      lastFormatted = t;
    }
    return result;
  }

  /**
   * Called before the first format, this creates the calendar in the given zone, so format never
   * switches to GMT.
   */
  public void setTimeZone(TimeZone timeZone)
  {
    if (calendar == null)
      calendar = new GregorianCalendar(timeZone);
    else
      calendar.setTimeZone(timeZone);
  }
  
  /**
   * The copy keeps only the pattern and the time zone; cache and buffer start empty.
   */
  @Override
  public Object clone()
  {
    DateFormatter result = new DateFormatter(new String(pattern));
    if (calendar != null)
      result.setTimeZone(calendar.getTimeZone());
    return result;
  }
}
