/*
 * Edits one step of an expression as a row of widgets: the constructor copies a 16-int record,
 * derives a kind from its opcode, and builds a primary label for the operation, a secondary label
 * for its variant, four input fields with two step buttons each, a prefix toggle and a suffix
 * operator label. setBounds places these on one or two rows, and applyTo shows or hides them on
 * the host. findChild fills a menu tagged 1400 or 1401, and onKeyDown applies the choice by
 * recomputing kind, value, field count and button flags before asking the host to update, relayout
 * and save. saveState writes the row back in the layout the constructor reads, and the updating
 * flag stops onKeyUp from saving while the row rewrites its own field texts.
 */
package com.quarania.and;

public class ExpressionRow extends Component
{
    /**
     * Caches the strings nameOf returns, 64 slots per array: one array for plain indices and one
     * for vector names prefixed with "V"; indices past 63 are rebuilt on every call.
     */
    public static String[] plainLabels = new String[64];
    public static String[] vectorLabels = new String[64];
    OrderList canvas;
    ListMenu menu;
    ListMenu submenu;
    /**
     * Private copy of the 16-int record. Index 0 holds the opcode, 1 or 4 holds the value, 9 holds
     * the prefix toggle, and the input slots depend on kind, as the constructor and saveState
     * show.
     */
    public int[] params;
    /**
     * When the opcode is 17 or 18, scale - 1 (at least 1) picks the vector name used as the
     * default first operand.
     */
    public int scale;
    /**
     * 0 to 4 as mapped by kindOf; 1 is the vector kind that reads its value from params[1] instead
     * of params[4].
     */
    public int kind;
    public int opcode;
    public int value;
    TradeWindow host;
    /**
     * True for every non-vector kind; for the vector kind only when
     * FibonacciEditor.mappedValue(value, 5) is positive. When true, input 0 holds a name rather
     * than a number and the input slots start at params[2] instead of params[3].
     */
    boolean hasExtra;
    /**
     * Number of inputs shown; inputs at or beyond it are hidden by applyTo, and saveState clamps
     * it to 4.
     */
    public int fieldCount;
    ChartRow primary;
    ChartRow secondary;
    InputField[] inputs;
    /**
     * bars[i * 2] and bars[i * 2 + 1] are the two step buttons of inputs[i].
     */
    ChartRow[] bars;
    /**
     * Whether inputs[i] shows its step buttons: the field must be within fieldCount, must not be
     * the vector kind's name field, and its text must have no ColorTable code.
     */
    boolean[] enabled2;
    ChartRow prefix;
    ChartRow suffix;
    /**
     * Cleared while the row sets field texts itself, so onKeyUp does not save half-applied
     * changes; restored to true at the end of the constructor.
     */
    boolean updating;
    
