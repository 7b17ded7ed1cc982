package com.quarania.and;

/**
 * Trade session bar of P2 and O2: an order ticket for the instrument in accountRecord. The order
 * type is picked on the toolbar P2 shows (createToolbar), the four fields hold order type,
 * quantity, validity and price, switchButton sends and cancelButton clears the ticket. scroller2
 * shows the instrument's quotes, chart and depth beside it; a tap on a price there fills the
 * ticket through P2.setItemText. Sending asks first with showPopup, the confirmation FX, MM and
 * the order lists use as well.
 */
public class TradePanel3 extends FigurePainter
{
   /** Order type letters by type code: buy, sell, change (C), short sell, and G. */
   static final String[] typeLetters = {"B", "S", "C", "SS", "G"};
   /** Slots of the broker value tables FX fills: 4 holds the validities, 7 and 8 plain lists. */
   public static final int slotFour = 4, slotSeven = 7, slotEight = 8, slotNine = 9;
   public static boolean ratesEnabled;
   public static boolean debugFlag;

   BasePanel host;
   DropdownList toolbar;
   InputField[] fields;
   ChartRow infoLabel;
   public ChartRow switchButton, cancelButton, closeButton;
   public ThreePaneLayout scroller2;
   /** 0 with an empty ticket, 1 while an order is entered, 2 while a sent one awaits its reply. */
   public int orderState;
   /** Set while the ticket changes currentOrder, which then shows in an extra row. */
   public boolean orderMode;
   public int portfolioIndex;
   public Order currentOrder;
   public GlyphRun accountRecord;
   public Order pendingRequest;
   public GlyphRun defaultRecord;
   public String modeCode;
   public String lastCode;
   public boolean floating;
   public boolean relayoutRequested;
   boolean readOnly;
   boolean armed = true;
   boolean live;
   int page;
   long sentAt;

   TradePanel3( BasePanel host,DropdownList toolbar,boolean floating )
      {
      this.host=host;
      this.toolbar=toolbar;
      this.floating=floating;
      fields=new InputField[4];
      for ( int i=0; i<4; i++ )
         {
         fields[i]=new InputField( ListTables.pageLabels[3][i],this );
         // Quantity and price take numbers only.
         if ( i==1||i==3 ) fields[i].mode=InputField.FLAG_NUMERIC;
         // What is typed re-prices the summary at each key (onKeyUp), as MM's fields do.
         fields[i].setTertiaryListener( this );
         addChild( fields[i] );
         }
      infoLabel=new ChartRow( 0,null,null );
      addChild( infoLabel );
      // The same send and cancel names as a DialogPanel.
      switchButton=new ChartRow( 4,Colors.cbTextActiveColor[0][0],this );
      cancelButton=new ChartRow( 4,Colors.cbTextActiveColor[0][1],this );
      addChild( switchButton );
      addChild( cancelButton );
      // The close button sits in P2's navigator bar and P2 handles it.
      closeButton=ChartRow.createCloseButton( host,this );
      scroller2=new ThreePaneLayout( host );
      listening=true;
      }

   /**
    * Builds the session of host, opened with code and anchor (an instrument, or an order to show);
    * record is the instrument to start with when there is no anchor.
    */
   public static TradePanel3 create( BasePanel host,String code,Object anchor,ObjectHashMap context,DropdownList toolbar,
         Controller navigator,boolean floating,GlyphRun record,ListPainterBase[] lists,ChartRow[] tabs )
      {
      TradePanel3 s=new TradePanel3( host,toolbar,floating );
      if ( context != null ) s.onResult( context,null );
      s.accountRecord=record;
      s.showItem( anchor,code,false );
      return s;
      }

   /** The order type strip P2 shows in its navigator bar; its entries follow the type codes. */
   public static DropdownList createToolbar( BasePanel owner )
      {
      DropdownList bar=DropdownList.create( ListTables.dialogTexts[8],1,6,0,owner );
      bar.forceUpdate=true;
      // Narrow entries: the strip shares the title bar with the account's name.
      bar.padding=1;
      return bar;
      }

   /** Type code of an order code; "SS" is tested before "S", and null or unknown codes give 0. */
   public static int classifyCode( String code )
      {
      if ( code != null )
         for ( int i=typeLetters.length-1; i>=0; i-- )
            if ( code.startsWith( typeLetters[i] ) ) return i;
      return 0;
      }

