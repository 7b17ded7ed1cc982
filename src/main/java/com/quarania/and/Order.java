/*
 * Holds an order as indexed text segments (the inherited fields) and doubles, at least 80 of each
 * from the no-argument and parent constructors, plus links to other GlyphRun nodes, a parent Order
 * and an OrderList. Values come in through copyFromRecord, which copies the prefix both Orders
 * share, or copyFrom, which reads every own slot through the Quotable getters. Numbers are NaN
 * after reset, clearNumbers or clearAll; getNumberOrZero and getInt map NaN to 0, getFactor maps
 * it to 1, and getValue returns it as is.
 */
package com.quarania.and;

public class Order
        extends GlyphRun
        implements Quotable
{
    public String label;  
    public GlyphRun refA;
    public GlyphRun refB;
    public Order parent3;  
    public GlyphRun refC;  
    public GlyphRun refD;  
    public GlyphRun refE;  
    public GlyphRun refF;  
    public OrderList market;
    public double[] numbers;
    public int[] indices;
    public boolean changed;

    public boolean active;
    boolean flagA;
    boolean flagB;

    public Order() {
        this.ensureCapacity(80);
    }

    /**
     * Copies only the first min(own, other) slots of each array and leaves the rest unchanged.
     * Both Orders need non-null arrays, or this throws NullPointerException.
     */
    public void copyFromRecord(Order other) {
        int len1;
        int i;
        len1 = Math.min(fields.length, other.fields.length);
        i = 0;
        while (i < len1) {
            fields[i] = other.fields[i]; ++i;
        }
        len1 = Math.min(numbers.length, other.numbers.length);
        i = 0;
        while (i < len1) {
            numbers[i] = other.numbers[i]; ++i;
        }
        copyParentName(other);
    }

    /**
     * Fills every own slot from src's getters, so slots past src's range take whatever src returns
     * there, for example null and NaN from another Order. The parent name is copied only when src
     * is a GlyphRun.
     */
    public void copyFrom(Quotable src) {
        int i = 0;
        Quotable other;
        int len = fields.length;
        other = src;
        i = 0;
        while (i < len) {
            fields[i] = other.getText(i); ++i;
        }
        len = numbers.length;
        i = 0;
        while (i < len) {
            numbers[i] = other.getValue(i); ++i;
        }
        if (src instanceof GlyphRun) copyParentName((GlyphRun) src);
    }

    /**
     * Reads the number at destIdx truncated to int (NaN casts to 0) and the text at srcIdx, and
     * hands both to ensureParent; no slot is written here.
     */
    public void copyValue(int destIdx, int srcIdx) {
        double newVal = getValue(destIdx);
        String srcStr = getText(srcIdx);
        ensureParent((int) newVal, srcStr);
    }

    @Override
    public void reset() {
        clearRefs();
        indices = null;
        flagA = flagB = false;
        label = null;
        clearStrings();
        clearNumbers();
        super.reset();
    }

    /**
     * A NaN slot stays NaN, since NaN plus any value is NaN: after reset, addNumber(3, 5) leaves
     * slot 3 NaN until setNumber gives it a value.
     */
    public void addNumber(int idx, double val) {
        if (numbers == null || idx < 0 || idx >= numbers.length) return;
        numbers[idx] += val;
    }

    @Override
    public double getNumberOrZero(int idx) {
        if (numbers == null || idx < 0 || idx >= numbers.length)
            return 0.0D;
        double val = numbers[idx];
        return Double.isNaN(val) ? 0.0D : val;
    }

    @Override
    public double getValue(int idx) {
        return (numbers == null || idx < 0 || idx >= numbers.length) ? Double.NaN : numbers[idx];
    }

    @Override
    public int getInt(int idx) {
        if (numbers == null || idx < 0 || idx >= numbers.length) {
            return 0;
        }
        double val = numbers[idx];
        if (Double.isNaN(val)) {
            return 0;
        }
        return (int) val;
    }

    @Override
    public String getText(int idx) {
        if (fields == null || idx < 0 || idx >= fields.length)
            return null;
        return fields[idx];
    }


    /**
     * Any name other than "ua" or "ub", null included, sets the inherited masked flag.
     */
    public void setFlag(String name, boolean active) {
        if ("ua".equals(name)) {
            flagA = active;
        } else if ("ub".equals(name)) {
            flagB = active;
        } else {
            masked = active;
        }
    }

    @Override
    public void setSegment(int idx, String val) {
        if (fields == null || idx < 0 || idx >= fields.length)
            return;
        fields[idx] = val;
    }

    public void setNumber(int idx, double val) {
        if (numbers == null || idx < 0 || idx >= numbers.length) return;
        numbers[idx] = val;
    }

    /** A whole number kept as text, as the broker session reads an order's reference (text 9, "0" for none). */
    public void setLong(int idx, long val) {
        setSegment(idx, Long.toString(val));
    }

    public void clearNumbers() {
        if (numbers == null)
            return;
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = Double.NaN;
        }
    }

    public void clearStrings() {
        if (fields == null)
            return;
        for (int i = 0; i < fields.length; i++) {
            fields[i] = null;
        }
    }

    public void clearValues() {
        clearStrings();
        clearNumbers();
    }

    /**
     * Drops the node links and the inherited sibling; market is kept.
     */
    public void clearRefs() {
        refA = null;
        sibling = null;
        parent3 = null;
        refB = null;
        refC = null;
        refD = null;
        refA = null;
        refE = null;
        refF = null;
    }

    /**
     * Clears flags, label, indices, texts, numbers and most links without calling clearRefs or
     * super.reset; refF, sibling and market stay set.
     */
    public void clearAll() {
        flagA = flagB = false;
        indices = null;
        label = null;
        refA = null;
        parent3 = null;
        refB = null;
        refC = null;
        refD = null;
        refE = null;
        if (fields != null) {
            for (int i = 0; i < fields.length; i++) {
                fields[i] = null;
            }
        }
        if (numbers != null) {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Double.NaN;
            }
        }
    }

    public Order(GlyphRun parent) {
        super(parent);
        this.ensureCapacity(80);
    }

    /**
     * Allocates nothing when capacity is zero or less.
     */
    public Order(int capacity) {
        ensureCapacity(capacity);
    }
    public int size2() {
        return (fields == null) ? 0 : fields.length;
    }
    public double[] getNumbers() {
        return numbers;
    }
    /**
     * Replaces a too-small array with a new empty one, discarding its contents. Only fields and
     * numbers are sized.
     */
    public void ensureCapacity(int n) {
        if (n > 0 && (fields == null || fields.length < n)) {
            fields = new String[n];
        }
        if (n > 0 && (numbers == null || numbers.length < n)) {
            numbers = new double[n];
        }
    }
    /**
     * Yields a multiplier: NaN and 0 become 1.0 and 2.5 stays 2.5, while an index out of range
     * gives 0.0.
     */
    public double getFactor(int srcIdx) {
        if (numbers == null || srcIdx < 0 || srcIdx >= numbers.length)
            return 0.0D;
        double val = numbers[srcIdx];
        if (Double.isNaN(val) || val == 0.0D)
            val = 1.0D;
        return val;
    }
}
