/*
 * Holds a table of formatted cell texts and numeric values for a set of feature columns parsed
 * from a column spec. It turns raw values into display texts, with per-column flags choosing date,
 * time, ratio, percent or number formatting. Values arrive through storeValueAt into the cell
 * cache, or through storeValue into a second set of label buffers that exists only when allocate
 * is set. Each numeric store compares with the previous value to record an up or down direction,
 * which getFlashColor fades out over 640 ms. restart, reload and onDataAt drive the abstract
 * refresh after clearing cells or timers, and growing capacity replaces the arrays, dropping
 * earlier contents.
 */
package com.quarania.and;

/**
 * Base for series that keep a grid of formatted cell texts and values per row
 * and feature column, with change markers for tick animation and an optional
 * second set of label buffers.
 */
public abstract class MoveHistory extends GlyphRun implements EventSink {
    protected GlyphRun parent;
    public boolean active;
    protected boolean deferred;
    public boolean manualScale;
    protected boolean pending;
    protected GlyphRun selected;
    public String title;
    public String columnSpec;
    protected int displayMode;
    public int rowOffset;
    public int position;
    public boolean locked;
    public int columnType;
    public boolean shown;
    public int zoom;
    /**
     * +1, -1 or 0 per cache cell, set by storeValueAt when a value changes, read by getFlashColor
     * and zeroed by clearStamps.
     */
    public int[][] tickDirection;
    /**
     * Second set of cell texts, indexed by storeValue's first index and then its second; created
     * by ensureTextCapacity only when allocate is set.
     */
    protected char[][][] labelBuffers;
    /**
     * Previous value per label cell, NaN when the cell holds none, so the next number records no
     * direction.
     */
    protected double[][] lastValues;
    public GlyphRun[] linkedSeries;
    /**
     * First data time seen per label row, 0 until the first store after clearStamps; changes
     * within 640 ms of it get no direction.
     */
    public long[] timestamps;
    /**
     * Time of the last change per label cell, checked when an unchanged value arrives.
     */
    public long[][] valueTimes;
    /**
     * +1, -1 or 0 per label cell, the label-buffer counterpart of tickDirection.
     */
    public int[][] changeFlags;
    public int[] ids;
    public int[] flags;
    public int[] groupEnds;
    public int[] groupStarts;
    public TextModel source;
    public Config numberText;
    protected char[] nameChars;
    protected char[] displayName;
    protected boolean nameFlag;
    boolean attached;
    /**
     * 256 entries indexed by feature id, -1 for none; brightColors and darkColors hold the
     * matching variants at the same index.
     */
    public int[] overrideColors;
    public int[] replacements;
    public int[] darkColors;
    public int[] brightColors;
    public int[] spare;
    /**
     * Number of parsed columns in use; ids and flags can be longer when parseColumns skipped
     * fields.
     */
    public int count;
    /**
     * Rows holding data; the visible-row scans in getVisibleText, getVisibleValue and
     * resolveIndices stop here.
     */
    public int validCount;
    /**
     * resolveIndices maps only while this is positive and differs from validCount.
     */
    public int dirtyCount;
    /**
     * Row count of the cell cache; clearValues and clearStamps loop up to it.
     */
    public int rowCapacity;
    public int colCapacity;
    protected boolean needsRefresh;
    public boolean nanAsZero;
    protected long lastTick;
    public long firstTime;
    public long lastTime;
    public long lastPoll;
    public long lastRefresh;
    /** The sequence at the last rebuild of the rows (Engine.nextSequence), which the pages compare to redraw. */
    public long lastSync;
    /**
     * Per feature id, a copy of source.buffer taken on first use and then edited by setSortKey.
     */
    public int[] sortKeys;
    public String caption;
    protected char[][][] textCache;
    /**
     * Cell values by row and column; NaN means no value.
     */
    protected double[][] valueCache;
    /**
     * Series per cache row, tested against the selection by resolveIndices.
     */
    public GlyphRun[] cacheRefs;
    public int[] sortOrder;
    /**
     * Nonzero for cache rows that the visible-row lookups skip.
     */
    public int[] hiddenFlags;
    /**
     * First store time per cache row, 0 after clearStamps.
     */
    public long[] updateStamps;
    /**
     * Time of the last change per cache cell, from which getFlashColor measures the flash age.
     */
    public long[][] valueStamps;
    protected int groupId;
    /**
     * Series that belong to the group; created only by setGroupId.
     */
    private ObjectArrayList selection;
    public int anchor = -1;
    public int target = -1;
    public boolean embedded;
    protected boolean allocate;
    protected int style;
    protected char[][] labels;
    public boolean showGrid;
    /**
     * Decimals for flag-1 columns; 100 stands for Config.defaultDecimals, and the constructor
     * starts it at 100.
     */
    public int precision;
    public int minPrecision;
    public int changeCol;
    public int lastCol;
    public int openCol;
    /**
     * Feature ids that keep the normal digit count on flag-0x2000 columns; -1 matches no id.
     */
    public int floatMinCol;
    public int floatMaxCol;
    public int closeCol;
    /**
     * Scratch text shared by both store methods; its content is copied into a cell before each of
     * them returns.
     */
    protected TextBuilder tmpBuffer;

    /**
     * Sets style 2 and leaves every special column index at -1, so no feature id matches them.
     * ensureCapacity(31, 31) runs while both capacities are still 0, so it allocates exactly 31 by
     * 31 without rounding. With allocate set, it also creates the label buffers. The final
     * resetTimers clears stamps over the new rows; count is still 0 here, so only the per-row
     * stamps are touched.
     */
    public MoveHistory(TextModel source, boolean embedded, boolean allocate) {
        this.embedded = embedded;
        this.allocate = allocate;
        style = 2;
        labels = Engine.LIST_CODES;
        ensureCapacity(31, 31);
        setSource(source);
        showGrid = true;
        precision = 100;
        minPrecision = 4;
        changeCol = -1;
        lastCol = -1;
        openCol = -1;
        floatMinCol = -1;
        floatMaxCol = -1;
        closeCol = -1;
        tmpBuffer = new TextBuilder(32);
        resetTimers();
    }

    /**
     * Copies the texts of one column for the first {@code rows} rows into {@code out[outRow]}.
     */
    private void copyTexts(char[][][] out, int outRow, int column, int rows) {
        // Accepts column up to and including count, and does nothing while validCount is 0,
        // leaving out[outRow] as it was. The entries copied are references to the cache's char
        // arrays, so the output shares buffers that later stores overwrite in place.
        if (column >= 0 && column <= count && validCount > 0) {
            char[][] texts = out[outRow];
            if (texts == null || texts.length < rows) {
                // Grows in steps of 256 slots: 300 rows give (300 / 256 + 1) * 256 = 512.
                texts = new char[(rows / 256 + 1) * 256][];
            }
            for (int i = 0; i < rows; i++) {
                texts[i] = textCache[i][column];
            }
            out[outRow] = texts;
        }
    }

