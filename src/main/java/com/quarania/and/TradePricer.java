package com.quarania.and;

/**
 * Static pricing and currency settings read by the valuation code, and the factory of its
 * calculator. The tables are filled from the settings at runtime.
 */
public class TradePricer {
    /** The base currency: setting "defcur", set at start (Config.prepare); a broker session sets its own. */
    public static String currency;
    public static String licenseStatus;

    public static boolean alternateMode;
    public static boolean convertFx;
    public static boolean modeTwo;
    public static boolean useDiscount;
    public static boolean useNetting;
    public static boolean useCostBasis;
    public static boolean includeAll;
    public static boolean ignoreUndated;
    public static boolean checkFloor;
    public static boolean clampNegativeGains;
    public static boolean zeroPositiveAccrual;
    public static boolean recordExtra;
    public static int exemptModeA;
    public static int exemptModeB;
    public static int exemptModeC;

    public static double capRatio;
    public static double defaultRate;
    public static double typeFRate;
    public static double typeFExtra;
    public static double typeCRate;
    public static double typeCExtra;

    /** Fee minimums and thresholds by slot (slotBase, slotThird, slotFifth, slotRate); none (0) unless set. */
    public static double[] limits = new double[8];
    public static double[] tierWeights;
    public static double[] rateTable;
    public static double[] rateTableAlt;
    public static double[] pairValues;
    public static String[] pairKeys;
    public static char[] allowedCodes;

    /** Indexes into limits. */
    public static int slotBase;
    public static int slotThird;
    public static int slotFifth;
    public static int slotRate;

    public static int minCountPrimary;
    public static int minCountSecondary;
    public static int windowStartHour;
    public static int windowEndHour;

    public static void setCurrency(String code) {
        currency = code;
    }

    /**
     * Sets number 2 from the type in text 2. Positions (kind 1) keep only the side: 2 for a type
     * containing 'S' and 1 otherwise. Trades, orders and plans take Portfolio.typeToFlags.
     */
    public static void decodeTradeCode(Order order, int kind) {
        String type = order.getText(2);
        order.setNumber(2, kind == 1 ? (type != null && type.indexOf('S') >= 0 ? 2 : 1) : Portfolio.typeToFlags(type));
    }

    public static IndicatorCalculator createCalculator() {
        return new DefaultValuation();
    }
}