   public static String typeLetter( int type )
      {
      return typeLetters[type>=0&&type<typeLetters.length ? type : 0];
      }

   /** True for orders still working: no status yet, or status P. */
   static boolean isOpen( Order order )
      {
      String status=order.getText( 24 );
      return status == null||"P".equals( status );
      }

   /**
    * Row actions of an order as label and key pairs of symbolTexts[5]: detail ([0]) on request,
    * then change ([6]) and cancel ([8]) for a working order, with the bulk cancels ([12], [14]) in
    * the order list, or a new order ([2]) for a done one.
    */
   public static String[] pickLabels( Order order,boolean bulk,boolean detail )
      {
      String[] t=ListTables.symbolTexts[5];
      int[] picks=new int[5];
      int n=0;
      if ( detail ) picks[n++]=0;
      if ( order != null&&isOpen( order ) )
         {
         picks[n++]=6;
         picks[n++]=8;
         if ( bulk )
            {
            picks[n++]=12;
            picks[n++]=14;
            }
         }
      else picks[n++]=2;
      String[] out=new String[n*2];
      for ( int i=0; i<n; i++ )
         {
         out[i*2]=t[picks[i]];
         out[i*2+1]=t[picks[i]+1];
         }
      return out;
      }

   /**
    * Asks to cancel order (scope 0), every working order on its instrument (1) or every working
    * order of its account (2). The cancel requests (text 2 D) go through showPopup, one order
    * alone or a list of them.
    */
   public static void appendOrderRows( Order order,BasePanel host,Config owner,int scope )
      {
      if ( order == null ) return;
      Portfolio account=order.refA instanceof Portfolio ? (Portfolio)order.refA : null;
      ObjectArrayList all=scope == 0||account == null||account.pendingOrders == null ? null : account.pendingOrders.records;
      ObjectArrayList rows=new ObjectArrayList();
      TextBuilder text=new TextBuilder();
      for ( int i=0,n=all == null ? 1 : all.size(); i<n; i++ )
         {
         Order o=all == null ? order : (Order)all.get( i );
         if ( o == null||!isOpen( o ) ) continue;
         if ( scope == 1&&( o.getInt( 3 ) != order.getInt( 3 )||!String.valueOf( o.getText( 4 ) ).equals( order.getText( 4 ) ) ) ) continue;
         Order cancel=new Order();
         cancel.copyFromRecord( o );
         // The session names the order by its number (text 9) and sends its side (text 24).
         cancel.setSegment( 9,Long.toString( o.uid ) );
         cancel.setSegment( 24,o.getText( 2 ) );
         cancel.setSegment( 2,"D" );
         rows.add( cancel );
         text.append( o.getText( 2 ) ).append( ' ' );
         Config.formatNumber( o.getNumberOrZero( 5 ),0,0,false,false,text,true );
         text.append( ' ' ).append( o.getText( 4 ) ).append( '|' );
         }
      if ( rows.size() == 0 ) return;
      text.append( '?' );
      showPopup( scope == 0 ? rows.get( 0 ) : rows,scope,text,null,null,-1,host,owner,null,true,true,false );
      }

   /**
    * Shows the confirmation of request in the middle of host's desktop. A confirmed dialog hands
    * request with state on through Config.showDialog.
    */
   public static void showPopup( Object request,int state,TextBuilder text,String itemField,String selField,int notice,
         BasePanel host,Config owner,int[] area,boolean closeOnCancel,boolean sendFlag,boolean closeOnConfirm )
      {
      Desktop desk=host.findRootHost();
      if ( desk == null ) desk=Config.rootScreen;
      if ( desk == null ) return;
      DialogPanel dialog=new DialogPanel( owner,sessionRequest( request ),state,text.toString(),itemField,selField,notice,
            area != null ? area : desk.getViewport(),(ItemCallback)host,closeOnCancel,sendFlag,closeOnConfirm );
      desk.showPopup( dialog,host,( desk.bounds[2]-dialog.bounds[2] )/2,( desk.bounds[3]-dialog.bounds[3] )/2,10,host );
      }

