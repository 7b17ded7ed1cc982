package com.quarania.and;

/**
 * Soft keyboard tables and timing used by InputField.
 *
 * Layouts 0 to 5 are the full keyboards (digits, symbols, English upper and lower, Greek upper
 * and lower); 6 to 11 are the same set as 12-key pads for narrow screens. Chars below 8 are the
 * special keys: 0 shift, 1 delete, 2 language, 3 space, 4 Ok, 5 letters/digits, 6 symbols,
 * 7 digits. keySpans gives, per key, how many chars of keyLabels it takes: the first is the key
 * code, the rest are its multi-tap letters. A layout with no span rows has one char per key.
 */
public class Shapes {

    public static int blinkInterval = 500;
    public static int repeatTimeout = 1000;

    public static char[][][] keyLabels = {
            {"1234567890".toCharArray(), "-/:;()$&@\"".toCharArray(), "\6.,?!'\1".toCharArray(), "\5\3\4".toCharArray()},
            {"[]{}#%^*+=".toCharArray(), "_\\|~<>\u20ac\u00a3\u00a5\u2022".toCharArray(), "\7.,?!'\1".toCharArray(), "\5\3\4".toCharArray()},
            {"QWERTYUIOP".toCharArray(), "ASDFGHJKL".toCharArray(), "\0ZXCVBNM\1".toCharArray(), "\5\2,\3.\4".toCharArray()},
            {"qwertyuiop".toCharArray(), "asdfghjkl".toCharArray(), "\0zxcvbnm\1".toCharArray(), "\5\2,\3.\4".toCharArray()},
            {";\u03a3\u0395\u03a1\u03a4\u03a5\u0398\u0399\u039f\u03a0".toCharArray(), "\u0391\u03a3\u0394\u03a6\u0393\u0397\u039e\u039a\u039b".toCharArray(),
                    "\0\u0396\u03a7\u03a8\u03a9\u0392\u039d\u039c\1".toCharArray(), "\5\2,\3.\4".toCharArray()},
            {";\u03c2\u03b5\u03c1\u03c4\u03c5\u03b8\u03b9\u03bf\u03c0".toCharArray(), "\u03b1\u03c3\u03b4\u03c6\u03b3\u03b7\u03be\u03ba\u03bb".toCharArray(),
                    "\0\u03b6\u03c7\u03c8\u03c9\u03b2\u03bd\u03bc\1".toCharArray(), "\5\2,\3.\4".toCharArray()},
            {"123\1".toCharArray(), "456.".toCharArray(), "789,".toCharArray(), ("\5\6" + "0\4").toCharArray()},
            {"-+/\1".toCharArray(), "()*=".toCharArray(), "@#$%".toCharArray(), "\5\7\3\4".toCharArray()},
            {"1.,?2ABC3DEF\1".toCharArray(), "4GHI5JKL6MNO\0".toCharArray(), "7PQRS8TUV9WXYZ\2".toCharArray(), ("\5" + "0\3\4").toCharArray()},
            {"1.,?2abc3def\1".toCharArray(), "4ghi5jkl6mno\0".toCharArray(), "7pqrs8tuv9wxyz\2".toCharArray(), ("\5" + "0\3\4").toCharArray()},
            {"1.,?2\u0391\u0392\u03933\u0394\u0395\u0396\1".toCharArray(), "4\u0397\u0398\u03995\u039a\u039b\u039c6\u039d\u039e\u039f\0".toCharArray(),
                    "7\u03a0\u03a1\u03a38\u03a4\u03a5\u03a69\u03a7\u03a8\u03a9\2".toCharArray(), ("\5" + "0\3\4").toCharArray()},
            {"1.,?2\u03b1\u03b2\u03b33\u03b4\u03b5\u03b6\1".toCharArray(), "4\u03b7\u03b8\u03b95\u03ba\u03bb\u03bc6\u03bd\u03be\u03bf\0".toCharArray(),
                    "7\u03c0\u03c1\u03c38\u03c4\u03c5\u03c69\u03c7\u03c8\u03c9\2".toCharArray(), ("\5" + "0\3\4").toCharArray()}
    };

    private static final int[][] PAD_SPANS = {{4, 4, 4, 1}, {4, 4, 4, 1}, {5, 4, 5, 1}, {1, 1, 1, 1}};
    private static final int[][] GREEK_PAD_SPANS = {{4, 4, 4, 1}, {4, 4, 4, 1}, {4, 4, 4, 1}, {1, 1, 1, 1}};

    public static int[][][] keySpans = {
            new int[0][], new int[0][], new int[0][], new int[0][], new int[0][], new int[0][],
            new int[0][], new int[0][], PAD_SPANS, PAD_SPANS, GREEK_PAD_SPANS, GREEK_PAD_SPANS
    };

    private static final float[][] WIDE_DIGITS = {
            {1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1.5F, 1, 1, 1, 1, 1, 1.5F}, {2, 6, 2}};
    private static final float[][] WIDE_LETTERS = {
            {1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1}, {1.5F, 1, 1, 1, 1, 1, 1, 1, 1.5F}, {1.5F, 1, 1, 4, 1, 1.5F}};
    private static final float[][] PAD = {{1, 1, 1, 1}, {1, 1, 1, 1}, {1, 1, 1, 1}, {1, 1, 1, 1}};

    public static float[][][] keyWeights = {
            WIDE_DIGITS, WIDE_DIGITS, WIDE_LETTERS, WIDE_LETTERS, WIDE_LETTERS, WIDE_LETTERS,
            PAD, PAD, PAD, PAD, PAD, PAD
    };

    /**
     * Fills buf with the multi-tap chars of key c in the given layout, followed by the key char
     * itself, and ends them with 0 when there is room. Returns null when c is no multi-tap key.
     */
    public static char[] keyCharacters(char[] buf, int c, int layout) {
        if (layout < 0 || layout >= keySpans.length) {
            return null;
        }
        for (int row = 0; row < keySpans[layout].length; row++) {
            int[] spans = keySpans[layout][row];
            char[] labels = keyLabels[layout][row];
            for (int k = 0, i = 0; spans != null && k < spans.length; i += spans[k++]) {
                if (labels[i] == c && spans[k] > 1) {
                    int n = 0;
                    for (int j = 1; j < spans[k] && n < buf.length; j++) {
                        buf[n++] = labels[i + j];
                    }
                    if (n < buf.length) {
                        buf[n++] = labels[i];
                    }
                    if (n < buf.length) {
                        buf[n] = 0;
                    }
                    return buf;
                }
            }
        }
        return null;
    }

    /**
     * Digits and the signs a number can hold.
     */
    public static boolean isNumericChar(int c) {
        return c >= '0' && c <= '9' || c == '.' || c == ',' || c == '-' || c == '+';
    }

    /**
     * Gives a typed Latin letter the letter on the same key of the keyboard of language lang
     * (0 English, 1 Greek), keeping its case; upper turns the result to upper case.
     */
    public static int applyCase(int c, int lang, boolean upper) {
        if (lang > 0 && c < 128 && Character.isLetter(c)) {
            int layout = Character.isUpperCase(c) ? 2 : 3;
            for (int row = 0; row < keyLabels[layout].length; row++) {
                for (int k = 0; k < keyLabels[layout][row].length; k++) {
                    if (keyLabels[layout][row][k] == c) {
                        c = keyLabels[layout + (lang << 1)][row][k];
                        row = keyLabels[layout].length;
                        break;
                    }
                }
            }
        }
        return upper ? Character.toUpperCase(c) : c;
    }
}
