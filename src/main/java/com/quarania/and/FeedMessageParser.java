/*
 * Decodes a tag-structured feed read from a request stream and writes the results into the shared
 * engine: instruments, order and key lists, portfolios, groups, and tick and calendar tables.
 * process drives the read. It walks the tags, switches on the first character of each one and
 * hands nested blocks to parse methods, each of which reads its own sub-tags up to its closing
 * tag. Every change is published by raising the static Engine.nextSequence counter and stamping
 * the changed item with setSegment. process watches that counter to decide when to record a sync
 * attempt on the request. The same class also wraps raw streams in zlib streams keyed from
 * Config.streamSettings, and drain reads only table blocks.
 */
package com.quarania.and;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

/**
 * A StreamFilter with two sides. The wrap methods add compression and keys to streams, while
 * process and drain parse incoming data. Instance state is the engine reference, which process and
 * drain reset, and a counter of blocks that had no target item; everything else lives in static
 * fields shared by all instances.
 */
public class FeedMessageParser implements StreamFilter {
	/**
	 * Set by parseMetaBlock when the portfolio it is reading is a user history. Being static, it
	 * is shared by every parser instance.
	 */
	static Portfolio currentPortfolio;
	/**
	 * Raised by parseMetricRow once for each row it adds, which means only rows whose column 7 is
	 * non-empty.
	 */
	public static int metricRowCount;
	/**
	 * Raised by handleControl each time it meets the success-clear control word.
	 */
	public static int errorCount;
	/**
	 * Updated by parseMetaBlock to the size of Engine.defaultTable right after a tracked order is
	 * appended to that table.
	 */
	public static int pendingCount;
	static Object lock = new Object();
	/**
	 * The three table prefixes that parseTable tells apart. Prefix A resets the target table,
	 * prefix B shifts the header one column right and takes a starting position from column 1, and
	 * prefix C marks the table dirty.
	 */
	public static final byte[] prefixBytesA = {108, 115};
	public static final byte[] prefixBytesB = {108, 112};
	public static final byte[] prefixBytesC = {108, 121};
	/**
	 * Table kinds that make parseTable hand the rows to parseTableRows. The same strings are
	 * mapped to tagKind values 1 to 6 there.
	 */
	public static final String[] commandNames = { "lu", "lf", "lk", "ln", "lm", "ld" };
	/**
	 * Checked by process through matchesAnyPrefix to route a tag to parseTable.
	 */
	public static final byte[][] prefixTable = { 
		FeedMessageParser.prefixBytesA,
		FeedMessageParser.prefixBytesB,
		FeedMessageParser.prefixBytesC
	};
	/**
	 * Per-column flags set as Order.indices before readRecord. As with the mask parseTableRows
	 * builds for ld, a 1 marks a column that is read as a number. This mask is used by
	 * parseMetricRow.
	 */
	static int[] metricColumnMask = { 1, 0, 0, 1, 1, 1, 1, 1, 1 };
	/**
	 * Column mask for tick rows read by storeDataRow.
	 */
	static int[] quoteColumnMask = { 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1 };
	/**
	 * Column mask for calendar rows read by storeCalendarRow.
	 */
	static int[] calendarColumnMask = { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0 };
	/**
	 * Column mask passed to readDoublesMixed by the series N and x sub-tags.
	 */
	static int[] indexColumnMask = { 1, 0 };
	/**
	 * Column mask for the state rows in a portfolio's s sub-tag.
	 */
	static int[] stateColumnMask = { 1, 0, 1, 1, 1, 1 };
	/**
	 * The engine that every parse method writes into. process and drain reassign it from
	 * Config.engine before parsing, so the parse methods depend on one of those having run first.
	 */
	private Engine context;
	int reserved = 0;
	/**
	 * Counts blocks skipped by parseGroupBlock, parseGroupDefinition and parseMetaBlock when they
	 * find no item to write into.
	 */
	int skippedCount = 0;
	
	/**
	 * Stores quote under table and symbol through putItem and keeps the instrument putItem
	 * returns, which may be one already held there. It then links waiting orders to it: any order
	 * with no sibling whose text field 4 equals symbol and whose value 3 equals table gets the
	 * instrument as sibling.
	 */
	public static Instrument bindItem(int table, String symbol, Instrument quote, Engine context)
	{
		Instrument found = (Instrument) context.putItem(table, symbol, quote);
		for (int i = Engine.waitingRequests.size(); i>=0; --i) {
			Order o = (Order) Engine.waitingRequests.get(i);
			if (o != null && o.sibling == null) {
				String b = o.getText(4);
				if (b != null && b.equals(symbol) && table == o.getValue(3)) {
					o.sibling = found;
					// Each linked order gets its own new sequence number, so one call can raise
					// the counter several times.
					o.setSegment(++Engine.nextSequence);
				}
			}
		}
		return found;
	}
	/**
	 * Returns true as soon as the current tag matches one prefix, and false for an empty table.
	 */
	public static boolean matchesAnyPrefix(TokenInputStream r,  byte[][] prefixes) {
		boolean flag = false;
		for (int i = 0; i < prefixes.length; ++i)
		{
			if (r.matchesTag(prefixes[i])) {
				flag = true;
				break;
			}
		}
		return flag;
	}
	/**
	 * Compares with s[i].equals(key), so a null key never matches and gives false. parseTable
	 * relies on this when a header has no kind column.
	 */
	public static boolean containsString(String key, String[] s) {
		boolean flag = false;
		for (int i = 0; i < s.length; ++i)
			if (s[i].equals(key)) { 
				flag = true;
				break;
			}
		return flag;
	}
	@Override
	public InputStream wrapInput(InputStream stream, Resource resource, String ref) {
		ZlibInputStream zlibInputStream = new ZlibInputStream(stream, resource, ref);
		zlibInputStream.setKeyProvider(Config.streamSettings.getDecryptor());
		return zlibInputStream;
	}
	@Override
	public OutputStream wrapOutput(OutputStream stream, Resource resource) {
		ZlibOutputStream zlibOutputStream = new ZlibOutputStream(stream, resource);
		zlibOutputStream.setKeyProvider(Config.streamSettings.getEncryptor());
		zlibOutputStream.setModes(false, true);
		return zlibOutputStream;
	}
	@SuppressWarnings("resource")
	@Override
	public void process(Request request, Connector connector)
			throws IOException {
		TokenInputStream entry = null;
		int tableId = 0;
		int errors = 0;
		int counter = 1;
		long now = Config.now();
		boolean firstSync = true;
		boolean pendingFlush = false;
		int failedAttempts = 0;
		context = Config.engine;
		// With no engine there is nothing to write into, so the request is left untouched.
		if (context == null) return;
		// Scratch record of 80 slots shared by every series block in this call. Each sub-block
		// clears it before accumulating into it.
		LongNumericRecord v = new LongNumericRecord(80);
		Order saved = null;
		// One 256-char buffer through which every parse method reads tag names.
		char[] chb = new char[256];
		// Snapshot of the sequence counter. When the live counter differs from it, something
		// changed since the last recorded sync.
		long comparison = Engine.nextSequence;
		Calendar cal = null;
		// Время последней проверки и время последней синхронизации с запросом.
		long lastChecked = now;
		// Both times start at now, so the first sync below happens only through firstSync and not
		// through the 190-second gap.
		long syncTime = now;
		while (failedAttempts < 30) {
			try {
				if (request == null || request.stream == null) return;
				// Nine-slot buffer that handleControl fills from the portfolio state tag. It is
				// allocated again on each retry pass.
				double[] row = new double[9];
				// The reader is created only once. After a recoverable exception the loop resumes
				// at the reader's current position instead of starting the stream again.
				if (entry == null)
				{
					request.startedAt = syncTime;
					if (request.entry == null) {
						syncTime += 0L;
					}
					entry = new TokenInputStream(request.stream, request.entry.readBuffer, request.key, context);
				}
				// Each pass places the reader on a tag. A first character of '\0' routes to the
				// word checks in case '\0'; any other character picks a single-letter block.
				while (entry.advanceToTag()) {
					char ch = entry.peekChar();
					// Stops reading when the global engine has been replaced, or when the
					// connection is gone and no monitor reports state -1. The request is marked
					// state 5 before the break.
					if (context != Config.engine || context.connection == null && (Config.monitor == null || Config.monitor.getState() != -1)) {
						request.setState(5);
						break;
					}
					// A closing zt tag ends a batch. If the counter moved since the last sync,
					// request.failCount and Config.lastActivity are updated. The engine is loaded
					// once if it still needs it, and seen marks deferred by meta blocks are
					// flushed. The counter is then raised and the connection woken, so waiters see
					// the end of the batch.
					if (entry.matchesClosingTagBytes(AppConstants.ztPrefix))
					{
						if (comparison != Engine.nextSequence) {
							++request.failCount;
							Config.lastActivity = syncTime;
						}
						request.setState(5);
						Config.retryCount = 0;
						if (!context.loaded && context.connection != null) {
							context.load(request);
						}
						if (pendingFlush) {
							pendingFlush = false;
							context.flushSeen();
						}
						++Engine.nextSequence;
						context.wakeConnection();
						continue;
					}
					// End tags, and an opening zt or data tag that starts with '\0', carry nothing
					// to store here.
					if (entry.isEndTag() || ch == '\0' && (entry.matchesTag(AppConstants.ztPrefix) || entry.isDataTag())) {
						continue;
					}
					boolean unknowTag = false;
					switch (ch) {
					case '\0':
						if (entry.matchesTag(AppConstants.msgWord)) {
							parseMetricRow(entry, tableId);
						}
						else if (entry.matchesTag(AppConstants.preWord)) {
							skipToMarker(entry, request);
						}
						else if (entry.matchesTag(AppConstants.propertyWord)) {
							handleDelete(entry);
						}
						else if (entry.matchesTag(AppConstants.nnewWord)) {
							storeDataRow(entry, tableId, syncTime, true);
						}
						else if (matchesAnyPrefix(entry, FeedMessageParser.prefixTable)) {
							parseTable(entry);
						}
						else if (matchesAnyPrefix(entry, AppConstants.xmlTagNames)) {
							// Checked before handleControl runs, because that call consumes the
							// tag's values.
							boolean portfolioSelected = entry.matchesTag(AppConstants.mnstateWord);
							handleControl(entry, tableId, request, row, saved, syncTime);
							if (portfolioSelected) {
								// Read back from the engine because handleControl may have created
								// the _mstate order through putItem. A new object bound to its
								// parameter does not reach this variable.
								saved = (Order) context.getItem(tableId, "_mstate");
							}
						}
						else if (matchesAnyPrefix(entry, AppConstants.userFeedCodes)) {
							updateRecord(entry, tableId);
						}
						else {
							unknowTag = true;
						}
						break;
					case 'e':
						// In legacy mode the tag carries calendar rows, and the Calendar is
						// created on first use and reused after that. Otherwise it carries tick
						// rows for table 20, stored without market remapping.
						if (Instrument.legacyMode)
						{
							if (cal == null) { cal = Config.newCalendar(); }
							storeCalendarRow(entry, syncTime, cal);
						} else
						{
							storeDataRow(entry, 20, syncTime, false);
						}
						break;
					case 'f':
						parseSeriesBlock(entry, tableId, syncTime, request, v, saved, chb);
						break;
					case 'g':
						parseGroupDefinition(entry, tableId, chb, request);
						break;
					case 'k':
						storeDataRow(entry, 20, syncTime, true);
						break;
					case 'm': {
						// Selects the table that the following blocks write to and loads that
						// table's _mstate order. For legacy requests it turns on instrument
						// queuing for handleControl, and clears the queue when the key has no
						// underscore.
						String key = entry.readStringCached(0, Engine.buffer);
						tableId = Engine.internName(key);
						if (request.legacy)
						{
							request.flagged = true;
							if (request.queue != null && key != null && key.indexOf("_") < 0) request.queue.clear();
						}
						saved = (Order) context.getItem(tableId, "_mstate");
						break;
					}
					case 'n':
						parseGroupBlock(entry, tableId, chb, request);
						break;
					case 'p':
						// A true result means the meta block marked a new symbol as seen. The
						// flush is deferred to the next zt tag or to the end of process.
						if (parseMetaBlock(entry, tableId, chb, request))
						{
							pendingFlush = true;
						}
						break;
					case 's':
						parseSeriesBlock(entry, tableId, syncTime, request, v, saved, chb);
						break;
					case 'u':
						parseRealtimeBlock(entry, tableId, chb, request, syncTime);
						break;
					default:
						unknowTag = true;
						break;
					}
					// The first nine unknown tags are logged with the reader's current string and
					// the request key. Later ones are only counted. In every case the tag is
					// skipped without resetting the failure count.
					if (unknowTag)
					{
						++errors;
						if (errors < 10) {
							request.log(" unknow=" + entry.readCurrentString() + " from " + request.key, true);
						} else if (++errors == 30) {
							Config.pause(60);
						}
						continue;
					}
					// Синхронизация не чаще, чем раз в 190 секунд, если были изменения.
					if (++counter > 3 && comparison != Engine.nextSequence) {
						lastChecked = Config.now();
						if (firstSync || MathUtil.abs(syncTime - lastChecked) > 190L) {
							syncTime = lastChecked;
							// Taking a new snapshot here means the next sync waits for further
							// changes.
							request.recordAttempt(syncTime, null, true);
							comparison = Engine.nextSequence;
							firstSync = false;
							counter = 0;
							Config.lastActivity = syncTime;
						}
					}
					// Any handled tag resets the budget, so only consecutive failures with no
					// progress end the loop.
					failedAttempts = 0;
				}
				// Reached when the inner loop ends, either because the stream is exhausted or
				// because of the engine check above. Either way the retry loop ends.
				break;
			}
			catch (Exception err) {
				// The A, D and J series sub-tags turn on dirty6 while they read. Clearing it here
				// keeps a failure in the middle of a block from leaving it on for the retry.
				if (entry != null && entry.values != null) {
					entry.values.dirty6 = false;
				}
				err.printStackTrace();
				++failedAttempts;
				// IO errors are not retried. A request that already reached state 5 keeps it, and
				// any other request is set to state 6. The reader is not closed on this path.
				if (err instanceof IOException) {
					if (request != null && request.getState() != 5) {
						request.setState(6);
					}
					throw (IOException) err;
				} 
				err.printStackTrace();
			}
			catch (Throwable err) {
				// Errors, as opposed to exceptions, hand control to Config.recover and leave
				// without closing the reader.
				Config.recover();
				return;
			}
		}
		// A failing close is ignored, and release still runs after it.
		if (entry != null) {
			try {
				entry.close();
			} catch (Exception err) {
			}
			entry.release();
		}
		// When the last check time drifted more than 900 from the last sync, an attempt tagged R4
		// is recorded at the check time.
		if (request != null && MathUtil.abs(syncTime - lastChecked) > 900L) {
			request.recordAttempt(lastChecked, "R4", false);
		}
		// Seen marks from a meta block are flushed here if no zt tag handled them first.
		if (pendingFlush) {
			context.flushSeen();
		}
	}
	
