/*
 * Arranges a main list area, a horizontally cycling side strip (the tile list panels[6] and the
 * two ChartRow boards), a bottom bar of mode tabs and an optional TradePanel3 trade session inside
 * one desktop panel. The online flag decides whether the session is shown and receives forwarded
 * pointer, drag and text input; setMode and setCaption change it, creating the session on first
 * use. onResult loads the lists' state, setKeyEnabledAt filters the lists by a new key and
 * rebuilds both charts, and onDataAt relayouts when the row counts of the shown lists change.
 * updatePanels decides which children are visible and setBounds then sizes them, while dragDeltaY
 * carries the side strip's horizontal scroll between setTouchDown, resetDrag, layoutExtra and
 * setBounds. appendText writes the tab, online and hidden-lists state as query fields that
 * parseUrl and setCaption read back.
 */
package com.quarania.pub;

import com.quarania.and.AppConstants;
import com.quarania.and.Font;
import com.quarania.and.Graphics;
import com.quarania.and.TextBuilder;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.DetailPanel;
import com.quarania.and.CompanyPanel;
import com.quarania.and.ThreePaneLayout;
import com.quarania.and.TradePanel3;
import com.quarania.and.ProtocolHandler;
import com.quarania.and.Engine;
import com.quarania.and.GlyphRun;
import com.quarania.and.OrderList;
import com.quarania.and.Quotable;
import com.quarania.and.Order;
import com.quarania.and.Event;
import com.quarania.and.ActionEvent;
import com.quarania.and.Colors;
import com.quarania.and.ColorTable;
import com.quarania.and.RenderThread;
import com.quarania.and.Skin;
import com.quarania.and.EventSink;
import com.quarania.and.HitSpot;
import com.quarania.and.FigurePainter;
import com.quarania.and.ChartRow;
import com.quarania.and.Component;
import com.quarania.and.WidgetCallbacks;
import com.quarania.and.ListMenu;
import com.quarania.and.DropdownList;
import com.quarania.and.Desktop;
import com.quarania.and.ListPainterBase;
import com.quarania.and.ListView;
import com.quarania.and.Config;
import com.quarania.and.ListTables;
import com.quarania.and.ItemCallback;
import com.quarania.and.Controller;
import com.quarania.and.BasePanel;
import com.quarania.and.DataSet;
import com.quarania.and.Portfolio;
import com.quarania.and.ColumnModel;
import com.quarania.and.TradePricer;

/**
 * Main desktop holding the list panels, the two chart boards and an optional trade session.
 */
