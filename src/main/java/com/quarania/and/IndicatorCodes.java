package com.quarania.and;

/**
 * What DataSet needs to know about a study code: its family in DataSet.codeGroups, whether it is
 * a time frame (one of the period codes in AxisScale.ALL_PERIODS), its default colour and title.
 */
public class IndicatorCodes {

    static boolean contains(int[] codes, int code) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == code) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTimeFrame(int code) {
        return contains(AxisScale.ALL_PERIODS, code);
    }

    /**
     * The 1xx family, computed by DataSet.compute.
     */
    public static boolean isMovingAverage(int code) {
        return contains(DataSet.codeGroups[0], code);
    }

    /**
     * The 3xx family holds drawn objects; they keep their own rows and are never computed.
     */
    public static boolean isPassive(int code) {
        return contains(DataSet.codeGroups[2], code);
    }

    /**
     * The colour chosen for the code and period, else IndicatorRunner.defaultColor.
     */
    public static int defaultColor(int code, int period, boolean any) {
        int color = ColorTable.colorFor(code, period, any);
        return color != 0 ? color : IndicatorRunner.defaultColor;
    }

    /**
     * Row code of the next longer bars for a chart period: daily (1) for intraday periods, weekly
     * (7) for daily and monthly (8) for weekly. 0 when there is none.
     */
    public static int relatedPeriod(int period) {
        switch (period) {
            case 1:
                return 7;
            case 7:
                return 8;
            case 8:
                return 0;
            default:
                return isTimeFrame(period) ? 1 : 0;
        }
    }

    /**
     * The label (or the code) followed by the parameters that are set and, unless shortMode, the
     * period when it differs from the code and the source name. DataSet also uses the title as
     * its cache key, so every parameter is part of it.
     */
    public static String buildTitle(int code, int p1, int p2, int p3, int p4, int period, String source, String label,
            boolean shortMode) {
        TextBuilder text = new TextBuilder();
        if (label != null) {
            text.append(label);
        } else {
            text.appendInt(code);
        }
        int[] params = {p1, p2, p3, p4};
        int last = params.length - 1;
        while (last >= 0 && params[last] == 0) {
            last--;
        }
        if (last >= 0) {
            text.append(" (");
            for (int i = 0; i <= last; i++) {
                if (i > 0) {
                    text.append(',');
                }
                text.appendInt(params[i]);
            }
            text.append(')');
        }
        if (!shortMode) {
            if (period != code) {
                text.append(' ').appendInt(period);
            }
            if (source != null) {
                text.append(' ').append(source);
            }
        }
        return text.toString();
    }
}