    /**
     * Copies the source's default sort keys when none are present or their size differs.
     */
    private void ensureSortKeysCopy() {
        // Any length mismatch with source.buffer replaces every custom key with the source's
        // defaults.
        if (sortKeys == null || sortKeys.length != source.buffer.length) {
            sortKeys = new int[source.buffer.length];
            System.arraycopy(source.buffer, 0, sortKeys, 0, sortKeys.length);
        }
    }

    public int getFlags(int column) {
        return column >= 0 && column < flags.length ? flags[column] : 0;
    }

    public char[] getDisplayName() {
        return displayName;
    }

    public boolean isEditable() {
        return false;
    }

    public boolean isColored(int column) {
        return column >= 0 && column < flags.length && (flags[column] & 0xf01000) != 0;
    }

    public void setLevel(int level) {
        columnType = level;
    }

    public double getIncrement(int column) {
        return 0.1;
    }

    /**
     * The selection list is created here and nowhere else, so groupOf, toggleSeries and
     * resolveIndices see a selection only after this has run. hiddenFlags is sized from cacheRefs
     * only when a positive group id arrives and cacheRefs already exists; ensureCapacity later
     * reallocates it at row capacity.
     */
    public void setGroupId(int groupId) {
        if (selection == null) {
            selection = new ObjectArrayList();
        }
        this.groupId = groupId;
        if (groupId > 0 && hiddenFlags == null && cacheRefs != null) {
            hiddenFlags = new int[cacheRefs.length];
        }
    }

