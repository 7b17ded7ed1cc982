package com.quarania.and;

public class InputField extends Component {

    public static int FLAG_ALPHA = 0x0001;
    public static int FLAG_NUMERIC = 0x0002;
    public static int MODE_ALL = FLAG_NUMERIC | FLAG_ALPHA;
    public static int FLAG_RESET_SHIFT = 0x10;
    public static int FLAG_SHIFT_ON = 0x20;
    public static int FLAG_TRAILING = 0x40;
    public static int MODE_MASKED = 0x13;
    public static int MODE_PIN = 0x23;
    public static int MODE_CODE = 0x43;
    public static int FLAG_ONE_SHOT = 0x100;
    public static int FLAG_SHIFT_LOCK = 0x200;
    public static int FLAG_EXTRA = 0x400;

    int[] lineBreaks;
    public int decimals;
    public double formatCode;
    public int popupType;
    public int savedBr;
    public int anchorX;
    public int anchorY;
    public char mask;
    public long revealTime;
    String savedText;
    public int mode;
    TextBuilder buffer = new TextBuilder();
    boolean wordWrap;
    int pixelOffset;
    int scrollX;
    int lineOffset;
    Font font;
    boolean cursorOn;
    public boolean wasFocused;
    public boolean showStatus;
    public boolean selectAllOnEdit;
    int cursor;
    long blinkTime;
    int lastChar;
    int repeatCount;
    public int closeCode;
    public boolean forwardKeys;

    ChartRow[] buttons;
    public String hint;
    private Event event;

    static boolean cursorVisible = true;
    static long lastKeyTime, lastEditTime;
    public static int[] layoutCache = new int[2];
    public static int cachedKey = 0;
    static char[] keyBuffer = new char[5];
    static char[] singleChar = new char[5];
    public static Image drawPool = Image.emptyImage.copyImage();


    public static void refreshKeys() {
        if (Shapes.keyLabels == null) return;
        int oldMode = AppConstants.modeNone;
        int base = AppConstants.tickBase;
        AppConstants.modeNone =
                base
                + (AppConstants.modeTwo < 2 ? AppConstants.modeTwo : (AppConstants.tickCount << 1) + 2 + AppConstants.modeOne);

        if (AppConstants.gridRows != 0) {
            Shapes.keyLabels[2][3][1] = 64;
            Shapes.keyLabels[3][3][1] = 64;
            layoutCache[1] = -1;
            layoutCache[0] = -1;
        } else if (Shapes.keyLabels[2][3][1] == 64) {
            Shapes.keyLabels[2][3][1] = 2;
            Shapes.keyLabels[3][3][1] = 2;
            layoutCache[1] = -1;
            layoutCache[0] = -1;
        }

        Component top = activeRoot;
        if (top != null && oldMode != AppConstants.modeNone && top.visible) {
            top.invalidate();
        }
    }

    public static boolean hasActiveEditor() {
        Component t = activeRoot;
        return t != null && t.visible && t.caption != null;
    }

    public InputField(int type, String label, EventSink sink, int anchorX, boolean pipMode) {
        super(sink);
        this.wordWrap = pipMode;
        this.anchorY = 3;
        mode = MODE_ALL;
        widgetState = type;
        zOrder = anchorX;

        if (type == 3) {
            scrollOffset = 3;
            this.caption = label;
            this.marginTop = 2;
        } else if (type == 27) {
            this.zOrder = 19;
            this.scrollOffset = 19;
            this.pivotX = -1;
            this.repaintMode = 2;
        }
        hidden = true;
        editable = true;   // what is typed counts (PG takes a new page name only from an editable field)
        this.font = Font.fontTable[alphaLevel][0];
    }

    public InputField(String name, EventSink sink) {
        this(3, name, sink, 1, false);
    }

    public static ChartRow createButton(InputField inputField, boolean buttonType, int alphaLevel, boolean pressed) {
        ChartRow buttonImage = new ChartRow(11, null, inputField, 0);
        buttonImage.minWidth = buttonType ? 26 : 9;
        buttonImage.depth = alphaLevel;
        buttonImage.pressed = pressed;
        buttonImage.clickable = true;
        buttonImage.tagWidget = inputField;
        if (inputField.buttons == null) {
            inputField.buttons = new ChartRow[2];
        }

        inputField.buttons[buttonType ? 1 : 0] = buttonImage;
        inputField.depth = alphaLevel;
        buttonImage.forwardHits = true;
        return buttonImage;
    }

    static void drawKeyRows(Graphics g, int x, int y, int width, int height, int layout) {
        if (layout >= 0 && layout <= Shapes.keyLabels.length) {
            g.getDepth();
            Skin skin = g.stroke;
            ColorTone palette = skin.tones[0];
            int bgColor = palette.fillColor;
            int secondary = palette.lineColor;
            int largeThreshold = Font.descentLine;
            if (skin.dark) {
                bgColor = palette.deepColor;
                secondary = palette.fillColor;
            }

            Font keyFont = Font.fontTable[9][0];
            g.setFont(keyFont);
            int rows = Shapes.keyLabels[layout].length;
            int rowHeight = (height - (Font.inset << 2)) / rows;
            int gap = 0;
            int unitWidth = 0;
            int margin = Font.glyphHeight;
            int rowGap = rowHeight >> 3;
            if (rowHeight > largeThreshold) {
                rowGap += rowHeight >> 4;
            }

            int topOffset = height - margin * 2 - rowHeight * rows + rowGap - (rowGap >> 1);

            for (int row = 0; row < rows; row++) {
                int keys = Shapes.keyLabels[layout][row].length;
                if (row < Shapes.keySpans[layout].length && Shapes.keySpans[layout][row] != null) {
                    keys = Shapes.keySpans[layout][row].length;
                }

                float totalWeight = 0.0F;
                for (int k = 0; k < keys; k++) {
                    totalWeight = (float) (totalWeight + Shapes.keyWeights[layout][row][k]);
                }

                if (row == 0) {
                    unitWidth = (int) (width / totalWeight);
                    gap = (unitWidth >> 6) + margin;
                    if (unitWidth > largeThreshold) {
                        gap += unitWidth >> 3;
                    }

                    if (g.stroke.dark) {
                        g.fillQuad(x, y, width, height, ColorTone.adjustBrightness(bgColor, -17), ColorTone.adjustBrightness(bgColor, -34), 0, 0);
                    } else {
                        g.fillQuad(x, y, width, height, ColorTone.adjustBrightness(bgColor, 34), ColorTone.adjustBrightness(bgColor, 17), 0, 0);
                    }
                }

                int rowWidth = 0;
                for (int k = 0; k < keys; k++) {
                    rowWidth = (int) (Shapes.keyWeights[layout][row][k] * unitWidth) + rowWidth;
                }

                int labelIndex = 0;
                int keyX = 1;
                for (int key = 0; key < keys; key++) {
                    char[] labels = Shapes.keyLabels[layout][row];
                    int next = labelIndex + 1;
                    char ch = labels[labelIndex];
                    singleChar[0] = ch;
                    int color;
                    int labelColor;
                    if (ch == 4) {
                        color = g.stroke.dark ? 6724044 : 1127270;
                        labelColor = secondary;
                    } else if (ch != 5 && ch != 2 && ch != 3 && ch != 6 && ch != 7 && ch != 0 && ch != 1) {
                        color = bgColor;
                        labelColor = 16777215;
                    } else if (ch != 3) {
                        color = g.stroke.dark ? 12763842 : 2894892;
                        labelColor = secondary;
                    } else {
                        color = bgColor;
                        labelColor = secondary;
                    }

                    int keyWidth = (int) (Shapes.keyWeights[layout][row][key] * unitWidth);
                    int keyLeft = x + keyX;
                    int keyTop = row * rowHeight + (topOffset + y);
                    int extra;
                    if (key == 0) {
                        extra = (width - rowWidth) / 2;
                    } else if (key == keys - 1) {
                        extra = width - (keyLeft - gap) - keyWidth - 2;
                    } else {
                        extra = 0;
                    }

                    Painter.drawFrame(g, keyLeft, keyTop, keyWidth - gap + extra, rowHeight - rowGap, ColorTone.adjustBrightness(color, 17), color);

                    int labelLength = 1;
                    singleChar[0] = ch;
                    char[] label;
                    if (ch < AppConstants.keyboardLayouts[layout].length) {
                        if (ch == 2 && AppConstants.tickCount < AppConstants.exchangeCodes.length) {
                            label = AppConstants.exchangeCodes[AppConstants.tickCount];
                        } else {
                            label = AppConstants.keyboardLayouts[layout][ch];
                        }
                        if (label != null) {
                            labelLength = label.length;
                        }
                        labelIndex = next;
                    } else {
                        label = singleChar;
                        if (row < Shapes.keySpans[layout].length && Shapes.keySpans[layout][row] != null) {
                            for (int n = 1; next < Shapes.keyLabels[layout][row].length && n < singleChar.length
                                    && n < Shapes.keySpans[layout][row][key]; n++, next++) {
                                singleChar[n - 1] = Shapes.keyLabels[layout][row][next];
                                labelLength++;
                            }

                            if (labelLength > 1) {
                                labelLength--;
                            }
                        }
                        labelIndex = next;
                    }

                    if (ch <= 2 && label == null) {
                        int iconX = (keyWidth - gap + extra - Font.iconSize) / 2 + keyLeft;
                        int iconY = (rowHeight - rowGap - Font.iconSize) / 2 + keyTop;

                        g.fillRect(iconX, iconY, Font.iconSize, Font.iconSize);
                        g.drawDisplay(ChartRow.iconSheet, iconX - Font.iconSize * ch - g.stroke.textColor,
                                iconY - Font.iconSize * 3);
                    } else if (label != null) {

                        g.fillRect(keyLeft + 2, keyTop, keyWidth - gap + extra - 3, rowHeight - rowGap);

                        int background;
                        if (g.stroke.dark) {
                            background = 0;
                        } else {
                            background = labelColor;
                            labelColor = 0;
                        }
                        g.drawCharsShadow(label, 0, labelLength, keyLeft + (keyWidth - gap + extra - g.measureChars(label, 0, labelLength)) / 2,
                                keyTop + rowHeight - rowGap - (rowHeight - rowGap - keyFont.glyphLead) / 2, background, labelColor,
                                -1);
                    }

                    keyX += keyWidth + extra;
                    g.flushGraphics();
                }
            }

            g.setAntialias(true);
        }
    }

