/*
 * Renders a small subset of HTML as a scrollable, word-wrapped view with tappable links. process
 * reads characters either from a network stream or, in local mode, through the context from a
 * table, and copies them into one shared char buffer. It splits them at '<' and '>' and passes
 * each piece to parseTag, which returns a Label for a tag, a WordSegment for text or an ImageSlot
 * for an image, each styled from the running ColorScheme state. paint walks the resulting token
 * list, wraps words and images to the width, draws them, registers link hit areas and stores the
 * content size in savedBounds. The touch, key and resize handlers clamp the scroll offset
 * dragDeltaX against the size recorded by the last paint. onResult supplies the context that
 * resetBaseUrl and onHit read from, so it has to run before them.
 */
package com.quarania.and;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Scroll state (dragDeltaX, dragDeltaY, velocityY, lastY, savedBounds) is inherited from
 * Component; parse state lives in state, tokens and buffer.
 */
public class HtmlView extends Component implements StreamFilter {
   /**
    * Parsed nodes in document order. process replaces this reference, sometimes with the list it
    * is still filling, and paint and measureRun read it by index.
    */
   public ObjectArrayList tokens;
   /**
    * Fonts that paint rescales when the global font size setting changes; null entries are
    * skipped.
    */
   public ObjectArrayList styles;
   /**
    * Running parse state shared with every node built in parseTag. It holds the current style
    * node, a palette whose slots 0-3 come from body attributes and 4-7 are derived from them,
    * margins, and the flag that decides whether text is collected.
    */
   public ColorScheme state;
   /**
    * Request reused by local loads and replaced by each remote load in openUrl.
    */
   public Request frame;
   public Config context;
   /**
    * Base that href and src values are resolved against. It is set to null when openUrl switches
    * to local mode.
    */
   protected HttpLink baseUrl;
   protected HttpLink currentUrl;
   protected OrderList source;
   /**
    * Once openUrl sets this, process reads through context.readInto from source instead of a
    * stream, and skips partial publishing and the final dispatch.
    */
   protected boolean localOnly;
   public Order encoding;
   /**
    * Up to three tag strings. process reports the last one that an unrecognised tag matched.
    */
   public String[] targets;
   /**
    * Holds every character of the page being parsed. Tokens refer to slices of it by offset, so
    * tokenStart only grows during a parse and 16000 characters cap a page.
    */
   char[] buffer;
   int[] startOffsets;
   int[] endOffsets;
   /**
    * Index of the token drawn in the active-link colour and underlined; -1 selects none.
    */
   int activeIndex;
   /**
    * The Config.fontSettings[0] value the current fonts were built for. paint compares the two to
    * detect a font size change.
    */
   int fontIndex;
   int savedX;
   int savedY;
   int drawState;
   public static final char[] bodyTag = new char[]{'b', 'o', 'd', 'y'};
   public static final char[] headTag = new char[]{'h', 'e', 'a', 'd'};
   public static final char[] htmlTag = new char[]{'h', 't', 'm', 'l'};
   public static final char[] paragraphTag;
   public static final char[] preTag;
   public static final char[] ulTag;
   public static final char[] olTag;
   public static final char[] dlTag;
   public static final char[] divTag;
   public static final char[] blockquoteTag;
   public static final char[] formTag;
   public static final char[] leftAttr;
   public static final char[] rightAttr;
   public static final char[] faceAttr;
   public static final char[] sizeAttr;
   public static final char[] colorAttr;
   public static final char[] hrefAttr;
   public static final char[] titleAttr;
   public static final char[] italicTag;
   public static final char[] boldTag;
   public static final char[] underlineTag;
   public static final char[] emphasisTag;
   public static final char[] strongTag;
   public static final char[] dfnTag;
   public static final char[] codeTag;
   public static final char[] anchorTag;
   public static final char[] imageTag;
   public static final char[] fontTag;
   public static final char[] mapTag;
   public static final char[] breakTag;
   public static final char[] backgroundAttr;
   public static final char[] topMarginAttr;
   public static final char[] leftMarginAttr;
   public static final char[] srcAttr;
   public static final char[] alignAttr;
   /**
    * The only names parseTag accepts. Any other tag yields null and is then tested against
    * targets.
    */
   public static final char[][] knownTags;
   /**
    * Tags whose nesting findOpenTag counts when pairing a closing tag with its opener.
    */
   public static final char[][] divisionTags;
   /**
    * Position in this array is the palette slot: bgcolor 0, text 1, link 2, alink 3.
    */
   public static final char[][] attributeNames;
   public static ObjectHashMap sharedPropsA;
   public static ObjectHashMap sharedPropsB;
   public static final char[][] spacingTags;
   public static final char[][] divTags;
   public static final char[][] formTags;
   public static final char[][] blockTags;
   public static final char[][] italicTags;
   public static final char[][] boldTags;
   public static final char[][] linkTags;

   static {
      preTag = new char[]{'p', 'r', 'e'};
      paragraphTag = new char[]{'p'};
      ulTag = new char[]{'u', 'l'};
      olTag = new char[]{'o', 'l'};
      dlTag = new char[]{'d', 'l'};
      divTag = new char[]{'d', 'i', 'v'};
      blockquoteTag = new char[]{'b', 'l', 'o', 'c', 'k', 'q', 'u', 'o', 't', 'e'};
      formTag = new char[]{'f', 'o', 'r', 'm'};
      leftAttr = new char[]{'l', 'e', 'f', 't'};
      rightAttr = new char[]{'r', 'i', 'g', 'h', 't'};
      faceAttr = new char[]{'f', 'a', 'c', 'e'};
      sizeAttr = new char[]{'s', 'i', 'z', 'e'};
      colorAttr = new char[]{'c', 'o', 'l', 'o', 'r'};
      hrefAttr = new char[]{'h', 'r', 'e', 'f'};
      titleAttr = new char[]{'t', 'i', 't', 'l', 'e'};
      italicTag = new char[]{'i'};
      boldTag = new char[]{'b'};
      underlineTag = new char[]{'u'};
      emphasisTag = new char[]{'e', 'm'};
      strongTag = new char[]{'s', 't', 'r', 'o', 'n', 'g'};
      dfnTag = new char[]{'d', 'f', 'n'};
      codeTag = new char[]{'c', 'o', 'd', 'e'};
      anchorTag = new char[]{'a'};
      imageTag = new char[]{'i', 'm', 'g'};
      fontTag = new char[]{'f', 'o', 'n', 't'};
      mapTag = new char[]{'m', 'a', 'p'};
      breakTag = new char[]{'b', 'r'};
      backgroundAttr = new char[]{'b', 'a', 'c', 'k', 'g', 'r', 'o', 'u', 'n', 'd'};
      topMarginAttr = new char[]{'t', 'o', 'p', 'm', 'a', 'r', 'g', 'i', 'n'};
      leftMarginAttr = new char[]{'l', 'e', 'f', 't', 'm', 'a', 'r', 'g', 'i', 'n'};
      srcAttr = new char[]{'s', 'r', 'c'};
      alignAttr = new char[]{'a', 'l', 'i', 'g', 'n'};
      // Order does not matter because matchTagName requires the name to end the tag or be followed
      // by whitespace. For example "pre" is not taken as "p", since after the 'p' comes 'r'.
      knownTags = new char[][]{headTag, bodyTag, divTag, paragraphTag, preTag, breakTag, anchorTag, blockquoteTag, fontTag, italicTag, boldTag, emphasisTag, strongTag, imageTag};
      divisionTags = new char[][]{divTag, fontTag};
      attributeNames = new char[][]{{'b', 'g', 'c', 'o', 'l', 'o', 'r'}, {'t', 'e', 'x', 't'}, {'l', 'i', 'n', 'k'}, {'a', 'l', 'i', 'n', 'k'}};
      sharedPropsA = new ObjectHashMap();
      sharedPropsB = new ObjectHashMap();
      spacingTags = new char[][]{paragraphTag, breakTag, preTag};
      divTags = new char[][]{divTag};
      formTags = new char[][]{formTag, {'a', 'p', 'p', 'l', 'e', 't'}};
      blockTags = new char[][]{paragraphTag, ulTag, olTag, dlTag, divTag, preTag, blockquoteTag, formTag};
      italicTags = new char[][]{italicTag, boldTag, underlineTag};
      boldTags = new char[][]{emphasisTag, strongTag, dfnTag, codeTag};
      linkTags = new char[][]{anchorTag, imageTag, fontTag, mapTag, breakTag};
   }