    public ExpressionRow(final int[] src, final int offset, final TradeWindow host, final int forcedOpcode, final boolean fresh, final int scale) {
        // The opcode is read before forcedOpcode may overwrite params[0], so a zero forcedOpcode
        // keeps the stored one and a nonzero one replaces it both here and in the copy.
        final int storedOpcode = src[offset];
        this.params = new int[16];
        // src must hold at least offset + 16 ints, otherwise arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(src, offset, this.params, 0, 16);
        this.scale = scale;
        int opcode = forcedOpcode;
        if (forcedOpcode != 0) {
            this.params[0] = forcedOpcode;
        }
        else {
            opcode = storedOpcode;
        }
        this.kind = kindOf(opcode);
        final boolean vector = this.kind == 1;
        final int initialValue = this.params[vector ? 1 : 4];
        this.opcode = opcode;
        this.value = initialValue;
        this.host = host;
        this.hasExtra = (!vector || FibonacciEditor.mappedValue(this.value, 5) > 0);
        // Kind 0 gets 3 fields; the vector kind gets the mapped count plus one for the name field;
        // opcode 19 gets 4; kind 3 gets 3 for opcode 14 and 2 otherwise; kinds 2 and 4 get 2.
        // Example: opcode 12 gives kind 3 and 2 fields.
        this.fieldCount = ((this.kind == 0) ? 3 : (vector ? ((this.hasExtra ? 1 : 0) + FibonacciEditor.mappedValue(this.value, 0)) : ((this.opcode == 19) ? 4 : ((this.kind != 2 && this.kind != 4 && (this.kind != 3 || this.opcode == 14)) ? 3 : 2))));
        (this.primary = new ChartRow(15, this.translate(nameOf(opcode, false), 1, 4, true, false), this)).childWidget = this;
        // Opcode 19 takes its variant names from table 6, the other non-vector kinds from table 5;
        // the vector kind names the value directly.
        this.secondary = new ChartRow(15, vector ? this.labelFor(initialValue) : this.translate(nameOf(initialValue, false), (this.opcode == 19) ? 6 : 5, (this.opcode == 19) ? 6 : 5, true, true), this);
        this.secondary.childWidget = this;
        if (this.kind == 0) {
            final int primaryIndex = this.params[2];
            // The stored indices are doubled because tables 10 and 11 hold pairs, and the even
            // element is the label shown.
            final int secondaryIndex = this.params[4] << 1;
            this.primary.setName(Config.elementAt(Texts.tables[10], primaryIndex << 1));
            this.secondary.setName(Config.elementAt(Texts.tables[11], secondaryIndex));
        }
        this.inputs = new InputField[4];
        this.bars = new ChartRow[8];
        this.enabled2 = new boolean[4];
        // First params index of the inputs for kinds 1, 2 and 4; kinds 0 and 3 use fixed offsets
        // instead.
        final int base = this.hasExtra ? 2 : 3;
        for (int i = 0; i < 4; ++i) {
            boolean numeric = this.kind == 0;
            // Only input 0 meets the i != 1 test inside, so for opcodes 17 and 18 a fresh row
            // caches the default vector name before labels are built; both branches do the same
            // call.
            if (fresh && i < 2) {
                // fills the label cache
                if (this.opcode == 17 && i != 1) {
                    nameOf((scale > 1) ? (scale - 1) : 1, true);
                }
                if (this.opcode == 18 && i != 1) {
                    nameOf((scale > 1) ? (scale - 1) : 1, true);
                }
            }
            String label;
            // Kinds 2 and 4 store their first two inputs as triples from base: a flag, then the
            // value. Flag 1 means the value is a code shown through symbolFor; any other flag
            // shows the number and allows stepping.
            if (i < 2 && (this.kind == 2 || this.kind == 4)) {
                if (this.params[base + i * 3] == 1) {
                    label = this.symbolFor(this.params[base + 1 + i * 3]);
                }
                else {
                    label = Integer.toString(this.params[base + 1 + i * 3]);
                    numeric = true;
                }
            }
            else if (this.hasExtra && i == 0 && this.kind == 1) {
                label = this.labelFor(this.params[base + i]);
            }
            else if (this.kind == 3) {
                if ((this.opcode == 17 || this.opcode == 18) && i != 0) {
                    label = Integer.toString(this.params[i * 2 + 2]);
                    numeric = true;
                }
                else if (this.params[i * 2 + 1] == 1) {
                    label = this.symbolFor(this.params[i * 2 + 2]);
                }
                else {
                    label = Integer.toString(this.params[i * 2 + 2]);
                    numeric = true;
                }
            }
            else if (this.kind == 0) {
                // Kind 0 reads inputs from params 3, 5, 7 and 9.
                label = Integer.toString(this.params[i * 2 + 3]);
            }
            else {
                label = Integer.toString(this.params[base + i]);
                numeric = true;
            }
            (this.inputs[i] = new InputField(null, this)).name = label;
            this.inputs[i].setPopupInfo(5, 38, 0, 1, false);
            this.inputs[i].setSecondaryListener(this);
            this.inputs[i].setListener((EventSink) this);
            for (int j = 0; j < 2; ++j) {
                (this.bars[i * 2 + j] = InputField.createButton(this.inputs[i], j % 2 == 1, 8, true)).setScrollOffset(5, 3);
                this.addChild(this.bars[i * 2 + j]);
                this.bars[i * 2 + j].passThrough = true;
                this.bars[i * 2 + j].setFocusable(numeric);
                this.bars[i * 2 + j].depth = 10;
            }
            this.enabled2[i] = numeric;
        }
        for (int k = 0; k < 4; ++k) {
            // Replaces the flags set in the loop above with the rule used after every change:
            // inside fieldCount, not the vector name field, and the text has no ColorTable code.
            this.enabled2[k] = (k < this.fieldCount && (k != 0 || !vector || !this.hasExtra) && ColorTable.codeOf(this.inputs[k].getName2()) == 0);
        }
        this.prefix = new ChartRow(4, "", this);
        // params[9] == 1 marks the prefix toggle as on. A fresh row clears it; a loaded row
        // restores the icon colour from params[1], falling back to IndicatorRunner.defaultColor
        // when colorFor returns 0, as onTouch does.
        if (this.params[9] == 1) {
            if (fresh) {
                this.params[9] = 0;
            }
            else {
                final int argbColor = ColorTable.colorFor(this.params[1], this.params[1], true);
                final ChartRow prefix = this.prefix;
                int iconIndex;
                if (argbColor == 0) {
                    iconIndex = IndicatorRunner.defaultColor;
                }
                else {
                    iconIndex = argbColor;
                }
                prefix.iconIndex = iconIndex;
                this.prefix.hovered = true;
            }
        }
        // The suffix only displays text set by applyTo and has no listener.
        this.suffix = new ChartRow(0, "", null);
        this.prefix.marginLeft = 1;
        this.suffix.marginLeft = 2;
        this.updating = true;
    }
    
    /**
     * Looks up a cached label, creating it as the number text (with a "V" prefix for vectors) on
     * first use. Negative indices map to slot 0; for example nameOf(3, true) stores and returns
     * "V3" in vectorLabels[3] unless that slot already holds a string.
     */
    public static String nameOf(final int index, final boolean vector) {
        String value = null;
        final String[] array = vector ? ExpressionRow.vectorLabels : ExpressionRow.plainLabels;
        final int slot = (index < 0) ? 0 : index;
        if (slot < array.length) {
            value = array[slot];
        }
        if (value == null) {
            value = Integer.toString(slot);
            if (vector) {
                value = "V" + value;
            }
            if (slot < array.length) {
                array[slot] = value;
            }
        }
        return value;
    }
    