	/**
	 * Called from long row loops so that other threads can see part of a big block. It stamps the
	 * item, or only raises the counter when there is no item, wakes the connection, yields the
	 * thread, and records a sync attempt at the current time.
	 */
	void yieldAndSync(Request request, GlyphRun item, int row) {
		if (item != null) {
			item.setSegment(++Engine.nextSequence);
		} else
		++Engine.nextSequence;
		context.wakeConnection();
		Thread.yield();
		request.recordAttempt(Config.now(), null, true);
	}
	
	public void handleDelete(TokenInputStream reader) throws UnsupportedEncodingException {
		// The tag's current string is the id deleted through the app with the session key and -1.
		String idhash = reader.readCurrentString();
		context.app.delete(idhash, Config.sessionKey, -1);
	}
	/**
	 * Writes one record into an Order that is keyed by table and id. The id comes from column 0
	 * and the numeric column 1 is the read offset. For the uf tag, column 0 instead names the
	 * table and column 1 gives the id. The Order is created with capacity 32 when missing. The tag
	 * string is also set as a flag on it.
	 */
	public void updateRecord(TokenInputStream reader, int table) throws IOException {
		String tag = reader.readCurrentString();
		if (reader.readValuesStrict()) {
			String idhash = reader.values.getText(0);
			int idhashTable = (int) reader.values.getNumberOrZero(1);
			if (tag.equals("uf")) {
				table = Engine.internName(idhash);
				idhash = reader.values.getText(1);
			}
			// Record data is read only when another field follows the header values.
			if (reader.advanceField())
			{ 
				Order saved = (Order) context.getItem(table, idhash);
				if (saved == null) {
					saved = (Order) context.putItem(table, idhash, new Order());
					saved.ensureCapacity(32);
					saved.setName(table, idhash);
				}
				// ua reads at the offset from column 1, ub reads the same offset as doubles, and
				// every other tag reads the whole record.
				if ("ua".equals(tag)) {
					reader.readRecordAt(saved, idhashTable);
				} else if ("ub".equals(tag)) {
					reader.readRecordAsDoubles(saved, idhashTable);
				} else reader.readRecord(saved);
				saved.setFlag(tag, true);
				saved.setSegment(++Engine.nextSequence);
			}
		}
	}
	/**
	 * Reads one s or f block for the instrument named by its first value. globalFlag is the
	 * current table id and must be positive. Sub-tags are read until the closing s or f. If a
	 * sub-tag added anything, the instrument gets a load stamp, a new version when deals or labels
	 * arrived, a new segment and a recalc, in that order.
	 */
	public void parseSeriesBlock(TokenInputStream p, int globalFlag, long ts, Request request, LongNumericRecord v, Order saved, char[] chb)
			throws IOException {
		String key = p.readString(0);
		if (key != null && globalFlag > 0) {
			Instrument row;
			GlyphRun f = context.getItem(globalFlag, key);
			if (f instanceof Instrument) {
				row = (Instrument) f;
			} else if (f != null) {
				// A different kind of item already owns the key, so the instrument is resolved
				// under the key with "s" appended. Example: key ABC becomes ABCs.
				key = key + "s";
				row = null;
			} else row = null;
			int decimals = -1;
			if (row == null) { 
				// The decimals come from the engine's state code for this table when a state
				// provider exists. Otherwise they come from column 1 of the table's _mstate order,
				// or 0 when there is none.
				decimals = (int) (Engine.stateProvider != null ? context.getStateCode(globalFlag) : saved == null ? 0.0 : saved.getNumberOrZero(1));
				row = AppConstants.resolveSymbol(globalFlag, key, context, decimals, null, 0.0, 0.0);
				if (row == null) return;
			}
			// Flagged requests, which the m tag sets in legacy mode, collect every instrument
			// touched here. handleControl later sets or clears flag 0x10 on them from the next
			// state tag.
			if (request.flagged)
			{
				if (request.queue == null) {
					request.queue = new ObjectArrayList(1024);
				} 
				request.queue.add(row);
			}
			// Base value passed to the bar, tick and deal calls. It comes from column 0 of the
			// _mstate order, or from the instrument's values[0] when there is no such order, and
			// the long cast cuts it to a whole number. Example: 12.7 becomes 12.0.
			double ci1 = (long) (saved == null ? row.values[0] : saved.getNumberOrZero(0));
			// Only instruments with typeIndex 4 take the full counter update in the N and x
			// sub-tags.
			boolean ag = 4 == row.typeIndex;
			boolean hasDeals = false;
			double sx = 1.0;
			int cumulativeRows = 0;
			// A yield happens every yieldGap rows, and the gap doubles after each yield while it
			// is under 2520: 504, 1008, 2016, then 4032, where it stays. nr runs across sub-blocks
			// except the deal block, which resets it.
			int yieldGap = 504;
			int nr = 1;
			boolean kindB = false;
			boolean kindI = false;
			while (p.advanceToTag() && !p.isClosingTag('s') && !p.isClosingTag('f')) {
				if (p.isEndTag()) continue;
				char[] tg = p.readChars(chb);
				if (tg == null) continue;
				char b2 = tg[0];
				char b1 = tg[1];
				// One-character tags are rewritten to two characters so that b2 is always s below.
				// Example: tag 3 becomes s3 with b1 '3'. Two-character tags that do not start with
				// s are skipped.
				if (b1 == '\0') {
					tg[0] = 's';
					tg[1] = b2;
					b1 = b2;
				} else if (b2 != 's') continue;
				switch (b1) {
				case '3':
				case '5':
				case '6':
				case '9':
				case 'h': {
					// Bar rows are delta-coded and v holds the running values. The format is 8 for
					// '9', 7 for '6' and 1 for the rest.
					v.clearValues();
					row.enableAlt(1);
					int tagFormat;
					if (b1 == '9') tagFormat = 8; else if (b1 == '6') tagFormat = 7; else tagFormat = 1; 
					double[] lx = p.values.numbers;
					double[] lv = v.numbers;
					// In the extended format the time delta is subtracted. Each other column is
					// added only when both the old and new values are numbers, which the
					// self-comparison checks since NaN never equals itself. Sums within 1e-8 of
					// zero are set to 0, so that 0.3 plus -0.3000000001 stores 0 instead of a tiny
					// leftover.
					if (Config.extendedFormat) {
						while (p.readValuesStrict()) { 
							lv[0] = MathUtil.normalizeTime(lv[0] - lx[0]);
							for (int i = 1; i < 8; ++i)
							{
								double o = lx[i];
								if (lv[i] == lv[i] && o == o)
								{
									lv[i] = o + lv[i];
									if (lv[i] < 1.0E-8 && lv[i] > -1.0E-8) lv[i] = 0.0;
								}
							}
							row.applyBar(lv, tagFormat, false, 0.0);
							if (nr % yieldGap == 0) {
								yieldAndSync(request, row, nr);
								if (yieldGap < 2520) yieldGap <<= 1;
							}
							++nr;
						}
					} else {
						// In the standard format every column read as a number is added, and NaN
						// leaves the running value as it was. The time column is normalized after
						// the addition.
						while (p.readValuesStrict()) { 
							for (int i = 0; i < 8; ++i)
							{
								if (lx[i] == lx[i]) {
									if (i == 0) {
										lv[i] = MathUtil.normalizeTime(lv[i] + lx[i]);
									}
									else lv[i] += lx[i];
								}
							}
							row.applyBar(lv, tagFormat, false, 0.0);
							if (nr % yieldGap == 0) {
								yieldAndSync(request, row, nr);
								if (yieldGap < 2520) yieldGap <<= 1;
							}
							++nr;
						}
					}
					// After the bars, the instrument's own values are applied once more as a
					// format-1 bar with the base value, and then recording is turned on.
					row.applyBar(row.values, 1, true, ci1);
					row.enableRecording(1);
					if (b1 == '5') {
						row.markTagPair(b2, '3', true);
					}
					break;
				}
				case '4':
				case '7':
				case '8':
				case 'I': {
					boolean futureTrades = b1 == 'I';
					int tagFormat;
					if (futureTrades) tagFormat = 4; else tagFormat = 5;
					v.clearValues();
					row.enableAlt(tagFormat);
					double[] lx = p.values.numbers;
					double[] lv = v.numbers;
					boolean motorQuote = false; 
					while (true) {
						boolean moreValues = p.readValuesStrict();
						if (motorQuote) {
							double volume;
							// Prices are divided by the scale sx taken from the previous row's
							// column 7. For future trades the scale is 100, and it is also 100
							// when column 7 is 0. Example: sx 100, column 1 at 12345, gives
							// 123.45. Non-future volume is multiplied by sx, the money column is
							// scaled by volume over 10000, and time is divided by 10000.
							if (futureTrades) volume = lv[5]; else volume = lv[5] * sx;
							row.recordEntry(tagFormat, lv[0] / 10000.0, lv[1] / sx, lv[2] / sx, lv[3] / sx, lv[4] / sx,
									volume, lv[6] * volume / 10000.0, lv[7], true, ci1);
							if (!moreValues) {
								// Requests whose type name starts with mon clear the tag's second
								// character, which changes what the markTag after the switch
								// records, and they set no pair marks.
								if (request.type > 0 && Engine.nameForId(request.type).startsWith("mon"))
								{
									tg[1] = '\0';
								} else {
									// A 4 load also marks the 8 and 7 pairs, and an 8 load marks
									// 7, so a wider load stands in for the narrower ones.
									if (b1 == '4') {
										row.markTagPair(b2, '8', true);
										row.markTagPair(b2, '7', true);
									}
									if (b1 == '8') {
										row.markTagPair(b2, '7', true);
									}
									row.markTagPair('s', b1, true);
								}
								row.enableRecording(tagFormat);
								break;
							}
						}
						if (futureTrades) 
							lv[0] = MathUtil.normalizeTime(lv[0] + lx[0]);
						else
							lv[0] = MathUtil.normalizeTime(lv[0] - lx[0]);
						for (int i = 1; i < 8; ++i)
						{
							if (lx[i] == lx[i])
							{
								lv[i] += lx[i];
							}
						}
						if (futureTrades) sx = 100.0; else sx = lv[7];
						if (sx == 0.0) sx = 100.0;
						motorQuote = true; 
						if (nr % yieldGap == 0) {
							yieldAndSync(request, row, nr);
							if (yieldGap < 2520) yieldGap <<= 1;
						}
						++nr;
					}
					break;
				}
				case 'A':
				case 'D':
				// Deal rows. Long columns 0 and 1 and double columns 2 to 4 are delta-coded, while
				// columns 5 to 10 are taken as read. Spread instruments (type 115) pass text field
				// 5 and columns 6 to 10 with kind 1. The others pass columns 5 to 9 with kind 2
				// for D, 3 for J and 0 for A.
				case 'J': {
					kindI = b1 == 'D';
					kindB = b1 == 'J';
					boolean isSpread = row.type == 115;
					v.clearValues();
					p.values.clearValues();
					// dirty6 stays on while non-spread rows are read and is cleared after the
					// block.
					p.values.dirty6 = !isSpread;
					long[] lx = p.values.longs;
					long[] lv = v.longs;
					double[] sq = p.values.numbers;
					double[] sv = v.numbers;
					// Resets the row count, so yield spacing for this block starts again at row 1.
					nr = 1;
					while (p.readValuesInto(2)) {
						for (int i = 0; i < 2; ++i) {
							lv[i] += lx[i];
						}
						for (int i = 2; i < 5; ++i) {
							if (sq[i] == sq[i]) {
								sv[i] += sq[i];
							}
						}
						int dealFlags = (int) sv[4];
						if (isSpread) {
							row.recordBar(lv[0], lv[1], sv[2] / 100.0, sv[3], dealFlags, sq[6], sq[7], sq[8], sq[9],
									sq[10], ci1, ts, p.values.fields[5], 1);
						} else if (kindI) {
							row.recordBar(lv[0], lv[1], sv[2] / 100.0, sv[3], dealFlags, sq[5], sq[6], sq[7], sq[8],
									sq[9], ci1, ts, null, 2);
						} else {
							row.recordBar(lv[0], lv[1], sv[2] / 100.0, sv[3], dealFlags, sq[5], sq[6], sq[7], sq[8],
									sq[9], ci1, ts, null, kindB ? 3 : 0);
						}
						// Крупные сделки дублируются в отдельный инструмент.
						if (!isSpread && row.active && (dealFlags == 256 || dealFlags == 2048 && sv[3] >= 30.0)) {
							// Deals flagged 256, or flagged 2048 with a size of at least 30, are
							// copied into a type-115 instrument named by labelFor. It is created
							// and bound in the same table when missing, unless the current
							// instrument already has that name. Example: flags 2048 with size 25
							// are not copied; size 30 is.
							String blockSymbol = Instrument.labelFor(dealFlags);
							Instrument block = (Instrument) context.getItem(globalFlag, blockSymbol);
							if (block == null && !row.name.equals(blockSymbol)) {
								Instrument created = new Instrument(globalFlag, blockSymbol);
								created.type = 115;
								block = bindItem(globalFlag, blockSymbol, created, context);
							}
							if (block != null && block != row) {
								block.recordBar(lv[0], lv[1], sv[2] / 100.0, sv[3], dealFlags, 0.0, 0.0, 0.0, 0.0,
										0.0, ci1, ts, row.name, 1);
								block.setSegment(++Engine.nextSequence);
							}
						}
						if (nr % yieldGap == 0) {
							yieldAndSync(request, row, nr);
							if (yieldGap < 2520) yieldGap <<= 1;
						}
						++nr;
					}
					// The common markTag after the switch records sc, and an sj pair is also
					// marked. When the request key asks for the sA query on this symbol, the sA
					// pair is marked too.
					tg[1] = 'c';
					row.markTagPair(b2, 'j', true);
					if (request.key.indexOf("/Q;sA") > 0 && request.key.indexOf("/S;" + row.name) > 0) {
						row.markTagPair(b2, 'A', true);
					}
					p.values.dirty6 = false;
					break;
				}
				case 'B':
					// Columns 0 and 2 are divided by 100 and columns 5 and 6 are multiplied by
					// 100. Missing columns count as zero.
					if (p.readValuesStrict()) {
						row.recordQuote(p.values.getNumberOrZero(0) / 100.0, p.values.getNumberOrZero(1), p.values.getNumberOrZero(2) / 100.0, p.values.getNumberOrZero(3),
								p.values.getNumberOrZero(4), p.values.getNumberOrZero(5) * 100.0, p.values.getNumberOrZero(6) * 100.0);
					}
					break;
				case 'C':
				case 'F':
				case 'G':
				case 'Q':
				case 'X':
					// Tick snapshots. F and X use the short layout, and G makes the type rule
					// after the switch force type 66. values[0] is set to the base value first.
					// The sj pair is marked even when no values were read.
					kindI = b1 == 'F' || b1 == 'X';
					kindB = b1 == 'G';
					if (p.readValuesStrict()) {
						row.values[0] = ci1;
						if (kindI) {
							row.applyTick(p.values.getNumberOrZero(0), p.values.getNumberOrZero(1) / 100.0, p.values.getNumberOrZero(2) / 100.0,
									p.values.getNumberOrZero(3) / 100.0, p.values.getNumberOrZero(4) / 100.0, p.values.getNumberOrZero(5) / 100.0,
									p.values.getNumberOrZero(6), p.values.getNumberOrZero(7), (int) p.values.getNumberOrZero(8), p.values.getNumberOrZero(9), p.values.getNumberOrZero(10),
									0.0, 0.0, 0.0, 0.0, (int) p.values.getNumberOrZero(11), p.values.getNumberOrZero(12), p.values.getNumberOrZero(13), 0.0,
									0.0, 0.0, 0, 0);
						}
						else {
							row.applyTick(p.values.getNumberOrZero(0), p.values.getNumberOrZero(1) / 100.0, p.values.getNumberOrZero(2) / 100.0,
									p.values.getNumberOrZero(3) / 100.0, p.values.getNumberOrZero(4) / 100.0, p.values.getNumberOrZero(5) / 100.0,
									p.values.getNumberOrZero(6), p.values.getNumberOrZero(7), (int) p.values.getNumberOrZero(8), p.values.getNumberOrZero(9), p.values.getNumberOrZero(10),
									p.values.getNumberOrZero(11) / 100.0, p.values.getNumberOrZero(12), p.values.getNumberOrZero(13) / 100.0, p.values.getNumberOrZero(14),
									(int) p.values.getNumberOrZero(15), p.values.getNumberOrZero(16), p.values.getNumberOrZero(17), p.values.getNumberOrZero(18),
									p.values.getNumberOrZero(19) / 100.0, p.values.getNumberOrZero(20), (int) (p.values.getNumberOrZero(21) * 100.0),
									(int) (p.values.getNumberOrZero(22) * 100.0));
						}
						if (row.notifyStart) row.applyBar(row.values, 1, true, ci1);
						row.markTagPair('s', 'c', true);
					}
					row.markTagPair('s', 'j', true);
					break;
				// For typeIndex 4 instruments, 12 columns for N or 7 for x go into counters from
				// slot 0. Counters 1, 2 and 4 then move into values 39, 40 and 36, and counter 3
				// moves into values[2] only while that is zero. Other instruments read 7 columns
				// into counters from slot 22.
				case 'N':
				case 'x':
					if (ag) {
						p.readDoublesMixed(row.counters, 0, tg[1] == 'N' ? 12 : 7, indexColumnMask);
						row.onFlag((int) row.counters[0]);
						if (row.values[39] != row.counters[1]) {
							row.values[39] = row.counters[1]; 
						}
						if (row.values[40] != row.counters[2]) {
							row.values[40] = row.counters[2]; 
						}
						if (row.values[2] == 0.0 && row.values[2] != row.counters[3]) {
							row.values[2] = row.counters[3]; 
						}
						if (row.values[36] != row.counters[4]) {
							row.values[36] = row.counters[4]; 
							if (row.notifyStart) row.applyBar(row.values, 1, true, ci1);
						}
					} else p.readDoublesMixed(row.counters, 22, 7, indexColumnMask);
					// Both sub-tags are recorded as sx by the common markTag.
					tg[1] = 'x';
					row.updateFlags();
					break;
				case 'O':
					// Seven delta-coded columns accumulate in v, and each running row is recorded
					// with column 3 divided by 100.
					v.clearValues();
					p.values.clearValues();
					while (p.readValuesStrict()) {
						for (int i = 0; i < 7; ++i)
							v.setNumber(i, p.values.getNumberOrZero(i) + v.getNumberOrZero(i));
						row.recordSeries(v.getNumberOrZero(0), v.getNumberOrZero(1), v.getNumberOrZero(2), v.getNumberOrZero(3) / 100.0, v.getNumberOrZero(4), v.getNumberOrZero(5),
								v.getNumberOrZero(6), ci1);
					}
					break;
				case 'V': {
					double[] sq = p.values.numbers;
					if (p.readValuesStrict()) {
						// NaN columns pass through unscaled. Otherwise column 0 is divided by 100,
						// column 2 by 10000 and column 3 by 100. Example: 12345 in column 0
						// becomes 123.45.
						row.updatePrices(sq[0] == sq[0] ? sq[0] / 100.0 : sq[0], sq[1],
								sq[2] == sq[2] ? sq[2] / 10000.0 : sq[2],
								sq[3] == sq[3] ? sq[3] / 100.0 : sq[3]);
					}
					break;
				}
				case 'b':
					// The extended layout reads 30 text and number columns. A numeric lot in
					// stats[8] is multiplied by 1000. Text field 25 is remapped and the exchange
					// text formatted. The instrument is added once to the list of its type in
					// table 8, unless its name starts with $. A market and symbol in fields 28 and
					// 29 attach it as a child of that instrument and request changes for it.
					if (Config.extendedFormat) {
						if (p.readStringsAndDoubles(row.fields, row.stats, 0, 30, null)) {
							double lot = row.stats[8];
							if (lot == lot) row.stats[8] = lot * 1000.0;
							row.setTypeCode(row.fields[0]);
							String sh = row.fields[25];
							if (sh != null) {
								row.fields[25] = AppConstants.remapSymbolText(sh);
							}
							row.fields[Instrument.slotB] = Config.formatExchange(row.typeIndex, row.fields[Instrument.slotB]);
							OrderList ls = Config.engine.getOrCreateTable(8, Engine.nameForId(row.typeIndex), true, true);
							if (ls != null && !row.name.startsWith("$") && ls.indexOf(row) < 0) {
								Order q = new Order();
								q.typeIndex = row.typeIndex;
								q.name = row.name;
								q.label = row.fields[1];
								q.fields[2] = row.fields[Instrument.slotB];
								q.fields[4] = row.fields[Instrument.codeRow];
								ls.dirty = true; 
								ls.addRecord(q, false);
							}
							row.label = row.displayName();
							context.setAlias(row.typeIndex, row.name, row.label);
							row.selectDates(b1, ts);
							if (row.fields[28] != null && row.fields[29] != null) {
								int market = Engine.internName(row.fields[28]);
								if (market > 0) {
									Instrument qe = AppConstants.resolveSymbol(market, row.fields[29], context, decimals, null, 0.0, 0.0);
									row.parent4 = qe;
									qe.addChild(row);
									context.processFlag(market, false);
									context.requestChangesNow(market, qe.name, Engine.CODE_SB_SC);
								}
							}
						}
						// values[36] is filled from counters[4] and then overridden by stats[14]
						// when that is non-zero. A non-zero result is replayed as a bar when
						// notifyStart is set.
						if (row.counters[4] != 0.0) row.values[36] = row.counters[4];
						if (row.stats[14] != 0.0) { row.values[36] = row.stats[14]; }
						if (row.notifyStart && row.values[36] != 0.0) row.applyBar(row.values, 1, true, ci1);
						break;
					} 
					// The standard layout reads 22 columns, renames the instrument from its
					// subtitle when another value follows, and lists it in table 8 unless its type
					// is 73. The list label joins the name and period. Example: Bond and 2030 give
					// "Bond 2030".
					if (p.readStringsAndDoubles(row.fields, row.stats, 0, 22, null)) {
						row.setTypeCode(row.fields[0]);
						if (p.hasValue()) {
							row.setName(row.fields[Instrument.subtitleRow]);
						}
						OrderList ls = Config.engine.getOrCreateTable(8, Engine.nameForId(row.typeIndex), true, true);
						if (ls != null && !row.name.startsWith("$") && row.getType() != 73 && ls.indexOf(row) < 0) {
							Order q = new Order();
							q.typeIndex = row.typeIndex;
							q.name = row.name;
							String sh = row.fields[Instrument.periodRow];
							if (sh != null)
								q.label = row.fields[1] + " " + sh;
							else
								q.label = row.fields[1];
							q.fields[2] = row.fields[Instrument.slotB];
							q.fields[4] = row.fields[Instrument.codeRow];
							ls.dirty = true; 
							ls.addRecord(q, false);
						}
						row.label = row.displayName();
						context.setAlias(row.typeIndex, row.name, row.label);
					}
					break;
				case 'c':
				case 'i':
					kindI = b1 == 'i';
					// Values 0 to 7 are read only while values[14] is still zero. The tag is
					// marked as sj and then set back to sc for the common mark.
					if (row.values[14] == 0.0) {
						p.readDoubles(row.values, 0, 8);
					}
					tg[1] = 'j';
					row.markTag(tg, true);
					tg[1] = 'c';
					// A zero base value falls back to values[0] for the sub-tags that follow in
					// this block.
					if (ci1 == 0.0) {
						ci1 = row.values[0];
					}
					break;
				case 'd':
				case 'r':
				case 's':
				case 'v': {
					double[] d = null;
					boolean wasToday = false;
					int type = 0;
					// Row types count up from 0. The first d row whose depth-count column is 1
					// sets the today flag and restarts the count. Example: depth counts 0,0,1,0
					// give types 0,1,0,1, with the today flag set from the third row on.
					while (p.readDoubleValuesInto(0)) {
						if (d == null) {
							d = p.values.getNumbers();
						}
						if (b1 == 'd' && !wasToday && d[Instrument.depthCount] == 1.0) { wasToday = true; type = 0; }
						row.storeRow(b1, p.values.getNumbers(), type, wasToday);
						++cumulativeRows;
						++type;
					}
					row.ensureDerived(b1);
					if (b1 == 'd') { hasDeals = true; }
					// cumulativeRows here also counts rows from earlier sub-tags of this block.
					if (cumulativeRows <= 0) {
						row.markTag(tg, true);
					}
					break;
				}
				case 'e': {
					v.clearValues();
					p.readValues(v);
					int posFlag = (int) v.numbers[0];
					// The low four bits of flagsA are replaced: position flag 2 stores 1, any
					// other non-zero flag stores 2, and 0 clears them. Example: 0x35 with flag 2
					// becomes 0x31, and with flag 0 becomes 0x30.
					int flags = row.flagsA;
					if (posFlag != 0) {
						flags = (posFlag != 2 ? 2 : 1) | flags & ~0xf;
					} else if (flags != 0) {
						flags &= ~0xf;
					}
					row.flagsA = flags;
					break;
				}
				case 'f':
					p.readDoubles(row.bands, 0, 36);
					break;
				case 'j':
					// When the read succeeds and values[6] is zero, it is set to 1e-05 so that it
					// is no longer zero. The tag's second character is then cleared before the
					// common mark.
					if (p.readDoubles(row.values, 1, 2) && row.values[6] == 0.0) {
						row.values[6] = 1e-05;
					}
					tg[1] = '\0';
					break;
				case 'k': {
					// Columns 0 to 5 fill values 1 to 6. Column 6 names the instrument only when
					// it has no subtitle yet.
					if (p.readValuesStrict()) {
						int col = 0;
						for (int i = 1; i < 7; ++i, ++col) {
							row.values[i] = p.values.getNumberOrZero(col);
						}
						if (row.subtitle() == null) {
							row.setName(p.values.getText(col));
						}
					}
					double[] level = row.extraRow(0);
					// Slots 22 and 23 of the first extra row are read as well, and the tag is
					// marked here when slot 22 comes back zero.
					if (p.readDoubles(level, 22, 2) && level[22] == 0.0) {
						row.markTag(tg, true);
					}
					break;
				}
				case 'l':
					if (p.readDoubles(row.counters, 27, 4)) {
						// A non-zero, numeric price in counters[30] fills values 1 and 2 only
						// where they are still zero.
						double price = row.counters[30];
						if (price == price && price != 0.0) {
							if (row.values[1] == 0.0) row.values[1] = price;
							if (row.values[2] == 0.0) row.values[2] = price;
						}
					}
					break;
				case 'm':
					v.clearValues(); 
					p.readValues(v); 
					// Column 1 is the maximum and column 0 the minimum.
					row.maxValue = v.getNumberOrZero(1); 
					row.minValue = v.getNumberOrZero(0);
					++cumulativeRows;
					break;
				case 'n':
					// Each row names a level by column 0 and a status by column 1, and columns 2
					// to 10 fill level slots 0 to 8. For any level other than 0, slots 4 to 10 are
					// copied into level 0. Column 11, when present, becomes the first note.
					while (p.readValuesStrict()) {
						int levelIndex = (int) p.values.getValue(0);
						double[] level = row.extraRow(levelIndex);
						int status = (int) p.values.getValue(1);
						if (status != 0) {
							row.onFlag(status);
						}
						for (int i = 2; level != null && i < 11; ++i) {
							level[i - 2] = p.values.getValue(i);
						}
						if (p.values.getText(11) != null) {
							row.firstNote = p.values.getText(11);
						}
						if (level != null && levelIndex != 0 && row.extraRows != null) {
							double[] first = row.extraRow(0);
							for (int i = 4; i < 11; ++i) {
								first[i] = level[i];
							}
						}
						if (context.selected != null) {
							context.selected.setSegment(++Engine.nextSequence);
						}
					}
					break;
				case 'o': {
					String[] sqs = p.values.fields;
					double[] sq = p.values.numbers;
					// The columns are cleared before each read so that a short row cannot inherit
					// values from the row before it.
					sqs[1] = null;
					sq[6] = 0.0;
					sq[5] = 0.0;
					sq[4] = 0.0;
					sq[3] = 0.0;
					sq[2] = 0.0;
					while (p.readValuesStrict()) {
						// When a row has no second text column, column 0 becomes the symbol and
						// the instrument's own type name becomes the market.
						if (sqs[1] == null) {
							sqs[1] = sqs[0];
							sqs[0] = Engine.nameForId(row.typeIndex);
						}
						if (decimals == -1) {
							decimals = (int) (Engine.stateProvider != null ? context.getStateCode(globalFlag) : saved == null ? 0.0 : saved.getNumberOrZero(1));
						}
						Instrument option = AppConstants.resolveSymbol(Engine.internName(sqs[0]), sqs[1], context, decimals, row.name, sq[3], sq[4]);
						// Columns 3 to 6 overwrite option values 39, 40, 38 and 36 only when they
						// are non-zero numbers.
						if (sq[3] != 0.0 && sq[3] == sq[3])
							option.values[39] = sq[3];
						if (sq[4] != 0.0 && sq[4] == sq[4])
							option.values[40] = sq[4];
						if (sq[5] != 0.0 && sq[5] == sq[5])
							option.values[38] = sq[5];
						if (sq[6] != 0.0 && sq[6] == sq[6])
							option.values[36] = sq[6];
						sqs[1] = null;
						sq[6] = 0.0;
						sq[5] = 0.0;
						sq[4] = 0.0;
						sq[3] = 0.0;
						sq[2] = 0.0;
					}
					if (row.alternate != null) {
						row.setSegment(++Engine.nextSequence);
					}
					break;
				}
				case 'p':
					// Reads stats 6 to 16.
					p.readDoubles(row.stats, 6, 11);
					break;
				case 'q':
					// The auxiliary array is created on first use and refilled with eight values
					// on each q sub-tag.
					if (row.auxValues == null) {
						row.auxValues = new double[8];
					}
					p.readDoubles(row.auxValues, 0, 8);
					break;
				case 't': {
					// Labels are numbered from 0, and the numbering restarts once at the first row
					// whose column 1 is 1.
					boolean wasToday = false;
					int index = 0;
					while (p.readValuesStrict()) 
					{
						int type = (int) p.values.getNumberOrZero(1);
						if (type == 1 && !wasToday) { wasToday = true; index = 0; }
						row.storeLabel(p.values.getStrings(), p.values.getNumbers(), type, index, chb);
						++index;
					}
					++cumulativeRows;
					hasDeals = true;
					break;
				}
				case 'w':
					// Column 0 names a list. The instrument keeps its own entries in auxTable, and
					// context.index holds a shared list under the same name, created when missing.
					// The entry is found by name or created, and then added to the shared list
					// unless that list already holds an entry for this instrument.
					if (p.readValuesStrict()) {
						String listName = p.values.getText(0);
						if (row.auxTable == null) {
							row.auxTable = new OrderList(true);
						}
						OrderList own = row.auxTable;
						OrderList shared = (OrderList) context.index.get(listName);
						if (shared == null) {
							shared = new OrderList(true);
							context.index.put(listName, shared);
						}
						Order listEntry = null;
						for (int i = 0; i < own.size(); ++i) {
							listEntry = (Order) own.getRecordAt(i);
							if (listEntry != null && listName.equals(listEntry.getText(1))) {
								break;
							}
							listEntry = null;
						}
						if (listEntry == null) {
							listEntry = new Order();
							listEntry.setSegment(0, row.name);
							listEntry.setSegment(1, listName);
							own.records.add(listEntry);
						}
						Order sharedEntry = null;
						for (int i = 0; i < shared.size(); ++i) {
							sharedEntry = (Order) shared.getRecordAt(i);
							if (sharedEntry != null && row.name.equals(sharedEntry.getText(0))) {
								break;
							}
							sharedEntry = null;
						}
						if (sharedEntry == null) {
							shared.records.add(listEntry);
						}
						// Up to 30 following rows store value pairs in numbers 2 and 3, 4 and 5,
						// and so on. Example: the third row goes into 6 and 7. The 31st row ends
						// the loop.
						int n = 0;
						while (p.readValuesStrict()) {
							int next = n + 1;
							if (n >= 30) {
								break;
							}
							listEntry.setNumber(next * 2, p.values.getValue(0));
							listEntry.setNumber(next * 2 + 1, p.values.getValue(1));
							n = next;
						}
						shared.setSegment(++Engine.nextSequence);
					}
					break;
				default:
					// An unknown sub-tag is neither counted nor marked. A pre block inside it is
					// skipped as a whole.
					if (p.matchesTag(AppConstants.preWord)) {
						skipToMarker(p, request);
					}
					continue;
				}
				++cumulativeRows;
				row.markTag(tg, true);
				if (kindB) {
					if (row.type != 66 && row.type != 71) {
						row.type = 66;
					}
				} else if (kindI && row.type != 73 && row.type != 89 && row.type != 115) {
					row.type = 73;
				}
			}
			// The load stamp takes the counter before it is raised; the segment and recalc take
			// the raised value.
			if (cumulativeRows > 0) {
				row.setLoadStamp(Engine.nextSequence);
				if (hasDeals) row.version = ++Engine.nextSequence;
				row.setSegment(++Engine.nextSequence);
				row.recalc(Engine.nextSequence);
			}
		}
	}

