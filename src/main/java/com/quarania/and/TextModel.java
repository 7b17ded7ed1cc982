/*
 * Holds a list of column texts loaded from comma-separated strings, with an int per row, and
 * splits each text at word boundaries into two display pieces, twice: primary over secondary, and
 * tertiary over quaternary. load takes bare names. loadParts takes triples of a name, flag letters
 * decoded by parseFlags, and an integer stored in buffer. Both replace every per-row array, set
 * count, run parseLine on each row in ascending order and record the row indexes as joined, such
 * as "0,1,2". loadRanges keeps key pairs with start and end numbers in a main or an alternate set,
 * and the getters and setValue check the index against count.
 */
package com.quarania.and;

public class TextModel {

    public static int defaultSize = 128;

    public String[] texts;
    int[] values;
    int kind;
    public boolean visible;
    public int count;
    protected String joined;
    /**
     * Per-row display pieces filled by parseLine; secondary falls back to
     * AppConstants.translateColumnName when the split leaves it null.
     */
    public String[] primary;
    public String[] secondary;
    public String[] tertiary;
    public String[] quaternary;
    public int[] buffer;
    /**
     * Start and end of range group i sit at 2i and 2i+1, matching rangeKeys at the same positions.
     */
    public int[] rangeValues;
    public String[] rangeKeys;
    public int[] altRangeValues;
    public String[] altRangeKeys;

    public TextModel(boolean visible, int kind) {
        this.visible = visible;
        this.kind = kind;
        this.count = 0;
        this.buffer = null;
        this.rangeValues = null;
        this.altRangeValues = null;
        this.joined = null;
        this.rangeKeys = null;
        this.altRangeKeys = null;
    }

    /**
     * Reads the letters left to right. Some letters assign a value and wipe every bit set before
     * them (A, N, F, D, T, M, L, K, r, m, a), the rest OR in a bit, and any other character is
     * ignored. Order therefore matters: "NI" gives 3 but "IN" gives 1, and "NIS" gives 0x1003. 'c'
     * sets 0x30000, the bits of 'b' and 'k' together. An empty string gives 0, and null throws.
     */
    int parseFlags(String text) {
        int pos = 0;
        int flags = 0;
        while (pos < text.length()) {
            switch (text.charAt(pos)) {
                case 'A': {
                    flags = 0;
                    break;
                }
                case 'N': {
                    flags = 1;
                    break;
                }
                case 'I': {
                    flags |= 2;
                    break;
                }
                case 'F': {
                    flags = 4;
                    break;
                }
                case 'R': {
                    flags |= 8;
                    break;
                }
                case 'P': {
                    flags |= 0x10;
                    break;
                }
                case 'D': {
                    flags = 32;
                    break;
                }
                case 'T': {
                    flags = 64;
                    break;
                }
                case 'M': {
                    flags = 128;
                    break;
                }
                case 'L': {
                    flags = 256;
                    break;
                }
                case 'K': {
                    flags = 512;
                    break;
                }
                case 'r': {
                    flags = 1024;
                    break;
                }
                case 'm': {
                    flags = 2048;
                    break;
                }
                case 'S': {
                    flags |= 0x1000;
                    break;
                }
                case 'C': {
                    flags |= 0x2000;
                    break;
                }
                case 'U': {
                    flags |= 0x4000;
                    break;
                }
                case 'k': {
                    flags |= 0x10000;
                    break;
                }
                case 'u': {
                    flags |= 0x8000000;
                    break;
                }
                case 's': {
                    flags |= 0x4000000;
                    break;
                }
                case 'd': {
                    flags |= 0x2000000;
                    break;
                }
                case 'h': {
                    flags |= 0x400000;
                    break;
                }
                case 'j': {
                    flags |= 0x800000;
                    break;
                }
                case 'a': {
                    flags = 0x1000000;
                    break;
                }
                case 'b': {
                    flags |= 0x20000;
                    break;
                }
                case 'c': {
                    flags |= 0x30000;
                    break;
                }
                case 'G': {
                    flags |= 0x80000;
                    break;
                }
                case 'n': {
                    flags |= 0x200000;
                    break;
                }
                case 'p': {
                    flags |= 0x100000;
                    break;
                }
                case 'x': {
                    flags |= 0x40000;
                    break;
                }
            }
            ++pos;
        }
        return flags;
    }