    /**
     * Maps opcode 1 to kind 1, opcodes 2 to 6 to kind 2, 10 to 19 to kind 3, only 32 to kind 0,
     * and every other value, including 0 and 7 to 9, to kind 4.
     */
    public static int kindOf(final int opcode) {
        int kind = 0;
        switch (opcode) {
            case 1: {
                kind = 1;
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                kind = 2;
                break;
            }
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19: {
                kind = 3;
                break;
            }
            case 32: {
                kind = 0;
                break;
            }
            default: {
                kind = 4;
                break;
            }
        }
        return kind;
    }
    
    /**
     * Opcode 10 and every unlisted opcode fall back to "+"; opcodes 14 to 16 share ",".
     */
    static String operatorSymbol(final int opcode) {
        String s = "+";
        switch (opcode) {
            case 11: {
                s = "-";
                break;
            }
            case 12: {
                s = "*";
                break;
            }
            case 13: {
                s = "/";
                break;
            }
            case 14:
            case 15:
            case 16: {
                s = ",";
                break;
            }
            case 17: {
                s = "%";
                break;
            }
            case 18: {
                s = ">>";
                break;
            }
            case 19: {
                s = "else";
                break;
            }
        }
        return s;
    }
    
    /**
     * Tries ColorTable.codeOf and then altCodeOf; any non-positive result becomes 0, which callers
     * treat as text that is not a named reference.
     */
    public int codeOf(final String s) {
        int code = ColorTable.codeOf(s);
        if (code <= 0) {
            code = ColorTable.altCodeOf(s);
            if (code <= 0) {
                code = 0;
            }
        }
        return code;
    }
    
    /**
     * Codes below 24 are ColorTable names; from 24 upward each run of 8 codes is one vector slot,
     * so 24 to 31 give nameOf(1, true) and 32 gives nameOf(2, true).
     */
    public String symbolFor(final int code) {
        return (code < 24) ? ColorTable.nameOf(code) : nameOf((code - 24) / 8 + 1, true);
    }
    
    /**
     * Walks tables first to last as (label, code) pairs and returns the partner of the first
     * match: with reverse, a match on the second element returns the first. Without a match, or
     * with null text, the input comes back unchanged; for the vector kind with allowVector the
     * text is parsed as a code and passed to labelFor instead.
     */
    public String translate(final String text, final int first, final int last, final boolean reverse, final boolean allowVector) {
        String result = text;
        if (text != null) {
            if (allowVector && this.kind == 1) {
                result = this.labelFor(Config.parseInt(text));
            }
            else {
                for (int i = first; i <= last; ++i) {
                    final String[] array = Texts.tables[i];
                    int j = 0;
                    while (j + 1 < array.length) {
                        if (result.equals(array[reverse ? (j + 1) : j])) {
                            return array[reverse ? j : (j + 1)];
                        }
                        j += 2;
                    }
                }
            }
        }
        return result;
    }
    
