/*
 * Holds a portfolio's order tables (mainList, sellOrders, pendingOrders) beside 64 text fields and
 * 64 numeric values. recalc turns those tables into a derived snapshot table, with the per-record
 * work done by the IndicatorCalculator in lock, which is also the monitor that table-changing
 * methods synchronize on. valueOf runs a what-if: it copies state into a non-live scratch
 * Portfolio, adds a hypothetical position through applyPosition, recalculates the scratch and
 * reads its spread. Instrument lookups build scoped keys cached in static maps, request missing
 * items from Config.engine and remember them in keys so recalc can clamp its build stamp.
 */
package com.quarania.and;

public class Portfolio
    extends BaseEntry
    implements Quotable, MetricSource
{
    /**
     * Placed between the default and the name when lookup builds a scoped key.
     */
    public static String keySeparator = "";

    /**
     * Maps each default to a map from name to scoped key, so lookup concatenates a given pair only
     * once; shared by every Portfolio.
     */
    final static ObjectHashMap nameCache = new ObjectHashMap();

    final static ObjectHashMap spareCache = new ObjectHashMap();
    /**
     * Scoped keys already requested from the engine, static and shared: a key is requested once
     * overall, and only the portfolio that first missed it records it in its own keys list.
     */
    final static ObjectHashMap pendingKeys = new ObjectHashMap();
    /**
     * Returned as the mask by getMask; its length also sizes the flags allocated in the
     * constructor.
     */
    public static final char[] codeChars = new char[] {
        'p', 'i', 'p', 'b', 'p', 'o', 'p', 'a', 'p', 'n', 'p', 'm', 'p', 'r', 'p', 't',
        'h', 'r', 'l', 'p', 'p', 'e', 'l', 'b', 'p', 'c'
    };

    public static final char[][] codePairs = new char[][] {
        new char[] { 'p', 'i' },
        new char[] { 'p', 'b' },
        new char[] { 'p', 'o' },
        new char[] { 'p', 'a' },
        new char[] { 'p', 'n' },
        new char[] { 'p', 'm' },
        new char[] { 'p', 'r' },
        new char[] { 'p', 't' },
        new char[] { 'h', 'r' },
        new char[] { 'l', 'p' },
        new char[] { 'p', 'e' },
        new char[] { 'l', 'b' },
    };
    public static int defaultLimit = 80;

    /**
     * Clock readings from Config.currentTime that drive recalc's throttle; firstUpdate is set
     * once, at the first active recalc.
     */
    public long lastUpdate, firstUpdate;

    /**
     * getText reads entry k-15 for k from 15 to 23, except 20 when info is set, so a non-null
     * array needs at least nine entries.
     */
    public String[] extraFields; // 15-23
    public String[] tagNames, altNames;

    public String label;

    /**
     * Resolved lazily by getBaseRate through lookup; recalc also clamps its starting stamp through
     * it.
     */
    Instrument baseRate;

    /**
     * scratch is the non-live copy that valueOf creates once and reuses for each what-if
     * evaluation.
     */
    public Portfolio scratch, mirror;

    /**
     * filter hands text to priceHandler, netHandler or mdHandler; mainList and sellOrders are the
     * two source tables that recalc and applyPosition work on.
     */
    public OrderList pendingOrders, priceHandler, netHandler, mainList, sellOrders,
    mdHandler, spareList;

    /**
     * Scoped keys this portfolio requested in lookup; recalc clamps its build minimum through each
     * item found for them.
     */
    ObjectArrayList keys;

    /**
     * Derived table built by recalc and searched by rowOf; an inactive build replaces it with
     * workingList.
     */
    public OrderList snapshot, cacheList;

    public boolean dirty9;

    /**
     * While null, the active pass of recalc skips every record.
     */
    Config context;

    public Indicator2 info;

    /**
     * Does the per-record calculations and is also the monitor for touch, syncSet, mergeFrom,
     * applyPosition, recalc and flush; each Portfolio creates its own, so scratch has a separate
     * one.
     */
    public IndicatorCalculator lock = TradePricer.createCalculator();
    /**
     * lastMaxTime is the stamp of the last build, -1 before any; applyPosition sets it to -1 so
     * the next recalc sees a larger stamp. throttleMs of 0 turns the throttle in recalc off.
     */
    public long lastBuild = -1, lastMaxTime = -1, throttleMs = 0;

    /**
     * Index 0 selects the kind tested by isKindZero and its siblings, index 4 the kind index, and
     * spread without a record returns index 31; valueOf copies only the first 17 to scratch.
     */
    public double values[];

    /**
     * After the first inactive build snapshot and workingList are the same object, so clearing
     * workingList at the start of the next build empties snapshot until it is refilled.
     */
    protected OrderList workingList;

    /**
     * When false, valueOf returns 0 and isReady reports false; valueOf sets it false on its
     * scratch copy.
     */
    public boolean live; // not snapshot of other portfolio

    public double scale;

    /**
     * Sizes fields and values to 64, matching the 64 fields that valueOf copies, and sizes the
     * flags to the length of codeChars.
     */
    public Portfolio(int kind, String key) {
        super(kind, key);
        fields = new String[64];
        values = new double[64];
        workingList = new OrderList(true);
        allocateFlags(codeChars.length);
        live = true;
        scale = 1;
        optionBits = 4096;
    }

    /**
     * Looks for 'S' anywhere in text 2 of the source; a null text counts as not selling.
     */
    public static boolean isSellType(Quotable source) {
        String text = source.getText(2);
        return text != null && text.indexOf('S') >= 0;
    }

    protected static boolean isOptionCode(String code) {
        return code != null && code.indexOf('O') >= 0;
    }

    public static boolean isCallCode(String code) {
        return code != null && code.indexOf('C') >= 0;
    }

    public static boolean isDebitCode(String code) {
        return code != null && code.indexOf('D') >= 0;
    }

    public static boolean isCallLike(String code) {
        return code != null &&
            (code.indexOf('C') >= 0 || code.indexOf('C') >= 0)
            ;
    }

    public static boolean isRollCode(String code) {
        return code != null && (code.indexOf('R') >= 0 || code.indexOf('r') >= 0);
    }

    /**
     * True only when the first 'S' is at index 0 and the last at index 1: "SS" and "SSX" pass,
     * while "S" and "SXS" fail.
     */
    public static boolean isSwapCode(String code) {
        return code != null && code.indexOf('S') == 0 && code.lastIndexOf('S') == 1;
    }

    /**
     * Same two-leading-letters rule as isSwapCode, for 'B'.
     */
    public static boolean isBasisCode(String code) {
        return code != null && code.indexOf('B') == 0 && code.lastIndexOf('B') == 1;
    }

    /**
     * Character code of the first letter of an action code, or 0 without one; number 24 holds it.
     */
    public static int hash(String code) {
        return code != null && code.length() > 0 ? code.charAt(0) : 0;
    }

    /**
     * The first letter found wins, in the order C, D, B, S, R: "CR" gives 16, not 48, and "BS"
     * gives 1; null or none of these gives 0. applyPosition stores the result as number 2.
     */
    public static int typeToFlags(String code) {
        int flags = 0;
        if (code != null) {
            if (code.indexOf('C') >= 0) {
                flags = 16;
            }
            else if (code.indexOf('D') >= 0) {
                flags = 32;
            }
            else if (code.indexOf('B') >= 0) {
                flags = 1;
            }
            else if (code.indexOf('S') >= 0) {
                flags = 2;
            }
            else if (code.indexOf('R') >= 0) {
                flags = 48;
            }
        }
        return flags;
    }

    /**
     * Creates the scratch copy on first use, copies name, parent, context, 17 values and all 64
     * fields into it, injects rec as a hypothetical position, recalculates the scratch and returns
     * its stored spread.
     */
    @Override
    public double valueOf(Order rec) {
        double result;
        if (live) {
            if (scratch == null) {
                Portfolio scratch2 = new Portfolio(0, name);
                scratch2.live = false;
                scratch = scratch2;
            }

            copyStateTo(scratch);

            System.arraycopy(values, 0, scratch.values, 0, 17);
            System.arraycopy(fields, 0, scratch.fields, 0, 64);

            // Shares the same pendingOrders list object, so an inactive scratch build reads this
            // portfolio's pending orders.
            scratch.pendingOrders = pendingOrders;

            // Writes this portfolio's name into text 0 of the caller's record before it is
            // applied.
            if (rec != null) {
                rec.setSegment(0, name);

                // Runs on the scratch calculator with this live portfolio as owner, before
                // applyPosition copies the tables and appends the position records.
                scratch.lock.update(this, rec);
                scratch.applyPosition(this, rec);
            }

            // Whether this takes the active or the inactive path depends on the copied name,
            // through isActive.
            scratch.recalc(false);

            // With no record, spread returns the scratch's values[31] as left by recalc.
            result = scratch.spread(null, true, null, false);
        }
        else {
            result = 0;
        }
        return result;
    }

    /**
     * Picks an instrument by code and reads one of its values; every miss ends as 0 instead of
     * NaN.
     */
    @Override
    public double valueAt(Order rec, int code) {
        int defaultIndex = 0;
        // 24 and 27 use refB, 33 refE, 34 refF, 26 refC, 25 and 28 refD, and any other code uses
        // sibling.
        Instrument instrument =
            (Instrument)(code != 24 && code != 27
                         ? code == 33 ? rec.refE
                         : code == 34 ? rec.refF
                         : code == 26 ? rec.refC
                         : code != 25 && code != 28 ? rec.sibling
                         : rec.refD
                         : rec.refB);
        double result;

        if (instrument != null) {
            switch (code) {
            case 2:
                result = instrument.getType();
                break;
            case 3:
            case 24:
            case 25:
            case 26:
            case 33:
            case 34:
                result = instrument.currentPrice();
                break;
            case 4:
            case 27:
            case 28:
                result = instrument.referencePrice();
                break;
            case 29:
                result = instrument.getOpenPrice();
                break;
            case 30:
                result = instrument.getKind();
                break;
            case 35:
                result = instrument.values[30];
                break;
            case 75:
                result = instrument.values[22];
                break;
            case 76:
                result = instrument.values[20];
                break;
            default:
                // Codes from 6 up that are not listed read column code-6; codes 6 to 9 use row
                // (int)values[4] unless values[0] is 2, and other codes use row 0. For example,
                // code 7 with values[0]=1 and values[4]=3 reads getValueAt(3, 1). Codes 0, 1 and 5
                // fall through to NaN.
                if (code >= 6) {
                    result = instrument.getValueAt(values[0] != 2.0 && code <= 9 ?
                                   (int)values[4] :
                                   defaultIndex, code - 6);
                    break;
                }
                result = Double.NaN;
                break;
            }
        }
        else {
            result = Double.NaN;
        }
        // Maps NaN to 0, so a missing instrument and an unknown code both give 0.
        return Double.isNaN(result) ? 0 : result;
    }

    /**
     * Without rec1, returns the value stored at values[31]; otherwise the calculator computes it
     * from the snapshot records and, if withMain is set, the mainList records.
     */
    @Override
    public double spread(Order rec1, boolean withMain, Order rec2, boolean flag) {
        return rec1 == null ? values[31]
            : lock.computeValue(this, snapshot == null ? null : snapshot.records, rec1,
                                (withMain && mainList != null) ? mainList.records : null,
                                rec2, values, flag);
    }

    /**
     * Clears target first, then counts mainList records with a positive number 28, a nonzero low
     * two bits in number 2 and no roll code. With mode 2 any such record counts; otherwise numbers
     * 3 and text 4 must equal code and text, and a null text or code of 0 or less matches nothing.
     * Each match is copied into target with its uid kept; a null target counts only.
     */
    public int countMatches(ObjectArrayList target, int mode, int code, String text) {
        int count = 0;
        if (target != null) {
            target.clear();
        }
        if (mainList != null) {
            ObjectArrayList list = mainList.records;
            int size = list.size();
            for (int n = 0; n < size; n++) {
                Order r = (Order)list.get(n);
                if (r != null) {
                    int verb = r.getInt(24);
                    // open positions, excluding roll entries ('R' and 'r')
                    if (r.getNumberOrZero(28) > 0
                        && (r.getInt(2) & 3) != 0 && verb != 82 && verb != 114
                        && (mode == 2 || (text != null && code > 0 && code == r.getValue(3)
                                          && text.equals(r.getText(4))))) {
                        if (target != null) {
                            Order copy = new Order();
                            copy.copyFromRecord(r);
                            copy.uid = r.uid;
                            target.add(copy);
                        }
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Searches from the end, so the highest-indexed record whose uid equals d0 is returned;
     * applyPending uses it to resolve a parent from number 9.
     */
    public Order findByDouble(double d0) {
        OrderList table = mainList;
        Order mal;
        if (table != null) {
            for (int j = table.size() - 1; j >= 0; --j) {
                Order r = (Order)table.getAt(j);
                if (d0 == r.uid) {
                    mal = r;
                    return mal;
                }
            }
        }
        mal = null;
        return mal;
    }

    /**
     * Same search as findByDouble, with an exact long uid.
     */
    public Order findById(long uid) {
        Order found = null;
        if (mainList != null) {
            for (int j = mainList.size() - 1; j >= 0; --j) {
                Order r = (Order)mainList.getAt(j);
                if (uid == r.uid) {
                    found = r;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Updates the row with the same uid, number 3 and text 4, or else runs the calculator on order
     * and appends order itself; returns the row it updated, or order. A null text 4 skips the
     * search, so the order is appended.
     */
    public Order upsertOrder(ObjectArrayList rows, Order order, int width) {
        if (order != null) {
            int idx = (int)order.getNumberOrZero(3);
            String name = order.getText(4);
            if (name != null) {
                for (int k = rows.size() - 1; k >= 0; k--) {
                    Order row = (Order)rows.get(k);
                    if (row == null || order.uid != row.uid || idx != row.getNumberOrZero(3)
                        || !name.equals(row.getText(4))) {
                        continue;
                    }
                    for (int i = 0; i < width; i++) {
                        // Numbers 11 and 20 are overwritten only when the incoming value is
                        // nonzero, so a 0 keeps the row's value; text is always copied.
                        if (i != 11 && i != 20
                            || order.getNumberOrZero(i) != 0) {
                            row.setNumber(i, order.getValue(i));
                        }
                        row.setSegment(i, order.getText(i));
                    }
                    return row;
                }
            }
            lock.update(this, order);
            rows.add(order);
        }
        return order;
    }

    /**
     * Callers here all pass overwrite false, which always adds a new linked copy. With overwrite
     * true, a row with the same number 3 and text 4, uid not compared, gets the numbers and fixed
     * extra columns and is returned without anything added; with no such row, order itself is
     * appended. Number 5 is copied only when aliasColumn is set.
     */
    public Order copyOrder(ObjectArrayList rows, Order order, int width,
                                   boolean aliasColumn, boolean overwrite) {
        Order row;
        if (order == null) {
            return null;
        }

        if (overwrite) {
            int idx = (int)order.getNumberOrZero(3);
            String name = order.getText(4);
            for (int i = rows.size() - 1; i >= 0; i--) {
                row = (Order)rows.get(i);
                if (row == null || idx != row.getNumberOrZero(3)
                    || !name.equals(row.getText(4))) {
                    continue;
                }
                for (int j = 0; j < width; j++) {
                    if (aliasColumn || j != 5) {
                        row.setNumber(j, order.getValue(j));
                    }
                }
                row.setNumber(37, order.getNumberOrZero(37));
                row.setNumber(38, order.getNumberOrZero(38));
                row.setNumber(39, order.getNumberOrZero(39));
                row.setNumber(64, order.getNumberOrZero(64));
                row.setNumber(65, order.getNumberOrZero(65));
                row.setNumber(66, order.getNumberOrZero(66));
                row.setNumber(68, order.getNumberOrZero(68));
                row.setNumber(69, order.getNumberOrZero(69));
                row.setNumber(43, order.getNumberOrZero(43));
                row.setSegment(2, order.getText(2));
                row.setNumber(2, order.getValue(2));

                // Runs after the column copies, so what it moves reflects the values just written.
                row.copyValue(3, 4);
                row.refA = order.refA;
                row.sibling = order.sibling;
                lock.update(this, order);
                return row;
            }
        }
        if (overwrite) {
            row = order;
        }
        else {
            row = new Order();
        }

        if (!overwrite) {
            for (int j = 0; j < width; j++) {
                row.setSegment(j, order.getText(j));
            }

            for (int j = 0; j < width; j++) {
                if (aliasColumn || j != 5) {
                    row.setNumber(j, order.getValue(j));
                }
            }

            row.copyValue(3, 4);
            // The copy keeps a link to its source order.
            row.link = order;

        }
        // Runs the calculator on the incoming order, not on the new row.
        lock.update(this, order);

        // The order's own column 3, also where column 5 was not copied.
        row.setNumber(3, order.getNumberOrZero(3));
        rows.add(row);
        return row;
    }

    /**
     * Returns null when the engine is missing, either argument is null or name equals def.
     */
    @Override
    public Object lookup(String name, String def) {
        Engine cache = Config.engine;
        if (cache != null && name != null && def != null && !def.equals(name)) {
            ObjectHashMap byDefault = (ObjectHashMap)nameCache.get(def);
            if (byDefault == null) {
                ObjectHashMap created = new ObjectHashMap();
                nameCache.put(def, created);
                byDefault = (ObjectHashMap)nameCache.get(def);
            }
            // Builds def + keySeparator + name once per pair and reuses the cached string
            // afterwards.
            String scoped = (String)byDefault.get(name);
            if (scoped == null) {
                scoped = def + keySeparator + name;
                byDefault.put(name, scoped);
            }
            GlyphRun item = cache.getItem(7, scoped);
            // an instrument without a price counts as missing
            if (item instanceof Instrument && ((Instrument)item).lastPrice() == 0) {
                item = null;
            }
            // Only the first miss for a scoped key sends a request; later misses, here or in any
            // other portfolio, find it in pendingKeys and return null without asking again.
            if (item == null && pendingKeys.get(scoped) == null) {
                pendingKeys.put(scoped, scoped);
                cache.requestChangesNow(7, scoped, Engine.CODE_SC);
                if (keys == null) {
                    keys = new ObjectArrayList();
                }
                keys.add(scoped);
            }
            if (item != null && item instanceof Instrument) {
                return (Instrument)item;
            }
        }
        return null;
    }

    /**
     * Codes outside the values array are ignored without error.
     */
    public void setValue(int code, double value) {
        if (values != null && code >= 0 && code < values.length) {
            values[code] = value;
        }
    }

    /**
     * Empties the tables under the lock and takes the next sequence number, then clears flags and
     * makes that number minValue, the floor recalc uses for its starting stamp.
     */
    @Override
    public void touch(long revision, boolean flush, int mode) {
        long next;
        synchronized (lock) {
            if (mainList != null) {
                mainList.reset();
            }
            if (sellOrders != null) {
                sellOrders.reset();
            }
            if (snapshot != null) {
                snapshot.records.clear();
            }
            next = ++Engine.nextSequence;
        }
        setAll(false);
        this.minValue = next;
    }

    /**
     * Keeps existing records with uid above 32, along with null entries, and replaces those with
     * uid 32 or below by the input records with uid 1 to 32. The input is read backwards and each
     * record inserted at the front, so input order is kept: uids [5, 40, 7] give [5, 7, kept...].
     */
    public void syncSet(ObjectArrayList records) {
        synchronized (lock) {
            OrderList target = sellOrders;
            if (target == null) {
                target = new OrderList(true, true, 1);
            }
            for (int k = target.size(); k-- > 0;) {
                GlyphRun leaf = (GlyphRun)target.records.get(k);
                if (leaf == null || leaf.uid > 32) {
                    continue;
                }
                target.records.removeAt(k);
            }
            for (int i = records.size(); i-- > 0;) {
                GlyphRun record = (GlyphRun)records.get(i);
                if (record == null || record.uid <= 0 || record.uid > 32) {
                    continue;
                }
                target.records.insert(0, record);
            }
            sellOrders = target;
        }
    }

    /**
     * Copies each record whose number 2 is exactly 1 into otherRecords, unless a record there
     * already has the same number 3 and text 4. Copies carry number 3 and texts 0 to 8, so a
     * second record with the same key in one pass is not copied twice.
     */
    void removeFilled(ObjectArrayList records, ObjectArrayList otherRecords) {
        if (records != null) {
            for (int i = records.size(); i-- > 0;) {
                Order order = (Order)records.get(i);
                if (1 == order.getInt(2)) {
                    int idx = (int)order.getNumberOrZero(3);
                    String name = order.getText(4);
                    boolean exists = false;
                    if (otherRecords != null && name != null) {
                        for (int k = otherRecords.size(); k-- > 0;) {
                            Order other = (Order)otherRecords.get(k);
                            if (other == null) {
                                continue;
                            }
                            if (idx == other.getNumberOrZero(3)
                                && name.equals(other.getText(4))) {
                                exists = true;
                                break;
                            }
                        }
                    }
                    if (!exists) {
                        copyOrder(otherRecords, order, 9, false, false);
                    }
                }
            }
        }
    }

    /**
     * The first pass, from the end, cancels a record's number 38 when some otherRecords entry
     * points to it through number 9 with a higher uid. It then applies every record whose value
     * ended at 0, including records with 38 already 0, with 0.0 as the bound.
     */
    public void settle(ObjectArrayList records, ObjectArrayList otherRecords, double maxRecordId) {
        if (records != null) {
            double value;
            int otherCount;
            double other;
            Order record1;
            double displayN1 = 0.0;
            int total = records.size();
            for (int i = total - 1; i >= 0; --i) {
                Order record = (Order)records.get(i);

                value = record.getNumberOrZero(38);

                // Records with 38 at or below 0, or no otherRecords, skip the search; a negative
                // 38 is then applied only in the second pass.
                otherCount = otherRecords != null && value > 0 ? otherRecords.size() : 0;
                other = record.uid;
                for (int j = 0; j < otherCount; ++j) {
                    record1 = (Order)otherRecords.get(j);
                    if (other == record1.getNumberOrZero(9)
                        && value < record1.uid) {
                        value = 0;
                        break;
                    }
                }
                // value is a local copy: zeroing it here does not write number 38, and the second
                // pass reads the stored column again.
                if (value == 0) {
                    lock.computeAlt(this, record, otherRecords, values);
                    lock.apply(this, record, records, i, 0.0);
                    if (record.getNumberOrZero(13) > 0) {
                        displayN1 = 1;
                    }
                }
            }
            // The second pass, from the start, only looks at later records of the same list. A
            // later record pointing to this one through number 9 cancels it when its uid exceeds
            // this record's number 39 or its own 38 exceeds this one's. Records with 38 at 0 are
            // applied in both passes.
            for (int i = 0; i < total; ++i) {
                Order record = (Order)records.get(i);
                if (record.uid == 13502365L || record.uid == 13502368L || record.uid == 13502370L || record.uid == 13502392L) {
                    record.uid += 0L;
                }
                value = record.getNumberOrZero(38);

                if (value != 0) {
                    other = record.getNumberOrZero(39);
                    for (int j = i + 1; j < total; ++j) {
                        record1 = (Order)records.get(j);
                        if (record.uid == record1.getNumberOrZero(9)
                            && (other < record1.uid ||
                                value < record1.getNumberOrZero(38))) {
                            value = 0;
                            break;
                        }
                    }
                }
                if (value == 0) {
                    lock.apply(this, record, records, i, maxRecordId);
                    if (record.getNumberOrZero(13) > 0) {
                        displayN1 = 1;
                    }
                }
            }
            // attachOrders runs only when some applied record had a positive number 13, and then
            // only for records whose number 16 is 10.
            if (displayN1 != 0) {
                for (int i = 0; i < total; ++i) {
                    Order record = (Order)records.get(i);
                    if (record != null && record.getNumberOrZero(16) == 10) {
                        lock.attachOrders(record, records, i);
                    }
                }
            }
        }
    }

    /**
     * Adds number 28 of every matching open, non-roll record with the same number 3 and text 4.
     * Quantities on the record's own side go to number 16, from 0, and those on the other side go
     * to number 42, starting from the record's own number 9.
     */
    void accumulateTotals(ObjectArrayList records, Order record) {
        double total1 = 0.0, total2 = record.getNumberOrZero(9);
        boolean firstIsBuy = (1 == record.getInt(2));
        int idNumber = (int)record.getNumberOrZero(3);
        String nameNumber = record.getText(4);
        if (records != null && nameNumber != null) {
            Order refRecord;
            for (int i = records.size(); i-- > 0;) {
                refRecord = (Order)records.get(i);
                int status = refRecord.getInt(2);
                int code = refRecord.getInt(24);
                if (code == 82 || code == 114
                    || (status & 3) == 0
                    || idNumber != refRecord.getNumberOrZero(3)
                    || !nameNumber.equals(refRecord.getText(4))) {
                    continue;
                }
                double quantity = refRecord.getNumberOrZero(28);
                if (quantity <= 0) {
                    continue;
                }
                // Only status exactly 1 counts as buy, so 2 and 3 are both the other side.
                // Example: a buy record with number 9 of 2 and matches buy 5, sell 3 and buy 1
                // gets 16 = 6 and 42 = 5.
                boolean isBuy = (status == 1);
                if (isBuy == firstIsBuy) {
                    total1 += quantity;
                }
                else {
                    total2 += quantity;
                }
            }
        }
        record.setNumber(42, total2);
        record.setNumber(16, total1);
    }

    void applyPending(ObjectArrayList records, Order order, boolean countAll) {
        if (records == null || order == null) {
            return;
        }
        if (countAll) {
            // The parent is resolved from number 9 once and cached on the order; a parent with
            // number 62 of 1 or number 16 of 10 blocks the order.
            if (order.parent3 == null) {
                order.parent3 = findByDouble(order.getNumberOrZero(9));
            }
            if (order.parent3 != null && (order.parent3.getNumberOrZero(62) == 1
                                          || order.parent3.getNumberOrZero(16) == 10)) {
                return;
            }
        }
        double quantity = order.getNumberOrZero(5);
        int acct = (int)order.getNumberOrZero(3);
        String name = order.getText(4);
        if (name != null) {
            // Any record with the same number 3 and text 4 blocks the copy; a number 5 of 0 or
            // less skips the search, and a null text 4 allows the copy without one.
            for (int k = records.size() - 1; quantity > 0 && k >= 0; k--) {
                Order match = (Order)records.get(k);
                if (match != null && acct == match.getNumberOrZero(3)
                    && name.equals(match.getText(4))) {
                    quantity = 0;
                    break;
                }
            }
        }
        // The added copy has numbers 5 and 7 zeroed, keeping the key while carrying no amount.
        if (quantity > 0 && (order.getInt(2) & 3) != 0) {
            Order note = copyOrder(records, order, 9, true, false);
            note.setNumber(5, 0);
            note.setNumber(7, 0);
            lock.update(this, note);
        }
    }

    public void setContext(Config context) {
        this.context = context;
    }

    /**
     * Merges only the source records whose text 0 equals this portfolio's name, main table first,
     * then the sell table. A target table is created only when a match exists; name must not be
     * null.
     */
    public void mergeFrom(Portfolio source) {
        if (source != null) {
            synchronized (lock) {
                for (int pass = 0; pass < 2; pass++) {
                    OrderList from;
                    if (pass == 0) {
                        from = source.mainList;
                    }
                    else {
                        from = source.sellOrders;
                    }

                    if (from != null) {
                        OrderList into;
                        if (pass == 0) {
                            into = mainList;
                        }
                        else {
                            into = sellOrders;
                        }
                        boolean added = false;

                        for (int e = from.size() - 1; e >= 0; e--) {
                            Order rec = (Order)from.records.get(e);
                            if (rec != null && name.equals(rec.getText(0))) {
                                if (into == null) {
                                    into = new OrderList(true, true, 1);
                                }

                                if (!added) {
                                    // added turns true once any matching record is missing from
                                    // the target. The target then takes over the source table's
                                    // stamp through mergeMinimum.
                                    added = -1 == into.indexOfId(rec.uid);
                                }

                                // Passes the source's record objects themselves to addRecord.
                                into.addRecord(rec, true);
                            }
                        }

                        if (into != null) {
                            if (pass == 0) {
                                mainList = into;
                            }
                            else {
                                sellOrders = into;
                            }
                            if (added) {
                                into.mergeMinimum(from);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes this portfolio's two tables mirror the source's, copying records in place, appending
     * or truncating, then appends records for the position. The uids of appended records continue
     * above the highest source uid re.
     */
    void applyPosition(Portfolio source, Order position) {
        synchronized (lock) {
            double re = 0;
            double parentId = 0;
            double price = position.getNumberOrZero(6);

            // A position without a price in number 6 takes the sibling's current price through
            // valueAt code 3.
            if (price == 0) {
                price = valueAt(position, 3);
            }

            for (int i = 0; i < 2; i++) {
                OrderList mls;
                OrderList mlsj;
                mls = (i == 0 ? mainList : sellOrders);
                mlsj = (i == 0 ? source.mainList : source.sellOrders);
                Order rn = null;
                if (mls == null) {
                    mls = new OrderList(true, true, 1);
                }
                int e = (mlsj == null ? 0 : mlsj.size());
                int j = mls.size();
                if (e > 0) {
                    // Runs to the larger of the two sizes: in-place copy where both have a record,
                    // append a copy where only the source has one, and truncate where only this
                    // table has one.
                    for (int k = 0; k < e || k < j; k++) {
                        if (k >= e) {
                            // drop records beyond the source's size, reusing the first one
                            rn = (Order)mls.getRecordAt(k);
                            // The record at k is kept as the one reused for the position, and
                            // everything from k on is removed from the table.
                            mls.getRecord(rn);
                            while (j > k) {
                                mls.records.removeAt(k);
                                j--;
                            }
                        }
                        else if (k >= j) {
                            Order rec = (Order)mlsj.getRecordAt(k);
                            Order copy = new Order();
                            copy.copyFromRecord(rec);
                            // The uid comes from number 1; adding 0.1 before truncating keeps a
                            // value stored as, say, 41.9999 from becoming 41.
                            copy.uid = (long)(copy.getNumberOrZero(1) + 0.1);
                            mls.addRecord(copy, false);
                            re = Math.max(re, rec.uid);
                        }
                        else {
                            Order rec = (Order)mlsj.getRecordAt(k);
                            Order existing = (Order)mls.getRecordAt(k);
                            existing.copyFromRecord(rec);
                            existing.uid = (long)(existing.getNumberOrZero(1) + 0.1);
                            re = Math.max(re, rec.uid);
                        }
                    }
                }
                else {
                    // With an empty source, the last existing record is kept for reuse and the
                    // table is emptied.
                    if (j > 0) rn = (Order)mls.getRecordAt(j - 1);
                    else rn = null;
                    mls.reset();
                }
                if (rn == null) rn = new Order();
                rn.copyFromRecord(position);
                String s2 = position.getText(23);
                if (i == 0) {
                    // parentId is taken from the main pass and becomes number 9 of the sell
                    // records, unless the position has its own positive number 9.
                    parentId = 1.0 + re;
                    rn.uid = (long)(0.01 + parentId);
                    rn.setNumber(5, position.getNumberOrZero(28));
                    rn.setNumber(7, position.getNumberOrZero(28) * price);
                    rn.setNumber(38, 0);

                    rn.setSegment(2, s2);
                    rn.setNumber(2, (double)typeToFlags(s2));
                    rn.setSegment(17, "what_if");

                    // Replaces the uid set just above with the one from number 1, as in the
                    // copies.
                    rn.uid = (long)(rn.getNumberOrZero(1) + 0.1);
                    mls.addRecord(rn, false);
                    mainList = mls;
                }
                else {
                    sellOrders = mls;

                    rn.uid = (long)(2.01 + re);
                    rn.setNumber(9, parentId);
                    rn.setNumber(5, position.getNumberOrZero(28));
                    rn.setNumber(7, position.getNumberOrZero(28) * price);
                    // For "C" or "D" an extra record, flagged 16 or 32, is copied before number 9
                    // may be overwritten from the position, so it keeps parentId.
                    if ("C".equals(s2) || "D".equals(s2)) {
                        Order rn2 = new Order();
                        rn2.copyFromRecord(rn);

                        rn.uid = (long)(1.01 + re);
                        rn2.setSegment(2, s2);
                        rn2.setNumber(2, (double)("D".equals(s2) ? 32 : 16));
                        rn2.uid = (long)(rn2.getNumberOrZero(1) + 0.1);
                        mls.addRecord(rn2, false);
                    }

                    if (position.getNumberOrZero(9) > 0) {
                        rn.setNumber(9, position.getNumberOrZero(9));
                    }

                    // With "D" the main sell record is relabelled "R" with flags 48, matching
                    // typeToFlags for R, while the extra record keeps "D".
                    if ("D".equals(s2)) {
                        rn.setSegment(2, "R");
                        rn.setNumber(2, 48.0);
                    }
                    rn.uid = (long)(rn.getNumberOrZero(1) + 0.1);
                    mls.addRecord(rn, false);
                    lastMaxTime = -1;
                }
            }
        }
        // Forces the next recalc to rebuild, since any non-negative stamp exceeds -1.
        lastMaxTime = -1;
    }

    /**
     * Keeps fields[0] equal to the name before the base class handles it.
     */
    @Override
    public boolean setName(int index, String def) {
        fields[0] = def;
        return super.setName(index, def);
    }

    /**
     * Checks the pairs in the order ('p','a'), ('p','n'), ('p','m') and uses the first handler
     * that is set and whose pair containsPair finds in a; otherwise the base filter runs.
     */
    @Override
    public char[] filter(char[] a, int p, int q, Engine f, long revision, int i, int limit) {
        return priceHandler != null && containsPair(a, 'p', 'a', -1) ? priceHandler.filter(a, p, q, f, revision, i, limit)
            : netHandler != null && containsPair(a, 'p', 'n', -1) ? netHandler
            .filter(a, p, q, f, revision, i, limit)
            : mdHandler != null && containsPair(a, 'p', 'm', -1) ? mdHandler.filter(a, p, q, f, revision, i, limit) :
            super.filter(a, p, q, f, revision, i, limit);
    }

    /**
     * Like upsertOrder, but it also needs text 2 to search and overwrites every column without the
     * 11 and 20 exceptions.
     */
    public Order upsertExisting(ObjectArrayList rows, Order order, int width) {
        if (order != null) {
            int idx = (int)order.getNumberOrZero(3);
            String name = order.getText(4);
            if (order.getText(2) != null && name != null) {
                for (int k = rows.size() - 1; k >= 0; k--) {
                    Order row = (Order)rows.get(k);
                    if (row == null || order.uid != row.uid || idx != row.getNumberOrZero(3)
                        || !name.equals(row.getText(4))) {
                        continue;
                    }
                    for (int i = 0; i < width; i++) {
                        row.setNumber(i, order.getValue(i));
                        row.setSegment(i, order.getText(i));
                    }
                    return row;
                }
            }
            lock.update(this, order);
            rows.add(order);
        }
        return order;
    }

    /**
     * Same instrument choice as valueAt, except that 27 and 28 fall to sibling here; the text part
     * is code-19, so code 24 reads part 5 of refB.
     */
    @Override
    public String formatValue(Order rec, int code) {
        Instrument inz = (Instrument)(code == 33 ? rec.refE
                                      : code == 34 ? rec.refF
                                      : code == 26 ? rec.refC
                                      : code == 25 ? rec.refD
                                      : code == 24 ? rec.refB : rec.sibling);
        return inz != null ? inz.getPart(code - 19) : null;
    }

    /**
     * Copies identity only; values and fields are copied separately by valueOf.
     */
    void copyStateTo(Portfolio target) {
        target.name = target.fields[0] = name;

        target.parent = parent;
        target.setContext(context);
    }

    /**
     * Starts from the larger of minValue and lastMaxTime, lets the tables raise it, and rebuilds
     * only on fullBuild or when it grew. Active portfolios settle their tables in place and
     * return; inactive ones rebuild snapshot from pendingOrders and the tables, then collect range
     * values.
     */
    public void recalc(boolean fullBuild) {
        long maxTime0 = Math.max(minValue, lastMaxTime);
        if (baseRate != null) {
            maxTime0 = baseRate.clampMinimum(maxTime0);
        }

        long recentUpdate = 0;
        if (isActive()) {
            if (snapshot == null) {
                snapshot = new OrderList(true);
            }
            recentUpdate = Config.currentTime();
            if (firstUpdate == 0) {
                firstUpdate = recentUpdate;
            }
            // skip rebuilding very large portfolios while updates arrive faster than the throttle
            if (throttleMs > 0 && mainList != null && mainList.size() > 9000
                && Math.abs(recentUpdate - firstUpdate) > throttleMs * 6
                && Math.abs(recentUpdate - lastUpdate) < throttleMs) {
                if (lastUpdate > recentUpdate) {
                    lastUpdate = recentUpdate;
                }
                return;
            }
            lastUpdate = recentUpdate;
        }

        // applyAll on each table may raise the starting stamp; the result decides whether a build
        // is needed.
        if (mainList != null) {
            maxTime0 = mainList.applyAll(maxTime0);
        }
        if (sellOrders != null) {
            maxTime0 = sellOrders.applyAll(maxTime0);
        }
        boolean flag = false;
        if (fullBuild || maxTime0 > lastMaxTime) {
            synchronized (lock) {
                if (isActive()) {

                    if (mainList != null) {
                        double maxId = 0;
                        for (int i = 0; i < 2; i++) {
                            ObjectArrayList l = null;
                            if (i == 0) {
                                l = mainList.records;
                            }
                            else if (sellOrders != null) {
                                l = sellOrders.records;
                            }
                            if (l == null) {
                                continue;
                            }
                            for (int e = l.size(); e-- > 0;) {
                                Order record = (Order)l.get(e);
                                if (record == null || context == null) {
                                    continue;
                                }
                                // Every record is updated, but only while context is set.
                                lock.update(this, record);
                                if (i == 2) {
                                    maxId = Math.max(maxId, record.uid);
                                }
                            }
                        }
                        settle(mainList.records, sellOrders == null ? null : sellOrders.records, maxId);
                    }
                    lastMaxTime = maxTime0;
                    // Adapts the throttle to this build's duration with a floor of 300 ms: a build
                    // taking 450 ms gives 750. A throttle of 0 stays 0.
                    if (recentUpdate != 0 && throttleMs > 0) {
                        throttleMs = Math.max(300L, 300L + System.currentTimeMillis() - recentUpdate);
                    }
                    // Returns before the minimum and collectRange steps, so an active build never
                    // calls collectRange.
                    return;
                }
                workingList.records.clear();
                // With no pendingOrders the count is -1 and the loop does not run.
                int orderCount = (pendingOrders != null) ? pendingOrders.size() : -1;
                for (int i = 0; i < orderCount; i++) {
                    Order order = (Order)pendingOrders.getAt(i);
                    Order vn = copyOrder(workingList.records, order, 12, true, false);
                    // Number 13 is the signed amount, negative when number 2 is exactly 2, so a
                    // sell of 5 stores -5.
                    vn.setNumber(13, (2 == order.getInt(2) ? -1 : 1)
                                 * order.getNumberOrZero(5));
                    vn.setNumber(20, order.getNumberOrZero(6));
                    vn.setNumber(64, order.getNumberOrZero(64));
                    vn.setNumber(65, order.getNumberOrZero(65));
                    vn.setNumber(37, order.getNumberOrZero(37));
                    vn.setNumber(39, order.getNumberOrZero(39));
                    vn.setNumber(38, order.getNumberOrZero(38));
                    vn.setNumber(66, order.getNumberOrZero(66));
                    vn.setNumber(68, order.getNumberOrZero(68));
                    vn.setNumber(69, order.getNumberOrZero(69));
                    vn.setNumber(43, order.getNumberOrZero(43));
                    lock.update(this, vn);
                    // Rescales number 11 into number 12. With number 11 = 100, a refE price of
                    // 1.25 and factor 1, number 52 at 1 gives 1.25 and 125.0; otherwise 1/1.25 =
                    // 0.8 gives 80.0. A base of 1 or 0 leaves number 12 as copied, and a missing
                    // price counts as 1.
                    double s1 = order.getNumberOrZero(11);
                    if (s1 != 0 && lock.isReady()) {
                        double s2 = valueAt(order, 33);
                        if (s2 == 0) s2 = 1;
                        double base;
                        if (order.getValue(52) == 1.0D) base = s2 / order.getFactor(51);
                        else base = 1.0D / (s2 * order.getFactor(51));
                        if (base != 1.0D && base != 0) {
                            vn.setNumber(12, Math.round(base * s1 * 10000)
                                         / (double)10000);
                        }
                    }
                }

                double maxTime = 0;
                if (sellOrders != null) {
                    for (int i = sellOrders.size(); i-- > 0;) {
                        Order sell = (Order)sellOrders.getAt(i);

                        if (sell == null) {
                            continue;
                        }

                        lock.update(this, sell);

                        // Only open sell records with an amount and no number 16 add placeholders,
                        // and they go through the parent checks.
                        if ((sell.getInt(2) & 3) != 0 && sell.getNumberOrZero(5) > 0
                            && sell.getNumberOrZero(16) == 0) {
                            applyPending(workingList.records, sell, true);
                        }
                        // The highest sell uid becomes the bound passed to settle below.
                        maxTime = Math.max(sell.uid, maxTime);
                    }
                }

                if (mainList != null) {
                    for (int i = mainList.size(); i-- > 0;) {
                        Order rec = (Order)mainList.getAt(i);
                        if (rec == null) {
                            continue;
                        }
                        lock.update(this, rec);

                        if ((rec.getInt(2) & 3) != 0) {
                            applyPending(workingList.records,
                                         (Order)mainList.getAt(i), false);
                        }
                    }
                }
                // Settling runs before removeFilled so the copies it adds reflect the applied
                // records.
                if (mainList != null) {
                    settle(mainList.records, sellOrders == null ? null : sellOrders.records, maxTime);
                    removeFilled(mainList.records, workingList.records);
                }
                if (sellOrders != null) {
                    for (int i = workingList.size(); i-- > 0;) {
                        lock.compute(this, (Order)workingList.getAt(i), sellOrders.records, values);
                    }
                }
                // Totals come last, after compute, so they read the placeholders and copies added
                // above.
                for (int i = workingList.size(); i-- > 0;) {
                    accumulateTotals(mainList == null ? null : mainList.records,
                                     (Order)workingList.getAt(i));
                }
                lastMaxTime = maxTime0;
                workingList.setSegment(lastMaxTime);
                workingList.indexAll();
                workingList.reindexAll();
                // workingList becomes the snapshot after stamping and indexing.
                snapshot = workingList;
                flag = true;
            }
        }

        // The build minimum starts from the snapshot and is clamped through every item found for
        // the requested keys.
        long minimum = OrderList.applyListMinimum(snapshot, maxTime0);

        if (keys != null) {
            for (int e = keys.size(); e-- > 0;) {
                GlyphRun item = Config.engine.getItem(7, (String)keys.get(e));
                if (item != null) {
                    minimum = item.clampMinimum(minimum);
                }
            }
        }
        // Collects range values when this call rebuilt or when the minimum moved past the last
        // collected one.
        if (flag || minimum > lastBuild) {
            lastBuild = minimum;
            lock.collectRange(this, snapshot == null ? null : snapshot.records,
                                 mainList == null ? null : mainList.records,
                                 sellOrders == null ? null : sellOrders.records, values, 0, false);
        }

        // Keeps lastMaxTime non-negative once a call reaches this point, whether or not a build
        // happened.
        if (0L > lastMaxTime) {
            lastMaxTime = 0L;
        }
    }

    /**
     * k 20 with info set reads info.fields[15]; 15 to 23 read extraFields when present; 0 to 14
     * read info, where 0 is its key; anything else gives null.
     */
    @Override
    public String getText(int k) {
        String text;
        if (k == 20 && info != null) {
            text = info.fields[15];
        }
        else {
            if (k >= 0 && k < 24) {
                if (k >= 15) {
                    if (extraFields != null) {
                        return extraFields[k - 15];
                    }
                }
                else if (info != null) {
                    return k == 0 ? info.key : info.fields[k];
                }
            }
            text = null;
        }
        return text;
    }

    /**
     * Searches the snapshot from the end for number 3 and text 4; idx must be above 0, and a null
     * name or a missing snapshot gives null.
     */
    @Override
    public Order rowOf(int idx, String name) {
        Order row;
        if (name != null && idx > 0 && snapshot != null) {
            for (int i = snapshot.size() - 1; i >= 0; --i) {
                row = (Order)snapshot.getAt(i);
                if (idx == row.getValue(3)
                    && name.equals(row.getText(4))) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Number reads on the portfolio itself give 0 for every column.
     */
    @Override
    public double getNumberOrZero(int k) {
        return 0;
    }

    @Override
    public double getValue(int k) {
        return 0;
    }

    @Override
    public int getInt(int k) {
        return 0;
    }

    public Indicator2 getInfo() {
        return info;
    }

    public String getShortName() {
        return fields[1];
    }

    /**
     * Like touch, but it also empties pendingOrders, leaves the flags untouched and assigns
     * minValue inside the lock.
     */
    public void flush() {
        synchronized (lock) {
            if (mainList != null) {
                mainList.reset();
            }
            if (sellOrders != null) {
                sellOrders.reset();
            }
            if (snapshot != null) {
                snapshot.records.clear();
            }
            if (pendingOrders != null) {
                pendingOrders.reset();
            }
            minValue = ++Engine.nextSequence;
        }
    }

    /**
     * The name must not be null; since "userh_" starts with "user", such portfolios are also
     * active.
     */
    public boolean isUserHistory() {
        return name.startsWith("userh_");
    }

    /**
     * Returns the shared static array itself, so a change to it changes the mask of every
     * portfolio.
     */
    @Override
    public char[] getMask() {
        return codeChars;

    }

    public String getSymbol() {
        // text after the first space of the description
        if (fields[7] == null && fields[2] != null) {
            // Computed once and cached in fields[7]: "ABC XYZ" gives "XYZ", and a description
            // without a space is used whole.
            fields[7] =
                fields[2].indexOf(' ') >= 0 ? fields[2].substring
                (fields[2].indexOf(' ') + 1)
                : fields[2];
        }
        return fields[7];
    }

    public boolean checkValues() {
        return lock.isValid(values);
    }

    /**
     * Resolves the rate only for a currency other than the default, looking up fields[4] under
     * TradePricer.currency. Gives 1 when it is the same currency or nothing was found, and retries
     * the lookup on each call until an instrument is found.
     */
    public double getBaseRate() {
        if (baseRate == null && fields[4] != null && !TradePricer.currency.equals(fields[4])) {
            baseRate = (Instrument)lookup(fields[4], TradePricer.currency);
        }
        return baseRate == null ? 1 : baseRate.lastPrice();
    }

    /**
     * Falls back to the default currency when fields[4] is unset.
     */
    @Override
    public String symbol() {
        return fields[4] == null ? TradePricer.currency : fields[4];
    }

    public boolean isKindZero() {
        return values[0] == 0;
    }

    public boolean isKindOne() {
        return values[0] == 1;
    }

    public boolean isKindTwo() {
        return values[0] == 2;
    }

    /**
     * Kind 2 always uses row 0; otherwise values[4] is truncated, the same choice valueAt makes
     * for codes 6 to 9.
     */
    public int getKindIndex() {
        return (int)(values[0] == 2 ? 0 : values[4]);
    }

    /**
     * The name prefix decides which path recalc takes.
     */
    @Override
    public boolean isActive() {
        return name != null && name.startsWith("user");
    }

    @Override
    public boolean isReady() {
        return live;
    }
}