   public HtmlView() {
      this.tokens = new ObjectArrayList();
      this.styles = new ObjectArrayList();
      // The scheme is built with this view, and every node created in parseTag takes its style
      // from state.node.
      this.state = new ColorScheme(this);
      this.targets = new String[3];
      this.buffer = new char[16000];
      this.startOffsets = new int[4096];
      this.endOffsets = new int[4096];
      this.activeIndex = -1;
      // Snapshot of the global size setting, so that paint rescales fonts only when the setting
      // later differs.
      this.fontIndex = Config.fontSettings[0];
      this.listening = true;
   }

   /**
    * Returns count advanced past the spaces found from start + count; only ' ' counts as a space.
    * For "a   b" with start 0 and count 1, it returns 4, the offset of 'b'.
    */
   static int skipSpaces(char[] text, int start, int end, int count) {
      for(; start + count < end && text[start + count] == ' '; ++count) {
      }

      return count;
   }

   /**
    * Reads the value of the given field as hexadecimal after scanAttribute strips surrounding
    * quotes and a leading '#'. For color="#ff0000" it parses "ff0000". A missing value returns
    * fallback.
    */
   int readHexAttr(TextNode attribute, int start, int length, int field, int fallback) {
      this.scanAttribute(attribute, start, length, field, true, true);
      return attribute.length > 0 ? Config.parseRadix(this.buffer, attribute.x, attribute.length, 16) : fallback;
   }

   // Replaces &nbsp; and numeric character references in place and returns the new length.
   public int decodeEntities(char[] text, int start, int length) {
      // The scan stops three characters before the end, so the shortest reference, such as "&#9",
      // still has room to be read.
      for(int pos = 0; pos < length - 3; ++pos) {
         // Every replacement shifts the rest of the text left in place. The next pos therefore
         // lands on the character just after the decoded one.
         if (text[start + pos] == '&') {
            // "&nbsp;" is recognised only in all lower or all upper case. allowLonger lets any
            // text follow the ';'.
            if (!this.matchesTag("nbsp;", text, start + pos + 1, length - pos - 1, true) && !this.matchesTag("NBSP;", text, start + pos + 1, length - pos - 1, true)) {
               // Digits are read from just after "&#". A ';' ends the reference and is counted in
               // digits, while any other non-digit ends it without being removed. For "&#65x",
               // digits is 2, "&#65" becomes 'A' and 'x' stays.
               if (text[start + pos + 1] == '#') {
                  int code = 0;

                  int digits;
                  for(digits = 0; pos + digits + 2 < length; ++digits) {
                     if (text[start + pos + digits + 2] == ';') {
                        ++digits;
                        break;
                     }

                     if (text[start + pos + digits + 2] < '0' || text[start + pos + digits + 2] > '9') {
                        break;
                     }

                     code = code * 10 + (text[start + pos + digits + 2] - 48);
                  }

                  if (digits > 0) {
                     int target = start + pos;
                     // Codes 162 to 255 are moved up by 720 before storing, so "&#169;" stores
                     // character 889. Other codes are stored as read.
                     if (code >= 162 && code <= 255) {
                        code += 720;
                     }

                     text[target] = (char)code;
                     if (length > pos + digits + 2) {
                        System.arraycopy(text, start + pos + digits + 2, text, start + pos + 1, length - pos - digits - 2);
                     }

                     // A reference of n characters shrinks to one. For example "&#65;" is five
                     // characters: digits counts "65;" as 3, so length drops by 4 and only the
                     // decoded character remains.
                     length -= digits + 1;
                  }
               }
            } else {
               // The six characters of "&nbsp;" become a single space, so length drops by 5.
               text[start + pos] = ' ';
               if (length > pos + 6) {
                  System.arraycopy(text, start + pos + 6, text, start + pos + 1, length - pos - 6);
               }

               length -= 5;
            }
         }
      }

      return length;
   }

   /**
    * Walks openNodes backwards for an opening Label (enabled false) with the same name. For div
    * and font, depth starts at 1, each closing tag passed adds 1 and each opener subtracts 1. With
    * [div A, div B, /div], a new /div sees the closing tag (depth 2), then B (1), then A (0), and
    * so returns A. Other tags return the nearest opener, and null is returned when none is found.
    */
   Label findOpenTag(char[] name, ObjectArrayList openNodes) {
      boolean nested = this.containsName(divisionTags, name);
      int depth = nested ? 1 : 0;

      for(int index = openNodes.size() - 1; name != null && index >= 0; --index) {
         TextNode node = (TextNode)openNodes.get(index);
         if (node != null && node.length > 0 && node.type == 3 && this.tokenEquals(name, node)) {
            if (nested) {
               depth += ((Label)node).enabled ? 1 : -1;
            }

            if (depth == 0 && !((Label)node).enabled) {
               return (Label)node;
            }
         }
      }

      return null;
   }