    @Override
    public void setBounds(final int x, int y, final int width, final int height) {
        final int underlineY = Font.underlineY;
        final int spacing = Font.spacing;
        this.prefix.marginLeft = 1;
        // two rows when the height allows it
        final boolean twoRows = height >= underlineY << 1;
        final boolean hasElse = this.opcode == 19;
        // Two rows use the editor's content width (TradeWindow.setBounds) for the given width.
        final int totalWidth = twoRows ? MathUtil.max(underlineY * 14, width + width - underlineY) : width;
        // Single row: the head gets the width left after four columns. Example: width 300 and
        // underlineY 20 give column (300 - 20) / 5 = 56 and headWidth 300 - 224 = 76. On two rows
        // the same width becomes totalWidth 580, column 140 and headWidth 160.
        int column = (totalWidth - underlineY) / 5;
        int headWidth = totalWidth - column * 4;
        if (twoRows) {
            column = (totalWidth - underlineY) / 4;
            headWidth = totalWidth - column * 3;
        }
        final int descentLine = Font.descentLine;
        final int lineSpacing = Font.lineSpacing;
        int doubleColumn = column * 2;
        int count = this.fieldCount;
        int extra;
        int cell;
        // cell is the width of each argument field and extra the part of three columns that cell
        // widths leave over, added to field 1. Example on one row with column 56, headWidth 76,
        // opcode 19 and 4 fields: cell (300 - 76 - 56) / 5 = 33, count becomes 5, extra 168 - 165
        // = 3, so field 1 is 36 wide.
        if (count > 1) {
            if (hasElse) {
                if (twoRows) {
                    cell = (totalWidth - headWidth) / count;
                    extra = column * 3 - count * cell;
                }
                else {
                    cell = (totalWidth - headWidth - column) / (count + 1);
                    ++count;
                    extra = column * 3 - count * cell;
                }
            }
            else if (twoRows) {
                cell = (totalWidth - headWidth) / (count - 1);
                --count;
                extra = column * 3 - count * cell;
            }
            else {
                cell = (totalWidth - headWidth - column) / count;
                extra = column * 3 - count * cell;
            }
        }
        else {
            extra = 0;
            cell = column;
        }
        // Fields never grow past one column; with 2 fields and no else on one row, cell would be
        // 84 and is cut back to 56 with extra 0.
        if (cell > column) {
            extra = 0;
            cell = column;
        }
        this.primary.childWidget = this;
        this.secondary.childWidget = this;
        switch (this.kind) {
            case 0: {
                // Kind 0: head label, field 0, the secondary label either under the head on two
                // rows or after field 0, then fields 1 and 2 splitting the width left of this row,
                // each at most one column.
                this.primary.setBounds(x, y, headWidth - spacing, underlineY);
                int left = x + headWidth;
                this.layoutField(0, left, y, column, underlineY, lineSpacing);
                left += column;
                int next;
                if (twoRows) {
                    y += underlineY;
                    this.secondary.setBounds(x, y, headWidth - spacing, underlineY);
                    next = x + headWidth;
                }
                else {
                    this.secondary.setBounds(left, y, column - spacing, underlineY);
                    next = left + column;
                }
                final int min = Math.min(column, (width - next + x) / 2);
                this.layoutField(1, next, y, min, underlineY, lineSpacing);
                this.layoutField(2, next + min, y, min, underlineY, lineSpacing);
                break;
            }
            case 1: {
                this.prefix.setBounds(x, y, descentLine, underlineY);
                // On two rows the operation's label takes a column and the study's name the head's width after it, on the
                // screen whole: a column of the two-screen content is too narrow for "Exponential average" and its arrow.
                this.primary.setBounds(x + descentLine, y, (twoRows ? column : headWidth) - descentLine, underlineY);
                int left = x + headWidth;
                this.secondary.setBounds(twoRows ? x + column : left, y, (twoRows ? headWidth : column) - spacing, underlineY);
                left += column;
                int next;
                if (twoRows) {
                    y += underlineY;
                    // With fewer than two fields the one field sits after the head on the second
                    // row; otherwise field 0, the name field, takes the head's width there and the
                    // numeric fields follow.
                    if (this.fieldCount < 2) {
                        next = x + headWidth;
                        this.layoutField(0, next, y, cell, underlineY, lineSpacing);
                        next += cell;
                    }
                    else {
                        this.layoutField(0, x, y, headWidth - spacing, underlineY, lineSpacing);
                        next = x + headWidth;
                    }
                }
                else {
                    this.layoutField(0, left, y, cell, underlineY, lineSpacing);
                    next = left + cell;
                }
                // Fields 2 and 3 are placed even when fieldCount hides them, so they have bounds
                // when a later change shows them.
                this.layoutField(1, next, y, cell + extra, underlineY, lineSpacing);
                next += cell + extra;
                this.layoutField(2, next, y, cell, underlineY, lineSpacing);
                this.layoutField(3, next + cell, y, cell, underlineY, lineSpacing);
                break;
            }
            case 2: {
                // Only opcode 2 among kind 2 shows the prefix toggle, matching the rule in
                // applyTo, so only it shifts the head right by descentLine.
                if (this.opcode == 2) {
                    this.prefix.setBounds(x, y, descentLine, underlineY);
                    this.primary.setBounds(x + descentLine, y, headWidth - descentLine, underlineY);
                }
                else {
                    this.primary.setBounds(x, y, headWidth, underlineY);
                }
                int left = x + headWidth;
                this.layoutField(0, left, y, column, underlineY, lineSpacing);
                left += column;
                int next;
                if (twoRows) {
                    y += underlineY;
                    this.secondary.setBounds(x, y, headWidth, underlineY);
                    next = x + headWidth;
                }
                else {
                    // On one row the secondary label spans two columns between field 0 and field
                    // 1.
                    this.secondary.setBounds(left, y, doubleColumn, underlineY);
                    next = left + doubleColumn;
                }
                this.layoutField(1, next, y, column, underlineY, lineSpacing);
                break;
            }
            case 3: {
                this.prefix.setBounds(x, y, descentLine, underlineY);
                this.primary.setBounds(x + descentLine, y, headWidth - descentLine, underlineY);
                int left = x + headWidth;
                this.layoutField(0, left, y, column, underlineY, lineSpacing);
                left += column;
                if (twoRows) {
                    y += underlineY;
                    // Opcode 19 lays out as field 0, secondary label, field 1, field 2, the "else"
                    // suffix and field 3; the other kind 3 opcodes put the operator suffix between
                    // field 0 and field 1.
                    if (hasElse) {
                        this.secondary.setBounds(x, y, headWidth - spacing, underlineY);
                        left = x + headWidth;
                    }
                    else {
                        left = x;
                    }
                }
                else if (hasElse) {
                    this.secondary.setBounds(left, y, cell, underlineY);
                    left += cell;
                }
                if (twoRows) {
                    doubleColumn = headWidth;
                }
                // Opcode 14 has a third field, so its suffix shrinks to one column (on two rows
                // the head width less a column) and field 2 follows field 1.
                if (this.opcode == 14) {
                    if (twoRows) {
                        doubleColumn = headWidth - column;
                    }
                    else {
                        doubleColumn = column;
                    }
                }
                int next;
                if (hasElse) {
                    this.layoutField(1, left, y, cell + extra, underlineY, lineSpacing);
                    int after = left + (cell + extra);
                    this.layoutField(2, after, y, cell, underlineY, lineSpacing);
                    after += cell;
                    this.suffix.setBounds(after, y, cell, underlineY);
                    next = after + cell;
                    this.layoutField(3, next, y, cell, underlineY, lineSpacing);
                }
                else {
                    this.suffix.setBounds(left, y, doubleColumn, underlineY);
                    next = left + doubleColumn;
                    this.layoutField(1, next, y, column, underlineY, lineSpacing);
                }
                if (this.opcode == 14) {
                    this.layoutField(2, next + column, y, column, underlineY, lineSpacing);
                }
                break;
            }
            case 4: {
                this.primary.setBounds(x, y, headWidth, underlineY);
                int left = x + headWidth;
                this.layoutField(0, left, y, column, underlineY, lineSpacing);
                left += column;
                int next;
                if (twoRows) {
                    y += underlineY;
                    this.secondary.setBounds(x, y, headWidth - spacing, underlineY);
                    next = x + headWidth;
                }
                else {
                    this.secondary.setBounds(left, y, doubleColumn, underlineY);
                    next = left + doubleColumn;
                }
                this.layoutField(1, next, y, column, underlineY, lineSpacing);
                break;
            }
        }
    }
    
