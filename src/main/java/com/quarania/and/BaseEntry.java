package com.quarania.and;

/**
 * Keeps one selection flag per char pair in getMask(), so flag i belongs to mask chars 2i and
 * 2i+1.
 */
public abstract class BaseEntry extends GlyphRun {
    public boolean[] selection = null;

    public BaseEntry() {
        this(-1, (String) null);
    }

    public BaseEntry(int i, String str) {
        super(i, str);
    }

    /**
     * Returns true if (a, b) appears as an aligned pair in the first idx chars; an idx outside the
     * array scans all of it, and a trailing odd char is never matched.
     */
    public static boolean containsPair(char[] array, char a, char b, int idx) {
        if(array != null) {
            int i = array.length;
            if (idx < 0 || idx >= i) {
                idx = i;
            }
            for (int j = 0; j < idx - 1; j += 2) {
                if(array[j] == a && array[j + 1] == b) return true;
            }
        }

        return false;
    }

    @Override
    public void markTagPair(char channel, char phase, boolean hidden) {
        // A zero channel marks an unused pair, so it never matches.
        if(channel == 0) return;
        char[] mask = getMask();
        int n = mask == null? 0 : mask.length / 2;
        for(int i = 0; i < n && i < selection.length; i++) {
            if(mask[i * 2] == channel && mask[i * 2+1] == phase) {
                selection[i] = hidden;
                break;
            }
        }
    }

    public void setAll(boolean set) {
        if(selection != null) for(int i = 0; i < selection.length; i++) selection[i] = set;
    }

    @Override
    public void markTag(char[] pair, boolean visible) {
        if(pair == null) return;
        char[] mask = getMask();
        int n = mask == null? 0 : mask.length / 2;
        boolean found = false;
        for(int i = 0; i < n && i < selection.length; i++) {
            if(mask[i * 2] == pair[0] && mask[i * 2+1] == pair[1]) {
                selection[i] = visible;
                found = true;
                break;
            }
        }
        // A pair that is shown but absent from the mask sets the entry as masked.
        if(found == false && visible) masked = true;
    }

    @Override
    public char[] filter(char[] input, int size, int i, Engine engine, long now, int type, int length) {
        if(input == null) return null;
        char[] mask = getMask();
        int n = mask == null? 0 : mask.length / 2;
        boolean dirty = false;

        if(selection != null) {
            // Drops each pair whose mask slot is selected by shifting the tail left and zeroing
            // the freed end, then rechecks the same position. With input [a,b,c,d], length 4 and
            // (c,d) selected, this gives [a,b,0,0] and i becomes 2.
            for(int k, j, p = 0; p <= length - 2; p += 2) {
                if(input[p] == 0) continue;
                for(j = 0; j < n; j++) {
                    for (k = 1; j * 2 +1< mask.length && k >= 0 && mask[j * 2 + k] == input[p + k]; k--)
                        ;
                    if (k < 0) {
                        if(selection[j]) {
                            if(length > p + 2) System.arraycopy(input, p + 2, input, p, length - 2 - p);
                            for (int q = 0; q < 2; q++) input[length - 1 - q] = 0;
                            length -= 2;
                            p -= 2;
                        }
                        break;
                    }
                }
            }
        }

        for(int p = 0; p < length; p++) {
            if(input[p] != 0) {
                i = p+1;
                dirty = true;
            }
        }
        if(dirty && engine != null) dirty = (engine.stripRecentChars(typeIndex, name, input, i, now, type) > 0);

        return dirty? input : null;
    }

    public abstract char[] getMask();

    protected void allocateFlags(int size) {
        // Replaces any earlier flags, so every pair starts not selected.
        selection = new boolean[size];
    }
}