    /** Feature id whose recent change frames a row (1 and 2 name the two slots); -1 for none. */
    public int getSpan(int column) {
        return -1;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /** setStyle under the name its callers use (ColumnModel's type, 2 for orders and trades); the decimals stay precision's. */
    public void setPrecision(int style) {
        setStyle(style);
    }

    public int adjustTextColor(int row, int column, int background, int color, long now, GlyphRun series, boolean focused, Skin palette) {
        return color;
    }

    /**
     * Blends a fading up/down flash into {@code color} for a cell that changed less than 640 ms ago.
     */
    public int getFlashColor(int row, int column, int color, long now, int sign, Skin palette) {
        // Reads the cell cache's tickDirection and valueStamps, so only storeValueAt writes show
        // here. A positive product of direction and sign picks panelColor; zero or negative picks
        // accentAlt. The age is shifted by 180 before blending, so a change 100 ms old reaches
        // ColorTone.blend as 280 of 640. At 640 ms or more, or at an age of 0 or below, the color
        // is returned unchanged.
        if (tickDirection[row][column] != 0) {
            int age = (int) (now - valueStamps[row][column]);
            if (age > 0 && age < 640) {
                int flash = tickDirection[row][column] * sign < 1e-06 ? palette.accentAlt : palette.panelColor;
                age += 180;
                color = ColorTone.blend(flash, color, age, 640);
            }
        }
        return color;
    }

    /**
     * Picks the up or down color for a value according to the column's flags.
     */
    public int getValueColor(int row, int column, int background, String text, double value, int color, long now, GlyphRun series, Skin palette) {
        // Flag 0x1000 first colors nonzero values by sign: positive panelColor, negative
        // accentAlt. Later bits override it in this order: 0x4000000 forces accentAlt on negatives
        // only and keeps the earlier color otherwise, 0x200000 always gives accentAlt, 0x100000
        // always panelColor, 0x400000 panelColor from 0.5 up, 0x800000 panelColor from 1.0 up.
        // Example: 0.7 gives accentAlt under 0x800000 and panelColor under 0x400000. Columns out
        // of range keep the incoming color.
        if (column >= 0 && column < flags.length) {
            int columnFlags = flags[column];
            color = (columnFlags & 0x1000) != 0 && value != 0.0 ? value > 0.0 ? palette.panelColor : palette.accentAlt : color;
            if ((0x4000000 & columnFlags) != 0) {
                if (value != 0.0 && !(value > 0.0)) {
                    color = palette.accentAlt;
                }
            } else if ((0x200000 & columnFlags) != 0) {
                color = palette.accentAlt;
            } else if ((0x100000 & columnFlags) != 0) {
                color = palette.panelColor;
            } else if ((0x400000 & columnFlags) != 0) {
                color = value >= 0.5 ? palette.panelColor : palette.accentAlt;
            } else if ((columnFlags & 0x800000) != 0) {
                color = value >= 1.0 ? palette.panelColor : palette.accentAlt;
            }
        }
        return color;
    }

    public int getRowColor(int row, int color, long now, GlyphRun series, Skin palette) {
        return color;
    }

    /**
     * Copies the given text and value columns of the first {@code rows} rows. When {@code keyIndex}
     * is set, rows without a key text are dropped and, with {@code merge}, rows with equal keys are
     * summed into the first of them. Returns the resulting row count.
     */
    public int extractColumns(char[][][] texts, double[][] values, int[] textColumns, int[] valueColumns, int keyIndex, boolean absolute, int rows, boolean merge) {
        if (rows > 0) {
            for (int c = 0; c < textColumns.length; c++) {
                copyTexts(texts, c, textColumns[c], rows);
            }
            for (int c = 0; c < valueColumns.length; c++) {
                copyValues(values, c, valueColumns[c], rows, absolute);
            }
            // keyIndex indexes the output arrays, so it is a position in textColumns, not a cache
            // column. Nulling a key here changes only the output array.
            if (keyIndex >= 0) {
                int remaining = rows;
                for (int r = 0; r < rows; r++) {
                    if (texts[keyIndex][r] == null) {
                        remaining--;
                    } else {
                        boolean duplicate = false;
                        // With merge, the first row holding a key absorbs the values of every
                        // later row with the same key and nulls those later keys, so they are
                        // counted out when the loop reaches them. Example with 4 rows keyed A,
                        // null, A, B: row 0 gains row 2's values, rows 1 and 2 bring remaining
                        // down to 2, and B is kept.
                        if (merge) {
                            for (int p = 0; !duplicate && p < r; p++) {
                                duplicate = Config.sameChars(texts[keyIndex][r], texts[keyIndex][p]);
                            }
                            if (!duplicate) {
                                for (int q = r + 1; q < rows; q++) {
                                    if (Config.sameChars(texts[keyIndex][r], texts[keyIndex][q])) {
                                        for (int v = 0; v < valueColumns.length; v++) {
                                            values[v][r] += values[v][q];
                                        }
                                        texts[keyIndex][q] = null;
                                    }
                                }
                                continue;
                            }
                            texts[keyIndex][r] = null;
                            remaining--;
                        }
                    }
                }
                // move the remaining rows up over the dropped ones
                for (int r = 0; r < rows - 1; r++) {
                    // Each emptied slot takes the nearest later kept row, then empties that row's
                    // key, so order is preserved. Continuing the example, slot 1 receives B and
                    // slot 2 finds nothing, giving A then B and a return of 2. Rows past the new
                    // count keep stale entries.
                    if (texts[keyIndex][r] == null) {
                        for (int q = r + 1; q < rows; q++) {
                            if (texts[keyIndex][q] != null) {
                                for (int c = 0; c < textColumns.length; c++) {
                                    texts[c][r] = texts[c][q];
                                }
                                for (int v = 0; v < valueColumns.length; v++) {
                                    values[v][r] = values[v][q];
                                }
                                texts[keyIndex][r] = texts[keyIndex][q];
                                texts[keyIndex][q] = null;
                                break;
                            }
                        }
                    }
                }
                if (remaining != rows) {
                    rows = remaining;
                }
                return rows;
            }
            return rows;
        }
        return rows;
    }

    public void setSource(TextModel source) {
        this.source = source;
    }

    @Override
    public void onTouch(ActionEvent update) {}

    public abstract void setNumberText(Config numberText);

    @Override
    public void onDataAt(Object key, long dataTime) {
        refresh(dataTime, false);
        onReset(false);
    }

    /**
     * Stores a text or formats a value into the label buffers and records its change direction.
     */
    public void storeValue(String formatted, double value, int id, int row, long dataTime) {
        // Does nothing until ensureTextCapacity has created the label arrays. The first store for
        // a first index records dataTime in timestamps.
        if (timestamps != null) {
            if (timestamps[id] == 0L) {
                timestamps[id] = dataTime;
            }
            // value != value is the NaN test; with nanAsZero, NaN is stored as 0.
            if (nanAsZero && value != value) {
                value = 0.0D;
            }
            // The first index picks the label row; the second index, named row, picks the column
            // and also the entry of flags.
            char[] dst = labelBuffers[id][row];
            // A ready-made text replaces the cell and clears its direction, but leaves lastValues
            // untouched.
            if (formatted != null) {
                changeFlags[id][row] = 0;
                int length = formatted.length();
                // Buffers grow to the multiple of 32 above length + 1: a 40-char text gets (41 >>
                // 5) + 1 << 5 = 64 chars, and a 30-char text gets 32. The text is NUL-terminated.
                if (dst == null || dst.length < length + 1) {
                    dst = new char[(length + 1 >> 5) + 1 << 5];
                }
                dst[length] = '\0';
                formatted.getChars(0, length, dst, 0);
                labelBuffers[id][row] = dst;
            } else if (value == value) {
                int columnFlags = flags[row];
                // a cell without text or holding the empty marker counts as empty
                boolean empty = dst == null || dst[0] == '\uffff';
                // An unchanged value on a non-empty cell keeps its text, and clears its direction
                // when the last change time lies within 640 ms of dataTime.
                if (value == lastValues[id][row] && !empty) {
                    if (valueTimes[id][row] > dataTime - 640L && valueTimes[id][row] < 640L + dataTime) {
                        changeFlags[id][row] = 0;
                    }
                } else {
                    // A direction is recorded only when the previous value is a number and the
                    // first data time is more than 640 ms from dataTime. With timestamps at 10000,
                    // a rise at 10300 records 0 and a rise at 11000 records +1.
                    if (lastValues[id][row] == lastValues[id][row] && (timestamps[id] < dataTime - 640L || timestamps[id] > 640L + dataTime)) {
                        changeFlags[id][row] = value > lastValues[id][row] ? 1 : value < lastValues[id][row] ? -1 : 0;
                    } else {
                        changeFlags[id][row] = 0;
                    }
                    lastValues[id][row] = value;
                    if (value == 0.0D && !nanAsZero && (columnFlags & 0x1000) == 0) {
                        if (!empty) {
                            dst[0] = '\uffff';
                        }
                    } else {
                        // valueTimes is set only when the cell already held text, so a first value
                        // opens no change window.
                        if (!empty) {
                            valueTimes[id][row] = dataTime;
                        }
                        // Decimal and digit counts are 2 and 2 by default, 0 and 0 with flag 2,
                        // and precision and minPrecision with flag 1, which wins over flag 2; 100
                        // in either means Config.defaultDecimals.
                        int effDec = 2;
                        int effSig = 2;
                        if ((columnFlags & 2) != 0) {
                            effSig = 0;
                            effDec = 0;
                        }
                        if ((columnFlags & 1) != 0) {
                            effDec = precision;
                            effSig = minPrecision;
                        }
                        if (effDec == 100) effDec = Config.defaultDecimals;
                        if (effSig == 100) effSig = Config.defaultDecimals;
                        tmpBuffer.setLength(0);
                        // The first matching flag picks the format, in this order: 0x20 date,
                        // 0x200 integer, 0x40 time, 0x80 date and time, 0x100 formatDelta, 0x10
                        // percent, 0x40000 or 8 when their settings allow, 0x400 ratio, 0x2000
                        // widened, else a plain number.
                        if ((columnFlags & 0x20) != 0) {
                            Config.appendDate((int) value, tmpBuffer);
                        } else if ((columnFlags & 0x200) != 0) {
                            tmpBuffer.appendInt((int) value);
                        } else if ((columnFlags & 0x40) != 0) {
                            Config.formatTime(value, true, true, tmpBuffer, true);   // a time of day HHMMSS, as the deals carry it
                        } else if ((columnFlags & 0x80) != 0) {
                            Config.appendDateTime(value, tmpBuffer);
                        } else if ((columnFlags & 0x100) != 0) {
                            Config.formatDelta((long) value, 0, tmpBuffer, null);
                        } else if ((columnFlags & 0x10) != 0) {
                            // Percent multiplies by 100 and writes nothing for 0, which leaves an
                            // empty text.
                            if (value != 0.0D) Config.formatNumber(value * 100.0D, effDec, effDec, Config.decimalSeparator, Config.groupSeparator, true, showGrid, false, tmpBuffer, true);
                        } else if ((columnFlags & 0x40000) != 0 && Config.settingValues[9] != 0) {
                            Config.formatNumber(value, 6, false, tmpBuffer);
                        } else if ((columnFlags & 8) == 8 && (source.visible || Config.settingValues[8] != 0)) {
                            Config.formatNumber(value, 6, false, tmpBuffer);
                        } else if ((columnFlags & 0x400) != 0) {
                            if (value != 0.0D) {
                                // Values below 1 print as 1 : followed by 1 / value, so 0.25
                                // yields 1 : 4 before formatting; values of 1 or more print as the
                                // value followed by : 1.
                                if (value < 1.0D) { tmpBuffer.append('1').append(' ').append(':').append(' '); Config.formatNumber(1.0D / value, 0, 1, Config.decimalSeparator, Config.groupSeparator, false, false, true, tmpBuffer, true); }
                                else { Config.formatNumber(value, 0, 1, Config.decimalSeparator, Config.groupSeparator, false, false, true, tmpBuffer, true); tmpBuffer.append(' ').append(':').append(' ').append('1'); }
                            }
                        } else if ((columnFlags & 0x2000) != 0) {
                            // Values above 10 use Config.wideDecimals as the second count, unless
                            // manualScale is set or the column's feature id is floatMaxCol or
                            // floatMinCol.
                            int floatSigDec = (value > 10.0D && !manualScale && ids[row] != floatMaxCol && ids[row] != floatMinCol) ? Config.wideDecimals : effSig;
                            Config.formatNumber(value, effDec, floatSigDec, Config.decimalSeparator, Config.groupSeparator, false, nanAsZero, nanAsZero, tmpBuffer, true);
                        } else {
                            Config.formatNumber(value, effDec, effSig, Config.decimalSeparator, Config.groupSeparator, false, nanAsZero, nanAsZero, tmpBuffer, true);
                        }
                        int len = tmpBuffer.length();
                        if (len == 0) {
                            if (dst != null) dst[0] = '\0';
                        } else {
                            if (dst == null || dst.length < len + 1) {
                                dst = new char[(len + 1 >> 5) + 1 << 5];
                            }
                            dst[len] = '\0';
                            tmpBuffer.getChars(len, dst);
                            labelBuffers[id][row] = dst;
                        }
                    }
                }
            } else {
                // NaN blanks the cell with the empty marker and stores NaN as the last value, so
                // the next number records no direction.
                if (dst != null) {
                    dst[0] = '\uffff';
                }
                lastValues[id][row] = Double.NaN;
            }
        }
    }

    /**
     * Stores into the label buffers when {@code isExplicit} is set, otherwise into the cell cache.
     */
    public void storeValueAt(String formatted, double value, int id, int row, long dataTime, boolean isExplicit) {
        // Without isExplicit, this follows storeValue step for step on the cell cache: textCache,
        // valueCache, valueStamps, updateStamps and tickDirection take the places of the label
        // arrays. One difference is that a ready-made text leaves tickDirection as it was.
        if (isExplicit) {
            storeValue(formatted, value, id, row, dataTime);
            return;
        }
        if (updateStamps[id] == 0L) {
            updateStamps[id] = dataTime;
        }
        if (nanAsZero && value != value) {
            value = 0.0D;
        }
        char[] dst = textCache[id][row];
        if (formatted != null) {
            int length = formatted.length();
            if (dst == null || dst.length < length + 1) {
                dst = new char[(length + 1 >> 5) + 1 << 5];
            }
            dst[length] = '\0';
            formatted.getChars(0, length, dst, 0);
            textCache[id][row] = dst;
        } else if (value == value) {
            int columnFlags = flags[row];
            // a cell without text or holding the empty marker counts as empty
            boolean empty = dst == null || dst[0] == '\uffff';
            // getFlashColor reads the direction set below together with valueStamps to time the
            // flash.
            if (value == valueCache[id][row] && !empty) {
                if (valueStamps[id][row] > dataTime - 640L && valueStamps[id][row] < 640L + dataTime) {
                    tickDirection[id][row] = 0;
                }
            } else {
                if (valueCache[id][row] == valueCache[id][row] && (updateStamps[id] < dataTime - 640L || updateStamps[id] > 640L + dataTime)) {
                    tickDirection[id][row] = value > valueCache[id][row] ? 1 : value < valueCache[id][row] ? -1 : 0;
                } else {
                    tickDirection[id][row] = 0;
                }
                valueCache[id][row] = value;
                if (value == 0.0D && !nanAsZero && (columnFlags & 0x1000) == 0) {
                    if (!empty) {
                        dst[0] = '\uffff';
                    }
                } else {
                    if (!empty) {
                        valueStamps[id][row] = dataTime;
                    }
                    int effDec = 2;
                    int effSig = 2;
                    if ((columnFlags & 2) != 0) {
                        effSig = 0;
                        effDec = 0;
                    }
                    if ((columnFlags & 1) != 0) {
                        effDec = precision;
                        effSig = minPrecision;
                    }
                    if (effDec == 100) effDec = Config.defaultDecimals;
                    if (effSig == 100) effSig = Config.defaultDecimals;
                    tmpBuffer.setLength(0);
                    if ((columnFlags & 0x20) != 0) {
                        Config.appendDate((int) value, tmpBuffer);
                    } else if ((columnFlags & 0x200) != 0) {
                        tmpBuffer.appendInt((int) value);
                    } else if ((columnFlags & 0x40) != 0) {
                        Config.formatTime(value, true, true, tmpBuffer, true);
                    } else if ((columnFlags & 0x80) != 0) {
                        Config.appendDateTime(value, tmpBuffer);
                    } else if ((columnFlags & 0x100) != 0) {
                        Config.formatDelta((long) value, 0, tmpBuffer, null);
                    } else if ((columnFlags & 0x10) != 0) {
                        if (value != 0.0D) Config.formatNumber(value * 100.0D, effDec, effDec, Config.decimalSeparator, Config.groupSeparator, true, showGrid, false, tmpBuffer, true);
                    } else if ((columnFlags & 0x40000) != 0 && Config.settingValues[9] != 0) {
                        Config.formatNumber(value, 6, false, tmpBuffer);
                    } else if ((columnFlags & 8) == 8 && (source.visible || Config.settingValues[8] != 0)) {
                        Config.formatNumber(value, 6, false, tmpBuffer);
                    } else if ((columnFlags & 0x400) != 0) {
                        if (value != 0.0D) {
                            if (value < 1.0D) { tmpBuffer.append('1').append(' ').append(':').append(' '); Config.formatNumber(1.0D / value, 0, 1, Config.decimalSeparator, Config.groupSeparator, false, false, true, tmpBuffer, true); }
                            else { Config.formatNumber(value, 0, 1, Config.decimalSeparator, Config.groupSeparator, false, false, true, tmpBuffer, true); tmpBuffer.append(' ').append(':').append(' ').append('1'); }
                        }
                    } else if ((columnFlags & 0x2000) != 0) {
                        int floatSigDec = (value > 10.0D && !manualScale && ids[row] != floatMaxCol && ids[row] != floatMinCol) ? Config.wideDecimals : effSig;
                        Config.formatNumber(value, effDec, floatSigDec, Config.decimalSeparator, Config.groupSeparator, false, nanAsZero, nanAsZero, tmpBuffer, true);
                    } else {
                        Config.formatNumber(value, effDec, effSig, Config.decimalSeparator, Config.groupSeparator, false, nanAsZero, nanAsZero, tmpBuffer, true);
                    }
                    int len = tmpBuffer.length();
                    if (len == 0) {
                        if (dst != null) dst[0] = '\0';
                    } else {
                        if (dst == null || dst.length < len + 1) {
                            dst = new char[(len + 1 >> 5) + 1 << 5];
                        }
                        dst[len] = '\0';
                        tmpBuffer.getChars(len, dst);
                        textCache[id][row] = dst;
                    }
                }
            }
        } else {
            if (dst != null) {
                dst[0] = '\uffff';
            }
            valueCache[id][row] = Double.NaN;
        }
    }

    public abstract void onToggle(boolean flags);

    /**
     * Maps visible row indices to cache rows, skipping hidden rows and expanding grouped series.
     */
    public void resolveIndices(int[] ids) {
        // Works only when a selection exists and dirtyCount is positive and differs from
        // validCount; otherwise ids stay as given.
        if (selection == null || selection.size() <= 0 || dirtyCount <= 0 || dirtyCount == validCount) return;
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            if (id >= 0 && id < rowCapacity) {
                // Each visible index is mapped to the cache row it names by counting rows whose
                // hiddenFlags entry is 0; when none matches, the index is kept.
                int mapped = id;
                int col = 0;
                for (int c = 0; c < validCount; c++) {
                    if (hiddenFlags != null && hiddenFlags[c] != 0) continue;
                    if (col++ == id) { mapped = c; break; }
                }
                ids[i] = mapped;
                // A mapped row whose cacheRefs entry is in the selection expands into groupId
                // extra indices. The following entries shift right by that many, dropping what
                // falls off the end, and the gap is filled with mapped + 1 onwards. Example with
                // ids {0,1,2,3}, groupId 2 and row 0 selected: the result is {0,1,2,1}, and
                // scanning resumes at position 3.
                int sgid = groupOf(cacheRefs[mapped]);
                if (sgid <= 0) continue;
                // An expansion that would reach the end of the array is skipped.
                if (i + sgid >= ids.length) continue;
                if (i + sgid + 1 < ids.length) {
                    System.arraycopy(ids, i + 1, ids, i + sgid + 1, ids.length - i - sgid - 1);
                }
                for (int m = 0; m < sgid; m++) {
                    ids[i + m + 1] = ids[i] + m + 1;
                }
                i += sgid;
            }
        }
    }

