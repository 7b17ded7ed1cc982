package com.quarania.and;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Calendar;
import org.junit.Test;

public class ConfigTest {
    private static String format(double v, int minDec, int maxDec, boolean grouped, boolean compact) {
        TextBuilder out = new TextBuilder();
        Config.formatNumber(v, minDec, maxDec, '.', ',', false, grouped, compact, out, false);
        return out.toString();
    }

    @Test
    public void numbersAreGroupedRoundedAndTrimmed() {
        assertEquals("1,234,567.5", format(1234567.5, 0, 2, true, false));
        assertEquals("-0.13", format(-0.125001, 2, 2, false, false));
        assertEquals("12.30", format(12.3, 2, 4, false, false));
        assertEquals("1.5M", format(1500000, 0, 4, false, true));
        assertEquals("0", format(-0.0001, 0, 2, false, false));
    }

    @Test
    public void parsingReportsEmptyAndBadInput() {
        int[] err = new int[1];
        assertEquals(-1234.5, Config.parseNumber("-1,234.5", err), 1e-9);
        assertEquals(0, err[0]);
        assertEquals(2500.0, Config.parseNumber("2.5K", err), 1e-9);
        assertEquals(0, Config.parseNumber("", err), 0);   // no number is 0, which the callers refuse
        assertEquals(1, err[0]);
        assertEquals(0, Config.parseNumber("12a", err), 0);
        assertEquals(2, err[0]);
    }

    @Test
    public void datesStepOverWeekendsAndSnapToPeriods() {
        Calendar c = Calendar.getInstance();
        // 2026-12-11 is a Friday: one workday on is Monday the 14th, a week on is the 18th.
        assertEquals(20261214, Config.addPeriods(20261211, 1, 1, null, c, 0));
        assertEquals(20261218, Config.addPeriods(20261211, 1, 5, null, c, 0));
        assertEquals(20270131, Config.addPeriods(20261231, 1, 8, null, c, 0));
        assertEquals(1, Config.countDays(20261211, 20261214, null, c));
        assertEquals(20261214, (int) Config.snapDate(20261217, 7, c));
        assertEquals(20261201, (int) Config.snapDate(20261217, 8, c));
        assertEquals(20261215.2050, Config.bucketTime(20261215 + 2050 / 10000.0, 4, c), 1e-9);   // a trade's minute bar: 20:50, not 20:49
        Config.setCalendar(c, 20261215.0930);
        assertEquals(20261215.0930, Config.toDateValue(c), 1e-9);
    }

    /**
     * The trade ticket's account by its index among the portfolios: on a slow logon the accounts' table ("listof",
     * type 9 as they are) came first, and the ticket took it for the account (a ClassCastException: the trade desktop
     * never laid out).
     */
    @Test
    public void portfoliosAreCountedWithoutTheTablesOfTheirType() {
        Engine saved = Config.engine;
        Config.engine = new Engine(null);
        try {
            Config.engine.getOrCreateTable(9, "listof", false, true);
            Portfolio account = (Portfolio) Config.engine.putItem(9, "acct_1001", new Portfolio(9, "acct_1001"));
            Portfolio virtual = (Portfolio) Config.engine.putItem(9, "vp1", new Portfolio(9, "vp1"));
            assertSame(account, Config.portfolioFor(0));
            assertEquals(1, Config.indexFor(virtual, 5));
            assertSame(virtual, Config.portfolioFor(1));
            assertNull(Config.portfolioFor(2));
            assertEquals(5, Config.indexFor(new Portfolio(9, "other"), 5));
        } finally {
            Config.engine = saved;
        }
    }
}
