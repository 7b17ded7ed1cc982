/*
 * Text node holding a start position, length, colors, size limits and style; each new node gets
 * fixed defaults, then copies a non-null parent's label, subtitle, style, colors and limits.
 */
package com.quarania.and;

public class TextNode
{
  public String label, subtitle;
  public int x, type, count;
  public char[] chars;
  public int length, background;
  public int maxWidth, foreground, maxHeight;
  public Font style;
  final HtmlView context;

  // Constructor
  public TextNode(HtmlView ref, int st, int len, TextNode p)
  {
    context = ref;
    x = st;
    length = len;
    type = 0;
    maxWidth = -1;
    maxHeight= -1;
    foreground = 0xdddddd;
    background = 0x111111;
    // Runs last so parent values overwrite the defaults above; a null parent keeps them.
    inherit(p);
  }

  // Inherit properties from parent
  public void inherit(TextNode parent)
  {
    // Inherit properties from parent
    if (parent != null)
    {
      label= parent.label;
      subtitle= parent.subtitle;
      style = parent.style;
      foreground = parent.foreground;
      background = parent.background;
      maxHeight= parent.maxHeight;
      maxWidth = parent.maxWidth;
    }
  }
}