    /**
     * Copies the values of one column for the first {@code end} rows into {@code out[outRows]},
     * NaN as zero and optionally as absolute values.
     */
    public void copyValues(double[][] out, int outRows, int start, int end, boolean absWrite) {
        // The same guards as copyTexts apply: start may equal count, and nothing is written while
        // validCount is 0. start names the cache column, and end the number of rows read from row
        // 0. A new array is sized to the next multiple of 256 above end, so end 200 gives 256.
        if (start < 0 || start > count || validCount <= 0) return;
        double[] row = out[outRows];
        if (row == null || row.length < end) row = new double[(end / 256 + 1) * 256];
        for (int i = 0; i < end; i++) {
            // NaN, the cache's empty value, becomes 0 so that the sums in extractColumns stay
            // finite.
            row[i] = (valueCache[i][start] != valueCache[i][start]) ? 0.0D : valueCache[i][start];
            if (absWrite) { if (row[i] < 0) row[i] = -row[i]; }
        }
        out[outRows] = row;
    }

    /**
     * True if any column's feature id lies within {@code lo..hi}.
     */
    public boolean containsIdRange(int lo, int hi) {
        // Scans the whole ids array, which parseColumns sizes by the number of fields in the spec,
        // rather than only the first count slots.
        boolean hit = false;
        for (int i = 0; i < ids.length; i++) { if (ids[i] >= lo && ids[i] <= hi) { hit = true; break; } }
        return hit;
    }

