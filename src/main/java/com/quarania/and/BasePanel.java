/*
 * Base for panels that combine a session record taken from the URL, a table view with header and
 * tail labels, a detail panel and a scroller, and that share one static menu. parseUrl does its
 * work only on the first call, guarded by initialized. onLayoutDone sets active2, and
 * pruneChildren uses that flag to drop linked panels that never finished layout. Titled panels
 * joined through addChild share one 16-slot array, while reset and setVisibleFlag pass through to
 * the scroller, table view and detail panel.
 */
package com.quarania.and;

public abstract class BasePanel
  extends FigurePainter
  implements ResultCallback
{
  /**
   * Shared by every panel; each buildMenu call clears and refills it and points its listener at
   * the calling panel.
   */
  protected static ListMenu rootMenu;
  protected static ListMenu[] menuItems;
  private HitSpot cache;
  public Config owner;
  public String title;
  public String description;
  public String url;
  /**
   * Set on the first parseUrl call, so later calls, forced or not, leave urlQuery and session
   * unchanged.
   */
  protected boolean initialized;
  protected String urlQuery;
  protected int kind;
  /**
   * Set by onLayoutDone; pruneChildren unlinks panels whose flag is still false, and
   * refreshIfActive notifies only while it is true.
   */
  protected boolean active2;
  protected int style;
  public ChartRow scroller;
  public GlyphRun session;
  protected ObjectHashMap[] pools;
  protected Dropdown tableView;
  public ListPainterBase detailPanel;
  protected String text;
  protected double value;
  public long lastUpdate;
  protected long lastSeen;
  /**
   * 0 means no state; toggleState swaps 1 and 2 and leaves 0 alone, and isEditable is true for 0
   * and 2.
   */
  protected int state;
  public int tier;
  protected DropdownList groupA;
  protected DropdownList groupB;
  protected DropdownList groupC;
  protected int defaultWidth;
  protected ChartRow ownerView;
  protected int count;
  public BasePanel[] children2;
  /**
   * Size of the record last opened by refreshData, so an unchanged size skips the reopen.
   */
  protected int childCount2;
  protected boolean pending;
  
  /**
   * Returns the DataSet stored in table for instr, creating and storing one when absent. A new set
   * is returned as built; only an existing one is recalculated with as.
   */
  public static DataSet obtainView(Instrument instr, String title, int level, int level2, ObjectHashMap table, int cat, AxisScale as)
  {
    DataSet pv;
    // The lookup, the creation and the insertion run under the table's monitor; the recalculation does not.
    synchronized (table)
    {
      pv = (DataSet)table.get(instr);
      if (pv == null) {
        pv = new DataSet(instr, title, level);
        pv.group = level2;
        pv.kind = cat;
        table.put(instr, pv);
        return pv;
      }
    }
    // Running the recalculation outside the lock leaves the table free for other lookups in the
    // meantime.
    pv.recalc(false, as);
    return pv;
  }
  
  /**
   * Picks the popup width for c and remembers it in c.savedBr. A non-negative w is stored; with no
   * saved width, the first record of rt supplies one, else Config.defaultWidth. Example: w = -1,
   * savedBr = -1 and a first record with typeIndex 5 give savedBr 5 and width 5; w = -1 with
   * savedBr 8 uses 8.
   */
  protected static void applyWidth(int w, InputField c, OrderList rt)
  {
    if (39 == w) {
      return;
    }
    if (w >= 0) {
      c.savedBr = w;
    }
    if ((c.savedBr < 0) && (rt != null))
    {
      GlyphRun pd = null;
      if ((rt != null) && (rt.size() > 0)) {
        pd = rt.getRecordAt(0);
      }
      if ((pd != null) && (pd.typeIndex >= 0)) {
        w = pd.typeIndex;
      } else {
        w = Config.defaultWidth;
      }
      if (AppConstants.cashSuffix.equals(w)) {
        return;
      }
      if (w > 0) {
        c.savedBr = w;
      }
    }
    // A w of zero or less falls back to a positive saved width, else to Config.defaultWidth; w = 0
    // has already stored 0 into savedBr, so it ends on the default.
    if (w > 0) {
      c.savedBr = w;
    } else {
      w = c.savedBr > 0 ? c.savedBr : Config.defaultWidth;
    }
    c.setPopupInfo(c.popupType, w, 100, 3, true);
  }
  
  @Override
  public boolean isAccepting()
  {
    return active2;
  }
  
  /**
   * Returns the fixed code 1001 without looking at its arguments.
   */
  public int resolveCode(String source, String dest, Object mult, HitSpot lh, boolean fixPrice)
  {
    return 1001;
  }
  
  /**
   * Rebuilds the shared root menu. Each column of menuTable row 0 becomes a submenu with labels
   * from menuMaps[opType] and items from menuMaps[opType + 1], and curCode's label is selected.
   * Columns without labels are skipped. removeItem then appends command names, and the same shared
   * menu is returned for every panel.
   */
  public Component buildMenu(Component src, int cmd, String curCode, boolean op1, int code, int opType)
  {
    int n = ListTables.menuTable[0].length;
    mainWidget.setListener(1911, this);
    rootMenu = Config.ensureMenu(rootMenu, this);
    rootMenu.clearChildren(true);
    menuItems = Config.resizeArray(menuItems, n);
    for (int i = 0; i < n; i++)
    {
      ListMenu menu = Config.ensureMenu(menuItems[i], this);
      menuItems[i] = menu;
      String[] labels = (String[])Config.menuMaps[opType].get(ListTables.menuTable[0][i]);
      if (labels != null)
      {
        menu.setItemsAndTitle((String[])Config.menuMaps[(opType + 1)].get(ListTables.menuTable[0][i]), labels, null, null);
        
        menu.setWidgetType(Config.indexOf(curCode, labels));
        rootMenu.addChild(menu, ListTables.menuTable[1][i], ListTables.menuTable[0][i]);
      }
    }
    // Read after the submenus are added and before removeItem appends the command names.
    this.count = rootMenu.getScrollPosition();
    
    // With op1 false no command name is selected, since a null exclude never equals a name.
    removeItem(rootMenu, !op1 ? null : curCode, code);
    
    rootMenu.setListener(1911, this);
    return rootMenu;
  }
  
  protected void setLevel(int level, String t, boolean filter) {}
  
  public void setOwner(Config app)
  {
    owner = app;
  }
  
  /**
   * Adds panel to a shared array of 16 slots and makes panel hold that same array, so every panel
   * joined this way sees one list. A panel without a title is added as a plain child instead. When all 16 slots are
   * taken, the panel is not stored but still receives the array.
   */
  public void addChild(BasePanel panel)
  {
    String t = panel == null ? null : panel.title;
    if (t != null)
    {
      // A panel without an array adopts the one panel already holds; if both hold arrays, panel is
      // moved into this panel's array.
      if (children2 == null) {
        children2 = panel.children2;
      }
      if (children2 == null) {
        children2 = new BasePanel[16];
      }
      // The first free slot is taken, with no duplicate check, so a panel added twice fills two
      // slots.
      for (int i = 0; i < 16; i++) {
        if (children2[i] == null)
        {
          children2[i] = panel;
          break;
        }
      }
      panel.children2 = children2;
    }
    else
    {
      super.addChild(panel);   // an untitled panel (a page's grid, chart or editor) is a plain child
      return;
    }
  }
  
  @Override
  public void parseUrl(Object source, boolean forced)
  {
    if (!this.initialized)
    {
      this.initialized = true;
      if ((this.url != null) && (this.url.indexOf('&') >= 0))
      {
        int sepIndex = this.url.indexOf(AppConstants.cParam);
        
        if (sepIndex < 0)
        {
          this.urlQuery = this.url.substring(this.url.indexOf('&'));
        }
        else
        {
          int sepIndex2 = this.url.indexOf(AppConstants.cSeparator);
          // The query starts at the separator when present, otherwise at the c parameter marker.
          int sepIndex3 = sepIndex2 < 0 ? sepIndex : sepIndex2;
          this.urlQuery = this.url.substring(sepIndex3);
          GlyphRun pd1 = new GlyphRun(Engine.internName(Config.extractParam(this.urlQuery, "c")), Config.extractParam(this.urlQuery, "k"));
          // The session is replaced only when the record built from the c and k parameters has a
          // name and a positive typeIndex.
          if ((pd1 != null) && (pd1.name != null) && (pd1.typeIndex > 0)) {
            session = pd1;
          }
        }
      }
    }
  }
  
  public void setCaption(String s) {}
  
  public BasePanel()
  {
    this.visible = false;
  }
  
  @Override
  public void onResult(ObjectHashMap table, String key)
  {
    if (table != null) {
      this.owner = ((Config)table.get("z"));
    }
    this.url = key;
  }
  
  /**
   * pd is opened only when the engine is ready and either forced is set or its size differs from
   * the last opened size; a stored 10 and a record of 10 skip the open.
   */
  protected void refreshData(GlyphRun pd, boolean forced)
  {
    if ((pd != null) && ((forced) || (pd.size() != this.childCount2)) && (Config.engine.ready))
    {
      this.childCount2 = pd.size();
      Config.openRecord(pd, false);
    }
  }
  
  /**
   * Returns early when s2 equals the stored text and value2 is within 0.001 of the stored value,
   * e.g. stored "A" and 1.0 against s2 "A" and value2 1.0005.
   */
  public void updateText(String s1, String s2, double value, double value2)
  {
    if ((this.text != null) && (this.text.equals(s2)) && (!(Math.abs(value2 - this.value) > 0.001D))) {
      return;
    }
    this.text = s2;
    this.value = value;
    // the name label is left alone while it has the focus
    if ((this.tableView != null) && (!this.tableView.header.active))
    {
      boolean flag = (s1 != null) && (!s1.equals(this.tableView.header.getName2()));
      this.tableView.header.setName(s1);
      if (flag) {
        this.tableView.header.invalidate();
      }
    }
    if (this.tableView != null)
    {
      this.tableView.tail.setName(s2 == null ? "..." : s2);
      this.tableView.tail.invalidate();
    }
    // setText then stores s1 as the text and passes it on to the desktop label.
    setText(s1);
  }
  
  /**
   * groupA starts without items, groupC lists sk, and groupB lists sk2 with glyphs tk; flag and
   * flag2 set their selection argument, and groupA and groupB always refresh.
   */
  protected void createGroups(String[] sk, String[] sk2, int[] tk, boolean flag, boolean flag2)
  {
    this.groupA = DropdownList.create((String[])null, flag ? 1 : 0, 6, 0, this);
    this.defaultWidth = Config.defaultWidth;
    this.groupA.forceUpdate = true;
    this.groupC = DropdownList.create(sk, flag ? 1 : 0, 6, 0, this);
    this.groupB = DropdownList.create(sk2, flag2 ? 1 : 0, 6, 0, this);
    this.groupB.forceUpdate = true;
    this.groupB.setGlyphs(tk);
  }
  
  /**
   * Forwards to the hover child, this panel's own or else the root host's, only when it is visible
   * and has a parent. Only key codes 3 and 7 and event ids 1 and 6 are forwarded, and false is
   * always returned so the event goes on.
   */
  @Override
  public boolean handleKey(int keyCode, int repeatCount, int eventId, boolean isDown, int dismissArg)
  {
    Desktop host = findRootHost();
    Component hw = (this.hoverChild == null) && (host != null) ? host.hoverChild : this.hoverChild;
    if ((hw != null) && (hw.visible) && (hw.parentWidget != null)) {
      if ((keyCode == 3) || (keyCode == 7))
      {
        hw.dispatchFlag(keyCode != 3 ? false : true, false);
      }
      else if ((eventId == 1) || (eventId == 6))
      {
        hw.dispatchFlag(eventId == 1, true);
      }
    }
    return false;
  }
  
  @Override
  public void onKeyDown(Event event)
  {
    if (event.getSource() == mainWidget) {
      Config.runAction(this, event.getText(), null, null, null, true, false, true);
    }
  }
  
  /**
   * Returns true and records c when time is newer than lastUpdate. Otherwise the panel is
   * invalidated once c is more than 640 away from the recorded c, e.g. 1000 against 1700.
   * lastUpdate is not changed here.
   */
  protected boolean checkTimeout(long time, long c)
  {
    boolean flag = false;
    if (time > this.lastUpdate) {
      this.lastSeen = c;
      flag = true;
    } else if ((this.lastSeen > 0L) && (c > 0L) && (Math.abs(c - this.lastSeen) > 640L)) {
      invalidate();
    }
    
    return flag;
  }
  
  public boolean matchesSession(GlyphRun pd)
  {
    return (pd != null) && (pd.sameName(this.session));
  }
  
  @Override
  public void onTick(long time)
  {
    invalidate();
  }
  
  public String[] buildRows(GlyphRun pd, int q)
  {
    int si = pd instanceof Instrument ? ((Instrument)pd).getType() : 0;
    return Config.formatRows(ListTables.rowNames[q], null, pd, si);
  }
  
  @Override
  public String[] getStrings(HitSpot hs, boolean flag)
  {
    String[] rows = null;
    Object tag = null;
    // Rows exist only while pending is set and the symbol table has entry 12; otherwise null is
    // returned.
    if ((this.pending) && (ListTables.symbolTexts.length > 12))
    {
      rows = ListTables.symbolTexts[12];
      if (hs != null) {
        tag = hs.tag;
      }
      tag = rows = Config.formatRows(rows, this, tag, 0);
    }
    return rows;
  }
  
  public boolean onChange(int dir, boolean scrollbar)
  {
    return false;
  }
  
  @Override
  public void onEnabledChanged(boolean flag)
  {
    if (this.detailPanel != null) {
      this.detailPanel.onEnabledChanged(flag);
    }
  }
  
  public boolean isEditable(int index)
  {
    // The index is ignored; only the panel state decides.
    return (this.state == 0) || (this.state == 2);
  }
  
  public boolean containsChild2(Component panel)
  {
    if (children2 != null) {
      for (int i = children2.length - 1; i >= 0; i--) {
        if (panel == children2[i]) {
          return true;
        }
      }
    }
    return false;
  }
  
  @Override
  public void setVisibleFlag(boolean vis)
  {
    if (this.scroller != null) {
      this.scroller.setVisibleFlag(vis);
    }
    if (this.tableView != null) {
      this.tableView.setVisibleFlag(vis);
    }
    if (this.detailPanel != null) {
      this.detailPanel.setVisibleFlag(vis);
    }
    super.setVisibleFlag(vis);
  }
  
  @Override
  public void onLayoutDone()
  {
    // Marking this panel active first keeps pruneChildren from unlinking it as inactive.
    this.active2 = true;
    if (children2 != null) {
      pruneChildren();
    }
  }
  
  public boolean hasItem(String name)
  {
    String[] items = getStatusStrings();
    if ((name != null) && (items != null))
    {
      // Status strings come in groups of four with the name third, so indices 2, 6, 10 and so on
      // are checked.
      int i = 2;
      while (i < items.length)
      {
        if (name.equals(items[i])) {
          return true;
        }
        i += 4;
      }
    }
    if ((name != null) && (ListTables.exchangeNames.length > 8) && (ListTables.exchangeNames[8].length > 2) && (name.equals(ListTables.exchangeNames[8][2]))) {
      return true;
    }
    return false;
  }
  
  public void setText(String name)
  {
    this.text = name;
    if ((this.parentWidget instanceof Desktop))
    {
      if (name != null)
      {
        // An empty name shows the mapped title alone. Otherwise the mapped title is appended
        // unless tier is 20 or there is no title, e.g. "X" with title "T" gives "X " plus the
        // mapping of "T".
        if (name.length() == 0) {
          name = AppConstants.findMappedValue(this.title);
        } else if ((this.tier != 20) && (this.title != null)) {
          name = name + " " + AppConstants.findMappedValue(this.title);
        }
        ((Desktop)this.parentWidget).setLabel(name, this.tier);
      }
    }
  }
  
  public void resetTo(String name)
  {
    int n = rootMenu.getWidgetType();
    int newVal = Config.toInt(rootMenu.getItemKey(n));
    // rootMenu must already have been built by buildMenu; a missing or non-positive key falls back
    // to level 12.
    setLevel(newVal <= 0 ? 12 : newVal, name, true);
    onDataAt(null, 0L);
  }
  
  @Override
  public void reset()
  {
    super.reset();
    if (this.scroller != null) {
      this.scroller.reset();
    }
    if (this.tableView != null) {
      this.tableView.reset();
    }
    this.session = null;
    this.tableView = null;
    // Only non-empty maps are cleared and their slots nulled; empty maps stay for reuse.
    ObjectHashMap[] zquotes1 = this.pools;
    if (zquotes1 != null) {
      for (int j = 0; j < zquotes1.length; j++) {
        if ((zquotes1[j] != null) && (zquotes1[j].size() > 0))
        {
          zquotes1[j].clear();
          zquotes1[j] = null;
        }
      }
    }
    if (this.detailPanel != null) {
      this.detailPanel.reset();
    }
    if (children2 != null) {
      pruneChildren();
    }
  }
  
  /**
   * Removes and returns the highest-index panel whose title matches, or returns null; the removed
   * panel keeps its reference to the array.
   */
  public BasePanel detachChild(String title)
  {
    BasePanel child = null;
    if ((children2 != null) && (title != null))
    {
      // P2 and O2 are looked up as counterparts of each other
      String title2 = "P2".equals(title) ? "O2" : "O2".equals(title) ? "P2" : null;
      for (int i = children2.length - 1; i >= 0; i--)
      {
        BasePanel tmp = children2[i];
        if ((tmp != null) && ((title.equals(tmp.title)) || ((title2 != null) && (title2.equals(tmp.title)))))
        {
          children2[i] = null;
          child = tmp;
          break;
        }
      }
    }
    return child;
  }
  
  /**
   * Grows pools to at least q maps, keeping existing maps in order, and never shrinks it. Slots
   * that reset nulled below the old length stay null.
   */
  public void ensurePools(int q)
  {
    int n = this.pools == null ? 0 : this.pools.length;
    if (n < q)
    {
      ObjectHashMap[] aMap = new ObjectHashMap[q];
      for (int j = 0; j < n; j++) {
        aMap[j] = this.pools[j];
      }
      for (int j = n; j < q; j++)
      {
        aMap[j] = new ObjectHashMap();
        aMap[j].releaseValues = true;
      }
      this.pools = aMap;
    }
  }
  
  protected void createScroller(int q)
  {
    this.scroller = ChartRow.createIconItem(5, q, this, q == 0 ? 7 : -1);
    this.scroller.setWidgetType(0);
  }
  
  protected HitSpot getCache()
  {
    if (this.cache == null) {
      this.cache = new HitSpot(this.session, this, 1024, 0, 0, Font.clipArea, Font.underlineY, -1, false, false, false, null, 0);
    } else {
      this.cache.tag = this.session;
    }
    return this.cache;
  }
  
  public void refreshIfActive()
  {
    if (this.active2) {
      Config.notifyChange(8);
    }
  }
  
  public boolean hasState()
  {
    return this.state != 0;
  }
  
  public void toggleState()
  {
    if (this.state != 0) {
      this.state = (this.state == 2 ? 1 : 2);
    }
  }
  
  /**
   * children2 must be non-null, which both callers check. This panel first removes itself, then
   * every inactive panel is unlinked both ways and reset when it has no parent widget.
   */
  void pruneChildren()
  {
    for (int i = this.children2.length - 1; i >= 0; i--) {
      if (this.children2[i] == this) {
        this.children2[i] = null;
      }
    }
    for (int i = this.children2.length - 1; i >= 0; i--)
    {
      BasePanel tmp = this.children2[i];
      if ((tmp != null) && (!tmp.active2))
      {
        this.children2[i] = null;
        tmp.children2 = null;
        if (tmp.parentWidget == null) {
          tmp.reset();
        }
      }
    }
  }
  
  /**
   * Adds every non-null name from column 2 of engine table 12 to menu, calling appendItem first
   * when the menu already has entries, and selects the name equal to exclude.
   */
  protected static void removeItem(ListMenu menu, String exclude, int type)
  {
    int j = 0;
    OrderList rt = Config.engine.getOrCreateTable(12, RequestNames.commandNames[0], false, true);
    int n = rt == null ? 0 : rt.size();
    if (n > 0)
    {
      if (menu.getSize() > 0) {
        menu.appendItem();
      }
      for (; j < n; j++)
      {
        String s1 = rt.nameAt(j, 2);
        if (s1 != null)
        {
          menu.addItem(s1, null);
          if (s1.equals(exclude)) {
            menu.setWidgetType(menu.getScrollPosition() - 1);
          }
        }
      }
    }
  }
  
  public int getKind()
  {
    return this.kind;
  }
}