    /**
     * Sets the field's bounds and, for enabled fields, places its two step buttons at the right
     * end of the field, one buttonWidth apart. Whether the buttons are visible is left to applyTo;
     * here only their focusability follows the width.
     */
    void layoutField(final int index, final int x, final int y, final int width, final int height, final int buttonWidth) {
        this.inputs[index].setBounds(x, y, width, height);
        if (this.enabled2[index]) {
            // step buttons only when the field is wide enough
            if (width >= buttonWidth * 3) {
                this.bars[index * 2].setBounds(x + width - buttonWidth - buttonWidth, y, 1 + buttonWidth, height);
                this.bars[index * 2].setFocusable(true);
                this.bars[index * 2 + 1].setBounds(x + width - buttonWidth, y, 1 + buttonWidth, height);
                this.bars[index * 2 + 1].setFocusable(true);
            }
            else {
                this.bars[index * 2].setFocusable(false);
                this.bars[index * 2 + 1].setFocusable(false);
            }
        }
    }
    
    @Override
    public void paint(final Graphics graphics, final int index, final int[] values, final int offset, final FigurePainter painter) {
    }
    
    @Override
    public void onKeyDown(final Event event) {
        final Object source = event.getSource();
        final String command = event.getText();
        // Menu commands carry the chosen code as text; parseInt of it gives the code used below.
        final int code = Config.parseInt(command);
        // buildMenu tags the menu through actionId: 1400 for the primary label, 1401 for the
        // secondary. Events from any other source get 0 and fall through to the input check.
        final int menuId = (source == this.menu) ? this.menu.actionId : 0;
        // Field renames below would otherwise trigger saves through onKeyUp before kind, value and
        // flags agree.
        this.updating = false;
        // Insert, delete and append are handled by the host; updateItems receives 1, -1 and 2 for
        // them.
        if ("ins.".equals(command)) {
            this.host.updateItems(this, 1);
        }
        else if ("del.".equals(command)) {
            this.host.updateItems(this, -1);
        }
        else if ("app.".equals(command)) {
            this.host.updateItems(this, 2);
        }
        else if (menuId == 1400) {
            // Kind 0 keeps its opcode and only records the table 10 choice in params[1].
            if (this.kind == 0) {
                this.primary.setName(this.translate(command, 10, 10, true, false));
                this.params[1] = code;
            }
            else {
                this.primary.setName(this.translate(command, 1, 4, true, false));
                // Choosing the current opcode, or a non-positive code, only renames the label. A
                // new opcode resets value: 4 for opcodes 2, 3 and 6, 5 for 4 and 5, 102 for the
                // vector kind, 1 otherwise. Example: code 12 gives kind 3, value 1 and 2 fields.
                if (code > 0 && code != this.opcode) {
                    this.kind = kindOf(code);
                    this.opcode = code;
                    this.value = ((code == 3 || code == 2 || code == 6) ? 4 : ((code == 4 || code == 5) ? 5 : ((this.kind == 1) ? 102 : 1)));
                    final boolean vector = this.kind == 1;
                    this.hasExtra = (!vector || FibonacciEditor.mappedValue(this.value, 5) > 0);
                    this.fieldCount = ((this.kind == 0) ? 3 : (vector ? ((this.hasExtra ? 1 : 0) + FibonacciEditor.mappedValue(this.value, 0)) : ((this.opcode != 19) ? ((this.kind != 2 && this.kind != 4 && (this.kind != 3 || this.opcode == 14)) ? 3 : 2) : 4)));
                    if (vector) {
                        this.resetDefaults();
                    }
                    // Opcodes 17 and 18 prefill input 0 with the default vector name and input 1
                    // with "100" or "5".
                    for (int i = 0; i < 2; ++i) {
                        if (this.opcode == 17) {
                            this.inputs[i].setName((i == 1) ? "100" : nameOf((this.scale > 1) ? (this.scale - 1) : 1, true));
                        }
                        if (this.opcode == 18) {
                            this.inputs[i].setName((i == 1) ? "5" : nameOf((this.scale > 1) ? (this.scale - 1) : 1, true));
                        }
                    }
                    final String label = (this.kind == 1) ? ColorTable.labelOf(this.value, false) : this.translate(Integer.toString(this.value), (this.kind == 1) ? 7 : ((this.opcode == 19) ? 6 : 5), (this.kind == 1) ? 7 : ((this.opcode == 19) ? 6 : 5), true, true);
                    for (int j = 0; j < 4; ++j) {
                        this.enabled2[j] = (j < this.fieldCount && (j != 0 || this.kind != 1 || !this.hasExtra) && ColorTable.codeOf(this.inputs[j].getName2()) == 0);
                    }
                    this.secondary.setName(label);
                    // The order matters: visibility is applied from the new flags before the host
                    // updates its items and recomputes bounds for the new layout.
                    this.applyTo(this.host, true);
                    this.host.updateItems(this, 0);
                    this.host.relayoutBounds();
                }
            }
        }
        else if (menuId == 1401) {
            // Kind 0 stores its table 11 choice in params[3] and changes nothing else.
            if (this.kind == 0) {
                this.secondary.setName(this.translate(command, 11, 11, true, false));
                this.params[3] = code;
            }
            else {
                final String label = (this.kind == 1) ? ColorTable.labelOf(code, false) : this.translate(command, (this.kind == 1) ? 6 : ((this.opcode == 19) ? 6 : 5), (this.kind == 1) ? 6 : ((this.opcode == 19) ? 6 : 5), true, true);
                this.secondary.setName(label);
                // A positive code becomes the new value; for the vector kind this also changes
                // hasExtra, fieldCount and, through resetDefaults, the field texts.
                if (code > 0) {
                    this.value = code;
                    final boolean vector = this.kind == 1;
                    this.hasExtra = (!vector || FibonacciEditor.mappedValue(this.value, 5) > 0);
                    this.fieldCount = ((this.kind == 0) ? 3 : (vector ? ((this.hasExtra ? 1 : 0) + FibonacciEditor.mappedValue(this.value, 0)) : ((this.opcode != 19) ? ((this.kind != 2 && this.kind != 4 && (this.kind != 3 || this.opcode == 14)) ? 3 : 2) : 4)));
                    if (vector) {
                        this.resetDefaults();
                    }
                    for (int k = 0; k < 4; ++k) {
                        this.enabled2[k] = (k < this.fieldCount && (k != 0 || !vector || !this.hasExtra) && ColorTable.codeOf(this.inputs[k].getName2()) == 0);
                    }
                    this.applyTo(this.host, true);
                    this.host.updateItems(this, 0);
                    this.host.relayoutBounds();
                }
            }
        }
        else {
            // Any other event comes from an input field; its enable flag is recomputed, and only a
            // change triggers applyTo and a repaint.
            for (int l = 0; l < this.inputs.length; ++l) {
                if (source == this.inputs[l]) {
                    final boolean enabled = l < this.fieldCount && (l != 0 || this.kind == 1 || !this.hasExtra) && ColorTable.codeOf(this.inputs[l].getName2()) == 0;
                    if (this.enabled2[l] != enabled) {
                        this.enabled2[l] = enabled;
                        this.applyTo(this.host, true);
                        this.invalidate();
                        break;
                    }
                    break;
                }
            }
        }
        // Every path ends by asking the host to save this row without the immediate flag.
        this.updating = true;
        this.host.saveItems(this, false);
    }
    
