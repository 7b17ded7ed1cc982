package com.quarania.and;

public class ColorScheme
{
  public String fontName;
  public int colorIndex;
  public int hoverIndex;
  public int activeIndex;
  public Font style;
  public String styleName;
  final HtmlView context;
  public int[] palette;
  public boolean active;
  public TextNode node;

  // Constructor
  ColorScheme(HtmlView ref)
  {
    context = ref;
    palette = new int[8];
    active = true;
    node = null;
    // reset fills the palette, so the palette must be allocated first.
    reset();
  }

  // Reset default colors and style
  public void reset()
  {
    // Allocate default colors
    palette[0] = Skin.active.tones[0].fillColor;
    // Entries 0 to 3 are the base colours, and entries 4 to 7 are each darkened by 34.
    palette[1] = 0x111111;
    palette[2] = 0xff9900;
    palette[3] = 0xcc6600;

    // Allocate matte colors
    for (int i = 0;i < 4;i++)
      palette[i + 4] = ColorTone.adjustBrightness(palette[i], -34);

    // Allocate default style
    colorIndex = 4;
    hoverIndex = 4;
    activeIndex = 4;
    style = Font.fontTable[4][0];
    styleName = style.fontName;

    // Create default node if missing
    if (node == null)
      node = new TextNode(context, 0, 0, null);

    // Bind fonts and colors
    fontName = null;
    // The node is kept across resets and only its fields are reset. Its colours are the reverse of
    // the TextNode defaults.
    node.style = style;
    node.foreground = 0x111111;
    node.background = 0xdddddd;
    node.maxHeight = 0;
    node.label = null;
    node.subtitle = null;
  }
}