   /**
    * FX asks for the change and the withdrawal of an order as rc and rd (r and the session's action in lower case),
    * with the order's number in text 9 and its side in text 25. The session reads the action from text 2, the side
    * from text 24 and the order's type from text 25: the first letter of the order's own (text 10).
    */
   static Object sessionRequest( Object request )
      {
      String code=request instanceof Order ? ( (Order)request ).getText( 2 ) : null;
      if ( code == null||code.length() != 2||code.charAt( 0 ) != 'r' ) return request;
      Order r=(Order)request;
      GlyphRun account=Config.engine.getItem( 9,r.getText( 0 ) );
      Order order=account instanceof Portfolio ? ( (Portfolio)account ).findById( Config.parseInt( r.getText( 9 ) ) ) : null;
      String type=order == null ? null : order.getText( 10 );
      r.setSegment( 2,code.substring( 1 ).toUpperCase() );
      r.setSegment( 24,r.getText( 25 ) );
      r.setSegment( 25,type == null||type.length() == 0 ? "L" : type.substring( 0,1 ) );
      return r;
      }

   public int getType()
      {
      return classifyCode( modeCode );
      }

   public int getPage()
      {
      return page;
      }

   /**
    * Opens the ticket with code for item: an order is shown for a change or a cancel, an instrument
    * becomes the one traded. With usefed its last price fills the price field.
    */
   public void showItem( Object item,String code,boolean usefed )
      {
      Order order=item instanceof Order ? (Order)item : null;
      GlyphRun rec=order != null ? Config.engine.getItem( order.getInt( 3 ),order.getText( 4 ) )
            : item instanceof GlyphRun ? (GlyphRun)item : null;
      openCode( code,rec,order,order != null||rec != null&&rec != accountRecord,false );
      if ( rec != null ) defaultRecord=rec;
      if ( usefed&&rec instanceof Instrument )
         {
         double price=( (Instrument)rec ).lastPrice();
         if ( price == price&&price>0 ) setItemText( 3,format( price,Config.defaultPrecision ) );
         }
      }

   /**
    * Sets the order type from code (null keeps it) and shows rec and order. reset empties the
    * ticket first; readOnly locks it.
    */
   public void openCode( String code,GlyphRun rec,Order order,boolean reset,boolean readOnly )
      {
      int type=classifyCode( code != null ? code : modeCode );
      modeCode=typeLetter( type );
      lastCode=modeCode;
      toolbar.setWidgetType( type );
      boolean wasOrderMode=orderMode;
      if ( reset&&pendingRequest == null )
         {
         currentOrder=null;
         orderState=0;
         for ( int i=0; i<4; i++ ) fields[i].setName( null );
         }
      if ( order != null )
         {
         currentOrder=order;
         fields[0].setName( order.getText( 25 ) );
         fields[1].setName( format( order.getNumberOrZero( 5 ),0 ) );
         fields[2].setName( order.getText( 26 ) );
         fields[3].setName( format( order.getNumberOrZero( 6 ),Config.defaultPrecision ) );
         }
      if ( rec != null )
         {
         accountRecord=rec;
         scroller2.parseUrl( rec,false );
         }
      if ( orderState == 0&&( order != null||rec != null ) ) orderState=1;
      // Only a change (C) keeps the order it replaces.
      orderMode=currentOrder != null&&Portfolio.isCallCode( modeCode );
      // The strip's entries are sides (its C is Cover): a change marks the side of the order it replaces.
      if ( orderMode ) toolbar.setWidgetType( classifyCode( currentOrder.getText( 2 ) ) );
      if ( orderMode != wasOrderMode ) relayoutRequested=true;
      setReadOnly( readOnly );
      updateInfo();
      invalidate();
      }

   public void setReadOnly( boolean readOnly )
      {
      this.readOnly=readOnly;
      for ( int i=0; i<4; i++ ) fields[i].setFocusable(!readOnly);
      switchButton.enabled=armed&&!readOnly;
      editing=!readOnly&&orderState != 0;
      }

   /** Arms or disarms the send and cancel buttons (O2's mode switch). */
   public void setActive2( boolean on )
      {
      armed=on;
      switchButton.enabled=on&&!readOnly;
      cancelButton.enabled=on;
      invalidate();
      }