    public abstract boolean refresh(long dataTime, boolean force);

    /**
     * Parses a comma separated column spec of feature ids, each optionally followed by a
     * ':' sort key and a '#' color override.
     */
    public boolean parseColumns(String spec) {
        // Returns false without work for a null spec or for one equal to the current spec; this
        // comparison happens before the lock is taken.
        if (spec == null || spec.equals(columnSpec)) return false;
        synchronized (this) {
            columnSpec = spec;
            int len = spec.length();
            int n = 0;
            // Counts separators (44 is ',') but ignores one in the last position, so "3,5," and
            // "3,5" both yield 2 fields.
            for (int i = 0; i < len - 1; i++) if (spec.charAt(i) == 44) n++;
            n++;
            count = n;
            ids = new int[n];
            flags = new int[n];
            groupStarts = new int[n];
            groupEnds = new int[n];
            int start = 0;
            int end = 0;
            String lastSymbol = null;
            String lastPrimary = null;
            int out = 0;
            for (int i = 0; i < n; i++) {
                double v = Config.parseField(spec, i, 44, 0);
                // Fields whose id is NaN, negative or not below source.count are skipped without
                // advancing out, so the arrays can end with unused slots and count ends at out.
                if (v != v || v >= source.count || v < 0) continue;
                int id = (int) v;
                ids[out] = id;
                flags[out] = source.getValue(ids[out]);
                double wth = Config.parseField(spec, i, 44, 58);
                // A sort key after ':' (58) is taken only when it exceeds 4 and stays below 12 for
                // flag 0x4000, 16 for flags 0x80800, and 220 otherwise, so ':12' on an 0x4000
                // column is ignored. setSortKey and setOverride receive the slot out and turn it
                // back into the feature id through idOf.
                if (wth == wth && wth > 4 && wth < ((flags[out] & 0x4000) != 0 ? 12 : (flags[out] & 0x80800) != 0 ? 16 : 220)) setSortKey(out, (int) wth);
                // '#' (35) introduces a color override for the column.
                double pn = Config.parseField(spec, i, 44, 35);
                if (pn == pn) setOverride(out, (int) pn);
                String primary = (id >= 0 && id < source.primary.length) ? source.primary[id] : null;
                String secondary = (id >= 0 && id < source.secondary.length) ? source.secondary[id] : null;
                // A feature without a secondary text gets no primary text either, so it joins no
                // run.
                if (secondary == null) primary = null;
                // Columns with any of the 0x84800 bits end both runs and start fresh, keeping
                // their groupStarts and groupEnds at 0.
                if ((flags[out] & 0x84800) != 0) {
                    end = 0;
                    lastPrimary = null;
                    ++out;
                    lastSymbol = null;
                    start = 0;
                    continue;
                }
                // groupStarts marks runs of equal primary texts and groupEnds runs of equal
                // secondary texts. For every later member of a run, each holds out + 1 of the
                // run's second column. Example with three columns sharing primary P but differing
                // in secondary: groupStarts becomes 0, 2, 2 and groupEnds stays all 0.
                if ((lastPrimary == null && lastSymbol == null)) {
                    end = start = 0;
                } else {
                    if (lastPrimary != null && lastPrimary.equals(primary)) {
                        if (start == 0) start = out + 1;
                        groupStarts[out] = start;
                    } else {
                        start = 0;
                    }
                    if (lastSymbol != null && lastSymbol.equals(secondary)) {
                        if (end == 0) end = out + 1;
                        groupEnds[out] = end;
                    } else {
                        end = 0;
                    }
                }
                // A column that extended a secondary run stops feeding primary comparisons, and
                // one that extended a primary run stops feeding secondary ones, so the next column
                // cannot continue both.
                if (groupEnds[out] == 0) lastPrimary = primary;
                else lastPrimary = null;
                if (groupStarts[out] == 0) lastSymbol = secondary;
                else lastSymbol = null;
                out++;
            }
            count = out;
            // Widening goes through ensureCapacity, which replaces the cache arrays; clearValues
            // then empties the first count columns either way.
            if (count > colCapacity) ensureCapacity(rowCapacity, count);
            clearValues();
            return true;
        }
    }

