/*
 * Fills the columns of an IndicatorSeries from one Order row. Each column's id picks its value:
 * the instrument name, the absolute field 2, field 3, or field 2 times field 3. In embedded mode
 * it uses accumulateRecord instead, which maps ids onto fields 6 to 13.
 */
package com.quarania.and;

public class Summarizer extends IndicatorSeries {
    public Summarizer(TextModel columnLookup, boolean forceText) {
        super(columnLookup, forceText, false);
    }

    @Override
    public GlyphRun selectNode(OrderList nodes, GlyphRun root, int side, int fillValue, long version, boolean liveSelection) {
        Order row;
        if (root == null || !(root instanceof Order)) {
            return null;
        }
        row = (Order)root;
        // A numeric id in field 17 that is not positive is interned from the field's text and
        // written back, so later calls skip the intern step.
        int nodeId = (int)row.getNumberOrZero(17);
        if (nodeId <= 0) {
            nodeId = Engine.internName(row.getText(17));
            row.setNumber(17, (double)nodeId);
        }
        Instrument quote = (Instrument)Config.engine.getItem(nodeId, row.getText(1));
        if (this.embedded) {
            return this.accumulateRecord(row, side, version);
        }
        for (int i = 0; i < this.count; ++i) {
            double value;
            String text;
            int id = this.idOf(i);
            // Columns with a negative id are left unfilled.
            if (id < 0) continue;
            text = null;
            value = Double.NaN;
            switch (id) {
                case 0: {
                    if (quote != null) {
                        text = quote.displayName();
                    }
                    if (text == null) {
                        text = row.getText(1);
                    }
                    break;
                }
                case 1: {
                    value = Math.abs(row.getNumberOrZero(2));
                    break;
                }
                case 2: {
                    value = row.getNumberOrZero(3);
                    break;
                }
                case 3: {
                    // The sign is kept here, unlike case 1: field 2 of -5 and field 3 of 10 give
                    // -50, where case 1 would give 5.
                    value = row.getNumberOrZero(2) * row.getNumberOrZero(3);
                }
            }
            this.storeValueAt(text, value, side, i, version, false);
        }
        return row;
    }

    public GlyphRun accumulateRecord(Order row, int fillValue, long version) {
        int id;
        if (row == null) {
            return null;
        }
        for (int i = 0; i < this.count; ++i) {
            id = this.idOf(i);
            if (id < 0) continue;
            double value = Double.NaN;
            switch (id) {
                case 0: {
                    value = row.getNumberOrZero(8);
                    break;
                }
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 5: {
                    // Ids 1 to 5 read fields 9 to 13, and any unlisted id stores NaN.
                    value = row.getNumberOrZero(id + 8);
                    break;
                }
                case 6: {
                    value = row.getNumberOrZero(6) + row.getNumberOrZero(7);
                }
            }
            this.storeValueAt(null, value, fillValue, i, version, false);
        }
        return row;
    }
}