   /** A price or quantity picked in scroller2 starts an order. */
   public void setActive( boolean on )
      {
      if ( on&&orderState == 0 ) orderState=1;
      editing=on&&!readOnly&&orderState != 0;
      invalidate();
      }

   /** Fills field index (1 quantity, 3 price) as scroller2 and P2 pass it on. */
   public void setItemText( int index,String text )
      {
      if ( index>=0&&index<4&&!readOnly )
         {
         fields[index].setName( text );
         updateInfo();
         invalidate();
         }
      }

   /** The desktop loaded the list of page c; a change whose order P2 dropped becomes a new order. */
   public void setKeyEnabledAt( String key,boolean forProvider,int c )
      {
      page=c;
      if ( orderMode&&currentOrder == null )
         {
         orderMode=false;
         relayoutRequested=true;
         }
      updateInfo();
      }

   /** Takes the desktop's current instrument when none is set, or always with show, and shows it. */
   public void loadRecord( boolean show )
      {
      GlyphRun rec=Config.getSlot( 32 );
      if ( rec != null&&( accountRecord == null||show ) ) accountRecord=rec;
      if ( show&&accountRecord != null ) scroller2.parseUrl( accountRecord,false );
      }

   public void refreshView( boolean relayout )
      {
      loadRecord( false );
      if ( relayout ) relayoutRequested=true;
      if ( accountRecord != null ) scroller2.parseUrl( accountRecord,false );
      updateInfo();
      invalidate();
      }

   public void switchPortfolio( int index )
      {
      portfolioIndex=index;
      // Orders belong to the portfolio they were placed in.
      if ( pendingRequest == null ) currentOrder=null;
      orderMode=false;
      updateInfo();
      }

   public void setLive( boolean live )
      {
      this.live=live;
      if ( live ) Config.startBroker();
      if ( live ) onDataAt( null,0L );
      }

   /** An instrument opened on the desktop becomes the traded one unless an order is being entered. */
   @Override public void parseUrl( Object item,boolean forced )
      {
      if ( !editing&&item instanceof GlyphRun&&!( item instanceof Order ) )
         {
         accountRecord=(GlyphRun)item;
         scroller2.parseUrl( item,forced );
         updateInfo();
         }
      }

   @Override public void onResult( ObjectHashMap result,String message )
      {
      scroller2.onResult( result,message );
      }

   @Override public void onDataAt( Object src,long ts )
      {
      if ( !live ) return;
      Portfolio account=Config.portfolioFor( portfolioIndex );
      // The account changes once the reply to a sent request is in, which frees the ticket.
      if ( pendingRequest != null&&account != null&&account.clampMinimum( -1L )>sentAt ) clear();
      if ( scroller2.visible ) scroller2.onDataAt( src,ts );
      }

   @Override public void onTouch( ActionEvent event )
      {
      Object source=event.getSource();
      if ( source == switchButton ) send();
      else if ( source == cancelButton ) clear();
      else updateInfo();
      }

   @Override public void onKeyDown( Event event )
      {
      // A field was edited.
      if ( orderState == 0 ) orderState=1;
      editing=!readOnly;
      updateInfo();
      }

   /** A key typed in a field. */
   @Override public void onKeyUp( Event event )
      {
      updateInfo();
      invalidate();
      }

   @Override public int measure( Graphics g,int[] area,int mode )
      {
      int rows=orderMode ? 5 : 4;
      savedBounds[2]=Font.leftFonts[0].pixelAdvance*28;
      savedBounds[3]=rows*Font.underlineY+2*Font.gap;
      return savedBounds[2];
      }

   /**
    * Two rows of two fields, each with its caption's row above it (Font.gap, as LoginPanel's), the summary, the
    * buttons, and in order mode the changed order.
    */
   @Override public void setBounds( int x,int y,int w,int h )
      {
      super.setBounds( x,y,w,h );
      int row=Font.underlineY;
      int field=Font.gap+row;
      int half=w/2;
      for ( int i=0; i<4; i++ )
         {
         fields[i].paddingTop=Font.gap;
         fields[i].setBounds( ( i&1 )*half,( i>>1 )*field,half,field );
         }
      int top=2*field;
      infoLabel.setBounds( 0,top,w,row );
      if ( orderMode ) top+=row;
      switchButton.setBounds( 0,top+row,half,row );
      cancelButton.setBounds( half,top+row,w-half,row );
      }