    @Override
    public void onTick(long time) {}

    /**
     * Sets the sort key of the feature shown in the given column.
     */
    public void setSortKey(int id, int key) {
        // The index used is the feature id that idOf returns for the slot. Editing the copy leaves
        // source.buffer, which getHistory reads, unchanged.
        ensureSortKeysCopy();
        int col = idOf(id);
        if (col >= 0 && col < sortKeys.length) sortKeys[col] = key;
    }

    @Override
    public void onTimeout(long time) {}

    @Override
    public void onKeyUp(Event evt) {}

    protected void onReset(boolean rebuildFormatter) {}

    /**
     * Replaces the name characters, wiping the previous ones first.
     */
    public void setNameChars(char[] text, boolean append) {
        // nameFlag only records append; the characters are always replaced. Old characters are
        // zeroed first and a large enough array is reused, so replacing "abcdef" with "xy" leaves
        // x, y and four zero chars, and a null text leaves all zeros.
        nameFlag = append;
        if (nameChars != null) {
            for (int i = 0; i < nameChars.length; i++) nameChars[i] = 0;
        }
        if (text != null) {
            if (nameChars == null || nameChars.length < text.length) nameChars = new char[text.length];
            System.arraycopy(text, 0, nameChars, 0, text.length);
        }
    }

    @Override
    public void onScroll(int dir) {}

    /**
     * Sets a color override for the feature shown in the given column, along with a brighter
     * and a darker variant; -1 clears it.
     */
    public void setOverride(int id, int hex) {
        // The slot is turned into a feature id, and ids from 256 up get no override. All three
        // tables are created together on first use, with -1 meaning none. The bright and dark
        // variants come from adjustBrightness by +34 and -34, and passing -1 resets all three
        // entries.
        int col = idOf(id);
        if (col < 0 || col >= 256) return;
        if (overrideColors == null) {
            brightColors = new int[256];
            darkColors = new int[256];
            overrideColors = new int[256];
            for (int i = 0; i < 256; i++) {
                overrideColors[i] = -1;
                brightColors[i] = -1;
                darkColors[i] = -1;
            }
        }
        overrideColors[col] = hex;
        brightColors[col] = (hex == -1) ? -1 : ColorTone.adjustBrightness(hex, 34);
        darkColors[col] = (hex != -1) ? ColorTone.adjustBrightness(hex, -34) : -1;
    }

    public abstract void setMode(boolean mode);

    /**
     * Returns the replacement color of the feature shown in the given column, or {@code color}.
     */
    public int mapValue(int id, int color) {
        // This class never assigns replacements; while it is null, the incoming color is returned.
        if (replacements != null) {
            int col = idOf(id);
            if (col >= 0 && col < 256) {
                if (replacements[col] != -1) color = replacements[col];
            }
        }
        return color;
    }

    public void setFrozen(boolean flag) {
        deferred = flag;
    }

    /**
     * Clears the parent first. When setName returns false and no markDirty is pending, false is
     * returned with nothing else done; otherwise the selected series is cleared and restart runs.
     */
    public boolean setSymbol(int id, String symbol) {
        parent = null;
        if (!setName(id, symbol) && !needsRefresh) return false;
        selected = null;
        restart();
        return true;
    }

    public void onTime(long time) {}

    /**
     * Resets the timing state and refreshes from 2560 ms before now.
     */
    public void reload(boolean reseed) {
        // With reseed, lastTime is forgotten and onToggle(true) runs before refreshing; both paths
        // reset minValue. The refresh reloads the span starting 2560 ms before now. The
        // clearStamps that follows zeroes the directions and stamps the refresh wrote, so reloaded
        // values do not flash.
        if (reseed) {
            lastTime = -1L;
            minValue = -1L;
            onToggle(true);
        } else {
            minValue = -1L;
        }
        refresh(Config.now() - 2560L, reseed);
        clearStamps();
    }

    public char[] getTextAt(int row, int col) {
        // Bounds use the cache's row count and the width of row 0. Out-of-range cells give null
        // here, and 0 in getValueAt, getRawValue and getVisibleValue.
        char[][][] buf = this.textCache;
        if (row < 0 || row >= buf.length || col < 0 || col >= buf[0].length) return null;
        return buf[row][col];
    }

    public double getValueAt(int row, int col) {
        double[][] buf = this.valueCache;
        if (row < 0 || row >= buf.length || col < 0 || col >= buf[0].length) return 0;
        return buf[row][col];
    }

