package com.quarania.and;

/**
 * Label is a TextNode of type 3 that holds its own characters rather than a range of the shared
 * buffer.
 */
public class Label extends TextNode
{
  final HtmlView owner;
  public TextNode inner;
  public boolean enabled;

  // Constructor
  public Label(HtmlView ref, char[] text, TextNode parent)
  {
    // Initialize base text node
    super(ref, 0, 0, parent);
    owner = ref;
    chars = text;
    // A null text gives a zero length, and chars stays null.
    length = (text == null? 0: chars.length);
    type = 3;
    // The inner node inherits from this label's parent, not from the label itself.
    inner = new TextNode(owner, 0, 0, parent);
    enabled = false;
  }

  // Set color
  public void setColor(int argb)
  {
    // Set color
    if (argb != -1)
    {
      // An argb of -1 leaves both colours unchanged. Otherwise the background is the foreground
      // darkened by 34.
      foreground = argb;
      background = ColorTone.adjustBrightness(argb, -34);
    }
  }

  // Set width or height limit
  public void setSpacing(int spacing, boolean hspace)
  {
    // Set width or height limit
    if (hspace)
      maxWidth = spacing;
    else
      maxHeight = spacing;
  }

  // Set style
  public void setStyle(Font s)
  {
    // Set style
    if (s != null)
    {
      // Set style
      style = s;

      // Register style with owner
      if (!owner.styles.contains(s))
        owner.styles.add(s);
    }
  }

  // Set label text
  public void setText(String text)
  {
    // Set label text
    if (text != null)
    {
      // Set label text
      label = text;

      // Set default colors
      foreground = owner.state.palette[2];
      // After a reset, palette[6] is palette[2] darkened by 34, which matches what setColor would
      // produce.
      background = owner.state.palette[6];
    }
  }

  // Annotate style with specified flags
  public void addFlags(int flags)
  {
    // Annotate current style with specified flags
    style = Font.getFont(AppConstants.tabCodes[0],
      style.getPointSize(), style.getLeading() | flags, 0);

    // Register style with owner
    if (!owner.styles.contains(style))
      owner.styles.add(style);
  }
}