   /**
    * isTag marks text that lay between '<' and '>'. The tag text is rewritten in place in text,
    * and attribute is scratch space for scanAttribute. Returns null when the tag is unknown or
    * produces no node: head, body, or img without src.
    */
   TextNode parseTag(char[] text, int start, int length, boolean isTag, int tokenCount, ObjectArrayList openNodes, TextNode attribute) {
      TextNode result;
      if (isTag) {
         // Lower-case the tag, normalise whitespace and collapse runs of spaces and spaces before '='.
         for(int pos = 0; pos < length; ++pos) {
            if (Character.isUpperCase(text[start + pos])) {
               text[start + pos] = Character.toLowerCase(text[start + pos]);
            }

            if (Character.isWhitespace(text[start + pos])) {
               text[start + pos] = ' ';
            }

            // A space at position 0 or right after another space is deleted, and pos is stepped
            // back so the shifted character is examined too. "a  href" becomes "a href".
            if (text[start + pos] == ' ' && (pos == 0 || text[start + pos - 1] == ' ') || pos > 0 && text[start + pos] == '=' && text[start + pos - 1] == ' ') {
               System.arraycopy(text, start + pos + 1, text, start + pos, length - pos - 1);
               --length;
               --pos;
            }
         }

         // Drops the '/' of a self-closing tag, so "br/" still matches breakTag.
         if (length > 1 && text[start + length - 1] == '/') {
            --length;
         }

         boolean closing = text[start] == '/';
         if (closing) {
            ++start;
            --length;
         }

         char[] name = this.matchTagName(knownTags, text, start, length);
         if (name == null) {
            return null;
         }

         // A closing tag becomes a Label with enabled set to true. findOpenTag, paint, measureRun
         // and process all read enabled as marking a closing tag. The label is built on the
         // opener's inner node when an opener is found, otherwise on the current state node.
         if (closing) {
            Label opener = this.findOpenTag(name, openNodes);
            Label closeTag = new Label(this, name, opener != null ? opener.inner : this.state.node);
            this.state.node.inherit(closeTag);
            closeTag.enabled = true;
            return closeTag;
         }

         Label tag = new Label(this, name, this.state.node);
         // Clears state.active, so text is dropped until a body tag sets it again.
         if (this.sameChars(headTag, name)) {
            this.state.active = false;
            result = null;
         } else if (this.sameChars(preTag, name) || this.sameChars(breakTag, name)) {
            result = tag;
         } else if (this.sameChars(blockquoteTag, name)) {
            result = tag;
         } else if (this.sameChars(boldTag, name) || this.sameChars(strongTag, name) || this.sameChars(italicTag, name) || this.sameChars(emphasisTag, name)) {
            Label styled = new Label(this, name, tag != null ? tag : this.state.node);
            styled.addFlags(!this.sameChars(italicTag, name) && !this.sameChars(emphasisTag, name) ? 1 : 2);
            styled.addFlags(0);
            result = styled;
         } else if (this.sameChars(bodyTag, name)) {
            this.state.active = true;
            int field = 1;

            // A recognised name advances field once to its value and once more to the next name.
            // An unrecognised name advances field only once, so its value is then tested as a
            // name.
            while(true) {
               this.scanAttribute(attribute, start, length, field, false, false);
               if (attribute.length == 0) {
                  break;
               }

               if (this.tokenEquals(backgroundAttr, attribute)) {
                  ++field;
                  this.state.fontName = this.readStringAttr(attribute, start, length, field);
               } else if (this.tokenEquals(topMarginAttr, attribute)) {
                  ++field;
                  this.state.hoverIndex = this.readIntAttr(attribute, start, length, field);
               } else if (!this.tokenEquals(leftMarginAttr, attribute)) {
                  for(int color = 0; color < 4; ++color) {
                     if (this.tokenEquals(attributeNames[color], attribute)) {
                        int[] colors = this.state.palette;
                        ++field;
                        colors[color] = this.readHexAttr(attribute, start, length, field, this.state.palette[color]);
                        // Slot color + 4 holds a variant derived with ColorTone.adjustBrightness
                        // and -34. paint uses it in place of slots 0-3 when colorBase is 4.
                        this.state.palette[color + 4] = ColorTone.adjustBrightness(this.state.palette[color], -34);
                        // The text colour also updates the current style node, so text that
                        // follows takes it at once.
                        if (color == 1) {
                           this.state.node.foreground = this.state.palette[color];
                           this.state.node.background = this.state.palette[color + 4];
                        }
                        break;
                     }
                  }
               } else {
                  ++field;
                  this.state.activeIndex = this.readIntAttr(attribute, start, length, field);
               }

               ++field;
            }

            result = null;
         } else if (this.sameChars(divTag, name) || this.sameChars(paragraphTag, name)) {
            // Only the first attribute is examined, and only if it is align.
            this.scanAttribute(attribute, start, length, 1, false, false);
            String align = null;
            if (this.tokenEquals(alignAttr, attribute)) {
               align = this.readStringAttr(attribute, start, length, 2);
            }

            // After readStringAttr, attribute holds the value. The spacing is 0 when align is
            // missing or "left", 1 for "right", and 2 for any other value such as "center". The
            // second argument is true only for div.
            tag.setSpacing(align != null && !this.tokenEquals(leftAttr, attribute) ? (this.tokenEquals(rightAttr, attribute) ? 1 : 2) : 0, this.sameChars(divTag, name));
            result = tag;
         } else if (this.sameChars(fontTag, name)) {
            // Missing attributes keep the previous face and size from state. The face is only
            // stored in state.styleName; the font itself always uses AppConstants.fontNames[0].
            String face = this.state.styleName;
            int size = this.state.colorIndex;
            int field = 1;

            while(true) {
               this.scanAttribute(attribute, start, length, field, false, false);
               if (attribute.length == 0) {
                  break;
               }

               if (this.tokenEquals(faceAttr, attribute)) {
                  ++field;
                  face = this.readStringAttr(attribute, start, length, field);
               } else if (this.tokenEquals(sizeAttr, attribute)) {
                  ++field;
                  size = this.readIntAttr(attribute, start, length, field);
               } else if (this.tokenEquals(colorAttr, attribute)) {
                  ++field;
                  tag.setColor(this.readHexAttr(attribute, start, length, field, tag.foreground));
               }

               ++field;
            }

            this.state.styleName = face;
            this.state.colorIndex = size;
            // Size steps of 1.8 plus the global index, each scaled by an eighth of the base size.
            // With Font.fontSize 16, fontIndex 0 and size 2, points = 16 + 3.6 * 2 = 23.2,
            // truncated to 23.
            float points = Font.fontSize + ((float)this.fontIndex + (float)size * 1.8F) * Font.fontSize / 8.0F;
            tag.setStyle(Font.getFont(AppConstants.fontNames[0], (int)points, 0, 0));
            result = tag;
         } else if (this.sameChars(anchorTag, name)) {
            String href = null;
            int field = 1;

            while(true) {
               this.scanAttribute(attribute, start, length, field, false, false);
               if (attribute.length == 0) {
                  break;
               }

               if (this.tokenEquals(hrefAttr, attribute)) {
                  ++field;
                  href = this.readStringAttr(attribute, start, length, field);
               }

               if (this.tokenEquals(titleAttr, attribute)) {
                  ++field;
                  tag.subtitle = this.readStringAttr(attribute, start, length, field);
               }

               ++field;
            }

            // The href is resolved against baseUrl. If HttpLink throws, the raw href is stored
            // instead.
            if (href != null) {
               try {
                  tag.setText((new HttpLink(this.baseUrl, href)).toString());
               } catch (Exception e) {
                  tag.setText(href);
               }
            }

            result = tag;
         } else if (this.sameChars(imageTag, name)) {
            ImageSlot image = new ImageSlot(this, null, this.state.node);
            String src = null;
            int field = 1;

            while(true) {
               this.scanAttribute(attribute, start, length, field, false, false);
               if (attribute.length == 0) {
                  break;
               }

               if (this.tokenEquals(srcAttr, attribute)) {
                  ++field;
                  src = this.readStringAttr(attribute, start, length, field);
               }

               ++field;
            }

            // A src starting with "zti:" is not loaded, and a loading failure is ignored. Either
            // way the ImageSlot is still returned, with whatever image it holds.
            if (src != null) {
               try {
                  if (!src.startsWith("zti:")) {
                     image.image = Config.loadSprite((new HttpLink(this.baseUrl, src)).toString());
                  }
               } catch (Exception ignored) {
               }

               // Returned directly, so unlike the other tags the image is not passed to
               // state.node.inherit.
               return image;
            }

            result = null;
         } else {
            result = null;
         }

         if (result != null) {
            this.state.node.inherit(result);
         }

         return result;
      } else if (!this.state.active) {
         result = null;
      } else {
         // The segment is given tokenCount as its position among all counted tokens.
         result = new WordSegment(this, start, length, this.state.node, tokenCount);
      }

      return result;
   }

