/*
 * Stores one record as three parallel indexed arrays: text segments in the inherited fields array,
 * doubles in numbers and longs in longs, all sized together by ensureCapacity. Each accessor and
 * setter bounds-checks its index. Out of range it returns a default (null, 0, 0.0 or NaN) or does
 * nothing, so callers can probe any index. After reset an unset number is NaN: getValue passes it
 * through, while getNumberOrZero and getInt turn it into 0.
 */
package com.quarania.and;

public class LongNumericRecord extends GlyphRun implements Quotable {
    public String label;
    public double[] numbers;
    public int[] indices;
    public long[] longs;
    public int decimals;
    boolean flagA;
    boolean flagB;
    public boolean dirty6;

    public LongNumericRecord() {}

    public LongNumericRecord(int n) {
        this.ensureCapacity(n);
    }

    /**
     * Out-of-range indexes, and a record with no numbers array yet, are ignored without error.
     */
    public void setNumber(int n, double v) {
        if (this.numbers == null || n < 0 || n >= this.numbers.length) {
            return;
        }
        this.numbers[n] = v;
    }

    /**
     * Grows each array to at least n by allocating a new one, so the contents of a grown array are
     * lost. Arrays already large enough, and any n of zero or less, leave everything as it was.
     * indices is not sized here.
     */
    public void ensureCapacity(final int n) {
        if (n > 0 && (this.fields == null || this.fields.length < n)) {
            this.fields = new String[n];
        }
        if (n > 0 && (this.numbers == null || this.numbers.length < n)) {
            this.numbers = new double[n];
        }
        if (n > 0 && (this.longs == null || this.longs.length < n)) {
            this.longs = new long[n];
        }
    }

    @Override
    public void setSegment(final int n, final String s) {
        if (this.fields == null || n < 0 || n >= this.fields.length) {
            return;
        }
        this.fields[n] = s;
    }

    @Override
    public String getText(final int n) {
        if (this.fields == null || n < 0 || n >= this.fields.length) {
            return null;
        }
        return this.fields[n];
    }

    @Override
    public double getNumberOrZero(final int n) {
        if (this.numbers == null || n < 0 || n >= this.numbers.length) {
            return 0.0;
        }
        final double value = this.numbers[n];
        if (Double.isNaN(value)) {
            return 0.0;
        }
        return value;
    }

    @Override
    public double getValue(final int n) {
        if (this.numbers == null || n < 0 || n >= this.numbers.length) {
            return Double.NaN;
        }
        return this.numbers[n];
    }

    /**
     * v == v is false only for NaN. The cast truncates toward zero (2.9 gives 2, -2.9 gives -2)
     * and clamps values beyond the int range.
     */
    @Override
    public int getInt(int n) {
        if(numbers == null || n < 0 || n >= numbers.length) return 0;
        double v = numbers[n];
        return v == v ? (int) v : 0;
    }

    /**
     * Empty hook that reset calls first, before any field is cleared.
     */
    public void onClear() {

    }

    @Override
    public void reset() {
        this.onClear();
        this.indices = null;
        this.flagA = (this.flagB = false);
        this.label = null;
        final int segmentCount = (this.fields == null) ? 0 : this.fields.length;
        for (int i = 0; i < segmentCount; ++i) {
            this.fields[i] = null;
        }
        final int numberCount = (this.numbers == null) ? 0 : this.numbers.length;
        for (int j = 0; j < numberCount; ++j) {
            this.numbers[j] = Double.NaN;
        }
        final int longCount = (this.longs == null) ? 0 : this.longs.length;
        for (int k = 0; k < longCount; ++k) {
            this.longs[k] = 0L;
        }
        super.reset();
    }

    /**
     * Returns the live array, so writes through it change the record.
     */
    public String[] getStrings() {
        return this.fields;
    }

    public double[] getNumbers() {
        return this.numbers;
    }

    /**
     * Unlike reset, writes 0.0 rather than NaN into numbers and keeps label, indices and flags, so
     * getValue returns 0 afterwards.
     */
    public void clearValues() {
        final int segmentCount = (this.fields == null) ? 0 : this.fields.length;
        for (int i = 0; i < segmentCount; ++i) {
            this.fields[i] = null;
        }
        final int numberCount = (this.numbers == null) ? 0 : this.numbers.length;
        for (int j = 0; j < numberCount; ++j) {
            this.numbers[j] = 0.0;
        }
        final int longCount = (this.longs == null) ? 0 : this.longs.length;
        for (int k = 0; k < longCount; ++k) {
            this.longs[k] = 0L;
        }
    }

    public int size3() {
        return (this.fields == null) ? 0 : this.fields.length;
    }
}
