// Stand-in for the broker's data server (the app's data requests and QuoteStreamer's feed), for local runs and tests.
package com.quarania.stubs;

import java.io.*;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.Inflater;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A small HTTP server on 127.0.0.1 that answers the app's requests in the client's {@code <zt>...</zt>}
 * format (FeedMessageParser/TokenInputStream: a tag, then rows ended by ';' with fields split by ','),
 * plus the CSV bars/ticks and JSON last quotes QuoteStreamer reads, and the HTML page of messages and news
 * the client's HTML panel shows. Every reply comes from its own
 * state (symbols whose prices move on each stream poll, pages, portfolios, orders, MM's settings, messages,
 * news) and from what the request carries.
 *
 * <p>The first path segment names the request type (a type's URL is "/" + its name); parameters come
 * query style ({@code ?S=a;b&Q=sbsc[1]sc&P=1}) or path style ({@code /S;a;b/Q;sbsc}). A session is
 * the Cookie header (after any "name=", up to the first '.'), bound to the user by a good logon.
 * Each reply carries {@code X-DH: AES,base,modulus,serverPublic} (hex, in SessionCrypto.open's order):
 * a client whose cookie is SessionCrypto's token ({@code hexPublic.payload}) shares the AES-192 key
 * that decrypts its D23/D6R POST bodies.
 *
 * <p>Run: {@code java -cp target/classes com.quarania.stubs.DataServer [port] [user] [password]}.
 */
public class DataServer {
    static final int PAGE = 20;
    final Random rnd = new Random(7);
    final Map<String, Sym> symbols = new LinkedHashMap<>();   // "market:symbol"
    final Map<String, User> users = new HashMap<>(), sessions = new HashMap<>();
    final List<Object[]> news = new ArrayList<>();            // seq, time, market, symbol, headline, text
    final BigInteger dhMod = BigInteger.probablePrime(512, rnd), dhBase = BigInteger.TWO,
            dhSecret = new BigInteger(256, rnd), dhPublic = dhBase.modPow(dhSecret, dhMod);
    static long seq = 1;   // the stream position, rising from one stand-in to the next in a process as a server's does across restarts
    int nextOrder = 101, nextPort = 1;   // order (and fill) ids as a server numbers them: above 1..32, the ids MC gives its what-if rows
    /**
     * Today's session, minutes of the day: two hours (a phone's intraday chart spans a session, so that its minute bars
     * lie apart), the first ninety minutes of them before the stand-in started, which has traded since the open.
     */
    final int open, close;
    ServerSocket socket;
    ExecutorService pool;

    static final class Sym {
        String market, name, caption, exch;
        double prev, open, high, low, last;
        long volume, changed;
        long shares;                                      // shares outstanding; 0 for a market's index
        final List<double[]> books = new ArrayList<>();   // yyyymmdd, revenue, net income, dividends, equity, 1 for a quarter
        int newsLevel;                                    // largest whole percent move reported
        final List<double[]> days = new ArrayList<>();    // yyyymmdd, open, high, low, close, volume
        final List<double[]> ticks = new ArrayList<>();   // millis, price, size, stream position
    }

    static final class User {
        String name, password;
        int id;
        final Map<String, List<String>> pages = new LinkedHashMap<>();   // page -> account names
        final Map<String, Port> ports = new LinkedHashMap<>();
        final List<Order> orders = new ArrayList<>();
        final Map<String, double[]> makers = new LinkedHashMap<>();       // MM's settings: "market:symbol" -> its 8 values
        final List<Object[]> messages = new ArrayList<>();                // seq, time, market, symbol, title, text
        final List<String[]> subs = new ArrayList<>();                    // order id, product, purchase state
        final Set<String> blocks = new HashSet<>();                       // the block quotes asked for, "market:name", which polls carry on
        final Map<String, Set<String>> streamed = new HashMap<>();        // "market:symbol" -> what was asked of it that polls carry on: sO its book, sA its deals (ls, sI)
        final Set<String> chains = new HashSet<>();                       // the roots whose option quotes were asked for (ocpr), which polls carry on
    }

    /** An account's name: its prefix and the user's id ("user_" + id names the client's own root portfolio, which it keeps itself). */
    static final String ACCOUNT = "acct_";

    static final class Port {
        String name, currency = "USD";
        String title, group;                                              // a virtual portfolio: its title and account
        double cash;
        boolean sms;                                                      // an account's "SMS on trade"
        final Map<String, double[]> positions = new LinkedHashMap<>();    // "market:symbol" -> qty, average
    }

    static final class Order {
        int id;
        String port, side, market, symbol, status = "O";
        double qty, price;
        long time;
    }

    /** Holds one user, who logs on with this name and password, and a few symbols of three markets. */
    public DataServer(String user, String password) {
        String[][] seed = {{"us", "ACME", "Acme Corp", "NYSE"}, {"us", "BOLT", "Bolt Motors", "NASDAQ"},
                {"us", "CRUX", "Crux Software", "NASDAQ"}, {"us", "DYNA", "Dyna Energy", "NYSE"},
                {"us", "ECHO", "Echo Media", "NYSE"}, {"gb", "FERN", "Fern Holdings", "LSE"},
                {"gb", "GALE", "Gale Shipping", "LSE"}, {"gb", "HALO", "Halo Pharma", "LSE"},
                {"xr", "ACME", "Acme Corp options", "DERIV"}};   // xr: the derivatives market, whose symbols have option chains (so)
        Calendar c = Calendar.getInstance();
        long started = c.getTimeInMillis();
        open = Math.max(0, (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) / 5 * 5 - 90);
        close = Math.min(24 * 60 - 1, open + 120);   // 23:59 at the latest: the day's axis ends there (a time of 24:00 is none)
        for (String[] s : seed) {
            Sym y = new Sym();
            y.market = s[0]; y.name = s[1]; y.caption = s[2]; y.exch = s[3];
            double p = round(20 + rnd.nextInt(200) + rnd.nextDouble());
            for (int d = 90; d > 0; d--) {   // daily bars of the last 90 days' weekdays, a random walk up to today
                c.setTimeInMillis(System.currentTimeMillis() - 86400000L * d);
                if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) continue;
                double cl = round(p * (1 + rnd.nextGaussian() * 0.012));
                y.days.add(new double[]{date(c.getTimeInMillis()), p, round(Math.max(p, cl) * 1.004), round(Math.min(p, cl) * 0.996), cl, 100000 + rnd.nextInt(900000)});
                p = cl;
            }
            y.prev = y.open = y.high = y.low = y.last = p;
            c.setTimeInMillis(started);
            c.set(Calendar.HOUR_OF_DAY, open / 60);
            c.set(Calendar.MINUTE, open % 60);
            c.set(Calendar.SECOND, 0);
            for (long t = c.getTimeInMillis() + rnd.nextInt(20000); t < started; t += 20000) move(y, t);   // the day so far: a trade about every 20 s
            symbols.put(s[0] + ":" + s[1], y);
            double before = y.days.get(y.days.size() - 2)[4], pct = Math.round((p - before) / before * 1000) / 10.0;   // the last session's move
            news.add(new Object[]{++seq, System.currentTimeMillis() / 1000, y.market, y.name, y.name + " closed at " + plain(p) + " (" + (pct > 0 ? "+" : "") + pct + "%)",
                    y.caption + " closed at " + plain(p) + ", after " + plain(before) + " the session before."});
        }
        User u = new User();
        u.name = user; u.password = password; u.id = 1001;
        Port acc = new Port();
        acc.name = ACCOUNT + u.id; acc.cash = 100000;
        u.ports.put(acc.name, acc);
        Order first = new Order();                                     // the account's first trade, filled today
        first.id = nextOrder++; first.port = acc.name; first.side = "B"; first.market = "us"; first.symbol = "ACME";
        first.qty = 100; first.price = symbols.get("us:ACME").days.get(symbols.get("us:ACME").days.size() - 1)[4];
        first.time = System.currentTimeMillis() / 1000; first.status = "F";
        u.orders.add(first);
        book(acc, symbols.get("us:ACME"), first.qty, first.price);
        Port demo = new Port();                                        // a virtual portfolio of the account, one holding
        demo.name = "vp" + nextPort++; demo.group = acc.name; demo.title = "Demo"; demo.cash = 10000;
        u.ports.put(demo.name, demo);
        book(demo, symbols.get("us:ACME"), 100, symbols.get("us:ACME").last);
        u.pages.put("Main", new ArrayList<>(List.of(acc.name)));
        users.put(user, u);
        fundamentals();
    }

    /**
     * Each stock's shares and books (five years, four quarters, scaled to its price), and each market's index: the
     * average of its stocks' daily closes times ten.
     */
    void fundamentals() {
        for (String m : markets()) {
            Sym x = new Sym();
            x.market = m; x.name = "$" + m.toUpperCase(); x.caption = m.toUpperCase() + " Composite"; x.exch = "INDEX";
            List<Sym> members = new ArrayList<>();
            for (Sym y : symbols.values()) if (y.market.equals(m)) members.add(y);
            for (int d = 0; d < members.get(0).days.size(); d++) {
                double[] bar = {members.get(0).days.get(d)[0], 0, 0, 0, 0, 0};
                for (Sym y : members) for (int k = 1; k < 6; k++) bar[k] += k < 5 ? 10 * y.days.get(d)[k] / members.size() : y.days.get(d)[k];   // prices, volume
                for (int k = 1; k < 5; k++) bar[k] = round(bar[k]);
                x.days.add(bar);
                x.prev = x.open = x.high = x.low = x.last = bar[4];
            }
            for (Sym y : members) {
                y.shares = (5 + rnd.nextInt(95)) * 10000000L;
                double sales = y.shares * y.last * (0.3 + rnd.nextDouble()), margin = 0.05 + rnd.nextDouble() * 0.15;
                Calendar c = Calendar.getInstance();
                for (int i = 8; i > 0; i--) {   // years 5..1 back, then the last four quarters
                    boolean quarter = i < 5;
                    double r = Math.round(quarter ? sales / 4 * (1 - 0.015 * i) : sales / Math.pow(1.06, i - 4)), n = Math.round(r * margin);
                    c.setTimeInMillis(System.currentTimeMillis());
                    c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH) / 3 * 3, 1);
                    if (quarter) c.add(Calendar.MONTH, -3 * (i - 1)); else c.set(c.get(Calendar.YEAR) - (i - 4) + 1, 0, 1);
                    c.add(Calendar.DATE, -1);
                    y.books.add(new double[]{date(c.getTimeInMillis()), r, n, Math.round(n * 0.4), Math.round(sales * 0.6 + r * margin * 8), quarter ? 1 : 0});
                }
            }
            symbols.put(m + ":" + x.name, x);
        }
    }

    /** The subscription orders the app reported for a user: order id, product, purchase state. */
    public synchronized List<String[]> subscriptionOrders(String user) {
        return new ArrayList<>(users.get(user).subs);
    }

    // ---- lifecycle

    public synchronized void start(int port) throws IOException {
        ServerSocket s = socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool = Executors.newCachedThreadPool();
        pool.execute(() -> {
            while (!s.isClosed()) {
                try { Socket c = s.accept(); pool.execute(() -> serve(c)); } catch (IOException | RejectedExecutionException e) { /* stopped */ }
            }
        });
    }

    public synchronized void stop() {
        try { if (socket != null) socket.close(); } catch (IOException e) { /* already closed */ }
        if (pool != null) pool.shutdownNow();
        socket = null;
    }

    public synchronized int getPort() {
        return socket == null ? -1 : socket.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        DataServer server = new DataServer(args.length > 1 ? args[1] : "demo", args.length > 2 ? args[2] : "demo");
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("DataServer on 127.0.0.1:" + server.getPort());
    }

    // ---- HTTP: one request per connection, which is closed after the reply

    void serve(Socket c) {
        try (c) {
            c.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] line = readLine(in).split(" ");
            Map<String, String> head = new HashMap<>();
            for (String h; !(h = readLine(in)).isEmpty(); )
                if (h.indexOf(':') > 0) head.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
            byte[] body = in.readNBytes(Integer.parseInt(head.getOrDefault("content-length", "0")));
            String[] setCookie = {null};
            byte[] out = answer(line.length > 1 ? line[1] : "/", head.get("cookie"), body, setCookie).getBytes(StandardCharsets.ISO_8859_1);
            String resp = "HTTP/1.1 200 OK\r\nContent-Type: " + (out.length > 0 && out[0] == '<' ? "application/octet-stream" : "text/plain")
                    + "\r\nContent-Length: " + out.length + "\r\nConnection: close\r\nX-DH: AES," + dhBase.toString(16) + ","
                    + dhMod.toString(16) + "," + dhPublic.toString(16) + (setCookie[0] == null ? "" : "\r\nSet-Cookie: " + setCookie[0]) + "\r\n\r\n";
            OutputStream o = c.getOutputStream();
            o.write(resp.getBytes(StandardCharsets.ISO_8859_1));
            o.write(out);
            o.flush();
        } catch (Exception e) {
            System.err.println("DataServer: " + e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) >= 0 && b != '\n'; ) if (b != '\r') sb.append((char) b);
        return sb.toString();
    }

    // ---- dispatch by request type

    synchronized String answer(String target, String cookie, byte[] body, String[] setCookie) {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q), type = "";
        Map<String, String> p = new LinkedHashMap<>();
        for (String s : path.split("/")) {
            int semi = s.indexOf(';');
            if (type.isEmpty() && semi < 0) type = s;
            else if (semi > 0) p.put(dec(s.substring(0, semi)), dec(s.substring(semi + 1)));
        }
        if (q >= 0) for (String kv : target.substring(q + 1).split("&"))
            if (kv.indexOf('=') > 0) p.put(dec(kv.substring(0, kv.indexOf('='))), dec(kv.substring(kv.indexOf('=') + 1)));
        if (path.contains("GetDayBars") || path.contains("GetMinBars") || path.contains("GetTickBars")) return csv(path, p);
        if (type.equals("quotes")) return json(dec(path.substring(path.lastIndexOf('/') + 1)));
        String sid = cookie == null ? null : cookie.substring(cookie.lastIndexOf('=') + 1).split("\\.")[0].trim();
        User u = sid == null ? null : sessions.get(sid);
        String text = unframe(body, sid);
        StringBuilder r = new StringBuilder("<zt>");
        if ("on".equals(p.get("OFF"))) {                   // logoff (ListTables' "?OFF=on")
            if (sid != null) sessions.remove(sid);
            r.append("<GOLogon>");
        } else if (type.equals("logon")) {
            logon(p, sid, setCookie, r);
        } else if (type.startsWith("mon")) {
            stream(p, u, r);
        } else if (type.startsWith("cfg")) {               // subscribes the markets, messages and news
            for (String m : markets()) row(r.append("<cfg>"), ';', m, seq);
            orderLists(r);
            row(r.append("<cfg>msgs,0;<cfg>mn,0;<tout>"), ';', "srv", System.currentTimeMillis() / 1000);
        } else if (type.equals("ss")) {
            search(p.getOrDefault("S", ""), p.getOrDefault("Q", ""), r);
        } else if (type.equals("mn")) {
            news(0, r);
        } else if (type.equals("ocpr")) {
            for (String n : names(p)) {
                optionQuotes(n, u, r);
                if (u != null) u.chains.add(n);
            }
        } else if (markets().contains(type)) {
            market(type, p, u, r);
        } else if (u == null) {                            // account data needs a session
            r.append("<GOLogon>");
        } else if (type.equals("user")) {
            for (String n : names(p)) if (n.startsWith("userh_")) history(u, n, r);
                else if (u.ports.containsKey(n)) {
                    if ("sm".equals(p.get("Q"))) account(u, u.ports.get(n)).sms = "1".equals(p.get("V"));   // PI's toggle
                    if ("pa".equals(p.get("Q"))) transactions(u, u.ports.get(n), (int) num(p.get("P")), r);
                    else portfolio(u.ports.get(n), r);
                } else if (n.startsWith("listof")) list("user", n, "user", "kl", accounts(u), 0, r.append("<m>user;"));
        } else if (type.equals("asset")) {
            pages(u, p, r);
        } else if (type.equals("editp")) {
            editPortfolio(u, p, r);
        } else if (type.equals("order") && p.containsKey("S")) {   // the dialog on an open order
            cancel(u, p, r);
        } else if (type.equals("order")) {
            order(u, field(text, "ZTrade", ";"), r);
        } else if (type.equals("maker")) {
            maker(u, p, r);
        } else if (type.equals("limits")) {                // MM asks for a symbol's saved settings (Q=sq)
            for (String n : names(p)) settings(u, sym(p.get("M"), n), r);
        } else if (type.equals("msgs")) {                  // TradePanel's note: 0;'symbol';'text'
            String[] f = field(text, "ZTrade", ";");
            if (f.length == 0 && !p.containsKey("S")) return page(u);
            if (f.length > 2) message(u, sym(null, unquote(f[1])), "Note", unquote(f[2]));
            messages(u, 0, r.append("<m>msgs;"));
        } else if (type.equals("subs")) {                  // store&build&order id&product&purchase state&...
            String[] f = field(text, "subsorder", "&");
            if (f.length > 4) u.subs.add(new String[]{f[2], f[3], f[4]});
            r.append("<m>subs;<ls>0,subs,").append(u.name).append(",subs,kl;");
            for (String[] s : u.subs) row(r, ';', s[0], quoted(s[1] + " " + s[2]));
        }
        return r.append("</zt>").toString();
    }

    // ---- logon, stream, markets

    void logon(Map<String, String> p, String sid, String[] setCookie, StringBuilder r) {
        User u = users.get(p.getOrDefault("S", ""));
        if (u == null || !u.password.equals(p.getOrDefault("Q", ""))) {
            r.append("<Warning>'Logon refused: unknown user or wrong password';1;<GOLogon>");
            return;
        }
        if (sid == null) setCookie[0] = "zts=" + (sid = Long.toHexString(rnd.nextLong() & Long.MAX_VALUE));
        sessions.put(sid, u);
        columns(r);
        row(r.append("<orstate>").append(u.id).append(";<tout>"), ';', "srv", System.currentTimeMillis() / 1000);
        portfolio(u.ports.get(ACCOUNT + u.id), r);
    }

    /** The config table cfgd "cols": per column set of the spec's "mdata", its columns as text, flags, width triples. */
    static void columns(StringBuilder r) {
        r.append("<ls>0,cfgd,cols,cfgd,kv;");
        row(r, ';', "x7-m", quoted("Symbol,N,80,Chg,N,60,Last,N,60"));
        // quotes by ShiftIndicator's ids: 1 the date, 3 to 10 the close, open, high, low, volume, turnover, change ratio, change
        row(r, ';', "q-m", quoted("Symbol,A,80,Date,D,80,Last,N,60,Close,N,60,Open,N,60,High,N,60,Low,N,60,Volume,I,70,Turnover,I,80,Chg %,P,50,Chg,N,50"));
        row(r, ';', "x3-m", quoted(catalogue(10, STAT_COLUMNS)));   // a market's statistics by RatioIndicator's kinds,
        row(r, ';', "x3-g", quoted("stat,sc,0,11"));                // which ask for the statistics as a quote (sc)
        row(r, ';', "w-m", quoted("Price,N,60,Qty,I,60,Diff %,P,50"));   // a book level: price, size, distance from the reference price
        // a price alert (PriceAlert's display fields): symbol, on, one text per condition of ListTables.S.1, notes
        row(r, ';', "x4-m", quoted("Symbol,A,70,Active,k,40,Price,A,80,Change,A,80,Volume,A,80,Ratio,A,80,Notes,A,80"));
        // ColumnModel.computeBasic's ids over an order's fields (3 market, 4 symbol, 5 quantity, 6 price, 7 amount, 8 fee, 9 order id)
        row(r, ';', "pn-m", quoted("Portfolio,A,80,Side,A,40,Market,A,40,Symbol,A,80,Type,A,60,Order,I,50,Amount,N,70,Fee,N,50,Price,N,60,Qty,N,60"));
        row(r, ';', "inf-m", quoted("Portfolio,A,80,Account,A,100,Currency,A,60"));   // a portfolio's info (PI): its id, account, currency
        row(r, ';', "pp-m", quoted(catalogue(48, POSITION_COLUMNS)));   // column sets by id, as ColumnModel computes them
        row(r, ';', "ps-m", quoted(catalogue(34, SUMMARY_COLUMNS)));
        row(r, ';', "po-m", quoted(catalogue(16, ORDER_COLUMNS)));
        row(r, ';', "pt-m", quoted(catalogue(11, TRADE_COLUMNS)));
        row(r, ';', "x6-m", quoted(catalogue(8, DEAL_COLUMNS)));    // deal lists (VR's block quotes) by ChartIndicator2's kinds
        r.append("<ls>0,cfgd,m2dv,cfgd,kv;");              // the security page's quote list (VD): a layout of q per tab (BrowserPanel.style)
        for (String tab : new String[]{"Chart", "Depth", "Trades", "Full"}) row(r, ';', tab, quoted("0,2,10,9,4,5,6,7"));
        r.append("<ls>0,cfgd,m2wv,cfgd,kv;");              // the symbol folders' list (VW): a layout of q per tab
        for (String[] tab : new String[][]{{"Quotes", "0,2,10,9"}, {"Range", "0,4,5,6"}, {"Volume", "0,2,7,8"}, {"Close", "0,3,2,1"}}) row(r, ';', tab[0], quoted(tab[1]));
    }

    static final Map<Integer, String> DEAL_COLUMNS = Map.of(0, "Time,T,60", 1, "Price,N,50", 2, "Size,I,40", 4, "Range,A,100", 5, "Value,I,60",
            6, "Symbol,A,50");
    static final Map<Integer, String> STAT_COLUMNS = Map.of(0, "Volume,N,80", 6, "Up,N,40", 7, "Down,N,40", 9, "Up/down,N,40");
    static final Map<Integer, String> POSITION_COLUMNS = Map.of(0, "Symbol,A,80", 7, "Qty,N,60", 8, "Avg,N,60", 9, "Cost,N,70",
            11, "Value,N,70", 45, "Chg,U,20", 47, "Last,N,60");
    static final Map<Integer, String> SUMMARY_COLUMNS = Map.of(0, "Portfolio,A,80", 2, "Name,A,100", 4, "Currency,A,50", 10, "Cash,Nu,80",
            17, "Total,Nu,80", 18, "Value,Nu,80", 22, "Gain,Nu,70", 23, "Day,Nu,70");   // u: summed in a list's totals row
    static final Map<Integer, String> ORDER_COLUMNS = Map.of(3, "Side,A,30", 7, "Status,A,40", 13, "Symbol,A,50", 14, "Qty,N,50", 15, "Price,N,50");
    static final Map<Integer, String> TRADE_COLUMNS = Map.of(4, "Side,A,30", 6, "Symbol,A,50", 7, "Qty,N,50", 8, "Price,N,50", 10, "Time,A,60");

    /** A column set's text, flags, width triples for ids 0..n-1: the named ones, the rest without a caption. */
    static String catalogue(int n, Map<Integer, String> named) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(i > 0 ? "," : "").append(named.getOrDefault(i, ",N,60"));
        return b.toString();
    }

    /** The order page's (FX) value lists per market, as value,label pairs: 2 the sides, 4 the validities. */
    void orderLists(StringBuilder r) {
        r.append("<ls>0,cfg,orders,cfg,kv;");
        for (String m : markets()) {
            row(r, ';', m + 2, quoted("B,Buy,S,Sell,SS,Short"));
            row(r, ';', m + 4, quoted("D,Day,P,Good till cancelled"));
        }
    }

    /** One poll: a type=since (or type;since) parameter per subscribed type; markets move, changes since are sent. */
    void stream(Map<String, String> p, User u, StringBuilder r) {
        long now = System.currentTimeMillis();
        row(r.append("<tout>"), ';', "srv", now / 1000);
        for (Map.Entry<String, String> e : p.entrySet()) {
            String t = e.getKey().endsWith("L") ? e.getKey().substring(0, e.getKey().length() - 1) : e.getKey();
            long since = (long) num(e.getValue());
            if (markets().contains(t)) {
                for (Sym y : symbols.values()) if (y.market.equals(t)) move(y, now);
                state(t, r);
                for (Sym y : symbols.values()) if (y.market.equals(t) && y.changed > since) {   // a changed quote, then its book and deals since, when asked for
                    quote(y, "sc", u, r.append("<s>").append(y.name).append(';'));
                    for (String code : u == null ? Set.<String>of() : u.streamed.getOrDefault(t + ":" + y.name, Set.of()))
                        if (code.equals("sO")) quote(y, code, u, r); else deals(y, since, r);
                    r.append("</s>");
                    if (u != null && u.chains.contains(y.name)) optionQuotes(y.name, u, r);
                }
                statistics(t, u, r);
                for (String b : BLOCKS) if (u != null && u.blocks.contains(t + ":" + b)) blocks(t, b, since, r);
            } else if (t.equals("msgs") && u != null) {
                messages(u, since, state(t, r));
            } else if (t.equals("mn")) {
                news(since, state(t, r));
            }
        }
    }

    /**
     * The table's state: today (the bars' date), market status 1 (open: quotes show their last price), in columns 4 and
     * 5 the session's open and close (date.hhmm; intraday charts span it) and in column 7 the stream position to poll from.
     */
    StringBuilder state(String table, StringBuilder r) {
        long today = date(System.currentTimeMillis());
        return row(r.append("<m>").append(table).append(";<mnstate>"), ';', today, 1, 0, 0,
                today + (open / 60 * 100 + open % 60) / 10000.0, today + (close / 60 * 100 + close % 60) / 10000.0, 0, seq, 0);
    }

    /** S=names, Q=codes per name: quote codes for symbols, "ls"/"lp" (page P) for the market's list. */
    void market(String m, Map<String, String> p, User u, StringBuilder r) {
        state(m, r);
        List<String> names = names(p);
        String[] codes = codes(p.getOrDefault("Q", ""), names.size());
        int page = (int) num(p.get("P"));
        for (int i = 0; i < names.size(); i++) {
            Sym y = symbols.get(m + ":" + names.get(i));
            if (y != null) {
                r.append("<s>").append(y.name).append(';');
                for (int k = 0; k + 1 < codes[i].length(); k += 2) {
                    String code = codes[i].substring(k, k + 2);
                    quote(y, code, u, r);
                    if (u != null && (code.equals("sO") || code.equals("ls") || code.equals("sI")))   // polls carry them on
                        u.streamed.computeIfAbsent(m + ":" + y.name, x -> new HashSet<>()).add(code.equals("sO") ? code : "sA");
                }
                r.append("</s>");
            } else if (names.get(i).equals(STATISTICS)) {
                statistics(m, u, r);
            } else if (Arrays.asList(BLOCKS).contains(names.get(i)) && codes[i].contains("sA")) {
                blocks(m, names.get(i), 0, r);
                if (u != null) u.blocks.add(m + ":" + names.get(i));
            } else if (codes[i].contains("ls") || codes[i].contains("lp") || codes[i].contains("lb")) {
                List<String> all = board(m, names.get(i));
                list(m, names.get(i), m, "kl", all.subList(Math.min(all.size(), page * PAGE), Math.min(all.size(), page * PAGE + PAGE)), page * PAGE, r);
                for (String row : all.subList(Math.min(all.size(), page * PAGE), Math.min(all.size(), page * PAGE + PAGE))) {   // the other codes for each row
                    r.append("<s>").append(row, 0, row.indexOf(',')).append(';');
                    for (int k = 0; k + 1 < codes[i].length(); k += 2) quote(symbols.get(m + ":" + row.substring(0, row.indexOf(','))), codes[i].substring(k, k + 2), u, r);
                    r.append("</s>");
                }
            }
        }
    }

    /** The name of a market's statistics, which StatView and ChartView2 list. */
    static final String STATISTICS = "$$STAT";

    /** The market's statistics as a quote (RatioIndicator reads its high, low and volume): the stocks that are up as its high, down as its low, and their volume. */
    void statistics(String m, User u, StringBuilder r) {
        Sym s = new Sym();
        s.market = m; s.name = STATISTICS;
        for (Sym y : symbols.values()) if (y.market.equals(m) && y.shares > 0) {
            if (y.last > y.prev) s.high++; else if (y.last < y.prev) s.low++;
            s.volume += y.volume;
            s.changed = Math.max(s.changed, y.changed);
        }
        quote(s, "sc", u, r.append("<s>").append(STATISTICS).append(';')).append("</s>");
    }

    /** A market's block quotes (Instrument.labelFor, the result lists VR shows): its block trades (flag 256) and its stocks' day ranges (flag 2048). */
    static final String[] BLOCKS = {"$$OTC", "$$ITC"};
    /** The size from which a trade is a block trade. */
    static final int BLOCK_SIZE = 1500;

    /**
     * A block quote's rows since a stream position, as FeedMessageParser reads a "$$" quote's sA rows: time HHMMSS, number,
     * price x100, size, flags (each the change from the row before), then the stock's symbol. $$OTC: the market's trades
     * of BLOCK_SIZE or more, by their trade numbers; $$ITC: each stock's day range (low x100, high) at the trade that last
     * widened it, numbered as the stock. Nothing when there are no such rows.
     */
    StringBuilder blocks(String m, String name, long since, StringBuilder r) {
        boolean trades = name.equals(BLOCKS[0]);
        List<Object[]> rows = new ArrayList<>();   // tick, number, price, size, symbol
        int number = 0;
        for (Sym y : symbols.values()) if (y.market.equals(m) && y.shares > 0) {
            double[] widened = null;
            for (double[] t : y.ticks) {
                if (trades && t[2] >= BLOCK_SIZE && t[3] > since) rows.add(new Object[]{t, TRADES + (long) t[3], t[1], t[2], y.name});
                if (t[1] == y.high || t[1] == y.low) widened = t;
            }
            ++number;
            if (!trades && widened != null && widened[3] > since && y.high > y.low) rows.add(new Object[]{widened, (long) number, y.low, y.high, y.name});
        }
        if (rows.isEmpty()) return r;
        rows.sort(Comparator.comparingDouble(o -> ((double[]) o[0])[3]));
        double[] last = new double[5];
        r.append("<s>").append(name).append(";<sA>");
        for (Object[] o : rows) {
            double[] now = {hhmmss(((double[]) o[0])[0]), (long) o[1], c((double) o[2]), (double) o[3], trades ? 256 : 2048};
            row(r, ';', (long) (now[0] - last[0]), (long) (now[1] - last[1]), (long) (now[2] - last[2]), now[3] - last[3], (long) (now[4] - last[4]), o[4]);
            last = now;
        }
        return r.append("</s>");
    }

    /** A market's named list: its indices, its gainers or losers (by change), its most active (by volume), else its stocks. */
    List<String> board(String m, String name) {
        List<Sym> l = new ArrayList<>();
        for (Sym y : symbols.values()) if (y.market.equals(m) && y.exch.equals("INDEX") == name.equals("indices")) l.add(y);
        Comparator<Sym> change = Comparator.comparingDouble(y -> (y.last - y.prev) / y.prev);
        if (name.equals("gainers") || name.equals("losers")) l.sort(name.equals("gainers") ? change.reversed() : change);
        else if (name.equals("active")) l.sort(Comparator.comparingLong((Sym y) -> y.volume).reversed());
        List<String> rows = new ArrayList<>();
        for (Sym y : l) rows.add(y.name + "," + quoted(y.caption));
        return rows;
    }

    StringBuilder quote(Sym y, String code, User u, StringBuilder r) {
        if (code.equals("sb")) {                           // type code, caption, exchange, symbol, -, -, currency, -, shares
            row(r.append("<sb>"), ';', "S", quoted(y.caption), y.exch, y.name, "", "", y.market.equals("gb") ? "GBP" : "USD", "", y.shares);
        } else if (code.equals("sd")) {                    // the books: date, revenue, net income, EPS, dividend (a quarter: book value) a share,
            r.append("<sd>");                              // then 1 for a quarter; years first
            for (double[] b : y.books) row(r, ';', (long) b[0], (long) b[1], (long) b[2], round(b[2] / y.shares), round(b[b[5] > 0 ? 4 : 3] / y.shares), (int) b[5]);
        } else if (code.equals("st")) {
            statements(y, r.append("<st>"));
        } else if (code.equals("sc") || code.equals("sj")) {   // applyTick (sC marks sj too): time, last, close, open, high, low (x100), volume, average,
            // trades, -, -, bid, size, ask, size, side, the last trade's number as its deals number it (the app adds a deal
            // numbered above it to the volume), the quote's sequence, ...
            row(r.append("<sC>"), ';', new SimpleDateFormat("HHmmss").format(new Date()), c(y.last), c(y.prev), c(y.open), c(y.high),
                    c(y.low), y.volume, y.last, y.ticks.size(), 0, 0, c(y.last - 0.01), 100, c(y.last + 0.01), 100, 0, TRADES + y.changed, y.changed, 1, 0, 0, 0, 0);
        } else if (code.equals("ls")) {                    // its deals
            deals(y, 0, r);
        } else if (code.equals("sI")) {                    // today's trades (the deals), then the same a minute (sI: hhmm,
            deals(y, 0, r);                                // close, open, high, low x100, volume, value x10000 per share,
            Calendar cal = Calendar.getInstance();         // the number of its last deal); each row the change from the one before
            double[] prev = new double[8];
            r.append("<sI>");
            for (double[] b : minuteBars(y)) {
                cal.setTimeInMillis((long) b[0]);
                double[] now = {cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE), c(b[4]), c(b[1]), c(b[2]), c(b[3]), b[5], c(b[4]) * 100, TRADES + b[6]};
                Object[] delta = new Object[8];
                for (int i = 0; i < 8; i++) delta[i] = (long) (now[i] - prev[i]);
                row(r, ';', delta);
                prev = now;
            }
        } else if (code.equals("sO")) {                    // the book, five levels a side: stamp, sequence, level, price (x100), size,
            r.append("<sO>");                              // side (1 ask, 2 bid), orders; each row the change from the one before
            long[] prev = new long[7];
            for (int side = 1; side <= 2; side++) for (int level = 1; level <= 5; level++) {
                double[] t = y.ticks.isEmpty() ? new double[]{0, y.last, 100} : y.ticks.get(Math.max(0, y.ticks.size() - level - 5 * (side - 1)));
                long[] now = {0, seq, level, c(side == 1 ? y.last + 0.01 * level : y.last - 0.01 * level), (long) t[2] * level, side, level};
                Object[] delta = new Object[7];
                for (int i = 0; i < 7; i++) delta[i] = now[i] - prev[i];
                row(r, ';', delta);
                prev = now;
            }
        } else if (code.equals("so") && y.market.equals("xr")) {   // the option chain: market, call symbol, 0, expiry, strike
            r.append("<so>");
            for (Object[] o : chain(y)) row(r, ';', y.market, o[0], 0, date((long) o[1]), o[2]);
        } else if (code.equals("sq") && u != null && u.makers.containsKey(y.market + ":" + y.name)) {   // MM's settings of it
            row(r.append("<sq>"), ';', Arrays.stream(u.makers.get(y.market + ":" + y.name)).boxed().toArray());
        }
        return r;
    }

    /**
     * The option chain of a derivatives symbol: call symbol (root, yymm, C, strike), expiry (the third Friday, millis),
     * strike; five strikes around the last close for the next two months' expiries.
     */
    static List<Object[]> chain(Sym y) {
        List<Object[]> l = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        for (int m = 1; m <= 2; m++) {
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, m);
            cal.add(Calendar.DAY_OF_MONTH, (Calendar.FRIDAY - cal.get(Calendar.DAY_OF_WEEK) + 7) % 7 + 14);
            for (int k = -2; k <= 2; k++) {
                long strike = Math.max(5, Math.round(y.prev / 5) * 5 + 5L * k);   // about the last close: the day's strikes stay as the price moves
                l.add(new Object[]{y.name + new SimpleDateFormat("yyMM").format(cal.getTime()) + "C" + strike, cal.getTimeInMillis(), strike});
            }
        }
        return l;
    }

    /**
     * The quotes of the chain's calls and puts (ocpr, the options page's list, S=root): each option's price its value
     * at the underlying's last price and previous close, what is in the money plus time value.
     */
    void optionQuotes(String name, User u, StringBuilder r) {
        Sym y = symbols.get("xr:" + name);
        if (y == null) return;
        r.append("<m>xr;");
        for (Object[] o : chain(y)) for (String side : new String[]{"C", "P"}) {
            Sym x = new Sym();
            String call = (String) o[0];
            x.market = y.market; x.name = call.substring(0, call.lastIndexOf('C')) + side + o[2]; x.changed = y.changed;
            double years = Math.max(1, (long) o[1] - System.currentTimeMillis()) / 3.15576e10, strike = (long) o[2];
            x.last = x.open = x.high = x.low = option(y.last, strike, years, side);
            x.prev = option(y.prev, strike, years, side);
            quote(x, "sc", u, r.append("<s>").append(x.name).append(';')).append("</s>");
        }
    }

    /** An option's price: what it is in the money, plus a time value of 5% of the price for a year's root. */
    static double option(double price, double strike, double years, String side) {
        return round(Math.max(0, side.equals("C") ? price - strike : strike - price) + price * 0.05 * Math.sqrt(years));
    }

    /**
     * The statement tables of the books: per table (0 years, 1 quarters) and view (2 income, 1 balance, 3 cash flow) a
     * header row (title, table, view, 1, the periods) and line rows (label, table, view, line id from 5, a value per period).
     */
    static void statements(Sym y, StringBuilder r) {
        String[][] views = {{"2", "Income statement", "Revenue", "Net income", "Margin", "Return on equity"},   // ratios in views 2 and 3:
                {"1", "Balance sheet", "Equity", "Shares"}, {"3", "Cash flow", "Net income", "Dividends", "Payout"}};   // 1 shows all in thousands
        for (int t = 0; t < 2; t++)
            for (String[] v : views) {
                List<Object> head = new ArrayList<>(List.of(quoted(v[1]), t, v[0], 1));
                List<List<Object>> lines = new ArrayList<>();
                for (int k = 2; k < v.length; k++) lines.add(new ArrayList<>(List.of(quoted(v[k]), t, v[0], k + 3)));
                for (double[] b : y.books) {
                    if (b[5] != t) continue;
                    head.add((long) (t == 0 ? b[0] / 10000 : b[0] / 100));
                    double[] values = {b[1], b[2], 100 * b[2] / b[1], 100 * b[2] / b[4], b[4], y.shares, b[2], b[3], 100 * b[3] / b[2]};
                    for (int k = 0; k < lines.size(); k++) lines.get(k).add(round(values[(v[0].equals("2") ? 0 : v[0].equals("1") ? 4 : 6) + k]));
                }
                row(r, ';', head.toArray());
                for (List<Object> l : lines) row(r, ';', l.toArray());
            }
    }

    /** A random-walk step: records the tick, fills reached orders, writes news at each new whole percent. */
    void move(Sym y, long now) {
        y.last = Math.max(0.01, round(y.last * (1 + rnd.nextGaussian() * 0.002)));
        y.high = Math.max(y.high, y.last);
        y.low = Math.min(y.low, y.last);
        int size = 100 * (1 + rnd.nextInt(20));
        y.volume += size;
        y.changed = ++seq;
        y.ticks.add(new double[]{now, y.last, size, y.changed});
        if (y.ticks.size() > 5000) y.ticks.remove(0);
        for (User u : users.values()) {
            for (Order o : u.orders) if (o.status.equals("O") && o.market.equals(y.market) && o.symbol.equals(y.name)) fill(u, o, y);
        }
        int level = (int) ((y.last - y.prev) / y.prev * 100);
        if (Math.abs(level) > y.newsLevel) {
            y.newsLevel = Math.abs(level);
            news.add(new Object[]{++seq, now / 1000, y.market, y.name, y.name + (level > 0 ? " up " : " down ") + Math.abs(level) + "% at " + y.last,
                    y.caption + " trades at " + y.last + ", previous close " + y.prev});
        }
    }

    /** Symbols of the market (Q) whose name starts with, or caption holds, the text (S). */
    void search(String text, String market, StringBuilder r) {
        row(r.append("<ssg>"), ';', market, text);
        String t = text.toLowerCase();
        for (Sym y : symbols.values())
            if ((!markets().contains(market) || y.market.equals(market)) && (y.name.toLowerCase().startsWith(t) || y.caption.toLowerCase().contains(t)))
                row(r, ';', y.market, y.name, quoted(y.caption), y.exch, "", "", 2);
    }

    // ---- account data

    /**
     * PG's pages, groups of the user's accounts: S=listof lists them, S=page sends one as a group ({@code <g>page;<lp>entry;...</g>},
     * "firstview" all accounts until stored), ?S=page&N=entry&Q=pa|pd adds or deletes an entry, ?S=old&N=new,0&Q=gr renames;
     * ?S=7-text&Q=pl (the Account field's completion, the kind's two characters and the typed text) lists the accounts
     * whose name has the text in table asset.fp "7-text".
     */
    void pages(User u, Map<String, String> p, StringBuilder r) {
        String s = p.getOrDefault("S", ""), n = p.get("N"), q = p.getOrDefault("Q", "");
        if (q.equals("pl") && s.length() > 2) {
            List<String> found = new ArrayList<>();
            for (String a : accounts(u)) if (a.toLowerCase().contains(s.substring(2).toLowerCase())) found.add(a);
            list("asset.fp", s, "user", "ln", found, 0, r.append("<m>asset;"));
            return;
        }
        List<String> shown = names(p);
        if (n != null && q.equals("gr")) {
            String to = n.split(",")[0];
            if (u.pages.containsKey(s) && !to.isEmpty()) u.pages.put(to, u.pages.remove(s));
            shown = List.of("listof");
        } else if (n != null && (q.equals("pa") || q.equals("pd"))) {
            List<String> page = u.pages.computeIfAbsent(s, k -> new ArrayList<>());
            if (q.equals("pd")) page.remove(n);
            else if (!page.contains(n)) page.add(n);
        }
        r.append("<m>asset;");
        for (String name : shown)
            if (name.equals("listof")) list("asset", name, "asset", "kl", u.pages.keySet(), 0, r);
            else {
                r.append("<g>").append(name).append(";<lp>");
                for (String k : u.pages.getOrDefault(name, name.equals("firstview") ? new ArrayList<>(u.ports.keySet()) : List.of())) r.append(k).append(';');
                r.append("</g>");
            }
    }

    /** A fill of pt today: a portfolio answer sends the cash and positions as they stood before these, and these after them. */
    boolean filledToday(Order o, Port pt) {
        return o.port.equals(pt.name) && o.status.equals("F") && date(o.time * 1000) == date(System.currentTimeMillis());
    }

    /**
     * A portfolio block: first the group (Info) of its account: nb title, ne (its 11th field the SMS flag), nl the
     * account and its virtual portfolios as currency, id, label ("account title"); then pi (group, label, currency),
     * pb (time, -, cash, other cash 0: the app adds both up as the cash and values the positions itself, total), po
     * positions and pb's cash as they stood before today's fills, pr those fills (the day's trades, which the app applies
     * to the positions and the cash), pt orders.
     */
    void portfolio(Port pt, StringBuilder r) {
        double value = 0;
        for (Map.Entry<String, double[]> e : pt.positions.entrySet()) value += e.getValue()[0] * symbols.get(e.getKey()).last;
        User owner = null;
        for (User o : users.values()) if (o.ports.containsValue(pt)) owner = o;
        Port acc = account(owner, pt);
        r.append("<m>user;<n>").append(acc.name).append(';');
        row(r.append("<nb>"), ';', quoted(acc.name), acc.currency, "", "");
        row(r.append("<ne>"), ';', "", "", "", "", "", "", "", "", "", "", acc.sms ? 1 : 0);
        r.append("<nl>");
        for (Port m : owner.ports.values()) if (m == acc || acc.name.equals(m.group))
            r.append(r.charAt(r.length() - 1) == '>' ? "" : ",").append(m.currency).append(',').append(m.name).append(',').append(quoted(label(m)));
        r.append(";</n><p>").append(pt.name).append(';');
        row(r.append("<pi>"), ';', acc.name, quoted(label(pt)), "", pt.currency, "", "", "");
        // The positions and the cash as they stood before today's fills, which follow as the day's trades (pr): the app
        // applies those to the positions itself and settles their amounts against the cash.
        Map<String, double[]> before = new LinkedHashMap<>();
        for (Map.Entry<String, double[]> e : pt.positions.entrySet()) before.put(e.getKey(), e.getValue().clone());
        double cash = pt.cash;
        StringBuilder trades = new StringBuilder("<pr>");
        for (Order o : owner.orders)
            if (filledToday(o, pt)) {
                double qty = o.side.equals("B") ? o.qty : -o.qty;
                unbook(before, o.market + ":" + o.symbol, qty, o.price);
                cash += qty * o.price;
                // as an order's row with its amount (value 7), and the time of day in the trade's own slot (its text 11: a
                // trades list's Time); on to slot 50 as a server's whole row: 0 in slot 16, where a server marks a fill that
                // a correction replaced (the app counts only the fills with 0 there into a position's average, the rest of
                // the position at the average of its row before them), then blanks, which the app reads as 0, to slot 50
                // (what a Totals row adds to the rows' amounts per unit of their quantity)
                row(trades, ';', o.port, o.id, o.side, o.market, o.symbol, o.qty, o.price, round(o.qty * o.price), o.time, 0, o.status,
                        new SimpleDateFormat("HH:mm:ss").format(new Date(o.time * 1000)), "", "", "", "", 0, ",".repeat(33));
            }
        row(r.append("<pb>"), ';', 0, 0, cash, 0, pt.cash + value);
        r.append("<po>");
        int id = 0;
        for (Map.Entry<String, double[]> e : before.entrySet()) {   // portfolio, id, side, market, symbol, qty, average, last
            Sym y = symbols.get(e.getKey());
            row(r, ';', pt.name, ++id, "B", y.market, y.name, e.getValue()[0], e.getValue()[1], y.last);
        }
        r.append(trades).append("<pt>");
        for (User u : users.values()) for (Order o : u.orders) if (o.port.equals(pt.name))   // portfolio, id, side, market, symbol, qty, price, 0, time, 0, status
            row(r, ';', o.port, o.id, o.side, o.market, o.symbol, o.qty, o.price, 0, o.time, 0, o.status);
        r.append("</p>");
    }

    /**
     * A portfolio's transactions (pa: P2's Details), a page of them from P: its orders' fills, a header (0, the first
     * row's place) and per fill portfolio, type, side, market, symbol, qty, price, amount, fee, order id.
     */
    void transactions(User u, Port pt, int page, StringBuilder r) {
        List<Order> fills = new ArrayList<>();
        for (Order o : u.orders) if (o.port.equals(pt.name) && o.status.equals("F")) fills.add(o);
        r.append("<m>user;<p>").append(pt.name).append(";<pa>0,").append(page * PAGE).append(';');
        for (Order o : fills.subList(Math.min(fills.size(), page * PAGE), Math.min(fills.size(), page * PAGE + PAGE)))
            row(r, ';', o.port, "Trade", o.side, o.market, o.symbol, o.qty, o.price, round(o.qty * o.price), 0, o.id);
        r.append("</p>");
    }

    /**
     * PE's position manager: A=I adds a holding (Q at P), R removes it (sells at the last price), in portfolio R;
     * C creates a virtual portfolio (a cash line: title S, cash B, currency C) of the account, E sets them on R,
     * D deletes R. The reply is the portfolio, or after D its account, whose group then lists the lines left.
     */
    void editPortfolio(User u, Map<String, String> p, StringBuilder r) {
        for (String k : List.of("Q", "P", "B"))
            if (p.containsKey(k) && bad(p.get(k))) {
                r.append("<Warning>'").append(k).append(" is no number';2;");
                return;
            }
        String a = p.getOrDefault("A", ""), name = p.getOrDefault("R", ACCOUNT + u.id);
        Port pt = u.ports.get(name);
        if (a.startsWith("C")) {
            pt = new Port();
            pt.name = "vp" + nextPort++;
            pt.group = ACCOUNT + u.id;
            u.ports.put(pt.name, pt);
        } else if (pt == null) {
            r.append("<Warning>'No such portfolio';2;");
            return;
        }
        if (a.startsWith("D")) {
            u.ports.remove(name);
            pt = account(u, pt);
        }
        Sym y = sym(p.get("M"), p.get("S"));
        if (a.startsWith("I") && y != null) {
            book(pt, y, num(p.get("Q")), num(p.get("P")));
        } else if (a.startsWith("R") && y != null && pt.positions.containsKey(y.market + ":" + y.name)) {
            book(pt, y, -pt.positions.get(y.market + ":" + y.name)[0], y.last);
        } else if (a.startsWith("C") || a.startsWith("E")) {
            pt.title = p.getOrDefault("S", "");
            pt.cash = num(p.get("B"));   // the cash as the portfolio answer gives it: before today's fills, which follow
            for (Order o : u.orders)
                if (filledToday(o, pt)) pt.cash -= (o.side.equals("B") ? o.qty : -o.qty) * o.price;
            if (p.get("C") != null) pt.currency = p.get("C");
        }
        portfolio(pt, r);
    }

    /**
     * SO's report: "userh_" id, a place tag (_s_ symbol, _p_ portfolio, _u_ user, _g_ group, _m_ market), a name
     * ("*" any), "_b_" and the first and last day (yyyymmdd). The user's orders that match, as pt, and their fills,
     * as pr (with the time of the fill), of that history portfolio.
     */
    void history(User u, String key, StringBuilder r) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("userh_\\d+_([spugm])_(.*)_b_(\\d{8})(\\d{8})").matcher(key);
        r.append("<m>user;<p>").append(key).append(';');
        row(r.append("<pi>"), ';', "", quoted(key), "", "USD", "", "", "");
        StringBuilder trades = new StringBuilder("<pr>");
        r.append("<pt>");
        for (Order o : u.orders) {
            if (!m.matches()) break;
            String n = m.group(2), place = m.group(1);
            String of = place.equals("s") ? o.symbol : place.equals("p") ? o.port : place.equals("u") ? u.name
                    : place.equals("m") ? o.market : account(u, u.ports.getOrDefault(o.port, new Port())).name;
            long day = date(o.time * 1000);
            if (!n.equals("*") && !n.equalsIgnoreCase(of) || day < Long.parseLong(m.group(3)) || day > Long.parseLong(m.group(4))) continue;
            row(r, ';', o.port, o.id, o.side, o.market, o.symbol, o.qty, o.price, 0, o.time, 0, o.status);
            if (o.status.equals("F"))   // and the fill's time of day, as its trade lists show it
                row(trades, ';', o.port, o.id, o.side, o.market, o.symbol, o.qty, o.price, 0, o.time, 0, o.status, String.format("%tT", o.time * 1000));
        }
        r.append(trades).append("</p>");
    }

    /** The account a portfolio belongs to (itself for an account). */
    static Port account(User u, Port pt) {
        return pt.group == null || !u.ports.containsKey(pt.group) ? pt : u.ports.get(pt.group);
    }

    /** The user's accounts: the portfolios the "listof" table names, each with its group. */
    static List<String> accounts(User u) {
        List<String> l = new ArrayList<>();
        for (Port pt : u.ports.values()) if (pt.group == null) l.add(pt.name);
        return l;
    }

    /** A portfolio's label: an account's name, a virtual portfolio's account and title. */
    static String label(Port pt) {
        return pt.group == null ? pt.name : pt.group + " " + pt.title;
    }

    /** TradeOrder's body (sent confirmed, ?A=Confirm): account id;account;side;market;symbol;qty;L;price;D;... */
    void order(User u, String[] f, StringBuilder r) {
        Sym y = f.length > 7 ? sym(f[3], f[4]) : null;
        if (y == null || num(f[5]) <= 0) {
            r.append("<Warning>'Order refused: unknown symbol or quantity';2;");
            return;
        }
        Order o = new Order();
        o.id = nextOrder++;
        o.port = u.ports.containsKey(f[1]) ? f[1] : ACCOUNT + u.id;
        o.side = f[2].startsWith("S") ? "S" : "B";
        o.market = y.market; o.symbol = y.name; o.qty = num(f[5]); o.price = num(f[7]);
        o.time = System.currentTimeMillis() / 1000;
        u.orders.add(o);
        fill(u, o, y);
        portfolio(u.ports.get(o.port), r);
    }

    /** The order dialog (DialogPanel's markup), ?A=C&S=id: the open order asks to be confirmed (two buttons); with &A=Confirm it is cancelled. */
    void cancel(User u, Map<String, String> p, StringBuilder r) {
        Order o = null;
        for (Order x : u.orders) if (String.valueOf(x.id).equals(p.get("S"))) o = x;
        if (o == null || !o.status.equals("O")) {
            r.append("<warn>Order ").append(p.get("S")).append(" is not open;");
        } else if (!p.get("A").equals("Confirm")) {
            r.append("<twobtn>Cancel order ").append(o.id).append("|").append(o.side.equals("B") ? "Buy " : "Sell ").append(plain(o.qty)).append(' ')
                    .append(o.symbol).append(" at ").append(plain(o.price)).append(';');
        } else {
            o.status = "C";
            r.append("<ok>Order ").append(o.id).append(" cancelled;");
        }
    }

    /** A limit order fills once the market reaches it, at the better of its limit and the bid or ask. */
    void fill(User u, Order o, Sym y) {
        boolean buy = o.side.equals("B");
        Port pt = u.ports.get(o.port);
        if (pt == null || (buy ? y.last + 0.01 > o.price : y.last - 0.01 < o.price)) return;
        o.price = round(buy ? Math.min(o.price, y.last + 0.01) : Math.max(o.price, y.last - 0.01));
        o.status = "F";
        book(pt, y, buy ? o.qty : -o.qty, o.price);
        message(u, y, "Order " + o.id, (buy ? "Bought " : "Sold ") + o.qty + " " + y.name + " at " + o.price);
    }

    /** Adds qty (negative: sells) at price; the average moves while the position grows. */
    static void book(Port pt, Sym y, double qty, double price) {
        double[] pos = pt.positions.computeIfAbsent(y.market + ":" + y.name, k -> new double[2]);
        if (pos[0] == 0 || pos[0] > 0 == qty > 0) pos[1] = round((pos[0] * pos[1] + qty * price) / (pos[0] + qty));
        pos[0] += qty;
        if (pos[0] == 0) pt.positions.remove(y.market + ":" + y.name);
        pt.cash -= qty * price;
    }

    /** Takes a fill of qty (negative: a sell) at price back out of positions, as book added it (a position opened today stays, at 0). */
    static void unbook(Map<String, double[]> positions, String key, double qty, double price) {
        double[] pos = positions.computeIfAbsent(key, k -> new double[2]);
        double left = pos[0] - qty;
        if (left != 0 && (pos[0] > 0 == qty > 0)) pos[1] = round((pos[0] * pos[1] - qty * price) / left);
        pos[0] = left;
    }

    /** MM's Save: ?M=market&S=symbol&V=v1,...,v6 (its settings fields), kept for the symbol and answered back. */
    void maker(User u, Map<String, String> p, StringBuilder r) {
        Sym y = sym(p.get("M"), p.get("S"));
        if (y == null) return;
        double[] v = new double[8];
        String[] f = p.getOrDefault("V", "").split(",");
        for (int i = 0; i < f.length && i < 6; i++) {
            if (bad(f[i])) {
                r.append("<Warning>'V is no number';2;");
                return;
            }
            v[i] = num(f[i]);
        }
        u.makers.put(y.market + ":" + y.name, v);
        settings(u, y, r);
    }

    /** MM's settings of a symbol, as its quote's sq values (none when it has none). */
    void settings(User u, Sym y, StringBuilder r) {
        if (y != null) quote(y, "sq", u, r.append("<m>").append(y.market).append(";<s>").append(y.name).append(';')).append("</s>");
    }

    void message(User u, Sym y, String title, String text) {
        u.messages.add(new Object[]{++seq, System.currentTimeMillis() / 1000, y == null ? "" : y.market, y == null ? "" : y.name, title, text});
    }

    void messages(User u, long since, StringBuilder r) {   // key, time, 0, market, symbol, title, text, source
        for (Object[] m : u.messages) if ((long) m[0] > since)
            row(r.append("<msg>"), ';', m[0], m[1], 0, m[2], m[3], quoted((String) m[4]), quoted((String) m[5]), "srv", "");
    }

    void news(long since, StringBuilder r) {               // id, 0, yyyymmdd.hhmm, 0, 0, market, symbol, exchange, link (the HTML page), headline, text
        for (Object[] n : news) if ((long) n[0] > since)
            row(r.append("<k>"), ';', n[0], 0, Double.parseDouble(new SimpleDateFormat("yyyyMMdd.HHmm").format(new Date((long) n[1] * 1000))), 0, 0,
                    n[2], n[3], sym((String) n[2], (String) n[3]).exch, "msgs", quoted((String) n[4]), quoted((String) n[5]));
    }

    /** The HTML page of the user's messages and the news (the client's HTML panel asks for "msgs" without a list or body). */
    String page(User u) {
        StringBuilder h = new StringBuilder("<html><head><title>Messages and news</title></head><body><h3>Messages and news</h3>");
        for (Object[] m : u.messages) h.append("<p><b>").append(m[4]).append("</b> ").append(m[3]).append("<br>").append(m[5]).append("</p>");
        for (Object[] n : news)
            h.append("<p><b>").append(n[4]).append("</b><br>").append(n[5]).append(" <a href=\"http://example.com/quote/").append(n[3]).append("\">").append(n[3]).append("</a></p>");
        return h.append("</body></html>").toString();
    }

    // ---- QuoteStreamer's feed: CSV (two header lines) and JSON last quotes

    String csv(String path, Map<String, String> p) {
        Sym y = sym(p.get("Market"), p.getOrDefault("Symbol", p.get("S")));
        boolean ticks = path.contains("GetTickBars");
        StringBuilder r = new StringBuilder("Symbol,").append(y == null ? "" : y.name).append(ticks ? "\nTime,Price,Size,Flag,Session\n" : "\nDate,Open,High,Low,Close,Volume\n");
        if (y == null) return r.toString();
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        if (path.contains("GetDayBars")) {                 // yyyymmdd, open, high, low, close, volume; today last
            for (double[] d : y.days) row(r, '\n', (long) d[0], d[1], d[2], d[3], d[4], (long) d[5]);
            row(r, '\n', date(System.currentTimeMillis()), y.open, y.high, y.low, y.last, y.volume);
        } else if (ticks) {                                // time, price, size, flag 0 (a trade), session 1; the last MaxRecs
            int max = p.containsKey("MaxRecs") ? (int) num(p.get("MaxRecs")) : y.ticks.size();
            for (double[] t : y.ticks.subList(Math.max(0, y.ticks.size() - max), y.ticks.size()))
                row(r, '\n', f.format(new Date((long) t[0])), t[1], (long) t[2], 0, 1);
        } else {                                           // minute bars of the recorded ticks, from StartTime (yyyyMMddHHmmss, 0 all)
            long start = (long) num(p.get("StartTime"));
            for (double[] bar : minuteBars(y))
                if (Long.parseLong(f.format(new Date((long) bar[0]))) >= start) row(r, '\n', f.format(new Date((long) bar[0])), bar[1], bar[2], bar[3], bar[4], (long) bar[5]);
        }
        return r.toString();
    }

    /** The recorded ticks per minute: start millis, open, high, low, close, volume, the last tick's number. */
    static List<double[]> minuteBars(Sym y) {
        List<double[]> bars = new ArrayList<>();
        double[] bar = null;
        for (double[] t : y.ticks) {
            long minute = (long) t[0] / 60000 * 60000;
            if (bar == null || bar[0] != minute) bars.add(bar = new double[]{minute, t[1], t[1], t[1], t[1], 0, 0});
            bar[2] = Math.max(bar[2], t[1]); bar[3] = Math.min(bar[3], t[1]); bar[4] = t[1]; bar[5] += t[2]; bar[6] = t[3];
        }
        return bars;
    }

    /** Last quotes of the listed symbols (url + path + "/SYM1,SYM2"); each poll moves them one step. */
    String json(String list) {
        StringBuilder r = new StringBuilder("[");
        long now = System.currentTimeMillis();
        for (String n : list.split(",")) {
            Sym y = sym(null, n);
            if (y == null) continue;
            move(y, now);
            r.append(r.length() > 1 ? "," : "").append("{\"Symbol\":\"").append(y.name).append("\",\"Last\":").append(plain(y.last))
                    .append(",\"LastTime\":").append(now).append(",\"Close\":").append(plain(y.prev)).append(",\"Volume\":").append(y.volume)
                    .append(",\"Shares\":0,\"SecurityName\":\"").append(y.caption).append("\"}");
        }
        return r.append("]").toString();
    }

    // ---- POST body framing (ZlibOutputStream): plain text, <t9s_____D3P> zlib, D23 cipher, D6R cipher of zlib

    String unframe(byte[] b, String sid) {
        String s = new String(b, StandardCharsets.ISO_8859_1);
        for (String kind : new String[]{"D3P", "D23", "D6R"}) {
            String open = "<t9s_____" + kind + ">", close = "</t9s_____" + kind + ">";
            for (int i; (i = s.indexOf(open)) >= 0; ) {
                int j = s.indexOf(close, i) < 0 ? s.length() : s.indexOf(close, i);
                byte[] part = s.substring(i + open.length(), j).getBytes(StandardCharsets.ISO_8859_1);
                try {
                    if (!kind.equals("D3P")) part = decrypt(part, sid);
                    if (!kind.equals("D23")) part = inflate(part);
                } catch (Exception e) {                    // no session key, or a broken section: its text is dropped
                    part = new byte[0];
                }
                s = s.substring(0, i) + new String(part, StandardCharsets.ISO_8859_1) + s.substring(Math.min(s.length(), j + close.length()));
            }
        }
        return s;
    }

    static byte[] inflate(byte[] in) throws Exception {
        Inflater inf = new Inflater();
        inf.setInput(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = inf.inflate(buf)) > 0 || !(inf.finished() || inf.needsInput() || inf.needsDictionary()); ) out.write(buf, 0, n);
        inf.end();
        return out.toByteArray();
    }

    /** Key = clientPublic^secret mod p; the first block is the IV (key alone), then CBC; the last block's last byte counts its data. */
    byte[] decrypt(byte[] in, String sid) throws Exception {
        byte[] key = new BigInteger(sid, 16).modPow(dhSecret, dhMod).toByteArray();
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 24, "AES"));
        byte[] prev = aes.doFinal(in, 0, 16);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 16; i + 16 <= in.length; i += 16) {
            byte[] blk = aes.doFinal(in, i, 16);
            for (int k = 0; k < 16; k++) blk[k] ^= prev[k];
            prev = Arrays.copyOfRange(in, i, i + 16);
            out.write(blk, 0, i + 32 > in.length ? Math.min(16, blk[15] & 0xFF) : 16);
        }
        return out.toByteArray();
    }

    // ---- helpers

    List<String> markets() {
        List<String> m = new ArrayList<>();
        for (Sym y : symbols.values()) if (!m.contains(y.market)) m.add(y.market);
        return m;
    }

    /** The symbol in the market, else the first one of that name or caption (the app's alias for it) in any market. */
    Sym sym(String market, String name) {
        if (name == null) return null;
        if (symbols.containsKey(market + ":" + name)) return symbols.get(market + ":" + name);
        for (Sym y : symbols.values()) if (y.name.equalsIgnoreCase(name) || name.equals(y.caption)) return y;
        return null;
    }

    static List<String> names(Map<String, String> p) {
        List<String> l = new ArrayList<>();
        for (String n : p.getOrDefault("S", "").split(";")) if (!n.isEmpty()) l.add(n);
        return l;
    }

    /** Codes per name: the common codes, except where "[i]codes" gives entry i its own (Engine.appendChanges). */
    static String[] codes(String q, int n) {
        String[] out = new String[Math.max(n, 1)], parts = q.split("\\[");
        Arrays.fill(out, parts[0]);
        for (int i = 1; i < parts.length; i++) {
            int e = parts[i].indexOf(']'), idx = e > 0 ? (int) num(parts[i].substring(0, e)) : -1;
            if (idx >= 0 && idx < out.length) out[idx] = parts[i].substring(e + 1);
        }
        return out;
    }

    /** A table: "ls" refills it; "lp" puts a later page's rows from position start on. Rows are key,alias. */
    static void list(String type, String key, String group, String kind, Collection<String> rows, int start, StringBuilder r) {
        r.append(start > 0 ? "<lp>0," + start + "," : "<ls>0,").append(type).append(',').append(key).append(',').append(group).append(',').append(kind).append(';');
        for (String row : rows) r.append(row.indexOf(',') < 0 ? row + "," + row : row).append(';');
    }

    /** Appends the fields joined by ',' and then end; doubles are written plainly (the client reads no exponent). */
    static StringBuilder row(StringBuilder r, char end, Object... f) {
        for (int i = 0; i < f.length; i++) r.append(i > 0 ? "," : "").append(f[i] instanceof Double ? plain((Double) f[i]) : f[i]);
        return r.append(end);
    }

    static String plain(double v) {
        return new BigDecimal(v).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    static String quoted(String s) {
        return "'" + s.replace('\'', '`') + "'";
    }

    static String unquote(String s) {
        return s.length() > 1 && s.startsWith("'") && s.endsWith("'") ? s.substring(1, s.length() - 1) : s;
    }

    /** The fields of the body's <tag>...</tag>; none when it has no such element. */
    static String[] field(String text, String tag, String sep) {
        int i = text.indexOf("<" + tag + ">"), j = text.indexOf("</" + tag + ">");
        return i < 0 || j < i ? new String[0] : text.substring(i + tag.length() + 2, j).split(sep);
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** A number the request carries that is none (NaN, text): answered with a warning, as other bad requests are. */
    static boolean bad(String s) {
        try {
            return !Double.isFinite(Double.parseDouble(s.trim()));
        } catch (NumberFormatException e) {
            return true;
        }
    }

    static double num(String s) {
        try { return s == null ? 0 : Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /**
     * A trade's number: the day's first is TRADES + 1, far above the numbers below 10000 that QuoteStreamer gives a
     * chart's tick history, so the market's trades stay newer than that history.
     */
    static final long TRADES = 1000000;

    /**
     * A symbol's deals since a stream position (0: the day's) as FeedMessageParser's sA rows, each the change from the one
     * before: time HHMMSS, trade number, price x100, size, flags 0.
     */
    void deals(Sym y, long since, StringBuilder r) {
        long[] last = new long[4];
        r.append("<sA>");
        for (double[] t : y.ticks) {
            if (t[3] <= since) continue;
            long[] now = {hhmmss(t[0]), TRADES + (long) t[3], c(t[1]), (long) t[2]};
            row(r, ';', now[0] - last[0], now[1] - last[1], now[2] - last[2], now[3] - last[3], 0);
            last = now;
        }
    }

    /** The time of day of a moment as HHMMSS. */
    static long hhmmss(double millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis((long) millis);
        return cal.get(Calendar.HOUR_OF_DAY) * 10000 + cal.get(Calendar.MINUTE) * 100 + cal.get(Calendar.SECOND);
    }

    static long c(double price) {
        return Math.round(price * 100);
    }

    static long date(long millis) {
        return Long.parseLong(new SimpleDateFormat("yyyyMMdd").format(new Date(millis)));
    }
}