public class P2 extends BasePanel implements ItemCallback
   {
   /**
    * True while the session is shown and takes input; setMode and setCaption's second field set
    * it, and the forwarding methods check it together with session2 != null.
    */
   boolean online;
   /**
    * Result map of the last onResult, handed to TradePanel3.create whenever a session is made.
    */
   protected ObjectHashMap pageContext;
   /**
    * When set, resolveCode does not refuse an offline call that has neither spot nor object, and
    * isClickable also accepts a parent that is the root screen.
    */
   protected boolean locked3;

   /**
    * Detail panel opened from an order row of panels[4]; its list becomes panels[8].
    */
   CompanyPanel leftPanel;
   /**
    * While true, the left panel covers the whole list area and list 8 is the one measured and
    * counted.
    */
   boolean leftOpen;
   /**
    * Detail panel opened by the first pick of an order row's menu in panels[2]; its list becomes
    * panels[7].
    */
   DetailPanel bottomPanel;
   /**
    * Checked before leftOpen wherever the counted list is chosen, so list 7 wins when both panels
    * are open.
    */
   boolean bottomOpen;
   /**
    * Last data sets built for the two boards; each is handed back to DataSet.fromChart as the set
    * to reuse and stays when a rebuild returns null.
    */
   DataSet mainChart,auxChart;
   /**
    * lastMode is set to -1 so that setKeyEnabledAt refreshes the session view on a page change;
    * lastWidth holds the avail height of the last side-strip layout, and a change in it rescales
    * the scroll.
    */
   int lastMode,lastWidth;
   /**
    * Width of one turn of the side strip (two board columns plus the list width), set by
    * setBounds; setTouchDown keeps dragDeltaY within four times it.
    */
   int cycleWidth;
   /**
    * lastScroll is the dragDeltaY seen by the last resetDrag; lastTotal and lastSum hold the row
    * counts onDataAt compares, and -1 in lastTotal makes the next count differ.
    */
   int lastScroll,lastTotal,lastSum;
   /**
    * lastX when a side-strip drag began, 0 between drags; resetDrag reads it to tell the drag's
    * direction and then clears it.
    */
   int pendingOffset;
   /**
    * Set by the first parseUrl, the only call that arms the one-time chart refresh.
    */
   boolean initialized3;
   /**
    * Tab remembered while the session hides the lists; updatePanels restores it and appendText
    * writes it out.
    */
   int savedMode;
   /**
    * Set to 0 by showTab(0); while 1 or 2, a layout with no side strip gives the main list's
    * height to the strip, and setMode skips the chart rebuild when going offline.
    */
   int mode;
   /**
    * Toggled by the close button: the strip and boards hide and the main list takes the whole
    * height; tabs 4 and 5 clear it.
    */
   boolean reversed;
   /**
    * Trade session, null until setMode or setCaption first creates it; once made it is kept and
    * only shown or hidden.
    */
   TradePanel3 session2;
   protected Controller navigator;
   /**
    * Nine lists built in the constructor: 0 is the main list, 1 the tab-1 list, 2, 3 and 4 the
    * lists of tabs 2, 3 and 5 (list 2 also on split tab 4), 5 feeds the charts, 6 is the side tile
    * list, and 7 and 8 are replaced by the detail panels' lists.
    */
   public ListPainterBase[] panels;
   /**
    * Charts in the side strip: playerBoard shows mainChart from updateMainChart, opponentBoard
    * shows auxChart from updateAuxChart.
    */
   ChartRow playerBoard,opponentBoard;
   /**
    * Check buttons under lists 2, 3 and 4: button 0 toggles subtotals, 1 totals, and 2 the level
    * of list 4.
    */
   ChartRow[] tabButtons;
   /**
    * Scratch arguments for DataSet.fromChart: chartValues[0] carries the chart parameter and each
    * chart method sets the three flags anew.
    */
   int[] chartValues,chartFlags;
   /**
    * Fixed in the constructor: true only without an external host; it gates every change request
    * in setKeyEnabled and the one-time refresh in parseUrl.
    */
   boolean showChart;
   /**
    * modeBar holds the tabs in the bottom row and is -1 while the lists are hidden; statusBar is
    * the session toolbar that hideChild puts into the navigator bar.
    */
   DropdownList modeBar,statusBar;
   /**
    * Button at the right end of the bottom row that flips reversed; its name and tooltip follow
    * the flag.
    */
   ChartRow toggle;
   /**
    * Single glyph value of trackBar: 40 while the session's side charts are fixed left, 41
    * otherwise.
    */
   int[] barValues;
   /**
    * Shown only while online, at the left end of the bottom row; a tap flips scroller2.fixedLeft.
    */
   DropdownList trackBar;
   /** The order row whose menu pick resolveCode hands to onTouch, while onTouch handles it. */
   HitSpot rowPick;
   /**
    * While true the session's scroller2 stays visible even with a nonzero orderState; going online
    * or a trackBar tap sets it, and showTab clears it when online.
    */
   boolean needsRedraw3;

   /**
    * Builds every child once; lists 0 and 6 join the bars and boards as children here, and
    * updatePanels later decides which lists show.
    */
   public P2()
      {
      tier=15;
      state=1;
      index=4096;
      navigator=new Controller( this );
      panels=new ListPainterBase[9];
      for ( int no=0; no<9; no++ )
         {
         // Only index 6 gets a ListView, which the cast to ListView below relies on.
         panels[no]=isTileList( no ) ? new ListView() : new ListPainterBase();
         panels[no].host=this;
         panels[no].setListener( (EventSink)this );
         // The other lists join later through showChild in updatePanels.
         if ( no==0 || no==6 ) addChild( panels[no] );
         // Lists 0, 1, 2 and 4 get a wide first column; only lists 0 and 1 show icons.
         if ( no==2 || no==0 || no==1 || no==4 ) panels[no].wideFirstColumn=true;
         if ( no==0 || no==1 ) panels[no].showIcons=true;
         }

      // detailPanel, inherited, points at the main list.
      detailPanel=panels[0];
      detailPanel.useAltPalette=false;

      // Its listening flag is off; setTouchDown treats drags over it as strip scrolls.
      panels[6].listening=false;
      ((ListView)panels[6]).compact=true;
      playerBoard=new ChartRow( 17 );
      playerBoard.highlightIndex=7;
      opponentBoard=new ChartRow( 18 );
      tabButtons=new ChartRow[3];
      for ( int ii=0; ii<3; ii++ )
         {
         // One check button per tab list, labelled from pageLabels[1] and raised to z order 6
         // above the lists.
         tabButtons[ii]=new ChartRow( 7,ListTables.pageLabels[1][ii],this );
         tabButtons[ii].setZOrder( 6 );
         }
      addChild( playerBoard );
      addChild( opponentBoard );
      listening=true;
      chartValues=new int[1];
      chartFlags=new int[3];
      // The scroller made here is the menu button that hideChild puts in the navigator bar;
      // onTouch opens the status menu under it.
      createScroller( 0 );
      showChart=Config.externalHost == null;

      // Its selectedIndex drives setBounds, updatePanels and onDataAt.
      modeBar=DropdownList.create( ListTables.dialogTexts[7],1,6,0,this );
      modeBar.forceUpdate=true;
      modeBar.padding=1;   // six tabs and the bar's buttons on a 320-pixel screen
      addChild( modeBar );

      // Not added to this panel: hideChild places it in the navigator bar and layoutChild sizes
      // it.
      statusBar=TradePanel3.createToolbar( this );

      // Close button with no target component; onTouch handles it as the reversed toggle.
      toggle=ChartRow.createCloseButton( (EventSink)this,(Component)null );
      addChild( toggle );
      toggle.tooltip=ListTables.jumpLabels[0][10];

      barValues=new int[1];
      barValues[0]=40;
      // Hidden until the panel goes online; its hints switch between jumpLabels[1] and [2] with
      // fixedLeft.
      trackBar=DropdownList.create( ListTables.dialogTexts[9],1,6,0,this );
      trackBar.hints=ListTables.jumpLabels[1];
      trackBar.setGlyphs( barValues );
      trackBar.showSelection=false;
      trackBar.forceUpdate=true;
      // Created without texts; onDataAt fills it from list 33, and a pick selects that entry in
      // the navigator.
      groupB=DropdownList.create( (String[])null,1,6,0,(EventSink)this );
      groupB.forceUpdate=true;
      addChild( groupB );
      enabled=true;
      // Starts true, so the session's scroller2 shows when first opened even with a nonzero
      // orderState.
      needsRedraw3=true;
      }

   /**
    * Opens the trade session for a type code; returns 0 when opened, 1001 when refused.
    */
   @Override public int resolveCode( String code,String mode2,Object senderObj,HitSpot senderSpot,boolean explicitResolve )
      {
      // A pick in an order row's menu (the keys of symbolTexts[5]) comes back here as its key (Desktop.resolveCode):
      // the row's spot, labelled with the key, goes to the list's handling as a long press does (change, cancel).
      if ( code == null&&senderSpot != null&&senderSpot != rowPick&&senderSpot.owner == panels[2]
            &&Config.indexOf( mode2,ListTables.symbolTexts[5] ) >= 0 )
         {
         // rowPick marks the spot while onTouch runs, so a nested resolveCode for the same spot
         // skips this branch instead of looping.
         rowPick=senderSpot;
         senderSpot.label=mode2;
         // One click on panels[2] with the spot as payload, so onTouch finds the label and runs
         // its menu handling.
         onTouch( new ActionEvent( panels[2],1,senderSpot,1 ) );
         rowPick=null;
         return 0;
         }
      // Stays 1 when the session already shows the sender and nothing new opens.
      int result=1;
      // Only a call with no code of its own, made explicitly or while online, can open anything;
      // all other calls get 1001.
      if ( code == null && ( explicitResolve || online ) )
         {
         // Only the part before the first separator or parameter mark is the type; a mark at index
         // 1 leaves one letter, while a mark at index 0 leaves the text whole.
         if ( mode2 != null )
            {
            if ( mode2.indexOf( AppConstants.cSeparator ) > 0 )
               mode2=mode2.substring( 0,mode2.indexOf( AppConstants.cSeparator ) );
            else if ( mode2.indexOf( AppConstants.cParam ) > 0 )
               mode2=mode2.substring( 0,mode2.indexOf( AppConstants.cParam ) );
            }

         // classifyCode gives the numeric type that typeLetter turns back into a letter for
         // setMode.
         int cc=TradePanel3.classifyCode( mode2 );
         if ( session2 != null )
            {
            // Online, when the sender is the order already open (with no spot or spot index 0) and
            // the code is absent, one letter or the same type, there is nothing to do.
            if ( online&&senderObj != null&&senderObj == session2.currentOrder&&( senderSpot == null||senderSpot.index == 0 )&& (mode2 == null||mode2.length() == 1||cc == session2.getType() ))
               {
               return result;
               }
            // While a request is pending, only a record with positive position and level that
            // matches the account record is shown; anything else gets 1001.
            if ( session2.pendingRequest != null )
               {
               GlyphRun as=session2.accountRecord;
               if ( as != null&&senderObj instanceof GlyphRun&&( (GlyphRun)senderObj ).position > 0&&( (GlyphRun)senderObj ).level > 0&&as.matchesAny( (GlyphRun)senderObj ) )
                  {
                  session2.showItem( senderObj,session2.modeCode,false );
                  return result;
                  }
               return 1001;
               }
            }

         // Tells setMode whether the object is a row of list 1 when tab 1 is selected, else of
         // list 0.
         boolean isInstClick=( senderObj instanceof GlyphRun&&panels[modeBar.selectedIndex == 1 ? 1 : 0].indexOfItem( (GlyphRun)senderObj )>= 0);
         // Offline, unlocked and with neither spot nor object, there is nothing to anchor on and
         // the call is refused.
         if ( senderSpot == null&&senderObj == null&&!locked3&&!online ) result=1001;
         else
            {
            if ( session2 == null )
               setMode( true,TradePanel3.typeLetter( cc ),senderObj,isInstClick );
            else
               setMode( true,TradePanel3.typeLetter( cc ),senderObj,isInstClick );
            // 0 tells the caller that setMode opened the session.
            result=0;
            }
         }
      else result=1001;
      return result;
      }

   /**
    * Focus moves from the navigator's input go to the session while it is online; all others
    * follow the base panel.
    */
   @Override public HitSpot dispatchHit( Component wa,HitSpot start,int incr,boolean nextDim )
      {
      if ( wa == navigator.input&&session2 != null&&online )
         return session2.dispatchHit( wa,start,incr,nextDim );
      else return super.dispatchHit( wa,start,incr,nextDim );
      }

   /**
    * Pointer moves reach the session's list panel in that panel's coordinates (mode 1, pressed)
    * before the base class sees them.
    */
   @Override public void setLastPoint( int relX,int relY,int clicks )
      {
      Component ww=session2 == null||!online ? null : session2.scroller2.listPanel;
      if ( ww!=null&&ww.visible )ww.measureExtra( ww.offsetFrom( relX,this,0 ),ww.offsetFrom( relY,this,1 ),1,0,-1,-1,true );
      super.setLastPoint( relX,relY,clicks );
      }

   /**
    * Main layout call
    */
   @Override public void setBounds( int x,int y,int w,int h )
      {
      // The side strip's scroll, written back after super.setBounds and rescaled below when the
      // size changes.
      int savedScroll=dragDeltaY;
      // Old width, used to scale the scroll in proportion.
      int oldWidth=bounds[2];
      // Taken before the base call; together with a change in list visibility or size class it
      // makes the last step relayout the desktop too.
      boolean changedXY=!( w==bounds[2]&&y==bounds[3] );
      int barHeight=Font.lineSpacing+Font.padding;
      // Large means taller than 16 font units; crossing that line between calls also relayouts the
      // desktop.
      boolean wasLarge=bounds[3]>Font.unit<<4;
      // Same test as updatePanels: the lists are hidden while online with a nonzero orderState and
      // a visible scroller2.
      boolean wasListsShown=!( online&&session2!=null&&session2.orderState!=0&&session2.scroller2.visible );

      super.setBounds( x,y,w,h );

      // Passed to every measure call below: 2 when this panel is locked, else 0.
      int attach=locked ? 2 : 0;
      if ( bounds[3]>Font.unit<<4 ) { }
      // A width under 3 or a zero height leaves the children where they were.
      if ( w>=3&&h!=0 )
         {
         this.dragDeltaY=savedScroll;
         if ( online )
            session2.measure( null,bounds,attach );
         // The tab flags come from modeBar before tab is rewritten to a list index below.
         int tab=modeBar.selectedIndex;
         boolean positionsTab=( tab==2 );
         boolean tradesTab=( tab==3 );
         boolean detailsTab=( tab==5 );
         boolean splitTab=( tab==4 );
         int unitRow=Font.lineSpacing+Font.padding;
         boolean isLarge=h>Font.unit<<4;
         int border=Font.quarterHeight;
         int spacing=Font.halfHeight;
         // Picks the list whose rows drive the layout: 7 or 8 while a detail panel is open, tabs
         // 1, 2, 3 and 5 the list at their own number, and tab 0, split tab 4 or no tab list 0.
         if ( bottomOpen ) tab=7;
         else if ( leftOpen ) tab=8;
         else if ( tab<=0||tab>5||tab==4 ) tab=0;
         // lineH is one row of that list; fourLines is four rows.
         int lineH=panels[tab].itemHeight;
         int fourLines=lineH<<2;
         // Height above the bottom row, which holds the mode bar, toggle and group list.
         int avail=h-barHeight;
         // left and top are where the lists begin; they stay 0 offline.
         int left=0;
         int top=0;
         boolean listsShown;

         //layout the session here
         if ( online )
            {
            // The session keeps its measured height; when less than three rows (four when
            // Config.orientation is 0) plus one would remain below it, it takes the whole height.
            top=session2.savedBounds[3];
            if ( avail-top-unitRow<( Config.orientation != 0 ? 3 : 4 )*unitRow ) top=avail;
            // Lists beside the session need 24 character advances of the first left font.
            int minSideBySide=Font.leftFonts[0].pixelAdvance*24;
            // Session width is half the panel clamped to 6..9 unit rows; e.g. with unitRow 40, w
            // 600 gives 300 and w 1000 gives 360.
            left=Math.min( Math.max( w/2,unitRow*6 ),unitRow*9 );
            // Too narrow for both: the session spans the full width; otherwise, with more than
            // eight rows left under it and at most seven rows tall, it grows by one row.
            if ( w-left<minSideBySide ) left=w; //won't fit side by side
            else if ( avail-top>unitRow<<3&&top/unitRow<=7 )
               top+=unitRow;
            session2.setBounds( 0,0,left,top );
            // Same test as wasListsShown, taken once the session has its new bounds.
            listsShown=!( online&&session2 != null&&session2.orderState != 0&&session2.scroller2.visible );
            // scroller2 stays visible while orderState is 0 or while needsRedraw3 asks for it.
            session2.scroller2.setVisibleFlag( session2.orderState == 0||needsRedraw3 );
            // A full-height session puts the lists at its right from the top (they get no room
            // when it also spans the width); a shorter session puts them below it at x 0.
            if ( top==avail )
               {
               if ( left!=w ) top=0;
               }
            else left=0;
            //the session's side charts take the lists' place while the lists are hidden
            session2.scroller2.setBounds( left,top,listsShown ? 0 : w-left,avail-top );
            }
         else listsShown=wasListsShown;

         // Measuring first gives the list's rowHeight, used as its header height here.
         panels[tab].measure( null,panels[tab].bounds,attach );
         int header=panels[tab].rowHeight;
         int sideH=0;
         int rows;
         // Row count is the valid rows plus one when the model's shown flag adds a row.
         if ( panels[tab].model != null )
            rows=( panels[tab].model.shown ? 1 : 0 )+panels[tab].model.validCount;
         else rows=0;
         // Height that shows all rows, at least two: e.g. 5 rows of 30 with a 40 header give 190,
         // and 0 rows give 100.
         int fullH=Math.max( 2,rows )*lineH+header;
         boolean isReversed=this.reversed;
         // Measuring gives the tab bar's preferred width in savedBounds[2].
         modeBar.measure( (Graphics)null,(int[])null,attach );
         // Online, the track bar takes the bottom row's left end and the tabs shift right by its
         // width; the group list fills the rest short of the toggle's slot.
         if ( online )
            {
            int barX=Font.lineSpacing+spacing;
            trackBar.setBounds( 0,avail,barX,barHeight );
            modeBar.setBounds( barX,avail,modeBar.savedBounds[2],barHeight );
            groupB.setBounds( modeBar.savedBounds[2]+barX,avail,w-barHeight-modeBar.savedBounds[2]-barX,barHeight );
            }
         else
            {
            modeBar.setBounds( 0,avail,modeBar.savedBounds[2],barHeight );
            groupB.setBounds( modeBar.savedBounds[2],avail,w-barHeight-modeBar.savedBounds[2],barHeight );
            }
         // The close button is as wide as its mark: the tabs keep their room beside it.
         int toggleW=Math.min( barHeight,Font.stringWidthAt( toggle.alphaLevel,0,toggle.getName2() )+Font.doubleHeight*2 );
         // The toggle sits at the right end of the bottom row.
         toggle.setBounds( w-toggleW,avail,toggleW,barHeight );

         // Caps the gap above the strip at 2 rows while an update is pending and at 16 rows
         // otherwise.
         int gapShift=Component.updatePending ? 1 : 4;
         int sideLineH=panels[6].itemHeight;

         // A strip exists only outside tabs 2, 3 and 5, when not reversed, and then on split tab
         // 4, in a tall panel or offline.
         if ( !positionsTab&&!tradesTab&&!detailsTab&&!isReversed&&( splitTab||isLarge||!online ) )
            {
            // Split tab: half the side items rounded up plus two rows, at most 12 rows (e.g. 9
            // items give 7 rows); elsewhere four side rows plus spacing, or a quarter of the free
            // height plus spacing when smaller.
            if ( splitTab )
               {
               int sideRows=( panels[6].itemCount+1 )/2+2;
               sideH=( sideRows>12 ? 12 : sideRows )*sideLineH;
               }
            else sideH=Math.min( sideLineH*4+spacing,( avail-top>>2 )+spacing );
            }

         // The main list gets the rest, capped at its full height except on tabs 4 and 5.
         int mainH=avail-top-sideH;
         if ( !splitTab&&!detailsTab&&mainH>fullH ) mainH=fullH;

         //Adjust main height so that full rows are displayed.
         int trimmed;
         // With a strip under the lists, the main list is cut to whole rows: e.g. mainH 200,
         // header 40, border 5 and lineH 30 give 5 rows, 190, so 10 is trimmed.
         if ( left==0&&sideH!=0&&lineH!=0 )
            {
            trimmed=mainH-( ( mainH-header+border )/lineH*lineH+header );
            mainH-=trimmed;
            }
         else trimmed=0;

         // On split tab 4 a main list under header plus five rows is dropped and the strip takes
         // the full height; elsewhere a strip left under two unit rows is dropped for the main
         // list.
         if ( splitTab )
            {
            if ( mainH<header+fourLines+lineH )
               {
               mainH=0;
               sideH=avail-top;
               }
            }
         else if ( avail-mainH-top<unitRow<<1 )
            {
            sideH=0;
            mainH=avail-top;
            }

         if ( !positionsTab&&!tradesTab&&!detailsTab&&!splitTab )
            {
            // With no strip in mode 1 or 2, the strip takes the main list's height and the main
            // list gets none.
            if ( sideH == 0&&!isReversed&&( mode==1||mode==2 ) )
               {
               sideH+=mainH;
               mainH=0;
               }

            // Reversed, the main list takes the full height; otherwise it is capped at its full
            // height when a strip shares the space.
            if ( mainH>0&&isReversed )
               mainH=avail-top;
            else if ( mainH>fullH&&sideH!=0 )
               mainH=fullH;

            // Lists 0 and 1 share bounds; updatePanels shows at most one of them.
            panels[0].setBounds( left,top,w-left,mainH );
            panels[1].setBounds( left,top,w-left,mainH );
            // Column width of each board: a third of the panel above 32 unit rows, the larger half
            // above 16, else the full width; with unitRow 40 that is 466 at w 1400 and 400 at w
            // 800.
            boolean wide=w>unitRow<<4;
            int colW;
            if ( w>unitRow<<5 ) colW=w/3;
            else if ( wide ) colW=w-w/2;
            else colW=w;

            // Strip height cut to what remains under the main list.
            int sideAvail=Math.min( sideH,avail-mainH-top );
            // Read before the side list moves, so a list that sat at x 0 keeps scroll 0.
            boolean atStart=panels[6].bounds[0]==0;
            // Provisional bounds, so the measure below yields the list's preferred width.
            panels[6].setBounds( left,top+mainH,colW<w ? colW*2 : colW,sideAvail );
            panels[6].measure( null,panels[6].bounds,attach );

            // The side list gets one column when its preferred width fits, two when that fits,
            // else twice the panel width.
            int prefW=panels[6].savedBounds[2]-spacing;
            int listW;
            if ( colW>=prefW ) listW=colW;
            else if ( colW*2>=prefW ) listW=colW*2;
            else listW=w*2;
            //the side list and both boards scroll together as one cycle
            int cycle=colW*2+listW;

            // After a size change the scroll scales with the width, e.g. -300 at old width 600
            // becomes -450 at 900; it then snaps to whichever of list, player board or opponent
            // board sat at x 0.
            if ( oldWidth!=w||this.lastWidth!=avail||Component.updatePending )
               {
               savedScroll=oldWidth==0 ? 0 : savedScroll*w/oldWidth;
               if ( atStart ) savedScroll=0;
               else if ( playerBoard.bounds[0]==0 ) savedScroll=-listW;
               else if ( opponentBoard.bounds[0]==0 ) savedScroll=-listW-colW;
               // While Component.updatePending, dragDeltaY itself is left alone and only this
               // layout uses the new value.
               if ( !Component.updatePending ) this.dragDeltaY=savedScroll;
               this.lastWidth=avail;
               }
            this.cycleWidth=cycle;
            if ( cycle!=0 )
               {
               // Used below: the opponent board wraps only once more than half a column is off the
               // left edge.
               int halfCol=colW>>1;
               // Brings the scroll to zero or below by whole cycles.
               for ( ; savedScroll>0; savedScroll-=cycle ) { }
               int listX;
               if ( cycle>0 )
                  {
                  // The list moves one cycle right until its right edge is on screen; e.g. cycle
                  // 1200, listW 400 and scroll -700 put it at 500, right after both boards.
                  for ( listX=savedScroll; listX+listW<0; listX+=cycle ) { }
                  }
               else listX=savedScroll;

               // Placed at its cycle position and measured again for its preferred height.
               panels[6].setBounds( listX,mainH+top,listW,sideAvail );
               panels[6].measure( null,panels[6].bounds,attach );
               int prefH=panels[6].savedBounds[3];
               int gap;
               // When the strip leaves spare height, the list grows toward its preferred height
               // and a third of the remaining spare, capped by gapShift, becomes a gap above it.
               if ( sideH != 0&&mainH+top+Math.min( prefH,sideH ) < avail )
                  {
                  if ( prefH>sideH )
                     sideH=Math.min( avail-mainH-top,prefH );
                  gap=( avail-mainH-top-Math.min( prefH,sideH ) )/3;
                  if ( gap>lineH<<gapShift ) gap=lineH<<gapShift;
                  int grown=sideH+gap;
                  // The strip shrinks by the gap when strip, bar row and two gaps would overflow;
                  // otherwise it grows by the gap within what remains.
                  if ( sideAvail+gap+barHeight+mainH+top+gap>avail )
                     sideAvail=avail-mainH-top-gap;
                  else sideAvail=Math.min( grown,avail-mainH-top-gap );
                  panels[6].setBounds( listX,mainH+top+gap,listW,sideAvail );
                  }
               else if ( sideH != 0&&sideAvail+barHeight+mainH+top+0>avail )
                  {
                  // A strip that would run past the bottom with the bar row is cut to the space
                  // left, with no gap.
                  sideAvail=avail-mainH-top-0;
                  gap=0;
                  }
               else gap=0;

               // The player board follows the list within the cycle and wraps like it.
               int boardX=savedScroll+listW;
               if ( cycle>0 )
                  {
                  for ( ; boardX+colW<0; boardX+=cycle ) { }
                  }
               playerBoard.setBounds( boardX,mainH+top+gap,colW,sideAvail );
               // The opponent board comes one column later; left is reused here as its x.
               for ( left=savedScroll+listW+colW; left+halfCol<0&&cycle>0; left+=cycle ) { }
               if ( left!=0 ) left+=0;
               opponentBoard.setBounds( left,mainH+top+gap,colW,sideAvail );
               // Stored back, so the next drag continues from the wrapped value.
               if ( !Component.updatePending ) this.dragDeltaY=savedScroll;
               }
            }
         else if ( splitTab )
            {
            // Split tab: the side list spans the width at the top and the lists go under it.
            panels[6].setBounds( left,top,w-left,sideH );
            // Rows that fit under both headers, the main list's and list 2's.
            int fitRows=( mainH-header-header )/lineH;
            int totalsRows=panels[2].model.validCount;
            boolean roomForTotals;
            // No room for list 2 when six rows or fewer fit and that is no more than its rows, the
            // main rows and two more.
            if ( fitRows<=6&&fitRows<=totalsRows+rows+2 ) roomForTotals=false;
            else roomForTotals=true;
            if ( totalsRows>0&&roomForTotals )
               {
               // List 2 wants its rows plus one but leaves the main list its rows plus one, with
               // at least 2: e.g. fitRows 12, 5 main rows and 8 in list 2 want 9 and get 12-5-1 =
               // 6.
               int shown=totalsRows+1;
               if ( shown+rows+1>fitRows )
                  {
                  shown=fitRows-rows-1;
                  if ( shown<2 ) shown=2;
                  }
               panels[2].measure( null,panels[tab].bounds,attach );
               // List 2's height: its rows plus the button row, plus its own header.
               int totalsH=( shown+1 )*lineH+panels[2].rowHeight;
               // When the main list's full height leaves room for list 2, the main list is cut to
               // about its full height; otherwise it gives up list 2's height.
               int listH=mainH-( fullH<avail-top-sideH-totalsH-trimmed ? avail-top-sideH-fullH-trimmed : totalsH );
               panels[0].setBounds( left,top+sideH,w-left,listH );
               panels[1].setBounds( left,top+sideH,w-left,listH );
               // splitY is where the button row begins; list 2 starts one row lower and runs to
               // the bottom row.
               int splitY=listH+( top+sideH );
               panels[2].setBounds( left,splitY+lineH,w-left,avail-splitY-lineH );
               tabButtons[0].setBounds( left,splitY,Font.stringWidthAt( 6,0,tabButtons[0].name )+unitRow+spacing,lineH );
               }
            else
               {
               // Without room for list 2, a checked button still shows at the bottom of the main
               // list, which loses that row; otherwise the button gets zero bounds.
               if ( roomForTotals&&tabButtons[0].isChecked() )
                  {
                  tabButtons[0].setBounds( left,top+sideH+mainH-lineH,Font.stringWidthAt( 6,0,tabButtons[0].name )+unitRow+spacing,lineH );
                  mainH-=lineH;
                  }
               else
                  {
                  tabButtons[0].setBounds( left,top+sideH,0,0 );
                  }
               panels[0].setBounds( left,top+sideH,w-left,mainH );
               panels[1].setBounds( left,top+sideH,w-left,mainH );
               // List 2 stays attached with zero size.
               panels[2].setBounds( left,top+sideH,0,0 );
               }
            }
         else
            {
            // Tabs 2, 3 and 5 map to list 2, 3 or 4 and button 0, 1 or 2; the loop runs exactly
            // once, for that listNo.
            int listNo;
            if ( tradesTab ) listNo=1;
            else if ( detailsTab ) listNo=2;
            else listNo=0;
            for ( ; listNo<( positionsTab ? 1 : detailsTab ? 3 : 2 ); listNo++ )
               {
               // Label width is its text plus a unit row and spacing, at most the panel width.
               int labelW=Math.min( w,Font.stringWidthAt( 6,0,tabButtons[listNo].name )+unitRow+spacing );
               // The label goes beside the mode bar when it fits within w, and below
               // the list otherwise. The recent list then starts after the label.
               if ( modeBar.savedBounds[2]+modeBar.bounds[0]+labelW>w )
                  { //label goes below the list
                  int listH;
                  if ( mainH != 0 )
                     listH=Math.min( avail-unitRow-top,mainH );
                  else listH=mainH;
                  // The list keeps one unit row free under it for the label.
                  panels[listNo+2].setBounds( left,top,w-left,listH );
                  tabButtons[listNo].setBounds( w-labelW,listH+top,labelW,unitRow );
                  if ( listH+top+unitRow>avail ) tabButtons[listNo].setBounds( w-labelW,avail,0,0 );   // no room above the mode bar: zero bounds hide it
                  }
               else
                  {
                  // The label takes the bottom row right after the tabs, and the list keeps the
                  // full main height.
                  tabButtons[listNo].setBounds( modeBar.savedBounds[2]+modeBar.bounds[0],modeBar.bounds[1],labelW,unitRow );
                  panels[listNo+2].setBounds( left,top,w-left,mainH );
                  }
               // The group list starts after the label's text.
               groupB.setBounds( tabButtons[listNo].bounds[0]+Font.stringWidthAt( 4,0,tabButtons[listNo].getName2() )+Font.halfSpace,avail,w-barHeight-modeBar.savedBounds[2],barHeight );
               }
            }
         // An open detail panel covers the whole list area over the tab lists.
         if ( leftOpen )
            leftPanel.setBounds( left,top,w-left,avail-top );
         if ( bottomOpen )
            bottomPanel.setBounds( left,top,w-left,avail-top );
         // A relayout the session asked for consumes its flag and reruns updatePanels without the
         // desktop; a resize that changed list visibility or the size class also relayouts the
         // desktop.
         if ( session2!=null && session2.relayoutRequested )
            {
            session2.relayoutRequested=false;
            this.updatePanels( false );
            }
         else if ( changedXY&&( listsShown!=wasListsShown||wasLarge!=isLarge ) )
            {
            this.updatePanels( true );
            }
         }
      }

   /**
    * Drags over the side list or a board scroll the strip unless the root desktop is locked; other
    * drags go to the session's scroller2 or to the session when the touched child's parent lies in
    * them.
    */
   @Override public void setTouchDown( int relX,int relY,int clicks,int modifiers,boolean coalesce )
      {
      Desktop currentParentPanel=findRootHost();
      if ( visible )
         {
         super.setTouchDown( relX,relY,clicks,modifiers,false );
         Component ww=activeChild;
         if ( !currentParentPanel.isLocked()&&( ww==panels[6]||ww==playerBoard||ww==opponentBoard ) )
            {
            // Twice the movement since the last event; a 15-pixel move shifts the strip by 30.
            int drag=( touchX-lastX )*2;
            // The first move of a drag records where it began, for resetDrag.
            if ( pendingOffset==0 )
               pendingOffset=lastX;
            lastX=touchX;

            // Zero movement skips the relayout.
            if ( drag!=0 )
               {
               dragDeltaY=drag+dragDeltaY;
               // Keeps the scroll within four cycles either way; Java's remainder keeps the sign,
               // so -5000 with cycle 1200 becomes -200.
               if ( cycleWidth!=0 )
                  dragDeltaY%=cycleWidth*4;
               relayoutBounds();
               invalidate();
               }
            }
         else if ( session2 != null&&online&&ww != null&&ww.parentWidget != null )
            {
            if ( ww.parentWidget.isDescendantOf( session2.scroller2 ) )
               session2.scroller2.moveRelativeTo( relX,relY,clicks,modifiers,this );
            else if ( ww.parentWidget == session2 )
               session2.moveRelativeTo( relX,relY,clicks,modifiers,this );
            }
         }
      }

   /**
    * Button releases reach the session's list panel as mode 2 with the click count.
    */
   @Override public void clearChangeFlags( int relX,int relY,int clicks,int modifiers,boolean pressed,boolean first )
      {
      Component ww=session2 == null||!online ? null : session2.scroller2.listPanel;
      if ( ww!=null&&ww.visible )ww.measureExtra( ww.offsetFrom( relX,this,0 ),ww.offsetFrom( relY,this,1 ),2,clicks,-1,-1,pressed );
      super.clearChangeFlags( relX,relY,clicks,modifiers,pressed,first );
      }

   /**
    * Item text reaches the session only while online.
    */
   @Override public void setItemText( int index,String text )
      {
      if ( online && session2 != null ) session2.setItemText( index,text );
      }

   /**
    * Checked changes are ignored here.
    */
   @Override public void setItemChecked( int index,boolean on ) { }

   /**
    * A floating session gets the background painted under it and a frame of four strips, each
    * Font.quarterHeight thick, over it.
    */
   @Override public void paint( Graphics graphics,int flags,int[] clip,int priority,FigurePainter busyBee )
      {
      int cW=this.bounds[2],cH=this.bounds[3],border=Font.quarterHeight;
      if ( session2 != null && session2.floating )
         {
         // Filled before the children paint, so they draw over it.
         graphics.setColor( graphics.stroke.background );
         graphics.fillRect( 0,0,cW,cH );
         }

      super.paint( graphics,flags,clip,priority,busyBee );
      if ( session2 != null && session2.floating )
         {
         //frame around the floating session
         int ncclr=graphics.stroke.tiles[2];
         graphics.drawArc( ncclr,0,0,cW,border,0 );
         graphics.drawArc( ncclr,0,border,border,cH-border-border,0 );
         graphics.drawArc( ncclr,cW-border,border,border,cH-border-border,0 );
         graphics.drawArc( ncclr,0,cH-border,cW,border,0 );
         }
      // On split tab 4 online, a line marks the session's lower edge when the panel is taller than
      // the session plus a row and border.
      if ( modeBar.selectedIndex==4&&online&&session2 != null&&bounds[3]>Font.lineSpacing+border+session2.bounds[3] )
         graphics.drawArc( graphics.stroke.tiles[2],0,session2.bounds[3],cW,Font.padding,0 );
      }

   /**
    * Writes the page state as query fields: the account record's state with the portfolio as pc
    * and pk, or the portfolio's state alone; parseUrl reads pc and pk and setCaption the three
    * field keys.
    */
   @Override public void appendText( TextBuilder buffer )
      {
      GlyphRun as;
      if ( session2==null ) as=null;
      else as=session2.accountRecord;
      // A session without a record loads it first, so its account can be written.
      if ( as == null&&session2 != null )
         {
         session2.loadRecord( false );
         as=session2.accountRecord;
         }
      Portfolio cpRc=navigator.portfolio;
      // Only a record with a positive type is written; it also claims the portfolio, so the
      // portfolio's own state is not written again.
      if ( as != null&&as.typeIndex > 0 )
         {
         Config.appendState( this,as,buffer );
         if ( cpRc != null )
            {
            buffer.append( "&pc=" ).append( Engine.nameForId( cpRc.typeIndex ) );
            if ( cpRc.name != null ) buffer.append( "&pk=" ).append( cpRc.name );
            cpRc=null;
            }
         }
      if ( cpRc != null ) Config.appendState( this,cpRc,buffer );
      // The tab, online and hidden-lists fields follow only when some state was written; e.g. tab
      // 2 offline with no session gives 2, 0 and 0.
      if ( buffer.length() > 0 )
         {
         buffer.append( '&' ).append( AppConstants.fieldKeys[0] ).append( '=' ).appendInt( savedMode );
         buffer.append( '&' ).append( AppConstants.fieldKeys[1] ).append( '=' ).appendInt( online ? 1 : 0 );
         // 1 only when a session exists and its scroller2 is hidden.
         buffer.append( '&' ).append( AppConstants.fieldKeys[2] ).append( '=' ).appendInt( session2 == null || session2.scroller2.visible ? 0 : 1 );
         }
      }

   /**
    * Lists 0 to 6 reload from result under keys i0 to i6; lists 7 and 8 come from the detail
    * panels instead.
    */
   @Override public void onResult( ObjectHashMap result,String message )
      {
      super.onResult( result,message );
      pageContext=result;
      for ( int no=0; no<=6; no++ )
         {
         panels[no].loadState( result,"i"+no );
         // Only tile list 6 is frozen; list 4 keeps its group id while the others clear it.
         panels[no].model.setFrozen( isTileList( no ) );
         if ( no != 4 ) panels[no].model.setGroupId( -1 );
         panels[no].host=this;
         if ( no==2||no==3 ) panels[no].model.active=true;
         }
      ((ColumnModel)panels[2].model).hideZero=ColumnModel.showSubtotals;
      ((ColumnModel)panels[3].model).groupByAll=ColumnModel.showTotals;

      ((ColumnModel)panels[1].model).hideEmpty=true;

      // The buttons follow the shared ColumnModel flags just copied into lists 2 and 3.
      tabButtons[0].setChecked( ColumnModel.showSubtotals );
      tabButtons[1].setChecked( ColumnModel.showTotals );
      panels[4].model.position=40;
      // Set to -1, as setKeyEnabledAt does before its onDataAt.
      lastUpdate=-1L;
      kind=9;
      if ( session2 != null ) session2.onResult( result,message );

      // A k parameter in the message selects that key in the navigator.
      String keyParam=Config.extractParam( message,"k" );
      if ( keyParam != null ) navigator.selectedKey=keyParam;
      }

   /**
    * Actions from the main menu widget and from the navigator's input end in a navigator selection
    * or a session change.
    */
   @Override public void onKeyDown( Event ev )
      {
      Object p=ev.getSource();
      String text=ev.getText();
      if ( p==Component.mainWidget )
         {
         // Action 1908 selects the widget's type in the navigator; 1909 selects the text.
         if ( Component.mainWidget.actionId==1908 )
            {
            navigator.selectIndex( Component.mainWidget.getWidgetType(),true,false );
            refresh();
            }
         else if ( Component.mainWidget.actionId==1909 ) navigator.setSelection( text,true,true,online );
         else
            {
            String name=null;
            int typeCode=0;
            // A menu text matched against the status strings gives a name and its type code.
            String[] entries=getStatusStrings();
            if ( entries!=null&&text!=null )
               {
               //entries come in groups of four: name, type code, label, spare
               for ( int no=0; no+3 < entries.length; no+=4 )
                  if ( text.equals( entries[no+2] ) ) { name=entries[no]; typeCode=TradePanel3.classifyCode( entries[no+1] );break; }
               }

            // VC.getTypeIndex of the matched name picks the outcome: 0 opens the session of the
            // matched type, 1 closes an online session, any other value posts the portfolio and
            // account events and runs the text as an action.
            int typeIndex=VC.getTypeIndex( name );
            if ( typeIndex!=0&&typeIndex!=1 )
               {
               Config.postEvent( 34,navigator.portfolio );
               if ( session2 != null ) Config.postEvent( 32,session2.accountRecord );
               Config.runAction( this,text,null,this,null,Component.mainWidget.containsKey( ListTables.defaultNames[7] ),false,true );
               }
            else if ( typeIndex==0 )
               setMode( true,TradePanel3.typeLetter( typeCode ),null,false );
            else if ( online )
               setMode( false,null,null,false );
            }
         }
      else if ( p==navigator.input )
         {
         // A chosen record selects its name; otherwise typed text selects when the popup type is
         // 0, trimmed and only when not empty.
         GlyphRun as=(GlyphRun)ev.getPayload();
         if ( as != null&&as.name != null ) navigator.setSelection( as.name,true,true,online );
         else if ( navigator.input.popupType==0&&text != null )
            {
            String trimmed=text.trim();
            if ( trimmed.length()>0 )
               navigator.setSelection( trimmed,true,true,online );
            }
         // Online, the input's scroll resets and the session view refreshes for the new selection.
         if ( session2 != null&&online )
            {
            navigator.input.dragDeltaX = 0;
            session2.refreshView( true );
            }
         }
      }

   /**
    * Dispatches taps by source in branch order; row taps on lists 0, 1, 2, 3 and 6 reach the last
    * branch, and unmatched sources go to the base class.
    */
   @Override public void onTouch( ActionEvent ev )
      {
      Object acSRC=ev.getSource();
      if ( acSRC==tabButtons[0] )
         {
         // The shared flag and list 2's model flag change together; the list then reloads and the
         // layout follows its new row count.
         ColumnModel.showSubtotals=((ColumnModel)panels[2].model).hideZero=tabButtons[0].isChecked();
         panels[2].model.reload( true );
         panels[2].reloadLayout();
         relayoutBounds();
         invalidate();
         }
      else if ( acSRC==tabButtons[1] )
         {
         ColumnModel.showTotals=((ColumnModel)panels[3].model).groupByAll=tabButtons[1].isChecked();
         panels[3].model.reload( true );
         panels[3].reloadLayout();
         relayoutBounds();
         invalidate();
         }
      else if ( acSRC==tabButtons[2] )
         {
         ColumnModel cm2=(ColumnModel)panels[4].model;
         // Checked gives level 4, else 3, as in switchMode.
         cm2.setLevel( tabButtons[2].isChecked() ? 4 : 3 );
         cm2.restart();
         }
      else if ( acSRC==scroller )
         {
         // Opens the status strings as a menu just under the scroller button.
         ProtocolHandler handler=Config.protocol;
         ListMenu menu=Component.mainWidget;
         int menuX=scroller.absoluteBounds[0];
         int menuY=scroller.absoluteBounds[1];
         handler.addBatch( menu,this,null,null,null,menuX,scroller.bounds[3]+menuY,
                           null,null,getStatusStrings(),0,0,true,null );
         }
      else if ( acSRC==groupB )
         {
         navigator.setSelection( groupB.getSelectedText(),true,true,online );
         }
      else if ( acSRC==modeBar )
         {
         switchMode( modeBar.getWidgetType() );
         }
      else if ( acSRC==trackBar )
         {
         if ( session2 != null )
            {
            if ( session2.scroller2.visible )
               {
               // With scroller2 visible a tap flips the fixed-left side; when hidden it is shown
               // fixed left.
               session2.scroller2.fixedLeft=!session2.scroller2.fixedLeft;
               session2.scroller2.firstLayout=session2.scroller2.fixedLeft;
               }
            else
               {
               ThreePaneLayout lp=session2.scroller2;
               session2.scroller2.fixedLeft=true;
               lp.firstLayout=true;
               }
            // Fixed left gives glyph 40 and jumpLabels[1]; otherwise 41 and jumpLabels[2].
            barValues[0]=(session2.scroller2.fixedLeft ? 0 : 1)+40;
            trackBar.hints=ListTables.jumpLabels[session2.scroller2.fixedLeft ? 1 : 2];
            // The side charts restart at scroll 0, and needsRedraw3 keeps scroller2 visible
            // through updatePanels.
            session2.scroller2.dragDeltaY=0;
            session2.scroller2.setVisibleFlag( true );
            needsRedraw3=true;
            updatePanels( false );
            refresh();
            }
         }
      else if ( acSRC==toggle )
         {
         // Reversing resets the horizontal scroll of lists 0 to 4; the name reads "+" while
         // reversed and "X" otherwise.
         reversed=!reversed;
         if ( reversed )
            {
            ListPainterBase a1=panels[0];
            ListPainterBase a2=panels[1];
            ListPainterBase a3=panels[2];
            ListPainterBase a4=panels[3];
            panels[4].dragDeltaX=0;
            a4.dragDeltaX=0;
            a3.dragDeltaX=0;
            a2.dragDeltaX=0;
            a1.dragDeltaX=0;
            }
         toggle.setName( reversed ? "+" : "X" );
         toggle.tooltip=ListTables.jumpLabels[0][reversed ? 11 : 10];
         this.updatePanels( false );
         }
      else if ( session2 != null&&acSRC==session2.closeButton )
         {
         // Only an online session closes here; when no root desktop is found, a floating session
         // closes through setMode like a docked one.
         if ( online )
            {
            // Closing a floating session is dismissed from its desktop and skips setMode.
            if ( session2.floating )
               {
               Desktop p=findRootHost();
               if ( p != null )
                  {
                  p.dismiss( this );
                  return;
                  }
               }
            setMode( false,null,null,false );
            }
         }
      else if ( acSRC == this.statusBar )
         {
         // The toolbar's widget type picks the session type to open.
         setMode( true,TradePanel3.typeLetter( this.statusBar.getWidgetType() ),null,false );
         }
      else if ( acSRC==panels[4] )
         {
         // A row whose column 1 text is LS or LB opens the left panel; its list becomes list 8,
         // and lastTotal -1 makes the next onDataAt relayout.
         Order as=(Order)panels[4].getItemForEvent( (HitSpot)ev.getPayload() );
         if ( as != null&&( "LS".equals( as.getText( 1 ) )||"LB".equals( as.getText( 1 ) ) ) )
            {
            leftPanel=CompanyPanel.attach( as,leftPanel,online );
            if ( leftPanel != null )
               {
               panels[8]=leftPanel.detailPanel;
               leftOpen=true;
               lastTotal=-1;
               this.updatePanels( false );
               }
            }
         }
      else if ( acSRC != panels[0] && acSRC != panels[1] && acSRC != panels[6]
            && acSRC != panels[2] && acSRC != panels[3] )
         {
         super.onTouch( ev );
         }
      else
         {
         // Row taps on lists 0, 1, 2, 3 and 6: a label means a menu pick, no label a plain tap.
         Object payload = ev.getPayload();
         String side = null;
         if ( payload!=null && payload instanceof HitSpot )
            {
            HitSpot trapped=(HitSpot)payload;
            String label=trapped.label;
            String code=null;
            boolean useActions=false;
            // Spots 11 and 12 of list 2: 12 adds the order's rows in mode 0, 11 asks for code C.
            if ( acSRC == panels[2] && ( trapped.index == 11 || trapped.index == 12 ) )
               {
               if ( trapped.index == 12 )
                  {
                  TradePanel3.appendOrderRows( (Order)trapped.tag,this,owner,0 );
                  code=null;
                  side=null;
                  }
               else
                  {
                  code="C";
                  side=null;
                  }
               }
            else if ( label!=null )
               {
               // Cleared so the spot does not carry this pick into a later tap.
               trapped.label=null;
               // The first pick opens the bottom detail panel, whose list becomes list 7; the
               // checks below still run for the same label.
               if ( label.equals( ListTables.symbolTexts[5][0] ) )
                  {
                  bottomPanel=DetailPanel.openDetail( trapped,panels[2],bottomPanel,null,online );
                  if ( bottomPanel != null )
                     {
                     panels[7]=bottomPanel.detailPanel;
                     bottomOpen=true;
                     lastTotal=-1;
                     this.updatePanels( false );
                     }
                  }
               // Picks 8, 12 and 14 add the order's rows in modes 0, 1 and 2.
               if ( label.equals( ListTables.symbolTexts[5][8] ) )
                  {
                  TradePanel3.appendOrderRows( (Order)trapped.tag,this,owner,0 );
                  code=null;
                  side=null;
                  }
               else if ( label.equals( ListTables.symbolTexts[5][12] ) )
                  {
                  TradePanel3.appendOrderRows( (Order)trapped.tag,this,owner,1 );
                  code=null;
                  side=null;
                  }
               else if ( label.equals( ListTables.symbolTexts[5][14] ) )
                  {
                  TradePanel3.appendOrderRows( (Order)trapped.tag,this,owner,2 );
                  code=null;
                  side=null;
                  }
               else
                  {
                  // The pick maps to a session type: on list 2, picks 2 and 6 give types 4 and 2;
                  // on lists 0 and 1, picks 0 and 2 of symbolTexts[2] give types 0 and 1; other
                  // lists give none.
                  if ( acSRC!=panels[0] && acSRC!=panels[1] )
                     {
                     if ( acSRC==panels[2] )
                        {
                        if ( label.equals( ListTables.symbolTexts[5][2] ) )
                           code=TradePanel3.typeLetter( 4 );
                        else if ( label.equals( ListTables.symbolTexts[5][6] ) )
                           code=TradePanel3.typeLetter( 2 );
                        else code=null;
                        }
                     else code=null;
                     }
                  else if ( label.equals( ListTables.symbolTexts[2][0] ) )
                     code=TradePanel3.typeLetter( 0 );
                  else if ( label.equals( ListTables.symbolTexts[2][2] ) )
                     code=TradePanel3.typeLetter( 1 );
                  else code=null;

                  // Offline or without a type, the pick runs as an action on the row and handling
                  // stops.
                  if ( !online||code==null )
                     {
                     Config.runAction( this,label,trapped.tag,null,trapped,false,true,false );
                     return;
                     }
                  side=null;
                  }
               }
            else
               {
               // A plain tap with no clicks on list 0 or 1 takes the side from the order's column
               // 2 (2 gives type 0, else type 1); online it opens when the order differs from the
               // session's current one.
               if ( ( acSRC==panels[0] || acSRC == panels[1] )&&ev.getClicks()==0 )
                  {
                  Order nr=(Order)trapped.tag;
                  side=nr != null ? TradePanel3.typeLetter( 2==nr.getInt( 2 ) ? 0 : 1 ) : null;
                  if ( nr!=null&&nr != ( session2==null ? null : session2.currentOrder )&&online )
                     code=side;
                  }
               useActions=true;
               }

            // When resolveCode opens the session, no menu and no setMode follow; otherwise status
            // 1001 skips the lookup when there is neither code nor side, or when online.
            int status;
            if ( code != null&&resolveCode( null,code,trapped.tag,trapped,false )==0 )
               {
               useActions=false;
               status=1001;
               code=null;
               }
            else if ( code==null&&side==null||online )
               status=1001;
            else
               {
               // Offline with a code or side, the root screen looks the spot up by label, falling
               // back to the side, else the code; a status of 0 or 1 clears the code, and 0 with
               // an inactive root screen also drops the menu.
               WidgetCallbacks callbacks=Config.rootScreen;
               if ( label==null )
                  {
                  if ( side==null ) label=code;
                  else label=side;
                  }
               status=callbacks.lookupIndex( trapped,this,label,findRootHost() );
               if ( status<=1 )
                  {
                  if ( status==0&&!Config.rootScreen.isActive() )
                     {
                     useActions=false;
                     code=null;
                     }
                  else code=null;
                  }
               }
            // The menu gets the tap's click count, except that lists 2 and 3 pass 1; its mode
            // argument is 0 only when no code is left and status is positive.
            if ( useActions )
               Config.rootScreen.showItems( (HitSpot)payload,acSRC!=panels[2]&&acSRC!=panels[3] ? ev.getClicks() : 1,this,
                        getStrings( trapped,false ),acceptsObject( payload ),false,code==null&&status>0 ? 0 : 1,4064 );
            // A code still set opens the session anchored on the row, flagged as a list click for
            // lists 0 and 1.
            if ( code != null )
               setMode( true,code,trapped.tag,acSRC==panels[0] || acSRC == panels[1] );
            }
         }
      }

   /**
    * Add the navigator bar at the top.
    */
   @Override public void hideChild( Component results )
      {
      // The navigator bar gets the menu button, the navigator's parts, the toolbar and, only while
      // online, the session's close button.
      results.addChild( scroller );
      navigator.hideChild( results );
      results.addChild( statusBar );
      if ( session2 != null )results.showChild( session2.closeButton,online );
      }

   /**
    * Lay out navigator bar at the top of the main desktop.
    */
   @Override public void layoutChild( Component results,int cW,int cH,int cTop,Component fb2 )
      {
      // Measured first for the toolbar's preferred width.
      statusBar.measure( null,statusBar.bounds,0 );
      int margin=Font.quarterHeight;
      int barW=statusBar.savedBounds[2];
      // Here cTop is an x position along the bar, and rightBound is the bar's height.
      int rightBound=results.bounds[3];
      int rowH=Font.lineSpacing;
      // Menu button at the right end, one row wide.
      scroller.setBounds( cW-rowH,0,rowH,cH );
      int right=cW-rowH;
      // A desktop parent gets a corner inset of the toolbar width less the margin.
      if ( fb2 instanceof Desktop ) ( (Desktop)fb2 ).cornerInset=barW-margin;
      // The strip takes the bar's height: padded by Font.padding (16 dp) above and below, its words lay under the bar.
      int pad=0;
      int afterBar;
      // When the bar starts one row in and this panel sits right of it with room for the toolbar,
      // the menu and two bar heights, the toolbar goes left of this panel's x; otherwise it sits
      // at cTop and cTop moves past it.
      if ( cTop==rowH&&bounds[0]>results.bounds[0]&&bounds[0]>rowH+barW&&right-bounds[0]>rightBound*2+barW )
         {
         right=Math.min( bounds[0],right-barW-rightBound-rightBound );
         statusBar.setBounds( right,pad,barW,rightBound+pad+pad );
         afterBar=right+barW;
         }
      else
         {
         statusBar.setBounds( cTop,pad,barW,rightBound+pad+pad );
         cTop+=barW;
         afterBar=0;
         }

      // Online, the close button follows the toolbar: at cTop when the toolbar took cTop, else one
      // button width past the toolbar's end.
      if ( online&&session2 != null )
         {
         int preferredW=Font.unit*5;
         int myW=Math.max( preferredW,session2.bounds[2] );
         int buttonW=rightBound-margin;
         int plusW=cTop+myW-barW-buttonW-buttonW;
         if ( afterBar == 0 )
            {
            // With room on the right, cTop moves right by the session width less the toolbar, a
            // row and two bar heights, when that is positive.
            if ( right-plusW>preferredW+rowH*3 )
               cTop=Math.max( cTop,cTop+myW-barW-rowH-rightBound-rightBound );
            session2.closeButton.setBounds( cTop,0,buttonW,rightBound );
            cTop+=buttonW;
            }
         else
            {
            session2.closeButton.setBounds( afterBar+buttonW,0,buttonW,rightBound );
            }
         }

      // On a bar too narrow for the strip beside the navigator's name rows (its text and side rows,
      // four units each), the navigator takes the bar's row, and the strip, the close button and the
      // menu button a second row under it: the desktop makes the bar as tall as its parts.
      if ( afterBar==0&&right-cTop<Font.lineHeight*9 )
         {
         statusBar.setBounds( 0,rightBound,barW,rightBound );
         if ( online&&session2 != null ) session2.closeButton.setBounds( barW,rightBound,session2.closeButton.bounds[2],rightBound );
         scroller.setBounds( cW-rowH,rightBound,rowH,rightBound );
         // The navigator then gets the whole first row.
         cTop=0;
         right=cW;
         }
      // The navigator fills from cTop to right, at the bar's height.
      navigator.layoutArea( results,cTop,right-cTop,rightBound );
      }

   @Override public void onDataAt( Object src,long ts )
      {
      boolean sumChanged=true;
      // Only a repaintable panel takes data.
      if ( repaintable )
         {
         navigator.onDataAt( src,ts );
         // Newest sync stamp of the portfolio and of every list, compared with ts by checkTimeout.
         long columnTS=-1L;
         Portfolio cpRc=navigator.portfolio;
         if ( cpRc != null )
            columnTS=cpRc.minValue;
         for ( int no=0; no < 9; no++ )
            if ( panels[no] != null&&panels[no].model != null )
               columnTS=Math.max( columnTS,panels[no].model.lastSync );
         if ( bottomOpen ) bottomPanel.onDataAt( src,ts );
         if ( checkTimeout( columnTS,ts ) )
            {
            lastUpdate=columnTS;
            // Charts rebuild only while the opponent board is attached.
            if ( opponentBoard.parentWidget != null )
               {
               updateMainChart( 0 );
               updateAuxChart( 0 );
               }
            // Same choice of counted list as in setBounds.
            int mode2=modeBar.selectedIndex;
            int shown;
            if ( bottomOpen ) shown=7;
            else if ( leftOpen ) shown=8;
            else if ( mode2>0&&mode2<=5&&mode2!=4 ) shown=mode2;
            else shown=0;
            if ( panels[shown].model != null )
               {
               int ae=panels[shown].model.validCount;
               // The count adds the list's rowHeight to its rows, and the side items to that; a
               // change resets that list's scroll and relayouts.
               int height=( panels[shown].model.shown ? 1 : 0 )+ae+panels[shown].rowHeight;
               int numRows=panels[6].itemCount+height;
               boolean totalChanged=this.lastTotal!=numRows;
               this.lastTotal=numRows;
               // On split tab 4, list 2's count is tracked too, and a change resets its scroll.
               if ( mode2 == 4&&panels[2].model != null )
                  {
                  int ae1=panels[2].model.validCount;
                  int sum=( panels[2].model.shown ? 1 : 0 )+ae1+panels[2].rowHeight;
                  if ( this.lastSum==sum ) sumChanged=false;
                  this.lastSum=sum;
                  }
               else sumChanged=false;
               if ( totalChanged||sumChanged )
                  {
                  if ( sumChanged ) panels[2].dragDeltaX=0;
                  if ( totalChanged ) panels[shown].dragDeltaX=0;
                  if ( leftOpen ) leftPanel.onDataAt( src,ts );
                  relayoutBounds();
                  }
               }
            OrderList table=Config.loadList( 33,false );
            // The group list reloads from list 33, editable when that list is writable.
            if ( table != null ) groupB.setItemsFrom( table.records,this,navigator.info,false,table.isWritable() );

            // With a nonzero ts, the kind 27 NL changes are requested for the main list's title,
            // as setKeyEnabled(false) does.
            if ( ts!=0L&&showChart&&panels[0].model != null )
               setKeyEnabled( panels[0].model.getTitle(),false );
            invalidate();
            }
         if ( online&&session2 != null ) session2.onDataAt( src,ts );
         Engine cache=Config.engine;
         // A childCount2 of -1, set on first open in openItem, requests a one-time refresh of the kind
         // once the cache is ready.
         if ( childCount2<0&&cache!=null&&cache.ready )
            {
            // Reset first, so the refresh runs once.
            childCount2=0;
            Config.engine.processFlag( kind,false );
            }
         }
      }

   /**
    * Rows for the status menu, built from the account record when a session exists; onKeyDown
    * reads them in groups of four.
    */
   @Override public String[] getStatusStrings()
      {
      return buildRows( session2 != null ? session2.accountRecord : null,14 );
      }

   @Override public void parseUrl( Object o,boolean trueDn )
      {
      // Whether a named record existed before, so a restored one is selected in the navigator only
      // when new.
      boolean hadSession=this.session != null && this.session.name != null;
      boolean forward;
      // A type-9 record selects its name in the navigator unless editable, and is not passed on to
      // the session.
      if ( o instanceof GlyphRun && 9==( (GlyphRun)o ).typeIndex )
         {
         if ( !isEditable( 4096 ) )
            navigator.setSelection( ( (GlyphRun)o ).name,false,true,false,false );
         forward=false;
         }
      else forward=true;
      // The first null call restores the page from urlQuery.
      if ( o == null && !initialized )
         {
         super.parseUrl( o,trueDn );
         GlyphRun previous=this.session;
         // A restored record other than type 9 is replaced by the pc and pk record that appendText
         // wrote, when that has a name and a positive type; the old one is reopened in the session
         // after setCaption.
         if ( previous != null && previous.typeIndex!=9 )
            {
            this.session=null;
            GlyphRun fromQuery=new GlyphRun( Engine.internName( Config.extractParam( urlQuery,"pc" ) ),Config.extractParam( urlQuery,"pk" ) );
            if ( fromQuery != null && fromQuery.name != null && fromQuery.typeIndex>0 )
               this.session=fromQuery;
            }
         else previous=null;
         // Applies the tab, online and session fields of the query.
         setCaption( urlQuery );
         this.updatePanels( false );
         if ( previous != null && session2 != null )
            session2.showItem( previous,session2.modeCode,false );
         if ( !hadSession && this.session != null && this.session.name != null )
            navigator.setSelection( this.session.name,false,true,false,false );
         }
      // The first call arms the one-time chart refresh when charts show; later calls on a laid-out
      // panel post event 34 with the portfolio.
      initialized=true;
      if ( !initialized3 )
         {
         if ( showChart ) childCount2=-1;
         initialized3=true;
         }
      else if ( bounds[2]!=0 ) Config.postEvent( 34,navigator.portfolio );
      if ( forward && session2 != null )
         session2.parseUrl( o,trueDn );
      // With no session record, or a refresh still pending, onDataAt runs at once with ts 0.
      if ( this.session == null || childCount2 < 0 ) onDataAt( null,0L );
      }

   @Override public void setCaption( String args )
      {
      if ( args!=null )
         {
         // A positive first field shows that tab without animation.
         int n=Config.parseIntParam( args,AppConstants.fieldKeys[0] );
         if ( n > 0 ) showTab( n,false );
         // A positive second field creates a B session if needed and goes online directly, without
         // setMode; TradePanel2 instances skip this.
         if ( Config.parseIntParam( args,AppConstants.fieldKeys[1] )>0 && !( this instanceof TradePanel2 ) )
            {
            if ( session2==null )
               session2=TradePanel3.create( this,"B",null,pageContext,statusBar,navigator,false,null,panels,tabButtons );
            online=true;
            lastMode=-1;
            Config.parseIntParam( args,AppConstants.fieldKeys[2] );
            index=8128;
            needsRedraw3=true;
            session2.scroller2.setVisibleFlag( true );
            session2.setLive( true );
            trackBar.setVisibleFlag( true );
            }
         boolean b3=online;
         String code;
         //an "o" prefix followed by a type letter opens that session type
         if ( args != null && args.length()>1&&args.charAt( 0 )=='o' )
            {
            // e.g. "oS" gives code "S"; any other letter after o gives no code.
            char cc=args.charAt( 1 );
            if ( cc=='B'||cc=='S'||cc=='C'||cc=='G' )
               code=args.substring( 1 );
            else code=null;
            }
         else code=null;

         // A new session is created with this code, so the code is cleared and not opened again
         // below; an existing session keeps it for openCode.
         if ( code!=null )
            {
            if ( session2==null )
               {
               session2=TradePanel3.create( this,code,null,pageContext,statusBar,navigator,false,null,panels,tabButtons );
               code=null;
               b3=true;
               }
            else b3=true;
            }
         else if ( args.equals( "p" ) )
            b3=false;
         // Only a change of state runs setMode: an o code asks for online, "p" alone for offline,
         // and anything else keeps the state.
         if ( b3!=online )
            {
            lastMode=-1;
            setMode( b3,code,null,false );
            if ( session2 != null )
               {
               // The session is removed and re-added only when going online; scroller2 and the
               // track bar follow b3.
               showChild( session2,false );
               if ( b3 ) showChild( session2,b3 );
               showChild( session2.scroller2,b3 );
               showChild( trackBar,b3 );
               session2.scroller2.setVisibleFlag( b3&&( session2.orderState==0||needsRedraw3 ) );
               }
            // tier follows online, as in setMode.
            tier=b3 ? 16 : 15;
            }
         if ( b3 ) session2.refreshView( false );
         if ( code!=null ) session2.openCode( code,null,null,true,false );
         // A session left offline is read-only.
         if ( session2 != null ) session2.setReadOnly( !b3 );
         }
      }

   /**
    * With charts shown, true requests the CODE_PB_PO_PR_PC changes of kind for the code, and false
    * the CODE_NL changes under kind 27.
    */
   @Override public void setKeyEnabled( String code,boolean b )
      {
      if ( showChart )
         {
         if ( b )
            Config.engine.requestChangesNow( kind,code,Engine.CODE_PB_PO_PR_PC );
         else
            Config.engine.requestChangesNow( 27,code,Engine.CODE_NL );
         }
      }

   @Override public void setKeyEnabledAt( String primaryKey,boolean forProvider,int c )
      {
      // When the main list accepts the key, open detail panels close (toggleState shuts one per
      // call, so two calls close both) and the chart changes for the new title are requested.
      if ( primaryKey != null&&panels[0].applyFilter( kind,primaryKey ) )
         {
         if ( leftOpen )
            toggleState();
         if ( bottomOpen )
            toggleState();
         refresh();
         if ( showChart )
            setKeyEnabled( panels[0].model.getTitle(),true );
         }
      Order as=session2==null ? null : session2.currentOrder;
      // The session's order is dropped when its column 0 text is not the new key.
      if ( as != null&&primaryKey != null&&!primaryKey.equals( as.getText( 0 ) ) ) session2.currentOrder=null;
      // The key becomes this panel's session record, which updatePanels and switchMode filter by.
      session=new GlyphRun( kind,primaryKey );
      // List 1 is filtered only while attached and list 4 only on tab 5; switchMode filters list 4
      // when that tab is picked.
      if ( panels[1].parentWidget != null ) panels[1].applyFilter( kind,primaryKey );
      panels[6].applyFilter( kind,primaryKey );
      panels[2].applyFilter( kind,primaryKey );
      panels[3].applyFilter( kind,primaryKey );
      if ( modeBar.selectedIndex==5 ) panels[4].applyFilter( kind,primaryKey );
      // List 5 takes the symbol and both charts rebuild from it.
      panels[5].model.setSymbol( kind,primaryKey );
      updateMainChart( 0 );
      updateAuxChart( 0 );

      if ( session2 != null )
         {
         session2.setKeyEnabledAt( primaryKey,forProvider,c );
         // An online session refreshes when c is nonzero and its page differs from lastMode.
         if ( online&&c != 0&&lastMode != session2.getPage() ) session2.refreshView( true );
         }
      // A c of 100 also hands the portfolio to the root screen.
      if ( c==100 )
         {
         Desktop d=findRootHost();
         if ( d!=null )
            Config.rootScreen.handleEvent( navigator.portfolio,this,null,d,4096,false,0,false );
         }

      relayoutBounds();
      // Set to -1 before onDataAt runs at once with ts 0.
      lastUpdate=-1L;
      onDataAt( null,0L );
      }

   @Override public void setActive( boolean onV )
      {
      if ( online&&session2 != null )
         session2.setActive( onV );
      }

   /**
    * The online parameter shadows the field, which is read as this.online; the first call creates
    * the session with code and anchor and moves it to the navigator's portfolio.
    */
   void setMode( boolean online,String code,Object anchor,boolean usefed )
      {
      boolean wasOnline=this.online;
      if ( session2 == null )
         {
         session2=TradePanel3.create( this,code,anchor,pageContext,statusBar,navigator,false,null,this.panels,tabButtons );
         if ( navigator.portfolio != Config.portfolioFor( session2.portfolioIndex ) )
            {
            int newIndex=Config.indexFor( navigator.portfolio,session2.portfolioIndex );
            if ( session2.portfolioIndex != newIndex ) session2.switchPortfolio( newIndex );
            }
         }
      boolean needsDesktop=false;
      // A change of online resets lastMode, shows or hides the track bar and sets the detail
      // panels' editable and compact flags.
      if ( online != this.online )
         {
         this.online=online;
         lastMode=-1;
         trackBar.setVisibleFlag( online );
         needsDesktop=true;
         if ( leftPanel!=null ) leftPanel.editable=this.online;
         if ( bottomPanel!=null ) bottomPanel.compact=this.online;
         }
      boolean dsp=true;
      if ( online )
         {
         // An anchor is shown in the session and skips the refresh at the end; without one, a code
         // that is not a call code is opened.
         if ( anchor != null )
            {
            session2.showItem( anchor,code,usefed );
            dsp=false;
            }
         else if ( !Portfolio.isCallCode( code ))
            {
            session2.openCode( code,null,null,true,false );
            }
         }
      if ( wasOnline != this.online )
         {
         // Leaving online while editing reopens the session's last code.
         if ( wasOnline&&session2.editing )
            {
            String last=session2.lastCode;
            if ( last != null ) session2.openCode( last,null,null,false,!online );
            }

         // Going offline rebuilds the charts unless mode is 1 or 2.
         if ( !this.online&&mode != 1&&mode != 2 )
            {
            updateMainChart( 0 );
            updateAuxChart( 0 );
            }

         // Going online keeps scroller2 visible through needsRedraw3.
         if ( this.online&&!wasOnline )
            {
            needsRedraw3=true;
            }
         session2.setReadOnly( !this.online );
         session2.scroller2.setVisibleFlag( online&&( session2.orderState==0||needsRedraw3 ) );
         session2.setLive( online );
         trackBar.setVisibleFlag( online );
         refresh();
         }
      // index follows online: 8128 online, 4096 offline, as in the constructor and setCaption.
      this.index=online ? 8128 : 4096;
      updatePanels( false );
      // A change of online also changes tier and relayouts this panel and the root desktop.
      if ( needsDesktop )
         {
         tier=online ? 16 : 15;
         relayoutBounds();
         Desktop fb2=findRootHost();
         if ( fb2 != null )
            fb2.relayout();
         }
      // Without an anchor, an online session reshows its current order.
      if ( online&&anchor==null&&session2.currentOrder != null ) session2.showItem( session2.currentOrder,code,false );
      if ( online&&dsp ) session2.refreshView( false );
      invalidate();
      }

   /**
    * Only list 6 is a tile list: a ListView, and the one frozen in onResult.
    */
   boolean isTileList( int no )
      {
      return no==6;
      }

   /**
    * A record matches this panel's session record or, online, the session's account record.
    */
   @Override public boolean matchesSession( GlyphRun svRc )
      {
      if ( svRc != null )
         {
         if ( svRc.matchesAny( session ) )
            return true;
         if ( online&&session2 != null )
            return svRc.matchesAny( session2.accountRecord );
         }
      return false;
      }

   /**
    * With drop false this only answers whether the spot would be taken; with drop true it acts.
    * Order bits 0xfe0 on an enabled record open a session anchored on it (type B when none
    * exists), bit 0x1000 loads the record through parseUrl, and both refuse while the session
    * edits.
    */
   @Override public boolean dispatchHit( HitSpot spot,int x,int y,Component target,boolean drop )
      {
      Object tag=spot.tag;
      if ( ( spot.order&0xfe0 ) != 0&&tag instanceof GlyphRun )
         {
         if ( session2 == null||!session2.editing )
            {
            GlyphRun rec=(GlyphRun)tag;
            if ( Config.isEnabled( 7,( rec.getParent() != null ? rec.getParent() : rec ).typeIndex ) )
               {
               if ( drop ) setMode( true,session2 == null ? "B" : session2.modeCode,tag,true );
               return true;
               }
            }
         }
      else if ( ( spot.order&0x1000 ) != 0&&tag instanceof GlyphRun&&( session2 == null||!session2.editing ) )
         {
         if ( drop ) parseUrl( tag,false );
         return true;
         }
      return false;
      }

   /**
    * Only spots of lists 0 and 1 count; onTouch passes the answer to the menu.
    */
   @Override public boolean acceptsObject( Object o )
      {
      HitSpot spot;
      if ( o != null&&o instanceof HitSpot ) spot=(HitSpot)o;
      else spot=null;
      return spot != null&&( spot.owner==panels[0]||spot.owner==panels[1] );
      }

   /**
    * Menu picks for a row: lists 0 and 1 use symbolTexts[2] for sell types, else [9]; list 2 uses
    * TradePanel3.pickLabels, and onTouch matches list 2's picks against symbolTexts[5].
    */
   @Override public String[] getStrings( HitSpot spot,boolean all )
      {
      if ( spot != null&&spot.tag instanceof Order )
         {
         if ( spot.owner==panels[0]||spot.owner==panels[1] )
            return ListTables.symbolTexts[Portfolio.isSellType( (Quotable)(Order)spot.tag ) ? 2 : 9];
         if ( spot.owner==panels[2] )
            return TradePanel3.pickLabels( (Order)spot.tag,false,false );
         }
      return null;
      }

   /**
    * Codes beginning P2, PI or MC resolve to the portfolio; any other code, null included, to the
    * session's account record or null.
    */
   @Override public GlyphRun lookupRecord( String code )
      {
      return code != null&&( code.startsWith( "P2" )||code.startsWith( "PI" )||code.startsWith( "MC" ) ) ? navigator.portfolio
            : session2 != null ? session2.accountRecord : null;
      }

   /**
    * Rebuilds playerBoard's chart from list 5's model with flags 5, 4, 5; it needs both that model
    * and a portfolio.
    */
   void updateMainChart( int p0 )
      {
      chartValues[0]=p0;
      chartFlags[0]=5;
      chartFlags[1]=4;
      chartFlags[2]=5;
      Portfolio a=navigator.portfolio;
      double acs;
      // Portfolio value 38 becomes the chart's remainder, with negatives raised to 0.
      if ( a != null ) acs=Math.max( 0.0,a.values[38] );
      else acs=0.0;
      if ( panels[5].model != null&&a != null )
         {
         DataSet i=DataSet.fromChart( panels[5].model,chartValues,chartFlags,0,0,true,mainChart,false );
         // A null set keeps mainChart but clears the board's data set.
         if ( i != null )
            {
            mainChart=i;
            i.color=Colors.palette[4][0];
            if ( playerBoard.textBuffer==null )
               playerBoard.textBuffer=new TextBuilder();
            i.fillLabels( owner,0.0,acs,true,true,playerBoard.textBuffer );
            i.group=ColorTable.lastDropIndex;
            }
         playerBoard.dataSet=i;
         playerBoard.remainder=acs;
         playerBoard.summaryText=TradePricer.currency;
         playerBoard.caption=a==null ? null : a.fields[4];
         playerBoard.summary=a==null ? 0.0 : a.values[47];
         playerBoard.change=a==null ? 0.0 : a.values[48];
         }
      }

   @Override public void resetDrag( int x,int y )
      {
      super.resetDrag( x,y );
      int scroll=dragDeltaY;
      // Online, the session parts also end their drags.
      if ( session2 != null&&online )
         {
         session2.scroller2.moveRelative( x,y,this );
         session2.moveRelative( x,y,this );
         }
      // Only a scroll changed since the last snap is snapped.
      if ( lastScroll != scroll )
         {
         lastScroll=scroll;
         int width=bounds[2];
         int target=touchX-lastX+scroll;
         int rowH=Font.lineSpacing;
         int unitRow=Font.padding+rowH;
         // Same column width as setBounds.
         boolean wide=width>unitRow<<4;
         if ( width>unitRow<<5 ) width/=3;
         else if ( wide ) width-=width/2;
         //snap the scroll position to a whole column
         int biased=target+( pendingOffset>touchX ? -width/5 : width/5 );
         // Rounds to a whole column, nudged a fifth of a column in the drag's direction: with
         // width 400 and target -250, a left drag gives -530/400 = -1, so -400, and a right drag
         // gives -370/400 = 0, so 0.
         this.dragDeltaY=width*( ( ( target<0 ? -width/2 : width/2 )+biased )/width );
         pendingOffset=0;
         if ( lastScroll != this.dragDeltaY )
            {
            lastScroll=this.dragDeltaY;
            relayoutBounds();
            }
         }
      panels[6].moveRelative( x,y,this );
      invalidate();
      }

   /**
    * Online, drag starts also go to the session and its scroller2.
    */
   @Override public void beginDrag( int x,int y,int dx,int dy )
      {
      super.beginDrag( x,y,dx,dy );
      if ( session2 != null&&online )
         {
         session2.setBoundsIn( x,y,dx,dy,this );
         session2.scroller2.setBoundsIn( x,y,dx,dy,this );
         }
      }

   /**
    * Each step of the scroll animation that showTab starts sets the scroll, relayouts, and
    * repaints from the opponent board's top down.
    */
   @Override public void layoutExtra( int id,int step,int value,int v1,int v2,int v3,boolean last )
      {
      this.dragDeltaY=value;
      relayoutBounds();
      Desktop panel=findRootHost();
      if ( panel != null )
         panel.clipAndRepaint( absoluteBounds[0],absoluteBounds[1]+opponentBoard.bounds[1],bounds[2],bounds[3]-opponentBoard.bounds[1] );
      }

   void showTab( int i,boolean animate )
      {
      lastMode=-1;
      // Animated calls come from switchMode, which has already set the tab.
      if ( !animate ) modeBar.setWidgetType( i );
      boolean doRedraw=true;
      // Tab 0 returns the strip to scroll 0, animated or at once; tabs above 2 keep the scroll,
      // and tabs 1 and 2 skip this step.
      if ( i==0 || i>2 )
         {
         int target=dragDeltaY;
         if ( i==0 )
            {
            mode=0;
            target=0;
            }
         this.updatePanels( false );

         if ( target!=dragDeltaY )
            {
            if ( animate )
               {
               // An animated move repaints through layoutExtra steps, so the final relayout is
               // skipped.
               Component.eventSink.requestMove( (Object)this,99,this.dragDeltaY,0,0,0,target,0,0,0,0,RenderThread.defaultSteps );
               doRedraw=false;
               }
            else dragDeltaY=target;
            }
         }
      // Online, needsRedraw3 clears and scroller2 hides while orderState is nonzero, which lets
      // the lists show again.
      if ( online )
         {
         needsRedraw3=false;
         if ( session2.orderState != 0 ) session2.scroller2.setVisibleFlag( false );
         }
      updatePanels( false );
      if ( doRedraw ) relayoutBounds();
      invalidate();
      }

   /**
    * Lists 7 and 8 are enabled only while their panel is open; open panels hear only a disable.
    */
   @Override public void onEnabledChanged( boolean onV )
      {
      if ( !onV )
         {
         if ( leftOpen ) leftPanel.onEnabledChanged( onV );
         if ( bottomOpen ) bottomPanel.onEnabledChanged( onV );
         }
      for ( int m=0; m < 9; m++ )
         {
         ListPainterBase a2=panels[m];
         if ( a2 != null )
            a2.onEnabledChanged( onV&&( m != 7||bottomOpen )
                  &&( m != 8||leftOpen ));
         }
      }

   /**
    * Clickable only with a detail panel open, and then when unlocked or parented by the root
    * screen.
    */
   @Override public boolean isClickable( )
      {
      return ( leftOpen||bottomOpen )&&( !locked3||parentWidget==Config.rootScreen );
      }

   /**
    * Hover at -1,-1 or outside scroller2 clears the session list's hover; inside, the position is
    * passed on in its coordinates.
    */
   @Override public void setLastPos( int mx,int my )
      {
      Component ww=session2 == null||!online ? null : session2.scroller2.listPanel;
      if ( ww!=null&&ww.visible )
         {
         if ( ( mx==-1&&my==-1 )||!session2.scroller2.containsLocal( absoluteBounds[0]+mx,absoluteBounds[1]+my ) )
            ww.measureExtra( -1,-1,0,0,-1,-1,false );
         else
            ww.measureExtra( ww.offsetFrom( mx,this,0 ),ww.offsetFrom( my,this,1 ),0,0,-1,-1,false );
         }
      super.setLastPos( mx,my );
      }

   /**
    * Closes the left panel first, else the bottom one: one panel per call.
    */
   @Override public void toggleState()
      {
      if ( leftOpen )
         {
         leftOpen=false;
         this.updatePanels( false );
         relayoutBounds();
         invalidate();
         leftPanel.setVisibleFlag( false );
         }
      else if ( bottomOpen )
         {
         bottomOpen=false;
         this.updatePanels( false );
         relayoutBounds();
         invalidate();
         bottomPanel.setVisibleFlag( false );
         }
      else if ( locked3&&this.parentWidget instanceof Desktop )
         {
         }
      }

   /**
    * Tab presses go through showTab, animated when internal.
    */
   @Override public void setPressedState( int n,boolean internal )
      {
      showTab( n,internal );
      }

   /**
    * Rebuilds opponentBoard's chart from list 5's model with flags 7, 6, 5.
    */
   void updateAuxChart( int v )
      {
      chartValues[0]=v;
      chartFlags[0]=7;
      chartFlags[1]=6;
      chartFlags[2]=5;

      if ( panels[5].model != null )
         {
         DataSet i=DataSet.fromChart( panels[5].model,chartValues,chartFlags,0,0,false,auxChart,false );
         if ( i != null )
            {
            auxChart=i;
            // Row 0 becomes a percent and row 1 its size: e.g. -0.034 gives -3.4 and 3.4; NaN and
            // zero stay as they are.
            for ( int ii=0; ii<i.length; ii++ )
               {
               double dpp=i.rawValues[0][ii];
               if ( dpp == dpp&&dpp!=0.0 ) //skips NaN and zero
                  {
                  double percent=dpp*100.0;
                  i.rawValues[0][ii]=percent;
                  double[] magnitudes=i.rawValues[1];
                  if ( percent<0.0 ) percent=-percent;
                  magnitudes[ii]=percent;
                  i.rawValues[2][ii]=i.rawValues[2][ii];
                  }
               }
            // Sorted by row 1, so by size whatever the sign.
            i.sortByValue( 1 );
            if ( opponentBoard.textBuffer==null )
               opponentBoard.textBuffer=new TextBuilder();
            i.fillLabels( owner,0.0,0.0,false,true,opponentBoard.textBuffer );
            i.group=ColorTable.lastDropIndex;
            // The board's second data row points at the sorted percents.
            i.data[1]=i.rawValues[0];
            i.color=Colors.palette[4][1];
            }
         opponentBoard.dataSet=i;
         }
      }

   /**
    * Moves the session to the navigator's portfolio when they differ.
    */
   @Override public void refresh()
      {
      if ( session2 != null&&navigator.portfolio != Config.portfolioFor( session2.portfolioIndex ) )
         {
         int newIndex=Config.indexFor( navigator.portfolio,session2.portfolioIndex );
         if ( session2.portfolioIndex != newIndex )
            {
            session2.switchPortfolio( newIndex );
            session2.invalidate();
            }
         }
      }

   /**
    * Leaving the panel clears the hover in the session's list.
    */
   @Override public void setDrawBackground( boolean exited )
      {
      super.setDrawBackground( exited );
      if ( exited )
         {
         Component ww=session2 == null||!online ? null : session2.scroller2.listPanel;
         if ( ww!=null&&ww.visible )
            ww.measureExtra( -1,-1,0,0,-1,-1,false );
         }
      }

   /**
    * flags -1 asks only about state 0 or 2; any other value is also true while the session edits.
    */
   @Override public boolean isEditable( int flags )
      {
      boolean result=false;
      if ( flags==-1 )
         {
         if ( state==0||state==2 ) result=true;
         }
      else if ( state==0||state==2||session2 != null&&session2.editing )
         result=true;
      return result;
      }

   void switchMode( int tab )
      {
      int columns=3;
      // A tab change closes any open detail panel first.
      if ( leftOpen ) toggleState();
      if ( bottomOpen ) toggleState();
      modeBar.setWidgetType( tab );
      // A session filling the width and all but a row and a half of the height goes offline.
      if ( tab>=0&&online&&session2 != null&&session2.bounds[2]>=bounds[2]&&session2.bounds[3]+Font.lineSpacing+Font.halfHeight>=bounds[3] )
         setMode( false,null,null,false );
      // Tabs 4 and 5 end the reversed layout.
      if ( ( tab==4||tab==5 )&&reversed )
         {
         reversed=false;
         toggle.setName( "X" );
         toggle.tooltip=ListTables.jumpLabels[0][reversed ? 11 : 10];
         }
      // Tab 5 filters list 4 by the session record at level 4 or 3 and refreshes it.
      if ( tab==5&&session != null )
         {
         ColumnModel cm2=(ColumnModel)panels[4].model;
         cm2.setLevel( tabButtons[2].isChecked() ? 4 : columns );
         panels[4].applyFilter( kind,session.name );
         cm2.onDataAt( (Object)null,0L );
         }
      setPressedState( tab,true );
      refresh();
      }

   /**
    * Lists 0 to 4 and 6 with their buttons follow live; the session and track bar show only when
    * live and online.
    */
   @Override public void setVisibleFlag( boolean live )
      {
      panels[0].setVisibleFlag( live );
      panels[1].setVisibleFlag( live );
      panels[6].setVisibleFlag( live );
      panels[2].setVisibleFlag( live );
      tabButtons[0].setVisibleFlag( live );
      panels[3].setVisibleFlag( live );
      tabButtons[1].setVisibleFlag( live );
      panels[4].setVisibleFlag( live );
      tabButtons[2].setVisibleFlag( live );
      boolean sessionLive=live&&online;
      if ( session2 != null )
         {
         session2.scroller2.setVisibleFlag( sessionLive&&( session2.orderState==0||needsRedraw3 ) );
         session2.setLive( sessionLive );
         }
      trackBar.setVisibleFlag( sessionLive );
      super.setVisibleFlag( live );
      }

   /**
    * Shows the panels that belong to the selected tab and to the session state.
    */
   public void updatePanels( boolean relayoutDesktop )
      {
      // The lists hide while online with a nonzero orderState and a visible scroller2.
      boolean listsShown=!( online&&session2 != null&&session2.orderState != 0&&session2.scroller2.visible );
      int tab=modeBar.selectedIndex;
      // Hiding the lists saves the tab and sets the bar to -1; showing them with no tab restores
      // the saved one.
      if ( !listsShown )
         {
         if ( tab>=0 )
            {
            savedMode=tab;
            modeBar.setWidgetType( -1 );
            }
         }
      else if ( tab<0 )
         {
         tab=savedMode;
         modeBar.setWidgetType( savedMode );
         }
      boolean positionsTab=( tab==2 );
      boolean tradesTab=( tab==3 );
      boolean splitTab=( tab==4 );
      boolean detailsTab=( tab==5 );
      boolean sessionShown=online;
      // The strip shows on split tab 4, or outside tabs 2, 3 and 5 with the lists shown and not
      // reversed; an open detail panel hides it and the tab lists.
      boolean sideShown=splitTab||!( positionsTab||tradesTab||detailsTab||!listsShown||reversed );
      if ( leftOpen||bottomOpen )
         {
         sideShown=false;
         detailsTab=false;
         tradesTab=false;
         positionsTab=false;
         }
      showChild( leftPanel,leftOpen );
      showChild( bottomPanel,bottomOpen );
      // List 0 shows outside tabs 1, 2, 3 and 5, list 1 on tab 1, both only with the lists shown
      // and no detail panel open.
      boolean mainShown=listsShown&&tab != 1&&!positionsTab&&!tradesTab&&!detailsTab&&!leftOpen&&!bottomOpen;
      boolean accountShown=listsShown&&tab == 1&&!leftOpen&&!bottomOpen;
      showChild( panels[0],mainShown );
      showChild( panels[1],accountShown );
      // An attached list 1 follows the session record's name.
      if ( panels[1].parentWidget != null&&session != null )
         panels[1].applyFilter( kind,session.name );
      showChild( panels[6],sideShown );
      // The boards show with the strip except on split tab 4.
      showChild( playerBoard,sideShown&&!splitTab );
      showChild( opponentBoard,sideShown&&!splitTab );
      boolean positionsShown=listsShown&&positionsTab;
      // List 2 and button 0 show on tab 2 with the lists shown, and on split tab 4.
      showChild( panels[2],positionsShown||splitTab );
      showChild( tabButtons[0],positionsShown||splitTab );
      showChild( panels[3],listsShown&&tradesTab );
      showChild( tabButtons[1],listsShown&&tradesTab );
      showChild( panels[4],listsShown&&detailsTab );
      showChild( tabButtons[2],listsShown&&detailsTab );
      if ( session2 != null )
         {
         // Removed, then re-added while online; scroller2 and the track bar follow online.
         showChild( session2,false );
         if ( sessionShown ) showChild( session2,true );
         showChild( session2.scroller2,sessionShown );
         showChild( trackBar,sessionShown );
         }
      // The toggle shows only outside tabs 2 to 5 with the lists shown.
      showChild( toggle,!splitTab&&!positionsTab&&!tradesTab&&!detailsTab&&listsShown );
      relayoutBounds();
      invalidate();
      // Only a caller that asks relayouts the root desktop too.
      if ( relayoutDesktop )
         {
         Desktop desktop=findRootHost();
         if ( desktop != null )
            desktop.relayout();
         }
      }
   }
