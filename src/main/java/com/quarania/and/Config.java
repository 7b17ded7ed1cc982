package com.quarania.and;

import java.io.*;
import java.util.*;

/**
 * The app's central object: shared handles (engine, activity, main panel, ...), the settings store, the
 * string tables and server slots read from the raw files, number and date formatting, menus and event dispatch.
 * Built once per process by QuaraNia; most members are static.
 */
public class Config {

    // ---- C1
    // ---- number formatting (marks and default precisions)
    public static char decimalSeparator = '.', groupSeparator = ',';
    public static int decimals = 2, defaultDecimals = 2, defaultPrecision = 2, wideDecimals = 2, numberFormat = 2;
    public static int nameFormat, fileFormat;
    public static boolean extendedFormat;

    /**
     * Core formatter: v with minDec to maxDec decimals (trailing zeros past minDec dropped). compact
     * shortens large values with K, M or B; percent appends '%'. The buffer is cleared unless append.
     */
    public static void formatNumber(double v, int minDec, int maxDec, char dm, char gm, boolean percent,
            boolean grouped, boolean compact, TextBuilder out, boolean append) {
        if (!append) out.setLength(0);
        if (v != v) return;
        char unit = 0;
        double a = Math.abs(v);
        if (minDec < 0) {   // an automatic precision (-1): the decimals follow the magnitude
            minDec = 0;
            maxDec = Math.max(maxDec, a >= 100 ? 2 : a >= 1 ? 4 : 6);
        }
        if (compact && a >= 1e4) {
            if (a >= 1e9) { a /= 1e9; unit = 'B'; } else if (a >= 1e6) { a /= 1e6; unit = 'M'; } else { a /= 1e3; unit = 'K'; }
            if (maxDec > 2) maxDec = 2;
        }
        if (maxDec < minDec) maxDec = minDec;
        while (maxDec > 0 && a * Math.pow(10, maxDec) > 9e18) maxDec--;
        long scale = (long) Math.pow(10, maxDec), r = Math.round(a * scale), whole = r / scale, frac = r % scale;
        if (v < 0 && r != 0) out.append('-');
        String ws = Long.toString(whole);
        for (int i = 0, n = ws.length(); i < n; i++) {
            out.append(ws.charAt(i));
            if (grouped && gm != 0 && i < n - 1 && (n - 1 - i) % 3 == 0) out.append(gm);
        }
        int digits = maxDec;
        while (digits > minDec && frac % 10 == 0) { frac /= 10; digits--; }
        if (digits > 0) {
            out.append(dm);
            String fs = Long.toString(frac);
            for (int i = fs.length(); i < digits; i++) out.append('0');
            out.append(fs);
        }
        if (unit != 0) out.append(unit);
        if (percent) out.append('%');
    }

    public static void formatNumber(double v, int minDec, int maxDec, boolean percent, boolean grouped, TextBuilder out, boolean append) {
        formatNumber(v, minDec, maxDec, decimalSeparator, groupSeparator, percent, grouped, false, out, append);
    }

    /**
     * Appends v and returns the whole buffer. fmt below 0 picks the decimals from the magnitude,
     * 10 and up means fmt / 10 to fmt % 10 decimals, 8 a fraction in percent with two decimals (the heat map's
     * changes), otherwise up to fmt decimals.
     */
    public static String formatNumber(double v, int fmt, boolean compact, TextBuilder out) {
        int min = 0, max = fmt;
        boolean percent = fmt == 8;
        if (percent) {
            v *= 100;
            min = max = 2;
        } else if (fmt < 0) {
            min = -1;
        } else if (fmt >= 10) {
            min = fmt / 10;
            max = fmt % 10;
        }
        formatNumber(v, min, max, decimalSeparator, groupSeparator, percent, false, compact, out, true);
        return out.toString();
    }

    public static void formatLabel(double v, int dec, boolean percent, boolean grouped, TextBuilder out, boolean append) {
        formatNumber(v, 0, dec, decimalSeparator, groupSeparator, percent, grouped, false, out, append);
    }

    public static String formatLabel(int n) {
        TextBuilder tb = new TextBuilder();
        formatNumber(n, 0, 0, decimalSeparator, groupSeparator, false, true, false, tb, false);
        return tb.toString();
    }

    public static void formatPrice(double v, TextBuilder out, boolean append) {
        formatNumber(v, 0, 4, decimalSeparator, groupSeparator, false, false, false, out, append);
    }

    /** "low - high" with both ends as prices (a price range row). */
    public String formatRange(double low, double high) {
        TextBuilder tb = new TextBuilder();
        formatPrice(low, tb, false);
        tb.append(" - ");
        formatPrice(high, tb, true);
        return tb.toString();
    }

    public static void appendNumber(double v, TextBuilder out) {
        formatNumber(v, -1, false, out);
    }

    /** Copies a label through buf (grown when short): upper-cased when upper, trimmed when trim. */
    public static String formatValue(String label, char[] buf, boolean upper, boolean trim) {
        if (label == null) return "";
        String s = trim ? label.trim() : label;
        if (buf == null || buf.length < s.length()) buf = new char[s.length()];
        s.getChars(0, s.length(), buf, 0);
        if (upper) for (int i = 0; i < s.length(); i++) buf[i] = Character.toUpperCase(buf[i]);
        return new String(buf, 0, s.length());
    }

    /** "#aarrggbb", read back by parseValue(s, 1, 16). */
    public static String formatColor(int c) {
        String h = Integer.toHexString(c);
        return "#" + "00000000".substring(h.length()) + h;
    }

    /** Type name of a kind id, or the id itself when the kind has no name. */
    public static String formatCode(int code) {
        String s = Engine.nameForId(code);
        return s != null ? s : Integer.toString(code);
    }

    /** Exchange text of a row: the name paired with the code in exchangeNames[type], else the code. */
    public static String formatExchange(int type, String code) {
        String[][] t = ListTables.exchangeNames;
        if (code != null && t != null && type >= 0 && type < t.length && t[type] != null)
            for (int i = 0; i + 1 < t[type].length; i += 2)
                if (code.equals(t[type][i])) return t[type][i + 1];
        return code;
    }

    /** Age text of a delta in minutes: minutes, hours or days with the given unit labels. */
    public static void formatDelta(long minutes, int maxDays, TextBuilder out, String[] units) {
        long m = Math.abs(minutes);
        int u = m < 60 ? 0 : m < 1440 ? 1 : 2;
        long n = u == 0 ? m : u == 1 ? m / 60 : m / 1440;
        if (u == 2 && maxDays > 0 && n > maxDays) n = maxDays;
        out.appendInt((int) n);
        out.append(units != null && units.length > u ? units[u] : u == 0 ? "m" : u == 1 ? "h" : "d");
    }

