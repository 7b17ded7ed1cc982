/*
 * Shows either a grid of page thumbnails or a settings list, and ensureCapacity switches between
 * them from the menu bar's type. In grid mode, paint lays the pages out in 3 or 4 columns, paints
 * each one scaled into its cell and registers a hit spot per cell. setTouchDown moves the touched
 * thumbnail by clamped drag offsets, and resetDrag, on release, either clears the page when it is
 * dropped over pageView or swaps it with the slot that the offset rounds to. In settings mode,
 * setBounds stacks the rows and a vertical drag scrolls them. dragDeltaX is the vertical offset in
 * both modes, and settings.settingValues holds option choices at indices 0–3 and toggle states
 * from index 4.
 */
package com.quarania.and;

import com.quarania.pub.VC;

/**
 * Menu screen: page thumbnails that can be dragged to reorder or drop on the remove icon,
 * and a settings list with dropdown options, an action button and toggles.
 */
public class MenuPanel extends FigurePainter {

    /**
     * Number of toggle rows; the toggles array is sized from it when the panel is built, plus one
     * extra slot for the version row.
     */
    public static int itemCount = 9;

    ChartRow exitButton;
    DropdownList menuBar;
    /**
     * currentPage is the slot being dragged or focused, taken from a hit spot id; helpCount counts
     * taps on toggles[1], and every third tap sets settings.flagExtra.
     */
    int currentPage, helpCount;
    /**
     * inCurrentRange is true while the dragged thumbnail overlaps pageView; navigating is set once
     * a tap switches slot and blocks further drags and taps until parseUrl clears it.
     */
    boolean inCurrentRange, navigating;
    public boolean settingsMode;
    Desktop controller;
    Config settings;

    int pageCount;
    ListMenu pageMenu, scrollPane;
    /**
     * Height left for the thumbnail grid above scrollPane; setBounds and paint both set it, and
     * the drag and drop math uses it as the grid's bottom edge.
     */
    int listHeight;
    ChartRow pageView, actionButton, extraButton;

    ChartRow[] optionButtons;
    ChartRow[] toggles; //the extra last entry shows the version line

    Component host;
    AxisScale pageMap;

    /**
     * Builds every row from ListTables.pricingTexts: row 0 labels the menu bar, row 1 names the
     * action button, row 2 gives option captions, row 3 gives the first toggle name, row 4+i holds
     * the choices for option i, and row 8 names toggles 2 and up.
     */
    public MenuPanel(Desktop controller, Config config, int pageCount ) {
        this.settings = config;
        this.controller = controller;
        this.repaintMode = 2;
        this.pageCount = pageCount;

        // Falls back to settingKeys[75] when jumpLabels is null or its row 8 has 14 or fewer
        // entries.
        exitButton = new ChartRow( 4, ListTables.jumpLabels!=null && ListTables.jumpLabels[8].length>14 ? ListTables.jumpLabels[8][14] : AppConstants.settingKeys[75], this, 0 );
        exitButton.iconIndex = Skin.active.tones[ 14 ].fillColor;
        exitButton.highlighted = true;

        String[][] texts = ListTables.pricingTexts;

        pageView = ChartRow.createIconItem( 5, 12, this, 14);
        pageView.setZOrder( 0 );
        addChild( pageView );

        listening = true;

        pageMenu = new ListMenu( this);

        actionButton = new ChartRow( 4, texts[1][0], this, 0 );
        if( config.extraEnabled ) {
            extraButton = new ChartRow( 4, RequestNames.spareSuffixes[43], this, 0 );
        }

        optionButtons = new ChartRow[ texts[2].length ];
        for( int i=0; i< optionButtons.length; i++ )
            optionButtons[i] = ChartRow.createTextItem( texts[2][i], 0, 0 );

        int v;
        String[] v2;
        // Stops when texts has no value row for an option; a stored index outside the row keeps
        // the caption from texts[2]. Example: settingValues[0]=1 with texts[4]={a,b,c} names
        // option 0 "b".
        for(int i=0; i+4<texts.length && i< optionButtons.length; i++ ) {
            v = config.settingValues[i];
            v2 = texts[i+4];
            if( v>=0 && v< v2.length ) {
                optionButtons[i].setName( v2[v] );
            }
        }

        toggles = new ChartRow[ itemCount+1 ];
        for( int i=0; i< itemCount; i++ ) {
            //setting names
            toggles[i] = new ChartRow( 7, i==0 ? texts[3][i] : (i==1 ? RequestNames.spareSuffixes[22] : texts[8][i-2]), this );
            // Toggle i reflects settingValues[i+4], so the nine toggles map to indices 4..12.
            toggles[i].setChecked( config.settingValues[ i+4 ]!= 0 );
        }
        //with version name
        toggles[itemCount] = new ChartRow( 0, null, this );
        showVersion(toggles[itemCount]);
        toggles[itemCount].setAlphaLevel(6);

        menuBar = new DropdownList( 0, 0, 0);
        menuBar.forceUpdate = true;
        menuBar.setLabels( texts[0], this );
        menuBar.setAlphaLevel(6);
        // Only while scrollPane's parent is this panel do setBounds and paint reserve up to a
        // third of the height for it.
        scrollPane = new ListMenu( this );
        scrollPane.compactLayout = true;
        addChild(scrollPane);
        pageMap = new AxisScale();
    }