   @Override
   public InputStream wrapInput(InputStream stream, Resource options, String name) {
      // Input is wrapped by the first entry of Config.protocol; output is passed through
      // unchanged.
      return Config.protocol.getEntry(0).wrapInput(stream, options, name);
   }

   @Override
   public OutputStream wrapOutput(OutputStream stream, Resource options) {
      return stream;
   }

   String readStringAttr(TextNode attribute, int start, int length, int field) {
      this.scanAttribute(attribute, start, length, field, true, false);
      return attribute.length > 0 ? new String(this.buffer, attribute.x, attribute.length) : null;
   }

   @Override
   public void setBounds(int x, int y, int width, int height) {
      // Re-clamps the scroll offset, because a new height changes the allowed range.
      super.setBounds(x, y, width, height);
      this.resetDrag(0, 0);
   }

   @Override
   public void setTouchDown(int x, int y, int pointer, int action, boolean pressed) {
      // A vertical swipe scrolls by twice the finger movement, clamped to the same range used by
      // dispatchFlag.
      Desktop root = this.findRootHost();
      int height = this.bounds[3];
      int contentHeight = this.savedBounds[3];
      if (root.isVerticalSwipe()) {
         if (this.findTouchWidget(0) != null) {
            root.clearFocusEntry();
         }

         // For example, with dragDeltaX -100, lastY 200 and y 180, the new scroll is -100 + (-20 *
         // 2) = -140.
         int scroll = this.dragDeltaX + (y - this.lastY) * 2;
         this.lastY = y;
         if (scroll < height - contentHeight - this.velocityY) {
            scroll = height - contentHeight - this.velocityY;
         }

         if (scroll > this.velocityY) {
            scroll = this.velocityY;
         }

         if (scroll != this.dragDeltaX) {
            this.dragDeltaX = scroll;
            this.invalidate();
         }
      }
   }

   /**
    * index must be 0 to 2, the size of targets.
    */
   public void setTarget(int index, String target) {
      this.targets[index] = target;
   }

