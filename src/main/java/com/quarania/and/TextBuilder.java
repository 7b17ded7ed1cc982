package com.quarania.and;

/**
 * The app's growable character buffer. Every append and insert returns this buffer, so calls
 * can be chained. getChars() hands out the backing array itself: only the first length() chars
 * are valid, and only until the next call that grows the buffer.
 */
public class TextBuilder {
    private char[] value;
    private int count;

    public TextBuilder() {
        this(16);
    }

    public TextBuilder(int capacity) {
        value = new char[capacity];
    }

    private void ensureCapacity(int minimum) {
        if (minimum > value.length) {
            int size = (value.length + 1) * 2;
            if (size < minimum) {
                size = minimum;
            }
            char[] grown = new char[size];
            System.arraycopy(value, 0, grown, 0, count);
            value = grown;
        }
    }

    public int length() {
        return count;
    }

    /**
     * A shorter length drops the tail; a longer one pads with zero chars.
     */
    public void setLength(int length) {
        ensureCapacity(length);
        for (int i = count; i < length; i++) {
            value[i] = 0;
        }
        count = length;
    }

    public void setCharAt(int index, char c) {
        value[index] = c;
    }

    public void deleteCharAt(int index) {
        System.arraycopy(value, index + 1, value, index, count - index - 1);
        count--;
    }

    public TextBuilder append(String s) {
        if (s == null) {
            s = "null";
        }
        int len = s.length();
        ensureCapacity(count + len);
        s.getChars(0, len, value, count);
        count += len;
        return this;
    }

    public TextBuilder append(double d) {
        return append(String.valueOf(d));
    }

    public TextBuilder append(char c) {
        ensureCapacity(count + 1);
        value[count++] = c;
        return this;
    }

    public TextBuilder append(char[] chars, int offset, int len) {
        ensureCapacity(count + len);
        System.arraycopy(chars, offset, value, count, len);
        count += len;
        return this;
    }

    /**
     * Writes the decimal digits straight into the buffer, with a leading '-' for negative values.
     */
    public TextBuilder appendInt(int i) {
        if (i == Integer.MIN_VALUE) {
            return append(String.valueOf(i));
        }
        if (i < 0) {
            append('-');
            i = -i;
        }
        int digits = 1;
        for (int rest = i / 10; rest != 0; rest /= 10) {
            digits++;
        }
        ensureCapacity(count + digits);
        count += digits;
        for (int pos = count - 1; digits-- > 0; pos--) {
            value[pos] = (char) ('0' + i % 10);
            i /= 10;
        }
        return this;
    }

    public TextBuilder insert(int index, String s) {
        int len = s.length();
        ensureCapacity(count + len);
        System.arraycopy(value, index, value, index + len, count - index);
        s.getChars(0, len, value, index);
        count += len;
        return this;
    }

    public TextBuilder insert(int index, char c) {
        ensureCapacity(count + 1);
        System.arraycopy(value, index, value, index + 1, count - index);
        value[index] = c;
        count++;
        return this;
    }

    public char[] getChars() {
        return value;
    }

    /**
     * Copies the first len chars to the start of dst.
     */
    public void getChars(int len, char[] dst) {
        System.arraycopy(value, 0, dst, 0, len);
    }

    public void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        System.arraycopy(value, srcBegin, dst, dstBegin, srcEnd - srcBegin);
    }

    public String toString() {
        return new String(value, 0, count);
    }
}