    /**
     * Static so that onKeyDown can rename the row after a font change; invalidate makes the new
     * text repaint.
     */
    public static void showVersion(Component widget) {
        widget.setName("Version: " + LoginPanel.version + "  " + Font.maxWidth + " dpi " + AppConstants.copyrightText);
        widget.invalidate();
    }

    /**
     * Mode switch: type 1 is settings mode, and any other type shows the grid. Only type 0 resets
     * the vertical offset. scrollPane is always hidden here.
     */
    public void ensureCapacity(int newType ) {
        if( newType==0 )
            dragDeltaX = 0;
        settingsMode = newType==1;
        showChild(scrollPane, false);
        showChild(this.pageView, !settingsMode);
        showChild( actionButton, settingsMode && settings.isActionEnabled() );
        if( extraButton!=null )
            showChild( extraButton, settingsMode && settings.extraEnabled );
        for( int i=0; i<optionButtons.length; i++ )
            showChild( optionButtons[i], settingsMode );
        for( int i=0; i<itemCount+1; i++ )
            showChild( toggles[i], settingsMode );
        // Keeps the menu bar showing the same type that was applied.
        menuBar.setWidgetType( newType );
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        int h = Font.glyphHeight;
        // scrollPane is measured with its content, then capped at a third of the height. Example:
        // height 900 with a measured 400 gives f=300, leaving 600 for the list above it.
        if( scrollPane.parentWidget==this ) {
            scrollPane.setContent(ListTables.iconNames[12], null, bounds, h, false, 6, 0, null, false);
            scrollPane.measure((Graphics) null, bounds, 0);
            int f = MathUtil.min( height/3, scrollPane.savedBounds[3] );
            scrollPane.setBounds( 0, height-f, width, f);
            height -= f;
        }
        listHeight = height;
        int size = Font.bottomLine;
        // pageView is a square of Font.bottomLine, centred horizontally at the bottom of the list
        // area.
        pageView.setBounds((width-size)>>1, height-size, size, size);
        int w2,
            lineHeight = Font.descentLine + h,
            actionWidth, valWidth=Font.baseline, keyWidth=Font.baseline;

        // In settings mode dragDeltaX is the scroll offset (never above 0), so every row starts
        // that much higher; yOff begins one glyph height below it.
        int xOff = dragDeltaX, yOff = h + dragDeltaX,
            ascent = h+1,
            lead = ascent<<1;
        // keyWidth is the widest option caption plus lead, and valWidth is the widest choice
        // string plus baseline and ascentLimit; both start at Font.baseline.
        for( int i=0; i<optionButtons.length; i++ ){
            keyWidth = MathUtil.max( keyWidth, Font.stringWidthAt(4, 0,optionButtons[i].caption)+lead );
            for( int j=0; j<ListTables.pricingTexts[i+4].length; j++ ){
                valWidth = MathUtil.max( valWidth, Font.baseline+Font.ascentLimit+Font.stringWidthAt(4, 0,ListTables.pricingTexts[i+4][j]) );
            }
        }
        // Row width is key plus value width, at least the version text width, plus two leads;
        // toggles 1..8 may widen it, and it is capped at width minus lead.
        actionWidth = valWidth + keyWidth;
        w2 = Font.stringWidthAt(4, 0,toggles[itemCount].getName2 ());
        actionWidth =  lead+ lead+
                ( actionWidth<w2 ? w2 : actionWidth );
        for( int i=1; i<itemCount; i++ ) {
            actionWidth = MathUtil.max( actionWidth, Font.baseline+lead +Font.stringWidthAt(4, 0,toggles[i].getName2()) );
        }
        if( actionWidth>width- lead ) {
            actionWidth =  width - lead;
        }

        // border centres the rows and falls back to one glyph height when the rows fill the width.
        int border = Font.glyphHeight;
        if( width>actionWidth )
            border = (width-actionWidth)/2;

        // The version row is centred on its own text width rather than on the shared row width.
        toggles[itemCount].setBounds( width>w2 ? (width-w2)>>1 : 0, yOff,
                actionWidth, lineHeight - lead - lead
        );
        yOff += lineHeight - lead;
        for( int i=0; i<optionButtons.length; i++ ) {
            // A common left padding puts the chosen values of all option rows in one column.
            optionButtons[i].paddingLeft = keyWidth;
            optionButtons[i].setBounds( border, yOff, actionWidth, lineHeight - lead );
            yOff += lineHeight;
        }
        yOff += lead;
        actionButton.setBounds( border, yOff, actionWidth, lineHeight );
        yOff += lineHeight + lead;
        // Space for the extra button is added only when it exists and is enabled, so the toggles
        // sit directly below the action button otherwise.
        if( settings.extraEnabled && extraButton!=null ) {
            yOff += lead;
            extraButton.setBounds( border, yOff, actionWidth, lineHeight );
            yOff += lineHeight + lead;
        }
        for( int i=0; i< itemCount; i++ )
            toggles[i].setBounds( border, yOff+i*lineHeight, actionWidth, lineHeight - lead );
        // Here checked means settingValues[5] is 0, the same inversion that onTouch writes for
        // toggles[1].
        toggles[1].setChecked( settings.settingValues[5]==0 );

        // Content height with the scroll offset taken back out (-xOff), so it does not change
        // while scrolling; setTouchDown scrolls only when it exceeds bounds[3]. It is 0 in grid
        // mode.
        savedBounds[3] = settingsMode ?
            yOff-xOff+(itemCount)*lineHeight : 0;
    }

