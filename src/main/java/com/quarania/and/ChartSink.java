/*
 * Receives report callbacks and applies them to shared static state. Plain text goes to
 * Config.postMessage, and rate settings go into static fields of TradePricer, TradePanel3 and
 * Controller. Account reports become Order records merged into the Portfolio cached under category
 * 9 of Config.engine. Each portfolio write stamps the touched list, then the portfolio, with a
 * fresh Engine.nextSequence value, and ends with cache.wakeConnection(). Calls that use the engine
 * do nothing while Config.engine is null.
 */
package com.quarania.and;

// Applies incoming trading updates to the cached portfolios and posts status messages.
public class ChartSink implements ReportWriter {
   /**
    * Calls loginBrazil() only when a LoginPanel instance exists; otherwise the call has no effect.
    */
   @Override
   public void flush() {
      if (LoginPanel.instance != null) {
         LoginPanel.instance.loginBrazil();
      }
   }

   /**
    * Copies the settings into static fields that other classes read. alternate becomes a boolean:
    * any non-zero value, NaN included, sets TradePricer.alternateMode. summaryFlag ends up in
    * Controller.updating.
    */
   @Override
   public void writeSummary(double alternate, double defaultRate, double typeFRate, double typeFExtra, double typeCRate, double typeCExtra, boolean ratesEnabled, boolean debugFlag, boolean summaryFlag) {
      TradePricer.alternateMode = alternate != 0.0D;
      TradePricer.defaultRate = defaultRate;
      TradePricer.typeFRate = typeFRate;
      TradePricer.typeFExtra = typeFExtra;
      TradePricer.typeCRate = typeCRate;
      TradePricer.typeCExtra = typeCExtra;
      TradePanel3.ratesEnabled = ratesEnabled;
      TradePanel3.debugFlag = debugFlag;
      Controller.updating = summaryFlag;
   }

   /**
    * The string serves only as a category-9 key; that portfolio's flush() is called, and an
    * unknown account is ignored.
    */
   @Override
   public void writeText(String account) {
      Engine cache = Config.engine;
      if (cache != null) {
         Portfolio portfolio = (Portfolio)cache.getItem(9, account);
         if (portfolio != null) {
            portfolio.flush();
         }
      }

   }

   /**
    * Posts a one-line "label|symbol side quantity" message shown for 4800 ms, in category -1 for
    * orders and 5 otherwise; a zero quantity posts nothing.
    */
   @Override
   public void writeTrade(String symbol, int id, String side, double quantity, double price, boolean isOrder, char type) {
      if (quantity != 0.0D) {
         TextBuilder text = new TextBuilder();
         // The label is nameList entry 23 for orders and entry 19 otherwise.
         text.append(ListTables.nameList[isOrder ? 23 : 19]).append('|');
         text.append(Config.fit(symbol, 0, 0));
         text.append(' ').append(side).append(' ');
         Config.formatLabel(quantity, 0, false, false, text, true);
         // A non-zero price follows nameList entry 20 and uses Config.decimals decimals; an order
         // without a price shows its type letter instead.
         if (price != 0.0D) {
            text.append(ListTables.nameList[20]);
            Config.formatNumber(price, Config.decimals, 4, false, true, text, true);
         } else if (isOrder) {
            // Types 'U' and 'J' are shown as "L" and "M"; any other type character is shown as
            // itself, so type 'S' appends " S".
            boolean mapped = type == 'U' || type == 'J';
            text.append(' ').append(Config.fit(mapped ? (type == 'U' ? "L" : "M") : type + "", 1, 0));
         }

         Config.postMessage(isOrder ? -1 : 5, text.toString(), 4800);
      }

   }

   /**
    * Only status is read: 0, 1 and 2 pick texts 10 to 12, and any other value falls back to text
    * 10. Status 0 stays 1600 ms, all others 2400 ms.
    */
   @Override
   public void writeTrade(String symbol, int id, String side, double quantity, double price, boolean isOrder, char type, int status) {
      String[] texts = FixMessage.texts;
      int index;
      if (status >= 0 && status <= 2) {
         index = status;
      } else {
         index = 0;
      }

      // status texts start at index 10
      byte offset = 10;
      Config.postMessage(5, texts[index + offset], status == 0 ? 1600 : 2400);
   }