    @Override
    public void onTouch(final ActionEvent actionEvent) {
        // Clicking the prefix flips params[9] between 0 and 1 and saves at once; the icon is then
        // coloured from params[1] when on, or reset to index 5 when off.
        if (actionEvent.getSource() == this.prefix) {
            this.params[9] = ((this.params[9] == 0) ? 1 : 0);
            this.host.saveItems(this, true);
            if (this.params[9] == 1) {
                final int argbColor = ColorTable.colorFor(this.params[1], this.params[1], true);
                final ChartRow prefix = this.prefix;
                int iconIndex;
                if (argbColor == 0) {
                    iconIndex = IndicatorRunner.defaultColor;
                }
                else {
                    iconIndex = argbColor;
                }
                prefix.iconIndex = iconIndex;
                this.prefix.hovered = true;
            }
            else {
                this.prefix.hovered = false;
                this.prefix.iconIndex = 5;
            }
        }
    }
    
    /**
     * Sets the suffix text for kind 3 and shows or hides each child on the painter; with visible
     * false every child is hidden. The secondary label appears for kinds 0, 1, 2, 4 and opcode 19;
     * the prefix for kinds 1, 3 and opcode 2; the suffix for kinds 2, 3 and 4; step buttons only
     * for shown fields whose flag is set.
     */
    public void applyTo(final FigurePainter figurePainter, final boolean visible) {
        if (this.kind == 3) {
            this.suffix.setName(operatorSymbol(this.opcode));
            this.suffix.marginLeft = 1;
        }
        else {
            this.suffix.marginLeft = 2;
        }
        figurePainter.showChild(this.primary, visible);
        figurePainter.showChild(this.secondary, visible && (this.kind == 0 || this.kind == 2 || this.kind == 4 || this.kind == 1 || this.opcode == 19));
        for (int i = 0; i < 4; ++i) {
            figurePainter.showChild(this.inputs[i], visible && i < this.fieldCount);
            figurePainter.showChild(this.bars[i * 2], visible && i < this.fieldCount && this.enabled2[i]);
            figurePainter.showChild(this.bars[i * 2 + 1], visible && i < this.fieldCount && this.enabled2[i]);
        }
        figurePainter.showChild(this.prefix, visible && (this.kind == 1 || this.kind == 3 || this.opcode == 2));
        figurePainter.showChild(this.suffix, visible && (this.kind == 2 || this.kind == 4 || this.kind == 3));
    }
    