    @Override
    public void setTouchDown( int x, int y, int tapCount, int button, boolean mouseInput ){
        HitSpot hit = findTouchWidget( 0 );
        // dx and dy are the distance from the last recorded point; in grid mode, moves of one
        // glyph height or less are ignored so that a tap does not start a drag.
        int dx=(int)MathUtil.abs(lastX-x), dy=(int)MathUtil.abs(lastY-y);
        if( settingsMode )
        {
            if( savedBounds[3]>bounds[3] ) //content is taller than the panel, so it scrolls
            {
                // Scrolls at twice the finger delta, clamped to
                // [bounds[3]-savedBounds[3]-baseline, 0]. Example: panel 500, content 800,
                // baseline 10 gives [-310, 0]; a move of -20 from -300 yields -340, clamped to
                // -310.
                int offset = dragDeltaX + (y-lastY)*2;
                lastY = y;
                if( offset<bounds[3]-savedBounds[3]- Font.baseline )
                    offset = bounds[3]-savedBounds[3]-Font.baseline;
                if( offset>0 )
                    offset = 0;
                if( offset!=dragDeltaX ) {
                    dragDeltaX = offset;
                    // Layout is rerun so that every row picks up the new offset through setBounds.
                    relayoutBounds();
                    invalidate();
                }
            }
        }
        else if( !navigating && hit!=null ) //dragging a page thumbnail
        {
            // The hit id is the slot index that paint registered with addHit.
            currentPage = hit.id;
            int w = Font.glyphHeight;
            if( dx> w || dy> w ) {
                // The axes are swapped: dragDeltaX holds vertical movement and dragDeltaY
                // horizontal, and paint and resetDrag read them the same way.
                dragDeltaX += y-lastY;
                dragDeltaY += x-lastX;
                lastY = y;
                lastX = x;
                boolean range = inCurrentRange;
                // The same grid geometry as in paint: 3 columns when the panel is taller than
                // wide, otherwise 4, with rows from the label count.
                int cols = bounds[2]<bounds[3] ? 3 : 4,
                        rows = (AppConstants.indexLabels.length-1)/cols,
                        marginX=w, marginY=Font.doubleHeight,
                        extraX, extraY,
                        thumbW=bounds[2]/cols-marginX,
                        thumbH= (listHeight-marginX-Font.baseline)/rows-marginX;
                extraX= dragDeltaY;
                extraY= dragDeltaX;
                //keep the dragged thumbnail inside the panel
                x = marginX + currentPage % cols*(thumbW +marginX);
                y = marginY + (thumbH +marginX)*(currentPage/cols);
                if( x+extraX < 0 ) {
                    extraX = -x; dragDeltaY = extraX;
                }
                if( y+extraY < 0 ) {
                    extraY = -y; dragDeltaX = extraY;
                }
                if( y+extraY+thumbH>listHeight ) {
                    extraY = listHeight - thumbH - y +marginX; dragDeltaX = extraY;
                }
                if( x+extraX+thumbW > bounds[2] ) {
                    extraX = bounds[2] - thumbW - x +marginX; dragDeltaY = extraX;
                }
                //whether the thumbnail is over the page view icon
                inCurrentRange = x+ extraX +thumbW > pageView.bounds[0] +marginY && x+extraX < pageView.bounds[0]+pageView.bounds[2]
                    && y+extraY+ thumbH>pageView.bounds[1]+(pageView.bounds[3]>>2);
                // Only the thumbnail's new rectangle is repainted.
                clipAndRepaint( x + extraX, y + extraY, thumbW, thumbH );
                // The icon changes only when the over-pageView state flips: 58 while over it, 12
                // otherwise.
                if( inCurrentRange !=range )
                    pageView.setIndex( inCurrentRange ? 58 : 12 );
                // Settings are saved on every drag step that passes the threshold.
                settings.saveSettings();
            }
        }
    }