   /**
    * True for an account the broker session listed (its Info is the session's group): the session's reports number
    * their records from 1, as the data server does its own, so a report on another account (the broker rejects it)
    * would take the place of the data server's record of that number, the day's fill among them.
    */
   static boolean isBrokers(Portfolio portfolio) {
      // Null portfolio, info or broker gives false; the match is an exact, case-sensitive
      // comparison of the broker's base name with info.name.
      return portfolio != null && portfolio.info != null && Config.broker != null && Config.broker.getBaseName().equals(portfolio.info.name);
   }

   /**
    * Turns an execution report into an Order, merges it into the portfolio's sellOrders through
    * upsertExisting, and updates the remaining amount of the open order in mainList whose uid
    * equals orderId.
    */
   @Override
   public void writeDetailedTrade(String account, int id, String type, int market, String symbol, double quantity, double price, double amount, double fee, int orderId, char side, String time, int flags, String reference, char status, String text, double remaining, double extra, boolean notify) {
      Engine cache = Config.engine;
      // A report is dropped when it is type "C" with status '0', '5' or 'D' and a NaN or zero
      // quantity, and always when the account is null. For example, type "C" with status '5' and
      // quantity 0 is dropped; quantity 3 keeps it.
      if (cache != null && (!"C".equals(type) || status != '0' && status != '5' && status != 'D' || !Double.isNaN(quantity) && quantity != 0.0D || !Double.isNaN(quantity) && quantity != 0.0D) && account != null) {
         Portfolio portfolio = (Portfolio)cache.getItem(9, account);
         // Reports for accounts that isBrokers rejects, unknown accounts included, stop here.
         if (!isBrokers(portfolio)) portfolio = null;
         if (portfolio != null) {
            Order order = new Order();
            order.uid = id;
            order.setSegment(0, account);
            order.setSegment(2, type);
            // Segment 2 keeps the raw type string, while number 2 keeps typeToFlags(type). The
            // market is stored both as its id and, through Engine.nameForId, as a name in segment
            // 3.
            order.setNumber(2, (double)Portfolio.typeToFlags(type));
            order.setNumber(3, (double)market);
            order.setSegment(3, Engine.nameForId(market));
            order.setSegment(4, symbol);
            order.setNumber(5, quantity);
            order.setNumber(6, price);
            order.setNumber(7, amount);
            order.setNumber(8, fee);
            order.setNumber(9, (double)orderId);
            order.setSegment(9, text);
            // The side character is stored as its char code, so '1' becomes 49.0.
            order.setNumber(24, (double)side);
            order.setSegment(11, time);
            order.setNumber(12, (double)flags);
            order.setSegment(13, reference);
            // sibling links the instrument cached under (market, symbol); refA points back to the
            // owning portfolio.
            order.sibling = cache.getItem(market, symbol);
            order.refA = portfolio;
            // Created on the first report for this account so that upsertExisting always has a
            // list.
            if (portfolio.sellOrders == null) {
               portfolio.sellOrders = new OrderList(true, true, 1);
            }

            // Scans mainList from its end for the order this fill belongs to. On a match, a
            // non-NaN remaining overwrites that order's field 65; no match only logs.
            boolean missing = true;
            if (portfolio.mainList != null) {
               for(int i = portfolio.mainList.size() - 1; i >= 0; --i) {
                  Order open = (Order)portfolio.mainList.getAt(i);
                  if (open != null && open.uid == orderId) {
                     if (!Double.isNaN(remaining)) {
                        open.setNumber(65, remaining);
                     }

                     missing = false;
                     break;
                  }
               }
            }

            if (missing) {
               System.out.println("*** NOT on " + orderId + " " + type);
            }

            // State 3 marks detailed reports; writeFullTrade uses 2 and writeRecord 1 before
            // inserting into their own lists.
            portfolio.lock.setState(order, 3);
            portfolio.upsertExisting(portfolio.sellOrders.records, order, 14);
            // The list is stamped before the portfolio, and each ++ consumes one number, so a
            // report with notify set uses four.
            portfolio.sellOrders.setSegment(++Engine.nextSequence);
            portfolio.setSegment(++Engine.nextSequence);
            // With notify set, the same Order object is also queued on waitingRequests and
            // upserted into the selected user portfolio. When none is selected, "user_" plus
            // Config.userId is created and selected first.
            if (notify) {
               Engine.waitingRequests.add(order);
               Portfolio user = (Portfolio)cache.selected;
               if (user == null) {
                  String userKey = "user_" + Config.userId;
                  user = (Portfolio)cache.putItem(9, "user_" + Config.userId, cache.getOrCreateInstrument(9, userKey, null, 0));
                  cache.selected = user;
               }

               if (user != null) {
                  if (user.sellOrders == null) {
                     user.sellOrders = new OrderList(true, true, 1);
                  }

                  user.upsertExisting(user.sellOrders.records, order, 14);
                  user.sellOrders.setSegment(++Engine.nextSequence);
                  user.setSegment(++Engine.nextSequence);
               }
            }

            // Woken once, after every list involved has its new sequence number.
            cache.wakeConnection();
         }
      }

   }