    /**
     * Splits texts[index] on spaces and sets the four pieces of that row. It looks at the next
     * row's text and at the previous row's primary, so rows must be parsed in ascending order with
     * count already set. When the split yields null, the row's pieces are left as they were.
     */
    void parseLine(final int index) {
        final String line = this.texts[index];
        String[] words;
        int pos;
        int merged;
        int pos2;
        if ((words = Config.split(line, " ")) != null) {
            int length = words.length;
            if (line.indexOf(40) >= 0 && line.indexOf(41) >= 0) {
                // join the words from '(' up to ')' into a single word
                for (int j = 0; j < length; ++j) {
                    if (words[j] != null && words[j].indexOf(40) >= 0) {
                        for (int end = j; end < length; ++end) {
                            if (words[end] != null && words[end].indexOf(41) >= 0) {
                                if (j != end) {
                                    final TextBuilder textBuilder = new TextBuilder();
                                    textBuilder.append(words[j]);
                                    for (int k = j; k < end; ++k) {
                                        textBuilder.append(' ').append(words[k + 1]);
                                    }
                                    // Example: [Bid, (last, close), Size] with j=1 and end=2
                                    // builds "(last close)". The shift moves words from end down
                                    // to j, giving [Bid, close), Size, Size]; slot j is then
                                    // overwritten and length cut to 3. words.length stays 4, and
                                    // the second split below reads it.
                                    System.arraycopy(words, end, words, j, length - end);
                                    words[j] = textBuilder.toString();
                                    length -= end - j;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            this.secondary[index] = null;
            // primary starts as the first word, and secondary is reset to null so the fallback at
            // the end can tell whether a split filled it.
            this.primary[index] = words[0];
            // With four or more words, the three leading words stay together when the next row
            // starts with them or, from row 2 on, when the previous row's primary equals them, so
            // neighbouring columns share a first line. Otherwise two words are taken. pos marks
            // the first word not yet used.
            if (length > 3) {
                final String prefix3 = this.primary[index] + " " + words[1] + " " + words[2];
                if (index + 1 < this.count) {
                    if (this.texts[index + 1] != null && this.texts[index + 1].startsWith(prefix3)) {
                        this.primary[index] = prefix3;
                        pos = 3;
                    }
                    else if (index > 1 && prefix3.equals(this.primary[index - 1])) {
                        this.primary[index] = prefix3;
                        pos = 3;
                    }
                    else {
                        this.primary[index] = this.primary[index] + " " + words[1];
                        pos = 2;
                    }
                }
                else if (index > 1 && prefix3.equals(this.primary[index - 1])) {
                    this.primary[index] = prefix3;
                    pos = 3;
                }
                else {
                    this.primary[index] = this.primary[index] + " " + words[1];
                    pos = 2;
                }
            }
            else if (length > 2) {
                final String prefix2 = this.primary[index] + " " + words[1];
                if (index + 1 < this.count) {
                    if (this.texts[index + 1] != null && this.texts[index + 1].startsWith(prefix2)) {
                        this.primary[index] = prefix2;
                        pos = 2;
                        merged = 1;
                    }
                    else {
                        pos = 1;
                        merged = 0;
                    }
                }
                else if (index > 1 && prefix2.equals(this.primary[index - 1])) {
                    this.primary[index] = prefix2;
                    pos = 2;
                    merged = 1;
                }
                else {
                    pos = 1;
                    merged = 0;
                }
                // For three unmatched words, the third word's length decides the break. "Last
                // Trade Price" has 4 <= 5, so primary becomes "Last Trade" and secondary "Price".
                // For "Volume Bid Ask", 6 > 3 gives primary "Volume" and secondary "Bid Ask".
                // Either way the steps below add nothing, because pos reaches length or secondary
                // is already set.
                if (merged == 0) {
                    if (this.primary[index].length() <= words[pos + 1].length()) {
                        this.primary[index] = this.primary[index] + " " + words[pos];
                        final String[] primary = this.secondary;
                        ++pos;
                        primary[index] = words[pos];
                        ++pos;
                    }
                    else {
                        this.secondary[index] = ((pos != 0) ? (words[pos] + " " + words[pos + 1]) : prefix2);
                        ++pos;
                    }
                }
            }
            else {
                pos = 1;
            }
            // Up to four remaining words: the word at pos joins primary only when primary is
            // shorter than the word after it, and the rest, up to words[pos+3], become secondary;
            // words past pos+3 are not used. Example: "Bid Size Total Today" with no matching
            // neighbour gives primary "Bid Size" and pos 2, and since 8 is not below 5, secondary
            // is "Total Today".
            if (length > pos + 3) {
                if (this.primary[index].length() < words[pos + 1].length()) {
                    this.primary[index] = this.primary[index] + " " + words[pos];
                    this.secondary[index] = words[pos + 1] + " " + words[pos + 2] + " " + words[pos + 3];
                    final int next = pos + 3;
                }
                else {
                    this.secondary[index] = words[pos] + " " + words[pos + 1] + " " + words[pos + 2] + " " + words[pos + 3];
                    final int next = pos + 3;
                }
            }
            else if (length > pos + 2) {
                if (this.primary[index].length() < words[pos + 1].length()) {
                    this.primary[index] = this.primary[index] + " " + words[pos];
                    this.secondary[index] = words[pos + 1] + " " + words[pos + 2];
                    final int next = pos + 2;
                }
                else {
                    this.secondary[index] = words[pos] + " " + words[pos + 1] + " " + words[pos + 2];
                    final int next = pos + 2;
                }
            }
            else if (length > pos + 1) {
                if (this.primary[index].length() < words[pos + 1].length()) {
                    this.primary[index] = this.primary[index] + " " + words[pos];
                    this.secondary[index] = words[pos + 1];
                    final int next = pos + 1;
                }
                else {
                    this.secondary[index] = words[pos] + " " + words[pos + 1];
                    final int next = pos + 1;
                }
            }
            else if (length > pos && this.secondary[index] == null) {
                final String[] secondary = this.secondary;
                final int row = index;
                secondary[row] = words[++pos - 1];
            }
            // The second split ignores neighbouring rows and counts words.length, the array size
            // before any bracket merge. Four or more words start tertiary with two words; fewer
            // start it with one.
            final int length2 = words.length;
            this.quaternary[index] = null;
            this.tertiary[index] = words[0];
            if (length2 > 3) {
                this.tertiary[index] = this.tertiary[index] + " " + words[1];
                pos2 = 2;
            }
            else {
                pos2 = 1;
            }
            // Five or more words use words only up to index 4. The word at pos2 joins tertiary
            // when tertiary is no longer than the next word (here with <=), and the rest become
            // quaternary.
            if (length2 > 4) {
                if (this.tertiary[index].length() <= words[pos2 + 1].length()) {
                    this.tertiary[index] = this.tertiary[index] + " " + words[pos2];
                    this.quaternary[index] = words[pos2 + 1] + " " + words[pos2 + 2];
                    final int next = pos2 + 3;
                }
                else {
                    this.quaternary[index] = words[pos2] + " " + words[pos2 + 1] + " " + words[pos2 + 2];
                    final int next = pos2 + 3;
                }
            }
            else if (length2 > 2) {
                if (this.tertiary[index].length() < words[pos2 + 1].length()) {
                    this.tertiary[index] = this.tertiary[index] + " " + words[pos2];
                    final String[] quaternary = this.quaternary;
                    ++pos2;
                    quaternary[index] = words[pos2++];
                }
                else {
                    this.quaternary[index] = words[pos2] + " " + words[pos2 + 1];
                    final int next = pos2 + 2;
                }
            }
            else if (length2 > 1) {
                final TextModel textModel = this;
                final int row = index;
                final String[] quaternary2 = textModel.quaternary;
                final int index2 = row;
                final String[] array = quaternary2;
                final int target = index2;
                ++pos2;
                array[target] = words[pos2 - 1];
            }
            // Rows the split left without a second line, such as a single word, take it from
            // AppConstants.translateColumnName with the model's kind, the row and its text.
            if (this.secondary[index] == null) {
                this.secondary[index] = AppConstants.translateColumnName(this.kind, index, this.texts[index]);
            }
        }
    }

    /**
     * Checks against count, which both loaders make equal to values.length.
     */
    public void setValue(final int index, final int value) {
        if (index < 0 || index >= this.count) {
            return;
        }
        this.values[index] = value;
    }

    public boolean isStarred(final String s) {
        return s != null && s.startsWith("*");
    }

    public String getText(final int index) {
        if (index >= 0 && index < this.count) {
            return this.texts[index];
        }
        return null;
    }

    public int getValue(final int index) {
        if (index < 0 || index >= this.count) {
            return 0;
        }
        return this.values[index];
    }

    /**
     * Keeps the split array itself as texts, without trimming, and leaves buffer as it was. A null
     * split leaves the whole model unchanged.
     */
    public void load(final String s) {
        final String[] parts = Config.split(s, ",");
        if (parts != null) {
            this.count = parts.length;
        }
        else {
            return;
        }
        this.texts = parts;
        this.values = new int[this.count];
        this.primary = new String[this.count];
        this.secondary = new String[this.count];
        this.tertiary = new String[this.count];
        this.quaternary = new String[this.count];
        final TextBuilder sb = new TextBuilder();
        for (int i = 0; i < this.count; ++i) {
            this.parseLine(i);
            if (i > 0) {
                sb.append(',');
            }
            sb.appendInt(i);
        }
        this.joined = sb.toString();
    }

    /**
     * Uses whole groups of four parts (key, second key, start, end), so trailing parts are ignored
     * and fewer than four parts change nothing. A second key reading "null" after normalizing
     * becomes null. Both numbers are stored only after both parse, so a bad group keeps 0 and 0
     * and prints an error.
     */
    public void loadRanges(final String s, final boolean alternate) {
        final String[] parts = Config.split(s, ",");
        if (parts != null && parts.length >= 4) {
            final int groups = parts.length / 4;
            final int[] values = new int[groups * 2];
            final String[] rangeKeys = new String[groups * 2];
            for (int i = 0; i < groups; ++i) {
                rangeKeys[i * 2] = Config.normalize(parts[i * 4]);
                rangeKeys[i * 2 + 1] = Config.normalize(parts[i * 4 + 1]);
                values[i * 2 + 1] = (values[i * 2] = -1);
                if ("null".equals(rangeKeys[i * 2 + 1])) {
                    rangeKeys[i * 2 + 1] = null;
                }
                try {
                    values[i * 2] = (values[i * 2 + 1] = 0);
                    final int start = Config.parseInt(parts[i * 4 + 2].trim());
                    final int end = Config.parseInt(parts[i * 4 + 3].trim());
                    values[i * 2] = start;
                    values[i * 2 + 1] = end;
                }
                catch (Exception ex) {
                    System.err.println("invalid grindex at " + rangeKeys[i * 2] + " $" + s + "$");
                }
            }
            if (alternate) {
                this.altRangeKeys = rangeKeys;
                this.altRangeValues = values;
            }
            else {
                this.rangeKeys = rangeKeys;
                this.rangeValues = values;
            }
        }
    }

    public int getCount() {
        return this.count;
    }

    /**
     * Only the first min entries are copied, and the loop also stops at the argument's length. A
     * null argument only ensures an array of count entries. An existing array at least min long is
     * reused, so entries beyond min keep their old values.
     */
    public void setBuffer(final int[] buffer) {
        int min = this.count;
        if (buffer != null) {
            min = MathUtil.min(min, buffer.length);
        }
        if (this.buffer == null || this.buffer.length < min) {
            this.buffer = new int[min];
        }
        for (int i = 0; buffer != null && i < min && i < buffer.length; ++i) {
            this.buffer[i] = buffer[i];
        }
    }

    /**
     * Reads whole triples: trimmed text, flag letters, and an integer that falls back to 80 when
     * it fails to parse. Fewer than three parts change nothing, and leftover parts are ignored.
     * count is set before the parseLine pass because parseLine checks index + 1 against it.
     */
    public void loadParts(final String s) {
        final String[] parts = Config.split(s, ",");
        if (parts == null || parts.length < 3) {
            return;
        }
        final int rows = parts.length / 3;
        this.texts = new String[rows];
        this.values = new int[rows];
        this.buffer = new int[rows];
        this.primary = new String[rows];
        this.secondary = new String[rows];
        this.tertiary = new String[rows];
        this.quaternary = new String[rows];
        final TextBuilder sb = new TextBuilder();
        for (int i = 0; i < rows * 3; ++i) {
            final String trim = parts[i].trim();
            final int column = i % 3;
            final int row = i / 3;
            if (column == 0) {
                this.texts[row] = trim;
                if (i > 0) {
                    sb.append(',');
                }
                sb.appendInt(row);
            }
            else if (column == 1) {
                this.values[row] = this.parseFlags(trim);
            }
            else {
                try {
                    this.buffer[row] = Config.parseInt(trim);
                }
                catch (Exception ex) {
                    this.buffer[row] = 80;
                }
            }
        }
        this.count = rows;
        for (int j = 0; j < this.count; ++j) {
            this.parseLine(j);
        }
        this.joined = sb.toString();
    }
}