    @Override
    public void paint( Graphics g,int clipMode, int[] clip, int state, FigurePainter container) {
        int lnHeight = 0, w = Font.glyphHeight;
        // Repeats the scrollPane reservation from setBounds so that listHeight matches the current
        // bounds; otherwise the grid gets the full height.
        if( scrollPane.parentWidget== this ) {
            int y  = (bounds[3]), x = bounds[2] ;
            lnHeight = MathUtil.min( y/3, scrollPane.savedBounds[3] );
            scrollPane.setBounds( 0, y-lnHeight, x, lnHeight);
            scrollPane.setVisibleFlag(true);
            listHeight = y - lnHeight;
        } else
            listHeight = bounds[3];
        if( settingsMode )
            super.paint( g, clipMode, clip, state, container);
        else
        {
            ColorTone color0 = g.stroke.tones[ 0 ];
            Font font0 = Font.boldFonts[ 0 ];
            // True when painting into drawPool's graphics; hit spots are not registered for that
            // pass.
            boolean clipOnly = g== InputField.drawPool.getGraphics(-1);
            // Here rows is the grid's pixel height, not a count; rowCount is the count, and thumbH
            // also leaves room for pageView's height (Font.bottomLine).
            int spacing = Font.doubleHeight,
                    h2 = w+1>>1,
                    boundH=bounds[3], w3=bounds[2],
                    columns = w3<boundH ? 3 : 4,
                    rows = boundH-lnHeight,
                    marginX=w,
                    marginY=spacing,
                    rowCount=(AppConstants.indexLabels.length-1)/columns,
                    thumbW = w3/columns-marginX,
                    thumbH= (rows-marginX- Font.bottomLine)/rowCount-marginX,
                    fontBase=font0.glyphLead,
                    visit=0,
                    idx, x, y;
            g.setFont( font0 );
            int clipW = g.getClipWidth(),
                    clipH = g.getClipHeight(),
                    clipX=g.getAlpha(), clipY=g.getAreaHeight();
            //scale of a page painted into its thumbnail
            float scaleX = ((float)(thumbW-marginX)), scaleY = ((float)(thumbH)-fontBase-spacing);
            scaleX/=w3;
            scaleY/=boundH;
            Object counter=null, identity=null;
            if( w3<=0 || boundH<=0 )
                ; //avoid exceptions
            else {
                g.getDepth();
                // Runs one extra row (i==rowCount), used only to paint the dragged page; setting
                // visit to 1 ends both loops after it.
                for (int i = 0; i <= rowCount && 0 == visit; i++) {
                    for (int j = 0; j < columns; j++ ) {
                        idx = i * columns + j;
                        if( 0!=visit )
                            break;
                        boolean zoom;
                        if( i==rowCount ) {
                            //the dragged page is painted last, on top of the others
                            idx = currentPage;
                            // Moves i and j to the dragged page's own cell so that its position is
                            // computed from its slot and then shifted by the drag offsets.
                            i=idx/columns;           j=idx %columns;
                            visit=1;
                            zoom=true;
                        } else if( idx==currentPage )
                            continue;
                        else
                            zoom=false;
                        x = marginX+(thumbW +marginX)*j;
                        y = marginY+(thumbH +marginX)*i;
                        if( zoom) {
                            x += dragDeltaY;
                            y += dragDeltaX;
                        }
                        // Cells outside the clip are skipped, including their hit spots and text.
                        if( !g.clipOverlaps(x, y, thumbW, thumbH) )
                            continue;
                        // The dragged page over pageView gets a highlighted frame that is marginX
                        // taller.
                        if( zoom && inCurrentRange )
                            Painter.drawFrameHighlight(g, x, y, thumbW, thumbH + marginX, 0xC13131, 0x020220);
                        else
                            Painter.drawFrame(g, x, y, thumbW, thumbH, color0.fillColor, color0.deepColor);
                        // Page content is drawn only for a filled slot whose cell passes these
                        // checks against the clip values.
                        if( controller.slots[0][idx]!=null
                            && ( x >=clipW || x<=0 )
                            && ( x + thumbW <=clipW+ clipX || x + thumbW >w3 )
                            && ( y >=clipH || y<=0 )
                            && ( y + thumbH <=clipH+ clipY || y + thumbH >rows )
                            ) {
                            //paint the page scaled down into the thumbnail
                            counter = g.drawTransformed( counter, scaleX, 0, 0, scaleY, x+h2, y+fontBase+marginX+h2, false);
                            identity = g.drawTransformed( identity, 1, 0, 0, 1, 0, 0, true );
                            g.flushGraphics();
                            g.drawObject(counter, false);
                            g.fillRect( 0, 0, (int)(thumbW/scaleX), (int)(thumbH/scaleY) );
                            g.getDepth();
                            controller.drawSlots( g, idx);
                            g.setAntialias(false);
                            g.drawObject( identity, true );
                            g.flushGraphics();
                            Painter.drawFrame(g, x, y, thumbW, thumbH, color0.fillColor, color0.deepColor);
                        }
                        // The slot index becomes the hit id that setTouchDown, onMessage and onHit
                        // read back.
                        if( !clipOnly )
                            addHit( clipMode, AppConstants.indexLabels[idx], idx, x, y, thumbW, thumbH, 13,false, false, false, 0, 0, container);
                        String txt = controller.descriptions[0][idx];
                        g.setFont(font0);
                        g.fillRect(x , y,
                                thumbW- w +1, thumbH- w +1);
                        int textY = y+fontBase;
                        g.drawStringShadow(AppConstants.indexLabels[idx], x+ w, textY, 0x336699,
                                g.stroke.tones[zOrder].fillAltColor, -1);
                        int textX = x + spacing + g.textWidth( AppConstants.indexLabels[idx]);
                        g.setColor(zoom?0xCCCCCC:0x999999);
                        if( txt==null )
                            txt = ListTables.iconNames[ 4 ];
                        g.setColor(zoom && inCurrentRange?0xCCCCCC:0x999999);
                        int len = txt.length(), x1=textX;
                        String hint = null, postfix=null;
                        // rowNames rows are read in groups of four: key, second entry, an unused
                        // third entry, and the hint. A group matches when txt starts with the key
                        // and the character at keyLen+1 equals the second entry's first character,
                        // or is 'o' against 'p'. Example: key "AB", txt "AB=xy", second "x…"
                        // compares charAt(3)='x'.
                        for( int si=0; si<ListTables.rowNames.length; si++ ) {
                            if( ListTables.rowNames[si]==null ) continue;
                            for( int ui=0; ui+3<ListTables.rowNames[si].length; ui+=4 ) {
                                int keyLen = ListTables.rowNames[si][ui]!=null ? ListTables.rowNames[si][ui].length() : 0;
                                boolean found = keyLen>0
                                        && ListTables.rowNames[si][ui+1] != null && ListTables.rowNames[si][ui + 1].length() > 0
                                        && txt.startsWith( ListTables.rowNames[si][ui] )
                                        && len>keyLen+1
                                        && ( txt.charAt( keyLen+1 )==ListTables.rowNames[si][ui+1].charAt( 0 )
                                            || txt.charAt( keyLen+1 )=='o' && ListTables.rowNames[si][ui+1].charAt( 0 )=='p' );
                                if( found ) {
                                    hint = ListTables.rowNames[si][ui+3];
                                    int snowType;
                                    BasePanel panel = controller.slots[0][idx] instanceof BasePanel ? (BasePanel)controller.slots[0][idx] : null;

                                    // The icon type comes from the panel's tier; when that is 0 it
                                    // comes from the key's type code, where 15 with the o/p pair
                                    // becomes 16 and 6 is refined from the c and k parameters.
                                    snowType = panel==null ? 0 : panel.tier;
                                    if( 0==snowType ) {
                                        snowType = VC.getTypeCode(ListTables.rowNames[si][ui]);
                                        if( 15==snowType&&txt.charAt( keyLen+1 ) =='o' && ListTables.rowNames[si][ui+1].charAt( 0 )=='p')
                                            snowType++;
                                        else if( 6==snowType ) {
                                            String cmd = settings.extractParam(txt, "c"),
                                                    k = settings.extractParam(txt, "k");
                                            // kind: internName 4 forces 2; 12 keeps kindForLabel's
                                            // value; otherwise commandNames 20 or 21 give 1,
                                            // anything else 0. Kind 1 makes type 9, kind 2 makes
                                            // 21, and 0 leaves 6.
                                            int kind = Config.kindForLabel( k ),
                                                    snow = Engine.internName( cmd );
                                            if( 4==snow )
                                                kind = 2;
                                            else if( 12!= snow ) {
                                                if( RequestNames.commandNames[20].equals( k ) || RequestNames.commandNames[21].equals( k ) )
                                                    kind = 1;
                                                else
                                                    kind = 0;
                                            }
                                            if( kind==1 )
                                            { snowType = 9; }
                                            else if( kind==2 )
                                            { snowType = 21; }
                                        }
                                    }
                                    // The icon cell in iconSheetAlt is column type%8 and row
                                    // type>>3, and the sheet is offset so that the cell lands in
                                    // the centred square. Example: type 21 is column 5, row 2.
                                    if(  snowType>=0 ) {
                                        int size = Font.tabWidth;
                                        g.getDepth();
                                        g.fillRect( ((thumbW -size)>>1) + x, ((thumbH-fontBase-size)>>1) + textY -spacing, size, size);
                                        g.drawDisplay( ChartRow.iconSheetAlt,  ((thumbW -size)>>1) + x - snowType %8 *size, ((thumbH-fontBase-size)>>1) + textY -(snowType>>3)*size -spacing);
                                        g.setAntialias(true);
                                    }
                                    g.fillRect(x, textY-Font.baseline,
                                            thumbW- w, thumbH+fontBase);
                                    // With a session, the caption is the raw session name when the
                                    // engine resolves it to an Instrument, otherwise its
                                    // translation (raw if that is null); names starting "$$" are
                                    // not drawn. x1 advances past each piece drawn.
                                    if( panel!=null && panel.session!=null) {
                                        String secName = panel.session.name;
                                        String caption = null;
                                        if( Config.engine.findExisting( panel.session ) instanceof Instrument ) {
                                            caption = secName;
                                        }
                                        else
                                            caption = settings.translate( secName);
                                        if( null==caption )
                                            caption = secName;
                                        if( null!=caption && !caption.startsWith( "$$" )) {
                                            g.drawStringAt(caption, x1, textY);
                                            x1 += g.textWidth( caption )+ w;
                                        }
                                        txt = controller.descriptions[0][idx];
                                        if( txt!=null ) {
                                            // Draws the k1..k(n-1) parameters, with n parsed from
                                            // the menuKeys[8] parameter.
                                            if( txt.indexOf("&k1=")>0 ) {
                                                int k;
                                                k = settings.parseIntParam( txt, AppConstants.menuKeys[ 8 ] );
                                                for( int ki=1; ki<k; ki++ ) {
                                                    String k2 = settings.extractParam(txt, "k"+ki );
                                                    if( null!=k2 ) {
                                                        g.drawStringAt(k2, x1, textY);
                                                        x1 += g.textWidth(k2)+ w;
                                                    }
                                                }
                                            }
                                            if( txt.startsWith("G")) {
                                                postfix =panel.caption;
                                            }
                                        }
                                        // Clearing txt skips the generic drawing below, and the
                                        // break leaves the group loop; the outer loop then breaks
                                        // at the txt==null test.
                                        txt = null;
                                        break;
                                    }
                                    // Draws the &k= value up to the next '&' or the end. Example:
                                    // "X&k=AB&c=1" gives start 4 and the next '&' at 6, so leng 2
                                    // draws "AB". The >3 test requires "&k=" after index 0.
                                    if( txt.indexOf("&k=")+3>3 && txt.indexOf("&k=")+3<len ) {
                                        int start=txt.indexOf("&k=")+3, leng = txt.indexOf( "&", start +1)-start;
                                        if( leng<0 )
                                            leng = len-start;
                                        //translate the key when a command is given
                                        if( settings.extractParam( txt, "c")!=null ) {
                                            String key =txt.substring( start, leng+start );
                                            if( settings.translate(key)!=null )
                                                key = settings.translate(key);
                                            g.drawStringBox( key, 0, leng, x1, textY );
                                            x1 += g.measureRange( key, 0, leng)+ (w);
                                        } else {
                                            g.drawStringBox( txt, start, leng, x1, textY);
                                            x1 += g.measureRange(txt, start, leng) + (w);
                                        }
                                    }
                                    if( txt.indexOf("&k1=")>0 ) {
                                        int k;
                                        k = settings.parseIntParam( txt, AppConstants.menuKeys[ 8 ] );
                                        for( int ki=1; ki<k; ki++ ) {
                                            String k2 = settings.extractParam(txt, "k"+ki );
                                            if( null!=k2 ) {
                                                g.drawStringAt(k2, x1, textY);
                                                x1 += g.textWidth(k2)+ w;
                                            }
                                        }
                                    }
                                    if( txt.startsWith("G")) {
                                        //interval to display
                                        int intervalParam = txt.indexOf("&p=")+3;
                                        if( intervalParam>3) {
                                            int seconds = settings.parseIntParam( txt, AppConstants.menuKeys[ 0 ] );
                                            int i2 = 0;
                                            for( ; i2< AxisScale.ALL_PERIODS.length; i2++ ) {
                                                if( AxisScale.ALL_PERIODS[ i2 ]==seconds ) {
                                                    postfix = ListTables.extraTexts[1][ i2 ];
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    txt = null;
                                    break;
                                }
                            }
                            if( txt==null )
                                break;
                        }
                        if( txt!=null ) {
                            if( txt.startsWith("com.quarania.pub.") )
                                txt = txt.substring(20);
                            // When &k= is present, the text after it is drawn first, then the
                            // start of txt up to the first ',' (or '&' if there is none). Example:
                            // "X&k=AB" draws "AB", then "X".
                            int param = txt.indexOf( "&k=" );
                            if( param>=0 ) {
                                int leng, p = txt.indexOf( "&k=")+3, p2, id = x+spacing + g.textWidth(AppConstants.indexLabels[idx]);
                                if(( p2 = txt.indexOf(","))<0 )
                                    p2 = txt.indexOf("&");
                                g.drawStringAt( txt.substring(p), id, textY );
                                leng = g.measureRange( txt, p,  txt.length()-p );
                                x = id+leng;
                                g.drawStringAt( txt.substring( 0, p2 ), x, textY);
                            } else
                                g.drawStringAt( txt, x+spacing + g.textWidth(AppConstants.indexLabels[idx])+ w, textY);
                            // Here the count is fixed at 4, so only k1..k3 are drawn.
                            if( txt.indexOf("&k1=")>0 ) {
                                int k = 4;
                                for( int ki=1; ki<k; ki++ ) {
                                    String k2 = settings.extractParam(txt, "k"+ki );
                                    if( null!=k2 ) {
                                        g.drawStringAt(k2, x1, textY);
                                        x1 += g.textWidth(k2)+ w;
                                    }
                                }
                            }
                        }
                        if( hint!=null ) {
                            int w2 = g.textWidth( hint);
                            // When text already sits on the title line and the hint would pass the
                            // cell's right edge, the hint is centred near the cell bottom in grey;
                            // otherwise it follows x1.
                            if( x1>textX && x1+w2 > x+thumbW ) {
                                //no room left on the title line: draw the hint at the bottom
                                g.setColor (0x777777);
                                g.drawStringAt( hint, x+ MathUtil.max( 0,(thumbW-w2)>>1), textY- fontBase +thumbH -Font.quarterHeight - w);
                                x1+= w - w2;
                            } else
                                g.drawStringAt( hint, x1 + w, textY);
                            if( postfix!=null )
                                x1+=g.textWidth( hint)+w+ w;
                        }
                        if( null!=postfix )
                            g.drawStringAt( postfix, x1, textY);
                        g.flushGraphics();
                    }
                }
                g.setAntialias(false);
            }
            // Children such as pageView are painted after the grid, so they appear on top of the
            // thumbnails.
            super .paint( g, clipMode, clip, state, container);
        }
    }

    @Override
    public void onKeyDown(Event event ) {
        Object dest = event.getSource();
        String txt = event.getText();
        // A choice from the dropdown is handled as if it came from pageMenu.nextSibling, so it can
        // match an option row below.
        if( dest==pageMenu )
            dest = pageMenu.nextSibling;
        for( int i=0; i<optionButtons.length; i++ )
            if( dest==optionButtons[i]) {
                for( int j=0; j<ListTables.pricingTexts[ i+4 ].length; j++ ) {
                    // The chosen text is matched against option i's choices; its index j is stored
                    // only when it differs from the stored value.
                    if( txt.equals( ListTables.pricingTexts[ i+4 ][ j ] ) ){
                        optionButtons[i].setName( txt );
                        if( i< settings.settingValues.length && j!= settings.settingValues[ i] ) {
                            settings.settingValues[ i] = j;
                            if( i<2 ) {
                                // Option 0 clears font caches and refreshes the version row;
                                // options 0 and 1 both set the cache limit and repaint the
                                // controller. Option 2 sets forcedMode, and option 3 sets
                                // modeChoice when j is within sizeOptions.
                                if( i==0 ){
                                    Font.clearCaches();
                                    showVersion(toggles[itemCount]);
                                }
                                Font.setCacheLimit( 2 );
                                controller.invalidate();
                            }
                            else if( i==2 ) {
                                settings.forcedMode = j;
                            } else if( i==3 && j< settings.sizeOptions.length )
                                settings.modeChoice = j;
                        }
                        break;
                    }
                }
            }
    }

    @Override
    public void onTouch(ActionEvent e ) {
        Object dest = e.getSource();

        if( dest==exitButton ) {
            Config.rootScreen.dispose( null );
        } else if( dest==menuBar )
        {
            // A menu bar change switches mode, then relays out and repaints.
            ensureCapacity( menuBar.getWidgetType() );
            relayoutBounds();
            invalidate();
        } else if (dest == actionButton) {
            controller.showMessage( actionButton.getName2());
            controller.setPendingSlot( -1);
        } else if (dest == extraButton && extraButton!=null ) {
            Desktop.showDesktop(findRootHost() );
        } else if (dest == toggles[0]) {
            settings.settingValues[4] = toggles[0].isChecked() ? 1 : 0;
        } else if (dest == toggles[1]) {
            // flagExtra is true only on every third tap: taps 1 and 2 give false, tap 3 gives
            // true.
            ++ helpCount;
            // Stored inverted, matching the check in setBounds.
            settings.settingValues[5] = toggles[1].isChecked() ? 0 :1;  //inverted
            settings.flagExtra = (helpCount %3) ==0;
        } else if (dest == toggles[2]) {
            settings.settingValues[6] = toggles[2].isChecked() ? 1 : 0;
            Skin.setMode( toggles[2].isChecked() );
            controller.invalidate();
        } else if (dest == toggles[3]) {
            settings.settingValues[7] = toggles[3].isChecked() ?1 :0;
            Skin.select ( toggles[3].isChecked());
            controller.refresh();
        } else {
            // Toggles from index 4 write settingValues[i+4] without any further side effect.
            for( int i=4; i<toggles.length; i++  )
                if( dest== toggles[i]) {
                    settings.settingValues[i+4] = toggles[i].isChecked() ?1 :0;
                    break;
                }
        }
    }

    @Override
    public void onMessage( HitSpot newFocus) {
        // In grid mode, focus moving to another of this panel's hit spots selects it and clears
        // the drag offsets, but only for ids below pageCount-1.
        if( !settingsMode )
        {
            if( newFocus.owner==this  && currentPage != newFocus.id ) {
                if( newFocus.id < pageCount-1 ) {
                    dragDeltaX = dragDeltaY = 0;
                    currentPage = newFocus.id;
                }
            }
        }
    }

    @Override
    public void onHit( HitSpot hit, int x, int y, int tapCount, boolean longTap ){
        // A tap on a thumbnail switches the controller to that slot. The default page is replaced
        // by savedPage when savedPage is beyond pageCount-1. navigating blocks repeats until
        // parseUrl, and pending events are cancelled.
        if( !navigating && hit.owner== this && !settingsMode ) {
            int newPage = hit.id,
                    defDesk = controller.defaultPage;
            if( newPage==defDesk && controller.savedPage > pageCount-1 )
                newPage = controller.savedPage;
            navigating = true;
            Component.eventSink.cancelPending();

            controller.savedPage = newPage;
            controller.switchSlot(newPage, true);
        }
    }

    @Override
    public void hideChild( Component host ) {
        // The menu bar and exit button live in the host rather than in this panel; layoutChild
        // places them.
        this.host = host;
        host.addChild(menuBar);
        host.addChild(exitButton);
    }

    @Override
    public void layoutChild(Component host, int w, int h, int insetX, Component exclude ) {
        // The exit button is at least twice underlineY wide, or its text plus four doubleHeights;
        // the menu bar takes the rest of the width, starting one glyph height down.
        int w2 = MathUtil.max( Font.underlineY <<1, (Font.stringWidthAt(4, 0,exitButton.name)+ (Font.doubleHeight <<2)));
        menuBar.setBounds( 0, Font.glyphHeight, w-w2, h);
        exitButton.setBounds( w- w2, 0, w2, h);
    }

    @Override
    public void parseUrl(Object q, boolean val ) {
        // Reset on entry: offsets are cleared, and currentPage comes from savedPage, or
        // defaultPage when that is out of range.
        int idx = dragDeltaX = dragDeltaY = 0;
        idx = controller.savedPage;
        if( idx>pageCount-1 )
            idx = controller.defaultPage;
        inCurrentRange = navigating = false;
        currentPage = idx;
        pageView.setIndex( 12 );
        String[][] v = ListTables.pricingTexts;
        int v0;
        String[] v2;
        // Re-reads option captions and toggle states from settings with the same rules as the
        // constructor, so changes made elsewhere are shown.
        for(int i=0; i+4<v.length && i< optionButtons.length; i++ ) {
            v0 = settings.settingValues[i];
            v2 = v[i+4];
            if( v0>=0 && v0< v2.length ) {
                optionButtons[i].setName( v2[v0] );
            }
        }
        for(int i=0; i< itemCount; i++ )
            toggles[i].setChecked( settings.settingValues[i+4]!=0);
    }


    @Override
    public void onSelectedChanged(boolean val ) {
    }

    @Override
    public Component findChild(Component focusMenu ) {
        // Returns pageMenu filled with that option's choices when focusMenu is an option row,
        // otherwise null.
        Component menu = null;
        for( int i=0; i<optionButtons.length; i++ )
            if( focusMenu==optionButtons[i])
            {
                pageMenu.setItemsAndTitle( ListTables.pricingTexts[i+4], null, null, focusMenu );
                menu = pageMenu;
                break;
            }
        return menu;
    }

    @Override
    public void resetDrag( int x, int y ) {
        int columns = 3;
        pageView.setIndex( 12 );
        // Acts only with menu bar index ≤0 and a non-zero drag offset; in every such case the
        // offsets are cleared afterwards and both this panel and the host repaint, even with no
        // swap.
        if( menuBar.selectedIndex<=0 && ( dragDeltaX!=0 || dragDeltaY!=0 ) ) {
            if( null!=findTouchWidget(0) )
            {
                int h = Font.glyphHeight,
                        h2 = Font.doubleHeight;
                if( bounds[2]>=bounds[3] )
                    columns = 4;
                int rows = (AppConstants.indexLabels.length-1)/columns,
                        marginX=h,
                        thumbW=bounds[2]/columns-marginX,
                        thumbH= (listHeight-marginX- Font.baseline)/rows-marginX,
                        extraX=dragDeltaY, extraY=dragDeltaX;
                // A drop over pageView clears the dragged slot instead of moving it.
                if( inCurrentRange)
                    controller.clearSlots(currentPage, 0 );
                else {
                    //round the drop offset to the nearest slot
                    extraX += (extraX<0 ? -thumbW : thumbW) / 2;
                    extraY += (extraY<0 ? -thumbH : thumbH) / 2;
                    int steps = extraX/(thumbW +h2);
                    int target = columns*(extraY/(thumbH +h2)) + currentPage + steps;
                    // The swap happens only when the target is in [0, pageCount-1); the dragged
                    // page then stays selected in its new slot.
                    if( target>=0 && target< pageCount -1 ) {
                        controller.swapSlots(currentPage, target);
                        currentPage = target;
                    }
                }
            }
            dragDeltaY = 0;
            dragDeltaX = 0;
            invalidate( );
            host.invalidate();
        }
    }

    public void refreshList( ) {
        // Hides scrollPane, the same step that ensureCapacity takes.
        showChild( scrollPane,false );
    }
}
