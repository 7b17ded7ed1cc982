/*
 * Runs one client session of a tag-based trading protocol over a socket, and mirrors what arrives
 * into a ReportWriter listener and a HostBridge key/value store. run() connects with retries and
 * sends a logon. It then cuts the byte stream into messages and hands each one to processMessage,
 * which branches on the message type. Execution and rejection messages are saved under sequential
 * keys (marketDataPrefix plus an index). These are reloaded at logon and replayed with dispatch
 * false once the CLIENTLOADED marker arrives. addEntry sends new orders, and setEnabled logs out
 * and stops the loop. The static collections are shared by every instance, guarded mostly by lock,
 * and stay null until refresh() creates them.
 */
package com.quarania.and;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Instance fields hold one connection's settings and progress; the static fields further down are
 * shared by all instances, and most of their updates happen while holding the static lock.
 */
public class TradeSessionClient 
  implements Listener, Resource, Runnable {
  String host;
  int port;
  boolean useSsl;
  String user;
  String password;
  String server;
  String baseName;
  /**
   * Substrings that make isAllowed reject a server value; null when the config row has no seventh
   * field.
   */
  String[] excludeTerms;
  /**
   * Five label suffixes, indexed 0 to 4 by the status tag of a quote reply, so the config row must
   * supply at least five.
   */
  String[] suffixes;
  String marketDataPrefix;
  String statusPrefix;
  String ackPrefix;
  /**
   * Built from config in the constructor; installed as Engine.stateProvider and connected with the
   * session id and key after the first authenticated reply.
   */
  TableColumn authenticator;
  /**
   * Outbound message builder, recreated at the start of every run() from server, user and
   * password.
   */
  FixMessage writer;
  HostBridge store;
  Connector connection;
  InputStream input;
  OutputStream output;
  /**
   * Set once an order has gone out on the current connection and cleared on reconnect; it gates
   * whether server texts are shown as notes and warnings.
   */
  boolean sent;
  /**
   * Set by the resend and logout branches or by setEnabled; it ends the read loop in run().
   */
  boolean disconnected;
  /**
   * Zero until the first type-T reply, then the retryCount of the attempt that logged in; run()
   * reads zero as "never logged in".
   */
  int loginResult;
  int retryCount;
  int maxRetries;
  String sessionId;
  String sessionKey;
  boolean keyReady;
  boolean clientLoaded;
  /**
   * Outgoing sequence number, reset to 0 per connection; each sent message and each received
   * message advances it.
   */
  int seqNo;
  private byte[] largeBuffer;
  private byte[] smallBuffer;
  boolean initialized;
  /**
   * clOrdId of the last order sent with requireFill, cleared when a non-fill report for that id
   * produces a trade notice.
   */
  String pendingSymbol;
  /**
   * clOrdId of the last order sent, cleared when a matching execution report is seen.
   */
  String pendingLabel;
  ReportWriter listener;
  /**
   * Time of the last "END" reply of type F; fills more than three minutes later still raise a
   * trade notice.
   */
  long lastActivity;
  boolean authenticated;
  public boolean running;
  /**
   * One lock for all instances: it guards the shared maps, the store counters and writes to the
   * output stream.
   */
  static Object lock = new Object();
  /**
   * Request ids for quote requests start at 10000 and are shared by all instances.
   */
  static int nextId = 10000;
  public static boolean sessionMode;
  public static String loginSuffix = "";
  /**
   * Symbols announced in type-T replies; cleared on every new connection.
   */
  static ObjectArrayList symbols;
  /**
   * Symbol to server value (tag 217), also persisted under ackPrefix so a change across runs can
   * be detected.
   */
  static ObjectHashMap fieldValues;
  /**
   * Symbol to last fill id (tag 17), or "1" after unsubscribe; passed along with each quote
   * request.
   */
  static ObjectHashMap labelByName;
  /**
   * Symbol to the request id of its latest quote request, used to match replies by tag 10056.
   */
  static ObjectHashMap idByName;
  /**
   * Account number (tag 10017) to order id (tag 37), used by addEntry to address an existing
   * order.
   */
  static ObjectHashMap altNames;
  /**
   * Full symbol id to the short name chosen by resolveSymbol; reverseNames holds the opposite
   * direction.
   */
  static ObjectHashMap shortNames;
  static ObjectHashMap reverseNames;
  /**
   * Stored messages loaded at logon, in store-index order, and replayed after CLIENTLOADED.
   */
  static ObjectArrayList messageList;
  /**
   * Server value (tag 217) to the status value from type-B messages; a symbol is only queried once
   * its server value has an entry here.
   */
  static ObjectHashMap aliasValues;
  /**
   * Next store index to write; it equals messageList.size() after logon and grows with every saved
   * message.
   */
  static int messageCount;
  /**
   * Largest storedMax seen; add() fills the indexes between messageCount and this bound.
   */
  static int highWater;
  /**
   * One past the highest index found in the store at logon.
   */
  static int storedMax;
  /**
   * External text id to the local decimal code handed out by assignSymbolId.
   */
  static ObjectHashMap sequenceIds;
  /**
   * Shared counter for local codes and for the numeric part of "M-" client order ids.
   */
  static int lastMsgNum;
  /**
   * Local code to account number, filled from execution reports and read by addEntry.
   */
  static ObjectHashMap nameById;
  /**
   * Local numeric code to a cached copy of an acknowledging report, used to fill tags missing from
   * later reports.
   */
  static IntHashMap messagesByNo;
  /**
   * Sequence number for detailed trade records that carry no transaction id of their own.
   */
  static int msgSeq;
  
  /**
   * Prefixes built here contain no session id; the logon branch replaces them with
   * session-specific ones, so stored keys differ per session.
   */
  public TradeSessionClient(HostBridge storage, String baseName) {
    this.baseName = baseName;
    this.store = storage;
    this.marketDataPrefix = baseName + "_MG_";
    this.statusPrefix = baseName + "_SR_";
    this.ackPrefix = baseName + "_AS_";
    this.authenticator = new TableColumn(
      Config.readFields(AppConstants.exBrokerKeys[
        1] + getBaseName() + "Q"));
    TradePricer.setCurrency("USD");
  }
  
  /**
   * Returns 1 for every input, so the secType passed on from execution reports is always 1.
   */
  private int getFlag(int responseTime) {
    return 1;
    
  }
  
  @Override
  public String labelFor(int code) {
    return FixMessage.text(code);
  }
  
  @Override
  public void clear() {
    // Hands this Runnable to Config.startThread under the base name; the thread runs run().
    Config.startThread(this, 1, this.baseName);
  }
  
  /**
   * Reads the connection row: fields 0 to 5 (host, port, "ssl" flag, user, password, server) must
   * exist, field 6 is optional and field 8 sets the shared login suffix.
   */
  public void applyConfig(ReportWriter listener) {
    this.listener = listener;
    String[] params = Config.readFields(AppConstants.exBrokerKeys[
      1] + getBaseName());
    this.host = params[0];
    this.port = Config.parseInt(params[1]);
    this.useSsl = "ssl".equals(params[2]);
    this.user = params[3];
    this.password = params[4];
    this.server = params[5];
    // The escaped pipe splits on a literal '|', so "a|b" gives the two terms "a" and "b".
    this.excludeTerms = params.length > 6 ? params[6].split("\\|") : 
      null;
    if (params.length > 8)
      loginSuffix = params[8];
    this.suffixes = Config.readFields(AppConstants.exBrokerKeys[
      2] + getBaseName());
    FixMessage.texts = Config.readFields(AppConstants.exBrokerKeys[
      3] + getBaseName());
    String[] fields = Config.readFields(AppConstants.exBrokerKeys[
      4] + getBaseName());
    // The summary is written only when the row has at least six numbers; otherwise nothing is
    // reported.
    if (fields != null && fields.length > 5)
      listener.writeSummary(Config.parseDouble(fields[0]), 
        Config.parseDouble(fields[1]), 
        Config.parseDouble(fields[2]), 
        Config.parseDouble(fields[3]), 
        Config.parseDouble(fields[4]), 
        Config.parseDouble(fields[5]), true, true, true);
  }
  
  // dispatch is false when stored messages are replayed
  void processMessage(FixMessage inMsg, FixMessage outMsg, 
      OutputStream out, boolean dispatch) throws IOException {
    String type = inMsg.getMsgType();
    if (type == null)
      return;
    // Heartbeats need no reply.
    if (FixMessage.heartbeatType.equals(type)) {
    } else if (FixMessage.msgTypeOne.equals(type)) {
      if (dispatch) {
        synchronized (lock) {
          // The reply echoes tag 112 of the request and is sent only after authentication, under
          // lock so it cannot interleave with other writes.
          if (this.authenticated)
            outMsg.sendHeartbeat(out, this.sessionId, 
              inMsg.getString(112), ++this.seqNo);
        } 
      } 
    } else if (FixMessage.logonType.equals(type)) {
      // The session id becomes part of the key prefixes, so messages saved from here on belong to
      // this session.
      this.marketDataPrefix = this.baseName + 
          "_MG_" + this.sessionId + "_";
      this.statusPrefix = this.baseName + 
          "_SR_" + this.sessionId + "_";
      if (dispatch) {
        synchronized (lock) {
          int emptyCount = 0;
          // Scans keys prefix+0 upward and stops after more than 64 empty keys in a row: with keys
          // 0 to 9 present and 10 onward empty, the scan breaks at index 74 and storedMax is 10.
          for (int idx = 0; idx < 512000; idx++) {
            String key = this.marketDataPrefix + idx;
            String raw = this.store.readText(key);
            if (raw == null) {
              if (++emptyCount > 64)
                break; 
              continue;
            } 
            emptyCount = 0;
            if (storedMax <= idx)
              storedMax = idx + 1; 
            // During a pending reset the messages are not parsed, but storedMax still counts them,
            // so resyncRecords below writes null over every old key.
            if (!Config.resetPending) {
              FixMessage message = new FixMessage(key);
              message.parseText(raw, 0, false);
              messageList.add(message);
            } 
          } 
          if (Config.resetPending) {
            Config.resetPending = false;
            labelByName.clear();
            messageList.clear();
          } 
          messageCount = messageList.size();
          if (highWater < storedMax)
            highWater = storedMax; 
          // Fewer loaded messages than stored slots means gaps, which resyncRecords closes by
          // renumbering.
          if (messageCount != storedMax)
            resyncRecords(); 
        } 
        this.maxRetries = Config.retryLimit * 2;
      } 
    } else if (FixMessage.resendType.equals(type)) {
      if (dispatch) {
        System.out.println("MB RSend");
        // With loginResult still 0 this is shown as reconnecting; after a login it is a
        // disconnect, unless the app is closing.
        if (this.loginResult == 0) {
          this.listener.writeSection("Reconecting");
        } else if (!Config.closing) {
          this.listener.writeNote("Disconnected");
        } 
        if (this.authenticated)
          for (int i = 0; this.running && i < 9; i++) {
            try {
              Thread.sleep(300L);
            } catch (InterruptedException interruptedException) {}
          }  
        this.disconnected = true;
        this.authenticated = false;
      } 
    } else if (FixMessage.logoutType.equals(type)) {
      if (dispatch) {
        this.disconnected = true;
        String text = inMsg.getString(58);
        System.out.println("MB-o");
        if (this.running)
          this.listener.writeTitle(text); 
      } 
    } else if (FixMessage.msgTypeF.equals(type)) {
      // Only the "END" reply counts as activity; its symbol is resolved to the short name for the
      // listener.
      if (dispatch && "END".equals(inMsg.getString(58))) {
        this.lastActivity = System.currentTimeMillis();
        String name = resolveSymbol(inMsg.getString(1));
        this.listener.writeKeyValue(name, getBaseName());
      } 
    } else if (FixMessage.msgTypeT.equals(type)) {
      if (dispatch) {
        // The first reply stores the attempt number; a reply on a later attempt shows error text
        // 21 and keeps the stored number, so loginResult records the first attempt that succeeded.
        if (this.loginResult == 0 || this.loginResult == this.retryCount) {
          this.loginResult = this.retryCount;
        } else {
          this.listener.writeError(AppConstants.messageTexts[21]);
        } 
        if (!sessionMode) {
          // Outside session mode, only the first authenticated reply connects the authenticator
          // and flushes the listener.
          if (!this.authenticated) {
            this.authenticated = true;
            Engine.stateProvider = this.authenticator;
            this.authenticator.connect(this.sessionId, this.sessionKey, 
                this.listener);
            this.listener.flush();
          } 
        } else {
          this.authenticated = true;
        } 
        this.maxRetries = Config.retryLimit * 2;
        String sym = inMsg.getString(1);
        String srv = inMsg.getString(217);
        // The CLIENTLOADED marker ends the symbol list: stored records are compacted, each symbol
        // gets an empty statistics row, and stored messages are replayed without being saved or
        // sent again.
        if ("CLIENTLOADED".equals(sym)) {
          synchronized (lock) {
            resyncRecords();
            this.clientLoaded = true;
            for (int i = 0; i < symbols.size(); i++) {
              String alias = resolveSymbol((String)symbols.get(i));
              this.listener.writeStatistics(alias, 
                  getBaseName(), null, null, 
                  -1, -1, -1.0D, -1, 0.0D, 
                  -1, 0.0D, -1, 0.0D, (srv != null && 
                  srv.contains("DEMO")));
            } 
            for (int i = 0; i < messageList.size(); i++) {
              FixMessage replay = (FixMessage)messageList.get(i);
              if (replay != null && replay.length > 0)
                try {
                  processMessage(replay, outMsg, out, false);
                } catch (Exception ex) {
                  ex.printStackTrace();
                }  
            } 
          }  
          boolean flag = false;
          boolean queued = false;
          TextBuilder missing = null;
          synchronized (lock) {
            // For each known symbol, a quote request goes out only if its server value already has
            // a status value; symbols without one set flag, and allowed ones are listed by short
            // name until the first pass completes.
            if (this.authenticated)
              for (int j = 0; j < symbols.size(); j++) {
                String key = (String)symbols.get(j);
                String reqId = Integer.toString(nextId++);
                String srvSym = (String)fieldValues.get(
                    key);
                boolean allowed = isAllowed(srvSym);
                String label = (srvSym == null) ? 
                  null : (String)aliasValues.get(srvSym);
                if (label != null) {
                  idByName.put(key, reqId);
                  outMsg.sendTestRequest(out, 
                      this.sessionId, key, reqId, 
                      (String)labelByName
                      .get(key), ++
                      this.seqNo);
                  if (allowed)
                    queued = true; 
                  continue;
                } 
                flag = true;
                if (!this.initialized && allowed) {
                  String name = resolveSymbol(key);
                  if (name != null)
                    key = name; 
                  if (missing == null)
                    missing = new TextBuilder(); 
                  if (missing.length() > 0)
                    missing.append(", "); 
                  missing.append(key);
                } 
              } 
          } 
          // When no allowed request was queued, the pass counts as done and error 19 is shown; the
          // inserts at position 0 run in reverse, so a list "X, Y" reads text19 + ' ' + text20 +
          // ": X, Y".
          if (!queued) {
            this.initialized = true;
            if (flag)
              if (missing == null) {
                this.listener.writeError(AppConstants.messageTexts[19]);
              } else {
                missing.insert(0, ": ");
                missing.insert(0, AppConstants.messageTexts[20]);
                missing.insert(0, ' ');
                missing.insert(0, AppConstants.messageTexts[19]);
                this.listener.writeError(missing.toString());
              }  
          } 
          Config.anyMatched = queued;
        } else if (sym != null) {
          synchronized (lock) {
            // Any other symbol is added once; a server value different from the one in memory or
            // in the store drops that symbol's saved messages through unsubscribe before the new
            // value is kept.
            if (!symbols.contains(sym))
              symbols.add(sym); 
            if (srv != null) {
              String stored = (String)fieldValues
                .get(sym);
              if (stored == null)
                stored = this.store.readText(this.ackPrefix + sym); 
              if (stored == null || !stored.equals(srv))
                unsubscribe(sym); 
              fieldValues.put(sym, srv);
              this.store.put(this.ackPrefix + sym, srv);
            } 
          } 
          String refId = inMsg.getString(10056);
          // Only a reply to this symbol's latest request is reported; tag 10005 picks the suffix:
          // 1 gives suffixes[0], 2 gives suffixes[1] with longSht 1, 6 gives [2], 20 gives [3],
          // and any other value gives [4].
          if (refId != null && refId.equals(idByName.get(sym))) {
            String info = inMsg.getString(15);
            int st = inMsg.getInt(10005);
            String alias = resolveSymbol(sym);
            String label = null;
            int longSht = 0;
            switch (st) {
              case 1:
                label = alias + this.suffixes[0];
                break;
              case 2:
                longSht = 1;
                label = alias + this.suffixes[1];
                break;
              case 6:
                label = alias + this.suffixes[2];
                break;
              case 20:
                label = alias + this.suffixes[3];
                break;
              default:
                label = alias + this.suffixes[4];
                break;
            } 
            double bid = inMsg.getDouble(10009);
            double ask = inMsg.getDouble(10032);
            this.listener.writeStatistics(alias, getBaseName(), label, info, 
                longSht, 50, 1.0D, 6, bid, 7, ask, -1, 0.0D, (srv != null && 
                srv.contains("DEMO")));
          } 
        } 
      } 
    } else if (FixMessage.msgTypeP.equals(type)) {
      if (dispatch) {
        String id = inMsg.getString(1);
        String symbol = inMsg.getString(55);
        double qty = inMsg.getDouble(53);
        double rootQty = inMsg.getDouble(10013);
        String dir = "B";
        char sd = inMsg.getChar(54);
        // Side '5' or '2' means sell; a negative quantity also means sell, and the sign is dropped
        // in both cases.
        if (sd == '5' || sd == '2') {
          dir = "S";
          if (qty < 0.0D)
            qty = -qty; 
        } 
        if (qty < 0.0D) {
          dir = "S";
          qty = -qty;
        } 
        boolean convertToRoot = ('Y' == inMsg.getChar(10025));
        double entryPx = inMsg.getDouble(640);
        // entryPx != entryPx is true only for NaN, so the price falls back through tags 640,
        // 10012, 6 and 10014: with 640 NaN, 10012 zero and 6 at 1.25, the entry price is 1.25.
        if (entryPx != entryPx || entryPx == 0.0D)
          entryPx = inMsg.getDouble(10012); 
        if (entryPx != entryPx || entryPx == 0.0D)
          entryPx = inMsg.getDouble(6); 
        if (entryPx != entryPx || entryPx == 0.0D)
          entryPx = inMsg.getDouble(10014); 
        double exitPx = inMsg.getDouble(10034);
        double lastPx = inMsg.getDouble(10014);
        int descType = 0;
        int secType = inMsg.getInt(460);
        // The first match wins: type 2 or a leading "/" gives 70; type 4 or any "/" gives 89; type
        // 12 or a leading "+" uses Config.parseIndex when it is nonzero; otherwise 0.
        if (secType == 2 || symbol.startsWith("/")) {
          descType = 70;
        } else if (secType == 4 || symbol.indexOf("/") >= 0) {
          descType = 89;
        } else if (secType == 12 || symbol.startsWith("+")) {
          int idx = Config.parseIndex(symbol);
          if (idx != 0)
            descType = idx; 
        } 
        double margin = inMsg.getDouble(10049);
        // The multiplier is margin per unit: margin 500 with qty 0 and rootQty -10 gives 500 / 10
        // = 50; if both quantities are zero the double division yields Infinity or NaN.
        double mul = margin / Math.abs((qty != 0.0D) ? 
            qty : 
            rootQty);
        double profitAndLoss = inMsg.getDouble(10015);
        double swap = inMsg.getDouble(10032);
        double commission = inMsg.getDouble(10004);
        String srv = inMsg.getString(311);
        String alias = resolveSymbol(id);
        this.listener.writeRecord(alias, 1, symbol, dir, qty, 
            entryPx, 0.0D, lastPx, rootQty, 
            convertToRoot ? 1 : 0, profitAndLoss, swap, 
            commission, exitPx, mul, descType, srv);
      } 
    } else if (FixMessage.rejectType.equals(type)) {
      if (dispatch) {
        String text = inMsg.getString(58);
        // Before authentication the text is shown as a section; afterwards only once an order has
        // been sent on this connection.
        if (!this.authenticated) {
          this.listener.writeSection(text);
        } else if (dispatch && this.sent && text != null) {
          this.listener.writeNote(text);
        } 
      } 
    } else if (FixMessage.msgTypeJ.equals(type)) {
      if (dispatch) {
        String text = inMsg.getString(58);
        if (!this.authenticated) {
          this.listener.writeSection(text);
        } else if (dispatch && this.sent && text != null) {
          this.listener.writeNote(text);
        } 
      } 
    } else if (FixMessage.msgTypeNine.equals(type)) {
      String accountNo = inMsg.getString(10017);
      String localId = inMsg.getString(17);
      String counterId = inMsg.getString(37);
      double luid = inMsg.getDate(60);
      // Each text id gets a stable local code; the third key joins the transact time with the
      // client order id.
      String uid = assignSymbolId(accountNo);
      String id = assignSymbolId(counterId);
      String srv = assignSymbolId(String.valueOf(luid) + "_" + localId);
      if (id != null && accountNo != null)
        nameById.put(id, accountNo); 
      if (uid != null && accountNo != null)
        nameById.put(uid, accountNo); 
      // A report whose order id has a code yields a rejected "R" record; its symbol falls back to
      // the cached report stored under that code.
      int refId = (id == null) ? 
        0 : Config.parseInt(id);
      String realSymbol = 
        inMsg.getString(1, (FixMessage)messagesByNo.get(refId));
      String book = resolveSymbol(realSymbol);
      String text = inMsg.getString(58);
      if (luid == 0.0D)
        luid = inMsg.getDate(52); 
      if (refId != 0 && srv != null)
        this.listener.writeDetailedTrade(book, ++msgSeq, "R", 0, null, 
            0.0D, 0.0D, 0.0D, luid, refId, 
            'R', "Z-R", 0, text, 
            '8', counterId, Double.NaN, Double.NaN, true); 
      // Saved only when dispatching, so a replay never writes a stored message back; messageCount
      // advances under lock.
      if (dispatch && inMsg.toEscapedString() != null)
        synchronized (lock) {
          this.store.put(this.marketDataPrefix + messageCount++, inMsg.raw);
        }  
      if (dispatch && this.sent && text != null)
        this.listener.writeWarning(text); 
    } else if (FixMessage.msgTypeEight.equals(type)) {
      String accountNo = inMsg.getString(55);
      String localId = inMsg.getString(11);
      // Both client order ids are tracked so that later "M-" ids from addEntry stay above any
      // already seen.
      trackMsgNumber(localId);
      String fillId = inMsg.getString(17);
      String accountNo2 = inMsg.getString(10017);
      String counterId = inMsg.getString(37);
      String origId = inMsg.getString(41);
      trackMsgNumber(origId);
      char execType = inMsg.getChar(150);
      char status = inMsg.getChar(39);
      double luid = inMsg.getDate(60);
      String uid = assignSymbolId(accountNo2);
      String localSymbol = assignSymbolId(counterId);
      String origLocal = assignSymbolId(origId);
      if (localSymbol != null && 
        !localSymbol.equals(uid) && 
        origId != null && !origId.equals(counterId))
        sequenceIds.put(counterId, localSymbol); 
      // Every code of this report maps to the account number, so addEntry can turn a code back
      // into the account.
      if (accountNo2 != null) {
        if (localSymbol != null && 
          !accountNo2.equals(nameById.get(localSymbol)))
          nameById.put(localSymbol, accountNo2); 
        if (uid != null && 
          !accountNo2.equals(nameById.get(uid)))
          nameById.put(uid, accountNo2); 
        if (origLocal != null && 
          !accountNo2.equals(nameById.get(origLocal)))
          nameById.put(origLocal, accountNo2); 
      } 
      int deferredId = 0;
      int tradeRef;
      // tradeRef is nonzero only for reports naming an original order (tag 41); then deferredId is
      // the order-id code, otherwise the account code. A new order gives tradeRef 0 and deferredId
      // code(10017); a replace gives code(10017) and code(37).
      if (origLocal != null && uid != null) {
        tradeRef = Config.parseInt(uid);
      } else {
        tradeRef = 0;
      } 
      if (tradeRef != 0 && localSymbol != null) {
        deferredId = Config.parseInt(localSymbol);
      } else if (uid != null) {
        deferredId = Config.parseInt(uid);
      } 
      FixMessage orderMsg = null;
      // For these exec types the order cached earlier fills fields missing from the report,
      // through the getString(tag, fallback) calls.
      if (execType == '5' || execType == '8' || execType == '0' || execType == 'A' || execType == 'D')
        orderMsg = (FixMessage)messagesByNo.get(
            (tradeRef == 0) ? deferredId : tradeRef); 
      String realSymbol = inMsg.getString(1, orderMsg);
      String book = resolveSymbol(realSymbol);
      String srv = inMsg.getString(109, orderMsg);
      char side = inMsg.getChar(54, orderMsg);
      char realOrderType = inMsg.getChar(40, orderMsg);
      char realTif = inMsg.getChar(59, orderMsg);
      double realPx = inMsg.getDouble(44, orderMsg);
      double qty = inMsg.getDouble(38, orderMsg);
      if (qty == 0.0D && orderMsg != null)
        qty = orderMsg.getDouble(38); 
      int secType = getFlag(inMsg.getInt(460, orderMsg));
      boolean isOpen = false;
      String dir = "C";
      // Reports without an original id are openings, with side 1 → "B", 2 → "S", 5 or 6 → "SS",
      // else "C"; status 4 or 3, or status 6 with exec type 6, gives "D".
      if (origLocal == null) {
        isOpen = true;
        if (tradeRef != 0)
          deferredId = tradeRef; 
        if (side == '1') {
          dir = "B";
        } else if (side == '2') {
          dir = "S";
        } else if (side == '5' || side == '6') {
          dir = "SS";
        } else {
          dir = "C";
        } 
      } else if (status != '4' && status != '3' && (status != '6' || execType != '6')) {
        // A replace stays an opening when tradeRef is 0 or equals deferredId; otherwise it is a
        // close "C".
        if (origLocal != null && (tradeRef == 0 || tradeRef == deferredId)) {
          isOpen = true;
          if (side == '1') {
            dir = "B";
          } else if (side == '2') {
            dir = "S";
          } else if (side == '5' || side == '6') {
            dir = "SS";
          } else {
            dir = "C";
          } 
        } else {
          isOpen = false;
          dir = "C";
        } 
      } else {
        isOpen = false;
        dir = "D";
      } 
      char st = FixMessage.mapOrDefault(40, realOrderType, 'L');
      char tif = FixMessage.mapOrDefault(59, realTif, 'D');
      // Time in force '2' turns market ('1') and limit ('2') order types into K and N; an order
      // whose tag 100 is "OPN" gets the same types and has its time in force set to '0'.
      if (realTif == '2') {
        if (realOrderType == '1') {
          st = 'K';
        } else if (realOrderType == '2') {
          st = 'N';
        } 
      } else if ("OPN".equals(inMsg.getString(100, 
            orderMsg))) {
        if (realOrderType == '1') {
          st = 'K';
          realTif = '0';
        } else if (realOrderType == '2') {
          st = 'N';
          realTif = '0';
        } 
      } 
      char mt = FixMessage.mapOrDefault(18, inMsg.getChar(
          18, orderMsg), 'N');
      double commission = inMsg.getDouble(99, orderMsg);
      double exitPx = inMsg.getDate(126, orderMsg);
      if (exitPx != exitPx)
        exitPx = 0.0D; 
      // The date value from tag 126 is truncated after adding 0.01, so 3.999 gives 4; it is
      // dropped to 0 for day orders.
      int targetTif = (int)(exitPx + 0.01D);
      if (tif == '\000')
        tif = 'D'; 
      if (tif == 'D')
        targetTif = 0; 
      double riskRatio = 0.0D;
      if (realOrderType == 'P') {
        mt = 'R';
        riskRatio = inMsg.getDouble(211, orderMsg);
      } 
      // The route is the three characters st, tif, mt; the "LDN" shortcut is the same text the
      // char array would give.
      String route2 = null;
      if (st == 'L' && tif == 'D' && mt == 'N')
        route2 = "LDN"; 
      if (route2 == null) {
        char[] arr = { st, tif, mt };
        route2 = new String(arr);
      } 
      // Account to order-id links are kept only for exec types other than 6, A and E, and only
      // when the two ids differ.
      if (execType != '6' && execType != 'A' && execType != 'E' && 
        accountNo2 != null && counterId != null && 
        !counterId.equals(accountNo2))
        synchronized (lock) {
          altNames.put(accountNo2, counterId);
        }  
      if (luid == 0.0D)
        luid = inMsg.getDate(52); 
      double profitAndLoss = inMsg.getDouble(899, orderMsg);
      double swap = inMsg.getDouble(10015, orderMsg);
      // Fully closed reports and exec types outside 0, 4, E, 6, 8, 9, A and D skip the full trade
      // record; of those, only exec type 6 can still clear the pending order.
      if ((deferredId == tradeRef && !isOpen) || (execType != '0' && execType != '4' && execType != 'E' && 
        execType != '6' && execType != '8' && execType != '9' && execType != 'A' && 
        execType != 'D')) {
        if (execType == '6') {
          String label = this.pendingLabel;
          if (label != null && label.equals(localId)) {
            this.pendingLabel = null;
            this.listener.writeTrade(dir, secType, accountNo, qty, realPx, true, st, 2);
          } 
        } 
      } else {
        String label = this.pendingLabel;
        if (label != null && label.equals(localId)) {
          this.pendingLabel = null;
          // The trade kind code is 1 for E, 2 for 6 and 0 for A; other exec types clear the
          // pending order without a notice.
          if (execType == 'A' || execType == '6' || 
             execType == 'E')
            this.listener.writeTrade(dir, secType, accountNo, qty, realPx, true, st, (execType == 'E') ? 
                1 : ((execType == '6') ? 
                2 : 0)); 
        } 
        // tradeRef is passed as 0 when it equals deferredId, so only a distinct original order is
        // linked.
        this.listener.writeFullTrade(book, deferredId, dir, secType, accountNo, qty, 
            realPx, qty * realPx, luid, (tradeRef == deferredId) ? 0 : tradeRef, route2, 
            commission, riskRatio, 0, 0, targetTif, 
            0, srv, realTif, execType, accountNo2, 
            ('Y' == inMsg.getChar(10025, orderMsg)) ? 1 : 0, swap, profitAndLoss, true);
      } 
      char fl = 'C';
      if (execType != '6' && execType != 'A' && execType != 'E') {
        String kind = "C";
        // Exec types 4, 3, C and 8 become "R" records; a cancel or replace status (3 or 4) with a
        // positive tradeRef is filed under the original order.
        if (execType == '4' || execType == '3' || execType == 'C' || execType == '8') {
          kind = "R";
          fl = 'R';
          if (tradeRef > 0 && (status == '3' || status == '4'))
            deferredId = tradeRef; 
        } 
        // Exec types 1, 2, F and H are fills and use the last-fill tags 31 and 32; the other types
        // produce one detailed record when deferredId is nonzero.
        if (execType != '1' && execType != '2' && execType != 'F' && execType != 'H') {
          if (deferredId != 0) {
            String symbolLabel = this.pendingSymbol;
            if (symbolLabel != null && symbolLabel.equals(localId)) {
              this.pendingSymbol = null;
              if (Config.isSet(kind))
                this.listener.writeTrade(dir, secType, accountNo, qty, realPx, true, st);
            } 
            this.listener.writeDetailedTrade(book, ++msgSeq, kind, secType, accountNo, qty, 
                realPx, qty * realPx, luid, deferredId, fl, fillId, 
                0, inMsg.getString(58), execType, accountNo2, swap, profitAndLoss, true);
          } 
        } else {
          double lastPx = inMsg.getDouble(31);
          double lastQty = inMsg.getDouble(32);
          if (lastQty != 0.0D) {
            if (side == '1') {
              dir = "B";
            } else if (side == '2') {
              dir = "S";
            } else if (side == '5' || side == '6') {
              dir = "SS";
            } else {
              dir = "C";
            } 
            if (uid != null)
              deferredId = Config.parseInt(uid); 
            if (execType == 'H')
              dir = "W"; 
            int fillTransaction = inMsg.getInt(83);
            // A report without a transaction id (tag 83 read as -1) takes the next shared msgSeq
            // value.
            if (fillTransaction == -1)
              fillTransaction = ++msgSeq; 
            this.listener.writeDetailedTrade(book, fillTransaction, dir, secType, accountNo, lastQty, lastPx, 
                lastQty * lastPx, luid, deferredId, fl, fillId, 
                0, null, execType, accountNo2, swap, profitAndLoss, true);
            // 66 and 83 are the ASCII codes of 'B' and 'S'; a fill notice needs an order sent on
            // this connection, or more than 180000 ms since the last "END" activity.
            if ((this.sent || (this.lastActivity != 0L && 
              Math.abs(System.currentTimeMillis() - this.lastActivity) > 180000L)) && 
              dir != null && (dir.indexOf(66) >= 0 || dir
              .indexOf(83) >= 0))
              this.listener.writeTrade(dir, secType, accountNo, lastQty, lastPx, false, ' '); 
          } 
        } 
        String srvText = inMsg.getString(58);
        // Warns only for live rejections (exec and status '8') of openings after an order was
        // sent.
        if (dispatch && isOpen && this.sent && execType == '8' && status == '8' && srvText != null)
          this.listener.writeWarning(srvText); 
      } 
      // Acknowledging reports (6, A, E) are cached under both numbers, so later reports for the
      // same order can fill missing tags.
      if (execType == '6' || execType == 'A' || execType == 'E') {
        FixMessage orig = new FixMessage(inMsg, deferredId);
        if (tradeRef != 0)
          messagesByNo.put(tradeRef, orig); 
        if (deferredId != 0)
          messagesByNo.put(deferredId, orig); 
      } 
      labelByName.put(realSymbol, fillId);
      if (dispatch && inMsg.toEscapedString() != null) {
        synchronized (lock) {
          this.store.put(this.marketDataPrefix + messageCount++, inMsg.raw);
        } 
      } 
    } else if (FixMessage.msgTypeB.equals(type) && 
      dispatch) {
      // A status message raises the retry budget to three times the limit.
      this.maxRetries = Config.retryLimit * 3;
      String trig = inMsg.getString(217);
      String value = inMsg.getString(10902);
      if ("unknown".equals(value))
        value = null; 
      // Only status 1 with a value other than "unknown" counts; the value is persisted and any
      // change is logged with the old value.
      if (inMsg.getInt(216) == 1 && value != null)
        synchronized (lock) {
          String prev = this.store.readText(this.statusPrefix + trig);
          aliasValues.put(trig, value);
          boolean changed = (prev == null || !prev.equals(value));
          if (changed)
            if (prev != null) {
              System.out.println("MB SR " + trig + " = " + value + " from " + prev);
            } else {
              System.out.println("MB SR " + trig + " = " + value);
            }   
          this.store.put(this.statusPrefix + trig, value);
          // A change refreshes the first symbol whose server value equals trig: its saved messages
          // are dropped and, once the client has loaded, a new quote request is sent. The break
          // happens only in that case, so before loading every matching symbol is unsubscribed.
          if (changed)
            for (int j = 0; j < symbols.size(); j++) {
              String key = (String)symbols.get(j);
              String reqSymbol = (String)fieldValues
                .get(key);
              if (reqSymbol != null && reqSymbol.equals(trig)) {
                unsubscribe(key);
                if (this.clientLoaded) {
                  String reqId = Integer.toString(nextId++);
                  idByName.put(key, reqId);
                  outMsg.sendTestRequest(out, 
                      this.sessionId, key, reqId, 
                      (String)labelByName
                      .get(key), ++
                      this.seqNo);
                  if (isAllowed(trig))
                    Config.anyMatched = true; 
                  break;
                } 
              } 
            }  
        }  
    } 
  }
  
  @Override
  public void add(Object items) {
    // Fills the store indexes between messageCount and highWater with items: messageCount 5 and
    // highWater 8 write keys 5, 6 and 7.
    int from = messageCount;
    int to = highWater;
    if (to <= from)
      return; 
    System.out.println("MB EL " + from + ", " + to);
    synchronized (lock) {
      while (from < to) {
        this.store.store(items, this.marketDataPrefix + from);
        from++;
      } 
    } 
  }
  
  @Override
  public void addEntry(Object source, int mode, String orderType, ActionHandler handler, boolean requireFill) {
    Order orderMsg = null;
    String lastClOrdId = null;
    String errorMessage = null;
    if (!this.authenticated || this.writer == null || this.output == null) {
      errorMessage = AppConstants.messageTexts[11];
    } else {
      synchronized (lock) {
        if (!this.authenticated) {
          errorMessage = FixMessage.text(0); 
        } else {
          try {
            ObjectArrayList orders = null;
            int length = 1;
            if (mode != 0) {
              orders = (ObjectArrayList)source;
              length = orders.size();
            } 
            // a list of orders is sent from its last entry to its first
            for (int i = length - 1; i >= 0; i--) {
              Order order = (mode == 0) ? (Order)source : 
                (Order)orders.get(i);
              if (this.authenticated && order != null) {
                // The client order id is "M-" plus the next shared number; it is used up only
                // after a successful send, so a failed send reuses it.
                String msgNo = Integer.toString(lastMsgNum + 1);
                String symbolName = lookupAlias(
                    order.getText(0));
                String symbolId = order.getText(
                    9);
                String symbol;
                // Text 9 names an account code: "0" means none; otherwise the code is mapped to
                // the account, then to its order id when one is known, falling back to the account
                // itself.
                if ("0".equals(symbolId)) {
                  symbolId = null;
                  symbol = null;
                  errorMessage = null;
                } else if (symbolId != null) {
                  symbol = (String)nameById.get(symbolId);
                  if (symbol == null) {
                    errorMessage = FixMessage.text(1); 
                  } else {
                    errorMessage = null;
                  } 
                  symbolId = (String)altNames.get(symbol);
                  if (symbolId == null)
                    symbolId = symbol; 
                  if ((symbolId == null || symbol == null) && 
                    errorMessage == null)
                    errorMessage = FixMessage.text(2); 
                } else {
                  symbol = null;
                  errorMessage = null;
                } 
                if (errorMessage == null) {
                  String clOrdId = "M-" + msgNo;
                  errorMessage = 
                    this.writer.sendNewOrder(this.output, this.sessionId, symbolName, clOrdId, 
                      symbolId, symbol, 
                      "MBTX", order, this.seqNo + 1);
                  if (errorMessage == null) {
                    this.sent = true;
                    this.seqNo++;
                    lastMsgNum++;
                    this.pendingSymbol = requireFill ? 
                      clOrdId : null;
                    this.pendingLabel = clOrdId;
                    this.output.flush();
                    // Only a single order with no order id to address is remembered through
                    // Config.storeOrder once all sends succeed.
                    if (mode == 0 && symbolId == null) {
                      lastClOrdId = clOrdId;
                      orderMsg = order;
                    } 
                  } 
                } 
              } 
            } 
          } catch (IOException e) {
            errorMessage = e.toString();
          }  
        } 
      } 
    } 
    if (errorMessage != null) {
      handler.handle(1, errorMessage, 
          false, false, false);
    } else {
      if (orderMsg != null)
        Config.storeOrder(lastClOrdId, orderMsg);
      handler.handle(0, null, 
          false, false, true);
    } 
  }
  
  /**
   * Removes every stored message whose raw text contains 'e' + key + '^' (all of them when key is
   * null), writes null to each removed id in the store and compacts when anything was removed. The
   * i-- keeps the index on the element that moved into the freed slot.
   */
  public void unsubscribe(String key) {
    this.listener.writeText(resolveSymbol(key));
    String cid = null;
    if (key != null)
      cid = 'e' + key + '^'; 
    int n = 0;
    for (int i = 0; i < messageList.size(); i++) {
      FixMessage message = (FixMessage)messageList.get(i);
      if (message != null && (cid == null || (message.raw != null && message.raw
        .indexOf(cid) >= 0))) {
        messageList.removeAt(i);
        this.store.put(message.id, null);
        n++;
        i--;
      } 
    } 
    if (key == null) {
      labelByName.clear();
    } else {
      labelByName.put(key, "1");
    } 
    System.out.println("MB CL " + key + " r " + n);
    if (n > 0)
      resyncRecords(); 
  }
  
  @Override
  public void put(String id, String secret) {
    this.sessionId = id;
    ByteDigest sh = new ByteDigest();
    // The key is the hex form of a digest over the secret's bytes in the default charset; keyReady
    // lets run() connect the authenticator in session mode.
    byte[] bytes = secret.getBytes();
    for (int i = 0; i < bytes.length; i++)
      sh.update(bytes[i]); 
    byte[] digest = sh.digest();
    this.sessionKey = HexCodec.toHex(digest);
    this.keyReady = true;
  }
  
  @Override
  public void setEnabled(boolean running) {
    // A logout is sent only for an authenticated session with an open stream; any failure there
    // costs a 300 ms pause and is otherwise ignored.
    if (this.output != null && this.authenticated && 
      this.writer != null)
      synchronized (lock) {
        try {
          this.writer.sendLogout(this.output, 
              this.sessionId, ++this.seqNo);
          Thread.sleep(300L);
          this.running = false;
          this.disconnected = true;
          this.authenticated = false;
          if (this.input != null) {
            Object closable = this.input;
            this.input = null;
            if (closable != null)
              try {
                ((InputStream)closable).close();
              } catch (IOException iOException) {} 
          } 
          if (this.connection != null)
            this.connection.closeConnection(); 
        } catch (Exception e1) {
          try {
            Thread.sleep(300L);
          } catch (InterruptedException ex) {
            ex.printStackTrace();
          } 
        } 
      }  
    // The field is cleared in every case; the parameter only decides whether the authenticator is
    // stopped as well.
    this.running = false;
    if (running) {
      this.authenticator.stop(900, true);
      this.authenticator.running = false;
    } 
  }
  
  String resolveSymbol(String symbolId) {
    if (symbolId != null) {
      String symbol = (String)shortNames.get(symbolId);
      // The lookup is repeated under lock so that two threads cannot give the same id two short
      // names.
      if (symbol == null)
        synchronized (lock) {
          symbol = (String)shortNames.get(symbolId);
          if (symbol == null) {
            int idx = symbolId.lastIndexOf(':');
            // Starts with the text after the last ':' and widens leftward while the candidate is
            // already claimed, jumping over ':' pairs. "AB:CD:EF" tries "EF", then "D:EF". If the
            // text after the colon has one character, the full id is kept. If every candidate is
            // taken, the last one tried is still stored and overwrites its reverse entry.
            if (idx > 0) {
              idx++;
              symbol = symbolId;
              while (idx >= 0 && idx + 1 < symbolId.length()) {
                symbol = symbolId.substring(idx);
                if ((String)reverseNames.get(symbol) == null)
                  break; 
                idx--;
                if (idx > 2 && symbolId.charAt(idx) == ':')
                  idx -= 2; 
              } 
              shortNames.put(symbolId, symbol);
              reverseNames.put(symbol, symbolId);
            } else {
              symbol = symbolId;
            } 
          } 
        }  
      symbolId = symbol;
    } 
    return symbolId;
  }
  
  @Override
  public void refresh() {
    // Replaces every shared collection at once, so it must run before any message is processed,
    // and it discards the state of all instances.
    synchronized (lock) {
      messageList = new ObjectArrayList();
      symbols = new ObjectArrayList();
      fieldValues = new ObjectHashMap();
      labelByName = new ObjectHashMap();
      idByName = new ObjectHashMap();
      aliasValues = new ObjectHashMap();
      shortNames = new ObjectHashMap();
      reverseNames = new ObjectHashMap();
      sequenceIds = new ObjectHashMap();
      nameById = new ObjectHashMap();
      altNames = new ObjectHashMap();
      messagesByNo = new IntHashMap();
    } 
  }
  
  @Override
  public byte[] getBytes(int format) {
    byte[] buf = null;
    // Format 6 gives a reused 8192-byte buffer and 7 a reused 1024-byte one; any other format
    // gives null.
    switch (format) {
      case 6:
        if (this.largeBuffer == null)
          this.largeBuffer = new byte[8192]; 
        buf = this.largeBuffer;
        break;
      case 7:
        if (smallBuffer == null)
          smallBuffer = new byte[1024]; 
        buf = smallBuffer;
        break;
    } 
    return buf;
  }
  
  @Override
  public ZlibInflater getSource() {
    // Always null.
    return null;
  }
  
  public String getBaseName() {
    return this.baseName;
  }
  
  /**
   * Reverses resolveSymbol, turning a short name back into the full id; unknown names pass through
   * unchanged.
   */
  String lookupAlias(String orderId) {
    if (orderId != null) {
      String alias = (String)reverseNames.get(orderId);
      if (alias != null)
        orderId = alias; 
    } 
    return orderId;
  }
  
  /**
   * Returns the same decimal code for the same text: the first time, the code is ++lastMsgNum (41
   * gives "42"); later calls raise lastMsgNum to at least that code. Null text gives null.
   */
  String assignSymbolId(String text) {
    String localCode = null;
    if (text != null)
      synchronized (lock) {
        localCode = (String)sequenceIds.get(text);
        if (localCode != null) {
          int value = Config.parseInt(localCode);
          if (lastMsgNum < value)
            lastMsgNum = value; 
        } else {
          if (localCode == null)
            localCode = Integer.toString(++lastMsgNum); 
          sequenceIds.put(text, localCode);
        } 
      }  
    return localCode;
  }
  
  void resyncRecords() {
    // Runs only when the store has more slots than loaded messages. Each message is rewritten
    // under the key of its list position, keys beyond the list are set to null and both counters
    // drop to the list size: 3 messages with storedMax 5 clear keys 3 and 4.
    if (storedMax > messageList.size()) {
      for (int i = 0; i < messageList.size(); i++) {
        FixMessage message = (FixMessage)messageList.get(i);
        String key = this.marketDataPrefix + i;
        if (message != null && !key.equals(message.id)) {
          message.id = key;
          this.store.put(key, message.raw);
        } 
      } 
      for (int a = messageList.size(); a < storedMax; a++)
        this.store.put(this.marketDataPrefix + a, null); 
      storedMax = messageCount = messageList.size();
      System.out.println("MB OR " + messageCount);
    } 
  }
  
  void trackMsgNumber(String id) {
    // "M-57" raises lastMsgNum to 57; a suffix that does not parse is ignored, and the check is
    // repeated under lock.
    if (id != null && id.startsWith("M-") && id.length() > 2)
      try {
        int num = Config.parseInt(id.substring(2));
        if (num > lastMsgNum)
          synchronized (lock) {
            if (num > lastMsgNum)
              lastMsgNum = num; 
          }  
      } catch (Exception exception) {} 
  }
  
  boolean isAllowed(String symbol) {
    boolean allowed = false;
    // A value containing any exclusion term is rejected; null values and a missing term list are
    // allowed.
    if (symbol != null && this.excludeTerms != null)
      for (int i = 0; i < this.excludeTerms.length; i++) {
        if (symbol.indexOf(this.excludeTerms[i]) >= 0)
          return allowed; 
      }  
    return true;
  }
  
  @Override
  public void run() {
    String finalError = null;
    int exitApp = 1;
    this.running = true;
    this.clientLoaded = false;
    this.loginResult = 0;
    this.lastActivity = 0L;
    this.sent = false;
    this.retryCount = 0;
    // Outside session mode only one attempt is allowed until a logon or status message raises the
    // budget to two or three times the retry limit.
    this.maxRetries = sessionMode ? Config.retryLimit : 1;
    if (!FixMessage.initialized) {
      FixMessage.initialized = true;
      FixMessage.initTable();
    } 
    this.disconnected = false;
    this.writer = new FixMessage(this.server, this.user, 
        this.password);
    FixMessage inMsg = new FixMessage();
    Engine.stateProvider = this.authenticator;
    String errorText = null;
    int failed = 0;
    Connector conn = null;
    int errorCount = 0;
    for (;;) {
      if (!this.running || (this.retryCount != 0 && Config.closing)) {
        finalError = errorText;
        break;
      } 
      try {
        // Once the global attempt count reaches the limit, the loop idles in 300 ms steps without
        // using up its own retries.
        if (Config.retryLimit > 0 && 
          Config.attemptCount >= Config.retryLimit) {
          Thread.sleep(300L);
          errorText = null;
          continue;
        } 
        if (sessionMode) {
          // In session mode a new key connects the authenticator; the loop ends when the
          // authenticator has stopped, and waits in 90 ms steps until it asks for a reconnect.
          if (this.keyReady) {
            this.keyReady = false;
            this.authenticator.connect(this.sessionId, this.sessionKey, this.listener);
          } else if (!this.authenticator.running) {
            break;
          } 
          if (!this.authenticator.reconnectPending) {
            Thread.sleep(90L);
            errorText = null;
            continue;
          } 
        } 
        // Each new attempt waits 900 ms, or 3000 ms once retryCount has passed the retry limit;
        // the very first attempt starts at once.
        if (this.retryCount > 0)
          Thread.sleep((this.retryCount > Config.retryLimit) ? 3000L : 900L); 
        this.retryCount++;
        if (this.retryCount > this.maxRetries)
          break; 
        if (this.input != null) {
          InputStream closable1 = this.input;
          this.input = null;
          if (closable1 != null)
            try {
              closable1.close();
            } catch (IOException iOException) {} 
        } 
        if (this.connection != null)
          this.connection.closeConnection(); 
        // SSL chooses mode 8 and plain mode 4; both timeouts are 180000 ms.
        conn = Connector.openWith(this.host, this.useSsl ? 
            8 : 4, 180000, 180000, this.port);
        this.connection = conn;
        this.input = conn.openInput(this);
        this.output = conn.openOutput(this);
        this.sent = false;
        symbols.clear();
        // A connection without an input stream counts as a network failure and is retried after 3
        // s.
        if (this.input == null) {
          Thread.sleep(this.running ? 3000L : 3L);
          failed = 1;
          errorText = null;
          continue;
        } 
        this.seqNo = 0;
        this.lastActivity = 0L;
        this.initialized = false;
        this.clientLoaded = false;
        System.out.println("MB LO " + errorCount);
        synchronized (lock) {
          this.writer.sendLogon(this.output, this.sessionId, this.sessionKey, 
              ++this.seqNo);
        } 
        byte[] buf = new byte[8192];
        this.disconnected = false;
        int n = 0;
        int offset = 0;
        // Bytes are appended after the unparsed remainder; a read of -1 or a disconnect flag ends
        // this connection.
        while (this.running && !this.disconnected) {
          n = this.input.read(buf, offset, buf.length - offset);
          if (n == 0)
            continue; 
          if (n == -1 || this.disconnected)
            break; 
          int previous = offset;
          offset += n;
          // parse complete messages from the start of the buffer
          while (true) {
            if (offset <= 0) {
              offset = previous;
              break;
            } 
            // A positive return is taken as the end of the first complete message; -1 and 0 leave
            // the buffer for the next read.
            int start = inMsg.parseMessage(buf, 0, offset, true);
            if (start == -1) {
              offset = previous;
              break;
            } 
            if (start <= 0) {
              if (buf.length - offset < 1024) {
                System.arraycopy(buf, 0, buf, 1024, buf.length - 1024);
                offset -= 1024;
              } 
              break;
            } 
            // A line feed (byte 10) right after a message is skipped before the remainder is moved
            // to the front.
            if (start < offset && buf[start] == 10)
              start++; 
            offset -= start;
            if (offset > 0)
              System.arraycopy(buf, start, buf, 0, offset); 
            try {
              // Each received message advances the sequence number, and an exception in one
              // message does not stop the loop.
              this.seqNo++;
              processMessage(inMsg, this.writer, this.output, true);
            } catch (Exception ex) {
              ex.printStackTrace();
            } 
            previous = offset;
          } 
        } 
        // After more than 30 lost connections the loop ends without reporting a network failure.
        if (errorCount > 30) {
          failed = 0;
          break;
        } 
        errorCount++;
        if (this.running && this.loginResult != 0 && 
          !this.disconnected && !Config.closing)
          this.listener.writeNote("Disconnected"); 
        // Waits 6 × 100 ms after the stream ended (n < 0), otherwise 6 × 500 ms, cut short if
        // stopped.
        for (int i = 0; this.running && i < 6; i++)
          Thread.sleep((n < 0) ? 100L : 500L); 
        if (this.input != null) {
          InputStream closable1 = this.input;
          this.input = null;
          if (closable1 != null)
            try {
              closable1.close();
            } catch (IOException iOException) {} 
        } 
        conn.closeConnection();
        errorText = null;
        conn = null;
        failed = 0;
      } catch (Exception ex1) {
        errorText = ex1.getMessage();
        if (this.running)
          ex1.printStackTrace(); 
        try {
          if (this.input != null) {
            Object closable2 = this.input;
            this.input = null;
            if (closable2 != null)
              try {
                ((InputStream)closable2).close();
              } catch (IOException iOException) {} 
          } 
          if (conn != null)
            try {
              conn.closeConnection();
            } catch (IOException iOException) {} 
          if (this.running && this.loginResult != 0 && 
            !this.disconnected && !Config.closing)
            this.listener.writeNote("Disconnected"); 
          if (this.running)
            Thread.sleep(900L); 
        } catch (Exception ex) {} 
        conn = null;
        failed = 1;
      } 
    } 
    // exitApp stays 1 only when the client is still running, the raised retry budget (above 1) was
    // exhausted and the app is not closing; only then does Config.shutdown run.
    if (!this.running || this.maxRetries <= 1 || this.retryCount <= this.maxRetries || !this.running || Config.closing)
      exitApp = 0; 
    if (this.running && exitApp == 0)
      if (failed != 0) {
        this.listener.writeNote((finalError == null) ? 
            "Newtwork error" : ("Newtwork error: " + finalError));
      } else if (failed == 0 && !this.disconnected && 
        !sessionMode && this.loginResult == 0) {
        this.listener.writeNote("Login Failed." + loginSuffix);
      } else if (!Config.closing) {
        this.listener.writeNote("Disconnected");
      }  
    this.running = false;
    if (conn != null)
      try {
        conn.closeConnection();
      } catch (IOException iOException) {} 
    System.out.println("MB-e");
    if (exitApp != 0)
      Config.shutdown(); 
  }
}