   /**
    * Turns an order-status report into an Order and merges it into the portfolio's mainList
    * through upsertOrder. A child report (non-zero parentId) also updates its parent's remaining
    * amount. Stray accounts only get a sequence stamp.
    */
   @Override
   public void writeFullTrade(String account, int id, String type, int market, String symbol, double quantity, double price, double amount, double fee, int parentId, String orderType, double limit, double stop, int flags, int validity, int state, int option, String time, char side, char status, String text, double filled, double remaining, double extra, boolean notify) {
      Engine cache = Config.engine;
      if (cache != null) {
         Portfolio portfolio = (Portfolio)cache.getItem(9, account);
         if (!isBrokers(portfolio)) {
            // The order's report on another account (the broker rejects it) adds no record, but the account is stamped
            // as answered: the order ticket waits for its change (TradePanel3.onDataAt).
            if (portfolio != null) portfolio.setSegment(++Engine.nextSequence);
            portfolio = null;
         }
         if (portfolio != null) {
            Order order = new Order();
            order.uid = id;
            order.setSegment(0, account);
            order.setSegment(1, text);
            order.setSegment(2, type);
            order.setNumber(2, (double)Portfolio.typeToFlags(type));
            order.setNumber(3, (double)market);
            order.setSegment(3, Engine.nameForId(market));
            order.setSegment(4, symbol);
            order.setNumber(5, quantity);
            order.setNumber(7, amount);
            order.setNumber(8, fee);
            // The side goes into field 22 here, whereas detailed reports store it in field 24.
            order.setNumber(22, (double)side);
            order.setNumber(9, (double)parentId);
            // For side '2', an order type starting with M or L is rewritten to start with K or N,
            // keeping the rest: "M1" becomes "K1" and "L2" becomes "N2".
            if (side == '2' && orderType != null && (orderType.startsWith("M") || orderType.startsWith("L"))) {
               orderType = orderType.startsWith("M") ? "K" + orderType.substring(1) : "N" + orderType.substring(1);
            }

            // Types starting with T, M, K, Q, J or R store price 0 even when the report carries
            // one. After the rewrite above, a side-'2' "M…" type arrives here as "K…" and also
            // loses its price, while "L…" becomes "N…" and keeps it.
            if (price != 0.0D && orderType != null && orderType.length() > 0) {
               char first = orderType.charAt(0);
               if (first == 'T' || first == 'M' || first == 'K' || first == 'Q' || first == 'J' || first == 'R') {
                  price = 0.0D;
               }
            }

            order.setNumber(6, price);
            order.setSegment(10, orderType);
            order.setNumber(11, limit);
            order.setNumber(20, stop);
            order.setNumber(13, (double)flags);
            order.setNumber(14, (double)validity);
            order.setNumber(15, (double)state);
            order.setSegment(17, time);
            order.setNumber(64, filled);
            order.setNumber(65, remaining);
            order.sibling = cache.getItem(market, symbol);
            order.refA = portfolio;
            // Created on the first order report for this account so that upsertOrder always has a
            // list.
            if (portfolio.mainList == null) {
               portfolio.mainList = new OrderList(true, true, 1);
            }

            // The parent lookup runs only for child reports or call and debit codes. With parentId
            // 0 the scan is skipped, so such call or debit reports always log. A remaining of -1
            // leaves the parent's field 65 unchanged.
            if (parentId != 0 || Portfolio.isCallCode(type) || Portfolio.isDebitCode(type)) {
               boolean missing = true;
               if (parentId != 0 && portfolio.mainList != null) {
                  for(int i = portfolio.mainList.size() - 1; i >= 0; --i) {
                     Order open = (Order)portfolio.mainList.getAt(i);
                     if (open != null && open.uid == parentId) {
                        missing = false;
                        if (remaining != -1.0D) {
                           open.setNumber(65, remaining);
                        }
                        break;
                     }
                  }
               }

               if (missing) {
                  System.out.println("*** NOC on " + id + ":" + parentId + " " + type);
               }
            }

            portfolio.lock.setState(order, 2);
            portfolio.upsertOrder(portfolio.mainList.records, order, 22);
            portfolio.mainList.setSegment(++Engine.nextSequence);
            portfolio.setSegment(++Engine.nextSequence);
            // Same notify handling as for detailed reports, but into the user portfolio's
            // mainList.
            if (notify) {
               Engine.waitingRequests.add(order);
               Portfolio user = (Portfolio)cache.selected;
               if (user == null) {
                  String userKey = "user_" + Config.userId;
                  user = (Portfolio)cache.putItem(9, "user_" + Config.userId, cache.getOrCreateInstrument(9, userKey, null, 0));
                  cache.selected = user;
               }

               if (user != null) {
                  if (user.mainList == null) {
                     user.mainList = new OrderList(true, true, 1);
                  }

                  user.upsertOrder(user.mainList.records, order, 22);
                  user.mainList.setSegment(++Engine.nextSequence);
                  user.setSegment(++Engine.nextSequence);
               }
            }

            cache.wakeConnection();
         }
      }

   }