    /**
     * Renames every field whose text equals anotherString ignoring case; null in either argument
     * changes nothing. updating is cleared so the renames do not trigger saves.
     */
    public void replaceText(final String anotherString, final String name) {
        this.updating = false;
        if (anotherString != null && name != null) {
            for (int i = 0; i < this.inputs.length; ++i) {
                if (anotherString.equalsIgnoreCase(this.inputs[i].getName2())) {
                    this.inputs[i].setName(name);
                }
            }
        }
        this.updating = true;
    }
    
    /**
     * Writes this row into out in the layout the constructor reads, so a saved record can be
     * loaded into a new row.
     */
    public void saveState(final int[] out, final int offset, final int count) {
        final boolean vector = this.kind == 1;
        out[offset] = this.opcode;
        out[offset + (vector ? 1 : 4)] = this.value;
        // A vector row without a name field marks params[2] with 1, a slot the constructor does
        // not read as an input in that case.
        if (vector && !this.hasExtra) {
            out[offset + 2] = 1;
        }
        final int base = this.hasExtra ? 2 : 3;
        // Only the vector kind and kind 3 carry the prefix flag in slot 9; kind 0 copies its
        // stored menu and label indices back unchanged.
        if (!vector && this.kind != 3) {
            if (this.kind == 0) {
                out[offset + 1] = this.params[1];
                out[offset + 2] = this.params[2];
                out[offset + 4] = this.params[4];
                out[offset + 6] = this.params[6];
            }
        }
        else {
            out[offset + 9] = this.params[9];
        }
        if (this.fieldCount > 4) {
            this.fieldCount = 4;
        }
        for (int i = 0; i < this.fieldCount; ++i) {
            final String text = this.inputs[i].getName2();
            if (text != null) {
                final String trimmed = text.trim();
                // A named reference is stored as its code; text starting with a letter and a
                // positive number becomes a vector code, for example slot 2 gives (2 - 1) * 8 + 24
                // = 32, which symbolFor turns back into (32 - 24) / 8 + 1 = 2.
                int number = Config.parseIntOr(trimmed, 0);
                final boolean letter = trimmed.length() > 0 && Character.isLetter(trimmed.charAt(0));
                final int code = this.codeOf(trimmed);
                if (code == 0) {
                    // a vector reference such as "V2" is stored as an encoded slot
                    if (letter && number > 0) {
                        --number;
                        number = number * 8 + 24;
                    }
                }
                else {
                    number = code;
                }
                if (i < 2 && (this.kind == 2 || this.kind == 4)) {
                    // Flag 1 marks text that began with a letter and 22 marks a number; the
                    // constructor only tests for 1.
                    out[offset + base + i * 3] = (letter ? 1 : 22);
                    out[offset + base + 1 + i * 3] = number;
                }
                else if (this.hasExtra && i == 0 && this.kind == 1) {
                    out[offset + base + i] = number;
                }
                else if (this.kind == 3) {
                    out[offset + 1 + i * 2] = (letter ? 1 : 22);
                    out[offset + 2 + i * 2] = number;
                }
                else if (this.kind == 0) {
                    out[offset + 3 + i * 2] = number;
                }
                else {
                    out[offset + base + i] = number;
                }
            }
        }
    }
    
    @Override
    public Component findChild(final Component component) {
        if (this.menu == null) {
            this.menu = new ListMenu(this);
        }
        else {
            this.menu.clearChildren(false);
        }
        if (component == this.primary) {
            if (this.kind == 0) {
                final String[] array = Texts.tables[10];
                for (int i = 0; i + 1 < array.length; i += 2) {
                    this.menu.addItem(array[i], array[i + 1]);
                }
            }
            else {
                final String[] array2 = Texts.tables[3];
                for (int j = 0; j + 1 < array2.length; j += 2) {
                    this.menu.addItem(array2[j], array2[j + 1]);
                }
                this.menu.appendItem();
                if (this.submenu == null) {
                    this.submenu = new ListMenu(this);
                    final String[] array3 = Texts.tables[4];
                    for (int k = 0; k + 1 < array3.length; k += 2) {
                        this.submenu.addItem(array3[k], array3[k + 1]);
                    }
                }
                this.menu.appendItem();
                this.menu.addChild(this.submenu, Texts.tables[13][0], null);
                final String[] array4 = Texts.tables[1];
                for (int l = 0; l + 1 < array4.length; l += 2) {
                    this.menu.addItem(array4[l], array4[l + 1]);
                }
                final int neighborKey = this.host.neighborKey(this, true);
                if (neighborKey == 2 || neighborKey == 4) {
                    this.menu.appendItem();
                    final String[] array5 = Texts.tables[2];
                    for (int m = 0; m + 1 < array5.length; m += 2) {
                        this.menu.addItem(array5[m], array5[m + 1]);
                    }
                }
            }
            // onKeyDown tells the two menus apart by this id.
            this.menu.actionId = 1400;
        }
        else {
            if (component != this.secondary) {
                return null;
            }
            final String[] array6 = Texts.tables[(this.kind == 0) ? 11 : ((this.kind == 1) ? 7 : ((this.opcode == 19) ? 6 : 5))];
            for (int i = 0; i + 1 < array6.length; i += 2) {
                this.menu.addItem(array6[i], array6[i + 1]);
            }
            this.menu.actionId = 1401;
        }
        return this.menu;
    }
    
