/*
 * Stand-in: the broker's trading server (the FIX-style session of TradeSessionClient) cannot be
 * had. This small server on 127.0.0.1 speaks what TradeSessionClient and FixMessage send and read:
 * tag=value fields split by SOH, "8=" BeginString (the client's own is echoed), "9=" BodyLength,
 * and a "10=" checksum as FixMessage.checksum computes it (the byte sum mod 256), ended by '\n'
 * as FixMessage ends its own. One demo user, given at start; the logon's 554 must be the hex
 * SHA-1 of the password's bytes (ByteDigest). Its accounts, prices and order books are its own
 * and live in memory only: prices move a little every second, and resting orders fill at the
 * stand-in's price once it crosses their limit or stop.
 *   In: A logon, 5 logout, 0 heartbeat, 1 test request, t account subscribe, D new order,
 *       F cancel, G replace.
 *   Out: A, 5, 0, 1, 3 reject, j business reject, B route status, t account list / account
 *       values, p position, f end of positions, 8 execution report, 9 order cancel reject.
 * Start: java stubs/com/quarania/stubs/BrokerServer.java <user> <password> [port] [account...]
 */
package com.quarania.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BrokerServer {
    static final char SOH = 1;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss");

    final String user;
    final String passwordHash;
    /** Route of every account (217); it changes with each start, so the client drops old reports. */
    final String route = "DEMO-" + System.currentTimeMillis() / 1000;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Book> books = new HashMap<>();
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** Every execution report sent, as {account, execId, fields}, replayed on subscription. */
    final List<String[]> reports = new ArrayList<>();
    final Random random = new Random();
    int nextOrder = 1;
    long nextExec = 1000;
    boolean log;
    volatile boolean running;
    ServerSocket serverSocket;
    Thread acceptor;
    ScheduledExecutorService timer;

    static class Account {
        final String name;
        double cash = 100000;
        /** symbol -> {signed quantity, average price} */
        final Map<String, double[]> positions = new LinkedHashMap<>();

        Account(String name) {
            this.name = name;
        }
    }

    static class Book {
        double price;
        final List<Order> orders = new ArrayList<>();

        Book(double price) {
            this.price = price;
        }
    }

    static class Order {
        String account, symbol, side, type, tif, clOrdId, orderId, root;
        double qty, limit, stop;
        boolean triggered;

        /** A copy with the fields the message carries; 38, 44 and 99 always come from it. */
        Order with(Map<Integer, String> m) {
            Order o = new Order();
            o.account = m.getOrDefault(1, account);
            o.symbol = m.getOrDefault(55, symbol);
            o.side = m.getOrDefault(54, side);
            o.type = m.getOrDefault(40, type);
            o.tif = m.getOrDefault(59, tif);
            o.clOrdId = m.getOrDefault(11, clOrdId);
            o.qty = num(m.get(38));
            o.limit = num(m.get(44));
            o.stop = num(m.get(99));
            o.orderId = orderId;
            o.root = root;
            return o;
        }

        boolean buy() {
            return "1".equals(side);
        }
    }

    public BrokerServer(String user, String password, String... accountNames) {
        this.user = user;
        this.passwordHash = sha1Hex(password);
        for (String name : accountNames)
            accounts.put(name, new Account(name));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: BrokerServer <user> <password> [port] [account...]");
            System.exit(2);
        }
        BrokerServer server = new BrokerServer(args[0], args[1], args.length > 3
                ? Arrays.copyOfRange(args, 3, args.length) : new String[] {"DEMO1001", "DEMO1002"});
        server.log = true;
        int port = server.start(args.length > 2 ? Integer.parseInt(args[2]) : 18081);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("BrokerServer on 127.0.0.1:" + port + ", user " + args[0] + ", accounts "
                + server.accounts.keySet());
    }

    /** Listens on 127.0.0.1 (port 0 takes a free one) and returns the port. */
    public synchronized int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        running = true;
        acceptor = new Thread(() -> {
            while (running) {
                try {
                    Session s = new Session(serverSocket.accept());
                    sessions.add(s);
                    s.thread.start();
                } catch (IOException e) {
                    if (running)
                        e.printStackTrace();
                }
            }
        }, "BrokerServer");
        acceptor.start();
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
        return serverSocket.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
        }
        if (timer != null)
            timer.shutdownNow();
        List<Session> open = new ArrayList<>(sessions);
        for (Session s : open)
            s.close();
        try {
            if (acceptor != null)
                acceptor.join(2000);
            for (Session s : open)
                s.thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Once a second: prices move, resting orders that now cross fill, sessions get heartbeats. */
    synchronized void tick() {
        for (Book b : books.values()) {
            b.price = round(b.price * (1 + random.nextGaussian() * 0.002));
            for (Order o : new ArrayList<>(b.orders))
                if (fillable(o, b.price))
                    fill(o, b);
        }
        long now = System.currentTimeMillis();
        for (Session s : sessions)
            s.beat(now);
    }

    Book book(String symbol) {
        return books.computeIfAbsent(symbol, k -> new Book(10 + Math.floorMod(k.hashCode(), 49000) / 100.0));
    }

    static boolean fillable(Order o, double px) {
        boolean stopType = "3".equals(o.type) || "4".equals(o.type);
        if (stopType && !o.triggered) {
            if (o.buy() ? px < o.stop : px > o.stop)
                return false;
            o.triggered = true;
        }
        return "1".equals(o.type) || "3".equals(o.type) || (o.buy() ? px <= o.limit : px >= o.limit);
    }

    String check(Order o) {
        if (o.account == null || !accounts.containsKey(o.account))
            return "Unknown account " + o.account;
        if (o.symbol == null || o.symbol.isEmpty())
            return "No symbol";
        if (!(o.qty > 0) || o.qty != Math.rint(o.qty))
            return "Invalid quantity";
        if (!Arrays.asList("1", "2", "5", "6").contains(o.side))
            return "Invalid side " + o.side;
        if (!Arrays.asList("1", "2", "3", "4").contains(o.type))
            return "Order type " + o.type + " is not supported";
        if (("2".equals(o.type) || "4".equals(o.type)) && !(o.limit > 0))
            return "Invalid limit price";
        if (("3".equals(o.type) || "4".equals(o.type)) && !(o.stop > 0))
            return "Invalid stop price";
        return null;
    }

    /** Open order named by the message's 10017 or 37, or null. */
    Order find(Map<Integer, String> m) {
        for (Book b : books.values())
            for (Order o : b.orders)
                if (o.root.equals(m.get(10017)) || o.orderId.equals(m.get(37)))
                    return o;
        return null;
    }

    void newOrder(Map<Integer, String> m) {
        Order o = new Order().with(m);
        o.root = "R" + nextOrder;
        o.orderId = "O" + nextOrder++;
        String bad = check(o);
        if (bad != null) {
            report(o, '8', '8', bad, 0, 0, null);
            return;
        }
        report(o, 'A', 'A', null, 0, 0, null);
        book(o.symbol).orders.add(o);
        report(o, '0', '0', null, 0, 0, null);
        entered(o);
    }

    void cancel(Session s, Map<Integer, String> m) {
        Order o = find(m);
        if (o == null) {
            s.cancelReject(m, "1", "Unknown order, or too late to cancel");
            return;
        }
        String orig = o.clOrdId;
        o.clOrdId = m.getOrDefault(11, orig);
        report(o, '6', '6', null, 0, 0, orig);
        book(o.symbol).orders.remove(o);
        report(o, '4', '4', null, 0, 0, orig);
    }

    void replace(Session s, Map<Integer, String> m) {
        Order old = find(m);
        Order o = old == null ? null : old.with(m);
        String bad = o == null ? "Unknown order, or too late to replace" : check(o);
        if (bad != null) {
            s.cancelReject(m, "2", bad);
            return;
        }
        o.symbol = old.symbol;
        o.orderId = "O" + nextOrder++;
        report(o, 'E', 'E', null, 0, 0, old.clOrdId);
        book(o.symbol).orders.remove(old);
        book(o.symbol).orders.add(o);
        report(o, '5', '0', null, 0, 0, old.clOrdId);
        entered(o);
    }

    /** A new or replaced order fills now if it crosses; immediate-or-cancel and fill-or-kill end otherwise. */
    void entered(Order o) {
        Book b = book(o.symbol);
        if (fillable(o, b.price))
            fill(o, b);
        else if ("3".equals(o.tif) || "4".equals(o.tif)) {
            b.orders.remove(o);
            report(o, '4', '4', "Not filled at once", 0, 0, null);
        }
    }

    void fill(Order o, Book b) {
        double px = b.price;
        double q = o.buy() ? o.qty : -o.qty;
        b.orders.remove(o);
        Account a = accounts.get(o.account);
        double[] p = a.positions.computeIfAbsent(o.symbol, k -> new double[2]);
        if (p[0] * q >= 0)
            p[1] = (p[1] * Math.abs(p[0]) + px * Math.abs(q)) / Math.abs(p[0] + q);
        else if (Math.abs(q) > Math.abs(p[0]))
            p[1] = px;
        p[0] += q;
        a.cash -= q * px;
        report(o, 'F', '2', null, o.qty, px, null);
        for (Session s : sessions)
            if (s.subscriptions.containsKey(a.name))
                s.accountValues(a);
    }

    void report(Order o, char execType, char status, String text, double lastQty, double lastPx, String orig) {
        String id = Long.toString(nextExec++);
        boolean done = status == '2' || status == '4' || status == '8';
        String fields = f(1, o.account) + f(11, o.clOrdId) + f(41, orig) + f(17, id) + f(37, o.orderId)
                + f(10017, o.root) + f(150, execType) + f(39, status) + f(55, o.symbol) + f(54, o.side)
                + f(38, num(o.qty)) + f(40, o.type) + f(44, num(o.limit)) + f(99, num(o.stop)) + f(59, o.tif)
                + f(14, num(status == '2' ? o.qty : 0)) + f(151, num(done ? 0 : o.qty))
                + (lastQty > 0 ? f(31, num(lastPx)) + f(32, num(lastQty)) : "") + f(58, text) + f(60, now());
        reports.add(new String[] {o.account, id, fields});
        for (Session s : sessions)
            if (s.loggedOn)
                s.send("8", fields);
    }

    class Session implements Runnable {
        final Socket socket;
        final Thread thread = new Thread(this, "BrokerSession");
        /** account -> the subscription's request id (10056) */
        final Map<String, String> subscriptions = new ConcurrentHashMap<>();
        OutputStream out;
        String begin = "FIX.4.4", peer, self, testId;
        int seq;
        long heartbeat = 30000, lastIn = System.currentTimeMillis(), lastOut;
        volatile boolean loggedOn;

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                byte[] buf = new byte[8192];
                int len = 0, n;
                while (running && (n = in.read(buf, len, buf.length - len)) > 0) {
                    len += n;
                    for (int used; len > 0 && (used = frame(buf, len)) > 0; len -= used)
                        System.arraycopy(buf, used, buf, 0, len - used);
                    if (len == buf.length)
                        len = 0;
                }
            } catch (IOException e) {
            } finally {
                close();
            }
        }

        /** Bytes used by the first whole message in buf (handled if its checksum holds), 0 for none yet. */
        int frame(byte[] buf, int len) {
            String t = new String(buf, 0, len, StandardCharsets.ISO_8859_1);
            int s = t.indexOf("8="), a = s < 0 ? -1 : t.indexOf(SOH, s) + 1;
            if (s < 0)
                return len - 1;
            if (a <= 0 || t.indexOf(SOH, a) < 0)
                return 0;
            try {
                if (!t.startsWith("9=", a))
                    return len;
                int body = t.indexOf(SOH, a) + 1;
                int end = body + Integer.parseInt(t.substring(a + 2, body - 1));
                if (len < end + 6)
                    return 0;
                int sum = 0;
                for (int i = s; i < end; i++)
                    sum += buf[i] & 0xff;
                if (t.startsWith("10=", end) && Integer.parseInt(t.substring(end + 3, end + 6)) == sum % 256) {
                    if (log)
                        System.out.println("in  " + t.substring(s, end + 6).replace(SOH, '|'));
                    handle(t.substring(s + 2, a - 1), fields(t.substring(body, end)));
                } else if (log)
                    System.out.println("bad checksum, dropped: " + t.substring(s, end).replace(SOH, '|'));
                return end + 6 < len && (buf[end + 6] == SOH || buf[end + 6] == '\n') ? end + 7 : end + 6;
            } catch (RuntimeException e) {
                return len;
            }
        }

        void handle(String beginString, Map<Integer, String> m) {
            String type = m.getOrDefault(35, "");
            synchronized (BrokerServer.this) {
                lastIn = System.currentTimeMillis();
                if (type.equals("A")) {
                    logon(beginString, m);
                } else if (!loggedOn) {
                    send("3", f(45, m.get(34)) + f(372, type) + f(58, "Not logged on"));
                } else if (type.equals("5")) {
                    send("5", f(58, "Logged out"));
                    close();
                } else if (type.equals("0")) {
                    testId = null;
                } else if (type.equals("1")) {
                    send("0", f(112, m.get(112)));
                } else if (type.equals("t")) {
                    subscribe(m);
                } else if (type.equals("D")) {
                    newOrder(m);
                } else if (type.equals("F")) {
                    cancel(this, m);
                } else if (type.equals("G")) {
                    replace(this, m);
                } else {
                    send("3", f(45, m.get(34)) + f(372, type) + f(58, "Unsupported message type " + type));
                }
            }
        }

        /** Logon answered with A, then the route's status (B), the account list (t) and its end. */
        void logon(String beginString, Map<Integer, String> m) {
            begin = beginString;
            peer = m.get(49);
            self = m.get(56);
            if (!user.equals(peer) || !passwordHash.equalsIgnoreCase(m.getOrDefault(554, ""))) {
                send("5", f(58, "Logon refused: wrong user or password"));
                close();
                return;
            }
            heartbeat = 1000L * Math.max(1, (int) num(m.getOrDefault(108, "30")));
            loggedOn = true;
            send("A", f(98, "0") + f(108, heartbeat / 1000));
            send("B", f(216, "1") + f(217, route) + f(10902, "OPEN"));
            for (String name : accounts.keySet())
                send("t", f(1, name) + f(217, route) + f(15, "USD"));
            send("t", f(1, "CLIENTLOADED") + f(217, route));
        }

        /** Account values and positions, then the reports after the client's last exec id (17). */
        void subscribe(Map<Integer, String> m) {
            Account a = accounts.get(m.get(1));
            if (a == null) {
                send("j", f(45, m.get(34)) + f(372, "t") + f(58, "Unknown account " + m.get(1)));
                return;
            }
            subscriptions.put(a.name, m.getOrDefault(10056, ""));
            accountValues(a);
            long after = (long) num(m.get(17));
            for (String[] r : reports)
                if (r[0].equals(a.name) && Long.parseLong(r[1]) > after)
                    send("8", r[2]);
        }

        void accountValues(Account a) {
            double equity = a.cash;
            for (Map.Entry<String, double[]> e : a.positions.entrySet())
                equity += e.getValue()[0] * book(e.getKey()).price;
            send("t", f(1, a.name) + f(217, route) + f(10056, subscriptions.get(a.name)) + f(15, "USD")
                    + f(10005, "1") + f(10009, num(equity)) + f(10032, num(a.cash)));
            for (Map.Entry<String, double[]> e : a.positions.entrySet()) {
                double[] p = e.getValue();
                double px = book(e.getKey()).price;
                send("p", f(1, a.name) + f(55, e.getKey()) + f(54, p[0] < 0 ? "2" : "1") + f(53, num(Math.abs(p[0])))
                        + f(640, num(p[1])) + f(10014, num(px)) + f(10015, num((px - p[1]) * p[0])));
            }
            send("f", f(1, a.name) + f(58, "END"));
        }

        void cancelReject(Map<Integer, String> m, String responseTo, String text) {
            send("9", f(1, m.get(1)) + f(11, m.get(11)) + f(41, m.get(41)) + f(37, m.getOrDefault(37, "NONE"))
                    + f(10017, m.get(10017)) + f(17, nextExec++) + f(39, "8") + f(434, responseTo) + f(58, text)
                    + f(60, now()));
        }

        /** Heartbeat after a quiet interval; a test request when the client is quiet; closed if it stays so. */
        void beat(long now) {
            if (!loggedOn)
                return;
            if (testId != null && now - lastIn > 2 * heartbeat) {
                close();
                return;
            }
            if (testId == null && now - lastIn > heartbeat)
                send("1", f(112, testId = "T" + now));
            if (now - lastOut >= heartbeat)
                send("0", "");
        }

        synchronized void send(String type, String fields) {
            if (out == null || socket.isClosed())
                return;
            String body = "35=" + type + SOH + f(49, self) + f(56, peer) + f(34, ++seq) + f(52, now()) + fields;
            String msg = "8=" + begin + SOH + "9=" + body.length() + SOH + body;
            int sum = 0;
            for (int i = 0; i < msg.length(); i++)
                sum += msg.charAt(i) & 0xff;
            msg += "10=" + String.format("%03d", sum % 256) + "\n";
            try {
                out.write(msg.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                lastOut = System.currentTimeMillis();
                if (log)
                    System.out.println("out " + msg.trim().replace(SOH, '|'));
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            loggedOn = false;
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    static Map<Integer, String> fields(String body) {
        Map<Integer, String> m = new HashMap<>();
        for (String field : body.split(String.valueOf(SOH))) {
            int eq = field.indexOf('=');
            if (eq > 0)
                m.putIfAbsent(Integer.parseInt(field.substring(0, eq)), field.substring(eq + 1));
        }
        return m;
    }

    /** One field, or nothing for a missing value. */
    static String f(int tag, Object value) {
        return value == null ? "" : tag + "=" + value + SOH;
    }

    /** Up to 4 decimals, as FixMessage writes them; null for NaN. */
    static String num(double v) {
        if (Double.isNaN(v))
            return null;
        String s = String.format(Locale.ROOT, "%.4f", Math.round(v * 10000) / 10000.0).replaceAll("0+$", "");
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    static double num(String s) {
        try {
            return s == null ? Double.NaN : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    static double round(double px) {
        return Math.max(0.01, Math.round(px * 100) / 100.0);
    }

    static String now() {
        return TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
    }

    static String sha1Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