   /**
    * Builds a position record and copies it into pendingOrders through copyOrder. Unlike the trade
    * reports, any cached portfolio is accepted without the isBrokers check, and a non-NaN balance
    * overwrites values[7].
    */
   @Override
   public void writeRecord(String account, int market, String symbol, String type, double quantity, double price, double cost, double value, double volume, double profit, double change, double balance, double margin, double rate, double last, int kind, String text) {
      Engine cache = Config.engine;
      if (cache != null) {
         Portfolio portfolio = (Portfolio)cache.getItem(9, account);
         if (portfolio != null) {
            Order order = new Order();
            order.setSegment(0, account);
            order.setNumber(3, (double)market);
            order.setSegment(3, Engine.nameForId(market));
            order.setSegment(4, symbol);
            order.ensureParent(market, symbol);
            order.setSegment(2, type);
            // Number 2 is 2 when the type string contains 'S' anywhere and 1 otherwise, a null
            // type included; "XS" gives 2.
            order.setNumber(2, (double)(type != null && type.indexOf('S') >= 0 ? 2 : 1));
            order.setNumber(5, quantity);
            order.setNumber(6, price);
            order.setNumber(9, cost);
            order.setNumber(10, value);
            order.setNumber(37, volume);
            // value is stored in both field 10 and field 38; writeKeyValue later reads field 38 as
            // the row's price.
            order.setNumber(38, value);
            order.setNumber(39, last);
            order.setNumber(64, profit);
            order.setNumber(65, change);
            order.setNumber(43, (double)kind);
            order.setNumber(66, margin);
            order.setNumber(43, (double)kind);
            order.setSegment(68, text);
            order.setNumber(69, rate);
            if (!Double.isNaN(balance)) {
               portfolio.values[7] = balance;
            }

            if (portfolio.pendingOrders == null) {
               portfolio.pendingOrders = new OrderList(true);
            }

            order.sibling = cache.getItem(market, symbol);
            order.refA = portfolio;
            portfolio.lock.setState(order, 1);
            portfolio.copyOrder(portfolio.pendingOrders.records, order, 13, true, true);
            portfolio.pendingOrders.setSegment(++Engine.nextSequence);
            portfolio.setSegment(++Engine.nextSequence);
            cache.wakeConnection();
         }
      }

   }