    @Override
    public void onAttach() {
        Component root = activeRoot;
        if (root != null && this != root && hasActiveEditor()) {
            root.onAttach();
        } else {
            long now = Config.now();
            if (blinkTime + Shapes.blinkInterval < now) {
                cursorOn = !cursorOn;
                blinkTime = now;
            }

            Component target = root != null ? root.tagWidget : null;
            if (lastEditTime + Shapes.repeatTimeout < now) {
                cursorVisible = true;
            }

            if (this == root) {
                if (target != null) {
                    target.invalidate();
                }

                root.clipAndRepaint(0, 0, root.bounds[2], Font.quarterHeight);
            } else {
                this.invalidate();
            }
        }
    }

    // Returns the first index of the wrapped line at vertical position y, or its last index when toEnd is set.
    int computeScrollIndex(int y, int end, boolean toEnd) {
        int step = font.glyphWidth + font.glyphAdvance + Font.doubleHeight;
        int result = 0;
        int i = 1;
        int remaining = y - this.dragDeltaY;
        if (remaining >= step && this.wordWrap && this.lineBreaks != null) {
            for (; remaining >= step && i < this.lineBreaks.length && this.lineBreaks[i] != 0 && this.lineBreaks[i] <= end; i++) {
                remaining -= step;
                result = this.lineBreaks[i];
            }

            if (toEnd && i > 0 && this.lineBreaks[i] > 0) {
                end = this.lineBreaks[i] - 1;
            }
        }

        return !toEnd ? result : end;
    }

    public void setMask(char c) {
        this.mask = c;
    }

    void dispatchEvent(int c) {
        if (this.tertiaryListener != null) {
            if (this.event == null) {
                this.event = new Event(this, 0, null, this.name);
            } else {
                this.event.setSource(this);
                this.event.setText(this.name);
            }

            this.event.setCode(c);
            this.tertiaryListener.onKeyUp(this.event);
        }

        if (c >= 0 && this.stateCode > 0) {
            dialogWidget.configure(this.popupType, this.stateCode, this.name, this.anchorX, this.anchorY, this.hovered, this, true);
        }
    }

    @Override
    public void setTouchDown(int x, int y, int downX, int downY, boolean finished) {
        if (this.wordWrap) {
            FigurePainter host = this.findRootHost();
            int height = this.bounds[3];
            int contentHeight = this.savedBounds[3];
            if (host.isVerticalSwipe()) {
                if (this.findTouchWidget(0) != null) {
                    host.clearFocusEntry();
                }

                int newTop = this.dragDeltaY + (y - this.lastY) * 2;
                this.lastY = y;
                if (newTop < height - contentHeight - this.velocityY) {
                    newTop = height - contentHeight - this.velocityY;
                }

                if (newTop > this.velocityY) {
                    newTop = this.velocityY;
                }

                if (newTop != this.dragDeltaY) {
                    this.dragDeltaY = newTop;
                    this.invalidate();
                }
            }
        } else {
            super.setTouchDown(x, y, downX, downY, finished);
        }
    }

    public void drawText(Graphics canvas, int left, int top, int availWidth, int availHeight, int a6, int a7, int hintAreaHeight, FigurePainter panel) {
        if (panel == null) {
            closeWith(false, null, false);
            return;
        }

        if (layoutCache[hintAreaHeight] != a6 || cachedKey != availWidth * 2 || drawPool.height < availHeight) {
            synchronized (lock) {
                if (layoutCache[hintAreaHeight] != a6 || cachedKey != availWidth * 2 || drawPool.height < availHeight) {
                    cachedKey = availWidth * 2;
                    Skin skin;
                    if (canvas == null) {
                        skin = Skin.active;
                    } else {
                        skin = canvas.stroke;
                    }
                    Graphics g = drawPool.getGraphics(skin.bgColor);
                    g.stroke = skin;

                    touchState = null;
                    drawKeyRows(g, 0, 0, availWidth, availHeight, a6);
                    layoutCache[hintAreaHeight] = a6;
                }
            }
        }

        if (canvas != null) {
            canvas.fillRect(left, top, availWidth, availHeight);
            drawPool.drawFrom(canvas, left, top);
            int h7 = Font.inset;
            int i8 = Shapes.keyLabels[a6].length;
            int j8 = (availHeight - (h7 << 2)) / i8;
            int l8 = 0;
            int k8 = 0;
            int n8 = Font.glyphHeight;
            int o8 = Font.descentLine;
            int p8 = j8 >> 3;
            if (j8 > o8) {
                p8 += j8 >> 4;
            }

            int q8 = availHeight - n8 * 2 - j8 * i8 + p8 - (p8 >> 1);

            for (int i = 0; i < i8; i++) {
                int r8 = Shapes.keyLabels[a6][i].length;
                if (i < Shapes.keySpans[a6].length && Shapes.keySpans[a6][i] != null) {
                    r8 = Shapes.keySpans[a6][i].length;
                }

                float s8 = 0.0F;
                for (int c = 0; c < r8; c++) {
                    s8 = (float) (s8 + Shapes.keyWeights[a6][i][c]);
                }

                if (i == 0) {
                    k8 = (int) (availWidth / s8);
                    l8 = (k8 >> 6) + n8;
                    if (k8 > o8) {
                        l8 += k8 >> 3;
                    }
                }

                int rowWidth = 0;
                for (int c = 0; c < r8; c++) {
                    rowWidth = (int) (Shapes.keyWeights[a6][i][c] * k8) + rowWidth;
                }

                HitSpot pressedSpot = FigurePainter.focusEntry;
                if (pressedSpot == null || pressedSpot.owner != this || pressedSpot.id >= 1515) {
                    pressedSpot = null;
                }

                int i2 = l8 >> 1;
                int i3 = p8 >> 1;
                int i4 = 0;
                int keyX = 1;

                for (int j4 = 0; j4 < r8; ++j4) {
                    boolean last = j4 == r8 - 1;
                    int l4 = (int) (Shapes.keyWeights[a6][i][j4] * k8);
                    int j5 = left + keyX;
                    int k5 = q8 + top + i * j8;
                    int i5;
                    if (j4 == 0) {
                        i5 = (availWidth - rowWidth) / 2;
                    } else if (last) {
                        i5 = availWidth - (j5 - l8) - l4 - 2;
                    } else {
                        i5 = 0;
                    }

                    int j6 = j4 == 0 ? i2 - 1 : 0;
                    char l9 = Shapes.keyLabels[a6][i][i4++];
                    if (l9 == 0 && AppConstants.modeTwo == 2 && AppConstants.modeOne == 0) {
                        canvas.setColor(1153484);
                        canvas.fillArc(j5 + n8, k5 + n8, n8 * 3, n8 << 1, n8, n8);
                    }

                    if (pressedSpot != null && pressedSpot.id == l9 && Config.now() - lastKeyTime < 300L) {
                        canvas.drawArc(canvas.stroke.tiles[4], j5 + h7, k5 + h7, l4 - l8 + i5 - h7, j8 - p8 - h7, 0);
                    }

                    if (a7 == 1) {
                        if (last) {
                            i5 -= i2 - 1;
                        }

                        this.addHit(a7, this, l9, j5 - i2 + j6, k5 - i3, l4 + i5 - j6, j8, -1, true, false, l9 == 1, 0, 0, panel);
                    }

                    if (i < Shapes.keySpans[a6].length && Shapes.keySpans[a6][i] != null) {
                        for (int k9 = 1; k9 < Shapes.keySpans[a6][i][j4]; ++k9) {
                            ++i4;
                        }
                    }

                    keyX += i5 + l4;
                }
            }
        }

    }