    public void onFlag(boolean flag) {}

    public boolean setParent(GlyphRun parent) {
        if (parent == this.parent) return false;
        this.parent = parent;
        restart();
        return true;
    }

    public char[] getCachedText(int row, int col) {
        // Reads the label buffers, which are null unless allocate was set; that case returns null
        // here.
        char[][][] buf = labelBuffers;
        if (row < 0 || buf == null || row >= buf.length || col < 0 || col >= buf[0].length) return null;
        return buf[row][col];
    }

    public double getCachedValue(int row, int col) {
        double[][] buf = lastValues;
        if (row < 0 || buf == null || row >= buf.length || col < 0 || col >= buf[0].length) return 0;
        return buf[row][col];
    }

    /**
     * Returns the group id when the series is in the selection, else 0.
     */
    public int groupOf(GlyphRun series) {
        // Returns groupId itself for members, so a member counts as grouped only while groupId is
        // positive.
        return (selection != null && selection.contains(series)) ? groupId : 0;
    }

    public double getRawValue(int row, int col) {
        double[][] buf = this.valueCache;
        if (row < 0 || row >= buf.length || col < 0 || col >= buf[0].length) return 0;
        return buf[row][col];
    }

    /**
     * Adds the series to the selection or removes it, then reloads.
     */
    public void toggleSeries(GlyphRun series) {
        // Removal happens only while groupOf is positive; otherwise the series is added and
        // onAttach runs. Either way, stamps are cleared and reload(true) refreshes. The selection
        // exists only after setGroupId has run.
        if (groupOf(series) > 0) selection.remove(series);
        else {
            selection.add(series);
            onAttach(series);
        }
        clearStamps();
        reload(true);
    }

    public double getStoredValue(int row, int col) {
        double[][] buf = this.lastValues;
        if (row < 0 || row >= buf.length || col < 0 || col >= buf[0].length) return 0;
        return buf[row][col];
    }

    /**
     * Called after a series was added to the selection.
     */
    public void onAttach(GlyphRun series) {}

    public boolean canAttach(GlyphRun series) { return true; }

    /**
     * Text of the given visible row; with a selection, hidden rows are skipped.
     */
    public char[] getVisibleText(int row, int col) {
        // With a non-empty selection, row counts only rows among the first validCount whose
        // hiddenFlags entry is 0. With row 1 hidden, visible row 1 reads cache row 2. The bounds
        // check applies to the visible index before mapping.
        char[][][] buf = this.textCache;
        if (selection != null && selection.size() > 0) {
            if (row < 0 || row >= buf.length || col < 0 || col >= buf[0].length) return null;
            int visibleIdx = 0;
            for (int idx = 0; idx < validCount; idx++) {
                if (hiddenFlags != null && hiddenFlags[idx] != 0) continue;
                if (visibleIdx++ == row) return buf[idx][col];
            }
            return null;
        }
        if (row < 0 || row >= buf.length || col < 0 || col >= buf[0].length) return null;
        return buf[row][col];
    }

    /**
     * Value of the given visible row; with a selection, hidden rows are skipped.
     */
    public double getVisibleValue(int row, int col) {
        double[][] buf = this.valueCache;
        if (selection != null && selection.size() > 0) {
            if (row < 0 || row >= buf.length || col < 0 || col >= buf[0].length) return 0;
            int visibleIdx = 0;
            for (int idx = 0; idx < validCount; idx++) {
                if (hiddenFlags != null && hiddenFlags[idx] != 0) continue;
                if (visibleIdx++ == row) return buf[idx][col];
            }
            return 0;
        }
        if (row < 0 || row >= buf.length || col < 0 || col >= buf[0].length) return 0;
        return buf[row][col];
    }

    public abstract GlyphRun getSeries(int slot);

    public long getStartTime() { return -1L; }

    public GlyphRun getChild(int locked) {
        return null;
    }

    /**
     * Grows the cell cache to at least {@code origin} rows and {@code width} columns, rounding
     * sizes up once it has been allocated.
     */
    public void ensureCapacity(int origin, int width) {
        // When the cache already fits, only the label buffers may grow. Otherwise, once the cache
        // has been allocated, sizes round up to 32, 64 or 128, then to the next multiple of 256
        // above, so 40 rows become 64 and 300 become 512. Every cache array is replaced, so
        // existing cells are dropped, and cacheRefs, sortOrder and hiddenFlags are reallocated
        // only if they already exist.
        if (textCache != null && origin <= textCache.length && width <= textCache[0].length) {
            if (allocate) ensureTextCapacity(origin, width);
        } else {
            synchronized (this) {
                if (this.rowCapacity > 0 && origin > this.rowCapacity) {
                    origin = origin < (1 << 5) ? (1 << 5) : origin < (1 << 6) ? (1 << 6) : origin < (1 << 7) ? (1 << 7) : ((origin / 256) + 1) * 256;
                }
                if (this.colCapacity > 0 && width > this.colCapacity) {
                    width = width < (1 << 5) ? (1 << 5) : width < (1 << 6) ? (1 << 6) : width < (1 << 7) ? (1 << 7) : ((width / 256) + 1) * 256;
                }
                if (origin > 0 && width > 0) {
                    textCache = new char[origin][width][];
                    valueCache = new double[origin][width];
                    valueStamps = new long[origin][width];
                    updateStamps = new long[origin];
                    tickDirection = new int[origin][width];
                    if (cacheRefs != null) cacheRefs = new GlyphRun[origin];
                    if (sortOrder != null) sortOrder = new int[origin];
                    if (hiddenFlags != null) hiddenFlags = new int[origin];
                    if (allocate) ensureTextCapacity(origin, width);
                    this.rowCapacity = origin;
                    this.colCapacity = width;
                }
            }
            // clearStamps runs after the capacities are updated, since its loops run up to
            // rowCapacity.
            clearStamps();
        }
    }

    /**
     * Linear search over the first count slots; indexOfRow does the same.
     */
    public int columnOf(int id) {
        for (int i = 0; i < count; i++) {
            if (ids[i] == id) return i;
        }
        return -1;
    }

    public void ensureTextCapacity(int rows, int cols) {
        // Replaces every label array whenever the requested rows or columns exceed the current
        // size; smaller requests keep them. linkedSeries is reallocated only if it already exists.
        if (labelBuffers == null || rows > labelBuffers.length || cols > labelBuffers[0].length) {
            synchronized (this) {
                if (rows > 0 && cols > 0) {
                    labelBuffers = new char[rows][cols][];
                    lastValues = new double[rows][cols];
                    changeFlags = new int[rows][cols];
                    if (linkedSeries != null) linkedSeries = new GlyphRun[rows];
                    valueTimes = new long[rows][cols];
                    timestamps = new long[rows];
                }
            }
            clearStamps();
        }
    }

