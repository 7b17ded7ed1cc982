package com.quarania.and;

/**
 * WordSegment writes one start/end pair per word into the view's shared arrays, starting at index
 * off. count is the number of pairs written.
 */
public class WordSegment extends TextNode
{
  final HtmlView context3;
  public int offset;

  // Constructor
  public WordSegment(HtmlView ref, int start,
    int len, TextNode parent, int off)
  {
    // Delineate individual words
    super(ref, start, len, parent);
    context3 = ref;
    type = 1;
    offset = off;

    // Add first space
    int next, i = 0;
    int head = 0;
    // Leading whitespace becomes a space. It records a zero end entry only when off is greater
    // than 0.
    if (Character.isWhitespace(context3.buffer[start]))
    {
      // Add first word-break
      context3.buffer[start] = ' ';
      if (off > 0)
        context3.endOffsets[off + count++] = 0;
      head = 1;
    }

    // Delineate internal words
    for (int j = head;j < len && off + count < 4000;j++)
    {
      // The loop stops once off + count reaches 4000.
      if (Character.isWhitespace(context3.buffer[start + j]))
      {
        // Standardize whitespace
        context3.buffer[start + j] = ' ';
        // Repeated whitespace is removed by shifting the rest of the range left and shrinking len.
        // Stepping j back rechecks the shifted character.
        if (j > 0 && (context3.buffer[start + j - 1] == ' '))
        {
          // Delete duplicate space
          System.arraycopy(context3.buffer, start + j + 1,
            context3.buffer, start + j, len - j - 1);
          len--;
          j -= 1;
          continue;
        }
      }

      // Detect word break
      if (context3.buffer[start + j] == ' ')
      {
        // Extract single word
        int num = (j <= i? 0: j - i);

        // Add single word
        context3.startOffsets[off + count] = start + i;
        // The end entry holds decodeEntities' result for the word, not start + num.
        context3.endOffsets[off + count++] =
          context3.decodeEntities(context3.buffer,
          (start + i), num);

        // Reset status
        i = j + 1;
      }
      else if (j == len - 1)
      {
        // Extract last word
        int num = len - i;

        // Add last word
        context3.startOffsets[off + count] = start + i;
        // This branch catches a final word that has no space after it.
        context3.endOffsets[off + count++] =
          context3.decodeEntities(context3.buffer,
          (start + i), num);

        // Reset status
        i = j + 1;
      }
    }

    // Add last space
    next = start + len - 1;
    // The trailing check uses the shrunk len. A zero end entry is added only if some entry already
    // exists.
    if (Character.isWhitespace(context3.buffer[next]) &&
      (off + count > 0))
      context3.endOffsets[off + count++] = 0;
  }

  // Return starting position of i.th word
  public int wordStart(int i)
  {
    // Return starting position of i.th word
    return (i >= count ? -1 : context3.startOffsets[offset + i]);
  }

  // Return ending position of i.th word
  public int wordEnd(int i)
  {
    // Return ending position of i.th word
    return (i >= count ? -1 : context3.endOffsets[offset + i]);
  }
}