   @Override
   public void paint(Graphics painter, int pass, int[] region, int mode, FigurePainter root) {
      // The origin is shifted down by the scroll offset for the content and shifted back after it.
      // Exceptions are caught in between, so the origin is always restored.
      int scrollOffset = this.dragDeltaX;
      if (scrollOffset != 0) {
         painter.setOrigin(0, scrollOffset);
      }

      try {
         if (pass == 1) {
            this.drawState = 0;
         }

         // The recorded content width never goes below 32.
         int contentWidth = 32;
         // The page lies on the panels' tile 0, light grey in both palettes: light when its text is dark (contrastOf).
         boolean isLightMode = ColorTone.contrastOf(painter.stroke.tiles[0]) == 0x111111;
         int colorBase = isLightMode ? 0 : 4;
         int unit = Font.unit;
         int padding = Font.padding << 1;
         painter.setColor(this.state.palette[colorBase + 1]);
         ObjectArrayList nodes = this.tokens;
         int count = nodes.size();
         // The global font size changed: swap the default font and rescale every cached style.
         if (count > 0 && this.fontIndex != Config.fontSettings[0]) {
            int previousIndex = this.fontIndex;
            this.fontIndex = Config.fontSettings[0];
            Font oldDefault = this.state.style;
            Font newDefault = Font.fontTable[4][0];
            this.state.style = newDefault;
            if (this.state.node != null) {
               this.state.node.style = newDefault;
            }

            for(int index = 0; index < count; ++index) {
               TextNode node = (TextNode)nodes.get(index);
               if (node.style == oldDefault) {
                  node.style = newDefault;
               }
            }

            for(int styleIndex = this.styles.size() - 1; styleIndex >= 0; --styleIndex) {
               Font style = (Font)this.styles.get(styleIndex);
               if (style != null) {
                  // The size step is the index change times an eighth of the base size, rounded
                  // half away from zero. Going from index 0 to 2 with Font.fontSize 16 gives a
                  // delta of 4.0 and a step of 4. A step of 0 leaves the font as it is.
                  float delta = (float)(this.fontIndex - previousIndex) * Font.fontSize / 8.0F;
                  int step = (int)((delta < 0.0F ? -0.5F : 0.5F) + delta);
                  if (step != 0) {
                     float size = (float)step + style.pointSize;
                     Font scaled = Font.getFont(style.fontName, size, style.fontStyle, style.fontPixels);
                     scaled.paintAll(painter);
                     this.styles.set(styleIndex, scaled);

                     for(int index = 0; index < count; ++index) {
                        TextNode node = (TextNode)nodes.get(index);
                        if (node.style == style) {
                           node.style = scaled;
                        }

                        if (this.state.style == style) {
                           this.state.style = scaled;
                           if (this.state.node != null) {
                              this.state.node.style = scaled;
                           }
                        }
                     }
                  }
               }
            }
         }

         LayoutCursor cursor = null;

         for(int index = 0; index < count; ++index) {
            TextNode node = (TextNode)nodes.get(index);
            if (cursor == null) {
               // The cursor is created with the first node's style. Its line width is the view
               // width minus the body leftmargin (state.activeIndex) in units and twice the
               // padding.
               cursor = new LayoutCursor(this, painter, node.style, this.bounds[2] - this.state.activeIndex * unit - padding);
            }

            if (node.type == 3) {
               Label tag = (Label)node;
               if (!tag.enabled) {
                  // An opening p or pre adds a two-line gap unless layout is still on the first
                  // line; br always advances one line.
                  if ((this.tokenEquals(paragraphTag, tag) || this.tokenEquals(preTag, tag)) && cursor.cursorY > 0) {
                     cursor.advanceLine(2);
                  }

                  if (this.tokenEquals(breakTag, tag)) {
                     cursor.advanceLine(1);
                  }
               }

               if (this.tokenEquals(anchorTag, tag)) {
                  // Marks where a link starts, so its hit rectangle runs from this mark to markX.
                  cursor.saveMark();
               }

               // Compared by reference, so this matches only when tag.chars is the shared
               // blockquoteTag array. An opening tag indents the content by 20 and its closing tag
               // takes the indent back.
               if (blockquoteTag == tag.chars) {
                  cursor.shiftOrigin(tag.enabled ? -20 : 20);
               }
            } else if (node.type == 1) {
               WordSegment run = (WordSegment)node;
               // The active link uses palette slot 3, other links slot 2 (both offset by
               // colorBase). Plain text uses the run's foreground in light mode and its background
               // otherwise.
               painter.setColor(index == this.activeIndex ? this.state.palette[colorBase + 3] : (run.label == null ? (isLightMode ? run.foreground : run.background) : this.state.palette[colorBase + 2]));
               cursor.bindStyle(painter, run.style);
               boolean firstSegment = true;

               for(int segment = 0; segment < run.count; ++segment) {
                  // wordEnd supplies the length and wordStart the buffer offset. A segment with no
                  // length or a negative offset is not drawn.
                  int segLength = run.wordEnd(segment);
                  int segOffset = run.wordStart(segment);
                  if (segLength > 0 && segOffset >= 0) {
                     if (!firstSegment) {
                        // cursor.color is the gap added before every word but the first in a run.
                        cursor.cursorX += cursor.color;
                     }

                     int width = run.style.measureChars(this.buffer, segOffset, segLength);
                     // A word that would pass the line width moves to the next line first. A
                     // single word wider than the line is still drawn, overflowing it.
                     if (cursor.cursorX + cursor.baseX * unit + width > cursor.width) {
                        cursor.advanceLine(1);
                     }

                     if (cursor.needsLayout) {
                        cursor.layoutSegment(painter, node.maxHeight, index, segment, unit);
                        cursor.bindStyle(painter, node.style);
                     }

                     painter.drawCharsBox(this.buffer, segOffset, segLength, cursor.baseX * unit + cursor.cursorX, cursor.baseY * unit + cursor.cursorY);
                     cursor.markX = cursor.cursorX + width;
                     cursor.cursorX += width;
                     contentWidth = MathUtil.max(contentWidth, cursor.cursorX + cursor.color);
                     // Each linked word adds a hit area from the anchor mark to the end of this
                     // word, so onHit receives run.label as item.tag.
                     if (run.label != null) {
                        if (index == this.activeIndex) {
                           painter.drawLine(cursor.baseX * unit + cursor.anchorX, cursor.baseY * unit + cursor.anchorY + 2, cursor.baseX * unit + cursor.markX, cursor.baseY * unit + cursor.anchorY + 2);
                        }

                        this.addHit(pass, run.label, index, cursor.baseX * unit + cursor.anchorX, cursor.baseY * unit + cursor.anchorY - cursor.cellWidth, cursor.markX - cursor.anchorX, cursor.cellWidth + cursor.cellHeight, -1, true, false, false, false, run.label, 0, 0, 0, root);
                     }

                     firstSegment = false;
                  } else {
                     firstSegment = false;
                     // When the last segment of a run is empty, the run still ends with a word
                     // gap.
                     if (segment == run.count - 1) {
                        cursor.cursorX += cursor.color;
                     }
                  }
               }
            } else if (node.type == 2) {
               Display image = ((ImageSlot)node).image;
               if (image != null) {
                  int width = image.getWidth();
                  // An image whose getWidth returns -1 is neither laid out nor drawn.
                  if (width != -1) {
                     if (width + (cursor.cursorX + cursor.baseX * unit) > cursor.width) {
                        cursor.advanceLine(1);
                     }

                     if (cursor.needsLayout) {
                        cursor.layoutSegment(painter, node.maxHeight, index, 0, unit);
                        cursor.bindStyle(painter, node.style);
                     }

                     int height = image.getHeight();
                     // Images sit on the baseline, with their bottom edge at cursorY.
                     painter.drawDisplay(image, cursor.baseX * unit + cursor.cursorX, cursor.baseY * unit + cursor.cursorY - height);
                     int drawnWidth = image.getWidth();
                     cursor.markX = cursor.cursorX + drawnWidth;
                     cursor.cursorX = drawnWidth + cursor.cursorX;
                     contentWidth = MathUtil.max(contentWidth, cursor.cursorX + cursor.color);
                     if (node.label != null) {
                        this.addHit(pass, node.label, index, cursor.baseX * unit + cursor.anchorX, cursor.baseY * unit + cursor.anchorY - cursor.cellWidth, cursor.markX - cursor.anchorX, cursor.cellWidth + cursor.cellHeight, -1, true, false, false, false, node.label, 0, 0, 0, root);
                     }
                  }
               }
            }
         }

         // These sizes are what setTouchDown, dispatchFlag, resetDrag and the scrollbars clamp
         // against.
         this.savedBounds[2] = contentWidth;
         if (cursor != null) {
            this.savedBounds[3] = cursor.advance + cursor.cursorY;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      if (scrollOffset != 0) {
         painter.setOrigin(0, -scrollOffset);
      }

      // Scrollbars are drawn only when mode is not 2 and the clip covers the full height. The
      // vertical bar appears when the content is taller than the view, the horizontal bar when it
      // is wider.
      if (mode != 2 && painter.clipHeight >= this.bounds[3]) {
         int barSize = Font.glyphHeight;
         boolean focused = Component.focusedComponent == this || this.boundsChanged && this == root.getOwner();
         if (this.bounds[3] < this.savedBounds[3]) {
            FigurePainter.drawProgressBar(painter, this.bounds[2], this.bounds[3], -((this.dragDeltaX < 0 ? this.velocityY : -this.velocityY) + this.dragDeltaX), this.bounds[3] - barSize, this.savedBounds[3], barSize, barSize, false, this.velocityY != 0, 0, painter.stroke.tiles[focused ? 2 : 9]);
         }

         if (this.bounds[2] < this.savedBounds[2]) {
            FigurePainter.drawProgressBar(painter, this.bounds[2], this.bounds[3], -((this.dragDeltaY < 0 ? this.velocityY : -this.velocityY) + this.dragDeltaY), this.bounds[2] - barSize, this.savedBounds[2], barSize, barSize, false, this.velocityX != 0, 1, painter.stroke.tiles[focused ? 2 : 9]);
         }
      }
   }

   /**
    * Measures content from token index and word segment onward without drawing. The widest line
    * goes into cursor.inset and the total height into cursor.advance. It stops at the first
    * opening tag whose chars is one of stopTags (compared by reference). With singleLine set it
    * also stops at the first overflow.
    */
   void measureRun(Graphics painter, LayoutCursor cursor, int index, int segment, int maxWidth, char[][] stopTags, boolean singleLine) {
      cursor.advance = 0;
      cursor.inset = 0;
      cursor.fitSpacing = 0;
      cursor.fitWidth = 0;
      cursor.fitHeight = 0;
      ObjectArrayList nodes = this.tokens;
      int rowHeight = 0;
      int lineWidth = 0;
      boolean fontApplied = false;

      for(; index < nodes.size(); ++index) {
         TextNode node = (TextNode)nodes.get(index);
         if (!fontApplied) {
            cursor.bindStyle(painter, node.style);
            fontApplied = true;
         }

         if (node.type == 3) {
            if (!((Label)node).enabled) {
               boolean isStopTag = false;

               for(int tagIndex = 0; tagIndex < stopTags.length; ++tagIndex) {
                  if (stopTags[tagIndex] == node.chars) {
                     isStopTag = true;
                     break;
                  }
               }

               // Every opening tag records the line width so far as a candidate for the widest
               // line.
               cursor.inset = MathUtil.max(cursor.inset, lineWidth);
               if (isStopTag) {
                  break;
               }

               if (paragraphTag == node.chars || preTag == node.chars) {
                  cursor.advanceLine(0);
               }

               if (breakTag == node.chars) {
                  cursor.advanceLine(0);
               }
            }
         } else if (node.type == 1) {
            WordSegment run = (WordSegment)node;
            cursor.bindStyle(painter, run.style);
            boolean firstSegment = true;

            for(; segment < run.count; ++segment) {
               int segLength = run.wordEnd(segment);
               int segOffset = run.wordStart(segment);
               if (segLength > 0 && segOffset >= 0) {
                  if (!firstSegment) {
                     lineWidth += cursor.color;
                  }

                  firstSegment = false;
                  int segWidth = run.style.measureRange(this.buffer, segOffset, segLength);
                  // A word that overflows closes the current row. Its height is added to advance
                  // and a new line starts with this word.
                  if (lineWidth + segWidth > maxWidth) {
                     rowHeight = MathUtil.max(rowHeight, cursor.fitSpacing);
                     if (singleLine) {
                        index = nodes.size();
                        break;
                     }

                     cursor.inset = MathUtil.max(cursor.inset, lineWidth);
                     cursor.advance += rowHeight;
                     lineWidth = 0;
                     rowHeight = 0;
                  }

                  lineWidth += segWidth;
                  rowHeight = MathUtil.max(rowHeight, cursor.fitSpacing);
               } else {
                  firstSegment = false;
                  if (segment == run.count - 1) {
                     lineWidth += cursor.color;
                  }
               }
            }

            // Only the first run measured starts at the given segment; later runs start at their
            // first word.
            segment = 0;
         } else if (node.type == 2) {
            Display image = ((ImageSlot)node).image;
            if (image != null) {
               int imageWidth = image.getWidth();
               if (imageWidth != -1) {
                  if (lineWidth + imageWidth > maxWidth) {
                     if (singleLine) {
                        nodes.size();
                        break;
                     }

                     int lineRowHeight = MathUtil.max(rowHeight, cursor.fitSpacing);
                     cursor.inset = MathUtil.max(cursor.inset, lineWidth);
                     cursor.advance = lineRowHeight + cursor.advance;
                     lineWidth = 0;
                     rowHeight = 0;
                  }

                  lineWidth += imageWidth;
                  rowHeight = MathUtil.max(rowHeight, image.getHeight());
               }
            }
         }
      }

      // The last, unfinished line counts toward both width and height.
      cursor.inset = MathUtil.max(cursor.inset, lineWidth);
      cursor.advance += rowHeight;
   }

   @Override
   public void onResult(ObjectHashMap properties, String name) {
      // The context must be set before resetBaseUrl, which reads its hosts. The start URL comes
      // from the "ho" property.
      this.context = (Config)properties.get("z");
      this.resetBaseUrl();
      this.openUrl((String)properties.get("ho"), true, false);
   }

   // Locates the given attribute field (name or value) of the tag held in the buffer.
   void scanAttribute(TextNode attribute, int start, int length, int field, boolean requireValue, boolean stripHash) {
      // Field 0 is the tag name, and fields are split by ' ' or '=' outside quotes. For font
      // size=3 color="#f00", field 1 is size, 2 is 3, 3 is color and 4 is "#f00". A field counts
      // as a value only when '=' preceded it.
      char previous = '\0';
      attribute.length = 0;
      boolean isValue = false;
      boolean quoted = false;
      int fieldIndex = 0;
      int skipped = skipSpaces(this.buffer, start, start + length, 0);
      int pos = start + skipped;
      int remaining = length - skipped;
      int index = 0;

      while(index < remaining) {
         char c = this.buffer[pos + index];
         // A quote toggles quoting unless the previous character is a backslash. While quoted,
         // spaces and '=' do not split fields.
         if (c == '"' && previous != '\\') {
            quoted = !quoted;
         } else if (!quoted && (c == ' ' || c == '=')) {
            if (fieldIndex >= field) {
               break;
            }

            ++fieldIndex;
            isValue = c == '=';
            ++index;
            // Spaces after a separator are skipped, and pos moves to the start of the next field.
            // index restarts at 0 after the increment below.
            int advance = skipSpaces(this.buffer, pos, pos + remaining, index);
            remaining -= advance;
            pos += advance;
            index = -1;
         }

         ++index;
         previous = c;
      }

      // On success, index is the field length. A field is accepted only if it is the one asked for
      // and, when requireValue is set, it followed an '='.
      if (index > 0 && fieldIndex == field && (!requireValue || isValue)) {
         // Strips the surrounding quotes only when both ends are quotes.
         if (index > 0 && requireValue && this.buffer[pos] == '"' && this.buffer[pos + index - 1] == '"') {
            ++pos;
            index -= 2;
         }

         if (index > 0 && stripHash && this.buffer[pos] == '#') {
            ++pos;
            --index;
         }

         if (index > 0) {
            attribute.x = pos;
            attribute.length = index;
            return;
         }
      }

      // Not found, or empty after stripping, is reported as length 0 and x 0.
      attribute.x = 0;
      attribute.length = 0;
   }

   @Override
   public void process(Request frame, Connector ticket) {
      int linkIndex = -1;
      ObjectArrayList parsedTokens = new ObjectArrayList(512);
      TextDecoder textReader = null;

      try {
         this.state.reset();
         if (!this.localOnly) {
            textReader = TextDecoder.create(frame.stream, Config.encoding);
            // Without a decoder nothing is parsed and the previous tokens stay in place.
            if (textReader == null) {
               return;
            }

            try {
               // Links are resolved against the requested page's key. If that fails, the previous
               // baseUrl is kept.
               this.baseUrl = new HttpLink(frame.key);
            } catch (Exception ignored) {
            }

            frame.setState(4);
         } else {
            textReader = null;
         }

         boolean tagOpen = false;
         boolean quoteOpen = false;
         int tokenCount = 0;
         TextNode tagHelper = new TextNode(this, 0, 0, null);
         char[] readChunk = new char[512];
         boolean keepParsing = true;
         int rawChars = 0;
         boolean commentOpen = false;
         int sinceFlush = 0;
         int tokenLength = 0;
         int tokenStart = 0;
         char previous = '\0';

         while(keepParsing && tokenStart + tokenLength < this.buffer.length && tokenCount < 4000) {
            int readCount = -1;

            try {
               if (textReader != null) {
                  readCount = textReader.read(readChunk);
               } else {
                  // Local reads pass rawChars, the number of characters read so far, as the
                  // position to continue from.
                  readCount = this.context.readInto(this.source, this.encoding, readChunk, rawChars);
               }
            } catch (IOException ignored) {
            }

            // End of input marks the frame with state 5, the same state set when a closing body
            // tag ends parsing.
            if (readCount == -1) {
               frame.setState(5);
               break;
            }

            rawChars += readCount;
            int i = 0;

            while(i < readCount && keepParsing && tokenStart + tokenLength < this.buffer.length && tokenCount < 4000) {
               char c = readChunk[i];
               ++sinceFlush;
               this.buffer[tokenLength + tokenStart] = c;
               ++tokenLength;
               // Quotes are tracked only inside a tag, so a '>' inside an attribute value does not
               // close it.
               if (tagOpen && c == '"' && previous != '\\') {
                  quoteOpen = !quoteOpen;
               }

               if (!quoteOpen) {
                  // The '<' itself is never kept in the token, so inside a tag "!--" puts the
                  // second '-' at tokenLength 3. This opens a comment, during which '>' does not
                  // end the tag.
                  if (c == '-' && tagOpen && !commentOpen && tokenLength > 2 && tokenLength < 5 && this.buffer[tokenStart + tokenLength - 2] == '-' && this.buffer[tokenStart + tokenLength - 3] == '!') {
                     commentOpen = true;
                  }

                  if (c == '>') {
                     // A comment ends only at a '>' preceded by "--". The whole comment then
                     // reaches parseTag as one tag and is not recognised.
                     if (commentOpen && tokenLength > 2 && this.buffer[tokenStart + tokenLength - 2] == '-' && this.buffer[tokenStart + tokenLength - 3] == '-') {
                        commentOpen = false;
                     }

                     if (!commentOpen && tokenLength > 0) {
                        // The '>' that ends a tag is excluded from the token.
                        --tokenLength;
                     }
                  }

                  if (!commentOpen) {
                     if (c == '<' && tokenLength > 0) {
                        // The '<' is excluded too, so the text before it forms a complete token.
                        --tokenLength;
                     }

                     // A token ends at '<' or '>' outside a comment, or when the buffer is full.
                     if (!(tokenLength + tokenStart < this.buffer.length && c != -1 && c != '>' && c != '<')) {
                        if (tokenLength > 0) {
                           TextNode currentToken = this.parseTag(this.buffer, tokenStart, tokenLength, tagOpen, tokenCount, parsedTokens, tagHelper);
                           if (currentToken != null) {
                              tokenCount += currentToken.count;
                              parsedTokens.add(currentToken);
                              if (tagOpen) {
                                 // A closing tag whose chars is the body or html array stops
                                 // parsing. Tokens after it are discarded.
                                 if (currentToken.type == 3 && ((Label)currentToken).enabled && (currentToken.chars == bodyTag || currentToken.chars == htmlTag)) {
                                    frame.setState(5);
                                    keepParsing = false;
                                 } else if (this.tokenEquals(bodyTag, currentToken)) {
                                    this.savedX = this.state.palette[0];
                                    this.savedY = this.state.palette[4];
                                    parsedTokens.clear();
                                 }
                              }
                           } else if (tagOpen) {
                              // Unrecognised tags are compared with every target, ignoring a
                              // trailing '/'. When several match, the highest index wins.
                              for(int target = 0; target < 3; ++target) {
                                 if (this.targets[target] != null && this.matchesTag(this.targets[target], this.buffer, tokenStart, tokenLength > 1 && this.buffer[tokenStart + tokenLength - 1] == '/' ? tokenLength - 1 : tokenLength, false)) {
                                    linkIndex = target;
                                 }
                              }
                           }

                           // The next token starts after this one; the buffer space is not reused.
                           tokenStart += tokenLength;
                           tokenLength = 0;
                           // For remote loads, after more than 1024 characters since the last
                           // publish, the list being filled is published, so a paint can show the
                           // page before parsing finishes.
                           if (!this.localOnly && sinceFlush > 1024) {
                              sinceFlush = 0;
                              this.tokens = parsedTokens;
                           }
                        }

                        // A '<' starts a tag token and a '>' starts a text token.
                        tagOpen = c == '<';
                     }
                  }
               }

               ++i;
               previous = c;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      if (textReader != null) {
         try {
            textReader.close();
         } catch (Exception ignored) {
         }
      }

      this.tokens = parsedTokens;
      if (!this.localOnly) {
         Config.engine.dispatch(frame, 2, Config.currentTime());
         // A target matched during the parse is sent to the secondary listener as the text of an
         // Event.
         if (linkIndex >= 0 && this.secondaryListener != null) {
            this.secondaryListener.onKeyDown(new Event(this, 0, null, this.targets[linkIndex]));
         }
      }

      this.invalidate();
   }

   @Override
   public void onHit(HitSpot item, int x, int y, int index, boolean longPress) {
      try {
         if (item != null) {
            Object value = item.tag;
            if (value != null) {
               this.context.openLink(this.baseUrl == null ? this.context.hosts[this.context.hostIndex] : this.baseUrl, value.toString());
            }
         }
      } catch (Exception ignored) {
      }
   }

   @Override
   public void drain(InputStream stream) {
   }

   public void openUrl(String url, boolean push, boolean reload) {
      if (url != null) {
         // A URL accepted by checkLimit switches the view to local mode and clears baseUrl.
         if (Config.activity.checkLimit(url, 12)) {
            this.localOnly = true;
            this.baseUrl = null;
         }

         if (this.localOnly) {
            this.source = Config.engine.getOrCreateTable(this.localOnly ? 19 : 20, RequestNames.commandNames[0], true, true);
            if (this.frame == null) {
               this.frame = new Request(this, this.baseUrl, url, null, 0, 0);
            }

            if (this.localOnly) {
               // The frame tag shows the number of entries in the local source table.
               this.frame.tag = RequestNames.spareNames[5] + " (" + this.source.size() + ")";
            } else {
               this.frame.tag = "";
            }

            // Local content is parsed at once, on the calling thread.
            this.process(this.frame, null);
         } else {
            try {
               HttpLink target;
               // Without a base, the URL must be absolute; otherwise it is resolved against
               // baseUrl. A URL that cannot be parsed is printed and nothing is loaded.
               if (this.baseUrl == null) {
                  target = new HttpLink(url);
               } else {
                  target = new HttpLink(this.baseUrl, url);
               }

               this.currentUrl = target;
               this.frame = new Request(this, this.baseUrl, target.toString(), null, 0, 0);
               this.frame.tag = RequestNames.spareNames[4];
               // The remote request is handed to the engine connection, and openUrl returns
               // without waiting for it.
               Config.engine.getConnection().addTask(this.frame);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }

   @Override
   public boolean handleKey(int keyCode, int keyChar, int gameAction, boolean repeated, int modifiers) {
      if (this.findRootHost() != null) {
         Component.focusedComponent = this;
      }

      if (keyCode == 3 || keyCode == 7) {
         return this.dispatchFlag(keyCode == 3, false);
      } else {
         return (gameAction == 6 || gameAction == 1) && this.dispatchFlag(gameAction == 1, true);
      }
   }

   /**
    * Compares name with the start of text, skipping a leading '/', and is case-sensitive. Unless
    * allowLonger is set, name must fill the text or be followed by a space. With "br", "br clear"
    * matches but "bra" does not.
    */
   public boolean matchesTag(String name, char[] text, int start, int length, boolean allowLonger) {
      if (text[start] == '/') {
         ++start;
         --length;
      }

      int nameLength = name.length();
      if (length >= nameLength && (length <= nameLength || allowLonger || text[start + nameLength] == ' ')) {
         for(int pos = 0; pos < nameLength; ++pos) {
            if (text[start + pos] != name.charAt(pos)) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   @Override
   public boolean dispatchFlag(boolean up, boolean singleLine) {
      boolean changed = true;
      int height = this.bounds[3];
      int contentHeight = this.savedBounds[3];
      int step = Font.lineSpacing;
      int current = this.dragDeltaX;
      int target = (up ? 1 : -1) * (step * (singleLine ? 1 : height / step)) + current;
      if (target < height - contentHeight - this.velocityY) {
         target = height - contentHeight - this.velocityY;
      }

      if (target > this.velocityY) {
         target = this.velocityY;
      }

      if (target != this.dragDeltaX) {
         this.dragDeltaX = target;
         this.invalidate();
      } else {
         this.invalidate();
         changed = false;
      }

      return changed;
   }

   /**
    * A node with chars is compared against those chars. Otherwise the name is compared against the
    * buffer slice the node points at, as with the attribute scratch node.
    */
   boolean tokenEquals(char[] name, TextNode node) {
      if (node.chars != null) {
         if (name.length != node.chars.length) {
            return false;
         }

         for(int index = 0; index < node.chars.length; ++index) {
            if (name[index] != node.chars[index]) {
               return false;
            }
         }
      } else {
         if (node.length != name.length) {
            return false;
         }

         for(int index = 0; index < node.length; ++index) {
            if (name[index] != this.buffer[node.x + index]) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Compares content, not references; arrays of different length never match.
    */
   boolean sameChars(char[] first, char[] second) {
      if (first.length != second.length) {
         return false;
      } else {
         for(int index = 0; index < second.length; ++index) {
            if (first[index] != second[index]) {
               return false;
            }
         }

         return true;
      }
   }

   public boolean containsName(char[][] names, char[] name) {
      for(int index = 0; index < names.length; ++index) {
         if (this.sameChars(names[index], name)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the shared array from names, not a copy of the text, which lets callers compare tags
    * by reference. A name matches when it fills the text or is followed by a space, tab, CR, LF or
    * non-breaking space.
    */
   public char[] matchTagName(char[][] names, char[] text, int start, int length) {
      for(int index = 0; index < names.length; ++index) {
         int nameLength = names[index].length;

         int matched;
         for(matched = 0; matched < nameLength && matched < length && names[index][matched] == text[start + matched]; ++matched) {
         }

         if (matched == length && matched == nameLength) {
            return names[index];
         }

         if (matched == nameLength && matched < length && (text[start + matched] == ' ' || text[start + matched] == '\t' || text[start + matched] == '\r' || text[start + matched] == '\n' || text[start + matched] == '\u00a0')) {
            return names[index];
         }
      }

      return null;
   }

   @Override
   public void onVisibilityChanged(boolean visible) {
   }

   /**
    * Reads the value of the given field as decimal after stripping surrounding quotes; a missing
    * value gives 0.
    */
   int readIntAttr(TextNode attribute, int start, int length, int field) {
      this.scanAttribute(attribute, start, length, field, true, false);
      return attribute.length > 0 ? Config.parseRadix(this.buffer, attribute.x, attribute.length, 10) : 0;
   }

   @Override
   public void resetDrag(int x, int y) {
      // Keeps the scroll offset between bounds height - contentHeight and 0. Unlike dispatchFlag,
      // velocityY is not added to this range.
      super.resetDrag(x, y);
      int contentHeight = this.savedBounds[3];
      int scroll = this.dragDeltaX;
      int horizontal = this.dragDeltaY;
      if (scroll < this.bounds[3] - contentHeight) {
         scroll = this.bounds[3] - contentHeight;
      }

      if (scroll > 0) {
         scroll = 0;
      }

      if (scroll != this.dragDeltaX) {
         this.dragDeltaX = scroll;
      }

      this.invalidate();
   }

   @Override
   public String getName() {
      return AppConstants.labels[40];
   }

   public void resetBaseUrl() {
      // Requires context to be set; the base becomes the host selected by context.hostIndex.
      this.baseUrl = this.context.hosts[this.context.hostIndex];
   }
}