   @Override public void paint( Graphics g,int mode,int[] clip,int layer,FigurePainter root )
      {
      super.paint( g,mode,clip,layer,root );
      // The order being changed, in the row under the summary.
      if ( orderMode&&currentOrder != null )
         {
         TextBuilder text=new TextBuilder();
         text.append( currentOrder.getText( 2 ) ).append( ' ' );
         Config.formatNumber( currentOrder.getNumberOrZero( 5 ),0,0,false,false,text,true );
         text.append( ' ' ).append( currentOrder.getText( 4 ) ).append( ' ' );
         Config.formatNumber( currentOrder.getNumberOrZero( 6 ),0,4,false,true,text,true );
         g.drawStringAt( text.toString(),Font.glyphHeight,2*Font.gap+3*Font.underlineY+Font.baseline );
         }
      }

   /** Builds the request from the ticket and asks for confirmation; a bad quantity is reported. */
   void send()
      {
      Portfolio account=Config.portfolioFor( portfolioIndex );
      GlyphRun rec=accountRecord;
      if ( readOnly||!armed||pendingRequest != null||rec == null||account == null ) return;
      int[] err=new int[1];
      double qty=Config.parseNumber( fields[1].getName2(),err );
      if ( err[0] != 0||qty<=0.0 )
         {
         Config.showMessage( 2,Texts.messages[8][1]+fields[1].caption,null,null,null,fields[1],0 );
         return;
         }
      // An empty price leaves 0, which is no value (a market order).
      double price=Config.parseNumber( fields[3].getName2() );
      String type=fields[0].getName2(),validity=fields[2].getName2();
      Order request=new Order();
      request.setSegment( 0,account.name );
      request.setSegment( 2,modeCode );
      request.setNumber( 3,rec.typeIndex );
      request.setSegment( 3,Engine.nameForId( rec.typeIndex ) );
      request.setSegment( 4,rec.name );
      request.setNumber( 5,qty );
      request.setNumber( 6,price );
      // A change names the order it replaces by its number and keeps its side; a new order has reference 0.
      request.setSegment( 9,orderMode ? Long.toString( currentOrder.uid ) : "0" );
      request.setSegment( 24,orderMode ? currentOrder.getText( 2 ) : "0" );
      request.setSegment( 25,type == null||type.length() == 0 ? "L" : type );
      request.setSegment( 26,validity == null||validity.length() == 0 ? "D" : validity );
      request.refA=account;
      TextBuilder text=new TextBuilder();
      text.append( account.name ).append( '|' ).append( modeCode ).append( ' ' );
      Config.formatNumber( qty,0,0,false,false,text,true );
      text.append( ' ' ).append( rec.name ).append( ' ' ).append( Engine.nameForId( rec.typeIndex ) );
      if ( price != 0 )
         {
         text.append( ' ' );
         Config.formatNumber( price,0,4,false,true,text,true );
         }
      text.append( '|' ).append( '?' );
      pendingRequest=request;
      orderState=2;
      sentAt=account.clampMinimum( -1L );
      showPopup( request,0,text,null,null,-1,host,host.owner,null,true,true,false );
      }

   /** Empties the ticket, also dropping a request that is still waiting. */
   void clear()
      {
      pendingRequest=null;
      currentOrder=null;
      orderState=0;
      // The side panes give the lists their place back, in change mode the extra row goes too.
      relayoutRequested=true;
      orderMode=false;
      editing=false;
      for ( int i=0; i<4; i++ ) fields[i].setName( null );
      updateInfo();
      host.relayoutBounds();
      invalidate();
      }

   /** The summary: instrument, and the order value once quantity and price are numbers. */
   void updateInfo()
      {
      TextBuilder text=new TextBuilder();
      if ( accountRecord != null ) text.append( accountRecord.name );
      double value=Config.parseNumber( fields[1].getName2() )*Config.parseNumber( fields[3].getName2() );
      if ( value == value )
         {
         text.append( ' ' );
         Config.formatNumber( value,0,2,false,true,text,true );
         }
      infoLabel.setName( text.toString() );
      }

   static String format( double v,int decimals )
      {
      TextBuilder text=new TextBuilder();
      Config.formatNumber( v,0,decimals,false,false,text,true );
      return text.toString();
      }
   }
