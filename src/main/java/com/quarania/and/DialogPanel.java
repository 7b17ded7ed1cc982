/*
 * Shows a popup message with one or two buttons and builds its text from a label string, from a
 * notice table entry or from a tag-based server reply. Text arrives through the constructor,
 * handle or process and is stored in itemLabel. updateLayout then wraps it to the root screen
 * width, turns each line into a row inside a scroll pane and sizes and centres the panel.
 * setBounds places those rows, the icons and the bottom buttons. onTouch on the first button shows
 * any pending texts one at a time and only then confirms through Config.showDialog. A static table
 * shared by every instance records the notice indices already acknowledged, so later panels skip
 * them. updateLayout casts Config.rootScreen to Desktop, so the constructor needs a Desktop root
 * screen to be set.
 */
package com.quarania.and;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves as the popup widget, as the receiver of a parsed server request through process, and as a
 * stream filter whose wrapping is handed to the first protocol entry.
 */
public class DialogPanel
  extends FigurePainter
  implements ActionHandler, StreamFilter
{
  // notice indices that were already shown, -1 marks a free slot
  static int[] handleZOrder;
  /**
   * Holds the notice index currently shown while bRequestStarted is set. It is sent with request
   * 36 and stored in handleZOrder when acknowledged.
   */
  int hitTestItemAt;
  Config hostScreen;
  /**
   * Its setItemChecked flags are changed by handle and process. It is also cast to Component to
   * serve as the popup owner and to find the desk used for centring.
   */
  ItemCallback itemHost;
  /**
   * This is one of the conditions for bEmpty in updateLayout, which shows actionIcon2 and
   * actionIcon3 and adds extra height.
   */
  boolean closeOnConfirm;
  /**
   * dlgID, state and sendFlag are not used here except to be passed unchanged to Config.showDialog
   * on confirmation.
   */
  Object dlgID;
  int state;
  boolean sendFlag;
  /**
   * One entry per text line. Arrays built by handle and process have 64 slots with the non-null
   * lines first, and updateLayout relies on that order.
   */
  String[] itemLabel;
  Component[] lineWidgets;
  /**
   * There are two buttons: items[0] is the main one and items[1] is the second, which is shown
   * only when actionCount is 2.
   */
  ChartRow[] items;
  int actionCount;
  ChartRow actionIcon;
  ChartRow actionIcon2;
  ChartRow actionIcon3;
  ChartRow linkButton;
  boolean hasTarget;
  /**
   * updateLayout uses this as the wrap width of the last build and rebuilds only when the current
   * width differs. Setting it to -1 or 0 forces a rebuild.
   */
  int lastItem;
  FigurePainter scrollPane;
  boolean laidOut;
  /**
   * selID and prevSelID are pending texts that the first button shows in turn, prevSelID first,
   * before the panel confirms.
   */
  String selID;
  String prevSelID;
  boolean bRequestStarted;
  /**
   * bConfirmed and confirmSent make each button's confirm fire only once per panel.
   */
  boolean bConfirmed;
  boolean confirmSent;
  /**
   * Despite its name, this marks two-button mode: focus goes to items[1], and the second button
   * may send the confirm command.
   */
  boolean bTwoLine;
  int[] zoneBounds;
  String labelText;
  /**
   * Holds the href of the first link found in the text, opened when linkButton is touched.
   */
  String actionLink;
  
  /**
   * Chooses the first text and the pending ones from the three strings. For example, with
   * labelText "C", itemFieldStr "B" and selField "A", the panel shows "A", then "B", then "C".
   * With only itemFieldStr it shows itemFieldStr first and then labelText. A listed notice that
   * has not yet been acknowledged replaces the first text.
   */
  public DialogPanel(Config hostPar, Object dlgID, int state, String labelText, String itemFieldStr, String selField, int needRepaint, int[] inBounds, ItemCallback callback, boolean closeOnCancel, boolean sendFlag, boolean closeOnConfirm)
  {
    this.widgetState = 40;
    hostScreen = hostPar;
    itemHost = callback;
    this.closeOnConfirm = closeOnConfirm;
    this.dlgID = dlgID;
    this.state = state;
    this.sendFlag = sendFlag;
    this.items = new ChartRow[2];
    setScrollOffset(5, 5);
    this.alphaLevel = 8;
    
    this.labelText = labelText;
    for (int i = 0; i < this.items.length; i++)
    {
      // Default button captions come from row i of Colors.cbTextActiveColor[0]; onTouch restores
      // the same captions after a notice.
      this.items[i] = new ChartRow(5, Colors.cbTextActiveColor[0][i], this, 2);
      this.items[i].setAlphaLevel(this.alphaLevel);
    }
    // Starts in two-button mode; handle and process later reset this to 1 or 2.
    this.actionCount = 2;
    
    this.actionIcon = ChartRow.createIconItem(0, ChartRow.iconSheetStart, this, -1);
    this.actionIcon2 = ChartRow.createIconItem(0, ChartRow.iconSheetStart + 14, this, -1);
    
    this.actionIcon3 = new ChartRow(0, AppConstants.strID[41], null, 2);
    this.actionIcon3.setAlphaLevel(6);
    this.actionIcon3.marginLeft = 1;
    // A lone selField is treated as itemFieldStr, so the pending chain below sees just one extra
    // text.
    if ((selField != null) && (itemFieldStr == null))
    {
      itemFieldStr = selField;
      selField = null;
    }
    if (selField != null)
    {
      this.zoneBounds = inBounds;
      this.prevSelID = itemFieldStr;
      this.selID = labelText;
      // Icon variants are stored in actionIcon.minWidth as an offset from ChartRow.iconSheetStart.
      // Offset 1 marks a panel with pending texts.
      this.actionIcon.minWidth = (1 + ChartRow.iconSheetStart);
      labelText = selField;
    }
    else if (itemFieldStr != null)
    {
      this.zoneBounds = inBounds;
      this.selID = labelText;
      this.actionIcon.minWidth = (1 + ChartRow.iconSheetStart);
      labelText = itemFieldStr;
    }
    else if (closeOnCancel) {
      this.actionIcon.minWidth = (4 + ChartRow.iconSheetStart);
    }
    // Every slot starts at -1, which both the lookup below and onTouch read as free.
    if (DialogPanel.handleZOrder == null)
    {
      DialogPanel.handleZOrder = new int[16];
      for (int i = 0; i < 16; i++) {
        DialogPanel.handleZOrder[i] = -1;
      }
    }
    // needRepaint is a notice index whose text is at notices[needRepaint + 2]. For index 3,
    // notices[5] is read, so the length must exceed 5. Negative values mean no notice.
    if ((needRepaint >= 0) && (ListTables.notices != null) && (needRepaint + 2 < ListTables.notices.length))
    {
      // An index already present in handleZOrder was acknowledged earlier, so it is skipped.
      for (int i = 0; i < 16; i++) {
        if (needRepaint == DialogPanel.handleZOrder[i])
        {
          needRepaint = -1;
          break;
        }
      }
      if (needRepaint >= 0)
      {
        String strTmp = ListTables.notices[(needRepaint + 2)];
        if (strTmp != null)
        {
          // The notice text takes the place of the label. this.labelText still holds the original,
          // which onTouch shows once the notice is acknowledged.
          this.bRequestStarted = true;
          this.hitTestItemAt = needRepaint;
          // While the notice is showing, the button captions come from the first actionCount
          // entries of the notices table.
          for (int i = 0; i < this.actionCount; i++) {
            this.items[i].setName(ListTables.notices[i]);
          }
          this.actionIcon.minWidth = (6 + ChartRow.iconSheetStart);
          labelText = strTmp;
        }
      }
    }
    this.itemLabel = Config.splitOptions(labelText, "|;");
    // Builds the rows and sets savedBounds. inBounds is passed in, but the wrap width comes from
    // the root screen.
    updateLayout(inBounds);
    this.listening = true;
    this.repaintMode = 2;
    this.focusChild = this.items[0];
  }
  
  @Override
  public int measure(Graphics g, int[] clipRegion, int regionCount)
  {
    if (this.parentWidget != null) {
      updateLayout(this.parentWidget.bounds);
    }
    return this.savedBounds[2];
  }
  
  @Override
  public InputStream wrapInput(InputStream in, Resource source, String srvKey)
  {
    return Config.protocol.getEntry(0).wrapInput(in, source, srvKey);
  }
  
  @Override
  public OutputStream wrapOutput(OutputStream out, Resource dest)
  {
    return Config.protocol.getEntry(0).wrapOutput(out, dest);
  }
  
  @Override
  public void setBounds(int x, int y, int w, int h)
  {
    super.setBounds(x, y, w, h);
    int cy = Font.glyphHeight;
    int cy2 = Font.doubleHeight;
    int cx = Font.tabWidth;
    int inset = Font.baseline - Font.halfHeight;
    int deltaXBase = this.actionIcon == null ? inset : cx + inset;
    Component[] items = this.lineWidgets;
    for (int i = 0; i < items.length; i++)
    {
      Component item = items[i];
      // Rows with an empty or null name are not positioned.
      if ((item != null) && (item.name != null) && (item.name.length() > 0)) {
        item.setBounds(deltaXBase, (3 + (items.length == 1 ? 2 : 0)) * cy + i * inset, w - deltaXBase, inset - cy);
      }
    }
    if (this.actionIcon != null) {
      this.actionIcon.setBounds(cy2 + cy, cy2 + cy, cx, cx);
    }
    if (this.actionIcon2 != null)
    {
      this.actionIcon2.setBounds(cy2 + cy, (cy2 << 1) + cx, cx, cx);
      this.actionIcon3.setBounds(cy, cx * 2 + cy, (cy2 << 1) + cx + cy, Font.lineSpacing);
      this.actionIcon3.marginLeft = 1;
    }
    // The buttons share a bottom band of height glyphHeight plus strikeY. With w = 200 and
    // halfHeight = 4, items[1] gets x = 4 and width 92, while items[0] gets x = 100 and width 96.
    // The scroll pane takes the space above the band.
    if (this.items != null)
    {
      int cyBtn = cy + Font.strikeY;
      int cyDeltaY = this.bounds[3] - cyBtn;
      int itemCount = this.actionCount;
      int cyProps = w >> 1;
      int inProps = Font.halfHeight;
      if (itemCount > 1)
      {
        this.items[1].setBounds(inProps, cyDeltaY, cyProps - inProps - inProps, cyBtn);
        this.items[0].setBounds(cyProps, cyDeltaY, cyProps - inProps, cyBtn);
      }
      else
      {
        this.items[0].setBounds(inProps, cyDeltaY, w - inProps - inProps, cyBtn);
      }
      this.scrollPane.setBounds(0, 0, w, cyDeltaY);
    }
    else if (this.scrollPane != null)
    {
      this.scrollPane.setBounds(0, 0, w, h);
    }
  }
  
  @Override
  public void setTouchDown(int x, int y, int w, int h, boolean isPressed)
  {
    // Dragging is allowed only when findTouchWidget(0) returns null and the panel sits on the main
    // root screen.
    Desktop desk = findRootHost();
    if ((findTouchWidget(0) == null) && (desk == Config.rootScreen)) {
      dragTo(x, y, w, h);
    }
  }
  
  @Override
  public void handle(int type, String info, boolean closeCaption, boolean bInput, boolean bByForce)
  {
    Desktop desk = (Desktop)Config.rootScreen;
    if ((bInput) || (bByForce)) {
      this.itemHost.setItemChecked(3, true);
    }
    if (bByForce)
    {
      if (desk != null) {
        desk.setFocus(this, true);
      }
      return;
    }
    String strInfo = info != null ? info : AppConstants.strID[9];
    String[] markupLine = strInfo.split(";");
    String[] space = new String[64];
    for (int i = 0; (i < space.length) && (i < markupLine.length); i++) {
      space[i] = markupLine[i];
    }
    this.itemLabel = space;
    // Clearing lastItem makes the next updateLayout rebuild the rows for the new text.
    if (this.lastItem != -1) {
      this.lastItem = -1;
    }
    this.bTwoLine = closeCaption;
    // closeCaption switches to two buttons, whose captions are taken from ListTables.tables[9].
    this.actionCount = (closeCaption ? 2 : 1);
    for (int i = 0; i < this.actionCount; i++)
    {
      this.items[i].setVisibleFlag(true);
      this.items[i].setName(ListTables.tables[9][i]);
    }
    // Type 1 selects icon offset 2, type 2 selects offset 1, and any other type selects offset 3.
    if (type == 1) {
      this.actionIcon.minWidth = (2 + ChartRow.iconSheetStart);
    } else if (type == 2) {
      this.actionIcon.minWidth = (1 + ChartRow.iconSheetStart);
    } else {
      this.actionIcon.minWidth = (3 + ChartRow.iconSheetStart);
    }
    this.laidOut = false;
    if (desk != null)
    {
      invalidate();
      // Centres the popup on the desk using savedBounds as they stand, which were set by the
      // previous layout.
      desk.showPopup(this, (Component)this.itemHost, (desk.bounds[2] - this.savedBounds[2]) / 2, (desk.bounds[3] - this.savedBounds[3]) / 2, 10, null);
    }
    else
    {
      invalidate();
    }
  }
  
  @Override
  public void paint(Graphics g, int zoneZ, int[] zonedZoomRatios, int orientation, FigurePainter parent)
  {
    int cx = this.bounds[2];
    int cy = this.bounds[3];
    int gridSize = Font.glyphHeight;
    // Draws the background first, then, when buttons exist, a second shape from the top of
    // items[0] down to a quarterHeight inset, coloured according to g.stroke.dark. Children and
    // the border are drawn over both.
    g.drawArc(g.stroke.tiles[0], 0, 0, cx, cy, gridSize);
    if ((this.items != null) && (this.items[0] != null))
    {
      int cyBtn = this.items[0].bounds[1];
      int btnEvt = Font.quarterHeight;
      int borderEv = g.stroke.dark ? -521080592 : -858993460;
      g.drawArc(borderEv, btnEvt, cyBtn, cx - btnEvt - btnEvt, this.bounds[3] - cyBtn - btnEvt, 0);
    }
    super.paint(g, zoneZ, zonedZoomRatios, orientation, parent);
    Desktop.drawBorder(g, 10, cx, cy);
  }
  
  @Override
  public void process(Request rq, Connector session)
  {
    // Tags are read until the closing ztPrefix tag, which sets the request state to 5. The logon
    // tag clears Config state and hides the panel. Exceptions end the parse quietly, and whatever
    // lines were collected are still shown.
    String[] markupLine = new String[64];
    boolean bOK = false;
    boolean bOPT = false;
    boolean bTWOBTN = false;
    int nElem = 0;
    boolean bHelp = false;
    boolean bWarn = false;
    TokenInputStream cp = new TokenInputStream(rq.stream, rq.entry.readBuffer, rq.key, null);
    try
    {
      cp.mode = 3;
      while (cp.advanceToTag())
      {
        // The opening ztPrefix tag itself is skipped.
        if (!cp.matchesTag(AppConstants.ztPrefix))
        {
          if (cp.matchesClosingTagBytes(AppConstants.ztPrefix))
          {
            rq.setState(5);
            break;
          }
          if (cp.matchesTag(AppConstants.goLogonWord))
          {
            Config.clearState();
            setVisibleFlag(false);
            return;
          }
          boolean bInMatched = false;
          String[] strTag = ListTables.tables[10];
          int i = 0;
          // Finds the tag's index in ListTables.tables[10], matching either its opening or its
          // closing form. An unknown tag leaves i equal to the table length, so its fields start
          // new lines.
          while ((i < strTag.length) && (!cp.matchesTag(strTag[i])) && (!cp.matchesClosingTag(strTag[i]))) {
            i++;
          }
          if (i < strTag.length)
          {
            // Indices 0 and 1 mean OK, 2 means option, 4 means two buttons, 5 means help and 6
            // means warning. Index 3 only starts a new line, and any index from 7 upward continues
            // the previous line.
            switch (i)
            {
            case 0: 
            case 1: 
              bOK = true;
              break;
            case 2: 
              bOPT = true;
              break;
            case 3: 
              break;
            case 5: 
              bHelp = true;
              break;
            case 4: 
              bTWOBTN = true;
              break;
            case 6: 
              bWarn = true;
              break;
            default: 
              // unknown tags continue the previous line
              bInMatched = true;
            }
          }
          // Fields are read until 64 lines are filled. Within one tag, the first token starts a
          // line and later tokens are appended to it with a space, because bInMatched is set after
          // each token. Empty tokens are not appended.
          while ((nElem < markupLine.length) && (cp.advanceField()))
          {
            String strParam = cp.readToken();
            if (strParam != null)
            {
              String altStr = null;
              if (strParam.indexOf("|") >= 0)
              {
                altStr = strParam.substring(1 + strParam.indexOf("|"));
                strParam = strParam.substring(0, strParam.indexOf("|"));
              }
              if ((bInMatched) && (nElem > 0))
              {
                if (strParam.length() > 0) {
                  markupLine[(nElem - 1)] = (markupLine[(nElem - 1)] + " " + strParam);
                }
              }
              else {
                markupLine[(nElem++)] = strParam;
              }
              if (altStr != null)
              {
                int nCR = nElem;
                while ((altStr.indexOf("|") >= 0) && (nCR + 1 < markupLine.length))
                {
                  markupLine[(nCR++)] = altStr.substring(0, altStr.indexOf("|"));
                  altStr = altStr.substring(altStr.indexOf("|") + 1);
                }
                // When fewer than two slots remain, the last piece is dropped and nElem stops at
                // nCR.
                if (nCR + 1 < markupLine.length)
                {
                  nElem = (nCR + 1);
                  markupLine[nCR] = altStr;
                }
                else
                {
                  nElem = nCR;
                }
              }
              bInMatched = true;
            }
          }
        }
      }
    }
    catch (Exception e) {}finally
    {
      if (cp != null)
      {
        try
        {
          cp.close();
        }
        catch (Exception e3) {}
        cp.release();
      }
    }
    this.itemLabel = markupLine;
    if (this.lastItem != -1) {
      this.lastItem = -1;
    }
    if (this.bTwoLine != bTWOBTN) {
      this.bTwoLine = bTWOBTN;
    }
    // Both extra icons are hidden here. The updateLayout call below can show them again when
    // bEmpty holds.
    this.actionIcon2.setVisibleFlag(false);
    this.actionIcon3.setVisibleFlag(false);
    // Icon priority is OK, then option, then help, then the base icon.
    if (bOK) {
      this.actionIcon.minWidth = (2 + ChartRow.iconSheetStart);
    } else if (bOPT) {
      this.actionIcon.minWidth = (1 + ChartRow.iconSheetStart);
    } else if (bHelp) {
      this.actionIcon.minWidth = (5 + ChartRow.iconSheetStart);
    } else {
      this.actionIcon.minWidth = ChartRow.iconSheetStart;
    }
    this.actionCount = (bTWOBTN ? 2 : 1);
    for (int i = 0; i < this.actionCount; i++)
    {
      this.items[i].setVisibleFlag(true);
      this.items[i].setName(ListTables.tables[9][i]);
    }
    // Warning or help marks item 3. Two buttons or OK together with the option tag unmark item 2.
    // A reply with none of OK, option or two buttons marks item 4.
    if ((bWarn) || (bHelp)) {
      this.itemHost.setItemChecked(3, true);
    } else if ((bTWOBTN) || (bOK)) {
      if (bOPT) {
        this.itemHost.setItemChecked(2, false);
      }
    } else {
      this.itemHost.setItemChecked(4, true);
    }
    if (this.items != null) {
      this.focusChild = this.items[(this.bTwoLine ? 1 : 0)];
    }
    Desktop desk = (Desktop)Config.rootScreen;
    if (desk != null)
    {
      updateLayout(desk.bounds);
      
      invalidate();
      // A panel that is already visible with a parent is only laid out again, not shown a second
      // time.
      if ((!this.visible) || (this.parentWidget == null)) {
        desk.showPopup(this, (Component)this.itemHost, (desk.bounds[2] - this.savedBounds[2]) / 2, (desk.bounds[3] - this.savedBounds[3]) / 2, 10, null);
      }
    }
    else
    {
      invalidate();
    }
    // Only help messages request a scene from the event sink.
    if (bHelp) {
      Component.eventSink.requestScene(this, 1600);
    }
  }
  
  @Override
  public void onTouch(ActionEvent evt)
  {
    Object object = evt.getSource();
    boolean bAction = false;
    String strCommand = null;
    if (object == this.items[0])
    {
      if (!this.bRequestStarted)
      {
        if (this.prevSelID != null)
        {
          strCommand = this.prevSelID;
          this.prevSelID = null;
        }
        else if (this.selID != null)
        {
          strCommand = this.selID;
          this.selID = null;
          this.actionIcon.minWidth = ChartRow.iconSheetStart;
        }
        else
        {
          strCommand = null;
        }
      }
      else
      {
        this.bRequestStarted = false;
        // Stores the notice index in the first free slot, so later constructors skip this notice.
        if (DialogPanel.handleZOrder != null) {
          for (int i = 0; i < 16; i++) {
            if (DialogPanel.handleZOrder[i] == -1)
            {
              DialogPanel.handleZOrder[i] = this.hitTestItemAt;
              break;
            }
          }
        }
        // The request text is the primary or secondary state label followed by the index, for
        // example the first label followed by "3".
        Config.engine.createRequest(36, Config.stateLabels[(Config.isPrimary ? 0 : 1)] + this.hitTestItemAt, null, false, null);
        strCommand = this.labelText;
        for (int i = 0; i < this.actionCount; i++) {
          this.items[i].setName(Colors.cbTextActiveColor[0][i]);
        }
        this.actionIcon.minWidth = ChartRow.iconSheetStart;
      }
      this.laidOut = false;
      if (strCommand != null)
      {
        // A new text resets lastItem to 0 so updateLayout rebuilds the rows. The method returns
        // here without confirming.
        this.itemLabel = Config.splitOptions(strCommand, "|;");
        this.lastItem = 0;
        updateLayout(this.zoneBounds);
        if (this.parentWidget != null) {
          this.parentWidget.invalidate();
        }
        invalidate();
        return;
      }
      if (!this.bConfirmed)
      {
        this.bConfirmed = true;
        bAction = true;
      }
    }
    else if (object == this.items[1])
    {
      if ((this.bTwoLine) && (!this.confirmSent))
      {
        this.confirmSent = true;
        strCommand = "&A=Confirm";
        bAction = true;
      }
    }
    else if (object == this.linkButton)
    {
      this.hasTarget = false;
      invalidate();
      if (this.actionLink != null) {
        this.hostScreen.openLink(null, this.actionLink);
      }
      return;
    }
    Desktop desk = findRootHost();
    if (bAction)
    {
      this.items[1].setVisibleFlag(false);
      this.items[0].setName(RequestNames.names[8]);
      // In two-button mode, the first button is stretched over both slots. Using the earlier
      // widths, it would start at x = 4 with width 92 + 96 = 188.
      if (this.actionCount > 1) {
        this.items[0].setBounds(this.items[1].bounds[0], this.items[1].bounds[1], this.items[1].bounds[2] + this.items[0].bounds[2], this.items[1].bounds[3]);
      }
      if (desk != null)
      {
        desk.releaseEntry(null, false);
        desk.invalidate();
      }
      // Releases the desk entry before showing the dialog, passing the command, which is null for
      // a plain OK.
      Config.showDialog(this.dlgID, this.state, strCommand, this, this.sendFlag);
    }
    else if (desk != null)
    {
      desk.setFocus(this, true);
    }
  }
  
  public void updateLayout(int[] oldBounds)
  {
    String[] lines = this.itemLabel;
    int[] bounds = ((Desktop)Config.rootScreen).getBounds();
    int wMax = bounds[2] - Font.baseline;
    if ((lines != null) && (this.lastItem != wMax))
    {
      this.lastItem = wMax;
      int k = 0;
      // k counts the non-null lines, and the first k entries are copied. This holds only while the
      // non-null lines are contiguous at the front.
      for (int i = 0; i < lines.length; i++) {
        if (lines[i] != null) {
          k++;
        }
      }
      Component[] addLimits = new Component[k];
      String[] saveDel = new String[k];
      for (int i = 0; i < k; i++) {
        saveDel[i] = lines[i];
      }
      if (this.scrollPane == null)
      {
        this.scrollPane = new FigurePainter();
        addChild(this.scrollPane);
      }
      this.lastItem = wMax;
      int cy = Font.glyphHeight;
      int cx = Font.spaceWidth;
      int defaultXOffset = Font.baseline - Font.halfHeight;
      int nXCom = Font.tabWidth + defaultXOffset;
      int cxCommon0 = nXCom + defaultXOffset + Font.strikeY;
      int j = -1;
      // clearChildren removes the scroll pane as well, so it is added back with the first row.
      clearChildren(false);
      this.scrollPane.clearChildren(false);
      int nAdded = 0;
      boolean linkFound = false;
      int nEmpty = 0;
      for (int i = 0; i < k; i++)
      {
        j++;
        boolean htmlLink = false;
        String label = saveDel[j];
        if (label != null)
        {
          if (label.length() == 0) {
            nEmpty++;
          }
          // only the first link becomes a button
          int idx = label.indexOf("<a href=");
          if ((idx >= 0) && (!linkFound))
          {
            // The text before <a href= and after </a> stays as the line's plain text. The text
            // between > and </a> becomes the button caption, and the text between <a href= and >
            // becomes actionLink.
            int idxEnd = label.indexOf(">", idx + 1);
            if (idxEnd >= 0)
            {
              int idxEndTag = label.indexOf("</a>", idxEnd);
              if (idxEndTag > 0)
              {
                String plainText = label.substring(0, idx) + label.substring(idxEndTag + 4);
                String linkhref = label.substring(idxEnd + 1, idxEndTag);
                this.actionLink = label.substring(idx + 8, idxEnd);
                this.linkButton = new ChartRow(6, linkhref, this);
                addLimits[i] = this.linkButton;
                this.hasTarget = true;
                linkFound = true;
                label = plainText.trim();
                htmlLink = true;
              }
            }
          }
          int wMost = nXCom + defaultXOffset + Font.stringWidthAt(this.alphaLevel, 0, label);
          // move trailing words to the next line until the text fits
          for (saveDel[j] = null; wMost > wMax; wMost = nXCom + defaultXOffset + Font.stringWidthAt(this.alphaLevel, 0, label))
          {
            // A separator found within the last two characters is cut off first. If no separator
            // remains, the line is kept even when too wide.
            int idxLastWS = ServiceBridge.indexOf2(label, ' ');
            if ((idxLastWS >= label.length() - 2) && (idxLastWS >= 0))
            {
              if (saveDel[j] == null) {
                saveDel[j] = label.substring(idxLastWS + 1);
              } else {
                saveDel[j] = (label.substring(idxLastWS + 1) + ' ' + saveDel[j]);
              }
              label = label.substring(0, idxLastWS);
              idxLastWS = ServiceBridge.indexOf2(label, ' ');
            }
            if (idxLastWS < 0) {
              break;
            }
            if (saveDel[j] == null) {
              saveDel[j] = label.substring(idxLastWS + 1);
            } else {
              saveDel[j] = (label.substring(idxLastWS + 1) + ' ' + saveDel[j]);
            }
            label = label.substring(0, idxLastWS);
          }
          // Overflow left in saveDel[j] is processed again on the next pass, because j steps back
          // and k grows. For example, "a b c" that fits only as "a b" becomes two rows, "a b" and
          // "c", and addLimits grows from 1 to 2.
          if (saveDel[j] != null)
          {
            j--;
            k++;
            addLimits = Config.resizeArray(addLimits, k);
          }
          cxCommon0 = MathUtil.max(cxCommon0, wMost);
          // A link line puts the button in the row slot. Its plain text only counts toward the
          // width.
          if (htmlLink)
          {
            addLimits[i] = this.linkButton;
          }
          else
          {
            addLimits[i] = new ChartRow(0, label, null);
            addLimits[i].setZOrder(2);
            addLimits[i].setFocusable(false);   // text, not a control: drawn in the tone's dark text colour, readable on the panel
          }
          addLimits[i].setAlphaLevel(this.alphaLevel);
          this.scrollPane.addChild(addLimits[i]);
          nAdded++;
          if (i == 0) {
            addChild(this.scrollPane);
          }
        }
      }
      for (int i = nAdded; i < addLimits.length; i++) {
        addLimits[i] = null;
      }
      for (int i = 0; i < this.actionCount; i++) {
        addChild(this.items[i]);
      }
      addChild(this.actionIcon);
      // bEmpty holds only for a closeOnConfirm panel showing the base icon, with no notice and no
      // pending texts.
      boolean bEmpty = (this.closeOnConfirm) && (this.actionIcon.minWidth == ChartRow.iconSheetStart) && (!this.bRequestStarted) && (this.prevSelID == null) && (this.selID == null);
      
      // Height is two insets plus one inset per row, minus spaceWidth for each empty line. With an
      // inset of 6, three rows, one empty and spaceWidth 3, it is 12 + 18 - 3 = 27. It is then
      // raised to at least the icon height.
      int cyOrig = defaultXOffset * 2 + nAdded * defaultXOffset - nEmpty * cx;
      int cyMax = (defaultXOffset << 1) + Font.tabWidth;
      int cyRes = MathUtil.max(cyOrig, (bEmpty ? Font.tabWidth + Font.ascentLimit : 0) + cyMax);
      showChild(this.actionIcon2, bEmpty);
      showChild(this.actionIcon3, bEmpty);
      showChild(this.linkButton, linkFound);
      this.lineWidgets = addLimits;
      // Width is kept at least eight times Font.baseline.
      if (cxCommon0 < Font.baseline << 3) {
        cxCommon0 = Font.baseline << 3;
      }
      int cxOrig = cxCommon0;
      this.savedBounds[2] = cxOrig;
      this.savedBounds[3] = cyRes;

      Desktop parentDesk = ((Component)this.itemHost).findRootHost();
      if (parentDesk == null) {
        parentDesk = findRootHost();
      }
      int x;
      int y;
      // The panel is centred on the owner's desk or, failing that, its own desk. With neither, it
      // is placed at the bottom right of the screen, above the baseline.
      if (parentDesk != null)
      {
        x = (parentDesk.bounds[2] - cxOrig) >> 1;
        y = (parentDesk.bounds[3] - cyRes) >> 1;
      }
      else
      {
        y = bounds[3] - Font.baseline - cyRes;
        x = bounds[2] - cxOrig;
      }
      // When the panel would start above the screen, its height shrinks by the overflow plus one
      // glyph height. For example, y = -5 with a glyph height of 10 removes 15, and the top moves
      // to 10.
      if (y < 0)
      {
        cyRes += y - cy;
        y = Font.glyphHeight;
      }
      if (x < 0) {
          x = 0;
      }
      // A desk other than the root places the panel through placeChild. Otherwise the panel sets
      // its own bounds.
      if ((parentDesk != null) && (parentDesk != Config.rootScreen)) {
          parentDesk.placeChild(this, (Component)this.itemHost, x, y, cxOrig, cyRes);
      } else {
          setBounds(x, y, cxOrig, cyRes);
      }
      invalidate();
    }
    // Focus is set once per layout reset: on items[1] in two-button mode, otherwise on items[0].
    if (!this.laidOut)
    {
      this.laidOut = true;
      if (this.items != null) {
        this.focusChild = this.items[(this.bTwoLine ? 1 : 0)];
      }
    }
  }
  
  @Override
  public boolean handleKey(int key, int a, int b, boolean down, int flags)
  {
    // Returns false, so key events are not consumed by this panel.
    return false;
  }
  
  @Override
  public void drain(InputStream in) {}
  
  @Override
  public String getName()
  {
    // The name comes from entry 39 of AppConstants.strID.
    return AppConstants.strID[39];
  }
  
  @Override
  public void onVisibilityChanged(boolean focus) {}
}