   /**
    * Recomputes values[2] as values[6] minus the sum of price times volume over the portfolio's
    * snapshot rows, then stamps pendingOrders and the portfolio.
    */
   @Override
   public void writeKeyValue(String account, String value) {
      Engine cache = Config.engine;
      if (cache != null) {
         Portfolio portfolio = (Portfolio)cache.getItem(9, account);
         if (portfolio != null) {
            // Zeroed before the first recalc; without a snapshot the total stays 0 and values[2]
            // ends equal to values[6].
            portfolio.values[2] = 0.0D;
            portfolio.recalc(false);
            double total = 0.0D;
            OrderList snapshot = portfolio.snapshot;
            if (portfolio != null && snapshot != null) {
               if (portfolio.pendingOrders != null) {
                  portfolio.pendingOrders.setSegment(++Engine.nextSequence);
               }

               portfolio.lastBuild = -1L;
               portfolio.recalc(true);

               for(int i = snapshot.size() - 1; i >= 0; --i) {
                  Order order = (Order)snapshot.getAt(i);
                  if (order != null) {
                     double volume = order.getNumberOrZero(37);
                     int kind = (int)order.getNumberOrZero(43);
                     // kinds 'F', 'Y', 'C' and 'P' are not counted
                     if (kind != 70 && kind != 89 && kind != 67 && (kind != 80 && volume != 0.0D)) {
                        double price = kind == 70 || kind == 89 || kind == 67 || kind == 80 ? order.getNumberOrZero(39) : order.getNumberOrZero(38);
                        if (price != 0.0D) {
                           total += price * volume;
                        }
                     }
                  }
               }
            }

            // With values[6] at 1000 and a total of 50, values[2] becomes 950.
            portfolio.values[2] = portfolio.values[6] - total;
            if (portfolio.pendingOrders != null) {
               portfolio.pendingOrders.setSegment(++Engine.nextSequence);
            }

            portfolio.setSegment(++Engine.nextSequence);
            cache.wakeConnection();
         }
      }

   }

