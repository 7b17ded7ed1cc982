/*
 * Holds the app's shared static tables (string keys, byte-encoded words, message codes, keyboard
 * layouts, ratio and Fibonacci tables) along with helpers that resolve and remap symbols.
 * resolveSymbol returns the Engine item for a kind and symbol, or builds one through
 * buildSymbolEntry. It takes the type code, strike, value and base symbol either from Config (when
 * Engine.stateProvider is set) or by parsing a kind-4 symbol. It then links a type-67/type-80
 * partner, a parent entry and matching order rows. The text helpers read ListTables and return
 * null, or the unchanged input, when nothing matches.
 */
package com.quarania.and;

public class AppConstants {
	public static int tickBase;
	public static int tickCount;
	public static int gridRows;
	public static byte[] sessionKey;
	public static char[][] textGrid;
	public static int modeNone = 0;
	public static int modeOne = 1;
	public static int modeTwo = 2;
	public static char[][] exchangeCodes = new char[][] { { 'E', 'N' }, { 'E', 'L' } };
	static {
		// Static blocks and field initializers run in source order, so this block runs before the
		// keyboardLayouts declaration further down. That declaration has no initializer, so the
		// twelve-slot array made here survives and is what the later loop fills; adding an
		// initializer there would replace it after this block.
		keyboardLayouts = new char[12][][];
	}
	public static int screenWidth = 980;
	public static int screenHeight = 1280;
	public static int offsetMinus6 = -6;
	public static int offsetMinus7 = -7;
	public static int offsetMinus8 = -8;
	public static int offsetNine = 9;
	public static int offsetMinus9 = -9;
	public static String[] tabCodes = new String[] { "mr", "bg" };
	public static String[] specFileNames = new String[] { "logo_spec.png", "propsrv_spec.txt", "propcln_.txt",
			"bottomexb.png", "bottomexb.png", "spl_spec.png", "btbkn.png", "btbkn.png", "icons.png", "flags.png",
			"ba.png", "mon.png", "broker.png" };
	public static final String[] indexLabels = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "O" };
	public static String countryCodes = "GR,CY,CH,DE,FR,BE,NL,AG,KY,GB,US,CA,JP,CN,HK,SG,AR,MH,RU,IT,ES,ID,TW,TH,MY,BS,MU,PH,IN,BR,KR,EU,LU,IE,CL,MX,AT,PT,SE,NO,AU,BM,FI,CO,PA,IL,JE,PE,PR,TR,VG,VI,ZA,GG,OO,EO,AY,AA,WO,AN";
	public static final String[] menuKeys = { "p", "l", "d", "w", "t", "s", "h", "f", "a", "j" };
	public static final String[] fieldKeys = { "r", "i", "v", "f", "a" };
	public static final String[] buttonLabels = { "+", "X", "Ok", "Del", "Ok", "Esc", "Yes", "No", "Retry" };
	public static final byte[] xmlDeclPrefix = { 63, 120, 109, 108 };
	public static final byte[] ztPrefix = { 122, 116 };
	public static final byte[] msgWord = { 109, 115, 103 };
	public static final byte[] preWord = { 112, 114, 101 };
	public static final byte[] cfgWord = { 99, 102, 103 };
	public static final byte[] lastWord = { 108, 97, 115, 116 };
	public static final byte[] nnewWord = { 110, 110, 101, 119 };
	public static final byte[] propertyWord = { 112, 114, 111, 112, 101, 114, 116, 121 };
	public static final byte[] extpWord = { 101, 120, 116, 112 };
	public static final byte[] ssgWord = { 115, 115, 103 };
	public static final byte[] cyWord = { 99, 121 };
	public static final byte[] cycnvWord = { 99, 121, 99, 110, 118 };
	public static final byte[] cysetWord = { 99, 121, 115, 101, 116 };
	public static final byte[] sysMsgWord = { 83, 89, 83, 77, 83, 71 };
	public static final byte[] goLogonWord = { 71, 79, 76, 111, 103, 111, 110 };
	public static final byte[] warningWord = { 87, 97, 114, 110, 105, 110, 103 };
	public static final byte[] toutWord = { 116, 111, 117, 116 };
	public static final byte[] orstateWord = { 111, 114, 115, 116, 97, 116, 101 };
	public static final byte[] mnstateWord = { 109, 110, 115, 116, 97, 116, 101 };
	public static final byte[] successClearWord = { 115, 117, 99, 99, 101, 115, 115, 99, 108, 101, 97, 114 };
	public static final byte[] msWord = { 109, 115 };
	public static String separator = "SEP";
	public static String allTasksLabel = "All Tasks";
	public static String langPrefix = "lang ";
	/**
	 * getBytes() with no argument encodes with the platform default charset.
	 */
	public static final byte[][] userFeedCodes = new byte[][] { "uf".getBytes(), "ua".getBytes(), "ub".getBytes() };
	/**
	 * Holds references to the word arrays above, not copies, so changing one of those arrays also
	 * changes the matching entry here.
	 */
	public static final byte[][] xmlTagNames = new byte[][] { lastWord, cyWord, cycnvWord, cysetWord, sysMsgWord,
			goLogonWord, warningWord, toutWord, orstateWord, mnstateWord, msWord, ssgWord, successClearWord, cfgWord };
	static char[] spaceChars = new char[] { 's', 'p', 'a', 'c', 'e' };
	static char[] okChars = new char[] { 'O', 'k' };
	static char[] abcChars = new char[] { 'A', 'B', 'C' };
	static char[] digitChars = new char[] { '1', '2', '3' };
	static char[] symbolChars = new char[] { '#', '+', '=' };
	public static char[][][] keyboardLayouts;
	public static String[] fontNames;
	public static String[] labels;
	public static String[] strID;

	static {
		// Each of the twelve layouts gets eight rows; rows 0 to 2 stay null here. Rows 3 to 7
		// point at the same shared char arrays in every layout, so editing one of those arrays
		// changes it in all layouts at once.
		for (int i = 0; i < keyboardLayouts.length; i++) {
			keyboardLayouts[i] = new char[8][];
			keyboardLayouts[i][3] = spaceChars;
			keyboardLayouts[i][4] = okChars;
			// Layouts 0, 1, 6 and 7 get the letter row in slot 5; every other layout, for example
			// layout 2, gets the digit row there as well as in slot 7.
			keyboardLayouts[i][5] = ((i == 0) || (i == 1) || (i == 6)) || (i == 7) ? abcChars : digitChars;
			keyboardLayouts[i][6] = symbolChars;
			keyboardLayouts[i][7] = digitChars;
		}
	}

	public static final String[] menuCodesA = new String[] { "mFB", "mFG", "mEC", "mAX", "mVA", "mSP", "mCG", "mBG",
			"mSF", "mSV", "meF", "mOs", "mOq", "mMA" };
	public static final String[] menuCodesB = new String[] { "kMM", "nMM", "gMM", "dMM", "aMM", "fMM", "mMM", "tMM",
			"lMM", "cMM", "pMM" };
	public static String configKey = "cfg";
	public static String configDataKey = "cfgd";
	public static String hashMapKey = "hMap";
	public static String cSeparator = ",&c=";
	public static String cParam = "&c=";
	public static String cashSuffix = "-CASH";
	public static String cashEquivLabel = "Cash equiv";
	public static String otcSymbol = "$$OTC";
	public static String itcSymbol = "$$ITC";
	public static String[] exBrokerKeys = new String[] { "l_exbrlist", "l_exbrs", "l_exbrp", "l_exbre", "l_exbrc" };
	public static final String[] m2Keys = new String[] { "m2wv", "m2wi", "m2wd", "m2dv", "m2di", "m2dd", "me2cf" };
	public static final String[] userKeys = new String[] { "user", "user.find", "user_pr", "user_pt", "user.n",
			"alerts", "ports", "asset" };
	public static String[] quoteTypeNames = new String[] { "Delayed Quote", "Today's News", "Halt", "Auction",
			"Interrupt", "Yestrday Quote", "Restart", "New limits +" };
	public static final String[] settingKeys = new String[] { "lang", "sp", "cant", "colors", "charset", "l_DLL",
			"l_LN", "Cookie", "l_Zin", "l_Zii", "l_Zil", "l_Zrn", "l_Zpr", "l_ZN2", "l_DC", "l_mys", "l_mdl", "l_Wm",
			"emtpy", "empty", "l_WFc", "l_Zs", "l_ZSb", "l_ZMb", "l_ZNN", "l_ZN", "l_ZPm", "l_ZMa", "l_Zmpc", "l_Zmcc",
			"l_Zmc", "l_Zmc2", "ctoc", "curncy", "defSS", "deftab", "mstates", "$C-", "l_ZRV", "dtc", "l_Zmpct",
			"l_Zmcct", "l_brls", "l_brms", "mon", "l_ZQ", "l_defc", "l_Zmarm", "l_ZNN-adv", "l_Advs", "__cosg__",
			"l_Advl", "ADV", "trades", "trade", "loss", "subs", "gzip", "colorw", "all", "All Markets", "l_ZD", "l_SC",
			"l_MG", "l_NM", "real", "realhome", "externid", "l_zwd", "l_Zmo", "l_MF", "_mbo", "defcur", "EUR", "editp",
			"Exit", "l_MM", "byname", "pos", "l_FX", "GTC", "deflate" };
	public static final String[] messageTexts = new String[] { "stream.quotes.example", "metric", "order",
			"\n<ZTrade>", "</ZTrade>        ", "Broker Logout", "Logon Fail", "Broker Error", "Order Rejected",
			"Broker try to reconnect", "Unknown Error", "No Broker connection", " [delayed]", "Retry... ",
			"Connection Failed !", "extp", "/extp;", "extp=", "news", "Broker server is not available", "for",
			"Broker is ready !", "Soft keyboard Enabled", "Soft keyboard Disabled", "Add symbol",
			"Quote Server Error", "System Ready", "Denied", "Add index", "Top List Indexes",
			"v&c=ports&k=Top List Indexes&ie=Y&u=2000,2000,4000,4000,0,1", "login", "(today's news)", "Add account",
			"News", "P&c=", "R&c=", "-Subscription Paid-", "page", "application/octet-stream",
			"application/x-www-form-urlencoded", "market?", "Content-Encoding" };
	public static String[] debugKeys = new String[] { "debug_dpi", "debug_pad", "debug_w", "debug_h", "debug_mdesc" };
	/**
	 * Has the same length (nine) as ratioFractions, so an index chosen in one is valid in the
	 * other.
	 */
	public static final float[] ratioSizes = new float[] { 7.5F, 15.0F, 18.75F, 26.25F, 45.0F, 63.75F, 71.25F, 75.0F,
			82.5F };
	public static final String[] ratioFractions = new String[] { "8/1", "4/1", "3/1", "2/1", "1/1", "1/2", "1/3",
			"1/4", "1/8" };
	/**
	 * Index-aligned with fibPercentLabels, with ten entries each: 0.618 pairs with "61.8%", while
	 * 1.618 is rounded to "162%" and 4.236 to "424%".
	 */
	public static final double[] fibLevels = new double[] { 0.0D, 1.0D, 0.236D, 0.382D, 0.5D, 0.618D, 1.618D, 2.618D,
			4.236D, 6.854D };
	/**
	 * Holds the same ten values as fibLevels but is a separate array, so changing one leaves the
	 * other as it is.
	 */
	public static final double[] fibLevelsAlt = new double[] { 0.0D, 1.0D, 0.236D, 0.382D, 0.5D, 0.618D, 1.618D,
			2.618D, 4.236D, 6.854D };
	public static final String[] fibPercentLabels = new String[] { "0%", "100%", "23.6%", "38.2%", "50%", "61.8%",
			"162%", "262%", "424%", "685%" };
	public static final String[] sideKeys = new String[] { "buy", "sel" };
	public static final String[][] tabTitles = new String[][] { { "Calls/Puts" }, { "Expiration" } };
	public static final String[] fibLevelString = new String[] { "0,100,23.6,38.2,50,61.8,162,262,424" };
	public static final String[] alertTemplates = new String[] { "Not enough memory|Please exit.",
			"com.quarania.pub.", "Stock Alert|" };
	public static final String[] resourcePrefixes = new String[] { "/res/raw/", "/assets/fonts/" };
	public static byte[] msgCode1003 = "1003".getBytes();
	public static byte[] msgCode2091 = "2091".getBytes();
	public static byte[] msgCode2002 = "2002".getBytes();
	public static byte[] msgCode2003 = "2003".getBytes();
	public static byte[] msgCode2004 = "2004".getBytes();
	public static byte[] msgCode2005 = "2005".getBytes();
	public static byte[] msgCode2006 = "2006".getBytes();
	public static byte[] msgCode2007 = "2007".getBytes();
	public static byte[] msgCode2008 = "2008".getBytes();
	public static byte[] msgCode2009 = "2009".getBytes();
	public static byte[] msgCode2010 = "2010".getBytes();
	public static byte[] msgCode2011 = "2011".getBytes();
	public static byte[] msgCode2012 = "2012".getBytes();
	public static byte[] msgCode2013 = "2013".getBytes();
	public static byte[] msgCode2014 = "2014".getBytes();
	public static byte[] msgCode2015 = "2015".getBytes();
	public static byte[] msgCode2025 = "2025".getBytes();
	public static byte[] msgCode2026 = "2026".getBytes();
	public static byte[] msgCode2034 = "2034".getBytes();
	public static byte[] msgCode2035 = "2035".getBytes();
	public static byte[] msgCode2036 = "2036".getBytes();
	public static byte[] msgCode2040 = "2040".getBytes();
	public static byte[] msgCode2041 = "2041".getBytes();
	public static byte[] msgCode2037 = "2037".getBytes();
	public static byte[] msgCode2056 = "2056".getBytes();
	public static byte[] msgCode2084 = "2084".getBytes();
	public static byte[] msgCode2089 = "2089".getBytes();
	public static byte[] msgCode2090 = "2090".getBytes();
	public static byte[] closeBraceBytes = new byte[] { 125 };
	public static byte[] symbolKeyBytes = "\"Symbol\"".getBytes();
	public static byte[] lastTimeKeyBytes = "\"LastTime\"".getBytes();
	public static byte[] lastKeyBytes = "\"Last\"".getBytes();
	public static byte[] closeKeyBytes = "\"Close\"".getBytes();
	public static byte[] volumeKeyBytes = "\"Volume\"".getBytes();
	public static byte[] sharesKeyBytes = "\"Shares\"".getBytes();
	public static byte[] securityNameKeyBytes = "\"SecurityName\"".getBytes();
	public static final String[] requestKeys = new String[] { "", "us", "gb", "gr", "xr", "cy", "wr", "wi", "ss",
			"user", "order", "asset", "ports", "mon", "monx", "cfg", "cfgd", "ocp", "ocpr", "msgs", "mn", "mg", "ur",
			"ut", "alerts", "limits", "maker", "user.n", "user.find", "user.qin", "user.qi", "asset.fp", "lst", "lpe",
			"lpf", "logon", "warn", "subs", "__cosg__", "-CASH", "0-", "1-", "2-", "3-", "7-" };
	/** Menu texts of the symbol page: row 0 for the left label, row 1 for the right (filled from the spec). */
	public static String[][] symbolMenus;
	public static String[][] localizedTerms = new String[][] { { "index", "indices", "δείκτ", "δεικτ" },
			{ "futures", "contact", "derivaativ", "συμβόλαι", "συμβολαί", "συμβολαι", "παράγωγ", "παραγωγ", "παραγώγ" } };
	public static String[] worldMarketNames = new String[] { "World Indexes", "World Currencies" };
	public static String appTitle = "Acme Markets\u2122";
	public static String copyrightText = "(c) 2001-2018 Acme Markets Ltd";

	private static Instrument buildSymbolEntry(int kind, String symbol, int typeCode, int flags, long stamp, Engine engine) {
		
		// bindItem receives a fresh Instrument and returns the instance to use, which the rest of
		// the method configures in place.
		Instrument quote = FeedMessageParser.bindItem(kind, symbol, new Instrument(kind, symbol), engine);
		// A type code of 0 leaves the type the instance already has.
		if (typeCode != 0) {
			quote.type = typeCode;
		}

		// Flags are applied only when positive, so 0 or a negative value changes nothing.
		if (flags > 0) {
			quote.onFlag(flags);
		}

		// Type codes 70 and 89 get a fixed 0 to 0.24 range, except for kind 4.
		if (kind != 4 && (typeCode == 70 || typeCode == 89)) {
			quote.minValue = 0;
			quote.maxValue = 0.24;
		}

		if (6 == kind) {
			quote.rowLimit = 16;
		}

		quote.markTag(Engine.CODE_SN, true);
		
		// Types 67 and 80 are marked with CODE_SB and ask the engine for changes on a base code.
		// Every other type is instead linked to the rows of order table 20 that name it.
		if (typeCode == 67 || typeCode == 80) {
		
			quote.markTag(Engine.CODE_SB, true);
		
			String symCode = null;
			if (Engine.stateProvider != null) {
				// With a state provider the base code comes from Config. Without one it is the
				// text before the separator, and only when the separator index is above 0, so a
				// separator at position 0 leaves symCode null.
				symCode = Config.lookupCode(kind, symbol);
			} else {
				int sepIdx = Config.findSeparator(symbol);
				if (sepIdx > 0) {
					symCode = symbol.substring(0, sepIdx);
				}
			}

			if (symCode != null) {
				engine.requestChanges(kind, null, symCode, Engine.CODE_SB, 0, 0);
			}

			// Runs even when symCode is null, whereas the queued request above runs only with a
			// code.
			engine.requestChangesNow(kind, symCode, Engine.CODE_SB);
		
		} else {
			// Uses the same table 20 lookup as resolveSymbol, but with false as the last argument.
			OrderList orderRows =
					engine.getOrCreateTable(20, RequestNames.commandNames[0], true, false);
			String kindName = Engine.nameForId(kind);
			if (orderRows != null && kindName != null) {
				for (int i = 0; i < orderRows.size(); i++) {
					Order order = (Order) orderRows.getAt(i);
					// An order matches only if its text 9 is non-empty, text 5 equals the engine
					// name for this kind, and text 6 equals the symbol. Each match is hooked to
					// the quote with the given stamp and points back to it through sibling.
					if (order != null && order.getText(9) != null && order.getText(9).length() > 0
							&& kindName.equals(order.getText(5))
							&& symbol.equals(order.getText(6))) {
						
						quote.hook(order, stamp, engine);
						order.sibling = quote;
					}
				}
			}
		}
		
		return quote;
		
	}

	public static Instrument resolveSymbol(int kind, String symbol, Engine engine, int flags, String baseSymbol,
			double optionValue, double strikePrice) {
		
		// Without an engine nothing can be looked up or created, so the caller gets null.
		if (engine == null) {
		
			return null;
		}

		Instrument quote = (Instrument) engine.getItem(kind, symbol);

		// Only a missing entry takes the creation path. An existing entry is kept as it is, and is
		// only re-parented further down when a base symbol is passed.
		if (quote == null) {
			int typeCode = 0;
			Instrument baseQuote = null;
			if (Engine.stateProvider != null) {
				typeCode = Config.typeOf(kind, symbol);
				if (typeCode == 67 || typeCode == 80) {
					if (baseSymbol == null) {
						baseSymbol = Config.lookupCode(kind, symbol);
					}

					// x != x is true only for NaN, so a strike that is 0 or NaN is replaced, here
					// from Config.defaultPrice.
					if (strikePrice == 0.0 || strikePrice != strikePrice) {
						strikePrice = Config.defaultPrice(symbol);
					}

					if (optionValue == 0.0 || optionValue != optionValue) {
						optionValue = Config.defaultValue(kind, symbol);
					}
				}
			} else if (4 == kind) {
				int idx = Config.findSeparator(symbol);
				if (idx > 0) {
					int total = symbol.length();
					char suffix = Config.suffixLetter(symbol, idx, total);
					// Only the suffix letters 'C' and 'P' fill in the missing base symbol, strike
					// and value from the parts of the symbol itself.
					if (suffix == 'C' || suffix == 'P') {
						if (baseSymbol == null) {
							baseSymbol = symbol.substring(0, idx);
						}

						if (strikePrice == 0.0 || strikePrice != strikePrice) {
							strikePrice = Config.strikeOf(symbol, idx, total);
						}

						if (optionValue == 0.0 || optionValue != optionValue) {
							optionValue = Config.expiryOf(symbol, idx, total, true);
						}
					}

					if (idx < total) {
						String pre = symbol.substring(0, idx);
						
						// A symbol ending in X or Y maps to the prefix plus "_X" or "_Y", so the
						// two variants get separate base entries. That base entry is looked up, or
						// created with type 85, and later becomes the new entry's fallback.
						if (symbol.endsWith("X")) {
							
							pre += "_X";
						
						} else if (symbol.endsWith("Y")) {
						
							pre += "_Y";
						}
						
						baseQuote = (Instrument) engine.getItem(kind, pre);
						if (baseQuote == null) {
							baseQuote =
									buildSymbolEntry(kind, pre, 85, flags, Config.now(), engine);
						}
					}

					// The type code becomes the suffix character for any suffix, not only 'C' or
					// 'P', so the type checks below compare against that character's value.
					typeCode = suffix;
				}
			}

			quote = buildSymbolEntry(kind, symbol, typeCode, flags, Config.now(), engine);
			// Strike and value are stored in slots 40 and 39 only when they are non-zero and not
			// NaN, so an unset value leaves the slot untouched.
			if (strikePrice != 0.0 && strikePrice == strikePrice) {
				quote.values[40] = strikePrice;
			}

			if (optionValue != 0.0 && optionValue == optionValue) {
				quote.values[39] = optionValue;
			}

			if (baseQuote != null) {
				quote.fallback = baseQuote;
			}
		
			if (quote.type == 67 || quote.type == 80) {
				
				Instrument parent = null;
				
				// A parent is looked up or created, with type 85, only when a base symbol is
				// known; otherwise parent stays null.
				if (baseSymbol != null) {
					
					parent = (Instrument) engine.getItem(kind, baseSymbol);
					
					if (parent == null) {
						
						parent = buildSymbolEntry(kind, baseSymbol, 85, flags, Config.now(), engine);
					}
					
					quote.parent4 = parent;
				}

				// A threshold of 0 disables the value check below. Otherwise the sub-list is
				// linked only when the value is 0 or at least the threshold; for example, with
				// threshold 5, a value of 3 is skipped and a value of 7 is linked.
				double valueThreshold = Config.engine.getStateValue(kind);

				if (quote.type == 67) {
					
					// The partner symbol swaps the last char 67 for 'P'. An index of 0 is skipped,
					// so a symbol that starts with that char gets no partner.
					int cIdx = symbol.lastIndexOf(67);
					
					if (cIdx > 0) {
						
						String pSymbol = symbol.substring(0, cIdx) + 'P' + symbol.substring(cIdx + 1);
						
						Instrument partner = (Instrument) engine.getItem(kind, pSymbol);
						
						// A newly created partner copies strike, value, fallback and parent from
						// this entry. Only this entry's alternate is set here; the partner's
						// alternate is left as it was.
						if (partner == null) {
							
							partner = buildSymbolEntry(kind, pSymbol, 80, flags, Config.now(), engine);
							partner.parent4 = parent;
							if (strikePrice != 0.0 && strikePrice == strikePrice) {
								partner.values[40] = strikePrice;
							}
							if (optionValue != 0.0 && optionValue == optionValue) {
								partner.values[39] = optionValue;
							}
							partner.fallback = baseQuote;
							partner.parent4 = parent;
						}

						quote.alternate = partner;
					}

					if (valueThreshold == 0.0 || optionValue == 0.0 || optionValue >= valueThreshold) {
						
						OrderList tracked = Instrument.obtain(quote, baseSymbol, engine);
						
						if (parent != null) {
							// Adding 0.5 before the int cast rounds a non-negative slot-39 value
							// half up: 12.5 gives 13 and 12.4 gives 12.
							parent.addNote((int) (quote.values[39] + 0.5));
						}
						
						parent.childUpdates = tracked;
						
						// Only this branch advances Engine.nextSequence and gives the sub-list a
						// new segment number; the type-80 branch does not.
						tracked.setSegment(++Engine.nextSequence);
					}
					
				} else if (quote.type == 80) {
					
					// Mirrors the type-67 branch: the last char 80 is swapped for 'C', and a newly
					// created partner gets this entry as its alternate.
					int pIdx = symbol.lastIndexOf(80);
					
					if (pIdx > 0) {
						
						String cSymbol = symbol.substring(0, pIdx) + 'C' + symbol.substring(pIdx + 1);
						Instrument partner = (Instrument) engine.getItem(kind, cSymbol);
						
						if (partner == null) {
							
							partner = buildSymbolEntry(kind, cSymbol, 67, flags, Config.now(), engine);
							partner.parent4 = parent;
							if (strikePrice != 0.0 && strikePrice == strikePrice) {
								partner.values[40] = strikePrice;
							}
							if (optionValue != 0.0 && optionValue == optionValue) {
								partner.values[39] = optionValue;
							}
							partner.alternate = quote;
							partner.fallback = baseQuote;
							partner.parent4 = parent;
						}
						
						if (valueThreshold == 0.0 || optionValue == 0.0 || optionValue >= valueThreshold) {
							
							// The sub-list and the parent note come from the partner, so a type-80
							// entry is tracked through its type-67 counterpart.
							OrderList subList = Instrument.obtain(partner, baseSymbol, engine);
							
							if (parent != null) {
								parent.addNote((int) (partner.values[39] + 0.5));
							}
							
							parent.childUpdates = subList;
						}
					}
				}
			}

			// Here the table is fetched with true as the last argument, and its minValue goes up
			// by one for each entry created on this path.
			OrderList requestList =
					engine.getOrCreateTable(20, RequestNames.commandNames[0], true, true);
			if (requestList != null) {
				requestList.minValue = requestList.minValue + 1L;
			}

			return quote;

		} else if (baseSymbol != null) {
			if (quote.type == 67 || quote.type == 80) {
				Instrument currentParent = quote.parent4;
				// A parent is reassigned only when none is set or its name differs from the base
				// symbol passed in, so repeated calls with the same base change nothing.
				if (currentParent == null || !baseSymbol.equals(currentParent.name)) {
					Instrument parent = (Instrument) engine.getItem(kind, baseSymbol);
					if (parent == null) {
						// A newly created parent takes its flags from engine.getStateCode(kind),
						// not from the caller.
						parent = buildSymbolEntry(kind, baseSymbol, 85, engine.getStateCode(kind),
								Config.now(), engine);
					}

					quote.parent4 = parent;
					double valueThreshold = Config.engine.getStateValue(kind);
					
					// The gate uses the optionValue argument, which is not filled in on this path,
					// so a caller passing 0 always passes it.
					if (valueThreshold == 0.0 || optionValue == 0.0 || optionValue >= valueThreshold) {
						
						OrderList subList = Instrument.obtain(quote, baseSymbol, engine);
						
						if (parent != null) {
							parent.addNote((int) (quote.values[39] + 0.5));
						}
						
						parent.childUpdates = subList;
					}
				}
			}

			
		}
		
		return quote;

	}

	public static String translateColumnName(int idx, int mode, String text) {
		
		// Only modes below 64 with column index 0 are renamed; for example, mode 10, index 0 and
		// "Ask" give "Price", while mode 64 gives null.
		if (mode < 64) {
			
			if (idx == 0) {
				
				if ("Bid".equals(text) || "Ask".equals(text)) {
					return "Price";
				}
				
				// Two fixed escaped texts map to a third, alongside the Bid/Ask rule above.
				if ("\u0391\u03b3\u03bf\u03c1\u03ac".equals(text)
						|| "\u03a0\u03ce\u03bb\u03b7\u03c3\u03b7".equals(text)) {
					return "\u03a4\u03b9\u03bc\u03ae";
				}
			}
		}

		// Null means the caller keeps its own text.
		return null;
		
	}

	public static String findMappedValue(String input) {
		
		if (input != null) {
			
			for (int i = 0; i < ListTables.rowNames.length; i++) {
				
				if (ListTables.rowNames[i] != null) {
					
					// Each row is read in groups of four: a key at a multiple of 4 and its value
					// three places later. Leftover entries are skipped, so in a row
					// {"a","b","c","d","e"} the key "a" gives "d" and "e" is never a key.
					for (int j = 0; j + 3 < ListTables.rowNames[i].length; j += 4) {
						
						// Rows are scanned in order and the first match wins, even if a later row
						// has the same key.
						if (input.equals(ListTables.rowNames[i][j])) {
							return ListTables.rowNames[i][j + 3];
						}
					}
				}
			}
		}
		
		return null;
		
	}

	public static String remapSymbolText(String input) {
		
		String data = input;
		
		if (data != null) {
			
			boolean notFound = true;
			
			// groupNames[2] holds exact key/value pairs, and an odd trailing element is ignored.
			for (int i = 0; i + 1 < ListTables.groupNames[2].length; i += 2) {
				
				if (data.equals(ListTables.groupNames[2][i])) {
					
					data = ListTables.groupNames[2][i + 1];
					notFound = false;
					break;
				}
			}
			
			// an exact match is final; otherwise try a partial replacement
			if (!notFound) { 
				
				return data;
			}
		
			// The first groupNames[3] key found anywhere in the text is replaced, at its first
			// occurrence only, and the loop stops. For example, with the pair ("-X", "_Y"),
			// "ABC-X" becomes "ABC_Y". Text with no match comes back unchanged.
			for (int i = 0; i + 1 < ListTables.groupNames[3].length; i += 2) {
				
				int idx = data.indexOf(ListTables.groupNames[3][i]);
				
				if (idx >= 0) {
					
					int keyLen = ListTables.groupNames[3][i].length();
					// The empty-string guards at either end keep substring from being called with
					// an index at the very edge of the text.
					String before = idx == 0 ? "" : data.substring(0, idx);
					String after = idx + keyLen >= data.length() ? "" : data.substring(idx + keyLen);
					data = before + ListTables.groupNames[3][i + 1] + after;
					break;
				}
			}
		}

		return data;
		
	}

	public static boolean isBuySellKey(String key) {
		
		// Accepts both sideKeys values, with or without a leading '^'. A null key gives false,
		// because equals on a literal returns false for null.
		return "buy".equals(key) || "sel".equals(key) || "^buy".equals(key) || "^sel".equals(key);
		
	}

}
