/*
 * Caches records of many types, each keyed by a numeric type id and a name, and builds the HTTP
 * requests that subscribe to them and ask for changes. Records and tables are registered under one
 * static lock: an unlocked lookup runs first, then the lookup is repeated under the lock before
 * anything is created. Subscriptions are kept per feed, two feeds of 32 slots each; buildUrl turns
 * them into a URL, and changing them bumps primaryVersion or secondaryVersion. requestChanges and
 * requestChangesFor encode two-char change codes per name and drop codes already sent within a
 * time window, using a 1024-entry history that recordChanges fills. Requests go either to a new
 * HttpWorker thread or to the lazily started CacheLoader, and setServerTime keeps the server clock
 * and the date keys current.
 */
package com.quarania.and;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

	/**
	 * Static fields are shared by every instance. Instance arrays have 256 slots indexed by the
	 * type ids that internName hands out.
	 */
	public class Engine {
		/**
		 * Set together with loaded by load; the constructor sets it back to false for all
		 * instances, since the field is static.
		 */
		public static boolean ready;
		/** Set once the type-20 list was first refreshed from a panel. */
		public static boolean active;
		/**
		 * Value of Config.now() when getConnection last started a CacheLoader.
		 */
		public static long connectTime;
		/**
		 * clearAll resets this list when it is non-null; secondaryOrders is handled the same way.
		 */
		public static OrderList primaryOrders;
		public static OrderList secondaryOrders;
		/**
		 * Computed by updateDateKeys as year * 10000 + (month + 1) * 100 + day, from the calendar
		 * passed in.
		 */
		public static int todayKey;
		/**
		 * Six days before today, taken in GMT.
		 */
		public static int recentKey;
		/**
		 * Ninety days before today in GMT (6 days plus 84 more).
		 */
		public static int oldKey;
		/**
		 * Thirty days after today in GMT (back 90 days, then forward 120).
		 */
		public static int futureKey;
		/**
		 * Ninety days after today in GMT (30 days plus 60 more).
		 */
		public static int farFutureKey;
		/**
		 * Set by the first reset. After that, a reset re-subscribes types 22 and 23 when they were
		 * subscribed.
		 */
		static boolean initialized;
		/**
		 * How many chars of scratch the previous requestChanges or requestChangesFor call filled,
		 * so the next call can zero the stale tail.
		 */
		private static int scratchLength;
		/**
		 * Types that getKind forces to query-style URLs even when Config.pathStyle is set.
		 */
		public static int[] exemptIds;
		/**
		 * When set and has(type) is true, it answers the getState* methods in place of the
		 * "_mstate" record. recordChanges also notifies it.
		 */
		public static StateProvider stateProvider;
		public static int flags;
		public static IntHashMap sharedMap = new IntHashMap();
		public static String[] stringPool = new String[1024];
		public static int internCount;
		public static byte[] buffer = new byte[16384];
		/**
		 * Reused by requestChanges and requestChangesFor to build request paths. It is only
		 * touched while lock is held.
		 */
		private static TextBuilder urlBuilder = new TextBuilder(1024);
		/**
		 * Collects the code pairs of several names in requestChangesFor. Each name's pairs end
		 * with two NUL chars, and the buffer grows by 2048 chars when it is nearly full.
		 */
		private static char[] changeBuffer = new char[4096];
		/**
		 * Working copy of the caller's codes, so that filtering can zero or shift pairs without
		 * changing the caller's array.
		 */
		private static char[] scratch = new char[1024];
		/**
		 * Cache of normalizeUrlPart results, keyed by the raw part.
		 */
		public static ObjectHashMap encodedNames = new ObjectHashMap();
		/**
		 * The single monitor for all Engine instances. It guards the per-type maps, the listener
		 * chains, internName and the shared buffers.
		 */
		public static Object lock = new Object();
		/**
		 * Counter behind nextSequence(). It starts at 1, and getOrCreateInstrument also
		 * pre-increments it directly.
		 */
		public static long nextSequence = 1L;
		public static ObjectArrayList pending = new ObjectArrayList();
		public static int[] counters = new int[128];
		/**
		 * Orders waiting for an instrument with their symbol. getOrCreateInstrument links them to
		 * it, and reset empties the list.
		 */
		public static ObjectArrayList waitingRequests = new ObjectArrayList();
		public static OrderList defaultTable = new OrderList(true);
		/**
		 * -1 until updateDateKeys first runs. setServerTime compares it with the new day of month,
		 * so the keys are recomputed at most once per day change.
		 */
		public static int dayOfMonth = -1;

		public static final char[][] LIST_CODES = {
				{'l', 'b'},
				{'l', 'c'},
				{'l', 's'},
				{'l', 'f'},
				{'l', 'g'},
				{'l', 'h'},
				{'l', 'r'},
				{'h', 'r'},
				{'q', 'i'},
				{'s', 'w'},
				{'o', 'w'}};
		/**
		 * Each array is a run of two-char change codes; requestChanges reads them pair by pair, so
		 * CODE_SB_SC_SO asks for "sb", "sc" and "sO".
		 */
		public static final char[] CODE_SC = {'s', 'c'};
		public static final char[] CODE_SB = {'s', 'b'};
		public static final char[] CODE_LF = {'l', 'f'};
		public static final char[] CODE_LS = {'l', 's'};
		public static final char[] CODE_PL = {'p', 'l'};
		public static final char[] CODE_PE = {'p', 'e'};
		public static final char[] CODE_SO = {'s', 'O'};
		public static final char[] CODE_SL = {'s', 'l'};
		public static final char[] CODE_SQ = {'s', 'q'};
		public static final char[] CODE_SN = {'s', 'n'};
		public static final char[] CODE_SJ = {'s', 'j'};
		public static final char[] CODE_LP = {'l', 'p'};
		public static final char[] CODE_LB_PO = {'l', 'b', 'p', 'o'};
		public static final char[] CODE_SB_SC_SO = {'s', 'b', 's', 'c', 's', 'O'};
		public static final char[] CODE_SB_SC_SI = {'s', 'b', 's', 'c', 's', 'I'};
		public static final char[] CODE_SB_SC_SI_SO = {'s', 'b', 's', 'c', 's', 'I', 's', 'O'};
		public static final char[] CODE_SB_SC_SR_SI = {'s', 'b', 's', 'c', 's', 'r', 's', 'I'};
		public static final char[] CODE_SB_SC_SR_SI_SO = {'s', 'b', 's', 'c', 's', 'r', 's', 'I', 's', 'O'};
		public static final char[] CODE_SB_SC_SD_SI = {'s', 'b', 's', 'c', 's', 'd', 's', 'I'};
		public static final char[] CODE_SB_SC_SD_SI_SO = {'s', 'b', 's', 'c', 's', 'd', 's', 'I', 's', 'O'};
		public static final char[] CODE_SB_SC_SD_ST = {'s', 'b', 's', 'c', 's', 'd', 's', 't'};
		public static final char[] CODE_SB_SC_SA = {'s', 'b', 's', 'c', 's', 'A'};
		public static final char[] CODE_SB_SC = {'s', 'b', 's', 'c'};
		public static final char[] CODE_SB_SH = {'s', 'b', 's', 'h'};
		public static final char[] CODE_SB_ST = {'s', 'b', 's', 't'};
		public static final char[] CODE_SB_SC_SE_SI = {'s', 'b', 's', 'c', 's', 'e', 's', 'I'};
		public static final char[] CODE_SB_SC_SE_SI_SO = {'s', 'b', 's', 'c', 's', 'e', 's', 'I', 's', 'O'};
		public static final char[] CODE_SC_SO = {'s', 'c', 's', 'o'};
		public static final char[] CODE_SC_SR = {'s', 'c', 's', 'r'};
		public static final char[] CODE_PI_PB = {'p', 'i', 'p', 'b'};
		public static final char[] CODE_ST = {'s', 't'};
		public static final char[] CODE_PB = {'p', 'b'};
		public static final char[] CODE_SC_ALT = {'s', 'c'};
		public static final char[] CODE_SA = {'s', 'A'};
		public static final char[] CODE_SO_ALT = {'s', 'O'};
		public static final char[] CODE_PB_PO_PI = {'p', 'b', 'p', 'o', 'p', 'i'};
		public static final char[] CODE_PB_PO_PR_PT = {'p', 'b', 'p', 'o', 'p', 'r', 'p', 't'};
		public static final char[] CODE_PB_PO_PR_PC = {'p', 'b', 'p', 'o', 'p', 'r', 'p', 'c'};
		public static final char[] CODE_PB_PO_PR_PT_PA_PN_PM = {'p', 'b', 'p', 'o', 'p', 'r', 'p', 't', 'p', 'a', 'p', 'n', 'p', 'm'};
		public static final char[] CODE_NL = {'n', 'l'};
		public static final char[] CODE_NB = {'n', 'b'};
		/**
		 * Keys read from a linked type's listParams in buildUrl; each is appended to the type
		 * name, as in nameD or nameB.
		 */
		public static final String[] LIST_SUFFIXES = {"D", "B", "C", "S"};
		public static int modeFlag = 0;
		/**
		 * Created on demand by getConnection and set to null by stopConnection. requestSince and
		 * wakeConnection do nothing while it is null.
		 */
		public CacheLoader connection;
		public EventSink clockListeners;
		/**
		 * Bumped when a feed-0 subscription, a list parameter or the extended settings change.
		 * secondaryVersion does the same for feed 1.
		 */
		public volatile int primaryVersion;
		public volatile int secondaryVersion;
		/**
		 * Alternate base URL per feed, filled lazily by buildUrl.
		 */
		String[] altUrls;
		public boolean loaded;
		/**
		 * Cleared by reset.
		 */
		public boolean synced;
		public int state;
		public GlyphRun selected;
		public boolean extendedEnabled;
		public boolean extendedFlag;
		public boolean option;
		private EventSink recordListeners;
		private EventSink changeListeners;
		private EventSink dataListeners;
		/**
		 * Server time in milliseconds, stored by setServerTime.
		 */
		private volatile long serverTime;
		/**
		 * Local System.currentTimeMillis() at the moment serverTime was stored; getCurrentTime
		 * extrapolates from it.
		 */
		private volatile long serverTimeReceived;
		public boolean enabled;
		public ObjectArrayList items = new ObjectArrayList();
		public ObjectArrayList keyList = new ObjectArrayList();
		public Config app;
		/**
		 * Per type id, a map from name to record. It holds tables too, because getOrCreateTable
		 * registers them here as well.
		 */
		public ObjectHashMap[] recordsByType;
		/**
		 * Per type id, a map from name to OrderList for the tables made by getOrCreateTable.
		 */
		public ObjectHashMap[] tablesByType;
		/**
		 * Per type id, the same records as recordsByType in insertion order. It is always created
		 * together with the map.
		 */
		public ObjectArrayList[] recordListsByType;
		public String[] urls;
		/**
		 * Cached URL kind per type: 0 is not yet computed, 1 is query style, 2 is path style (see
		 * getKind).
		 */
		public int[] urlStyles;
		public StreamFilter[] filters;
		/**
		 * Per type id, key to alias; reverseAliases maps alias back to key. setAlias creates both
		 * maps together.
		 */
		public ObjectHashMap[] aliases;
		public ObjectHashMap[] reverseAliases;
		/**
		 * Cache for firstSegment, mapping a full name to its part before the first '.'.
		 */
		ObjectHashMap baseNames;
		/**
		 * Read by requestSince to reuse a positive interval from an earlier request of the same
		 * type.
		 */
		public IntHashMap requests;
		public ObjectHashMap index;
		public ObjectHashMap typeIndex;
		public ObjectArrayList registry;
		/**
		 * Keys passed to markSeen. seenList keeps them in order until flushSeen sends them.
		 */
		private ObjectHashMap seen;
		private ObjectArrayList seenList;
		IntHashMap objects;
		/**
		 * Subscribed type ids per feed, 32 slots each. A 0 marks a free slot.
		 */
		int[][] subscribedIds;
		/**
		 * Subscription time per slot, parallel to subscribedIds. -1 means the slot was never used.
		 */
		public long[][] subscribedTimes;
		/**
		 * Per type, a map from parameter key to value; a "_list_" + key entry holds every value
		 * that owners contributed.
		 */
		public IntHashMap listParams;
		/**
		 * Per type, a map from owner to the value that owner contributed. An owner holds one value
		 * per type, not one per key.
		 */
		IntHashMap listOwners;
		/**
		 * Set back to -1 by reset.
		 */
		public long lastId;
		// Recently sent changes, used to drop repeats within a time window
		int[] historyTypes;
		/**
		 * Time of each history entry. A 0 marks an empty entry that stripRecentChars never
		 * matches; clearHistory and reset zero them.
		 */
		public long[] historyTimes;
		String[] historyNames;
		/**
		 * Two chars per history entry, which is why it holds 2048 chars for 1024 entries.
		 */
		char[] historyCodes;
		int historyCount;
		/**
		 * Chooses the "e" value that buildUrl appends: level 0 gives 2960, any other level gives
		 * 1960 or 960.
		 */
		public int extendedLevel;

		/**
		 * Allocates 256-slot per-type tables, matching the id range internName hands out, and
		 * starts the date keys from the local clock.
		 */
		public Engine(Config app) {
			this.app = app;
			this.recordsByType = new ObjectHashMap[256];
			this.tablesByType = new ObjectHashMap[256];
			this.recordListsByType = new ObjectArrayList[256];
			this.urls = new String[256];
			this.urlStyles = new int[256];
			this.filters = new StreamFilter[256];
			this.aliases = new ObjectHashMap[256];
			this.reverseAliases = new ObjectHashMap[256];
			this.baseNames = new ObjectHashMap();
			this.requests = new IntHashMap();
			this.index = new ObjectHashMap();
			this.typeIndex = new ObjectHashMap();
			this.registry = new ObjectArrayList();
			this.seen = new ObjectHashMap();
			this.seenList = new ObjectArrayList();
			ready = false;
			this.objects = new IntHashMap();
			this.subscribedIds = new int[2][32];
			this.subscribedTimes = new long[2][32];
			// Every subscription time starts at -1, so subscribe treats each slot as new on first
			// use.
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 32; j++) {
					this.subscribedTimes[i][j] = -1;
				}
			}
			this.listParams = new IntHashMap();
			this.listOwners = new IntHashMap();
			this.lastId = -1;
			this.historyTypes = new int[1024];
			this.historyTimes = new long[1024];
			this.historyNames = new String[1024];
			this.historyCodes = new char[2048];
			this.historyCount = 0;
			this.extendedLevel = 1;
			// setServerTime later reuses this Date and Calendar in place.
			Config.currentDate = new Date();
			Config.calendar = Config.newCalendar();
			Config.calendar.setTime(Config.currentDate);
			updateDateKeys(Config.calendar);
		}

		/**
		 * Under lock, ascending true adds right to the chain left and false removes it; the
		 * resulting chain is returned.
		 */
		public static EventSink merge(EventSink left, EventSink right, boolean ascending) {
			synchronized (lock) {
				if (ascending) {
					return CompositeSink.merge(left, right);
				}
				return CompositeSink.remove(left, right);
			}
		}

		/**
		 * Only fields is read. It returns fields[2], followed by " - " and fields[4] when that is
		 * set: "ABC" and "X" give "ABC - X". When fields[2] is set, fields needs at least five
		 * entries.
		 */
		public static String describe(int type, String symbol, String[] fields, int count, boolean full, String suffix) {
			if (fields == null || fields[2] == null) return null;
			String str = fields[2];
			if (str != null) {
				str = fields[4] != null ? str + " - " + fields[4] : str;
				return str;
			}
			return null;
		}

		/**
		 * Rewrites names that contain '/' (char 47) or start with '+' (char 43) so they can go
		 * into a URL path, caching each result in encodedNames. Other names come back unchanged.
		 */
		public static String normalizeUrlPart(String part) {
			if (part != null) {
				int idx = part.indexOf(47);
				if (idx >= 0 || part.indexOf(43) == 0) {
					String encoded = (String) encodedNames.get(part);
					if (encoded == null) {
						// A slash at index 3 is dropped and a '~' is put in front, so "ABC/D"
						// becomes "~ABCD". Any other slashes turn into '-', so "A/B/C" becomes
						// "A-B-C".
						if (idx == 3) {
							encoded = new StringBuilder(String.valueOf('~')).append(part.substring(0, idx)).append(part.substring(idx + 1)).toString();
						} else if (idx >= 0) {
							StringBuilder sb = new StringBuilder(String.valueOf(part));
							int i = 0;
							while (true) {
								int find = sb.indexOf("/", i);
								if (find < 0) {
									break;
								}
								sb.setCharAt(find, '-');
								i = find + 1;
							}
							encoded = sb.toString();
						} else if (part.length() > 0) {
							// A leading '+' with no slash becomes "%2B", so "+X" becomes "%2BX".
							encoded = new StringBuilder("%2B").append(part.substring(1)).toString();
						} else {
							encoded = "%2B";
						}

						// Only the put is locked, so two threads may both compute the encoding;
						// both produce the same string.
						synchronized (encodedNames) {
							encodedNames.put(part, encoded);
						}
					}

					return encoded;
				}
			}

			return part;
		}

			/**
			 * Returns the id of a type name, registering the name if it is not known yet.
			 */
			public static int internName(String name) {
				// Returns -1 for null. The first scan runs without the lock and stops at the first
				// null slot, because names are filled from index 0 upward.
				int result = -1;
				if (name == null) return result;
				
				String[] arr = GlyphRun.names;
				for (int i = 0; i < 256; i++) {
					String entry = arr[i];
					if (entry == null) break;
					if (entry.equals(name)) {
						result = i;
						break;
					}
				}
				if (result < 0) {
					// The scan is repeated under the lock, so two threads registering the same
					// name both get the same id.
					synchronized (lock) {
						int i = 0;
						while (i < 256) {
							String entry = arr[i];
							if (entry == null) break;
							if (entry.equals(name)) {
								result = i;
								break;
							}
							i++;
						}
						if (result < 0) {
							// When all 256 slots are taken, the new name overwrites slot 255 and
							// gets id 255.
							if (i == 256) {
								result = i - 1;
							} else {
								result = i;
							}
							arr[result] = name;
						}
					}
				}
				return result;
			}

		/**
		 * Returns the current value and then advances it, so the first call returns 1. This method
		 * does not take the lock.
		 */
		public static long nextSequence() {
			long next = nextSequence;
			nextSequence = next + 1;
			return next;
		}

		/**
		 * The value the next call to nextSequence() will return.
		 */
		public static long currentSequence() {
			return nextSequence;
		}

		/**
		 * Type 0 and ids outside GlyphRun.names give null.
		 */
		public static String nameForId(int type) {
			if (type > 0 && type < GlyphRun.names.length) {
				return GlyphRun.names[type];
			}
			return null;
		}

		/**
		 * buf holds two-char code pairs. A pair is removed when it is empty, or when the history
		 * has a nonzero entry with the same type val, the same code pair and the same name whose
		 * time differs from id by less than timestamp. The new length is returned; 0 when buf or
		 * name is null or val is -1.
		 */
		public int stripRecentChars(int val, String name, char[] buf, int len, long id, long timestamp) {
			// Example: buf "sbsc" with len 4, and history holding "sc" for the same type and name
			// recorded 1000 units before id, with a window of 180000. The "sc" pair is removed and
			// 2 is returned.
			if (buf != null && name != null && val != -1) {
				int end = len;
				int j = 0;
				while (j < end) {
					char first = buf[j];
					// Reads buf[j + 1] for each j, so len is expected to be even.
					char second = buf[j + 1];
					boolean matched = false;
					if (first == 0) {
						matched = true;
					} else {
						for (int i = 0; i < 1024; ++i) {
							if (this.historyCodes[(i << 1) + 1] != second || this.historyCodes[i << 1] != first
									|| val != this.historyTypes[i] || this.historyTimes[i] == 0L
									|| (id >= this.historyTimes[i] ?
										id - this.historyTimes[i] : this.historyTimes[i] - id) >= timestamp
									|| !name.equals(this.historyNames[i])
							) {
								continue;
							}
							matched = true;
							break;
						}
					}
					// A pair that stays moves the scan on by two; a removed pair leaves j in place
					// so the shifted-in pair gets checked.
					if (!matched || end < 2) {
						j += 2;
						continue;
					}
					// Remove the pair and look at the same position again
					if (end > 2) {
						System.arraycopy(buf, j + 2, buf, j, end - j - 2);
					}
					// The two freed chars at the end are zeroed so that later full-array scans
					// stop seeing them.
					buf[end - 2] = 0;
					buf[end - 1] = 0;
					end -= 2;
				}
				return end;
			} else {
				return 0;
			}
		}

		public long getServerTime() {
			return this.serverTime;
		}

		/**
		 * Returns a worker only for async requests. Synchronous ones are queued on the connection
		 * and return null, as do unknown types, a missing URL or filter, and a Request without an
		 * origin.
		 */
		public HttpWorker createRequest(int type, String path, String label, boolean async, StreamFilter customFilter) {
			if (type < 0) return null;

			String str = this.urls[type];
			// With no URL for the type, the type of the name's first segment is used instead: a
			// type named "quotes.x" borrows the source of "quotes".
			if (str == null) {
				String name = nameForId(type);
				type = internName(firstSegment(name));
				if (type < 0) return null;
				str = this.urls[type];
			}

			StreamFilter filter = customFilter == null ? this.filters[type] : customFilter;
			if (str == null || filter == null) {
				return null;
			}

			int requestType = this.getKind(type);
			if (path != null) {
				// For query-style URLs that already contain '?', a path starting with '?' is
				// joined with '&'. For example, "a.jsp?x=1" plus "?y=2" gives "a.jsp?x=1&y=2".
				if (requestType == 1 && path.length() > 1 && path.charAt(0) == '?' && str.indexOf("?") > 0) {
					str = str + "&" + path.substring(1);
				} else {
					str = str + path;
				}
			}

			// Alternate-feed types always use host 3; the rest use the configured host index.
			Request request = new Request(filter, this.app.hosts[Config.isAlternateFeed(type) ? 3 : this.app.hostIndex], str, label, type, requestType);
			if (request.origin == null) return null;

			if (async) {
				HttpWorker worker = new HttpWorker(null, this.app, 0, request, false);
				Config.startThread(worker, 1, "u");
				return worker;
			}

			// getConnection starts the loader thread if none is running yet.
			getConnection().addTask(request);
			return null;
		}

		/**
		 * Returns null for a negative type, a type with no records or a null key.
		 */
		public GlyphRun getItem(int type, String key) {
			ObjectHashMap records;
			if (type >= 0) {
				records = this.recordsByType[type];
			} else {
				records = null;
			}
			return records != null && key != null ? (GlyphRun) records.get(key) : null;
		}

		/**
		 * When a record already exists under key, that record is returned and the argument is
		 * dropped, so callers must use the return value. Otherwise the argument is named with
		 * setName and added to both the map and the list.
		 */
		public GlyphRun putItem(int type, String key, GlyphRun record) {
			if (type >= 0 && key != null && record != null) {
				ObjectHashMap item;
				GlyphRun item2;
				item = this.recordsByType[type];
				item2 = item == null ? null : (GlyphRun) item.get(key);
				if (item2 != null) {
					record = item2;
				} else {
					// The lookup is repeated under the lock, so two threads cannot add two records
					// for one key.
					synchronized (lock) {
						if (item == null) item = this.recordsByType[type];
						if (item == null)
							item2 = null;
						else
							item2 = (GlyphRun) item.get(key);

						if (item2 != null) {
							record = item2;
						} else {
							ObjectArrayList li = this.recordListsByType[type];
							// The map and the list are created together; clearType depends on the
							// list existing whenever the map does.
							if (item == null) {
								item = new ObjectHashMap();
								li = new ObjectArrayList();
								this.recordListsByType[type] = li;
								this.recordsByType[type] = item;
							}

							record.setName(type, key);
							item.put(key, record);
							li.add(record);
						}
					}
				}
			}
			return record;
		}

		/**
		 * With create false this is a lookup only. New tables also go into recordsByType and
		 * recordListsByType, so getItem and getRecords return them too.
		 */
		public OrderList getOrCreateTable(int type, String key, boolean sorted, boolean create) {
			if (type < 0 || key == null) return null;

			ObjectHashMap idx = this.tablesByType[type];
			GlyphRun existing = (idx != null) ? (GlyphRun) idx.get(key) : null;
			if (existing != null) {
				return (OrderList) existing;
			}

			if (create) {
				synchronized (lock) {
					if (idx == null) idx = this.tablesByType[type];
					existing = (idx != null) ? (GlyphRun) idx.get(key) : null;
					if (existing != null) {
						return (OrderList) existing;
					}

					if (idx == null) {
						idx = new ObjectHashMap();
						this.tablesByType[type] = idx;
					}

					OrderList table = new OrderList(sorted);
					table.setName(type, key);
					idx.put(key, table);

					ObjectArrayList list = this.recordListsByType[type];
					ObjectHashMap records = this.recordsByType[type];
					if (records == null) {
						records = new ObjectHashMap();
						list = new ObjectArrayList();
						this.recordListsByType[type] = list;
						this.recordsByType[type] = records;
					}
					records.put(key, table);
					list.add(table);

					return table;
				}
			}
			return null;
		}

		/**
		 * Lookup only; no table is created.
		 */
		public OrderList getTableFor(GlyphRun record) {
			if (record != null) {
				return this.getOrCreateTable(record.typeIndex, record.name, false, false);
			}
			return null;
		}

		/**
		 * Returns null for a null symbol. A new Portfolio gets the symbol in fields[0], the title
		 * in fields[2] and the code in values[0].
		 */
		public Portfolio getOrCreateInstrument(int type, String symbol, String title, int code) {
			Portfolio instrument;
			if (symbol == null) {
				instrument = null;
			} else {
				instrument = (Portfolio) getItem(type, symbol);
				if (instrument == null && symbol != null) {
					instrument = (Portfolio) putItem(type, symbol, new Portfolio(type, symbol));
					instrument.fields[0] = symbol;
					instrument.fields[2] = title;
					instrument.values[0] = code;
					instrument.setContext(this.app);
					// Active instruments get their own two sorted lists and have "pb" and "po"
					// marked.
					if (instrument.isActive()) {
						instrument.mainList = new OrderList(true, true, 1);
						instrument.sellOrders = new OrderList(true, true, 1);
						instrument.markTagPair('p', 'b', true);
						instrument.markTagPair('p', 'o', true);
					}
					if (!instrument.isActive()) {
						// Mark the lists that contain this symbol as changed
						OrderList lists = Config.engine.getOrCreateTable(11, ListTables.defaultNames[0], false, false);
						if (lists != null) {
							ObjectArrayList keys = lists.records;
							// n runs down to -1, and -1 stands for ListTables.defaultNames[18], so
							// that default list is checked after every named type-11 list.
							for (int n = keys.size() - 1; n >= -1; n--) {
								OrderList list = (OrderList) getItem(11, n < 0 ? ListTables.defaultNames[18] : (String) keys.get(n));
								if (list != null && list.records != null && list.records.contains(symbol)) {
									list.setSegment(nextSequence += 1L);
								}
							}
						}
						// Attach the new instrument to states waiting for it
						for (int n = waitingRequests.size(); n >= 0; n--) {
							Order waiting = (Order) waitingRequests.get(n);
							if (waiting != null && waiting.sibling == null) {
								String text = waiting.getText(0);
								if (text != null && text.equals(symbol)) {
									waiting.sibling = instrument;
									waiting.setSegment(nextSequence += 1L);
								}
							}
						}
					}
				}
			}
			return instrument;
		}

		public String getUrl(int type) {
			// Returns null for a negative type.
			return type >= 0 ? urls[type] : null;
		}

		/**
		 * Returns null for an empty list and the single item for a one-item list. Otherwise later
		 * repeats of an item are skipped: ["a","b","a"] with ';' gives "a;b".
		 */
		public String join(ObjectArrayList list, char separator) {
			int count = list.size();
			String result;
			if (count < 1) {
				result = null;
			} else {
				if (count != 1) {
					TextBuilder builder = new TextBuilder(count * 32);
					for (int n = 0; n < count; n++) {
						String item = (String) list.get(n);
						if (n > 0) {
							// skip duplicates
							if (list.indexOf(item) < n) {
								continue;
							}
							builder.append(separator);
						}
						builder.append(item);
					}
					return builder.toString();
				}
				result = (String) list.get(0);
			}
			return result;
		}

		/**
		 * Char 46 is '.'. "abc.def" gives "abc", and the result is cached in baseNames. A null
		 * name or one without a '.' comes back unchanged.
		 */
		public String firstSegment(String name) {
			String result;
			if (name != null && name.indexOf(46) >= 0) {
				result = (String) baseNames.get(name);
				if (result == null) {
					result = name.substring(0, name.indexOf(46));
					baseNames.put(name, result);
				}
			} else {
				result = name;
			}
			return result;
		}

		/**
		 * Only for type ids above 0. Under lock, each record of the type, walked from the end of
		 * the list, gets a fresh sequence through touch when touch is true, then onFlag(status).
		 */
		public void invalidateType(int type, int reason, boolean touch, int status, boolean full) {
			if (type > 0) {
				synchronized (lock) {
					ObjectArrayList list = recordListsByType[type];
					if (list != null) {
						for (int n = list.size() - 1; n >= 0; n--) {
							Object item = list.get(n);
							if (item instanceof GlyphRun) {
								if (touch) {
									((GlyphRun) item).touch(nextSequence(), full, reason);
								}
								((GlyphRun) item).onFlag(status);
							}
						}
					}
				}
			}
		}

		/**
		 * Schedules a request for the type's source URL with no path. It keeps an earlier
		 * request's positive interval and otherwise uses since. Nothing is scheduled while no
		 * connection exists.
		 */
		public void requestSince(int type, long since, boolean priority, boolean reload) {
			if (type >= 0 && urls[type] != null) {
				String url = urls[type];
				Request request = new Request(this.filters[type], app.hosts[Config.isAlternateFeed(type) ? 3 : app.hostIndex], url, null, type, getKind(type));
				if (request.origin != null) {
					Request previous = (Request) requests.get(type);
					request.setInterval(previous != null && previous.intervalMs > 0L ? previous.intervalMs : since);
					if (connection != null) {
						getConnection().schedule(request, priority, reload);
					}
				}
			}
		}

		/**
		 * Takes the first slot of the type's feed that holds this type or is free. When all 32
		 * slots hold other types, nothing changes.
		 */
		public void subscribe(int type, long since, boolean force, boolean changed, boolean silent) {
			if (type > 0) {
				int feed;
				if (Config.isAlternateFeed(type)) {
					feed = 1;
				} else {
					feed = 0;
				}
				synchronized (subscribedIds) {
					int[] ids = subscribedIds[feed];
					int slot = 0;
					while (slot < 32) {
						if (type != ids[slot] && ids[slot] != 0) {
							slot++;
							continue;
						}
						boolean isNew = subscribedTimes[feed][slot] == -1L;
						// The stored time only moves forward unless force is set. For example, a
						// stored time of 100 is kept when since is 50.
						if (force || subscribedTimes[feed][slot] < since) {
							subscribedTimes[feed][slot] = since;
						}
						if (!silent && !changed && (isNew || ids[slot] == 0)) {
							changed = true;
						}
						ids[slot] = type;
						String name;
						if (isNew) {
							name = nameForId(type);
						} else {
							name = null;
						}
						// Char 95 is '_'. Only a first subscription of a name without '_' pulls in
						// linked types named "<name>_...".
						if (name != null && name.indexOf(95) < 0) {
							int[] linked = Config.linkedTypes[feed];
							if (linked != null) {
								// Also subscribe the types named "<name>_..."
								String prefix = name + "_";
								for (int n = 0; n < linked.length; n++) {
									if (linked[n] > 0) {
										String other = nameForId(linked[n]);
										if (other != null && other.startsWith(prefix)) {
											// Linked types are subscribed with silent or changed
											// set, so the version is bumped once, at the end of
											// this call.
											subscribe(linked[n], 0L, false, false, silent || changed);
										}
									}
								}
								// Also asks for the "ls" changes of the type, unless defaults are
								// suppressed or the name contains a '.'.
								if (!Settings.suppressDefaults && name.indexOf(".") < 0) {
									requestChangesNow(type, RequestNames.commandNames[0], CODE_LS);
								}
							}
							// Example: subscribe(5, 100, false, false, false) on a fresh engine
							// takes slot 0, stores 100 and bumps the feed's version once.
							if (!silent) {
								if (feed == 1) {
									secondaryVersion++;
								} else {
									primaryVersion++;
								}
							}
						} else if (changed && !silent) {
							if (feed == 1) {
								secondaryVersion++;
							} else {
								primaryVersion++;
							}
						}
						break;
					}
				}
			}
		}

		/**
		 * Skips the store when this same instance is already held for the type.
		 */
		public void putObject(int type, Object value) {
			if (value != null && value != objects.get(type)) {
				synchronized (lock) {
					objects.put(type, value);
				}
			}
		}

		/**
		 * urlStyles is reset so that getKind works out the kind again for the new URL.
		 */
		public void setSource(int type, String url, StreamFilter filter) {
			if (type >= 0) {
				if (url != null) {
					urls[type] = url;
				}
				if (filter != null) {
					this.filters[type] = filter;
				}
				urlStyles[type] = 0;
			}
		}

		/**
		 * Both maps are created together under the lock; the puts happen after the lock is
		 * released.
		 */
		public void setAlias(int type, String key, String alias) {
			if (type >= 0 && key != null && alias != null) {
				ObjectHashMap forward = aliases[type];
				ObjectHashMap reverse = reverseAliases[type];
				if (forward == null) {
					synchronized (lock) {
						forward = aliases[type];
						reverse = reverseAliases[type];
						if (forward == null) {
							forward = new ObjectHashMap();
							reverse = new ObjectHashMap();
							reverseAliases[type] = reverse;
							aliases[type] = forward;
						}
					}
				}
				forward.put(key, alias);
				reverse.put(alias, key);
			}
		}

		/**
		 * owners records which value each owner contributed for the type. An add that is already
		 * recorded, or a removal of a value the owner does not hold, returns with nothing changed.
		 */
		public void updateListParam(int type, String value, String key, boolean add, boolean single, Object owner) {
			if (type >= 0 && key != null && value != null) {
				synchronized (lock) {
					ObjectHashMap owners = (ObjectHashMap) listOwners.get(type);
					if (owners == null) {
						owners = new ObjectHashMap();
						listOwners.put(type, owners);
					}
					if (add) {
						if (value.equals(owners.get(owner))) {
							return;
						}
						owners.put(owner, value);
					} else {
						if (!value.equals(owners.get(owner))) {
							return;
						}
						owners.remove(owner);
					}
					ObjectHashMap params = (ObjectHashMap) listParams.get(type);
					if (params == null) {
						params = new ObjectHashMap();
						listParams.put(type, params);
					}
					// In single mode the key maps straight to the value and no version is bumped.
					if (single) {
						if (!add) {
							params.remove(key);
						} else if (!value.equals(params.get(key))) {
							if (params.get(key) != null) {}
							params.put(key, value);
						}
					} else {
						// Example: owners A and B both add "x" for key "S". The list becomes [x,
						// x], "S" becomes "x", and only A's add bumps the version. Removing A's
						// copy leaves "x" with no bump.
						String listKey = "_list_" + key;
						ObjectArrayList values = (ObjectArrayList) params.get(listKey);
						if (values == null) {
							values = new ObjectArrayList();
							params.put(listKey, values);
						}
						boolean changed;
						if (add) {
							changed = !values.contains(value);
							values.add(value);
						} else {
							values.remove(value);
							changed = !values.contains(value);
						}
						String joined = join(values, ';');
						if (joined == null) {
							params.remove(key);
						} else {
							params.put(key, joined);
						}
						if (changed) {
							if (Config.isAlternateFeed(type)) {
								secondaryVersion++;
							} else {
								primaryVersion++;
							}
						}
					}
				}
			}
		}

		/**
		 * Same as requestChanges with no context.
		 */
		public void requestChangesPaged(int type, String name, char[] codes, int page, int mode) {
			requestChanges(type, null, name, codes, page, mode);
		}

		/**
		 * Stores each non-empty pair in the history used by stripRecentChars; a trailing odd char
		 * is ignored. For types 1 and 7, selected codes are also reported to stateProvider; 'h'
		 * counts only for names starting with '+'.
		 */
		public void recordChanges(int type, String name, char[] codes, int length, long time) {
			if (codes != null && name != null) {
				for (int n = 0; n < length - 1; n += 2) {
					char first = codes[n];
					char second = codes[n + 1];
					if (first != '\0') {
						if (stateProvider != null && (type == 1 || type == 7) && (second == 'c' || second == 'A' || second == 'I' || second == 'j'
								|| second == 'o' || second == '4' || second == '7' || second == '8' || second == 'h' && name.startsWith("+"))) {
							stateProvider.notifyChange(type, name, second);
						}
						int slot = historyCount;
						historyCount = slot + 1;
						// At entry 1024 the newer 512 entries move to the front, the new entry
						// goes to slot 512 and the count becomes 513.
						if (slot >= 1024) {
							// Keep the newer half of the history
							slot = 512;
							System.arraycopy(historyTimes, 512, historyTimes, 0, 512);
							System.arraycopy(historyTypes, 512, historyTypes, 0, 512);
							System.arraycopy(historyNames, 512, historyNames, 0, 512);
							System.arraycopy(historyCodes, 1024, historyCodes, 0, 1024);
							historyCount = 513;
							// The moved-from upper half gets time 0 so those copies are never
							// matched again.
							for (int k = 512; k < 1024; k++) {
								historyTimes[k] = 0L;
							}
						}
						historyNames[slot] = name;
						historyTypes[slot] = type;
						historyCodes[slot * 2] = first;
						historyCodes[slot * 2 + 1] = second;
						historyTimes[slot] = time;
					}
				}
			}
		}

		/**
		 * Type 39 is ignored.
		 */
		public void processFlag(int type, boolean silent) {
			if (39 != type) {
				// Type 9 subscribes 22 and 23 silently the first time only, while 22 has no
				// subscription yet. It then requests the type-9 "ls" changes and bumps the feed-0
				// version unless silent.
				if (9 == type) {
					if (getSubscribedTime(22) == -1L) {
						subscribe(22, 0L, false, false, true);
						subscribe(23, 0L, false, false, true);
						requestChangesNow(type, RequestNames.commandNames[0], CODE_LS);
						if (!silent) {
							primaryVersion++;
						}
					}
				} else {
					subscribe(type, 0L, false, false, silent);
				}
			}
		}

		/**
		 * seconds is turned into milliseconds. A repeat of the stored value changes nothing, so
		 * the receipt time keeps its earlier value.
		 */
		public void setServerTime(long seconds, boolean fromServer) {
			if (serverTime != seconds * 1000L) {
				long currentTimeMillis = System.currentTimeMillis();
				serverTime = seconds * 1000L;
				serverTimeReceived = currentTimeMillis;
				Date date = Config.currentDate;
				Calendar calendar = Config.calendar;
				date.setTime(serverTime);
				calendar.setTime(date);
				// Field 5 is Calendar.DAY_OF_MONTH; the date keys are rebuilt only when the day
				// changes.
				if (dayOfMonth != calendar.get(5)) {
					updateDateKeys(calendar);
				}
			}
		}

		/**
		 * Adding the sink that is already the whole chain is skipped. Removal always goes through
		 * merge.
		 */
		public void setChangeListener(EventSink listener, boolean add) {
			if (!add || changeListeners != listener) {
				changeListeners = merge(changeListeners, listener, add);
			}
		}

		/**
		 * Bit 0x2 sends the event to the data sinks. Bit 0x10 sends it to the change and record
		 * sinks, bit 0x100 ticks the record sinks, and bit 0x200 times out the clock sinks. Mask
		 * 0x12 reaches data, change and record onDataAt.
		 */
		public void dispatch(Object event, int mask, long time) {
			if ((mask & 2) != 0) {
				// Each sink field is read once into a local, so a concurrent removal cannot null
				// it between the check and the call.
				EventSink data = this.dataListeners;
				if (data != null) {
					data.onDataAt(event, time);
				}
			}
			if ((mask & 0x10) != 0) {
				EventSink changes = this.changeListeners;
				if (changes != null) {
					changes.onDataAt(event, time);
				}
				EventSink records = this.recordListeners;
				if (records != null) {
					records.onDataAt(event, time);
				}
			}
			if ((mask & 0x100) != 0) {
				EventSink records = this.recordListeners;
				if (records != null) {
					records.onTick(time);
				}
			}
			if ((mask & 0x200) != 0) {
				EventSink clock = clockListeners;
				if (clock != null) {
					clock.onTimeout(time);
				}
			}
		}

		// Date keys are yyyyMMdd values relative to the current date
		void updateDateKeys(Calendar calendar) {
			// Fields 1, 2 and 5 are YEAR, zero-based MONTH and DAY_OF_MONTH, hence the + 1 on the
			// month.
			dayOfMonth = calendar.get(5);
			todayKey = (calendar.get(1) * 100 + calendar.get(2) + 1) * 100 + dayOfMonth;
			Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			gmt.setTime(Config.currentDate);
			// Calendar.set is lenient by default, so a day below 1 or past the month's end rolls
			// into the neighbouring months.
			gmt.set(5, gmt.get(5) - 6);
			recentKey = (gmt.get(1) * 100 + gmt.get(2) + 1) * 100 + gmt.get(5);
			gmt.set(5, gmt.get(5) - 84);
			oldKey = (gmt.get(1) * 100 + gmt.get(2) + 1) * 100 + gmt.get(5);
			gmt.set(5, gmt.get(5) + 120);
			futureKey = (gmt.get(1) * 100 + gmt.get(2) + 1) * 100 + gmt.get(5);
			gmt.set(5, gmt.get(5) + 60);
			int monthPart = (gmt.get(1) * 100 + gmt.get(2) + 1) * 100;
			farFutureKey = gmt.get(5) + monthPart;
		}

		/**
		 * A full reset empties the reset types and type 15 and re-subscribes 21 with time 0. Every
		 * reset forgets the sent-change history and bumps the feed-0 version.
		 */
		public void reset(boolean full) {
			if (full) {
				clearAll();
				clearType(15);
			}
			// A new zeroed array means no earlier send blocks a change request any more.
			historyTimes = new long[1024];
			if (full) {
				subscribe(21, 0L, true, false, true);
			}
			// Types 22 and 23 are forced back to time 0, but only when they were subscribed and a
			// reset has run before.
			if (initialized && getSubscribedTime(22) != -1L) {
				subscribe(22, 0L, true, false, true);
				subscribe(23, 0L, true, false, true);
			}
			initialized = true;
			lastId = -1L;
			synced = false;
			waitingRequests.clear();
			primaryVersion++;
			app.pendingState = null;
		}

		/**
		 * The secondary version is bumped once it is non-zero; otherwise the primary one is.
		 */
		public void setExtended(boolean enabled, boolean flag, int level) {
			if (extendedEnabled != enabled || this.extendedFlag != flag || level != this.extendedLevel) {
				extendedEnabled = enabled;
				this.extendedFlag = flag;
				this.extendedLevel = level;
				if (secondaryVersion != 0) {
					secondaryVersion++;
				} else {
					primaryVersion++;
				}
			}
		}

		// Appends the most common change set, then the entries that differ from it with their index
		void appendChanges(char[] codes, TextBuilder out, int entries, int length, int kind) {
			// codes holds one segment of pairs per name, each ending in NUL chars. The first loop
			// looks for the segment that repeats most often and stops at one that covers at least
			// half of the entries.
			int bestStart = 0;
			int firstEnd = 0;
			int bestCount = 0;
			int pos = 0;
			int end;
			while (true) {
				if (pos >= length) {
					end = firstEnd;
					pos = bestStart;
					break;
				}
				int count;
				if (codes[pos] != '\0') {
					end = pos + 1;
					while (end < length) {
						if (codes[end] != '\0') {
							end++;
							continue;
						}
						if (firstEnd == 0) {
							firstEnd = end;
						}
						break;
					}
					count = 0;
					int segmentLength = end - pos;
					for (int other = end + 2; other < length; other++) {
						int scan = other;
						while (scan < length) {
							if (codes[scan] != '\0' && scan != length - 1) {
								scan++;
								continue;
							}
							if (scan - other == segmentLength) {
								int k = 0;
								while (true) {
									boolean same;
									if (k >= segmentLength) {
										same = true;
									} else {
										if (codes[other + k] == codes[pos + k]) {
											k++;
											continue;
										}
										same = false;
									}
									if (same) {
										count++;
									}
									break;
								}
							}
							other = scan + 1;
							break;
						}
					}
					if (count > bestCount) {
						if (count >= entries >> 1) {
							// Example with "sbsc", "sbsc", "sl" and entries 3: the first segment
							// has one later match, and 1 is at least 3 >> 1, so it is chosen right
							// away.
							break;
						}
						firstEnd = end;
					} else {
						count = bestCount;
						pos = bestStart;
					}
				} else if (firstEnd == 0) {
					end = pos;
					count = bestCount;
					firstEnd = pos;
					pos = bestStart;
				} else {
					end = pos;
					count = bestCount;
					pos = bestStart;
				}
				end++;
				bestCount = count;
				bestStart = pos;
				pos = end;
			}
			// The chosen segment is written once after the suffix separator; the example gives
			// "sbsc".
			out.append(Config.suffixSeparators[kind]);
			if (end <= 0) {
				end = length;
			}
			for (int n = pos; n < end; n++) {
				out.append(codes[n]);
			}
			int entryIndex = 0;
			// Entries that differ are then written as indexOpen, the entry's position, indexClose
			// and its own codes; in the example only "sl" follows, with index 2.
			if (entries > 1) {
				for (int start = 0; start < length; start += 2) {
					if (codes[start] != '\0') {
						boolean same = false;
						int scan = start + 1;
						int segmentLength;
						while (true) {
							if (scan >= length) {
								segmentLength = 1;
								break;
							}
							if (codes[scan] == '\0') {
								segmentLength = scan - start;
								break;
							}
							scan++;
						}
						if (segmentLength == end - pos) {
							int matched = 0;
							for (int n = 0; n < segmentLength && codes[pos + n] == codes[start + n]; n++) {
								matched++;
							}
							same = matched == segmentLength;
						}
						if (!same) {
							out.append(Config.indexOpen[kind]).appendInt(entryIndex).append(Config.indexClose[kind]);
							for (int n = 0; n < segmentLength; n++) {
								out.append(codes[start + n]);
							}
						}
						start += segmentLength;
						entryIndex++;
					}
				}
			}
		}

		/**
		 * Returns false when it stopped early and sent only part of the names. Each sent name is
		 * recorded in the history, so within the window a repeated call skips it.
		 */
		public boolean requestChangesFor(int type, ObjectArrayList names, char[] codes, MoveHistory filter, boolean withLinked) {
			if (codes != null && names != null && names.size() > 0 && type >= 0) {
				int length = 0;
				int total = codes.length;
				// length ends just after the last non-NUL char. When it is 0 there is nothing to
				// send and true is returned.
				for (int n = 0; n < total; n++) {
					if (codes[n] != '\0') {
						length = n + 1;
					}
				}
				if (length == 0) {
					return true;
				}
				int entries = 0;
				int kind = getKind(type);
				ObjectHashMap records = this.recordsByType[type];
				synchronized (lock) {
					urlBuilder.setLength(0);
					int used = 0;
					long now = Config.now();
					// With withLinked, each record is visited a second time through its alternate
					// record, under that record's name.
					int passes = withLinked ? 2 : 1;
					int count = names.size();
					for (int n = 0; n < count; n++) {
						String name = (String) names.get(n);
						GlyphRun record;
						if (records == null) {
							record = null;
						} else {
							record = (GlyphRun) records.get(name);
						}
						if (filter == null || filter.canAttach(record)) {
							for (int pass = 0; pass < passes; pass++) {
								if (pass == 1) {
									if (record != null) {
										record = record.alternate;
									}
									if (record == null) {
										continue;
									}
									name = record.name;
								}
								char[] work = scratch;
								int previous = scratchLength;
								// When the previous call filled more, the tail up to the old
								// length is zeroed; for example, old length 6 and new length 4
								// clears chars 4 and 5.
								int clearTo = previous < length ? MathUtil.min(length, work.length) : previous;
								scratchLength = length;
								for (int c = 0; c < clearTo; c++) {
									work[c] = c < length ? codes[c] : '\0';
								}
								int workLength = 0;
								if (record != null) {
									// Records filter the codes themselves. Names without a record
									// fall back to stripRecentChars with a window of 180000.
									work = record.filterAll(work, this, now, 180000, length);
									if (work != null) {
										workLength = 0;
										for (int c = 0; c < length; c++) {
											if (work[c] != '\0') {
												workLength = c + 1;
											}
										}
									}
								} else {
									workLength = stripRecentChars(type, name, work, length, now, 180000L);
								}
								if (work != null) {
									if (workLength <= 0) {
										continue;
									}
									boolean added = false;
									for (int c = 0; c < workLength; c += 2) {
										if (work[c] != '\0') {
											if (changeBuffer.length <= n * 2 + 4) {
												char[] grown = new char[changeBuffer.length + 2048];
												System.arraycopy(changeBuffer, 0, grown, 0, used);
												changeBuffer = grown;
											}
											changeBuffer[used++] = work[c];
											changeBuffer[used++] = work[c + 1];
											added = true;
										}
									}
									if (added) {
										if (used + 2 < changeBuffer.length) {
											changeBuffer[used++] = '\0';
											changeBuffer[used++] = '\0';
										}
										if (urlBuilder.length() > 0) {
											urlBuilder.append(';');
										}
										urlBuilder.append(normalizeUrlPart(name));
										entries++;
										recordChanges(type, name, work, workLength, now);
										// After 256 entries, or when fewer than 256 chars of
										// changeBuffer are left, the batch is sent before the
										// remaining names are handled.
										if (entries < 256 && used + 256 <= changeBuffer.length) {
											continue;
										}
										// Buffer full: send what was collected so far
										appendChanges(changeBuffer, urlBuilder, entries, used, kind);
										urlBuilder.insert(0, Config.infixSeparators[kind]);
										request(type, urlBuilder.toString());
										urlBuilder.setLength(0);
										return false;
									}
								}
							}
						}
					}
					// Sends the final batch with the infix separator in front of the name list and
					// the codes appended.
					if (entries > 0 && urlBuilder.length() > 0) {
						appendChanges(changeBuffer, urlBuilder, entries, used, kind);
						urlBuilder.insert(0, Config.infixSeparators[kind]);
						request(type, urlBuilder.toString());
					}
					return true;
				}
			}
			return true;
		}

		/**
		 * Returns true only when a request was actually sent. Mode 0 lets the record filter
		 * consult this engine and also applies the history check.
		 */
		public boolean requestChanges(int type, String context, String name, char[] codes, int page, int mode) {
			if (type >= 0 && name != null && codes != null && name.length() > 0) {
				int kind = getKind(type);
				long now = Config.now();
				ObjectHashMap records = this.recordsByType[type];
				GlyphRun record;
				if (records == null) {
					record = null;
				} else {
					record = (GlyphRun) records.get(name);
				}
				int length = 0;
				int total = codes.length;
				for (int n = 0; n < total; n++) {
					if (codes[n] != '\0') {
						length = n + 1;
					}
				}
				if (length == 0) {
					return false;
				}
				synchronized (lock) {
					boolean empty = true;
					char[] work = scratch;
					int previous = scratchLength;
					int clearTo = previous < length ? MathUtil.min(length, work.length) : previous;
					scratchLength = length;
					for (int c = 0; c < clearTo; c++) {
						work[c] = c < length ? codes[c] : '\0';
					}
					if (record != null) {
						work = record.filter(work, page, mode, mode == 0 ? this : null, now, 180000, length);
					}
					if (work != null) {
						// Drop empty pairs at the front
						for (; length - 1 > 0; length -= 2) {
							if (work[0] != '\0') {
								empty = false;
								break;
							}
							if (length > 2) {
								System.arraycopy(work, 2, work, 0, length - 2);
							}
							work[length - 1] = '\0';
							work[length - 2] = '\0';
						}
					}
					if (!empty && mode == 0) {
						length = stripRecentChars(type, name, work, length, now, 180000L);
						if (length <= 0) {
							work = null;
						}
					}
					if (!empty && work != null) {
						urlBuilder.setLength(0);
						// The path is the infix separator, the encoded name, the suffix separator
						// and then each remaining pair.
						urlBuilder.append(Config.infixSeparators[kind]).append(normalizeUrlPart(name)).append(Config.suffixSeparators[kind]);
						boolean none = true;
						for (int c = 0; c < length - 1; c += 2) {
							if (work[c] != '\0') {
								none = false;
								urlBuilder.append(work[c]).append(work[c + 1]);
							}
						}
						if (!none) {
							if (page != 0) {
								// Path-style URLs get "/P;" and the page number, query-style ones
								// "&P=" and the page number.
								urlBuilder.append(kind == 0 ? "/P;" : "&P=").appendInt(page);
							}
							recordChanges(type, name, work, length, now);
							request(type, urlBuilder.toString());
							return true;
						}
						return false;
					}
					return false;
				}
			}
			return false;
		}

		/**
		 * Page 0 and mode 0, so recently sent codes are dropped before the request is built.
		 */
		public boolean requestChangesNow(int type, String name, char[] codes) {
			return requestChanges(type, null, name, codes, 0, 0);
		}

		public boolean isLoaded(Request request) {
			// Legacy requests count as loaded even before load has run.
			return loaded || request.legacy;
		}

		public long getCurrentTime() {
			// Adds the local time since receipt, never less than zero. Before any setServerTime
			// both fields are 0, so this returns the local clock.
			return serverTime + MathUtil.max(0L, System.currentTimeMillis() - serverTimeReceived);
		}

		/**
		 * Finds the record named by a full name "name.type" (see GlyphRun.fullName).
		 */
		public GlyphRun findByName(String fullName) {
			// A fresh key record is filled by Config.parseRecord and then looked up by its type
			// and name.
			GlyphRun key = new GlyphRun();
			return Config.parseRecord(fullName, -1, key) ? findExisting(key) : null;
		}

		/**
		 * The record the cache keeps for record: an order or position stands for its instrument (a list of them then
		 * follows the instrument's updates), any other record for the entry of its type and name.
		 */
		public GlyphRun resolve(GlyphRun record) {
			return record instanceof Order && record.sibling != null ? record.sibling : findExisting(record);
		}

		/**
		 * Looks up the cached record with the same type and name; it returns null for a null
		 * record, an unknown type or a null name.
		 */
		public GlyphRun findExisting(GlyphRun record) {
			GlyphRun found = null;
			if (record != null) {
				int type = record.typeIndex;
				String name = record.name;
				ObjectHashMap records;
				if (type >= 0) {
					records = this.recordsByType[type];
				} else {
					records = null;
				}
				if (records != null && name != null) {
					found = (GlyphRun) records.get(name);
				}
			}
			return found;
		}

		/**
		 * Returns the alias for key when one is set, otherwise key itself.
		 */
		public String resolveAlias(int type, String key) {
			if (type >= 0 && key != null) {
				ObjectHashMap forward = aliases[type];
				if (forward != null) {
					String alias = (String) forward.get(key);
					if (alias != null) {
						key = alias;
					}
				}
			}
			return key;
		}

		public String buildUrl(String base) {
			boolean first = true;
			boolean primary;
			// A base containing "monx" belongs to feed 1 and any other base to feed 0.
			if (base.indexOf("monx") < 0) {
				primary = true;
			} else {
				primary = false;
			}
			int feed;
			if (primary) {
				feed = 0;
			} else {
				feed = 1;
			}
			// The alternate base is used only while the connection reports being inside its window
			// for this feed.
			if (connection != null && base.indexOf("f") >= 0 && connection.isWithinWindow(primary, Config.now())) {
				if (altUrls == null) {
					altUrls = new String[2];
				}
				if (altUrls[feed] == null) {
					// The alternate base is the text before the first 'f' plus "o", cached per
					// feed; a base without an 'f' has none.
					altUrls[feed] = base.substring(0, base.indexOf("f")) + "o";
				}
				base = altUrls[feed];
			}
			int[] linked = Config.linkedTypes[feed];
			synchronized (lock) {
				String url;
				if (linked != null) {
					url = base;
					// List parameters of linked types go first, as name plus suffix, for example
					// "/quotesD;v" in path style or "?quotesD=v" in query style.
					for (int n = 0; n < linked.length; n++) {
						ObjectHashMap params = (ObjectHashMap) listParams.get(linked[n]);
						if (params != null) {
							for (int k = 0; k < LIST_SUFFIXES.length; k++) {
								String name = nameForId(linked[n]);
								Object value = params.get(LIST_SUFFIXES[k]);
								if (value != null) {
									if (Config.pathStyle) {
										url = url + "/" + name + LIST_SUFFIXES[k] + ";" + value.toString();
									} else {
										url = url + (first ? '?' : '&') + name + LIST_SUFFIXES[k] + "=" + value.toString();
									}
									first = false;
								}
							}
						}
					}
				} else {
					url = base;
				}
				// Each subscribed type then adds its stored time, with "L" after linked types'
				// names. Query style gives, for example, "base?a=5&b=7".
				for (int slot = 0; slot < 32; slot++) {
					int type = this.subscribedIds[feed][slot];
					if (type > 0) {
						String name = nameForId(type);
						if (linked != null) {
							for (int n = 0; n < linked.length; n++) {
								if (type == linked[n]) {
									name = name + "L";
									break;
								}
							}
						}
						if (Config.pathStyle) {
							url = url + "/" + name + ";" + subscribedTimes[feed][slot];
						} else {
							url = url + (first ? '?' : '&') + name + "=" + subscribedTimes[feed][slot];
						}
						first = false;
					}
				}
				// The extended limit is added only after at least one parameter, and for feed 0
				// only while secondaryVersion is still 0.
				if (extendedEnabled && !first && (secondaryVersion == 0 || !primary)) {
					if (Config.pathStyle) {
						url = url + (extendedLevel == 0 ? "/e;2960" : Config.reducedLimit ? "/e;1960" : "/e;960");
					} else {
						url = url + (extendedLevel == 0 ? "&e=2960" : Config.reducedLimit ? "&e=1960" : "&e=960");
					}
				}
				return url;
			}
		}

		/**
		 * Under lock, empties the type's map and list; its entries in tablesByType stay in place.
		 */
		public void clearType(int type) {
			ObjectHashMap records;
			if (type < 0) {
				records = null;
			} else {
				records = recordsByType[type];
			}
			if (records != null) {
				synchronized (lock) {
					records.clear();
					// The list is present whenever the map is, because putItem and
					// getOrCreateTable create them together.
					recordListsByType[type].clear();
				}
			}
		}

		/**
		 * Runs app.run() at most once, holding the lock, and only for a null or legacy request.
		 * The flags are set before the call, so an exception that is printed still leaves the
		 * engine loaded.
		 */
		public void load(Request request) {
			if (!loaded && (request == null || request.legacy) && recordsByType != null) {
				synchronized (lock) {
					if (!loaded) {
						loaded = ready = true;
						try {
							app.run();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		public void setRecordListener(EventSink listener, boolean add) {
			if (!add || recordListeners != listener) {
				recordListeners = merge(recordListeners, listener, add);
			}
		}

		/**
		 * Feed 0 is searched before feed 1. -1 means the type is not subscribed or its slot was
		 * never used.
		 */
		public long getSubscribedTime(int type) {
			for (int feed = 0; feed < 2; feed++) {
				for (int slot = 0; slot < 32; slot++) {
					if (type == subscribedIds[feed][slot]) {
						return subscribedTimes[feed][slot];
					}
				}
			}
			return -1L;
		}

		/**
		 * Like findExisting, but searches only the tables.
		 */
		public GlyphRun findTable(GlyphRun record) {
			GlyphRun found = null;
			if (record != null) {
				int type = record.typeIndex;
				String name = record.name;
				ObjectHashMap tables;
				if (type >= 0) {
					tables = tablesByType[type];
				} else {
					tables = null;
				}
				if (tables != null && name != null) {
					found = (GlyphRun) tables.get(name);
				}
			}
			return found;
		}

		/**
		 * The field is cleared before the shutdown, so the next getConnection starts a new loader.
		 * It then waits 34 ms, and an interrupt during the wait is ignored.
		 */
		public void stopConnection() {
			CacheLoader current = connection;
			connection = null;
			if (current != null) {
				current.shutdown();
				try {
					Thread.sleep(34L);
				} catch (InterruptedException e) {}
			}
		}

		public void request(int type, String path) {
			// Synchronous, so the request is queued on the connection, which is started if needed.
			createRequest(type, path, null, false, null);
		}

		public void setClockListener(EventSink listener, boolean add) {
			if (!add || clockListeners != listener) {
				clockListeners = merge(clockListeners, listener, add);
			}
		}

		/**
		 * Under lock, drops the record's name from the records map, the list and the tables, and
		 * returns the argument.
		 */
		public GlyphRun removeRecord(GlyphRun record) {
			if (record != null) {
				synchronized (lock) {
					int type = record.typeIndex;
					ObjectHashMap records;
					if (type >= 0) {
						records = recordsByType[type];
					} else {
						records = null;
					}
					if (records != null) {
						records.remove(record.name);
						ObjectArrayList list = this.recordListsByType[type];
						if (list != null) {
							list.remove(record);
						}
						ObjectHashMap tables = tablesByType[type];
						if (tables != null) {
							tables.remove(record.name);
						}
					}
				}
			}
			return record;
		}

		public Object getObject(int type) {
			return objects.get(type);
		}

		/**
		 * Zeroed entries never match in stripRecentChars; historyCount is left unchanged.
		 */
		public void clearHistory() {
			long[] times = historyTimes;
			if (times != null) {
				for (int n = 0; n < 1024; n++) {
					times[n] = 0L;
				}
			}
		}

		/**
		 * type is not read. Returns true only the first time a key is added; the key then waits in
		 * seenList until flushSeen sends it.
		 */
		public boolean markSeen(int type, String key) {
			boolean added = false;
			if (key != null && seen.get(key) == null) {
				synchronized (lock) {
					if (seen.get(key) == null) {
						seen.put(key, key);
						seenList.add(key);
						added = true;
					}
				}
			}
			return added;
		}

		/**
		 * Double-checked under lock, so only one loader thread is started. connectTime records
		 * when that happened.
		 */
		public CacheLoader getConnection() {
			CacheLoader result;
			if (connection != null) {
				result = connection;
			} else {
				synchronized (lock) {
					if (connection == null) {
						connectTime = Config.now();
						connection = new CacheLoader(this);
						Config.startThread(connection, 1, "d");
					}
				}
				result = connection;
			}
			return result;
		}

		/**
		 * Each type keeps its state as the record named "_mstate"; type ids of 0 or less give
		 * null.
		 */
		public Order getState(int type) {
			return type <= 0 ? null : (Order) getItem(type, "_mstate");
		}

		/**
		 * stateProvider answers first; otherwise value 1 of the "_mstate" record is used, and 0
		 * when neither has it.
		 */
		public int getStateCode(int type) {
			if (type > 0) {
				if (stateProvider != null && stateProvider.has(type)) {
					return stateProvider.getCode(type);
				}
				Order state = (Order) getItem(type, "_mstate");
				if (state != null) {
					return (int) state.getValue(1);
				}
			}
			return 0;
		}

		/**
		 * Same lookup order as getStateCode, using value 0 of the state record and returning 0.0
		 * when none is found.
		 */
		public double getStateValue(int type) {
			if (type > 0) {
				if (stateProvider != null && stateProvider.has(type)) {
					return stateProvider.getValue(type);
				}
				Order state = (Order) getItem(type, "_mstate");
				if (state != null) {
					return state.getValue(0);
				}
			}
			return 0.0;
		}

		/**
		 * Same lookup order as getStateCode, using value 8 of the state record.
		 */
		public int getStateFlags(int type) {
			if (type > 0) {
				if (stateProvider != null && stateProvider.has(type)) {
					return stateProvider.getFlags(type);
				}
				Order state = (Order) getItem(type, "_mstate");
				if (state != null) {
					return (int) state.getValue(8);
				}
			}
			return 0;
		}

		public void clearAll() {
			for (int n = 0; n < ListTables.resetTypes.length; n++) {
				// internName registers any reset type that is not yet known, so this loop may add
				// names.
				clearType(internName(ListTables.resetTypes[n]));
			}
			if (primaryOrders != null) {
				primaryOrders.reset();
			}
			if (secondaryOrders != null) {
				secondaryOrders.reset();
			}
		}

		public ObjectArrayList getRecords(int type) {
			// Type 0 gives null, like the other lookups that need a positive id.
			return type > 0 ? recordListsByType[type] : null;
		}

		public void wakeConnection() {
			if (connection != null) {
				// Only a running connection is flagged; this never creates one.
				connection.running = true;
			}
		}

		// 0: path style URLs, 1: query style URLs; cached per type in urlStyles (1 or 2)
		public int getKind(int type) {
			// Without Config.pathStyle every type is query style.
			int kind;
			if (Config.pathStyle) {
				kind = 0;
			} else {
				kind = 1;
			}
			if (type >= 0) {
				int cached = this.urlStyles[type];
				if (cached != 0) {
					// Example: with pathStyle set and the URL "x/data.jsp", the first call finds
					// ".jsp", returns 1 and caches 1; later calls return 1 straight from
					// urlStyles.
					return cached == 1 ? 1 : 0;
				}
				if (kind == 0 && exemptIds != null) {
					for (int n = 0; n < exemptIds.length; n++) {
						if (exemptIds[n] == type) {
							kind = 1;
							break;
						}
					}
				}
				if (kind == 0) {
					String url = urls[type];
					if (url != null && url.indexOf(".jsp") > 0) {
						kind = 1;
					}
				}
				this.urlStyles[type] = kind == 1 ? 1 : 2;
			}
			return kind;
		}

		public ObjectArrayList getRegistry() {
			return registry;
		}

		/**
		 * Sends all queued seen keys as one type 25 request, then clears the queue once every key
		 * was handled; otherwise the keys stay queued for the next call.
		 */
		public void flushSeen() {
			// requestChangesFor takes the same lock again, which Java monitors allow for the same
			// thread.
			if (seenList.size() > 0) {
				synchronized (lock) {
					if (requestChangesFor(25, seenList, CODE_SL, null, false)) {
						seenList.clear();
					}
				}
			}
		}
	}