    /**
     * Like symbolFor, except codes from 101 up are named through ColorTable.labelOf, which covers
     * vector values such as the default 102.
     */
    public String labelFor(final int code) {
        return (code < 24) ? ColorTable.nameOf(code) : ((code >= 101) ? ColorTable.labelOf(code, false) : nameOf((code - 24) / 8 + 1, true));
    }
    
    @Override
    public void onKeyUp(final Event event) {
        // While the row rewrites its own fields nothing is saved here.
        if (this.updating) {
            final Object source = event.getSource();
            for (int i = 0; i < this.inputs.length; ++i) {
                if (source == this.inputs[i]) {
                    final String text = this.inputs[i].getName2();
                    if (text != null) {
                        final String trimmed = text.trim();
                        final int number = Config.parseIntOr(trimmed, 0);
                        final boolean letter = trimmed.length() > 0 && Character.isLetter(trimmed.charAt(0));
                        // Text that starts with a letter but yields no positive number and no code
                        // is left unsaved, so a partly typed name is not stored; numbers and empty
                        // text are saved.
                        if (!letter || number > 0 || this.codeOf(trimmed) > 0) {
                            this.host.saveItems(this, false);
                        }
                        // Unlike the menu path, any leading letter disables stepping here, even
                        // before the name resolves to a code.
                        final boolean enabled = i < this.fieldCount && (i != 0 || this.kind != 1 || !this.hasExtra) && !letter;
                        if (this.enabled2[i] != enabled) {
                            this.enabled2[i] = enabled;
                            this.applyTo(this.host, true);
                            this.invalidate();
                        }
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    void setLeftWidth(final int left, final int right) {
        this.primary.setScrollOffset(left, right);
    }
    
    @Override
    public void onChildAdded(final Component component) {
        // Sets each new field to numeric mode with a suggestion list when flagFor returns 38, or
        // to free entry when it returns 0. The component must be an InputField, or the cast throws
        // ClassCastException.
        if (this.canvas == null) {
            final InputField inputField = (InputField)component;
            final int flag = this.flagFor(component);
            inputField.setPopupInfo(5, flag, 0, 1, false);
            focusedComponent = null;
            inputField.mode = ((flag <= 0) ? InputField.MODE_ALL : InputField.FLAG_NUMERIC);
            if (flag > 0) {
                final OrderList list = Config.engine.getOrCreateTable(8, Engine.nameForId(flag), true, true);
                list.records.clear();
                final int position = this.host.indexOfItem(this);
                // earlier vector results first, then the built-in names
                for (int i = 0; i < position + 5; ++i) {
                    final Order order = new Order();
                    order.setSegment(254, (i >= position) ? ColorTable.nameOf(i - position + 1) : nameOf(i + 1, true));
                    order.sibling = null;
                    list.unique = true;
                    list.addRecord(order, false);
                }
                // Giving the list a fresh sequence number from Engine.nextSequence marks its
                // contents as new.
                list.setSegment(++Engine.nextSequence);
            }
        }
    }
    
    /**
     * Returns 38 for fields that accept references and 0 for plain numbers. The vector kind's name
     * field gets 38 only when hasExtra; its other fields and all kind 0 fields get 0; in kinds 2,
     * 3 and 4, input 1 is plain for opcodes 17 and 18 or value 6.
     */
    int flagFor(final Component component) {
        int flag = 38;
        if (this.kind == 1 && component == this.inputs[0]) {
            if (!this.hasExtra) {
                flag = 0;
            }
        }
        else if ((this.kind != 2 && this.kind != 4 && this.kind != 3 && this.kind != 4) || ((this.opcode == 17 || this.opcode == 18 || this.value == 6) && component == this.inputs[1])) {
            flag = 0;
        }
        return flag;
    }
    
    /**
     * Fills vector defaults from the same FibonacciEditor mapping that gave fieldCount (index 0)
     * and hasExtra (index 5): the name field gets ColorTable.nameOf(1) and numeric field i gets
     * mappedValue(value, i + 1). Example: with hasExtra and 3 fields, inputs 1 and 2 get
     * mappedValue(value, 1) and mappedValue(value, 2).
     */
    void resetDefaults() {
        this.updating = false;
        if (this.hasExtra) {
            this.inputs[0].setName(ColorTable.nameOf(1));
        }
        final int count = this.fieldCount - (this.hasExtra ? 1 : 0);
        final int first = this.hasExtra ? 1 : 0;
        for (int i = 0; i < count; ++i) {
            final int defaultValue = FibonacciEditor.mappedValue(this.value, i + 1);
            this.inputs[i + first].setName(Integer.toString(defaultValue));
        }
        this.updating = true;
    }
}