    @Override
    public void paint(Graphics g, int pass, int[] clip, int style, FigurePainter panel) {
        enabled = focusable;   // a field is enabled as the pages set it (setFocusable, as VW's search field)
        boolean plain = this.mask == '\0';
        font = Font.fontTable[alphaLevel][0];
        if (this.mask == '\u0002') {
            // the mask is lifted for a few seconds after a reveal while the keyboard is shown
            plain = boundsChanged && !panel.locked && revealTime != 0L
                    && Math.abs(revealTime - System.currentTimeMillis()) < 7000L;
            if (!plain) {
                this.mask = '\u0001';
            }
        }

        g.setFont(font);
        int textWidth = plain ? g.textWidthIn(alphaLevel, style, name)
                : font.measureChars(Font.fillChars(name, '*'), 0, name == null ? 0 : name.length());
        Component root = activeRoot;
        int width = bounds[2];
        int height = bounds[3];
        int border = Font.glyphHeight;
        int inset = Font.inset;
        int spacing = Font.doubleHeight;
        int lineHeight;
        if (wordWrap) {
            lineHeight = font.glyphWidth + font.glyphAdvance + spacing;
        } else {
            lineHeight = height;
        }

        HitSpot pressedSpot = FigurePainter.focusEntry;
        boolean hasTouch = !sizeChanged && enabled && panel != null && findTouchWidget(0) != null;
        boolean keyboardShown = boundsChanged && !panel.locked;
        boolean touched = hasTouch && (active || keyboardShown) && pressedSpot != null;
        ColorTone normal = g.stroke.tones[zOrder];
        boolean highlighted = enabled && !panel.locked && findTouchWidget(1) != null && !panel.locked;
        ColorTone tone;
        if (!highlighted && !touched && this != hoverWidget) {
            tone = normal;
        } else {
            tone = g.stroke.tones[scrollOffset];
            highlighted = true;
        }

        boolean focused = hoverWidget == this || root != null && root.tagWidget == this;
        ColorTone caretTone = g.stroke.tones[3];
        switch (widgetState) {
            case 3: {
                if ((highlighted || hasTouch || touched) && widgetState != 11) {
                    g.drawArc(tone.lightColor | 0x99000000, paddingLeft + inset, paddingTop + inset,
                            width - paddingLeft - border, height - paddingTop - border, border);
                }

                g.setColor(enabled ? !active && hoverWidget != this ? normal.lightColor : tone.lightColor : tone.fillColor);
                if (width > paddingLeft) {
                    g.fillArc(paddingLeft, paddingTop, width - paddingLeft, height - paddingTop, spacing, spacing);
                    ColorTone focusTone = g.stroke.tones[4];
                    Painter.drawFrame(g, paddingLeft, paddingTop, width - paddingLeft, height - paddingTop,
                            !hasTouch && !touched && !active ? tone.fillColor : focusTone.fillColor,
                            !hasTouch && !touched && hoverWidget != this
                                    ? g.stroke.dark ? ColorTone.contrastOf(tone.deepColor) : tone.deepColor
                                    : g.stroke.dark ? focusTone.lineAltColor : focusTone.lightColor);
                }

                g.fillRect(paddingLeft + inset, paddingTop, width - paddingLeft - border, height - paddingTop - inset);
                int offset;
                if (!wordWrap && marginLeft == 0 && focused) {
                    offset = this.pixelOffset;
                } else {
                    offset = 0;
                }

                if (offset != 0) {
                    g.setOrigin(offset, 0);
                }

                int fontHeight;
                if (font == null) {
                    fontHeight = Font.spaceWidth;
                } else {
                    fontHeight = font.glyphLead;
                }

                int baseline = lineHeight - (lineHeight - paddingTop - fontHeight + (font.glyphAdvance >> 1) >> 1);
                int free = width - paddingLeft - textWidth - (widgetState != 7 && widgetState != 8 ? 0 : fontHeight + spacing);
                int textX = free > 0 ? (free >> 1) + paddingLeft : paddingLeft + border;
                if (marginLeft == 0 && widgetState != 4 && widgetState != 16) {
                    textX = paddingLeft + spacing;
                }

                if (hint != null && !active && (name == null || name.length() == 0)) {
                    g.setColor(ColorTone.adjustBrightness(enabled ? normal.lineColor : normal.lineAltColor, g.stroke.dark ? -34 : 34));
                    g.drawStringAt(hint, textX, baseline);
                } else {
                    g.setColor(!active && this != hoverWidget ? normal.lineColor : tone.lineColor);
                    if (plain) {
                        if (wordWrap) {
                            int lineCount = 0;
                            int length = this.buffer.length();
                            char[] chars = this.buffer.getChars();
                            int maxWidth = bounds[2];
                            int top = this.dragDeltaY;
                            int lineY = top + baseline;
                            int lineX = dragDeltaX + spacing;
                            int caretX = this.scrollX;
                            int caretLineY = 0;
                            int caretPos = this.cursor;
                            boolean caretFound = false;
                            int start = 0;
                            int widest = 0;
                            while (start < length) {
                                int lineWidth = spacing << 1;
                                int end = start;
                                int lastSpace = start;
                                for (; end <= length; end++) {
                                    char ch = '\0';
                                    if (end < length) {
                                        ch = chars[end];
                                        lineWidth += font.charAdvance(ch);
                                    }

                                    if (ch == '\n' || ch == '|' || ch == ' ' || length == end || lineWidth > maxWidth) {
                                        if (lineWidth > maxWidth) {
                                            if (lastSpace > start) {
                                                end = lastSpace;
                                            }
                                            break;
                                        }

                                        if (ch != ' ') {
                                            break;
                                        }

                                        lastSpace = end;
                                    }
                                }

                                if (g != null) {
                                    if (++lineCount > 1) {
                                        if (this.lineBreaks == null || lineCount > this.lineBreaks.length) {
                                            int[] grown = new int[(lineCount >> 6) + 1 << 6];
                                            int[] old = this.lineBreaks;
                                            if (old != null) {
                                                for (int k = 0; k < old.length; k++) {
                                                    grown[k] = old[k];
                                                }
                                            }

                                            this.lineBreaks = grown;
                                        }

                                        this.lineBreaks[lineCount - 1] = start;
                                    }

                                    if (caretPos >= start && caretPos <= end || !caretFound && end + 1 >= length) {
                                        caretLineY = lineY - baseline;
                                        caretX = g.measureChars(chars, start, caretPos - start);
                                        caretFound = true;
                                    }

                                    g.drawCharsBox(chars, start, end - start, lineX, lineY);
                                }

                                lineY += lineHeight;
                                start = end + 1;
                                widest = Math.max(widest, lineWidth);
                            }

                            if (this.lineBreaks != null) {
                                for (; lineCount < this.lineBreaks.length; lineCount++) {
                                    this.lineBreaks[lineCount] = 0;
                                }
                            }

                            savedBounds[2] = widest;
                            savedBounds[3] = lineY - top;
                            lineOffset = caretLineY;
                            this.scrollX = caretX;
                            if (cursorOn && focused && (cursorVisible || AppConstants.modeNone < 6 || root == null || !root.visible)) {
                                g.setColor(caretTone.lineColor);
                                g.drawLine(paddingLeft + caretX + spacing + inset, paddingTop + caretLineY + border + inset,
                                        inset, lineHeight - paddingTop - spacing - border);
                            }
                        } else {
                            g.drawStringAt(name, textX, baseline);
                        }
                    } else {
                        g.drawCharsBox(Font.fillChars(name, '*'), 0, name == null ? 0 : name.length(), textX, baseline);
                    }

                    if (showStatus && stateCode > 0 && width - textX - g.textWidth(name) > g.textWidth(Config.kindLabel(stateCode)) + spacing + border + inset) {
                        g.setColor(enabled ? normal.lineAltColor : normal.dimColor);
                        String status = Config.kindLabel(stateCode);
                        g.drawStringAt(status, width - g.textWidth(status) - border - inset, baseline);
                    }
                }

                if (cursorOn && !wordWrap && focused && (cursorVisible || AppConstants.modeNone < 6 || root == null || !root.visible)) {
                    g.drawLine(paddingLeft + this.scrollX + spacing + inset, paddingTop + border + inset, inset,
                            height - paddingTop - spacing - border);
                }

                if (offset != 0) {
                    g.setOrigin(-offset, 0);
                }

                if (this.caption != null && (paddingLeft != 0 || paddingTop != 0)) {
                    g.flushGraphics();
                    String label = this.caption;
                    int labelWidth;
                    if (paddingLeft == 0 && paddingTop != 0) {
                        labelWidth = width;
                    } else {
                        labelWidth = paddingLeft - border;
                    }

                    if (label != null) {
                        g.fillRect(0, 0, labelWidth, lineHeight);
                        g.setColor(enabled ? normal.midColor : normal.dimColor);
                        int align = this.marginTop;
                        if (align == 0) {
                            textX = 0;
                        } else if (align != 1) {
                            textX = labelWidth - g.textWidth(label);
                        }

                        g.drawStringAt(label, textX, paddingTop == 0 ? baseline : paddingTop - (paddingTop - font.glyphLead >> 1));
                    }
                }

                if (hidden && enabled) {
                    HitSpot spot = addHit(pass, this, widgetState + 512 + (depth << 4), paddingLeft, paddingTop,
                            width - paddingLeft, height - paddingTop, -1, selected, false, widgetState == 11 || depth == 11, false,
                            null, 0, 0, 0, panel);
                    if (spot != null) {
                        touchState = spot;
                        if (parentWidget != null && parentWidget.touchState == null) {
                            parentWidget.touchState = spot;
                        }
                    }
                }

                if (!enabled) {
                    g.drawArc(normal.fillColor | 0x77000000, paddingLeft + border, paddingTop + border,
                            width - paddingLeft - spacing, height - paddingTop - spacing, border);
                }
                break;
            }
            case 27: {
                Component target = this.tagWidget;
                int barHeight = Font.lineSpacing;
                int baseline = barHeight + border - (barHeight - (font == null ? Font.spaceWidth : font.glyphLead) - (font.glyphAdvance >> 1) >> 1);
                if (this.caption != null && target != null) {
                    int labelWidth = g.textWidthIn(4, style, this.caption);
                    ColorTone barTone = g.stroke.tones[5];
                    g.setColor(barTone.fillColor);
                    g.drawLine(0, 0, width, barHeight + inset);
                    g.fillQuad(0, 0, bounds[2], inset, barTone.outlineColor, barTone.fillColor, 0, 0);
                    addHit(pass, this, 1517, paddingLeft, 0, width - paddingLeft - border, Font.quarterHeight, -1,
                            false, false, false, false, null, 0, 0, 0, panel);
                    g.setColor(16184566);
                    g.fillArc(paddingLeft + border, spacing + inset, width - paddingLeft - spacing - border, barHeight, border, border);
                    if (target instanceof InputField && ((InputField) target).buttons != null) {
                        for (int side = 0; side < 2; side++) {
                            if (((InputField) target).buttons[side] != null) {
                                int icon = 36 - side;
                                int iconSize = Font.iconSize;
                                int buttonX = bounds[2] - (side + 1) * barHeight;
                                int pad = barHeight - iconSize >> 1;
                                int shift;
                                if (touched && pressedSpot != null && pressedSpot.id == side + 1515) {
                                    shift = inset;
                                } else {
                                    shift = 0;
                                }

                                g.fillRect(buttonX + pad, pad + border, iconSize, iconSize);
                                g.drawDisplay(ChartRow.iconSheet, shift + buttonX + pad - icon % 8 * iconSize,
                                        shift + pad + border - icon / 8 * iconSize);
                                addHit(pass, this, side + 1515, buttonX, 0, barHeight, barHeight, -1, false, false, true,
                                        false, null, 0, 0, 0, panel);
                                g.flushGraphics();
                            }
                        }
                    }

                    g.fillRect(0, 0, paddingLeft - border, barHeight);
                    g.setFont(Font.boldFonts[0]);
                    g.drawStringShadow(this.caption, paddingLeft - border - labelWidth, baseline, barTone.lineColor, barTone.fillColor, -1);
                    g.flushGraphics();
                    int offset = this.pixelOffset;
                    g.fillRect(paddingLeft, border, width - paddingLeft - spacing, barHeight);
                    if (offset != 0) {
                        g.setOrigin(offset, 0);
                    }

                    if (target.active) {
                        g.setColor(caretTone.lineColor);
                        if (this.mask == '\0') {
                            g.drawStringAt(this.tagWidget.name, paddingLeft + spacing, baseline);
                        } else {
                            g.drawCharsBox(g.fillChars(this.tagWidget.name, '*'), 0, name == null ? 0 : name.length(),
                                    paddingLeft + spacing, barHeight - spacing);
                        }
                    }

                    if (cursorOn && (cursorVisible || AppConstants.modeNone < 6)) {
                        g.setColor(caretTone.lineColor);
                        g.drawLine(paddingLeft + this.scrollX + spacing + inset, spacing + border, (border >> 2) + 1,
                                barHeight - spacing - spacing);
                    }

                    if (offset != 0) {
                        g.setOrigin(-offset, 0);
                    }

                    g.flushGraphics();
                }

                int keyboardTop;
                if (this.caption != null) {
                    keyboardTop = barHeight;
                } else {
                    keyboardTop = 0;
                }

                drawText(g, 0, keyboardTop, bounds[2], bounds[3] - keyboardTop, AppConstants.modeNone, pass,
                        panel.bounds[2] > panel.bounds[3] ? 1 : 0, panel);
                break;
            }
            default:
                break;
        }
    }

