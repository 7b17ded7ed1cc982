/*
 * A panel with a top row holding a title and a close control, a list in the middle and a checkable
 * row at the bottom, which routes touches from those children to itself in onTouch. The bottom row
 * mirrors Config.options[13]: the constructor reads that slot into the checked state, and onTouch
 * writes it back. onDataAt refreshes the list model only when Engine.currentSequence() has moved.
 * parseUrl sets the title and then runs that refresh check. Key events are consumed without being
 * acted on.
 */
package com.quarania.and;

public class ButtonBarPanel extends BasePanel implements ResultCallback {
    int currentId;
    ChartRow leftButton;
    ChartRow rightButton;
    ChartRow closeButton;

    public ButtonBarPanel(Config state) {
        tier = 6;
        widgetState = 40;
        owner = state;
        detailPanel = new ListPainterBase();
        detailPanel.setListener(this);
        detailPanel.showIcons = true;
        detailPanel.highlightFirst = true;
        detailPanel.useAltPalette = true;
        detailPanel.setStyle(7, Skin.active);
        tableView = new Dropdown(this);
        index = 64;
        addChild(detailPanel);
        leftButton = new ChartRow(0, ListTables.errorTexts[4][2], null);
        addChild(leftButton);
        leftButton.zOrder = 2;
        leftButton.scrollOffset = 3;
        rightButton = new ChartRow(7, ListTables.errorTexts[4][3], this);
        // The checked state starts from the same option slot that onTouch writes when this row is
        // toggled.
        rightButton.setChecked(Config.options[13] != 0);
        addChild(rightButton);
        rightButton.zOrder = 2;
        rightButton.scrollOffset = 3;
        closeButton = ChartRow.createCloseButton(this, null);
        closeButton.zOrder = 2;
        closeButton.scrollOffset = 3;
        addChild(closeButton);
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        int btnH = Font.underlineY;
        // With btnH = Font.underlineY, w = 200, h = 300 and btnH = 20, the title row is 180 wide
        // at the top, the close control is a 20 by 20 square at x = 180, the list runs from y = 20
        // with height 260, and the bottom row sits at y = 280.
        leftButton.setBounds(0, 0, w - btnH, btnH);
        closeButton.setBounds(w - btnH, 0, btnH, btnH);
        detailPanel.setBounds(0, btnH, w, h - btnH - btnH);
        rightButton.setBounds(0, h - btnH, w, btnH);
    }

    @Override
    public void paint(Graphics g, int clipX, int[] clip, int clipW, FigurePainter panel) {
        int w = bounds[2], h = bounds[3];
        int radius = Font.glyphHeight;
        int[] colors = g.stroke.tiles;
        // The background is drawn before super.paint so the children paint over it; the separator
        // lines are drawn after so they stay on top.
        g.drawArc(colors[0], 0, 0, w, h, radius);
        super.paint(g, clipX, clip, clipW, panel);
        int barH = Font.underlineY;
        radius = bounds[3] - barH;
        int border = Font.inset;
        // An inset above 1 is thinned by one pixel, so an inset of 3 gives 2-pixel separators.
        if (border > 1) border--;
        // The first line ends at the bottom of the top row and the second starts border pixels
        // below the top of the bottom row.
        g.drawArc(colors[2], 0, barH - border, w, border, 0);
        g.drawArc(colors[2], 0, radius + border, w, border, 0);
        Desktop.drawBorder(g, 8, w, h);
    }

    @Override
    public void onResult(ObjectHashMap fields, String message) {
        super.onResult(fields, message);
        // The list state is loaded under the key "i4" after the base result handling, and only
        // then are the host and model flags set.
        detailPanel.loadState(fields, "i4");
        detailPanel.host = this;
        MoveHistory series = detailPanel.model;
        series.setMode(true);
        series.active = true;
    }

    @Override
    public void onKeyDown(Event event) {
        event.consume();
        event.release();
    }

    @Override
    public void onTouch(ActionEvent event) {
        Object src = event.getSource();
        if (src == closeButton) {
            Desktop root = findRootHost();
            if (root != null) root.setFocus(this, true);
        } else if (src == rightButton) {
            // Stores 1 or 0 in the option slot the constructor reads, then repaints.
            Config.options[13] = rightButton.isChecked() ? 1 : 0;
            invalidate();
        } else if (src == detailPanel) {
            Object item = event.getPayload();
            if (item instanceof HitSpot) {
                HitSpot spot = (HitSpot) item;
                String label = spot.label;
                // A spot without a label opens its items through the root screen, passing
                // getStrings(spot, false), which returns null here. A labelled spot has its label
                // cleared before the action runs, so the next touch on that spot takes the
                // showItems branch.
                if (label == null) {
                    Config.rootScreen.showItems(spot, event.getClicks(),
                            this, getStrings(spot, false), true, false, 0, 4064);
                } else {
                    spot.label = null;
                    Config.runAction(this, label, spot.tag, null, spot, false, true, false);
                }
            }
        }
    }

    @Override
    public void onDataAt(Object payload, long time) {
        // Refreshes only when the engine's change sequence has moved since the last refresh.
        if (Engine.currentSequence() == currentId) return;
        // currentId keeps the last sequence seen, so repeated calls within one sequence do
        // nothing.
        currentId = (int) Engine.currentSequence();
        detailPanel.model.onDataAt(payload, time);
        invalidate();
    }

    @Override
    public void parseUrl(Object url, boolean autoLoad) {
        setText(ListTables.errorTexts[4][2]);
        // The refresh goes through onDataAt, so it only happens if the engine sequence has
        // changed.
        onDataAt(null, 0L);
    }

    @Override
    public String[] getStrings(HitSpot spot, boolean nav) { return null; }

    @Override
    public Component findChild(Component p) { return null; }
}