    /** Row templates with "$n" replaced by text n of the record (an Order); other rows are copied. */
    public static String[] formatRows(String[] rows, Object panel, Object rec, int kind) {
        if (rows == null) return null;
        String[] res = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            String r = rows[i];
            if (r != null && rec instanceof Order && r.indexOf('$') >= 0) {
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < r.length(); j++) {
                    char c = r.charAt(j);
                    if (c == '$' && j + 1 < r.length() && Character.isDigit(r.charAt(j + 1))) {
                        int n = 0;
                        while (j + 1 < r.length() && Character.isDigit(r.charAt(j + 1))) n = n * 10 + r.charAt(++j) - '0';
                        String t = ((Order) rec).getText(n + kind);
                        if (t != null) sb.append(t);
                    } else sb.append(c);
                }
                r = sb.toString();
            }
            res[i] = r;
        }
        return res;
    }

    /** Appends the panel's record as "name.type". */
    public static void describe(Object panel, GlyphRun rec, TextBuilder out) {
        if (rec != null && rec.name != null) out.append(rec.fullName());
    }

    /** Trimmed s, padded or cut to width w when w > 0 (mode 1 pads on the left). */
    public static String fit(String s, int w, int mode) {
        s = s == null ? "" : s.trim();
        if (w <= 0 || s.length() == w) return s;
        if (s.length() > w) return s.substring(0, w);
        StringBuilder sb = new StringBuilder(w);
        if (mode != 1) sb.append(s);
        while (sb.length() + s.length() < w || (mode != 1 && sb.length() < w)) sb.append(' ');
        if (mode == 1) sb.append(s);
        return sb.toString();
    }

    // ---- char / string / array helpers
    /** Copies src (whole, with its terminator) into dst, growing dst when short. */
    public static char[] copyChars(char[] src, char[] dst) {
        if (src == null) return dst;
        if (dst == null || dst.length < src.length) dst = new char[src.length];
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    /** The buffer's text as a '\0'-terminated array, reusing dst when long enough. */
    public static char[] toChars(char[] dst, TextBuilder tb) {
        String s = tb.toString();
        int n = s.length();
        if (dst == null || dst.length < n + 1) dst = new char[n + 1];
        s.getChars(0, n, dst, 0);
        dst[n] = 0;
        return dst;
    }

    public static boolean hasContent(char[] c) {
        if (c != null) for (char ch : c) { if (ch == 0) break; if (ch > ' ') return true; }
        return false;
    }

    /** false for null, an empty text ('\0' first) or the no-text mark 0xFFFF. */
    public static boolean isValidChars(char[] c) {
        return c != null && c.length > 0 && c[0] != 0 && c[0] != 0xFFFF;
    }

    public static boolean sameChars(char[] a, char[] b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        for (int i = 0; ; i++) {
            char x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
            if (x != y) return false;
            if (x == 0) return true;
        }
    }

    public static int hashChars(char[] c) {
        int h = 0;
        if (c != null) for (char ch : c) { if (ch == 0) break; h = h * 31 + ch; }
        return (h & 0x7fffffff) % 300;
    }

    /** Character sum of the key, so short keys give small values. */
    public static int hash(String s) {
        int h = 0;
        if (s != null) for (int i = 0; i < s.length(); i++) h += s.charAt(i);
        return h;
    }

    public static boolean sameText(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True when an entry differs (NaN matches NaN), or only one of them is there. */
    public static boolean differs(double[] a, double[] b) {
        if (a == null || b == null || a.length != b.length) return a != b;
        for (int i = 0; i < a.length; i++)
            if (a[i] != b[i] && (a[i] == a[i] || b[i] == b[i])) return true;
        return false;
    }

    public static void copyValues(double[] src, double[] dst) {
        if (src != null && dst != null) System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
    }

    /** Index of s in from, or where s starts inside b from the given offsets; -1 when absent. */
    public static int find(String a, int from, String s, int sFrom) {
        if (a == null || s == null) return -1;
        return a.toLowerCase(Locale.ROOT).indexOf(s.substring(sFrom).toLowerCase(Locale.ROOT), from);
    }

    /** Case-insensitive index of t in s from position from, -1 when absent. */
    public static int indexOfText(String s, int from, String t) {
        if (s == null || t == null) return -1;
        for (int i = Math.max(0, from), n = s.length() - t.length(); i <= n; i++)
            if (s.regionMatches(true, i, t, 0, t.length())) return i;
        return -1;
    }

    public static int indexOfSeparator(String s, String sep) {
        return s == null || sep == null ? -1 : s.indexOf(sep);
    }

    public static int indexOf(String s, String[] a) {
        if (s != null && a != null)
            for (int i = 0; i < a.length; i++) if (s.equals(a[i])) return i;
        return -1;
    }

    public static String elementAt(String[] a, int i) {
        return a != null && i >= 0 && i < a.length ? a[i] : null;
    }

    public static String[] growArray(String[] a, int n) {
        String[] r = new String[n];
        if (a != null) System.arraycopy(a, 0, r, 0, Math.min(a.length, n));
        return r;
    }

    /** Splits s at each of sep's characters ("|;": a notice's rows), empty parts kept; null for a null text. */
    public static String[] split(String s, String sep) {
        if (s == null) return null;
        ArrayList<String> l = new ArrayList<>();
        int p = 0;
        for (int q = 0; sep != null && q < s.length(); q++) if (sep.indexOf(s.charAt(q)) >= 0) { l.add(s.substring(p, q)); p = q + 1; }
        l.add(s.substring(p));
        return l.toArray(new String[0]);
    }

    public static String cleanText(String s) {
        return s == null ? null : s.trim();
    }

    public static String normalize(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    public static String cleanSymbol(String s) {
        return s == null ? null : s.trim().toUpperCase(Locale.ROOT);
    }

    public static boolean isSymbol(String s) {
        if (s == null || s.length() == 0) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '.' && c != '_' && c != '-') return false;
        }
        return true;
    }

    /** A kind id above first with a registered type name. */
    public static boolean isValidKind(int first, int type) {
        return type > first && type < 256 && GlyphRun.names != null && GlyphRun.names[type] != null;
    }

    /** Object as int: a Number, or a String read by parseIntOr (0 when it is no number). */
    public static int toInt(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : o == null ? 0 : parseIntOr(o.toString().trim(), 0);
    }

    /**
     * The point at half the given angle in degrees (counterclockwise, as the pie's slices are drawn) on a circle of
     * diameter 1 about the origin, on the screen's axes (y down): 0 gives x, 1 gives y. A pie's label at 0.7 of it
     * from the centre (ChartRow) stays inside the pie.
     */
    public static double pointOnArc(double angle2, int axis) {
        double r = Math.toRadians(angle2 / 2);
        return axis == 0 ? Math.cos(r) / 2 : -Math.sin(r) / 2;
    }

    private static int[] zoneCounters = new int[16];

    /** Running counter of a zone: returns its value and moves it by n. */
    public static synchronized int shiftIndex(int zone, int n) {
        if (zone < 0) zone = 0;
        if (zone >= zoneCounters.length) zoneCounters = Arrays.copyOf(zoneCounters, zone + 16);
        int r = zoneCounters[zone];
        zoneCounters[zone] += n;
        return r;
    }

    // ---- sorting of index arrays (insertion sorts, the arrays are short)
    /** Sorts rank[lo..hi] by groups[rank[i]] / div, ascending and stable. */
    public static void sortGroupIndices(int[] groups, int lo, int hi, int div, int[] rank) {
        for (int i = lo + 1; i <= hi; i++) {
            int x = rank[i], k = groups[x] / div, j = i - 1;
            while (j >= lo && groups[rank[j]] / div > k) { rank[j + 1] = rank[j]; j--; }
            rank[j + 1] = x;
        }
    }

    /** Sorts order[lo..hi] by w[order[i]], largest first. */
    public static void sortIndices(long[] w, int lo, int hi, int[] order) {
        for (int i = lo + 1; i <= hi; i++) {
            int x = order[i], j = i - 1;
            while (j >= lo && w[order[j]] < w[x]) { order[j + 1] = order[j]; j--; }
            order[j + 1] = x;
        }
    }

    public static void sortIndicesAsc(int[] idx, int lo, int hi, int column, MoveHistory model) {
        sortRows(idx, lo, hi, column, model, 1);
    }

    public static void sortIndicesDesc(int[] idx, int lo, int hi, int column, MoveHistory model) {
        sortRows(idx, lo, hi, column, model, -1);
    }

    /** Sorts rows idx[lo..hi] by the model's value in column; NaN rows go last. */
    private static void sortRows(int[] idx, int lo, int hi, int column, MoveHistory model, int dir) {
        if (idx == null || model == null) return;
        if (hi >= idx.length) hi = idx.length - 1;
        for (int i = lo + 1; i <= hi; i++) {
            int x = idx[i], j = i - 1;
            double v = model.getValueAt(x, column);
            while (j >= lo) {
                double u = model.getValueAt(idx[j], column);
                if (!(u != u && v == v || v == v && (u - v) * dir > 0)) break;
                idx[j + 1] = idx[j]; j--;
            }
            idx[j + 1] = x;
        }
    }

    // ---- parsing
    /**
     * Reads a number typed by the user: spaces and group marks are skipped, decimalMark or '.' ends
     * the whole part, and a K, M or B suffix scales it. err[0] gets 0, 1 (empty) or 2 (bad
     * character); errors give 0, which the callers refuse as no number.
     */
    public static double parseNumber(String s, int[] err) {
        int e = 0;
        double v = 0, f = 0, mul = 1;
        boolean neg = false, digit = false, dot = false;
        int n = s == null ? 0 : s.length();
        for (int i = 0; i < n && e == 0; i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                if (mul != 1) e = 2;
                digit = true;
                if (dot) { f /= 10; v += (c - '0') * f; } else v = v * 10 + (c - '0');
            } else if ((c == decimalSeparator || c == '.') && !dot && c != groupSeparator) { dot = true; f = 1; }
            else if (c == groupSeparator && !dot || c == ' ') { }
            else if ((c == '-' || c == '+') && !digit && !dot) neg = c == '-';
            else if (digit && mul == 1 && (c == 'K' || c == 'k' || c == 'M' || c == 'm' || c == 'B' || c == 'b'))
                mul = c == 'K' || c == 'k' ? 1e3 : c == 'M' || c == 'm' ? 1e6 : 1e9;
            else if (c == '%' && digit) { }
            else e = 2;
        }
        if (e == 0 && !digit) e = 1;
        if (err != null) err[0] = e;
        return e != 0 ? 0 : (neg ? -v : v) * mul;
    }

    public static double parseNumber(String s) {
        return parseNumber(s, null);
    }

    /** Plain number with '.' decimals (stored settings); NaN when it is no number. */
    public static double parseDouble(String s) {
        try { return s == null ? Double.NaN : Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return Double.NaN; }
    }

    /** s as an int; a name of letters then digits (a formula row's "V2") gives its number; else def. */
    public static int parseIntOr(String s, int def) {
        try { return s == null ? def : Integer.parseInt(s.trim()); } catch (NumberFormatException e) {
            return s.trim().matches("[A-Za-z]+\\d{1,9}") ? Integer.parseInt(s.trim().replaceAll("^[A-Za-z]+", "")) : def;
        }
    }

    public static int parseInt(String s) {
        return parseIntOr(s, 0);
    }

    /** The digits starting at from (leading non-digits skipped); 0 when there are none. */
    public static int parseIndex(String s, int from) {
        int v = 0, i = from, n = s == null ? 0 : s.length();
        while (i < n && !Character.isDigit(s.charAt(i))) i++;
        while (i < n && Character.isDigit(s.charAt(i))) v = v * 10 + s.charAt(i++) - '0';
        return v;
    }

    public static int parseIndex(String s) {
        return parseIndex(s, 0);
    }

    /** Value of "key=value" in a text of '&'-separated parameters, null when absent. */
    public static String parseString(String s, String key) {
        if (s == null || key == null) return null;
        for (String p : split(s, "&")) if (p.startsWith(key) && p.length() > key.length() && p.charAt(key.length()) == '=') return p.substring(key.length() + 1);
        return null;
    }

    public static int parseInt(String s, String key) {
        return parseIntOr(parseString(s, key), 0);
    }

    /**
     * Number in field n of s (fields separated by sep): the field's leading number for tag 0, else
     * the number right after the tag character inside the field ("3:10#2" gives 3, 10 for ':', 2
     * for '#'); NaN when absent.
     */
    public static double parseField(String s, int n, int sep, int tag) {
        if (s == null) return Double.NaN;
        int p = 0;
        while (n > 0 && p >= 0) { p = s.indexOf(sep, p); if (p >= 0) p++; n--; }
        if (p < 0) return Double.NaN;
        int end = s.indexOf(sep, p);
        if (end < 0) end = s.length();
        if (tag != 0) { p = s.indexOf(tag, p); if (p < 0 || p >= end) return Double.NaN; p++; }
        int q = p;
        while (q < end && (Character.isDigit(s.charAt(q)) || s.charAt(q) == '.' || s.charAt(q) == '-' && q == p)) q++;
        return q > p ? parseDouble(s.substring(p, q)) : Double.NaN;
    }

    /** s from position from read in the given radix, 0 when it is no number. */
    public static int parseValue(String s, int from, int radix) {
        try { return s == null || from >= s.length() ? 0 : (int) Long.parseLong(s.substring(from).trim(), radix); } catch (NumberFormatException e) { return 0; }
    }

    public static int parseRadix(char[] c, int off, int len, int radix) {
        return parseValue(new String(c, off, len), 0, radix);
    }

    /** "name" or "name.type" into rec; a missing or unknown type leaves kind. false for no name. */
    public static boolean parseRecord(String s, int kind, GlyphRun rec) {
        if (s == null || (s = s.trim()).length() == 0 || rec == null) return false;
        int dot = s.lastIndexOf('.'), type = -1;
        if (dot > 0 && GlyphRun.names != null)
            for (int i = 0; i < GlyphRun.names.length && GlyphRun.names[i] != null; i++)
                if (GlyphRun.names[i].equals(s.substring(dot + 1))) { type = i; break; }
        return rec.setName(type >= 0 ? type : kind, type >= 0 ? s.substring(0, dot) : s) | rec.name != null;
    }

    // ---- FIX / byte buffers (fields end with SOH, byte 1)
    public static int indexOfByte(byte b, byte[] buf, int from, int end) {
        for (int i = from; i < end; i++) if (buf[i] == b) return i;
        return -1;
    }

    public static int indexOfBytes(byte[] pat, byte[] buf, int from, int end) {
        outer:
        for (int i = from; i <= end - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (buf[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Start of the value of "tag=" (at from or after a SOH), -1 when the tag is missing. */
    public static int findTag(int tag, byte[] buf, int from, int end) {
        byte[] t = (tag + "=").getBytes();
        for (int i = from; (i = indexOfBytes(t, buf, i, end)) >= 0; i++)
            if (i == from || buf[i - 1] == 1) return i + t.length;
        return -1;
    }

    public static int parseInt(byte[] buf, int from, int end) {
        int v = 0;
        boolean neg = from < end && buf[from] == '-';
        for (int i = neg ? from + 1 : from; i < end && buf[i] >= '0' && buf[i] <= '9'; i++) v = v * 10 + buf[i] - '0';
        return neg ? -v : v;
    }

    public static double parseDouble(byte[] buf, int from, int end) {
        return parseDouble(new String(buf, from, end - from, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    /** Text of field fieldIndex (comma separated, or at tokens[fieldIndex]), quotes removed. */
    public static String parseStringField(byte[] values, int fieldIndex, int offset, int length, int[] tokens, String charset) {
        if (values == null || length <= 0 || fieldIndex < 0 || offset < 0) return null;
        int j = fieldIndex;
        if (j > 0 && j < 32 && tokens != null) offset = tokens[j];
        else while (j > 0 && offset < length) { if (values[offset] == ',') j--; offset++; }
        int end = offset;
        boolean quoted = offset < length && values[offset] == '"';
        if (quoted) { offset++; end = offset; while (end < length && values[end] != '"') { if (values[end] == '\\') end++; end++; } }
        else while (end < length && values[end] != ',' && values[end] != ';') end++;
        if (end > length) end = length;
        try {
            return charset != null ? new String(values, offset, end - offset, charset) : new String(values, offset, end - offset, java.nio.charset.StandardCharsets.ISO_8859_1);
        } catch (UnsupportedEncodingException e) {
            return new String(values, offset, end - offset, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }

    // ---- request keys per channel (0 path style, 1 query style): prefix, then the names after the
    // infix separator ("&S=" when the prefix already has a '?'), the codes after the suffix
    // separator, an optional page after the suffix mark. Engine builds them, Request merges them.
    public static String[] indexOpen = {"[", "[", "["}, indexClose = {"]", "]", "]"};
    public static String[] infixSeparators = {"/S;", "?S=", "&S="}, suffixSeparators = {"/Q;", "&Q="}, suffixMarks = {"/P;", "&P="};
    public static String[] symbolSuffixes = {"X", "Y"};

    // ---- option symbols: root, then 4 key characters (YYMM), then C/P, strike digits, optional X/Y
    /** Length of the symbol root (up to the first digit), -1 when the symbol has no digit. */
    public static int findSeparator(String s) {
        if (s == null) return -1;
        for (int i = 1; i < s.length(); i++) if (Character.isDigit(s.charAt(i))) return i;
        return -1;
    }

    public static boolean hasXSuffix(String s) {
        return s != null && s.endsWith(symbolSuffixes[0]);
    }

    public static boolean hasYSuffix(String s) {
        return s != null && s.endsWith(symbolSuffixes[1]);
    }

    /** Option side after the root and its 4 key characters, 0 when there is none. */
    public static char suffixLetter(String s, int root, int len) {
        return root >= 0 && root + 4 < len ? s.charAt(root + 4) : 0;
    }

    /** Strike digits after the option side. */
    public static double strikeOf(String s, int root, int len) {
        int p = root + 5, q = p;
        while (q < len && (Character.isDigit(s.charAt(q)) || s.charAt(q) == '.')) q++;
        return q > p ? parseDouble(s.substring(p, q)) : 0.0;
    }

    /** Expiry date (yyyymmdd) of the key's YYMM: the third Friday when thirdFriday, else day 1. */
    public static double expiryOf(String s, int root, int len, boolean thirdFriday) {
        if (root < 0 || root + 4 > len) return 0.0;
        int ym = parseIntOr(s.substring(root, root + 4), -1);
        if (ym < 0) return 0.0;
        int date = (2000 + ym / 100) * 10000 + ym % 100 * 100 + 1;
        if (!thirdFriday) return date;
        Calendar c = newCalendar();
        setCalendar(c, date);
        c.add(Calendar.DAY_OF_MONTH, (Calendar.FRIDAY - c.get(Calendar.DAY_OF_WEEK) + 7) % 7 + 14);
        return (int) toDateValue(c);
    }

    // ---- prices
    /**
     * Tick of a price scaled to 1/100000 units for a price with 1 to 9 decimals: 10^(5 - decimals),
     * one tenth of that below 1.00 while it stays a whole unit.
     */
    public static int tickSize(long v, int d) {
        int t = 1;
        for (int i = Math.min(d, 5); i < 5; i++) t *= 10;
        return v < 100000L && t >= 10 && d < 4 ? t / 10 : t;
    }

    // ---- clock
    public static Calendar calendar = newCalendar();
    public static Date currentDate = new Date();
    public static long lastActive, lastTouchStamp, lastUpdate, flagsTime;
    public static int requestTimeout = 30000;
    public static final int CURRENT_DATE = 0;

    public static long now() {
        return System.currentTimeMillis();
    }

    /** Server-adjusted clock of the engine, the local clock while there is none. */
    public static long currentTime() {
        return engine != null ? engine.getCurrentTime() : now();
    }

    /** Marks activity, so the render loop keeps updating. */
    public static void requestUpdate() {
        lastActive = now();
    }

    public static Calendar newCalendar() {
        Calendar c = Calendar.getInstance();
        c.setLenient(true);
        return c;
    }

    /** Calendar for a zone offset given as hhmm (e.g. 200 = +02:00); shared means the common calendar. */
    public static Calendar calendarFor(int zone, boolean shared) {
        if (shared) return calendar;
        Calendar c = newCalendar();
        c.setTimeZone(new SimpleTimeZone((zone / 100 * 60 + zone % 100) * 60000, "Z"));
        return c;
    }

    /** Hours and minutes (as hhmm00) to add to a time in zone (hhmm offset) to get local time. */
    public static int timeZoneOffset(int zone, int at) {
        int sec = (zone / 100 * 60 + zone % 100) * 60 - TimeZone.getDefault().getOffset(at != 0 ? at * 1000L : now()) / 1000;
        return sec / 3600 * 10000 + sec / 60 % 60 * 100;
    }

    /** Whether the market's clock is the local one: its zone offset equals the local zone's. */
    public static boolean hasLocalClock(int zone) {
        return timeZoneOffset(zone, 0) == 0;
    }

    public static Date readDate(Calendar c) {
        return c.getTime();
    }

    public static void setCalendarTime(Calendar c, Date d) {
        c.setTime(d);
    }

    // ---- date values yyyymmdd.hhmm
    public static boolean isValidDate(double v) {
        int d = (int) v, m = d / 100 % 100;
        return v == v && d >= 19000101 && d <= 99991231 && m >= 1 && m <= 12 && d % 100 >= 1 && d % 100 <= 31;
    }

    public static void setCalendar(Calendar c, double v) {
        int d = (int) v, t = (int) Math.round((v - d) * 10000);
        c.clear();
        c.set(d / 10000, d / 100 % 100 - 1, d % 100, t / 100, t % 100, 0);
    }

    public static double toDateValue(Calendar c) {
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH)
                + (c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE)) / 10000.0;
    }

    public static int dayOfWeek(int date, Calendar c) {
        setCalendar(c, date);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    private static boolean isWorkday(Calendar c) {
        int w = c.get(Calendar.DAY_OF_WEEK);
        return w != Calendar.SATURDAY && w != Calendar.SUNDAY;
    }

    /**
     * Moves date by n steps: months for unit 8, else unit workdays per step (5 = a week). The start
     * (only when start is 0) and each step reached are written to result from start on.
     */
    public static int addPeriods(int date, int n, int unit, double[] result, Calendar c, int start) {
        setCalendar(c, date);
        int k = start;
        if (result != null && start == 0 && k < result.length) result[k++] = date;
        int dir = n < 0 ? -1 : 1;
        for (int i = Math.abs(n); i > 0; i--) {
            if (unit == 8) c.add(Calendar.MONTH, dir);
            else for (int u = 0; u < unit; ) { c.add(Calendar.DAY_OF_MONTH, dir); if (isWorkday(c)) u++; }
            if (result != null && k < result.length) result[k++] = (int) toDateValue(c);
        }
        return (int) toDateValue(c);
    }

    /**
     * Walks workdays from date towards bound. When bound is reached within n steps, the steps left
     * (signed like n) are returned and the days passed written to result; otherwise 0.
     */
    public static double remainingSteps(int date, int n, int bound, double[] result, Calendar c, int start) {
        setCalendar(c, date);
        int dir = n < 0 ? -1 : 1, used = 0, k = start;
        while (used < Math.abs(n) && (dir > 0 ? (int) toDateValue(c) < bound : (int) toDateValue(c) > bound)) {
            c.add(Calendar.DAY_OF_MONTH, dir);
            if (isWorkday(c)) used++;
        }
        if ((int) toDateValue(c) != bound || used == Math.abs(n)) return 0;
        if (result != null) {
            setCalendar(c, date);
            if (k < result.length) result[k++] = date;
            for (int i = 0; i < used && k < result.length; ) {
                c.add(Calendar.DAY_OF_MONTH, dir);
                if (isWorkday(c)) { result[k++] = (int) toDateValue(c); i++; }
            }
        }
        return dir * (Math.abs(n) - used);
    }

    /** Workdays after from up to and including to (negative when to is earlier), listed in out. */
    public static int countDays(int from, int to, double[] out, Calendar c) {
        int dir = to < from ? -1 : 1, n = 0;
        setCalendar(c, from);
        while ((int) toDateValue(c) != to && (dir > 0 ? (int) toDateValue(c) < to : (int) toDateValue(c) > to)) {
            c.add(Calendar.DAY_OF_MONTH, dir);
            if (isWorkday(c)) { if (out != null && n < out.length) out[n] = (int) toDateValue(c); n++; }
        }
        return dir * n;
    }

    public static int countMonths(int from, int to) {
        return (to / 10000 - from / 10000) * 12 + to / 100 % 100 - from / 100 % 100;
    }

    /** Start of value's period: the Monday of its week (7), the 1st of its month (8) or its day (1). */
    public static double snapDate(double v, long period, Calendar c) {
        int d = (int) v;
        if (period == 8) return d / 100 * 100 + 1;
        if (period == 7) {
            setCalendar(c, d);
            c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
            return (int) toDateValue(c);
        }
        return d;
    }

    /** Bar time of a tick time for a series: weekly (7) and monthly (8) bars start their period, others keep minutes. */
    public static double bucketTime(double t, long seriesType, Calendar c) {
        if (seriesType == 1) return (int) t;
        if (seriesType == 7 || seriesType == 8) return snapDate(t, seriesType, c);
        return Math.floor(t * 10000 + 1e-3) / 10000;   // t * 10000 is near 2e11, where a double steps by 3e-5: 20261215.2050 gives ...2049.99997
    }

    /** Appends the short name of a Calendar day of week, and the day of month of date when not 0. */
    public static void appendDayOfWeek(int dow, double date, TextBuilder out) {
        out.append(java.text.DateFormatSymbols.getInstance().getShortWeekdays()[dow]);
        if ((int) date != 0) { out.append(' '); out.appendInt((int) date % 100); }
    }

    /** Appends yyyymmdd as dd/mm/yy, which a label of the 320-pixel screen holds (VO's expiry, beside its arrow). */
    public static void appendDate(int d, TextBuilder out) {
        if (d % 100 < 10) out.append('0');
        out.appendInt(d % 100);
        out.append('/');
        if (d / 100 % 100 < 10) out.append('0');
        out.appendInt(d / 100 % 100);
        out.append('/');
        if (d / 10000 % 100 < 10) out.append('0');
        out.appendInt(d / 10000 % 100);
    }

    /** Time hhmmss as h:mm, with a two-digit hour when pad and :ss when seconds. */
    public static void formatTime(double hhmmss, boolean pad, boolean seconds, TextBuilder out, boolean append) {
        if (!append) out.setLength(0);
        int t = (int) Math.round(hhmmss), h = t / 10000, m = t / 100 % 100, s = t % 100;
        if (pad && h < 10) out.append('0');
        out.appendInt(h);
        out.append(':');
        if (m < 10) out.append('0');
        out.appendInt(m);
        if (seconds) { out.append(':'); if (s < 10) out.append('0'); out.appendInt(s); }
    }

    /** Time part of a yyyymmdd.hhmm value, as formatTime. */
    public static void appendTime(double v, boolean pad, boolean seconds, TextBuilder out, boolean append) {
        formatTime(Math.round((v - Math.floor(v)) * 10000) * 100, pad, seconds, out, append);
    }

    /** Date and time of a yyyymmdd.hhmm value, as appendDate and appendTime. */
    public static void appendDateTime(double v, TextBuilder out) {
        appendDate((int) v, out);
        out.append(' ');
        appendTime(v, true, false, out, true);
    }

    /** Strike read from an option symbol. */
    public static double defaultPrice(String s) {
        return s == null ? 0.0 : strikeOf(s, findSeparator(s), s.length());
    }

    /** Expiry read from an option symbol of the kind (kind 4 counts to the third Friday). */
    public static double defaultValue(int kind, String s) {
        return s == null ? 0.0 : expiryOf(s, findSeparator(s), s.length(), kind == 4);
    }

    // ---- C2
    // Global state (A3) and the settings store (A4).

    public static Object bootstrap;
    public static int defaultMaxIdx = -1, defaultMinIdx = -1, defaultPrevB = -1, defaultPrevC = -1;
    /** The market kind an input searches until one is edited (notifyEditSource): the first market, requestKeys[1]. */
    public static int defaultWidth = 1;
    public static int headerHeight, stepCount;
    public static boolean isPrimary, reducedLimit, resetPending;
    public static Request monitor;
    /** Cipher keys of the session; the feed's zlib streams take theirs from it. */
    public static SessionCrypto streamSettings = new SessionCrypto();
    public static long[] pageLimits = new long[0];
    public static int[] spacing = new int[2];

    public static String prefsName = "QuaraNia";
    public static int startupState, uiLevel, batteryLevel, alignMode, autoCapitalize;
    public static int backKey, forwardKey, compactMode, forcedMode, tier, state, stateBits, orientation;
    public static int defaultMode, configKey, monitorFlags, textLineHeight, toneFill0, toneFill2, toneFill5;
    public static boolean batteryOn, compact, locked, readOnly, saveLocal, showExtraItem, stateFlag, touchFlag, verbose;
    public static boolean optionsAllowed, stocksAllowed;
    public static long lastModeChange;
    public static String lastName, lastFolder = ListTables.defaultNames[12], lastSymbol, selectedKey, selectedName, defaultAlertList;
    public static Calendar config = Calendar.getInstance();
    public static String[] extraKeys, stateLabels = new String[2];
    public static double[] symbolParams = new double[0];
    public static int[] fontSettings = new int[1], sizeSteps = new int[] { 1 }, options = new int[16];

    /**
     * Chosen option per menu setting; persisted under AppConstants.menuCodesA (index 5 == 0: keep the
     * login; 8 and 9 show full decimals, 10 the shift column). Option 2 is also forcedMode (1 forces
     * the extended feed on, 2 off), option 3 modeChoice (an index below sizeOptions.length).
     */
    public static int[] settingValues = new int[AppConstants.menuCodesA.length];
    public static int modeChoice;
    public static int[] sizeOptions = new int[0];
    public static int selectedIndex;
    /** The desktop's extra side (MenuPanel's switch, the menu's trade desktop), as the app's start asks. */
    public boolean extraEnabled, flagExtra;
    public String[] slotValues = new String[0];

    /** Keyed values "key_index" = value, persisted in the "gds" section; slot 0 also holds the server spec. */
    public static String[] dataKeys = new String[16], dataValues = new String[16];
    public static int[] dataIndices = new int[16];
    /** Items kept per slot number (32, 33, 34 ...). */
    static final Object[] slots = new Object[64];
    static final HashMap<String, String> values = new HashMap<String, String>();
    static final HashMap<String, Order> orders = new HashMap<String, Order>();
    static int lastKind, lastLevel, lastCode;

    static Config instance;
    public static String lang;

    public Config(BaseActivity activity, boolean flag, String lang) {
        instance = this;
        Config.activity = activity;
        Config.lang = lang;
        extraEnabled = flag;
    }

    /** Reads a raw file: lines "key=value", "#" comments. A key naming a string table fills it (see
     * fillTable; values split at '|'); any other key is a setting and slot 0 value. */
    static void readSpec(InputStream in) {
        if (in == null) return;
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            for (String line; (line = r.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq <= 0) continue;
                String key = line.substring(0, eq).trim(), v = line.substring(eq + 1);
                if (key.indexOf('.') < 0 || !fillTable(key, v)) { values.put(key, v); setSlotValue(0, key, v); }
            }
            r.close();
        } catch (Exception e) {
            if (BaseActivity.debug) e.printStackTrace();
        }
        pageLimits = new long[readFields("pagelimits").length];
        for (int i = 0; i < pageLimits.length; i++) pageLimits[i] = Long.parseLong(readFields("pagelimits")[i]);
        subscriptionSkus = readFields("subskus");
    }

    /**
     * Fills the string or string table named by key: "Class.field" (a class of com.quarania.and) or
     * "pkg.Class.field" (under com.quarania), with ".row" for a row of a String[][] and ".table.row" for one of a
     * String[][][]. false when key names no such table, so it is kept as a setting.
     */
    static boolean fillTable(String key, String v) {
        try {
            String[] k = key.split("\\.");
            int last = k.length - 1, n = -1, r = -1;
            if (last >= 2 && k[last].matches("\\d+")) n = Integer.parseInt(k[last--]);
            if (last >= 2 && k[last].matches("\\d+")) { r = n; n = Integer.parseInt(k[last--]); }
            StringBuilder cls = new StringBuilder(last > 1 ? "com.quarania" : "com.quarania.and");
            for (int i = 0; i < last; i++) cls.append('.').append(k[i]);
            java.lang.reflect.Field f = Class.forName(cls.toString()).getField(k[last]);
            String[] row = v.length() == 0 ? new String[0] : v.split("\\|", -1);
            if (f.getType() == String.class) f.set(null, v);
            else if (f.getType() == String[].class) f.set(null, row);
            else if (f.getType() == String[][].class && n >= 0) {
                String[][] t = (String[][]) f.get(null);
                if (t == null || t.length <= n) { String[][] g = new String[n + 1][]; if (t != null) System.arraycopy(t, 0, g, 0, t.length); t = g; }
                t[n] = row;
                f.set(null, t);
            } else if (f.getType() == String[][][].class && r >= 0) {
                String[][][] t = (String[][][]) f.get(null);
                if (t == null || t.length <= n) { String[][][] g = new String[n + 1][][]; if (t != null) System.arraycopy(t, 0, g, 0, t.length); t = g; }
                if (t[n] == null || t[n].length <= r) { String[][] g = new String[r + 1][]; if (t[n] != null) System.arraycopy(t[n], 0, g, 0, t[n].length); t[n] = g; }
                t[n][r] = row;
                f.set(null, t);
            } else return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void setOptionsProvider(OptionsProvider provider) {
        protocol = provider;
    }

    // ---- settings and slot values

    public static String readSetting(String key) {
        synchronized (values) { return values.get(key); }
    }

    /** A setting split at ','; an empty array when unset. */
    public static String[] readFields(String key) {
        String s = readSetting(key);
        return s == null || s.length() == 0 ? new String[0] : s.split(",");
    }

    /** Whether a text (a symbol, a name) is given: not null and not empty. */
    public static boolean isSet(String text) {
        return text != null && text.length() > 0;
    }

    public static void putValue(String key, String field) {
        synchronized (values) { values.put(field, key); }
    }

    public static void putDefault(String key, String field) {
        synchronized (values) { if (!values.containsKey(field)) values.put(field, key); }
    }

    /** Date setting as yyyymmdd: CURRENT_DATE is today on the engine's clock. */
    public static int getSetting(int key) {
        if (key != CURRENT_DATE) return 0;
        Calendar c = newCalendar();
        c.setTimeInMillis(currentTime());
        return (int) toDateValue(c);
    }

    /** Entry nameKey of the stored table kindKey (such as me2cf): a record whose alias is its value (setting "table.name", else dflt); null with neither. */
    public static GlyphRun getSetting(String kindKey, String nameKey, String dflt) {
        String value = readSetting(kindKey + "." + nameKey);
        GlyphRun rec = new GlyphRun(0, nameKey);
        rec.alias = value != null ? value : dflt;
        return rec.alias == null ? null : rec;
    }

    public static String getSlotValue(String key) {
        synchronized (dataKeys) {
            for (int i = 0; i < dataKeys.length; i++) if (key.equals(dataKeys[i])) return dataValues[i];
        }
        return null;
    }

    public static void setSlotValue(int index, String key, String value) {
        synchronized (dataKeys) {
            int free = -1;
            for (int i = 0; i < dataKeys.length; i++) {
                if (dataKeys[i] == null) { if (free < 0) free = i; }
                else if (dataKeys[i].equals(key) && dataIndices[i] == index) { dataValues[i] = value; return; }
            }
            if (free < 0) {
                free = dataKeys.length;
                dataKeys = Arrays.copyOf(dataKeys, free * 2);
                dataValues = Arrays.copyOf(dataValues, free * 2);
                dataIndices = Arrays.copyOf(dataIndices, free * 2);
            }
            dataKeys[free] = key; dataIndices[free] = index; dataValues[free] = value;
        }
    }

    /** Feature flags: setting "f<feature>" lists the kinds it is enabled for. */
    public static boolean isEnabled(int feature, int kind) {
        String[] kinds = readFields("f" + feature);
        for (int i = 0; i < kinds.length; i++) if (kinds[i].equals(Integer.toString(kind))) return true;
        return false;
    }

    public static boolean isEnabled(int feature, GlyphRun rec) {
        return rec != null && isEnabled(feature, rec.typeIndex);
    }

    /** The kinds a feature is enabled for (setting "f<feature>"). */
    public static int[] kindList(int feature) {
        String[] f = readFields("f" + feature);
        int[] kinds = new int[f.length];
        for (int i = 0; i < f.length; i++) kinds[i] = parseIntOr(f[i], 0);
        return kinds;
    }

    /** Type names of the kinds a feature is enabled for; they key the per-kind values of a page query. */
    public static String[] paramKeys(int feature) {
        int[] kinds = kindList(feature);
        String[] keys = new String[kinds.length];
        for (int i = 0; i < kinds.length; i++) keys[i] = Engine.nameForId(kinds[i]);
        return keys;
    }

    /** Types whose flag is processed after their record loads (setting "flagged": type ids). */
    public static boolean isFlagged(int type) {
        return indexOf(Integer.toString(type), readFields("flagged")) >= 0;
    }

    /** Instruments of these types load their data when created (setting "autoload": type ids). */
    public static boolean isAutoLoad(int type, String name) {
        return name != null && indexOf(Integer.toString(type), readFields("autoload")) >= 0;
    }

    public static int parseFlag(String s) {
        return Integer.parseInt(s.trim());
    }

    // ---- query parameters "&key=value"

    public static String extractParam(String query, String key) {
        if (query == null || key == null) return null;
        for (int i = query.indexOf(key + "="); i >= 0; i = query.indexOf(key + "=", i + 1)) {
            if (i == 0 || "&?;,".indexOf(query.charAt(i - 1)) >= 0) {
                int start = i + key.length() + 1, end = query.indexOf('&', start);
                return query.substring(start, end < 0 ? query.length() : end);
            }
        }
        return null;
    }

    public static int parseIntParam(String query, String key) {
        String v = extractParam(query, key);
        try { return v == null ? 0 : Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** Writes the panel's record as "&c=<kind>&k=<name>", or a portfolio as "&pc=..&pk=..". */
    public static void appendState(BasePanel panel, Object rec, TextBuilder out) {
        if (rec instanceof Portfolio) {
            Portfolio p = (Portfolio) rec;
            out.append("&pc=").append(Engine.nameForId(p.typeIndex));
            if (p.name != null) out.append("&pk=").append(p.name);
        } else if (rec instanceof GlyphRun && ((GlyphRun) rec).name != null) {
            out.append("&c=").append(Engine.nameForId(((GlyphRun) rec).typeIndex)).append("&k=").append(((GlyphRun) rec).name);
        }
    }

    public static String[] splitOptions(String s, String separators) {
        if (s == null) return null;
        StringTokenizer t = new StringTokenizer(s, separators);
        String[] r = new String[t.countTokens()];
        for (int i = 0; i < r.length; i++) r[i] = t.nextToken();
        return r;
    }

    // ---- slots and lists

    public static void storeItem(int slot, Object item) {
        slots[slot] = item;
        // A symbol also goes first in the slot's list (32: the symbols last shown, which the pages' symbol menus list).
        if (item instanceof GlyphRun && !(item instanceof Portfolio) && engine != null) {
            loadList(slot, true).pushRecord((GlyphRun) item, 9);
        }
    }

    /** A key (33: the name of the Info a navigator shows) also goes first in the slot's list of keys, which the navigators' switchers list. */
    public static void storeKey(int slot, String key) {
        slots[slot] = key;
        if (key != null && engine != null) loadList(slot, true).insertKeyAt(key, 9);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getSlot(int slot) {
        return (T) slots[slot];
    }

    /** The engine's list of the given kind, named after the kind; 33 lists keys (storeKey), the others records. */
    public static OrderList loadList(int kind, boolean create) {
        return engine.getOrCreateTable(kind, Engine.nameForId(kind), kind != 33, create);
    }

    public static OrderList loadNamedList(String name, boolean create) {
        return engine.getOrCreateTable(16, name, true, create);
    }

    /** The notes of an instrument as an array; null when it has none. */
    public static String[] listNotes(ObjectArrayList notes) {
        if (notes == null) return null;
        String[] r = new String[notes.size()];
        for (int i = 0; i < r.length; i++) r[i] = (String) notes.get(i);
        return r;
    }

    public static void storeOrder(String clOrdId, Order order) {
        synchronized (orders) { orders.put(clOrdId, order); }
    }

    public static void selectKind(int kind) { lastKind = kind; }

    public static void selectLevel(int level) { lastLevel = level; }

    public static void selectCode(int code) { lastCode = code; }

    // ---- persisting

    /** Saves the preferences through the activity (BaseActivity.stop calls applyEditor). */
    public static void save() {
        if (activity != null) activity.stop();
    }

    public static void save(OrderList list) {
        save();
    }

    public void saveSettings() {
        save();
    }

    /** Adds the provider's settings stream (alerts, slot values, key colours) to the preferences. */
    public static void applyEditor(android.content.SharedPreferences.Editor editor) {
        if (protocol == null) return;
        TextBuilder tb = new TextBuilder();
        protocol.setValue(0x74, instance, tb);
        editor.putString("mSt", tb.toString());
    }

    /**
     * The stream applyEditor kept ({@code <ls>name;key,'value';...</ls>}, as OptionsProvider.setValue writes it) back
     * into the engine's cfg tables (type 15), one record per key with the value as its alias, as loadSettings reads.
     */
    static void loadEditor() {
        String s = activity == null ? null : activity.getSharedPreferences(prefsName, 0).getString("mSt", null);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<ls>([^;<]+);?(.*?)</ls>", java.util.regex.Pattern.DOTALL).matcher(s == null ? "" : s);
        while (m.find()) {
            OrderList table = engine.getOrCreateTable(15, m.group(1), true, true);
            for (String row : m.group(2).split(";(?=(?:[^']*'[^']*')*[^']*$)")) {
                String[] kv = row.trim().split(",(?=(?:[^']*'[^']*')*[^']*$)", 2);
                if (kv.length < 2) continue;
                GlyphRun r = new GlyphRun(15, kv[0].replace("'", ""));
                r.alias = kv[1].replace("'", "");
                table.addRecord(r, false);
            }
        }
    }

    public static void setPowerSaving(boolean on) {
        reducedLimit = on;   // the stream's longer wait
        fastPoll = !on;   // the loader's shorter refresh
    }

    public static void clearState() {
        synchronized (orders) { orders.clear(); }
        Arrays.fill(slots, null);
    }

    // ---- scanning and sorting

    /** Index of key in buf[from, to), or just past it when after is set; -1 if absent. */
    public static int findKey(byte[] buf, int from, int to, byte[] key, boolean ignoreCase, boolean after) {
        outer:
        for (int i = from; i + key.length <= to; i++) {
            for (int j = 0; j < key.length; j++) {
                int a = buf[i + j], b = key[j];
                if (a != b && !(ignoreCase && Character.toLowerCase(a) == Character.toLowerCase(b))) continue outer;
            }
            return after ? i + key.length : i;
        }
        return -1;
    }

    /**
     * Sorts idx[lo..hi] by the slots' time (volumeKey, as BarSeriesView.addBar hands it) and within a time by sortKey (a
     * text's first character / 1000), largest first: the newest bars at the top.
     */
    public static void sortByKey(int[] idx, int lo, int hi, PriceLabel[] slots) {
        for (int i = lo + 1; i <= hi; i++)
            for (int j = i, t; j > lo && slots[idx[j - 1]].volumeKey + slots[idx[j - 1]].sortKey < slots[idx[j]].volumeKey + slots[idx[j]].sortKey; j--) { t = idx[j]; idx[j] = idx[j - 1]; idx[j - 1] = t; }
    }

    /** Sorts idx[lo..hi] by keys, smallest first. */
    public static void sortByKeys(int[] idx, int lo, int hi, long[] keys) {
        for (int i = lo + 1; i <= hi; i++)
            for (int j = i, t; j > lo && keys[idx[j - 1]] > keys[idx[j]]; j--) { t = idx[j]; idx[j] = idx[j - 1]; idx[j - 1] = t; }
    }

    // ---- options

    /** Black-Scholes value of a call ('C') or put ('P'); other models price the call. */
    public static double optionPrice(int type, double rate, double strike, double spot, double vol, double yield, double t, double position) {
        if (t <= 0 || vol <= 0) return Math.max(type == 'P' ? strike - spot : spot - strike, 0);
        double d1 = (Math.log(spot / strike) + (rate - yield + vol * vol / 2) * t) / (vol * Math.sqrt(t)), d2 = d1 - vol * Math.sqrt(t);
        double call = spot * Math.exp(-yield * t) * cnd(d1) - strike * Math.exp(-rate * t) * cnd(d2);
        return type == 'P' ? call - spot * Math.exp(-yield * t) + strike * Math.exp(-rate * t) : call;
    }

    static double cnd(double x) {
        double k = 1 / (1 + 0.2316419 * Math.abs(x));
        double y = 1 - Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI) * k * (0.31938153 + k * (-0.356563782 + k * (1.781477937 + k * (-1.821255978 + k * 1.330274429))));
        return x < 0 ? 1 - y : y;
    }

    public static void applyAlertList(OrderList table, boolean replace) {
        PriceAlert.loadAlerts(table, instance);
    }

    /** A setting as a table: rows split at ';', fields at ','. */
    public static String[][] loadTable(String key) {
        String s = readSetting(key);
        if (s == null) return null;
        String[] rows = s.split(";");
        String[][] t = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) t[i] = rows[i].split(",");
        return t;
    }

    // ---- C3
    /**
     * The root desktop: the one screen every panel lives on. It is also the popup/menu manager
     * (WidgetCallbacks) that panels, lists and charts ask to show their item menus and tooltips.
     */
    public static Desktop rootScreen;
    /** Maps of menu labels and item keys per menu name, read in pairs (labels at n, keys at n + 1). */
    public static ObjectHashMap[] menuMaps;
    /** Up and down arrow drawn in list cells; index 0 is the rising one. */
    public static String[] arrowGlyphs = {"\u25b2", "\u25bc"};
    public static int[] layoutFlags = new int[1];
    public static int layoutMode;
    public static int inputStyle;
    public static int inputKind;
    public static int rootKind;
    public static int defaultTab;
    public static boolean pathStyle;
    public static int upperRowStyle;
    public static int lowerRowStyle;
    /** Age window (ms) in which CacheLoader treats a plain or monitor update as current. */
    public static int monitorWindow = 60000;
    public static boolean selectionChanged;
    /** Change bits collected by notifyChange until commit runs them. */
    static int changeFlags;

    /** Returns menu, or a new ListMenu owned by owner when there is none yet. */
    public static ListMenu ensureMenu(ListMenu menu, Component owner) {
        return menu != null ? menu : new ListMenu(owner);
    }

    /** Returns a copy of items with length n; entries past the old length are null. */
    public static ListMenu[] resizeArray(ListMenu[] items, int n) {
        // A menu's submenus keep the room addChild gives them (64): rows appended later (a separator,
        // Subscriptions) read their slot while the menu draws and picks.
        ListMenu[] result = new ListMenu[Math.max(n, 64)];
        if (items != null) System.arraycopy(items, 0, result, 0, Math.min(n, items.length));
        return result;
    }

    public static Component[] resizeArray(Component[] items, int n) {
        Component[] result = new Component[n];
        if (items != null) System.arraycopy(items, 0, result, 0, Math.min(n, items.length));
        return result;
    }

    /**
     * Picks the menu entries of table (groups of four: mode digits, right, key, label) that apply:
     * an entry is kept when its mode field is empty or holds the digit of mode, and when its right
     * field is empty or the record tag has that right.
     */
    public static String[] filterItems(String[] table, Component panel, Object tag, int mode) {
        if (table == null) return null;
        String[] result = new String[table.length];
        int n = 0;
        for (int i = 0; i + 3 < table.length; i += 4) {
            String modes = table[i];
            String right = table[i + 1];
            if (modes != null && modes.length() > 0 && modes.indexOf(Character.forDigit(mode, 36)) < 0) continue;
            if (right != null && right.length() > 0 && tag instanceof GlyphRun
                    && !isEnabled(Integer.parseInt(right), (GlyphRun) tag)) continue;
            System.arraycopy(table, i, result, n, 4);
            n += 4;
        }
        String[] out = new String[n];
        System.arraycopy(result, 0, out, 0, n);
        return out;
    }

    /**
     * The one action entry point for panels, lists, charts and menus: an item key, link label or
     * typed text with its data and hit spot. Stamps the activity clock and hands the action to the
     * root desktop, which resolves it against its panels; an action it does not take is asked for in
     * a DialogPanel when a callback is given.
     */
    public static void runAction(Component src, String action, Object data, ItemCallback callback, HitSpot spot,
            boolean closeOnCancel, boolean sendFlag, boolean closeOnConfirm) {
        Desktop host = rootScreen;
        if (action == null || host == null) return;
        lastActive = System.currentTimeMillis();
        if (host.resolveCode(action, null, data, spot, src) || callback == null) return;
        DialogPanel dialog = new DialogPanel(instance, data != null ? data : action, spot == null ? 0 : spot.getCode(),
                action, null, null, -1, host.getViewport(), callback, closeOnCancel, sendFlag, closeOnConfirm);
        host.showPopup(dialog, src, host.bounds[2] - dialog.bounds[2] >> 1, host.bounds[3] - dialog.bounds[3] >> 1, 10, src);
    }

    /**
     * A DialogPanel was confirmed: an order (state 0) or a list of orders (state 1, 2) goes to the broker session,
     * which answers on dialog (without a session the dialog says so); a request ("type?query", with the command the
     * button adds) goes to the data server, whose answer the dialog shows; any other action runs without a further
     * prompt.
     */
    public static void showDialog(Object dialogId, int state, String command, DialogPanel dialog, boolean sendFlag) {
        if (dialogId instanceof Order || dialogId instanceof ObjectArrayList) {
            if (broker != null) broker.addEntry(dialogId, state, command, dialog, sendFlag);
            else dialog.handle(1, AppConstants.messageTexts[11], false, false, false);   // no session: as the session says
            return;
        }
        String action = String.valueOf(dialogId) + (command == null ? "" : command);
        int q = action.indexOf('?');   // "type?query": the data server answers in dialog markup, which this dialog shows
        if (q > 0 && engine != null && engine.createRequest(Engine.internName(action.substring(0, q)), action.substring(q), null, false, dialog) != null) return;
        runAction(dialog, action, state, null, null, false, sendFlag, true);
    }

    /** Runs a record's default action from the list (9-argument form, code first). */
    public static void dispatchAction(int code, String action, Object data, boolean closeOnCancel, int state,
            ItemCallback callback, HitSpot spot, Object record, Desktop host) {
        if (host != null && host != rootScreen) return;
        runAction(null, action, record != null ? record : data, callback, spot, closeOnCancel, false, state == 0);
    }

    /** Starts task on its own thread (or the task itself when it is a thread) at the given priority step. */
    public static void startThread(Runnable task, int priority, String name) {
        Thread t = task instanceof Thread ? (Thread) task : new Thread(task);
        if (name != null) t.setName(name);
        t.setPriority(Thread.NORM_PRIORITY - priority);
        t.start();
    }

    /** Posts an event with code and data to the root desktop's panels. */
    public static void postEvent(int code, Object data) {
        Desktop host = rootScreen;
        if (host != null) host.onDataAt(new ActionEvent(host, code, data, 0), System.currentTimeMillis());
    }

    /** Shows text on the root desktop for millis (with 0 or a negative kind, the desktop's own time); kind 2 texts are "title|message". */
    public static void postMessage(int kind, String text, int millis) {
        Desktop host = rootScreen;
        if (host != null && text != null) host.showMessage(text, kind < 0 || millis == 0 ? -1 : millis);
    }

    /** Shows an input error and moves the focus to the field that caused it. */
    public static void showMessage(int kind, String text, Object title, Object detail, Object anchor, Component field, int millis) {
        postMessage(kind, text, millis);
        if (field != null) field.onPointerDown(-1, -1, true, false);
    }

    /** Records change bits (redraw, save, ...) and asks the root desktop to repaint. */
    public static void notifyChange(int flags) {
        changeFlags |= flags;
        Desktop host = rootScreen;
        if (host != null) host.invalidate();
    }

    /** Runs the collected changes: a pending save (bits 2 and 64) writes the settings. */
    public static void commit() {
        int flags = changeFlags;
        changeFlags = 0;
        if ((flags & (2 | 64)) != 0) save();
    }

    public static void notifyEditSource(int width) {
        if (width > 0 && isEnabled(0, width)) defaultWidth = width;   // a market (setting f0): PG's accounts (44) are none
    }

    // ---- start, idle logout, windows and menus (C3b)

    /** Saved window state per side ("mWs"): the request strings of the desktop pages, one a line. */
    static String[] windowValues = new String[2];

    /** Reads the raw spec and text files, picks the text encoding (setting "charset": candidates), builds the engine, loads the stored preferences through the host and selects the stored skin. */
    public void prepare() {
        readSpec(activity.openStream(AppConstants.specFileNames[1]));
        readSpec(activity.openStream(AppConstants.specFileNames[2].replace("_", "_" + ("el".equals(lang) ? 1 : 0))));
        ServiceBridge.joinStrings2(readFields(AppConstants.settingKeys[4]), "UTF-8");
        // The home currency portfolios are valued in: setting "defcur", else "EUR".
        TradePricer.setCurrency(isSet(readSetting(AppConstants.settingKeys[72])) ? readSetting(AppConstants.settingKeys[72]) : AppConstants.settingKeys[73]);
        startEngine();
        readFolders();
        if (activity != null) activity.refresh();
        applySkin();
    }

    /**
     * The symbol folders of the kinds that ListTables.menuTable names (setting "folders.<kind>"): the root menus' keys
     * and labels (a key's alias, else the key) by kind id (menuMaps 0 and 1; the heat map's, 2 and 3, list none) and the
     * folder menu's names and labels by kind name (folderLists 0 and 1).
     */
    static void readFolders() {
        menuMaps = new ObjectHashMap[] { new ObjectHashMap(), new ObjectHashMap(), new ObjectHashMap(), new ObjectHashMap() };
        folderLists = new ObjectHashMap[] { new ObjectHashMap(), new ObjectHashMap() };
        for (int i = 0; ListTables.menuTable != null && i < ListTables.menuTable[0].length; i++) {
            String id = ListTables.menuTable[0][i], kind = Engine.nameForId(toInt(id));
            String[] folders = readFields("folders." + kind), labels = new String[folders.length];
            for (int k = 0; k < folders.length; k++) {
                String alias = resolveAlias(folders[k]);
                labels[k] = alias == null ? folders[k] : alias;
            }
            menuMaps[0].put(id, folders);
            menuMaps[1].put(id, labels);
            folderLists[0].put(kind, folders);
            folderLists[1].put(kind, labels);
        }
    }

    /** The stored colour scheme and palette settings (menu toggles 2 and 3). */
    public static void applySkin() {
        Skin.setMode(settingValues[6] != 0);
        Skin.select(settingValues[7] != 0);
    }

    /** Once per process after the metrics are set: the login panel that the logged-off desktop shows. */
    public static void init() {
        lastActive = System.currentTimeMillis();
        if (activity != null) activity.pause();   // one launch: the next touch counts it for the rating prompt
        if (LoginPanel.instance == null) new LoginPanel();
    }

    /** Whether the inactivity limit has passed since the last user action, so the session must end. */
    public boolean needsLogoff() {
        long idle = Math.abs(System.currentTimeMillis() - lastActive);
        return lastActive != 0 && pageLimits.length > 0 && idle > pageLimits[0];
    }

    /** Ends or resumes the session: inactive saves the preferences, logoff drops every page. */
    public void applyState(boolean active, boolean logoff) {
        lastActive = System.currentTimeMillis();
        if (!active) save();
        if (logoff && rootScreen != null) rootScreen.logoff();
    }

    /** The feed keeps sending tags this build does not know: asks the host for the store prompt and backs off. */
    public static void pause(int seconds) {
        if (activity != null) activity.pause();
        try { Thread.sleep(seconds * 1000L); } catch (InterruptedException e) { }
    }

    /** Lets other threads run while a stream waits for data. */
    public static void idle() {
        Thread.yield();
    }

    /** The session's pending state (a paid subscription message was closed while logged off). */
    public static void clearPending() {
        if (instance != null) instance.pendingState = null;
    }

    public static void setWindowState(String value, int side) {
        windowValues[side] = value;
    }

    public static String getWindowValue(int side) {
        Desktop d = rootScreen;
        if (d != null) {
            StringBuilder sb = new StringBuilder();
            for (String s : d.descriptions[side]) sb.append(s == null ? "" : s).append('\n');
            windowValues[side] = sb.toString();
        }
        return windowValues[side];
    }

    /** Shows a panel as a window over the page area of the root desktop. */
    public static void showWindow(Component panel, String type, String description) {
        Desktop d = rootScreen;
        if (d == null || panel == null) return;
        d.showWindow(panel);
        if (panel instanceof BasePanel) ((BasePanel) panel).parseUrl(null, true);   // its address (the url it was built with) sets its session
    }

    public void dismiss(Component popup) {
        if (rootScreen != null) rootScreen.dismiss(popup);
    }

    /** A widget of the given type built by the root desktop (type 3 is the idle notice). */
    public static Component createWidget(int type, String text, String url, EventSink listener, Object owner, Component host, int mask) {
        return rootScreen == null ? null
                : rootScreen.createWidget(type, text, url, true, 0, null, listener, owner, host, null, null, mask);
    }

    /** Opens spec: a relative link of the data server in the HTML panel (TradePanel), any other (resolved against base when given) in the device browser. */
    public void openLink(HttpLink base, String spec) {
        Desktop host = rootScreen;
        if (base == null && spec != null && spec.indexOf("://") < 0 && host != null) {   // a page of the data server: the HTML panel
            TradePanel page = new TradePanel(this);
            page.lastStamp = FeedMessageParser.metricRowCount;   // the feed's rows so far: shown, it loads spec, not "" against the host
            page.setBounds(0, 0, Math.min(page.savedBounds[2], host.bounds[2]), Math.min(page.savedBounds[3], host.bounds[3]));
            page.onResult(null, spec);
            host.showPopup(page, null, host.bounds[2] - page.bounds[2] >> 1, host.bounds[3] - page.bounds[3] >> 1, 10, null);
            return;
        }
        try {
            activity.remove(base == null ? spec : new HttpLink(base, spec).toString());
        } catch (IOException e) {
            if (BaseActivity.debug) e.printStackTrace();
        }
    }

    /** Requests the data of a record a panel shows. */
    public static void openRecord(GlyphRun record, boolean forced) {
        if (record != null && engine != null) engine.request(record.typeIndex, record.name);
    }

    /** The search field's text filters the panel's list within the kind of its session. */
    public static void applyFilter(BasePanel panel, GlyphRun session, TextBuilder filter) {
        if (panel.detailPanel != null) panel.detailPanel.applyFilter(session == null ? 0 : session.typeIndex, filter == null ? null : filter.toString());
    }

    /** Fills an unused area with a skin tone. */
    public static void fillBlank(Graphics g, int tone, int width) {
        g.setColor(Skin.active.tones[tone].fillColor);
        g.drawLine(0, 0, width, g.getClipHeight());
    }

    /**
     * Fills a new skin's tone table (dark as Skin.dark): a grey ramp from the page tone, the button
     * tones in the first accent, tone 2 (the rows of the panels over a page: dialogs, notices, the HTML panel) in the
     * panels' tile 0, light grey in both palettes; lines (text) contrast with their fill.
     */
    public static void registerSkin(Skin skin, boolean dark) {
        for (int i = 0; i < skin.tones.length; i++) {
            int g = dark ? 0x18 + i * 5 : 0xF4 - i * 5;
            int fill = i == (dark ? 18 : 10) ? skin.accentColors[0] : i == 2 ? skin.tiles[0] & 0xffffff : g << 16 | g << 8 | g;
            int line = ColorTone.contrastOf(fill);
            skin.tones[i] = new ColorTone(fill, ColorTone.adjustBrightness(fill, dark ? 12 : -12),
                    line, ColorTone.adjustBrightness(line, line == 0x111111 ? 51 : -51), true, i);
        }
    }

    /** Comma separated column ids after inserting span columns from id after index, or replacing the one at index. */
    public static String buildSelection(int[] ids, int index, int id, boolean insert, int span) {
        StringBuilder sb = new StringBuilder();
        if (insert && index < 0) for (int k = 0; k < span; k++) sb.append(id + k).append(',');
        for (int i = 0; i < ids.length; i++) {
            if (!insert && i == index) sb.append(id).append(',');
            else if (ids[i] >= 0) sb.append(ids[i]).append(',');
            if (insert && i == index) for (int k = 0; k < span; k++) sb.append(id + k).append(',');
        }
        return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
    }

    /** Column menu of a list: one entry per field of the model's source that the list does not show. */
    public static void addColumnItems(ListMenu menu, MoveHistory model, ListPainterBase list, int column) {
        String[] names = model.source == null ? null : model.source.primary;
        if (names == null) return;
        for (int id = 0; id < names.length; id++) {
            boolean shown = false;
            for (int i = 0; i < model.count; i++) if (model.ids[i] == id) shown = true;
            if (!shown && names[id] != null) menu.addItem(names[id], Integer.toString(id));
        }
    }

    /** A single column entry with its slot as key. */
    public static void addColumnItems(ListMenu menu, String label, ListPainterBase list, int slot) {
        menu.addItem(label, Integer.toString(slot));
    }

    public static void addMenuEntry(ListMenu menu, String label, String key, boolean separator) {
        if (separator) menu.appendItem();
        menu.addItem(label, key == null ? label : key);
    }

    /** Icon of a menu or list text, from the same hash the icon column uses; -1 for no text. */
    public static int iconForName(String text) {
        return text == null || text.length() == 0 ? -1 : hashChars(text.toCharArray());
    }

    /** Time offset of a record that carries its own market (type 7): the zone of its parent's type. */
    public static int offsetOf(GlyphRun record) {
        return timeZoneOffset((record.parent != null ? record.parent : record).typeIndex, 0);
    }

    /** Whether the pinned list is read for this type (setting "pinned": type ids). */
    public static boolean isPinned(int type) {
        return indexOf(Integer.toString(type), readFields("pinned")) >= 0;
    }

    /** Types served by the alternate feed (setting "altfeed": type ids) use host 3 and the second subscription set. */
    public static boolean isAlternateFeed(int type) {
        return indexOf(Integer.toString(type), readFields("altfeed")) >= 0;
    }

    /** Layout of a root-screen folder (setting "layout.<folder>"), 0 by default. */
    public static int layoutOf(String folder) {
        return parseIntOr(readSetting("layout." + folder), 0);
    }

    /** Labels of the kinds a feature is enabled for, in kindList order (the header's kind choice). */
    public static String[] headerTitle(int feature) {
        int[] kinds = kindList(feature);
        String[] labels = new String[kinds.length];
        for (int i = 0; i < kinds.length; i++) labels[i] = kindLabel(kinds[i]);
        return labels;
    }

    /** Orders go out only for a book with a state while the desktop is logged on. */
    public static boolean isActiveFor(Object state) {
        return state != null && rootScreen != null && rootScreen.getState() != -1;
    }

    /** A new alert is kept when its name is not blank and fits; its name and type (the chosen market's, or a ".type" suffix) are set on the alert. */
    public static boolean matchesAlert(String name, int stateCode, PriceAlert alert) {
        return name != null && name.length() <= PriceAlert.maxLength && stateCode >= 0 && parseRecord(name, stateCode, alert);
    }

    /** Keeps a feed order under its number so later updates find it. */
    public static void prepareOrder(Order order) {
        storeOrder(Long.toString((long) (order.getNumberOrZero(1) + 0.1)), order);
    }

    /** The menu panel's action button is shown while a page move is pending. */
    public boolean isActionEnabled() {
        return rootScreen != null && rootScreen.pendingSlot >= 0;
    }

    /** Label for a key name, or null when the key has none. */
    public String translate(String key) {
        int i = indexOf(key, ListTables.keyNames);
        return i < 0 || ListTables.labelNames == null || i >= ListTables.labelNames.length ? null : ListTables.labelNames[i];
    }

    // ---- C4
    // A7: network, session, engine and platform handles

    /** The one Engine: record cache, table registry and request queue (also read as the active cache). */
    public static Engine engine;
    /** The OptionsProvider installed through setOptionsProvider. */
    public static ProtocolHandler protocol;
    /** The running activity; also the host bridge (preferences, billing table). */
    public static BaseActivity activity;
    public static String appName;
    public static String appId;
    public static boolean billingEnabled;
    public static String[] subscriptionSkus;
    public static String backupId;
    /** Character encoding chosen by the platform (AndroidPlatform.joinStrings). */
    public static String encoding;
    public static String loginName;
    public static String defaultLoginName;
    public static int userId;
    public static String sessionKey;
    public static GlyphRun session;
    public static String externalHost;
    public static String startTarget;
    public static CacheLoader loader;
    public static long lastActivity;
    public static boolean anyMatched;
    public static boolean closing;
    public static boolean fastPoll;
    public static int attemptCount;
    public static int retryCount;
    public static int retryLimit;
    public static int retryDelay;
    /** Period of the monitor (mon) poll in ms; a quarter of it marks a slow request. */
    public static int baseDelay = 3000;
    public static int errorStreak;
    public static int maxErrorStreak;
    /** Workers that may hold a request at once. */
    public static int maxPending = 4;
    public static int requestCount;
    public static int requestLimit;
    public static String[] renameUrls;
    /** Server hosts read from the server slots; hostIndex selects the current one. */
    public HttpLink[] hosts;
    public int hostIndex;
    public Object pendingState;

    // A8: domain lookups

    public static int defaultKind;
    public static int defaultMarket;
    public static int statKind;
    public static int rootSecType;
    public static int defaultCodeA;
    public static int defaultCodeB;
    public static int defaultCodeC;
    public static int defaultCodeD;
    public static String currentName;
    public static int pageIndex;
    public static int symbolIndex;
    public static String[][] symbolTable;
    public static String[][][] choiceLabels;
    public static int[] marketRemap;
    /** Per feed (0 primary, 1 alternate): the types whose list parameters its monitor poll carries; none by default. */
    public static int[][] linkedTypes = new int[2][];
    public static ObjectHashMap[] folderLists;

    /** A bitmap from the app resources, through the activity's cache. */
    public static Display loadSprite(String name) {
        return activity.find(name);
    }

    public static void setLastName(String name) {
        lastName = name;
    }

    /** URL-encodes a value for a query string. */
    public static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /** The broker session the order tickets send through; null until a trade session bar goes live. */
    public static TradeSessionClient broker;

    /**
     * Starts the session to the first broker of setting l_exbrlist (l_exbrs<name>: host, port, ssl or plain, ...),
     * logged on with the logon's user and password; once, after a logon.
     */
    public static void startBroker() {
        String[] names = readFields(AppConstants.exBrokerKeys[0]);
        if (broker != null || names.length == 0 || loginName == null) return;
        broker = new TradeSessionClient(activity, names[0]);
        broker.refresh();
        broker.applyConfig(new ChartSink());
        String password = activity.readText(loginName);
        broker.put(loginName, password == null ? "" : password);
        broker.clear();
    }

    /** Ends the broker session at logoff (its logout is sent); the next trade session bar starts a new one. */
    public static void stopBroker() {
        TradeSessionClient session = broker;
        broker = null;
        if (session != null) session.setEnabled(false);
    }

    /** Ends the app (TradeSessionClient after the session asked to exit). */
    public static void shutdown() {
        activity.exit(true);
    }

    /** Display label per kind id, null where the kind has none (callers then show the type name). */
    public static String[] kindLabels;

    /**
     * Builds the engine and reads the server hosts ("base" .. "base3", index 3 for the alternate feed); prepare() calls it.
     * The request types are interned in requestKeys order (the fixed ids: 9 user, 13 mon, ...); each type whose name
     * has no '.' gets the URL "/" + name and the feed parser (a dotted name falls back to its first part). The monitor
     * poll (type 13, every baseDelay ms) starts: its first reply loads the engine, before which no other request goes.
     */
    public void startEngine() {
        engine = new Engine(this);
        hosts = new HttpLink[4];
        for (int i = 0; i < hosts.length; i++) hosts[i] = activity.getPage(i);
        GlyphRun.setNames(AppConstants.requestKeys);
        for (int i = 1; i < AppConstants.requestKeys.length; i++)
            if (AppConstants.requestKeys[i].indexOf('.') < 0) engine.setSource(i, "/" + AppConstants.requestKeys[i], protocol.getEntry(0));
        // PE's portfolio edits go out as their own type, "editp".
        engine.setSource(Engine.internName(AppConstants.settingKeys[74]), "/" + AppConstants.settingKeys[74], protocol.getEntry(0));
        startStream();
    }

    /** Starts the connection with the monitor poll (type 13, every baseDelay ms): at start, and after the connection's restart. */
    public static void startStream() {
        engine.getConnection();
        engine.requestSince(13, baseDelay, false, true);
    }

    /** First engine load (Engine.load): the provider reads the saved lists (alerts, key colours), kept in the preferences. */
    public void run() {
        if (protocol == null) return;
        loadEditor();
        protocol.loadSettings();
    }

    /** Sends the session key as the cookie of every request. */
    public void configure(Connector connection, int hint) {
        if (sessionKey != null) connection.setHeader(AppConstants.settingKeys[7], sessionKey);
    }

    /**
     * Reads a reply's X-DH header (cipher, base, modulus and server key in hex) while no session key is set: it opens
     * the session cipher that POST bodies are encrypted with, and the key becomes its token (payload: app id and
     * build), whose public key the server binds to the user at logon.
     */
    public void openSession(Connector connection) {
        String dh = sessionKey == null ? connection.getHeader("X-DH") : null;
        String[] f = dh == null ? new String[0] : dh.split(",");
        if (f.length == 4 && streamSettings.open(f[0], f[1], f[2], f[3])) sessionKey = streamSettings.makeToken(appId, Integer.toString(LoginPanel.buildId), lang.charAt(0));
    }

    /**
     * {@code <orstate>}: the session's account id. While the desktop waits logged off, the logon is accepted: the logon
     * panel gives way to the desktop's page and the server config (cfg: the markets, messages and news to poll) is
     * asked for.
     */
    public static void loggedOn(long id) {
        userId = (int) id;
        Desktop d = rootScreen;
        if (d != null && d.getState() == -1 && LoginPanel.instance != null) {
            if (protocol != null) protocol.refresh();   // the column specs the logon reply brought
            LoginPanel.instance.loginBrazil();
            engine.request(Engine.internName(AppConstants.configKey), null);
        }
    }

    /** {@code <GOLogon>}: the server holds no logon for this session; its state is dropped and the desktop returns to the logon panel. */
    public static void relogon() {
        clearState();
        Desktop d = rootScreen;
        if (d != null && d.getState() != -1) d.logoff();
        else if (LoginPanel.instance != null) LoginPanel.instance.setActive(true);
    }

    /**
     * {@code <Warning>text;code}: while a logon waits, on the logon panel, which takes input again (not on the desktop,
     * where it would outlast the next logon); else on the desktop.
     */
    public static void showMessage(int kind, String text, int code) {
        Desktop d = rootScreen;
        if (d != null && d.getState() == -1 && LoginPanel.instance != null) {
            LoginPanel.instance.setActive(true);
            LoginPanel.instance.setStatus(text);
        } else {
            postMessage(kind, text, 6000);
        }
    }

    /** Adds the external host parameter, when one is set, in the URL style of the type. */
    public static String makeUrl(String url, int type) {
        if (externalHost == null || url == null || engine == null) return url;
        if (engine.getKind(type) == 0) return url + AppConstants.messageTexts[16] + externalHost;
        return url + (url.indexOf('?') < 0 ? '?' : '&') + AppConstants.messageTexts[17] + externalHost;
    }

    /** Monitor types keep their connection open and stream. */
    public static boolean isStreamType(int type) {
        String url = engine == null ? null : engine.getUrl(type);
        return url != null && url.indexOf(AppConstants.settingKeys[44]) >= 0;
    }

    /** A failed one-shot request is tried once more; streams are polled again anyway. */
    public static boolean isRetryable(int type) {
        return type > 0 && !isStreamType(type);
    }

    /** After an error the parser cannot recover from: drops the cached records and subscribes again. */
    public static void recover() {
        if (engine != null) engine.reset(true);
    }

    public static String accountId() {
        return Integer.toString(userId);
    }

    // A8: domain lookups

    public static String kindLabel(int kind) {
        return elementAt(kindLabels, kind);
    }

    /** Kind id of a kind label, -1 when no kind has it. */
    public static int kindForLabel(String label) {
        return indexOf(label, kindLabels);
    }

    /** Index kinds: the kind label holds one of the index terms. */
    public static boolean isIndexCode(int kind) {
        String label = kindLabel(kind);
        if (label == null) return false;
        label = label.toLowerCase(Locale.ROOT);
        for (String term : AppConstants.localizedTerms[0]) if (label.indexOf(term) >= 0) return true;
        return false;
    }

    /** 1 for kinds of the secondary (alternate) feed, whose portfolios are of kind two; else 0. */
    public static int typeOf(int kind) {
        return isAlternateFeed(kind) ? 1 : 0;
    }

    /** Option side ('C' or 'P') of an option symbol, 0 for other symbols. */
    public static int typeOf(int kind, String symbol) {
        return symbol == null ? 0 : suffixLetter(symbol, findSeparator(symbol), symbol.length());
    }

    /** Underlying of an option symbol: its root, under the engine's alias for the kind. */
    public static String lookupCode(int kind, String symbol) {
        int root = findSeparator(symbol);
        return root <= 0 ? null : engine.resolveAlias(kind, symbol.substring(0, root));
    }

    /** Default symbol of a kind (setting "defSS": kind name, symbol pairs). */
    public static String defaultSymbol(int kind) {
        String[] pairs = readFields(AppConstants.settingKeys[34]);
        String name = Engine.nameForId(kind);
        for (int i = 0; i + 1 < pairs.length; i += 2) if (pairs[i].equals(name)) return pairs[i + 1];
        return null;
    }

    /** Display text of a key (pairs in the key alias table), null when it has none. */
    public static String resolveAlias(String key) {
        String[][] t = ListTables.keyAliases;
        if (key != null && t != null)
            for (String[] row : t)
                for (int i = 0; row != null && i + 1 < row.length; i += 2) if (key.equals(row[i])) return row[i + 1];
        return null;
    }

    /** Folder labels of a kind (folderLists[1] by kind name). */
    public static String[] labelsFor(int kind) {
        return folderLists == null ? null : (String[]) folderLists[1].get(Engine.nameForId(kind));
    }

    /** Folder names of a kind (folderLists[0] by kind name). */
    public static String[] valuesFor(int kind) {
        return folderLists == null ? null : (String[]) folderLists[0].get(Engine.nameForId(kind));
    }

    /** Label table t: row 0 the codes, rows 1.. the label columns. */
    public static String[][] getLabels(int table) {
        return choiceLabels == null || table >= choiceLabels.length ? null : choiceLabels[table];
    }

    /** Label in column col of table t for code; the code itself when the table has no label for it. */
    public static String lookupLabel(String code, int table, int col) {
        String[][] t = getLabels(table);
        int i = t == null ? -1 : indexOf(code, t[0]);
        return i < 0 || col + 1 >= t.length ? code : elementAt(t[col + 1], i);
    }

    /** Type of a typed text: the type named after its last '.', else kind. */
    public static int resolveType(String text, int kind) {
        GlyphRun rec = new GlyphRun(kind, null);
        parseRecord(text, kind, rec);
        return rec.typeIndex;
    }

    /** Entry name of the server's stored table type (the config table whose entries loadLayout lists); with none, the default (as alias). */
    public static GlyphRun findRecordAlt(String type, String name, String dflt) {
        int t = Engine.internName(type);
        OrderList table = engine == null ? null : engine.getOrCreateTable(16, type, true, false);
        GlyphRun rec = null;
        for (int i = 0; table != null && name != null && rec == null && i < table.size(); i++)
            if (table.getRecordAt(i) != null && name.equals(table.getRecordAt(i).name)) rec = table.getRecordAt(i);
        if (rec == null && dflt != null) {
            rec = new GlyphRun(t, name);
            rec.alias = dflt;
        }
        return rec;
    }

    /** Label of kind when the kind list holds it, else null. */
    public static String labelIn(int kind, int[] kinds) {
        for (int i = 0; kinds != null && i < kinds.length; i++) if (kinds[i] == kind) return kindLabel(kind);
        return null;
    }

    // ---- X0
    /** A server's <property> tag drops a stored slot value: the key at one slot index, or at every index when -1. */
    public void delete(String key, String session, int index) {
        synchronized (dataKeys) {
            for (int i = 0; i < dataKeys.length; i++)
                if (key.equals(dataKeys[i]) && (index < 0 || dataIndices[i] == index)) { dataKeys[i] = null; dataValues[i] = null; }
        }
    }

    static final ArrayList<Integer> symbolKinds = new ArrayList<Integer>();

    /** Position of a symbol kind among the kinds registered so far (the report filter's value); -1 when unknown and not created. */
    public static int symbolIndex(int kind, boolean create) {
        synchronized (symbolKinds) {
            int i = symbolKinds.indexOf(kind);
            if (i < 0 && create) { symbolKinds.add(kind); i = symbolKinds.size() - 1; }
            return i;
        }
    }

    // ---- Xg3
    /**
     * Copies the local page of a view from character offset on into buf and returns the count, or -1
     * once it was read: one line per record of source, then the non-empty text segments of params.
     */
    public int readInto(OrderList source, Order params, char[] buf, int offset) {
        TextBuilder page = new TextBuilder();
        for (int i = 0; source != null && i < source.size(); i++) page.append(String.valueOf(source.getAt(i))).append("<br>");
        for (int i = 0; params != null && params.fields != null && i < params.fields.length; i++)
            if (params.fields[i] != null && params.fields[i].length() > 0) page.append(params.fields[i]).append("<br>");
        int count = MathUtil.min(buf.length, page.length() - offset);
        if (count <= 0) return -1;
        page.getChars(offset, offset + count, buf, 0);
        return count;
    }

    // ---- Xg4
    /** CacheLoader: monitor flags beyond its own stayed set for two minutes; the engine drops its sent history and subscribes again (full also clears the records). */
    public void refresh(Engine engine, boolean full) {
        engine.reset(full);
    }

    // ---- Xg6
    /**
     * The portfolio at index among the engine's portfolios (type 9, in the order they arrived), or null. The type's
     * tables (the accounts' "listof") stand among them and are not counted.
     */
    public static Portfolio portfolioFor(int index) {
        ObjectArrayList list = engine == null ? null : engine.getRecords(9);
        for (int i = 0, n = 0; list != null && i < list.size(); i++) {
            if (list.get(i) instanceof Portfolio && n++ == index) return (Portfolio) list.get(i);
        }
        return null;
    }

    /** Index of portfolio among the engine's portfolios (as portfolioFor counts them); current when it is not among them. */
    public static int indexFor(Portfolio portfolio, int current) {
        ObjectArrayList list = engine == null ? null : engine.getRecords(9);
        for (int i = 0, n = 0; list != null && portfolio != null && i < list.size(); i++) {
            if (list.get(i) == portfolio) return n;
            if (list.get(i) instanceof Portfolio) n++;
        }
        return current;
    }

    // ---- Xg7
    /** Inactive positions use icon tone 15 instead of 13 (MM). */
    public static boolean altIcons;

    // ---- Xg8a
    /**
     * Sample of chart line style level in the box x, y, w, h, drawn through path the way
     * PriceChartPanel draws a series of that style: levels 0 to 2 a line of width level + 1 across
     * the middle, 3 a row of crosses, 4 a row of bars down to the bottom. Callers pass mode 0.
     */
    public static void drawLevel(Graphics g, int level, int mode, int x, int y, int w, int h, Path2 path) {
        int mid = y + h / 2, d = Math.max(h / 4, 1);
        path.setActive(true);
        path.setWidth(level < 3 ? level + 1 : 1);
        if (level < 3) {
            path.moveTo(x, mid);
            path.lineTo(x + w, mid);
        } else {
            for (int i = x + d; i < x + w - d; i += 4 * d) {
                if (level == 3) {
                    path.moveTo(i - d, mid + d);
                    path.lineTo(i + d, mid - d);
                    path.moveTo(i + d, mid + d);
                    path.lineTo(i - d, mid - d);
                } else {
                    path.moveTo(i, mid);
                    path.lineTo(i, y + h);
                }
            }
        }
        g.strokePath(path);
        path.setActive(false);
    }
}
