/*
 * Runs HTTP requests on a background thread: run takes the request handed over at construction or
 * through swapRequest, sends it with sendRequest (posting the groupKey body through writeBody when
 * present), hands the response stream to the request's callback, then logs and dispatches the
 * outcome. Between requests the thread waits on the lock object for a new pending request, and
 * stops once running is cleared or after six idle waits. Error counts and retry delays live in
 * static Config fields shared by all workers. getBytes and getSource lend per-worker byte buffers
 * and a reusable inflater, all dropped when run ends.
 */
package com.quarania.and;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpWorker extends Thread implements Resource {
    protected Connector connection;
    private ZlibInflater bufferPool;
    private ZlibDeflater sink;
    private byte[] channelBuffer2;
    private byte[] channelBuffer4;
    private byte[] channelBuffer3;
    private byte[] channelBuffer5;
    private byte[] channelBuffer6;
    private byte[] channelBuffer7;
    protected CacheLoader client;
    Config owner;
    public byte[] readBuffer;
    public int id;
    Object lock;
    /**
     * Request handed to this worker but not yet picked up by run.
     */
    public Request pending;
    /**
     * Set whenever a non-null request is handed over, cleared after a finished request while
     * running and at shutdown; run sends a request only while it is true.
     */
    private volatile boolean active;
    public Request current;
    /**
     * When false, run stops after its current request instead of waiting for another; a failed
     * request also clears it.
     */
    private volatile boolean running;


    /**
     * flag decides whether the thread keeps waiting for more requests after the first; a non-null
     * request starts as both pending and current.
     */
    public HttpWorker(CacheLoader conn, Config state, int descriptor, Request request, boolean flag) {
        client = conn;
        owner = state;
        readBuffer = new byte[8192];
        id = descriptor;
        lock = ServiceBridge.obtainBuffer2();
        pending = request;
        if (request != null) {
            pending.entry = this;
            active = true;
        }
        current = request;
        running = flag;
    }


    /**
     * Reads the stream to its end, printing each chunk decoded with Config.encoding; any read
     * error ends it silently.
     */
    static void drain(InputStream in) {
        if (in != null) {
            try {
                byte[] buf = new byte[64];
                for (;;) {
                    int n = in.read(buf);
                    if (n < 0) break;
                    if (n > 0) {
                        System.out.println(new String(buf, 0, n, Config.encoding));
                    }
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Opens the connection, writes a POST body when groupKey is set, opens the response into
     * request.stream and returns the HTTP status; every failure, including a null connection,
     * surfaces as IOException, and the caller closes the stream and connection.
     */
    public int sendRequest(Request request, Engine cache, int workerId, int timeout, int softTimeout) throws IOException {
        String url;
        // Legacy requests resolve their key through the engine; otherwise the key is the URL
        // itself.
        if (cache != null && request.legacy) {
            url = cache.buildUrl(request.key);
        } else {
            url = request.key;
        }
        try {
            int type = request.type;
            HttpLink link;
            if (request.origin == null) {
                link = new HttpLink(Config.makeUrl(url, request.type));
            } else {
                link = new HttpLink(request.origin, Config.makeUrl(url, request.type));
            }
            request.alias = link.toString();
            request.log("GT", false);
            if (request.groupKey != null) {
                connection = link.openGrouped(timeout, timeout);
            } else {
                connection = link.openPlain(timeout, timeout);
            }
            if (connection != null) {
                // Hint for owner.configure: 2 for stream types, 1 for positive types listed in
                // Engine.exemptIds, otherwise 0; a stream type never reaches the list check.
                int hint = 0;
                if (Config.isStreamType(type)) {
                    hint = 2;
                }
                if (type > 0 && hint == 0 && Engine.exemptIds != null) {
                    for(int k = 0; k < Engine.exemptIds.length; ++k) {
                        if (type == Engine.exemptIds[k]) {
                            hint = 1;
                            break;
                        }
                    }
                }
                owner.configure(connection, hint);
                if (request.groupKey != null) {
                    writeBody(connection, request, cache);
                }
                request.stream = null;
                request.stream = connection.openInput(this);
                owner.openSession(connection);
                int responseCode = connection.getResponseCode2();
                // A 500 body is read out and printed here, but the status is still returned, and
                // run sends codes of 500 and above to the callback like 200.
                if (responseCode == 500) {
                    drain(request.stream);
                }
                return responseCode;
            }
        } catch(Exception e) {
            drain(request.stream);
            throw new IOException("Connection error: " + e);
        }
        throw new IOException("Connection not connected: " + request.key);
    }


    public Request getCurrent() {
        return current;
    }


    /**
     * Replaces the pending request under lock and returns the one it displaced, which run had not
     * yet taken; passing null withdraws it without clearing active.
     */
    public Request swapRequest(Request request) {
        synchronized(lock) {
            Request r = pending;
            pending = request;
            if (request != null) {
                pending.entry = this;
                active = true;
            }
            ServiceBridge.release2(lock);
            return r;
        }
    }


    /**
     * Sends groupKey as the POST body, one byte per char, after setting the content type from the
     * callback's name and, when an engine is given, dispatching the request with state 2.
     */
    public void writeBody(Connector connector, Request request, Engine cache) throws IOException {
        connector.setFollowRedirects(true);
        connector.setRequestMethod2("POST");
        String contentType = request.callback.getName();
        if (contentType != null) {
            connector.setHeader("Content-type", contentType);
        }
        if (cache != null) {
            if (RequestNames.spareNames != null) {
                request.tag = RequestNames.spareNames[4];
            }
            cache.dispatch(request, 2, Config.currentTime());
        }
        OutputStream out = connector.openOutput(this);
        out = request.callback.wrapOutput(out, this);
        byte[] tmp = new byte[512];
        int len = request.groupKey.length();
        int idx = 0;
        for(int i2 = 0; i2 < len; ++i2) {
            int c = request.groupKey.charAt(i2);
            int nextIdx = idx + 1;
            // map the 902..975 range back to single bytes 182..255
            if (c >= 902 && c <= 975) {
                c -= 720;
            }
            // Chars outside the mapped range keep only their low eight bits, so 256 is sent as 0.
            tmp[idx] = (byte) c;
            // Bytes go out in 512-byte chunks: a 1100-char body is written as 512, 512, then the
            // remaining 76 after the loop.
            if (nextIdx >= 512) {
                out.write(tmp, 0, nextIdx);
                idx = 0;
            } else {
                idx = nextIdx;
            }
        }
        if (idx > 0) {
            out.write(tmp, 0, idx);
        }
        out.flush();
        out.close();
    }


    public void setRunning(boolean flag) {
        if(!flag) {
            running = flag;
        }
        running = flag;
    }


    public boolean isActive() {
        return active;
    }


    /**
     * Purposes 2 to 7 each get their own buffer, allocated on first use and returned again later:
     * even purposes 2048 bytes, odd 1024; any other purpose yields null.
     */
    @Override
    public byte[] getBytes(int purpose) {
        byte[] result = null;
        switch (purpose) {
            case 2:
                if (channelBuffer2 == null) {
                    channelBuffer2 = new byte[2048];
                }
                result = channelBuffer2;
                break;
            case 3:
                if (channelBuffer3 == null) {
                    channelBuffer3 = new byte[1024];
                }
                result = channelBuffer3;
                break;
            case 4:
                if (channelBuffer4 == null) {
                    channelBuffer4 = new byte[2048];
                }
                result = channelBuffer4;
                break;
            case 5:
                if (channelBuffer5 == null) {
                    channelBuffer5 = new byte[1024];
                }
                result = channelBuffer5;
                break;
            case 6:
                if(channelBuffer6 == null) {
                    channelBuffer6 = new byte[2048];
                }
                result = channelBuffer6;
                break;
            case 7:
                if(channelBuffer7 == null) {
                    channelBuffer7 = new byte[1024];
                }
                result = channelBuffer7;
                break;
            default:
                break;
        }
        return result;
    }


    public boolean isRunning() {
        return running;
    }


    /**
     * One inflater per worker: the first call creates it and each later call resets it, discarding
     * the previous user's state.
     */
    @Override
    public ZlibInflater getSource() {
        if(bufferPool == null) {
            bufferPool = new ZlibInflater();
        } else {
            bufferPool.reset();
        }
        return bufferPool;
    }


    @Override
    public void run() {
        Request request = pending;
        pending = null;
        Engine events = Config.engine;
        // Counts consecutive idle waits; reset after each processed request.
        int loops = 0;
        while (true) {
            long now = Config.currentTime();
            if (active && request != null) {
                request.attempts = id;
                request.entry = this;
                try {
                    int rc;
                    if (RequestNames.spareNames != null) {
                        request.tag = RequestNames.spareNames[0];
                    }
                    if (client != null) {
                        // Dispatches only while Config.engine is still the engine captured when
                        // the thread started.
                        if (events != null && events == Config.engine) {
                            events.dispatch(request, 2, now);
                        }
                        long interval = request.intervalMs;
                    }
                    // Requests without a groupKey and with zero interval pause 49 ms before and 1
                    // ms after entering state 2.
                    int delayFirst = (request.groupKey == null && request.intervalMs == 0) ? 1 : 0;
                    if (delayFirst != 0) {
                        Thread.sleep(49L);
                    }
                    request.setState(2);
                    if (delayFirst != 0) {
                        Thread.sleep(1L);
                    }
                    rc = sendRequest(request, client == null ? null : client.host, id,
                            request.timeoutMs, request.softTimeout);
                    // Codes other than 200 below 500, such as 404 or 302, count as errors; 200 and
                    // every code from 500 up take the success path.
                    if (rc != 200 && rc < 500) {
                        ++Config.errorStreak;
                        request.log("ER_" + rc, true);
                        // Only the exact threshold raises monitorStreak and recomputes retryDelay;
                        // any other count, while monitorStreak is zero, sets retryDelay to 90 s.
                        if (Config.errorStreak == Config.maxErrorStreak) {
                            ++client.monitorStreak;
                            Config.retryDelay = Config.baseDelay << (client.monitorStreak > 2 ? 480000 : 240000);
                        } else if (client != null && client.monitorStreak == 0) {
                            Config.retryDelay = 90000;
                        }
                    } else {
                        long done = Config.currentTime();
                        request.recordAttempt(done, null, false);
                        if (RequestNames.spareNames != null) {
                            request.tag = RequestNames.spareNames[1];
                        }
                        if (client != null && events != null && events == Config.engine) {
                            events.dispatch(request, 2, done);
                        }
                        // The callback may wrap the response stream, keyed by serial plus key,
                        // before process reads it with the request in state 4.
                        request.stream = request.callback.wrapInput(request.stream, this,
                                request.serial + request.key);
                        request.setState(4);
                        request.callback.process(request, connection);
                        if (rc == 200 || rc >= 500) {
                            Config.errorStreak = 0;
                        }
                    }
                } catch (Exception ex) {
                    running = false;
                    if (client == null) {
                        // without a loader the worker stops after cleanup
                        break;
                    }
                    // A retryable request is requeued once: persistent marks it so a later failure
                    // is not requeued, and it gets intervalMs 90000 before client.schedule.
                    if (!request.persistent && Config.isRetryable(request.type)) {
                        request.persistent = true;
                        if (client != null) {
                            request.recordAttempt(Config.currentTime(), null, false);
                            request.intervalMs = 90000L;
                            client.schedule(request, false, false);
                        }
                    }
                    request.log("FA", true);
                    ex.printStackTrace();
                    try {
                        Thread.sleep(1200L);
                    } catch (InterruptedException e4) {
                    }
                    ++Config.errorStreak;
                } finally {
                    // Runs on every path, including the break above, closing the stream and the
                    // last opened connection and ignoring close errors.
                    if (request.stream != null) {
                        try {
                            request.stream.close();
                            request.stream = null;
                        } catch (IOException e4) {
                        }
                    }
                    try {
                        if (connection != null) {
                            connection.closeConnection();
                        }
                    } catch (IOException e4) {
                    }
                }
                // Any state other than 5 counts as failed, logging NOK and waking the host
                // connection.
                boolean faulted = request.getState() != 5;
                if (faulted) {
                    request.log("NOK", true);
                    if (client != null) {
                        client.host.wakeConnection();
                    }
                }
                if (!faulted) {
                    request.log("END", false);
                }
                if (request != null) {
                    request.entry = null;
                    if (request.getState() != 5) {
                        request.log("BAD", true);
                    } else if (RequestNames.spareNames != null) {
                        request.tag = RequestNames.spareNames[2];
                    }
                    // A worker no longer running skips reporting and leaves active for the
                    // shutdown code to clear.
                    if (running) {
                        if (request.getState() != 5) {
                            if (RequestNames.spareNames != null) {
                                request.tag = RequestNames.spareNames[3];
                            }
                            if (client != null) {
                                long finished = Config.currentTime();
                                client.host.dispatch(request, 2, finished);
                            }
                        }
                        // Logs failures and runs longer than baseDelay / 4: with baseDelay 8000, a
                        // 4500 ms run logs "TM 4", 2500 ms logs " OK", and 1500 ms logs nothing.
                        if (request.getState() != 5 || request.getDuration() > Config.baseDelay / 4) {
                            String status;
                            if (request.getState() != 5) {
                                status = "FI";
                            } else {
                                if (request.getDuration() > 3000) {
                                    status = "TM " + (request.getDuration() / 1000);
                                } else {
                                    status = " OK";
                                }
                            }
                            request.log(status, false);
                        }
                        active = false;
                    }
                }
                loops = 0;
                request = null;
            }
            // wait for the next request; give up after several idle periods
            if (running) {
                synchronized(lock) {
                    // Each empty check counts one idle period and waits up to 60 s; the seventh
                    // empty check clears running, so a worker idles through six waits before
                    // stopping.
                    while(request == null && running) {
                        request = pending;
                        if(request == null) {
                            ++loops;
                            if(loops > 6) {
                                running = false;
                            } else {
                                try {
                                    ServiceBridge.waitOn2(lock, 60000L);
                                } catch(Exception e) {
                                    running = false;
                                    break;
                                }
                            }
                        } else {
                            pending = null;
                            current = request;
                            break;
                        }
                    }
                    ServiceBridge.recycle2(lock);
                }
                if (running) {
                    continue;
                }
            }
            break;
        }
        // Teardown releases the inflater, the deflater and every buffer, so later getBytes or
        // getSource calls would allocate fresh ones.
        running = false;
        if(bufferPool != null) {
            bufferPool.clear();
        }
        if(sink != null) {
            sink.end2();
        }
        bufferPool = null;
        sink = null;
        channelBuffer2 = null;
        channelBuffer3 = null;
        channelBuffer4 = null;
        channelBuffer5 = null;
        channelBuffer6 = null;
        channelBuffer7 = null;
        active = false;
    }
}
