/*
 * Text node of type 2 whose image starts null and inherits parent styling.
 */
package com.quarania.and;

public class ImageSlot extends TextNode
{
  final HtmlView context2;
  public Display image;

  // Constructor
  public ImageSlot(HtmlView ref,
    String loc, TextNode parent)
  {
    super(ref, 0, 0, parent);
    context2 = ref;
    type = 2;
    image = null;
  }
}
