/*
 * Copies, for each column, either a text or a number from a Quotable node into the series through
 * storeValueAt.
 */
package com.quarania.and;

public class ValueFiller extends IndicatorSeries {

    public ValueFiller(TextModel cm) {
        super(cm, false, false);
    }

    @Override
    public void onKeyDown(Event evt) {
    }

    /**
     * Columns whose flags are 0 or carry 0x1000000 take text, with the node's name standing in for
     * null text at index 0. All other columns take getValue, which may be NaN. Negative ids are
     * skipped, and a node that is not Quotable gives null.
     */
    @Override
    public GlyphRun selectNode(OrderList list, GlyphRun node, int depth, int rowIndex, long timestamp, boolean isSelected) {
        if (node == null || !(node instanceof Quotable)) return null;
        Quotable q = (Quotable) node;
        for (int i = 0; i < count; i++) {
            String strVal = null;
            int srcIdx = idOf(i);
            if (srcIdx < 0) continue;
            double numVal = Double.NaN;
            int colFlags = getFlags(i);
            if (colFlags == 0 || (colFlags & 0x1000000) != 0) {
                strVal = q.getText(srcIdx);
                if (strVal == null && srcIdx == 0) {
                    strVal = node.name;
                }
            } else {
                numVal = q.getValue(srcIdx);
            }
            storeValueAt(strVal, numVal, depth, i, timestamp, false);
        }
        return node;
    }
    
}