	/**
	 * Stores one tick row in the table 20 list. The row id is column 0, the market text is column
	 * 5 and the instance is column 6. An existing row with the same id is updated in place, and a
	 * new one is inserted sorted with its name taken from column 2. The list's bound is set only
	 * when the list is empty.
	 */
	public void storeDataRow(TokenInputStream reader, int flag, long now,
			boolean rowsAttribute) throws IOException {
		OrderList tickList = context.getOrCreateTable(20, RequestNames.commandNames[0], true, true);
		if (tickList.size() == 0) {
			tickList.bound = now;
		}
		Order template = new Order(32); 
		template.indices = quoteColumnMask;
		if (reader.readRecord(template)) {
			long id = (long) template.getValue(0);
			int sym = Engine.internName(template.getText(5));
			if (rowsAttribute && Config.marketRemap != null) {
				// marketRemap holds from and to pairs. A trailing odd element is ignored, and the
				// first match wins. Example: pairs {7,3} turn market 7 into 3, and the text in
				// segment 5 is rewritten to match.
				for (int base = 0; base + 1 < Config.marketRemap.length; base += 2) {
					if (sym == Config.marketRemap[base]) {
						sym = Config.marketRemap[base + 1];
						template.setSegment(5, Engine.nameForId(sym));
						break;
					}
				}
			}
			// Number 5 holds the market id while segment 5 keeps its text.
			template.setNumber(5, (double) sym);
			String instance = template.getText(6);
			template.ensureParent(sym, instance);
			boolean added = false;
			for (int i = 0; i < tickList.size(); ++i) {
				Order tickEntry = (Order) tickList.getRecordAt(i);
				if (tickEntry.getValue(0) == id) {
					tickEntry.bound = now;
					tickEntry.name = Double.toString(template.getValue(2));
					// If the market, the instance or column 9 changed, the item the entry was
					// linked to before is told through onLink and stamped, before the new values
					// are copied over.
					if (sym != tickEntry.getValue(5)
							|| !Config.sameText(instance,
									tickEntry.getText(6))
							|| !Config
									.sameText(template.getText(9), tickEntry.getText(9))) {
						GlyphRun item = context.getItem((int) tickEntry.getValue(5),
								tickEntry.getText(6));
						if (item != null) {
							item.onLink(tickEntry);
							item.setSegment(++Engine.nextSequence);
						}
					}
					tickEntry.copyFromRecord(template);
					template = tickEntry;
					added = true;
					break;
				}
			}
			if (!added) {
				template.bound = now;
				template.name = Double.toString(template
						.getValue(2));
				tickList.addRecordSorted(template, false, false);
			}
			// The row is hooked to its instrument only when there is a market, a non-empty
			// instance, and column 9 is not the empty string. The instrument is then stored as the
			// row's sibling.
			if (sym > 0 && instance != null && instance.length() > 0 && !"".equals(template.getText(9))) {
				GlyphRun instanceItem = context.getItem(sym, instance);
				if (instanceItem != null) {
					instanceItem.hook(template, now, context);
					((Instrument) instanceItem).setSegment(++Engine.nextSequence);
					template.sibling = instanceItem;
				}
				template.ensureParent(sym, instance);
			}
			tickList.setSegment(++Engine.nextSequence);
		}
	}
	/**
	 * Handles the control words; the last, cycnv and cyset words are read and ignored. cfg
	 * subscribes to a named table at a version. ssg fills a search-answer list, mnstate updates
	 * the portfolio state order, and orstate tracks the session id. tout sets server time, and the
	 * remaining words trigger a relogon, a message or a counter.
	 */
	public void handleControl(TokenInputStream reader, int flag, Request request, double[] n, Order lastPortfolioItem, long now) throws IOException {
		if (reader.matchesTag(AppConstants.cfgWord)) {
			final String key = reader.readStringCached(0, Engine.buffer);
			final long version = (long) reader.readDouble(1);
			context.subscribe(Engine.internName(key), version, true, false, true);
		} else if (!reader.matchesTag(AppConstants.lastWord)) {
			if (reader.matchesTag(AppConstants.ssgWord)) {
				String table = reader.readString(0);
				if (table != null) {
					String symbol = reader.readString(1);
					OrderList qq = context.getOrCreateTable(8, table, true, true);
					// Counts every row, including rows already listed, so the completeness test
					// uses the full size of the answer.
					int i = 0;
					while (reader.advanceField()) {
						LongNumericRecord v = new LongNumericRecord(80);
						reader.readValues(v);
						v.typeIndex = Engine.internName(v.fields[0]);
						v.name = v.fields[1];
						v.label = v.fields[2];
						v.fields[2] = Config.formatExchange(v.typeIndex, v.fields[3]);
						context.setAlias(v.typeIndex, v.name, v.label);
						v.decimals = (int) v.getNumberOrZero(6);
						++i;
						if (qq.indexOf(v) >= 0) continue;   // listed by an earlier answer: kept once, as a quote row adds its own
						qq.dirty = true; 
						qq.addRecord(v, false);
					}
					qq.setSegment(++Engine.nextSequence);
					// Fewer than 10 rows is a complete answer: the query for this table and symbol
					// goes into the registry, so narrower searches need no request.
					if (i < 10) {
						context.getRegistry().add("?Q=" + table + "&S=" + symbol);
					}
					return;
				}
			} else if (reader.matchesTag(AppConstants.mnstateWord)) {
				// Creates the _mstate order when the caller had none yet. process reads it back
				// afterwards.
				if (lastPortfolioItem == null) {
					lastPortfolioItem = (Order) context.putItem(flag, "_mstate", new Order(32));
				}
				synchronized (Engine.lock) {
					// The old time, status, mode and count are captured before nine new numbers
					// are read. The order is updated only when something differs.
					long ts = (long) lastPortfolioItem.getNumberOrZero(7);
					int status = (int) lastPortfolioItem.getNumberOrZero(1);
					int pm = (int) lastPortfolioItem.getNumberOrZero(0);
					int oq = (int) lastPortfolioItem.getNumberOrZero(8);
					reader.readDoubles(n, 0, 9);
					if (Config.differs(n, lastPortfolioItem.getNumbers())) {
						Config.copyValues(n, lastPortfolioItem.getNumbers());
						long nx = (long) lastPortfolioItem.getNumberOrZero(7);
						int newStatus = (int) lastPortfolioItem.getNumberOrZero(1);
						int newPM = (int) lastPortfolioItem.getNumberOrZero(0);
						int nq = (int) lastPortfolioItem.getNumberOrZero(8);
						if (request.flagged && request.queue != null)
						{
							for (int g = request.queue.size() - 1; g >= 0; --g)
							{
								Instrument tb = (Instrument) request.queue.get(g);
								if (tb != null) {
									// Queued instruments get flag 0x10 when the new count is over
									// 60000 and lose it otherwise. The queue is then emptied.
									if (nq > 60000)
										tb.flagsA |= 0x10;
									else
										tb.flagsA &= ~0x10;
								}
							}
							request.queue.clear();
						}
						// A change of mode or status invalidates the type when there is no state
						// provider. A change of mode also adopts the new time.
						if (pm != newPM || status != newStatus) {
							if (Engine.stateProvider == null)
								context.invalidateType(flag, newPM, pm != newPM, newStatus, 6 == flag);
							if (pm != newPM) ts = nx;
						}
						// An older time that is later than the new one is kept and written back
						// when the count did not change. Example: old 500, new 400, same count:
						// 500 stays and is used to subscribe.
						if (ts > nx && oq == nq) {
							lastPortfolioItem.setNumber(7, ts);
						} else ts = nx;
						context.subscribe(flag, ts, true, pm != newPM, true);
						lastPortfolioItem.setSegment(Engine.currentSequence());
					}
				}
			} else if (!reader.matchesTag(AppConstants.cycnvWord) && !reader.matchesTag(AppConstants.cysetWord)) {
				if (reader.matchesTag(AppConstants.orstateWord)) {
					// The check is repeated under this parser's lock so that only one thread
					// applies a session change. A previous id below zero means there was no
					// earlier session, so nothing is reset. Config.loggedOn runs even when the id
					// did not change.
					long sapid = (long) reader.readDouble(0);
					if (context.lastId != sapid) {
						synchronized (this) {
							if (context.lastId != sapid) {
								if (context.lastId >= 0L) {
									context.reset(false);
									context.invalidateType(9, 0, true, 0, true);
									if (context.selected != null) {
										context.selected.setSegment(++Engine.nextSequence);
										context.wakeConnection();
									}
								}
								context.lastId = sapid;
							}
						}
					}
					Config.loggedOn(sapid);
				} else {
					if (reader.matchesTag(AppConstants.toutWord)) {
						// Reads rows until one has no text, which returns at once. Each srv row
						// sets the server time unless the request type has its own clock, raises
						// the counter and records an attempt.
						while (reader.readValuesStrict()) {
							String text = reader.values.getText(0);
							if (text == null) {
								return;
							}
							if ("srv".equals(text)) {
								if (!Config.hasLocalClock(request.type)) {
									context.setServerTime((long) reader.values.getNumberOrZero(1), false);
								}
								++Engine.nextSequence;
								request.recordAttempt(Config.now(), null, true);
							}
						}
						return;
					}
					if (reader.matchesTag(AppConstants.goLogonWord)) {
						Config.relogon();
					} else if (reader.matchesTag(AppConstants.warningWord)) {
						if (reader.readValuesStrict()) {
							// Shows the text as message type 1, with a number from the next row
							// when there is one and 0 otherwise.
							Config.showMessage(1, reader.values.getText(0), reader.readValuesStrict() ? (int) reader.values.getNumberOrZero(0) : 0);
						}
					} else if (reader.matchesTag(AppConstants.successClearWord)) {
						++errorCount;
					}
				}
			}
		}
	}
	/**
	 * Reads an n block for the table 27 indicator named by its first value. A missing indicator is
	 * created, the engine state raised, and every portfolio in keyList whose field 1 is this key
	 * linked to it. Sub-tags run until the closing n. One-character tags become n plus the
	 * character; two-character tags must start with n, and their second character picks the case.
	 */
	public void parseGroupBlock(TokenInputStream reader, int globalFlag2, char[] chb, Request request) throws IOException {
		String idx = reader.readStringCached(0, Engine.buffer);
		boolean newIndex = false;
		Indicator2 og;
		if (idx != null && context != null) {
			og = (Indicator2) context.getItem(27, idx);
			if (og == null) {
				context.state++;
				og = (Indicator2) context.putItem(27, idx, new Indicator2(27, idx));
				for (int s = context.keyList.size() - 1; s >= 0; --s)
				{
					Portfolio q = (Portfolio) context.keyList.get(s);
					if (q != null && idx.equals(q.fields[1])) {
						q.info = og;
					}
				}
				newIndex = true;
			}
		} else {
			og = null;
		}
		if (og != null) {
			int fga = 0;
			while (reader.advanceToTag() && !reader.isClosingTag('n')) {
				if (reader.isEndTag()) continue;
				char[] tg = reader.readChars(chb);
				if (tg == null) continue;
				char b2 = tg[0];
				char b1 = tg[1];
				if (b1 == '\0') {
					tg[0] = 'n';
					tg[1] = b2;
				} else if (b2 != 'n')
					continue;
				else b2 = b1;
				switch (b2) {
				case 'b':
					// Fields 1 to 4 are read, and the indicator counts as new, which restamps the
					// waiting orders at the end.
					reader.readStringsNonNull(og.fields, 1, 4);
					newIndex = true;
					++fga;
					break;
				case 'e':
					reader.readStrings(og.fields, 5, 16);
					++fga;
					break;
				case 'l':
					// The cells are cleared first so that a shorter list leaves no old entries
					// behind.
					for (int a = 0; a < og.cells.length; ++a)
						og.cells[a] = null;
					if (reader.readStrings(og.cells, 0, og.cells.length)) {
						String[] ig2 = new String[64];
						String[] ig = new String[64];
						String[] is = new String[64];
						int ic = 0;
						// Cells come in triples of type, id and name, up to 64, so og.cells needs
						// at least 192 slots. A name gets " - " plus the type appended unless it
						// already ends with the type. Example: Alpha and EQ give "Alpha - EQ".
						for (int i = 0; i < 64; ++i) {
							is[i] = og.cells[i * 3];
							ig[i] = og.cells[i * 3 + 1];
							// The first id is the group's key until one of its portfolios is picked (Controller).
							if (i == 0 && og.key.equals("_" + og.name)) { og.key = ig[i]; }
							ig2[i] = og.cells[i * 3 + 2];
							if (ig2[i] != null && is[i] != null && !ig2[i].endsWith(is[i]))
							{
								ig2[i] = ig2[i] + " - " + is[i];
							}
							if (ig[i] != null) {
								++ic;
								// Each listed id yields a portfolio, created when missing. Its pi
								// and pc pairs are marked, it is stamped, and it is linked to this
								// indicator.
								Portfolio q = context.getOrCreateInstrument(globalFlag2, ig[i], ig2[i], (int) Config.parseNumber(og.cells[i * 3]));
								if (q != null) {
									q.markTagPair('p', 'i', true);
									q.markTagPair('p', 'c', true);
									q.setSegment(++Engine.nextSequence);
									q.info = og;
								}
							}
						}
						og.numbers = ig2;
						og.names2 = ig;
						og.types = is;
						og.count = ic;
						// Event 33 is posted once for this key if any listed id is in the
						// secondary order list.
						if (Engine.secondaryOrders != null) {
							ObjectArrayList z = Engine.secondaryOrders.records;
							if (z != null) {
								for (int i = 0; i < ic; ++i) {
									if (z.contains(ig[i])) {
										Config.postEvent(33, idx);
										break;
									}
								}
							}
						}
						// The group's cached key list is rebuilt in list order, including null
						// ids, and the group is stamped.
						if (og.group != null && og.group.cacheList != null) {
							og.group.cacheList.reset();
							for (int i = 0; i < ig.length; ++i) {
								og.group.cacheList.insertKey(ig[i], i);
							}
							og.group.setSegment(++Engine.nextSequence);
						}
						fga++;
					}
					break;
				default:
					if (reader.matchesTag(AppConstants.preWord)) {
						skipToMarker(reader, request);
					}
					continue;
				}
				og.markTag(tg, true);
			}
			if (fga > 0) {
				og.setSegment(++Engine.nextSequence);
				if (og.group != null) {
					og.group.setSegment(++Engine.nextSequence);
				}
			}
			// A new or redefined indicator restamps the waiting orders whose portfolio points to
			// it, and the selected item as well.
			if (newIndex) {
				for (int b = Engine.waitingRequests.size(); b >= 0; --b) {
					Order o3 = (Order) Engine.waitingRequests.get(b);
					if (o3 != null && o3.refA != null && ((Portfolio) o3.refA).info == og) {
						o3.setSegment(++Engine.nextSequence);
					}
				}
				if (context.selected != null) {
					context.selected.setSegment(++Engine.nextSequence);
				}
			}
			return;
		}
		++skippedCount;
	}
	/**
	 * Reads a u block into the list named by its first value. The list is created in the current
	 * table when Config.isEnabled(0, ...) allows it, and in table 12 otherwise. Digit sub-tags
	 * update values on existing instruments, u rebuilds the list, and y updates prices; sub-tags
	 * run until the closing u.
	 */
	public void parseRealtimeBlock(TokenInputStream reader, int globalFlag, char[] chb, Request request, long now) throws IOException {
		String heading = reader.readString(0);
		if (heading != null) {
			boolean curSession = Config.isEnabled(0, globalFlag);
			Engine x = Config.engine;
			int table = !curSession ? 12 : globalFlag;
			OrderList libInfo = context.getOrCreateTable(table, heading, true, true);
			while (reader.advanceToTag() && !reader.isClosingTag('u')) {
				if (reader.isEndTag()) continue;
				char[] tg = reader.readChars(chb);
				if (tg == null) continue;
				char b2 = tg[0];
				char b1 = tg[1];
				double[] sq = reader.values.numbers;
				String[] sqs = reader.values.fields;
				switch (b1) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					while (reader.readValuesStrict()) {
						// Rows give market, symbol and a value in column 2. Rows for unknown
						// instruments, or with a NaN value, still stamp the list.
						if (sqs[0] != null && sqs[1] != null) {
							int id = Engine.internName(sqs[0]);
							Instrument row = (Instrument) context.getItem(id, sqs[1]);
							if (row != null) {
								double pt = sq[2];
								if (pt == pt)
								{
									if (b2 == 'y') {
										// For y-prefixed tags, digits 1 to 6 write term slot b1 -
										// 49, so '1' writes slot 0. The value goes in the second
										// table and the matching period in the first. Missing
										// tables are created first.
										if (b1 >= '1' && b1 < '7') {
											for (int b = 0; b < row.tables.length; ++b) {
												if (row.tables[b] == null) row.tables[b] = new double[8];
											}
											int term = b1 - 49;
											row.tables[1][term] = pt;
											row.tables[0][term] = Instrument.periods[term];
										}
									} else if (b2 == 'u') {
										int slot;
										// For u-prefixed tags the slot is '1'→4, '2'→3, '3'→2,
										// '4'..'6'→6..8 and '7'..'9'→9..11. Values for '1' to '3'
										// are multiplied by 1000. A slot is written only while it
										// is zero or NaN.
										switch (b1) {
										case '1':
											slot = 4;
											break;
										case '2':
											slot = 3;
											break;
										case '3':
											slot = 2;
											break;
										case '4':
										case '5':
										case '6':
											slot = b1 + 6 - 52;
											break;
										case '7':
										case '8':
										case '9':
											slot = b1 + 9 - 55;
											break;
										default:
											slot = -1;
											break;
										}
										if (slot >= 0) {
											double at = b1 != '1' && b1 != '2' && b1 != '3' ? pt : pt * 1000.0;
											if (row.bands[slot] == 0.0 || row.bands[slot] != row.bands[slot]) row.bands[slot] = at;
										}
									}
									row.updatePrices(row.values[12], row.values[6], row.values[16], row.values[2]);
									synchronized (Engine.lock) { 
										// Changes are recorded under the engine lock.
										x.recordChanges(row.typeIndex, row.name, Engine.CODE_SJ, 2, now);
									}
								}
							}
							if (libInfo != null) {
								libInfo.setSegment(++Engine.nextSequence);
							}
						}
					}
					continue;
				case 'u': {
					int cat = -1;
					OrderList ls = null;
					if (libInfo != null) {
						// The list is emptied first, so after the loop it holds exactly the
						// instruments this sub-tag named.
						libInfo.reset();
					}
					while (reader.readValuesStrict()) {
						if (sqs[0] != null && sqs[1] != null) {
							int id = Engine.internName(sqs[0]);
							Instrument row = (Instrument) context.getItem(id, sqs[1]);
							// Missing instruments are created and bound. They also receive their
							// label and a row in the table 8 list of their type; that list is
							// fetched again only when the type changes between rows.
							boolean qfund = row == null;
							if (qfund) {
								Instrument quote = new Instrument(id, sqs[1]);
								row = bindItem(quote.typeIndex, quote.name, quote, context);
							}
							row.fields[1] = sqs[2];
							row.label = sqs[2];
							context.setAlias(row.typeIndex, row.name, sqs[2]);
							row.fields[Instrument.codeRow] = sqs[3];
							row.stats[Instrument.slotY] = sq[4];
							// The lot from column 5 is multiplied by 1000, and only fills stats[8]
							// while it is still zero.
							if (sq[5] == sq[5] && row.stats[8] == 0.0) 
								row.stats[8] = sq[5] * 1000.0;
							row.stats[13] = sq[6];
							row.stats[20] = sq[7];
							row.stats[19] = sq[8];
							if (qfund) {
								row.label = sqs[2];
								context.setAlias(row.typeIndex, row.name, row.label);
								if (cat < 0 || cat != row.typeIndex) {
									cat = row.typeIndex;
									ls = context.getOrCreateTable(8, Engine.nameForId(row.typeIndex), true, true);
								}
								if (ls != null && ls.indexOf(row) < 0) {
									Order q = new Order();
									q.typeIndex = row.typeIndex;
									q.name = row.name;
									q.label = row.fields[1];
									q.fields[2] = row.fields[Instrument.slotB];
									q.fields[4] = row.fields[Instrument.codeRow];
									ls.dirty = true; 
									ls.addRecord(q, false);
								}
							}
							row.setLoadStamp(0L);
							if (libInfo != null) {
								libInfo.dirty = true;
								libInfo.addRecord(row, true);
							}
						}
					}
					if (libInfo != null) {
						libInfo.markTag(Engine.CODE_LS, true);
						libInfo.markTag(tg, true);
						libInfo.setSegment(++Engine.nextSequence);
					}
					continue;
				}
				case 'y':
					while (reader.readValuesStrict()) {
						if (sqs[0] != null && sqs[1] != null) {
							int id = Engine.internName(sqs[0]);
							Instrument row = (Instrument) context.getItem(id, sqs[1]);
							if (row != null) {
								// Same scaling as the series V sub-tag. Changes are recorded only
								// when the price column is above zero.
								row.updatePrices(sq[2] == sq[2] ? sq[2] / 100.0 : sq[2], sq[3],
										sq[4] == sq[4] ? sq[4] / 10000.0 : sq[4],
										sq[5] == sq[5] ? sq[5] / 100.0 : sq[5]);
								if (sq[2] > 0.0)
									x.recordChanges(row.typeIndex, row.name, Engine.CODE_SJ, 2, now);
							}
						}
					}
					if (libInfo != null) {
						libInfo.setSegment(++Engine.nextSequence);
					}
					continue;
				default:
					continue;
				}
			}
		}
	}
	/**
	 * Stores one calendar row in the table 20 list. An entry is identified by both column 0 and
	 * column 2. The market is always remapped here. When the market, column 6 or column 7 changes,
	 * the items previously linked through columns 6 and 7 are told before the row is copied in.
	 * Only rows with a non-empty column 8 are added and hooked, but the list is stamped in every
	 * case.
	 */
	public void storeCalendarRow(TokenInputStream reader, long now, Calendar calendar) throws IOException {
		OrderList tickList = context.getOrCreateTable(20, ListTables.defaultNames[0], true, true);
		if (tickList.size() == 0) {
			tickList.bound = now;
		}
		Order template = new Order(32); 
		template.indices = calendarColumnMask;
		if (reader.readRecord(template)) {
			int id = (int) template.getValue(0);
			int evt = (int) template.getValue(2);
			int sym = Engine.internName(template.getText(5));
			if (Config.marketRemap != null) {
				for (int base = 0; base + 1 < Config.marketRemap.length; base += 2) {
					if (sym == Config.marketRemap[base]) {
						sym = Config.marketRemap[base + 1];
						template.setSegment(5, Engine.nameForId(sym));
						break;
					}
				}
			}
			template.setNumber(5, (double) sym);
			String evtText = template.getText(6);
			String time = template.getText(7);
			template.ensureParent(sym, evtText);
			boolean added = false;
			for (int i = 0; i < tickList.size(); ++i) {
				Order tickEntry = (Order) tickList.getRecordAt(i);
				if (tickEntry == null || tickEntry.getValue(2) != evt || tickEntry.getValue(0) != id) {
					continue;
				}
				boolean retime;
				tickEntry.bound = now;
				if (sym != tickEntry.getValue(5)) {
					GlyphRun item = context.getItem((int) tickEntry.getValue(5),
								tickEntry.getText(6));
					if (item instanceof Instrument) {
						item.onLink(tickEntry);
						((Instrument) item).setSegment(++Engine.nextSequence);
					}
					item = context.getItem((int) tickEntry.getValue(5),
							tickEntry.getText(7));
					if (item instanceof Instrument) {
						item.onLink(tickEntry);
						((Instrument) item).setSegment(++Engine.nextSequence);
					}
					retime = true;
				} else {
					if (!Config.sameText(evtText, tickEntry.getText(6))) {
						GlyphRun item = context.getItem(sym,
								tickEntry.getText(6));
						if (item instanceof Instrument) {
							item.onLink(tickEntry);
							((Instrument) item).setSegment(++Engine.nextSequence);
						}
						retime = true;
					} else {
						retime = false;
					}
					if (!Config.sameText(time,
							tickEntry.getText(7))) {
						GlyphRun item = context.getItem(sym,
								tickEntry.getText(7));
						if (item instanceof Instrument) {
							item.onLink(tickEntry);
							((Instrument) item).setSegment(++Engine.nextSequence);
						}
						retime = true;
					}
				}
				if (!retime && !Config.sameText(template.getText(8), tickEntry.getText(8))
						&& !Config.sameText(template.getText(9), tickEntry.getText(9))
						&& !Config.sameText(template.getText(10), tickEntry.getText(10))) {
				}
				tickEntry.copyFromRecord(template);
				template = tickEntry;
				added = true;
				break;
			}

			String structure = template.getText(11);
			int dom = -1;
			// The label index comes from the structure text, counted from 1, or else from the
			// event number modulo 1000 minus 1. Example: event 2003 gives (2003 % 1000) - 1 = 2.
			// When the index is outside the label table, the structure text itself is stored.
			if (structure != null && structure.length() > 0) 
				dom = Config.parseIndex(structure) - 1;
			if (dom < 0)
				dom = (int) (template.getNumberOrZero(2) + 0.1) % 1000 - 1;
			template.setSegment(2, dom >= 0 && dom < Catalog.labels[2].length ? Catalog.labels[2][dom] : structure);
			// Column 0 gives the whole part and column 1 four fraction digits. Example: 3 and 1234
			// give 3.1234.
			Config.setCalendar(calendar, (long) (template.getValue(0) * 10000.0 + template.getValue(1)) / 10000.0);
			// The calendar is shifted back by the market's offset divided by 10000 in whole hours,
			// and the resulting instant is stored in number 31.
			calendar.add(Calendar.HOUR_OF_DAY, -Config.timeZoneOffset((int) template.getValue(5), 0) / 10000);
			template.setNumber(31, calendar.getTime().getTime());
			
			String link = template.getText(8);
			if (link != null && link.length() > 0) {
				if (!added) {
					template.bound = now;
					// Name = id × 100000000 + event. Example: id 12 and event 5 give 1200000005.
					template.name = Long.toString(id * 100000000L + evt);
					tickList.addRecordSorted(template, false, false);
				}
				if (sym > 0 && evtText != null && evtText.length() > 0) {
					GlyphRun item = context.getItem(sym, evtText);
					if (item instanceof Instrument) {
						item.hook(template, now, context);
						template.sibling = item;
						((Instrument) item).setSegment(++Engine.nextSequence);
					}
					template.ensureParent(sym, evtText);
					GlyphRun timeItem = context.getItem(sym, time);
					if (timeItem instanceof Instrument) {
						timeItem.hook(template, now, context);
						((Instrument) timeItem).setSegment(++Engine.nextSequence);
					}
				}
			} 
			tickList.setSegment(++Engine.nextSequence);
		}
	}
	/**
	 * Consumes tags up to and including the closing pre tag or the closing zt tag, or until the
	 * stream ends.
	 */
	public void skipToMarker(TokenInputStream reader, Request request) throws IOException {
		while (reader.advanceToTag() && !reader.matchesClosingTagBytes(AppConstants.preWord) && !reader.matchesClosingTagBytes(AppConstants.ztPrefix)) {
		}
	}
	/**
	 * Reads Order rows into orderList. tag selects tagKind: lf 1, lk 2, ln 3, lm 4, ld 5, lu 6,
	 * anything else 0. With allowFlat the header values are read first, and rows are placed at
	 * consecutive positions starting at the header's column 1. Otherwise rows are added directly.
	 */
	public void parseTableRows(TokenInputStream reader, OrderList orderList, String tag, boolean allowFlat) throws IOException {
		int tagKind = "lf".equals(tag) ? 1 : "lk".equals(tag) ? 2
                : "ln".equals(tag) ? 3 : "lm".equals(tag) ? 4
                        : "ld".equals(tag) ? 5 : "lu".equals(tag) ? 6 : 0;
		if (tagKind == 2 || tagKind == 3)
		{
			orderList.dirty = true;
		}
		boolean optionsCode = 28 == orderList.typeIndex;
		OrderList taskList = null;
		// Lists of type 28, or 31, whose names are longer than two characters copy their labelled
		// rows into a table 8 search list named -- or __.
		if (optionsCode && orderList.name != null && orderList.name.length() > 2) {
			taskList = Config.engine.getOrCreateTable(8, "--", true, true);
		}
		else if (31 == orderList.typeIndex && orderList.name != null && orderList.name.length() > 2) { 
			taskList = Config.engine.getOrCreateTable(8, "__", true, true);
			optionsCode = true;
		}
		// Type 12 lists are alert lists. The first one seen becomes the default.
		if (12 == orderList.typeIndex)
		{
			orderList.dirty = true;
			if (Config.defaultAlertList == null) {
				Config.defaultAlertList = orderList.name;
			}
		}
		int[] mt = null;
		// Для "ld" колонки со значением "a" считаются числовыми.
		if (tagKind == 5) {
			mt = new int[24];
			for (int j = 0; j < 24; ++j) {
				String tag2 = reader.values.getText(j + 5);
				if (tag2 == null)
				{
					break;
				}
				if ("a".equals(tag2)) {
					mt[j] = 1;
				}
			}
		}
		// Without allowFlat no header is read, and rows start at once.
		if (!allowFlat || reader.readValuesStrict()) {
			int entryPos = (int) (allowFlat ? reader.values.getNumberOrZero(1) : 0.0);
			int added = 0;
			while (reader.advanceField()) {
				Order tq = new Order();
				if (mt != null) {
					tq.indices = mt;
				}
				reader.readRecord(tq);
				// lu rows take their type from column 0 and their name from column 1. Other rows
				// use the list's default type and the name from column 0.
				if (tagKind != 6) {
					tq.setName(orderList.getDefaultType(), tq.getText(0));
				} else {
					tq.setName(Engine.internName(tq.getText(0)), tq.getText(1));
				}
				if (tagKind == 1) {
					tq.setNumber(0, (double) Engine.internName(tq.getText(0)));
					tq.setNumber(0, 1);
				}
				// Since && binds tighter than ||, lk rows always get a label and alias, while ln
				// rows get them only in search-list types.
				if (tagKind == 2 || tagKind == 3 && optionsCode) {
					tq.label = tq.getText(1);
					context.setAlias(orderList.getDefaultType(), tq.name, tq.label);
				}
				tq.setFlag(tag, true);
				tq.setSegment(++Engine.nextSequence);
				++added;
				if (optionsCode && (tagKind == 3 || tq.label != null) && taskList != null)
				{
					taskList.dirty = true; 
					taskList.addRecord(tq, false);
				}
				if (allowFlat) {
					// Only tagKind 0 passes true as the second argument. In the direct branch, lu
					// rows pass true as well.
					orderList.addRecordAt(tq, tagKind == 0, entryPos++);
				} else {
					orderList.addRecord(tq, tagKind == 0 || tagKind == 6);
				}
			}
			if (taskList != null) {
				taskList.setSegment(++Engine.nextSequence);
			}
			orderList.setSegment(++Engine.nextSequence);
			// Fewer than 20 rows is a complete answer: a query built from the list name goes into
			// the registry. The first two characters form Q and the rest S, so "ABxyz" gives
			// "?Q=AB&S=xyz".
			if (taskList != null && added < 20) {
				Config.engine.getRegistry().add("?Q=" + orderList.name.charAt(0) + orderList.name.charAt(1) + "&S=" + orderList.name.substring(2));
			}
		}
	}
	/**
	 * Reads only prefix A tables up to the closing zt tag, and applies the first alert list (type 12)
	 * once. Exceptions end reading silently.
	 */
	@Override
	public void drain(InputStream input) {
		boolean rt = true;
		if (input instanceof TokenInputStream) {
			// Set from the global engine because parseTable writes through this field.
			context = Config.engine;
			if (context != null) {
				try {
					TokenInputStream reader = (TokenInputStream) input;
					while (reader.advanceToTag() && !reader.matchesClosingTagBytes(AppConstants.ztPrefix)) {
						if (!reader.isEndTag() && reader.matchesTag(prefixBytesA)) {
							OrderList table = parseTable(reader);
							if (rt && table != null && 12 == table.typeIndex) {
								rt = false;
								Config.applyAlertList(table, true);
							}
						}
					}
				} catch (Exception err) {
				}
			}
		}
	}
	/**
	 * Reads one table block. For prefix A or C the header is fresh flag, type, key, group and kind
	 * in columns 0 to 4. Prefix B shifts these one column right and takes the starting position
	 * from column 1. The kind picks the layout: kf and kv add GlyphRun rows at positions, ks and
	 * the remaining kinds insert keys, and command kinds go through parseTableRows. Returns null
	 * when there is no engine or no header.
	 */
	public OrderList parseTable(TokenInputStream reader) throws IOException {
		boolean fk = reader.matchesTag(FeedMessageParser.prefixBytesA);
		boolean rb = reader.matchesTag(prefixBytesC);
		boolean rb1 = reader.matchesTag(FeedMessageParser.prefixBytesB);
		int columnCount;
		if (rb1) {
			columnCount = 2;
		} else {
			columnCount = 1;
		}
		Engine engine = this.context;
		OrderList table;
		if (engine != null && reader.readValuesStrict()) {
			int typeId = Engine.internName(reader.values.getText(columnCount));
			String key = reader.values.getText(columnCount + 1);
			boolean fresh = reader.values.getValue(0) == 0.0;
			int orderCount = (int) (rb1 ? reader.values.getNumberOrZero(1) : 0.0);
			int group = Engine.internName(reader.values.getText(columnCount + 2));
			String kind = reader.values.getText(columnCount + 3);
			boolean ordered = "kf".equals(kind);
			boolean valued = "kv".equals(kind);
			boolean single = "ks".equals(kind);
			boolean packageTable = containsString(kind, commandNames);
			table = engine.getOrCreateTable(typeId, key, packageTable || ordered || valued, true);
			if (table != null) {
				table.setDefaultType(group);
				// Prefix A, or kind lm, clears the table before reading. Prefix C otherwise only
				// marks it dirty.
				if (!fk && !"lm".equals(kind)) {
					if (rb) {
						table.dirty = true;
					}
				} else {
					table.reset();
				}
				boolean linked = 15 == table.typeIndex || 16 == table.typeIndex;
				OrderList orderList2;
				// A type 15 table is paired with the type 16 table of the same name, so aliases
				// read here also reach matching rows there.
				if (15 == table.typeIndex) {
					orderList2 = engine.getOrCreateTable(16, table.name, true, false);
				} else {
					orderList2 = null;
				}
				if (!packageTable) {
					while (reader.advanceField()) {
						String idhash = reader.readStringCached(0, Engine.buffer);
						String id;
						if (single) {
							id = null;
						} else {
							id = reader.readStringCached(1, Engine.buffer);
						}
						if (idhash != null) { 
							int next;
							if (!single) {
								// With no second column, a group of 0 or more, and no paired
								// table, the row is named by column 0 under the group type. In
								// linked tables column 1 becomes the alias. Otherwise column 0 is
								// interned as the type and column 1 is the name.
								if (ordered || valued) {
									String altId = null;
									int newIdhash;
									if (id == null && group >= 0 && orderList2 == null) {
										newIdhash = group;
										id = idhash;
									} else if (linked) {
										altId = id;
										id = idhash;
										newIdhash = group;
									} else {
										newIdhash = Engine.internName(idhash);
									}
									GlyphRun q = new GlyphRun(newIdhash, id);
									if (altId != null) q.alias = altId;
									next = orderCount + 1;
									table.addRecordAt(q, ordered, orderCount);
									if (orderList2 != null && altId != null) {
										for (int i = 0; i < orderList2.size(); ++i) {
											GlyphRun other = orderList2.getRecordAt(i);
											if (idhash.equals(other.name)) {
												other.alias = altId;
												break;
											}
										}
									}
									table.setSegment(++Engine.nextSequence);
								} else {
									// Plain rows only register column 1 as an alias, and are then
									// inserted as keys.
									engine.setAlias(table.getDefaultType(), idhash, id);
									next = orderCount;
								}
							} else {
								next = orderCount;
							}
							// Positions run on without gaps in every layout. Example: starting at
							// 0, three rows take positions 0, 1 and 2.
							if (!ordered && !valued) {
								orderCount = next + 1;
								table.insertKey(idhash, next);
								continue;
							}
							orderCount = next;
						}
					}
				} else {
					parseTableRows(reader, table, kind, false);
				}
				// When this is the named type 9 list, the primary group in table 11 is created
				// once over it. Scanning backward, event 33 is posted for each short name that
				// differs from the one before it. The list becomes Engine.secondaryOrders.
				if (ListTables.defaultNames[17].equals(key) && 9 == typeId) {
					String index = ListTables.defaultNames[18];
					if ((GroupNode) this.context.getItem(11, index) == null) {
						GroupNode primaryGroup = new GroupNode(11, index, true);
						primaryGroup.fields[0] = index;
						primaryGroup.setContext(engine.app);
						if (table.size() > 0)
							primaryGroup.markTag(Engine.CODE_LP, true);
						table.dirty = true;
						GroupNode registered = (GroupNode) engine.putItem(11, index, primaryGroup);
						registered.cacheList = table;
						registered.cacheList.setDefaultType(9);
						String lastHeader = null;
						for (int i = registered.cacheList.size() - 1; i >= 0; --i) {
							String member = (String) registered.cacheList.records.get(i);
							Portfolio q = (Portfolio) this.context.getItem(9, member);
							if (q != null) {
								String header = q.getShortName();
								if (header != null && !header.equals(lastHeader)) {
									Config.postEvent(33, header);
									lastHeader = header;
								}
							}
						}
						Engine.secondaryOrders = registered.cacheList;
						registered.setSegment(++Engine.nextSequence);
					}
				}
				// The LS tag mark takes the fresh flag from header column 0.
				table.markTag(Engine.CODE_LS, fresh); 
				table.setSegment(++Engine.nextSequence);
			}
		} else {
			table = null;
		}
		return table;
	}

	/**
	 * Adds one row to the typeId table named by the first default name. The row is named by column
	 * 0 and typed by column 3. A non-blank column 8 replaces segment 6. The row is added only when
	 * column 7 is non-empty, and since it is appended, the list is marked unsorted.
	 */
	public void parseMetricRow(TokenInputStream reader, int typeId) throws IOException {
		Engine x = Config.engine;
		if (x != null) {
			OrderList ia = x.getOrCreateTable(typeId, ListTables.defaultNames[0], true, true);
			ia.dirty = true;
			Order ii = new Order(32);
			ii.indices = metricColumnMask;
			if (reader.readRecord(ii))
			{
				String key = ii.getText(0);
				ii.typeIndex = Engine.internName(ii.getText(3));
				ii.name = key;
				String extra = ii.getText(8);
				if (extra != null && extra.trim().length() > 0) {
					ii.setSegment(6, extra);
				}
				String marker = ii.getText(7);
				if (marker != null && marker.length() > 0) {
					ia.sorted = false;
					ia.addRecord(ii, false);
					ia.setSegment(++Engine.nextSequence);
					++metricRowCount;
				}
			}
		}
	}
	public void parseGroupDefinition(TokenInputStream reader, int globalFlag2, char[] chb, Request request) throws IOException {
		String group = reader.readStringCached(0, Engine.buffer);
		GroupNode og = (GroupNode) context.getItem(globalFlag2, group);
		if (og == null && group != null) {
			GroupNode created = new GroupNode(globalFlag2, group, true);
			created.fields[0] = group;
			created.setContext(context.app);
			og = (GroupNode) context.putItem(globalFlag2, group, created);
			og.cacheList.setDefaultType(9);
			// The two named groups also become the engine's primary and secondary order lists.
			if ("_derivatives".equals(group)) {
				Engine.primaryOrders = og.cacheList;
			} else if (ListTables.defaultNames[18].equals(group)) {
				Engine.secondaryOrders = og.cacheList;
			}
		}
		if (og != null) {
			int ga = 0;
			// Sub-tags run until the closing g. One-character tags become p plus the character;
			// two-character tags must start with p or l, and their second character picks the
			// case.
			while (reader.advanceToTag() && !reader.matchesClosingTag("g")) {
				if (reader.isEndTag()) continue;
				char[] tg = reader.readChars(chb);
				if (tg == null) continue;
				char b2 = tg[0];
				char b1 = tg[1];
				if (b1 == '\0') {
					tg[0] = 'p';
					tg[1] = b2;
				} else if (b2 != 'p' && b2 != 'l')
					continue;
				else b2 = b1;
				switch (b2) {
				case 'b':
					reader.readStringsAndDoubles(og.fields, og.values, 1, 24, null);
					// values[0] is the normalized time taken from values[2].
					og.values[0] = MathUtil.normalizeTime(og.values[2]);
					ga++;
					break;
				case 'l':
					break;
				case 'p': {
					// The key list is rebuilt in stream order. For the primary list, pending keys
					// not already present are appended after it.
					og.cacheList.reset();
					int tp = 0;
					while (reader.advanceField()) {
						og.cacheList.insertKey(reader.readStringCached(0, Engine.buffer), tp);
						tp++;
					}
					ga++;
					if (og.cacheList == Engine.primaryOrders) {
						for (int iustr = Engine.pending.size() - 1; iustr >= 0; --iustr)
						{
							String st = (String) Engine.pending.get(iustr);
							if (st != null && !og.cacheList.contains(st)) {
								og.cacheList.insertKey(st, tp);
								tp++;
							}
						}
					}
					og.cacheList.setDefaultType(9);
					og.cacheList.setSegment(++Engine.nextSequence);
					og.lastUpdate = 0L;
					// Rebuilding the secondary list posts event 33 for each short name that
					// differs from the one before, scanning backward.
					if (og.cacheList == Engine.secondaryOrders) {
						String lastHeader = null;
						for (int i = og.cacheList.size() - 1; i >= 0; --i) {
							String key = (String) og.cacheList.records.get(i);
							Portfolio q = (Portfolio) context.getItem(9, key);
							if (q != null) {
								String index = q.getShortName();
								if (index != null && !index.equals(lastHeader)) {
									Config.postEvent(33, index);
									lastHeader = index;
								}
							}
						}
					}
					break;
				}
				default:
					if (reader.matchesTag("pre")) {
						skipToMarker(reader, request);
					}
					continue;
				}
				og.markTag(tg, true);
			}
			if (ga > 0) {
				og.setSegment(++Engine.nextSequence);
			}
			return;
		}
		++skippedCount;
	}
	/**
	 * Reads a p block for the portfolio named by its first value, creating the portfolio and
	 * adding it to keyList when missing. Sub-tags must start with p. Returns true when a read
	 * order marked a new symbol as seen, which process uses to defer a flush.
	 */
	public boolean parseMetaBlock(TokenInputStream reader, int globalFlag2, char[] chb, Request request) throws IOException {
		String key = reader.readStringCached(0, Engine.buffer);
		boolean eitem = false;
		Portfolio row = (Portfolio) context.getItem(globalFlag2, key);
		if (row == null) {
			eitem = true;
		}
		if (row == null) {
			row = context.getOrCreateInstrument(globalFlag2, key, null, 0);
			context.keyList.add(row);
		}
		if (row != null) {
			boolean ug = false;
			int mark = 504;
			int fga = 0;
			int g = 1;
			while (reader.advanceToTag()) {
				boolean eh = false;
				boolean ug2 = true;
				if (reader.isClosingTag('p')) break;
				if (reader.isEndTag()) continue;
				char[] tg = reader.readChars(chb);
				if (tg == null) continue;
				char b2 = tg[0];
				char b1 = tg[1];
				if (b2 != 'p') continue;
				boolean ha2 = false;
				boolean ha = false;
				boolean stop = false;
				switch (b1) {
				case 'a':
				case 'm':
				case 'n':
				case 'o':
				case 'r':
				case 't': {
					OrderList table = null;
					boolean listMode;
					// User-history and active portfolios keep r rows in sellOrders and others in
					// mainList. Only history portfolios turn off the owner and waiting-list
					// updates. Other portfolios read n, a and m as handler lists through
					// parseTableRows; any other letter goes into a list that is used only while
					// reading.
					if (row.isUserHistory()) {
						currentPortfolio = row;
						if (b1 == 'r') {
							table = row.sellOrders;
						} else {
							table = row.mainList;
						}
						ug2 = false;
						ha = true;
						listMode = false;
					} else if (row.isActive()) {
						if (b1 == 'r') 
							table = row.sellOrders;
						else
							table = row.mainList;
						ug2 = true;
						ha = true;
						listMode = false;
					} else if (b1 == 'n') {
						table = row.netHandler;
						ug2 = true;
						ha = false;
						listMode = true;
					} else if (b1 == 'a') {
						table = row.priceHandler;
						ug2 = true;
						ha = false;
						listMode = true;
					} else if (b1 == 'm') {
						table = row.mdHandler;
						ug2 = true;
						ha = false;
						listMode = true;
					} else {
						ug2 = true;
						ha = false;
						listMode = false;
					}
					if (table == null) {
						table = new OrderList(true);
					}
					// r means sell orders, t main orders and o pending orders. Only r and t rows
					// become orders with owners.
					ha2 = b1 == 'r';
					eh = b1 == 't';
					stop = b1 == 'o';
					GlyphRun item = null;
					if (!ha2 && !eh) {
						if (stop) {
							row.pendingOrders = table;
						}
						item = null;
					} else {
						if (ha && ug2) {
							item = row;
						}
						if (ha2) {
							row.sellOrders = table;
						} else 
							row.mainList = table;
					}
					boolean ma;
					if (!listMode) {
						if (ha2 || eh) {
							table.setMode(true, 1);
						}
						ma = false;
						while (reader.advanceField()) {
							Order q = new Order();
							reader.readRecord(q);
							String newSymbol = null;
							int newId;
							if (b1 != 'n' && b1 != 'n') {
								newId = Engine.internName(q.getText(3));
								q.setNumber(3, (double) newId);
								if (stop) {
									q.ensureParent(newId, q.getText(4));
								}
								if (Config.marketRemap != null) {
									newSymbol = q.getText(4);
									// Under market 6, symbols ending .LN or .LI move to market 2
									// with the suffix cut off. Example: XYZ.LI becomes XYZ. Other
									// markets go through the remap pairs.
									if (newId != 6 || !newSymbol.endsWith(".LN") && !newSymbol.endsWith(".LI")) {
										for (int b = 0; b + 1 < Config.marketRemap.length; b += 2) {
											if (newId == Config.marketRemap[b]) {
												newId = Config.marketRemap[b + 1];
												q.setNumber(3, (double) newId);
												q.setSegment(3, Engine.nameForId(newId));
												break;
											}
										}
									} else {
										q.setNumber(3, (double) 2);
										q.setSegment(3, Engine.nameForId(2));
										q.setSegment(4, newSymbol.substring(0, newSymbol.length() - 3));
										newId = 2;
									}
								}
								q.market = Config.loadList(newId, false);
								q.sibling = context.getItem(newId, q.getText(4));
							} else {
								newId = -1;
								newSymbol = null;
							}
							if (ha2 || eh || stop) {
								// Adding 0.1 before truncating keeps a value just under a whole
								// number from dropping a unit. Example: 41.95 gives 42.
								q.uid = (long) (q.getNumberOrZero(1) + 0.1);
								if (!ha) {
									q.setSegment(0, row.name);
								}
								Config.prepareOrder(q);
								ug = newSymbol != null && context.markSeen(newId, newSymbol) ? true : ug;
								if (eh || ha2) {
									// Field 23 for r rows and field 13 for t rows is set to null
									// when blank. The owner is looked up by column 0 for history
									// and active portfolios, and is this portfolio otherwise.
									int nx = ha2 ? 23 : 13;
									String sx = q.getText(nx);
									if (sx != null && sx.trim().length() <= 0) sx = null;
									q.setSegment(nx, sx);
									q.refA = ha ? context.getItem(9, q.getText(0)) : row;
									if (row != null && row.lock != null)
										row.lock.update((Portfolio) (q.refA == null ? row : q.refA), q);
									String code = q.getText(ha2 ? 24 : 10);
									// The first character of field 24 (r) or field 10 (t) is
									// stored as number 24, or 0 when the field is empty. Example:
									// B stores 66.
									q.setNumber(24, (double) (code != null && code.length() >= 1 ? code.charAt(0) : '\0'));
								}
								TradePricer.decodeTradeCode(q, stop ? 1 : ha2 ? 2 : 3);
								// r and t orders join the waiting list. Main orders of type 96 in
								// column 2 also go to the default table when tracking is on.
								if (ug2 && (eh || ha2)) {
									Engine.waitingRequests.add(q);
									if (eh && ha && Catalog.tracking != null
											&& 96 == q.getInt(2)) {
										Engine.defaultTable.addRecord(q, false);
										Engine.defaultTable.setSegment(++Engine.nextSequence);
										pendingCount = Engine.defaultTable.size();
									}
								}
								q.setSegment(++Engine.nextSequence);
								row.setSegment(++Engine.nextSequence);
								ma = true;
							}
							table.addRecord(q, true);
							table.setSegment(++Engine.nextSequence);
							// Ордера без владельца попадают к текущему пользователю.
							if (!ha)
							{
								Portfolio user = (Portfolio) context.selected;
								if (user == null) {
									String userKey = "user_" + Config.userId;
									user = (Portfolio) context.putItem(9, "user_" + Config.userId, context.getOrCreateInstrument(9, userKey, null, 0));
									context.selected = user;
								}
								// A missing selected portfolio is created as user_ plus the user
								// id and selected.
								if (ha2 && user.sellOrders != null) {
									user.sellOrders.addRecord(q, true);
								} else if (eh && user.mainList != null) {
									user.mainList.addRecord(q, true);
								}
							} else if (ug2 && (ha2 || eh)) {
								// Orders are also copied into their owner's list, which is created
								// in mode (true, 1) when missing.
								GlyphRun item2 = context.getItem(9, q.getText(0));
								if (item2 instanceof Portfolio) {
									Portfolio owner = (Portfolio) item2;
									q.refA = owner;
									OrderList ownerTable;
									if (b1 == 'r') {
										ownerTable = owner.sellOrders;
									} else {
										ownerTable = owner.mainList;
									}
									if (ownerTable == null) {
										ownerTable = new OrderList(true);
										ownerTable.setMode(true, 1);
										if (ha2) {
											owner.sellOrders = ownerTable;
										} else
											owner.mainList = ownerTable;
									}
									ownerTable.addRecord(q, true);
									ownerTable.setSegment(++Engine.nextSequence);
								}
							}
							// Yields follow the same 504-row, doubling spacing as the series
							// block.
							if (g % mark == 0) {
								yieldAndSync(request, row, g);
								if (mark < 2520) mark <<= 1;
							}
							++g;
						}
					} else {
						parseTableRows(reader, table, "la", true);
						if (b1 == 'm') {
							row.mdHandler = table;
						} else if (b1 == 'n') {
							row.netHandler = table;
						} else
							row.priceHandler = table;
						ma = true;
					}
					// After r or t rows outside history and active portfolios, the selected
					// portfolio is merged into this one.
					if ((ha2 || eh) && !ha) {
						row.mergeFrom((Portfolio) context.selected);
					}
					if (table != null && ma) {
						++fga;
						table.markTag(tg, true);
						table.setSegment(++Engine.nextSequence);
					}
					row.setSegment(++Engine.nextSequence);
					if (item != null) {
						// Reading an active portfolio's orders makes it the selected item.
						if (ha && ug2) context.selected = item;
						item.setSegment(Engine.nextSequence);
					}
					break;
				}
				case 'b':
					// Values 0 to 23 are read, and the time in values[0] is normalized before six
					// strings are read into the fields.
					if (reader.readDoubles(row.values, 0, 24)) {
						row.values[0] = MathUtil.normalizeTime(row.values[0]);
						reader.readStringsAt(row.fields, 24, 24, 6);
						++fga;
					}
					break;
				case 'e':
					if (row.info != null) {
						reader.readStrings(row.info.fields, 5, 11);
					}
					if (row.extraFields == null)
						row.extraFields = new String[15];
					// Up to six more strings, from value 11 on, go into extraFields.
					for (int s = 0; reader.hasValue() && s < 6; ++s) {
						row.extraFields[s] = reader.readString(s + 11);
					}
					++fga;
					break;
				case 'i':
					if (reader.readStrings(row.fields, 1, 7)) 
					{
						// The time comes from field 5, the alias from field 2, and a missing
						// indicator is looked up by field 1. A successful read also triggers the
						// notifications at the end.
						row.values[0] = MathUtil.normalizeTime(Config.parseNumber(row.fields[5]));
						context.setAlias(9, row.name, row.fields[2]);
						if (row.info == null) {
							row.info = (Indicator2) context.getItem(27, row.fields[1]);
						}
						++fga;
						eitem = true;
					}
					break;
				case 's': {
					OrderList table = row.spareList;
					if (table == null) {
						table = new OrderList(true, true, 1);
						row.spareList = table;
					}
					// State rows are appended to the spare list, which is created on first use.
					while (reader.advanceField()) {
						Order q = new Order();
						q.indices = stateColumnMask;
						reader.readRecord(q);
						table.addRecord(q, false);
					}
					++fga;
					break;
				}
				case 'd': {
					int i = 0;
					String[] idh = new String[32];
					String[] idh2 = new String[32];
					// Up to 32 name pairs are kept. Extra rows are counted in g but dropped, and
					// both arrays are cut down to the number kept.
					while (reader.advanceField()) {
						if (i < idh2.length) {
							idh[i] = reader.readString(0);
							idh2[i] = reader.readString(1);
							++i;
						}
						++g;
					}
					String[] idhx = new String[i];
					String[] idhx2 = new String[i];
					for (int s = 0; s < i; ++s)
					{
						idhx[s] = idh[s];
						idhx2[s] = idh2[s];
					}
					row.tagNames = idhx;
					row.altNames = idhx2;
				}
				// falls through
				default:
					if (reader.matchesTag(AppConstants.preWord)) {
						skipToMarker(reader, request);
					}
					continue;
				}
				// o sub-tags also mark the lb pair, and order reads for history portfolios mark
				// hr.
				row.markTag(tg, true);
				if (stop) {
					row.markTagPair('l', 'b', true);
				}
				if (ha && !ug2 && (ha2 || eh)) {
					row.markTagPair('h', 'r', true);
				}
			}
			if (fga > 0) {
				row.setSegment(++Engine.nextSequence);
			}
			// For a new or redefined portfolio, event 33 is posted for its short name if it is in
			// the secondary list. Waiting orders that point to it are restamped, and orders naming
			// its key in column 0 are linked to it and restamped.
			if (eitem) {
				if (Engine.secondaryOrders != null) {
					String index = row.getShortName();
					ObjectArrayList z = Engine.secondaryOrders.records;
					if (index != null && z != null && z.contains(row.name)) {
						Config.postEvent(33, index);
					}
				}
				// Уведомляем ордера, в которых указан этот портфель.
				for (int b = Engine.waitingRequests.size(); b >= 0; --b) {
					Order o3 = (Order) Engine.waitingRequests.get(b);
					if (o3 != null) {
						if (o3.refA == row) {
							o3.setSegment(++Engine.nextSequence);
						} else {
							String p = o3.getText(0);
							if (p != null && p.equals(key)) {
								o3.refA = row;
								o3.setSegment(++Engine.nextSequence);
							}
						}
					}
				}
			}
			return ug;
		}
		++skippedCount;
		return false;
	}
	@Override
	public String getName() {
		// The name is entry 39 of the shared message texts.
		return AppConstants.messageTexts[39];
	}

}