    void layoutText(Graphics g, boolean reset) {
        int width = bounds[2];
        if (mask != '\0') {
            scrollX = Font.fontTable[alphaLevel][0].measureRange(g != null ? g.fillChars(name, '*') : Font.fillChars(name, '*'), 0, this.cursor);
        } else {
            int end = this.cursor;
            int start;
            if (wordWrap) {
                start = computeScrollIndex(lineOffset, end, false);
                end = computeScrollIndex(lineOffset, end, true);
            } else {
                start = 0;
            }

            scrollX = Font.substringWidthAt(alphaLevel, 0, name, start, end - start);
        }

        int visible = width - (paddingLeft + Font.glyphHeight * 3);
        if (widgetState != 27) {
            visible -= Font.glyphHeight;
        }

        if (visible != 0 && !wordWrap) {
            if (scrollX + pixelOffset < 0) {
                pixelOffset = -scrollX;
            } else if (scrollX + pixelOffset > visible) {
                pixelOffset = visible - scrollX;
            } else if (reset && pixelOffset < visible && pixelOffset < visible - scrollX) {
                pixelOffset = Math.min(visible - scrollX, 0);
            }
        }

        InputField root = activeRoot;
        if (root != null && this != root && root.tagWidget != null) {
            root.name = name;
            root.cursor = this.cursor;
            root.layoutText(g, reset);
        }

        invalidate();
    }