   /**
    * Registers account name under group. The group's Indicator2 (category 27) is created on first
    * sight together with an entry in table "--" carrying the alias. Later accounts of the same
    * group extend the alias. The Portfolio is created if needed, listed under the group node,
    * given a slot in info.names2 and, when a formula is present, filled with values.
    */
   @Override
   public void writeStatistics(String name, String group, String formula, String type, int kind, int flags, double amount, int slot1, double value1, int slot2, double value2, int slot3, double value3, boolean dirty) {
      Engine cache = Config.engine;
      if (cache != null) {
         Indicator2 info = (Indicator2)cache.getItem(27, group);
         if (info == null) {
            info = (Indicator2)cache.putItem(27, group, new Indicator2(27, group));
            // Its title is the group's name (a navigator's side row shows an Info's title).
            info.fields[1] = group;
            OrderList table = Config.engine.getOrCreateTable(8, "--", true, true);
            if (table != null) {
               Order entry = new Order();
               // The table is marked unique before the group's entry is added.
               table.unique = true;
               entry.name = group;
               entry.alias = name;
               cache.setAlias(9, group, name);
               table.addRecord(entry, false);
            }
         } else if (group != null) {
            String aliases = cache.resolveAlias(9, group);
            // The test is on the joined string: aliases "A1 / A2" with name "A3" becomes "A1 / A2
            // / A3", and a name already contained is not added.
            if (aliases == null || !aliases.contains(name)) {
               if (aliases != null) {
                  aliases = aliases + " / " + name;
               } else {
                  aliases = name;
               }

               cache.setAlias(9, group, aliases);
               OrderList table = Config.engine.getOrCreateTable(8, "--", true, true);
               if (table != null) {
                  // Only the first entry whose name equals the group receives the new alias.
                  for(int i = 0; i < table.size(); ++i) {
                     Order entry = (Order)table.getAt(i);
                     if (entry != null && group.equals(entry.name)) {
                        entry.alias = aliases;
                        break;
                     }
                  }
               }
            }
         }

         Portfolio portfolio = (Portfolio)cache.getItem(9, name);
         if (portfolio == null) {
            // info is linked only when the portfolio is created here; an existing portfolio keeps
            // its link.
            portfolio = cache.getOrCreateInstrument(9, name, null, 0);
            portfolio.info = info;
            OrderList list = cache.getOrCreateTable(11, RequestNames.commandNames[0], false, true);
            if (list != null) {
               ObjectArrayList records = list.records;
               String groupName = RequestNames.commandNames[18];
               // The group name is put into an empty command table only, so it is listed once.
               if (records.size() == 0) {
                  records.add(groupName);
               }

               GroupNode node = (GroupNode)cache.getItem(11, groupName);
               if (node == null) {
                  node = (GroupNode)cache.putItem(11, groupName, new GroupNode(11, groupName, true));
                  node.cacheList.setDefaultType(9);
               }

               node.cacheList.addKey(name);
               node.cacheList.setSegment(++Engine.nextSequence);
            }
         }

         // Set on every call, even when no formula is given.
         portfolio.dirty9 = dirty;

         // find the name's slot, or take the first free one
         for(int i = 0; i < info.names2.length; ++i) {
            String existing = info.names2[i];
            if (name.equals(existing)) {
               if (formula != null) {
                  info.numbers[i] = formula;
                  info.types[i] = type;
               }
               break;
            }

            // When every slot holds another name, the name gets no slot.
            if (info.names2[i] == null) {
               info.names2[i] = name;
               // The name in slot 0 also becomes the group's key, the portfolio it opens with.
               if (i == 0) {
                  info.key = name;
               }

               if (formula != null) {
                  info.numbers[i] = formula;
                  info.types[i] = type;
               }
               break;
            }
         }

         portfolio.setSegment(0, name);
         portfolio.setSegment(1, group);
         // Without a formula, only the name and group segments are written and the sequence stamps
         // follow.
         if (formula != null) {
            portfolio.setSegment(2, formula);
            portfolio.setSegment(4, type);
            portfolio.setValue(5, kind);
            // A negative slot skips that value, so slot1 of -1 leaves value1 unused.
            if (slot1 >= 0) {
               portfolio.setValue(slot1, value1);
            }

            if (slot2 >= 0) {
               portfolio.setValue(slot2, value2);
            }

            if (slot3 >= 0) {
               portfolio.setValue(slot3, value3);
            }

            portfolio.setValue(0, kind);
            portfolio.setValue(4, flags);
            portfolio.setValue(5, amount);
            portfolio.setSegment(++Engine.nextSequence);
         }

         // The first portfolio reported fills Config slot 34; later ones do not replace it.
         if (Config.getSlot(34) == null) {
            Config.storeItem(34, portfolio);
         }

         info.setSegment(++Engine.nextSequence);
         portfolio.setSegment(++Engine.nextSequence);
         cache.wakeConnection();
      }

   }

   /**
    * A null message is ignored; otherwise it is posted under messageTexts[5] with '|' and duration
    * 0.
    */
   @Override
   public void writeTitle(String message) {
      if (message != null) {
         Config.postMessage(2, AppConstants.messageTexts[5] + "|" + message, 0);
      }

   }

   /**
    * Unlike flush, this needs LoginPanel.instance to be set. The panel is activated before
    * posting, and its status is set afterwards.
    */
   @Override
   public void writeSection(String message) {
      LoginPanel.instance.setActive(true);
      Config.postMessage(2, AppConstants.messageTexts[6] + "|" + message, 0);
      LoginPanel.instance.setStatus(AppConstants.messageTexts[26]);
   }

   /**
    * A message starting with messageTexts[25] is posted unchanged; others get the messageTexts[7]
    * prefix, and null is posted as is.
    */
   @Override
   public void writeNote(String message) {
      LoginPanel.instance.setStatus(AppConstants.messageTexts[26]);
      if (message != null && !message.startsWith(AppConstants.messageTexts[25])) {
         message = AppConstants.messageTexts[7] + "|" + message;
      }

      Config.postMessage(2, message, 0);
   }

   @Override
   public void writeWarning(String message) {
      Config.postMessage(2, AppConstants.messageTexts[8] + "|" + message, 0);
   }

   /**
    * Errors are posted in category 1 for 6000 ms with no prefix.
    */
   @Override
   public void writeError(String message) {
      Config.postMessage(1, message, 6000);
   }
}