    /**
     * Feature id at the given column slot, or -1.
     */
    public int idOf(int slot) {
        // Sort keys, overrides and the label getters all go through here. Slots outside the ids
        // array give -1, which getSortKey, setOverride, getHistory and the label getters reject.
        return (slot >= 0 && slot < ids.length) ? ids[slot] : -1;
    }

    public GlyphRun getSelected() { return selected; }

    public int getOverride(int id) {
        if (overrideColors != null) {
            int col = idOf(id);
            if (col >= 0 && col < 256) {
                return overrideColors[col];
            }
        }
        return -1;
    }

    public String getColumns() { return columnSpec; }

    /**
     * Sort key of the feature shown in the given column; 0 if not present.
     */
    public int getSortKey(int id) {
        // Only a missing array triggers the copy here, while setSortKey also replaces one whose
        // length no longer matches source.buffer.
        if (sortKeys == null) ensureSortKeysCopy();
        int col = idOf(id);
        return (sortKeys != null && col >= 0 && col < sortKeys.length) ? sortKeys[col] : 0;
    }

    /**
     * needsRefresh lets setSymbol restart even when the name is unchanged; restart clears it
     * again.
     */
    public void markDirty() { needsRefresh = true; clearStamps(); }

    public int getHistory(int id) {
        int col = idOf(id);
        // Reads the source's default keys directly, so keys set through the spec or setSortKey do
        // not show here.
        return col >= 0 ? source.buffer[col] : 0;
    }

    /**
     * Clears all cells and timers, then refreshes from now.
     */
    public void restart() {
        // Runs under the instance lock, so a concurrent parseColumns or capacity change waits.
        // Cells and stamps are emptied, the timers go to -1, onToggle(true) runs, and refresh
        // starts from now with force set.
        synchronized (this) {
            needsRefresh = false;
            rowOffset = 0;
            clearValues();
            resetTimers();
            onToggle(true);
            refresh(Config.now(), true);
        }
    }

    public String getNameOf(int id) {
        return source.getText(idOf(id));
    }

    public void clearValues() {
        // Clears only the first count columns, setting values to NaN so the next store records no
        // direction. The label cells are cleared within their own size, and only with allocate.
        // Unless setFrozen set deferred, a missing cacheRefs, and with allocate a missing
        // linkedSeries, is created at row capacity.
        clearStamps();
        int byRowRows;
        int byRowCols;
        if (allocate) {
            byRowRows = (valueTimes != null) ? valueTimes.length : 0;
            byRowCols = (byRowRows > 0 && valueTimes[0] != null) ? valueTimes[0].length : 0;
        } else {
            byRowCols = 0;
            byRowRows = 0;
        }
        if (!deferred) {
            if (cacheRefs == null) cacheRefs = new GlyphRun[rowCapacity];
            if (allocate && linkedSeries == null) linkedSeries = new GlyphRun[rowCapacity];
        }
        for (int i = 0; i < rowCapacity; i++) {
            for (int c = 0; c < count; c++) {
                textCache[i][c] = null;
                valueCache[i][c] = Double.NaN;
                if (i < byRowRows && c < byRowCols) {
                    labelBuffers[i][c] = null;
                    lastValues[i][c] = Double.NaN;
                }
            }
        }
        dirtyCount = 0;
        validCount = 0;
    }

    public int indexOfRow(int id) {
        for (int i = 0; i < count; i++) {
            if (ids[i] == id) return i;
        }
        return -1;
    }

    public void clearStamps() {
        // Zeroes stamps and directions on every row but only in the first count columns, and label
        // stamps only with allocate. The next store then records its time as the first data time.
        // Example: a first store at 5000 sets the stamp to 5000, a change at 5300 records no
        // direction, and one at 5700 does.
        int byRowRows;
        int byRowCols;
        if (allocate) {
            byRowRows = (valueTimes != null) ? valueTimes.length : 0;
            byRowCols = (byRowRows > 0 && valueTimes[0] != null) ? valueTimes[0].length : 0;
        } else {
            byRowCols = 0;
            byRowRows = 0;
        }
        for (int i = 0; i < rowCapacity; i++) {
            updateStamps[i] = 0;
            if (i < byRowRows) timestamps[i] = 0;
            for (int c = 0; c < count; c++) {
                valueStamps[i][c] = 0;
                tickDirection[i][c] = 0;
                if (i < byRowRows && c < byRowCols) { valueTimes[i][c] = 0; changeFlags[i][c] = 0; }
            }
        }
    }

    @Override
    public String toString() { return source.count + "=" + count + "x" + validCount; }

    public String getLabel(int id) {
        int col = idOf(id);
        // The slot's feature id indexes source.primary; getDescription, getTooltip and getUnit
        // read secondary, tertiary and quaternary the same way.
        return (col >= 0 && col < source.primary.length) ? source.primary[col] : null;
    }

    public void resetTimers() {
        // Sets every time mark to -1 and bound to 0, then clears stamps; the constructor and
        // restart call it.
        lastTick = -1L;
        minValue = -1L;
        lastTime = -1L;
        lastPoll = -1L;
        lastRefresh = -1L;
        bound = 0L;
        clearStamps();
    }

    public int getLevel() {
        return columnType;
    }

    public String getDescription(int id) {
        int col = idOf(id);
        return (col >= 0 && col < source.secondary.length) ? source.secondary[col] : null;
    }

    public String getTitle() { return source.joined; }

    public String getTooltip(int id) {
        int col = idOf(id);
        return (col >= 0 && col < source.tertiary.length) ? source.tertiary[col] : null;
    }

    public long getDuration() { return 0L; }

    public String getUnit(int id) {
        int col = idOf(id);
        return (col >= 0 && col < source.quaternary.length) ? source.quaternary[col] : null;
    }

    public int getGroupIdValue() { return groupId; }

    public boolean hasLabels(int id) {
        int col = idOf(id);
        // True only when both the primary and the secondary text exist for the slot's feature, the
        // same pair parseColumns needs before it groups a column.
        return col >= 0 && col < source.primary.length
                && source.primary[col] != null
                && source.secondary[col] != null;
    }

    public int getPriority() { return 1; }

    public void setDisplayModeValue(int mode) {
        // Only an actual change marks the series dirty, which clears stamps and lets the next
        // setSymbol restart.
        if (displayMode != mode) {
            displayMode = mode;
            markDirty();
        }
    }
}