    @Override
    public void onHit(HitSpot spot, int code, int x, int y, boolean released) {
        if (released) {
            int localY = y - absoluteBounds[1];
            int localX = x - absoluteBounds[0];
            handling:
            switch (widgetState) {
                case 3:
                    if (active && code == 10013) {
                        break;
                    }

                    if (active) {
                        if (activeRoot == null && code != 10014) {
                            if (this.name != null) {
                                int caretX = 0;
                                int end = this.buffer.length();
                                char[] chars = this.buffer.getChars();
                                int remaining = localX - paddingLeft;
                                int index = 0;
                                if (wordWrap) {
                                    index = computeScrollIndex(localY, end, false);
                                    end = computeScrollIndex(localY, end, true);
                                }

                                if (remaining > 0) {
                                    while (index < end) {
                                        int charWidth = font.charAdvance(mask == '\0' ? (int) chars[index] : 42);
                                        if (remaining < charWidth) {
                                            end = index;
                                            break;
                                        }

                                        remaining -= charWidth;
                                        index++;
                                        caretX = charWidth + caretX;
                                    }

                                    this.cursor = end;
                                    scrollX = caretX;
                                    blinkTime = Config.now();
                                    cursorOn = true;
                                    invalidate();
                                }

                                eventSink.requestIdle();
                                dialogWidget.prepare(popupType, stateCode, this.name, anchorX, anchorY, hovered, this, false);
                            }
                            requestFocus(this);   // a tap on the open field brings the keyboard up again
                            break;
                        }

                        closeWith(false, null, false);
                        break;
                    }

                    onPointerDown(activeRoot != null ? 1024 : localX, localY, true, false);
                    break;
                case 27:
                    if (visible && tagWidget != null && spot != null) {
                        if (spot.id == 1517) {
                            String targetText = tagWidget.name;
                            if (targetText != null) {
                                int caretX = 0;
                                int length = targetText.length();
                                int remaining = localX - paddingLeft;
                                int index = 0;
                                if (wordWrap) {
                                    index = computeScrollIndex(localY, length, false);
                                    length = computeScrollIndex(localY, length, true);
                                }

                                if (remaining > 0) {
                                    while (true) {
                                        if (index >= length) {
                                            index = length;
                                            break;
                                        }

                                        int charWidth = font.charAdvance(mask == '\0' ? (int) targetText.charAt(index) : 42);
                                        if (remaining < charWidth) {
                                            break;
                                        }

                                        remaining -= charWidth;
                                        index++;
                                        caretX = charWidth + caretX;
                                    }

                                    this.cursor = index;
                                    scrollX = caretX;
                                    if (tagWidget instanceof InputField) {
                                        ((InputField) tagWidget).cursor = index;
                                        ((InputField) tagWidget).scrollX = caretX;
                                    }
                                }
                            }
                            break;
                        }

                        if (spot.id != 1515 && spot.id != 1516) {
                            for (int layout = 0; layout < Shapes.keyLabels.length; layout++) {
                                for (int row = 0; row < Shapes.keyLabels[layout].length; row++) {
                                    if (Shapes.keyLabels[layout][row] != null) {
                                        for (int k = 0; k < Shapes.keyLabels[layout][row].length; k++) {
                                            if (spot.id == Shapes.keyLabels[layout][row][k]) {
                                                boolean relayout;
                                                switch (spot.id) {
                                                    case 0:
                                                        AppConstants.modeOne = AppConstants.modeOne == 0 ? 1 : 0;
                                                        refreshKeys();
                                                        relayout = true;
                                                        break;
                                                    case 1:
                                                        if (tagWidget != null) {
                                                            tagWidget.handleKey(AppConstants.offsetMinus8, 0, 0, true, 0);
                                                        }
                                                        relayout = false;
                                                        break;
                                                    case 2:
                                                        AppConstants.tickCount = AppConstants.tickCount == 0 ? 1 : 0;
                                                        refreshKeys();
                                                        relayout = true;
                                                        break;
                                                    case 3:
                                                        if (tagWidget != null) {
                                                            tagWidget.handleKey(32, 0, 0, true, 0);
                                                        }
                                                        relayout = false;
                                                        break;
                                                    case 4:
                                                        if (tagWidget != null && tagWidget.active) {
                                                            tagWidget.closeWith(true, null, true);
                                                        }
                                                        relayout = false;
                                                        break;
                                                    case 5:
                                                        AppConstants.modeTwo = AppConstants.modeTwo == 2 ? 0 : 2;
                                                        refreshKeys();
                                                        relayout = true;
                                                        break;
                                                    case 6:
                                                        AppConstants.modeTwo = AppConstants.modeTwo == 1 ? 0 : 1;
                                                        refreshKeys();
                                                        relayout = true;
                                                        break;
                                                    case 7:
                                                        AppConstants.modeTwo = 0;
                                                        refreshKeys();
                                                        relayout = true;
                                                        break;
                                                    default:
                                                        if (tagWidget != null) {
                                                            tagWidget.handleKey(spot.id, 0, 0, true, 0);
                                                        }
                                                        relayout = false;
                                                        break;
                                                }

                                                if (relayout) {
                                                    needsRedraw = true;
                                                    invalidate();
                                                }
                                                break handling;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }

                        stepSpinner(spot.id == 1515);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void setContent(String text) {
        this.buffer.setLength(0);
        this.buffer.append(text);
        this.name = text;
    }

    public void setLabel(String string, FigurePainter panel) {
        this.caption = string;
        if (this == activeRoot) {
            int labelWidth = 0;
            int spacing = Font.glyphHeight * 2;
            int panelWidth = panel != null ? panel.bounds[2] / 2 : 0;
            labelWidth = Math.max(40, Math.min(Font.stringWidthAt(4, 0, string), panelWidth));
            this.paddingLeft = labelWidth + spacing;
        }

    }

    @Override
    public void closeWith(boolean var1, GlyphRun supportRecord, boolean invokeListener) {
        if (this.active) {
            this.active = false;
        }

        Component rootWidget = activeRoot;
        this.pixelOffset = 0;
        this.scrollX = 0;
        this.cursor = 0;
        this.cursorOn = false;
        boolean hasRootWidget = rootWidget != null && rootWidget.visible;

        this.closeCode = var1 ? 10 : 0;
        if (var1) {
            if (this.listener != null) {
                this.listener.onKeyDown(new Event(this, this.anchorX, supportRecord, this.name));
            }

            this.savedText = this.name;
        } else {
            if (this.popupType == 1) {
                this.name = this.savedText;
            }

            if (invokeListener) {
                this.postEvent(this, 10015, null, 0);
            }
        }

        Component var7 = this.tagWidget;
        if (var7 != null && var7.active) {
            var7.name = this.name;
            var7.closeWith(var1, supportRecord, invokeListener);
        }

        dialogWidget.clearItems();
        Desktop host = dialogWidget.findRootHost();   // and the chooser closes with the field
        if (host != null) host.dismiss(dialogWidget);
        Desktop desktop = this.findRootHost();
        boolean select = false;
        if (desktop != null) {
            select = hoverWidget == this;
            desktop.clearFocus();
        }

        if (var1) {
            if (desktop != null) {
                desktop.releaseTouch(this.touchState);
            }

            this.postEvent(this, -1, null, 0);
        }

        if (!var1) {
            if (select) {
                hoverWidget = null;
            }

            if (rootWidget != null) {
                rootWidget.overlayWidget = null;
                rootWidget.widgetType = -1;
            }
        }

        if (hasRootWidget && desktop != null) {
            desktop.dismissFocus(this.closeCode);
        } else if (rootWidget != null) {
            rootWidget.tagWidget = null;
        } else if (var1 && select) {
            desktop.dispatchHit(this, this.touchState, this.closeCode != 10 ? 6 : 10, false);
        }

        this.invalidate();
    }

    @Override
    public boolean handleKey(int key, int flags, int eventType, boolean hardwareKey, int counter) {
        Desktop overlay = this.findRootHost();
        boolean handled;
        lastKeyTime = Config.now();
        InputField dialogField = activeRoot;
        int character = key;
        if (key != 3 && key != 7) {
            if (this.buttons == null && (eventType == 1 || eventType == 6 && key != 45) && this.dispatchFlag(eventType == 1, true)) {
                return true;
            }
        } else if (this.dispatchFlag(key == 3, false)) {
            return true;
        }

        if (counter < 3) {
            if (this == dialogField && dialogField.tagWidget != null) {
                return dialogField.tagWidget.handleKey(character, flags, eventType, hardwareKey, counter++);
            }

            if (this.buttons != null) {

                if (eventType == 6 || eventType == 1 || (this.mode & FLAG_NUMERIC) != 0 && (key == 43 || key == 45)) {
                    int widgetIndex = eventType == 1 || character == 43 ? 1 : 0;
                    if (this.buttons[widgetIndex] != null) {
                        if (character != 45 || this.name != null && this.name.trim().length() > 0) {
                            return this.onFocusChanged(eventType == 1 || character == 43);
                        }
                    }
                }
            }

            if (this.parentWidget != null && this.widgetState == 11 && (character == 43 || character == 45 && eventType == 6)) {
                return this.stepSpinner(character == 43);
            }

            if (this.parentWidget != null && this.parentWidget != overlay) {
                if (this.widgetState != 3 || !this.active && character != AppConstants.offsetMinus8 && character != AppConstants.offsetMinus7 && character < 32) {
                    return this.parentWidget.handleKey(character, flags, eventType, hardwareKey, counter++);
                }
            }
        }

        if (character != AppConstants.offsetMinus6 && (this.wordWrap && (dialogField == null || !dialogField.visible)
                || character != 10 && eventType != 8)) {
            if (character == AppConstants.offsetMinus8 || character == AppConstants.offsetMinus7) {
                if (this.widgetState == 3 || this.widgetState == 27) {
                    this.onPointerDown(-1, -1, true, false);
                    boolean useCtrl = this.wasFocused;
                    this.wasFocused = false;
                    if (this.buffer.length() > 0 && this.cursor > 0) {
                        if (this.cursor > this.buffer.length()) {
                            this.cursor = this.buffer.length();
                        }

                        if (useCtrl && this.cursor == this.buffer.length()) {
                            this.buffer.setLength(0);
                            this.cursor = 0;
                        } else {
                            this.buffer.deleteCharAt(--this.cursor);
                        }

                        this.name = this.buffer.toString();
                        if (dialogField != null) {
                            dialogField.name = this.name;
                            dialogField.cursor = this.cursor;
                        }

                        if (AppConstants.modeOne == 1 && (this.mode & FLAG_ONE_SHOT) != 0 && this.name.length() == 0) {
                            AppConstants.modeOne = 0;
                            refreshKeys();
                            if (dialogField != null) {
                                dialogField.invalidate();
                            }
                        }
                    }

                    this.layoutText(null, true);
                    this.dispatchEvent(0);
                    cursorVisible = true;
                }
            } else if (eventType != 2 && eventType != 5) {
                if (eventType != 16 && eventType != 15) {
                    if (this.wordWrap && this.lineBreaks != null && (eventType == 1 || eventType == 6)) {
                        if (this.widgetState == 3 || this.widgetState == 27) {
                            int step = font.glyphWidth + font.glyphAdvance + Font.doubleHeight;
                            int caretX = this.absoluteBounds[0] + this.scrollX;
                            int tapX = font.fontOrigin + caretX;
                            int lineOffset = this.lineOffset;
                            this.onHit(null, 0, tapX, this.absoluteBounds[1] + lineOffset + (eventType == 1 ? -1 : 1) * step, true);
                        }
                    } else if (character == 127) {
                        synchronized (this.buffer) {
                            if (this.cursor < this.buffer.length()) {
                                this.buffer.deleteCharAt(this.cursor);
                                this.name = this.buffer.toString();
                                this.dispatchEvent(0);
                            }
                        }
                    } else if (character < 32 && character != 10 && character != 5 && character != 2
                            || this.widgetState != 27 && (this.widgetState != 3 || !this.active && character <= 45)) {
                        if (eventType != 2 && eventType != 5) {
                            if (hoverWidget == null || hoverWidget.parentWidget == overlay) {
                                return false;
                            }

                            Component parent = hoverWidget.parentWidget;
                            if (parent != null && parent.visible && parent != overlay) {
                                parent.handleKey(character, flags, eventType, hardwareKey, counter);
                            }
                        } else {
                            if (hasActiveEditor()) {
                                return false;
                            }

                            if (eventType == 2) {
                                if (this.cursor > 0) {
                                    --this.cursor;
                                    this.layoutText(null, false);
                                    cursorVisible = true;
                                }
                            } else if (this.cursor < this.buffer.length()) {
                                if (cursorVisible) {
                                    ++this.cursor;
                                }
                                this.layoutText(null, false);
                            }
                        }
                    } else {
                        boolean appendMode = true;
                        if (!this.active) {
                            this.activate(this);
                            this.onPointerDown(-1, -1, true, false);
                        }

                        synchronized (this.buffer) {
                            if ((this.mode & FLAG_ALPHA) != 0) {
                                char[] keyset;
                                if (!Painter.keyboardFlag && !hardwareKey) {
                                    keyset = null;
                                } else {
                                    keyset = Shapes.keyCharacters(keyBuffer, character, AppConstants.modeNone);
                                }

                                if (keyset == null && character < 32) {
                                    this.lastChar = character;
                                    cursorVisible = true;
                                } else {
                                    if (!Painter.keyboardFlag && !hardwareKey || keyset == null) {
                                        cursorVisible = true;
                                    }

                                    appendMode = cursorVisible;
                                    int appendCount = 0;
                                    if (keyset != null) {
                                        int k = 0;
                                        while (k < keyset.length && keyset[k] != 0) {
                                            ++k;
                                            ++appendCount;
                                        }
                                    }

                                    if (!appendMode && character == this.lastChar) {
                                        ++this.repeatCount;
                                    } else {
                                        appendMode = true;
                                        this.lastChar = character;
                                        this.repeatCount = 0;
                                    }

                                    this.lastChar = character;
                                    if (keyset != null) {
                                        if (this.repeatCount >= appendCount) {
                                            this.repeatCount -= appendCount;
                                        }

                                        character = keyset[this.repeatCount];
                                    }
                                }
                            }

                            boolean numeric = Shapes.isNumericChar(character);
                            if ((this.mode & FLAG_NUMERIC) == 0 && numeric
                                    || (this.mode & FLAG_ALPHA) == 0 && !numeric) {
                                if (this.forwardKeys) {
                                    this.dispatchEvent(character);
                                }
                                return false;
                            }

                            if (!this.active && this != activeRoot) {
                                this.onPointerDown(-1, -1, false, false);
                            }

                            if (dialogField != null) {
                                character = Shapes.applyCase(character, AppConstants.tickCount, false);
                            }

                            if (character >= 32 || character == 10) {
                                if (appendMode) {
                                    this.buffer.insert(this.cursor++, (char) character);
                                } else {
                                    this.buffer.setCharAt(this.cursor - 1, (char) character);
                                }

                                this.name = this.buffer.toString();
                                if ((this.mode & FLAG_ONE_SHOT) != 0
                                        && AppConstants.modeTwo == 2 && AppConstants.modeOne == 0) {
                                    AppConstants.modeOne = 1;
                                    refreshKeys();
                                    if (dialogField != null) {
                                        dialogField.invalidate();
                                    }
                                }
                            }

                            this.layoutText(null, false);
                            this.dispatchEvent(0);
                            lastEditTime = Config.now();
                            cursorVisible = false;
                        }
                    }
                } else if (this.widgetState == 3 || this.widgetState == 27) {
                    int oldTop = this.cursor;
                    int newTop = this.buffer.length();
                    if (eventType != 15) {
                        if (eventType == 16) {
                            newTop = 0;
                        } else {
                            newTop = oldTop;
                        }
                    }

                    if (this.cursor != newTop) {
                        this.cursor = newTop;
                        this.layoutText(null, false);
                        if (dialogField != null) {
                            dialogField.invalidate();
                        }
                    }
                }
            } else if (this.widgetState == 3 || this.widgetState == 27) {
                int i = this.cursor;
                int textLen = this.buffer.length();
                if (eventType == 5 && i < textLen) {
                    ++i;
                } else if (eventType == 2 && i > 0) {
                    --i;
                }

                if (this.cursor != i) {
                    this.cursor = i;
                    this.layoutText(null, false);
                    if (dialogField != null) {
                        dialogField.invalidate();
                    }
                }
            }

            this.invalidate();
            if (hasActiveEditor()) {
                dialogField.clipAndRepaint(0, 0, dialogField.bounds[2], Font.quarterHeight);
            }
            handled = true;
        } else {
            GlyphRun record;
            if (character != 10 && eventType != 8 || this.stateCode <= 0 || dialogWidget.count <= 0) {
                record = null;
            } else {
                record = dialogWidget.getSelectedItem();
                if (record != null) {
                    this.name = this.anchorX == 100 ? record.nameExcluding(-1) :
                            (this.anchorX == 0 ? record.name : record.getPart(this.anchorX));
                }
            }

            this.closeWith(true, record, character == 10);
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean dispatchFlag(boolean forward, boolean push) {
        boolean confirmVisible = true;
        if (this.wordWrap) {
            int top = this.bounds[3];
            int bottom = this.savedBounds[3];
            int linePitch = font.glyphWidth + font.glyphAdvance;
            int lineWrapStep = Font.doubleHeight + linePitch;

            int step = lineWrapStep * (push ? 1 : (top / lineWrapStep)) * (forward ? 1 : -1);
            int newTop = this.dragDeltaY + step;
            if (newTop < top - bottom - this.velocityY) {
                newTop = top - bottom - this.velocityY;
            }

            if (newTop > this.velocityY) {
                newTop = this.velocityY;
            }

            if (newTop != this.dragDeltaY) {
                int oldTop = this.dragDeltaY - this.dragDeltaY;
                this.dragDeltaY = newTop;
                int caretX = this.absoluteBounds[0] + this.scrollX;
                this.onHit(null, 0, font.fontOrigin + caretX, oldTop + (this.absoluteBounds[1] + this.lineOffset), true);
                this.invalidate();
                return confirmVisible;
            }

            int caretX = this.absoluteBounds[0] + this.scrollX;
            int tapX = font.fontOrigin + caretX;
            int originY = this.absoluteBounds[1];
            this.onHit(null, 0, tapX, this.lineOffset + originY + (forward ? step : -step), true);
            this.invalidate();
        }

        return false;
    }

    public void replaceLastChar(char c) {
        int len = this.buffer.length();
        if (len > 0) {
            this.buffer.setCharAt(len - 1, c);
            this.name = this.buffer.toString();
        }
    }

    public void setPopupInfo(int type, int stateCode, int requestedRect, int requestedCol, boolean allowPaint) {
        this.popupType = type;
        this.stateCode = stateCode;
        this.anchorX = requestedRect;
        this.anchorY = requestedCol;
        if (type != 3) {
            this.savedBr = stateCode;
        }

        if (allowPaint) {
            if (stateCode > 0) {
                dialogWidget.tagWidget = this;
            } else {
                dialogWidget.tagWidget = null;
            }
        }

    }

    @Override
    public void onPointerDown(int x, int y, boolean keepExisting, boolean rebuild) {
        if (this.enabled) {
            boolean var6 = this.selectAllOnEdit && !this.active;
            if ((!this.active || rebuild) && this.widgetState != 27 && this.findRootHost() != null) {
                this.active = true;
                this.wasFocused = var6;
                this.savedText = this.name;
                if (this.name == null || !keepExisting) {
                    this.name = "";
                }

                if (this.popupType == 1) {
                    this.name = "";
                } else if (this.popupType == 5 && this.secondaryListener instanceof Component) {
                    ((Component) this.secondaryListener).onChildAdded(this);
                }

                this.buffer.setLength(0);
                this.buffer.append(this.name);
                int end = this.buffer.length();
                char[] chars = this.buffer.getChars();
                this.pixelOffset = 0;
                int textLength;
                if (x == -1) {
                    textLength = end << 8;
                } else {
                    textLength = x - this.paddingLeft;
                }

                int scrollWidth;
                if (textLength > 0) {
                    int c = 0;
                    if (this.wordWrap) {
                        c = this.computeScrollIndex(y, end, false);
                        end = this.computeScrollIndex(y, end, true);
                    }

                    scrollWidth = 0;
                    while (c < end) {
                        int charWidth = font.charAdvance(this.mask == '\0' ? (int) chars[c] : 42);
                        if (textLength < charWidth) {
                            end = c;
                            break;
                        }

                        scrollWidth += charWidth;
                        c++;
                        textLength -= charWidth;
                    }
                } else {
                    scrollWidth = 0;
                }

                this.cursor = end;
                this.scrollX = scrollWidth;
                this.lastChar = -1;
                this.repeatCount = 0;
                this.cursorOn = false;
                InputField dialog = activeRoot;
                boolean var26 = dialog == null;
                FigurePainter overlayHost = this.findRootHost();
                this.requestFocus(this);
                overlayHost.overlayWidget = this;
                int[] panelBounds = overlayHost.getAbsoluteBounds();
                int margin = Config.layoutFlags[0] == 0 ? (Font.baseline + Font.bottomLine >> 1) : Font.baseline;
                int popupHeight = Math.min(Math.max(panelBounds[3] - margin * 5 / 2 - (Font.lineSpacing << 1), Font.baseline * 4),
                        Math.min(Font.descentLine * 8 + Font.lineSpacing, Math.max(Font.baseline * 6, (panelBounds[3] / 3 * 4 + 1) / 4)));
                this.activate(this);
                if (!var26) {
                    if (dialog.tagWidget != this && dialog.tagWidget != null) {
                        dialog.tagWidget.closeWith(false, null, true);
                    }

                    dialog.cursor = end;
                    dialog.scrollX = scrollWidth;
                    dialog.pixelOffset = 0;
                    dialog.cursorOn = false;
                    popupHeight += Font.quarterHeight + Font.glyphHeight;
                }

                this.layoutText(null, false);
                if (dialog != null && overlayHost != null) {
                    dialog.popupType = this.popupType;
                    dialog.savedBr = this.savedBr;
                    dialog.stateCode = this.stateCode;
                    eventSink.requestTransition((Desktop) Config.rootScreen, dialog, popupHeight, false, this, this.caption == null ? "Edit:" : this.caption, false);
                } else {
                    eventSink.requestIdle();
                    dialogWidget.prepare(this.popupType, this.stateCode, this.name, this.anchorX, this.anchorY, this.hovered, this, false);
                }

            }
        }
    }

    boolean stepSpinner(boolean up) {
        Component widget = this.tagWidget;
        boolean handled = false;
        if (widget instanceof InputField && ((InputField) widget).buttons != null && widget != null) {
            widget.onFocusChanged(up);
            handled = true;
        }

        return handled;
    }

    @Override
    public void onHitDismiss(HitSpot spot) {
        boolean closeEditor = true;

        if (this.widgetState == 3) {
            if (this.active) {
                this.closeWith(false, null, spot != null && spot.owner != null && spot.owner.widgetState == 3 && closeEditor);
            }
        } else if (this.widgetState == 27 && this.tagWidget != null && this.tagWidget.active &&
                (spot == null || this.tagWidget != spot.owner && spot.owner != this && !(spot.owner instanceof ListMenu))) {
            this.tagWidget.closeWith(false, null, spot != null && spot.owner != null && spot.owner.widgetState == 3 && closeEditor);
        }

    }

    public void activate(Component w) {
        if (tagWidget != w) {
            tagWidget = w;
            AppConstants.modeTwo = (this.mode & FLAG_ALPHA) == 0 ? 0 : 2;
            if ((this.mode & FLAG_RESET_SHIFT) != 0) {
                AppConstants.tickCount = 0;
            }

            if (Config.autoCapitalize != 0 && (this.mode & FLAG_SHIFT_ON) != 0) {
                AppConstants.tickCount = 1;
            }

            if ((this.mode & FLAG_ONE_SHOT) != 0 && w != null && (w.name == null || w.name.length() == 0)) {
                AppConstants.modeOne = 0;
            }

            if ((this.mode & FLAG_SHIFT_LOCK) != 0) {
                AppConstants.modeOne = 1;
            }

            int gridRowsTest = (this.mode & FLAG_EXTRA) != 0 ? 1 : 0;
            if (gridRowsTest != AppConstants.gridRows) {
                AppConstants.gridRows = gridRowsTest;
                layoutCache[1] = -1;
                layoutCache[0] = -1;
                Component root = activeRoot;
                if (root != null) {
                    root.needsRedraw = true;
                }

                AppConstants.tickCount = 0;
            }

            refreshKeys();
        }

        Config.notifyEditSource(this.savedBr);
    }

    @Override
    public void setName(String string) {
        super.setName(string);
        InputField dialog = activeRoot;
        if (this.active) {
            if (this.findRootHost() != null) {
                synchronized (this.buffer) {
                    if (string == null) {
                        string = "";
                    }
                    this.buffer.setLength(0);
                    this.buffer.append(string);
                    this.pixelOffset = 0;
                    this.cursor = string.length();
                    this.layoutText(null, false);
                    if (dialog != null) {
                        dialog.pixelOffset = this.pixelOffset;
                        dialog.name = this.name;
                        dialog.cursor = this.cursor;
                    }
                }
            }
        } else {
            this.buffer.setLength(0);
            this.buffer.append(string);
        }
    }

    @Override
    public void onVisibilityChanged(boolean m) {
        InputField dialog = activeRoot;
        if (dialog != null && dialog.cursorOn) {
            dialog.cursorOn = false;
            dialog.invalidate();
        }

        if (this.cursorOn) {
            this.cursorOn = false;
            this.invalidate();
        }

        if (dialog != null) {
            Desktop desktop = dialog.findRootHost();
            if (desktop != null) {
                desktop.dismissFocus(0);
            }
        }

    }

    // Steps the numeric value up or down by an increment that depends on the value kind and magnitude.
    @Override
    public boolean onFocusChanged(boolean type) {
        double v = Config.parseNumber(this.name, (int[]) null);
        boolean result;
        if (v != v) {
            result = false;
        } else {
            if (v > 0.0 || type) {
                double scale = 1.0;
                boolean exact = false;
                switch (this.depth) {
                    case 2:
                        scale = this.formatCode == 89.0 ? 1.0E-4D
                                : ((this.formatCode != 67.0 ? 1 : 0) | (this.formatCode != 80.0 ? 1 : 0)) != 0 && v > 0.0
                                && (type ? v < 1.0 : v <= 1.0) ? 0.001 : 0.01;
                        if (this.formatCode != 70.0 && this.formatCode != 67.0 && this.formatCode != 80.0) {
                            if (this.formatCode != 84.0) {
                                long var6 = Math.round(100000.0 * v);
                                int var4;
                                if (this.decimals > 0 && this.decimals < 10) {
                                    var4 = Config.tickSize(var6, this.decimals);
                                } else {
                                    var4 = 10;
                                }

                                if (this.decimals > 0 && this.decimals < 10) {
                                    if (!type) {
                                        var4 = -var4;
                                    }
                                    var4 = Config.tickSize(var4 + var6, this.decimals);
                                }

                                if (var6 % var4 != 0L) {
                                    long aligned = var6 + (type ? -(var6 % var4) : var4 - var6 % var4);
                                    v = aligned / 100000.0;
                                    if (!type) {
                                        var4 = -var4;
                                    }
                                    var4 = Config.tickSize(var4 + aligned, this.decimals);
                                    if (aligned % var4 != 0L) {
                                        v = ((type ? -(aligned % var4) : var4 - aligned % var4) + aligned) / 100000.0;
                                    }
                                }

                                exact = true;
                                scale = var4 / 100000.0;
                                break;
                            }

                            if (v >= 100.0) {
                                scale = 0.05;
                            }

                            if (v >= 200.0) {
                                scale = 0.25;
                            }
                            break;
                        }

                        if (v >= 100.0) {
                            scale = 0.05;
                        }

                        if (v >= 200.0) {
                            scale = 0.25;
                        }
                        break;

                    case 3:
                        if (this.formatCode > 0.0 && this.formatCode < 50.0) {
                            scale = v > 0.0 && v < 1.0 ? 0.001 : 0.01;
                            break;
                        }
                        scale = 0.25;
                        break;

                    case 4:
                        if (this.formatCode > 0.0 && this.formatCode < 40.0) {
                            scale = 1.0;
                        } else if (this.formatCode > 0.0 && this.formatCode < 80.0) {
                            scale = 2.0;
                        } else if (this.formatCode > 0.0 && this.formatCode < 400.0) {
                            scale = 10.0;
                        } else if (this.formatCode >= 4000.0) {
                            scale = 100.0;
                        } else {
                            scale = 50.0;
                        }
                        break;

                    case 8:
                    case 10:
                        scale = 1.0;
                        break;

                    case 9:
                        scale = 0.1;
                        break;

                    default:
                        if (v >= 5000.0) {
                            scale = 500.0;
                        } else if (v >= 500.0) {
                            scale = 50.0;
                        } else if (v >= 100.0) {
                            scale = 10.0;
                        } else if (v >= 50.0) {
                            scale = 5.0;
                        }
                        break;
                }

                if (this.depth == 0 && scale > 1.0) {
                    v -= v % scale;
                } else if (this.depth == 2 && !exact && v > 1.0) {
                    double var8 = v % scale;
                    v -= var8;
                    if (type && 1.0E-5D + var8 >= scale) {
                        scale *= 2.0;
                    } else if (!type && var8 * 3.0 >= scale) {
                        scale = 0.0;
                    }
                }

                Config.formatNumber(Math.max(0.0, (!type ? -scale : scale) + v),
                        this.depth != 0 && this.depth != 8 && this.depth != 10 ? 2 : 0,
                        this.depth != 0 && this.depth != 8 && this.depth != 10 ? 4 : 0,
                        false, true, this.buffer, false);
                String var7 = this.buffer.toString();
                this.setName(var7);
                this.cursor = var7.length();
                this.scrollX = Font.substringWidthAt(this.alphaLevel, 0, var7, 0, this.cursor);
                this.pixelOffset = 0;
                InputField c = activeRoot;
                if (c != null && c.tagWidget == this) {
                    c.cursor = this.cursor;
                    c.scrollX = this.scrollX = Font.substringWidthAt(c.alphaLevel, 0, var7, 0, this.cursor);
                    c.pixelOffset = 0;
                }

                this.dispatchEvent(-1);
            }

            this.invalidate();
            result = true;
        }

        return result;
    }

}
