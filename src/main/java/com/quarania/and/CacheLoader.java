/*
 * Runs a background loop that hands queued requests to a pool of HttpWorker threads and re-queues
 * periodic requests once their interval has passed. run takes work from the inherited items queue
 * and passes it to tryProcess. tryProcess either reuses an idle worker from activeList or, while
 * pendingCount is below Config.maxPending, starts a new one. takeReadyEntry is the shared sweep:
 * it removes stopped workers, frees leftover requests and times out stalled ones, bumping the
 * host's primary or secondary version for monitor keys. idleList holds periodic templates that
 * schedule merges into and run clones into items. Most list changes happen while synchronized on
 * this object.
 */
package com.quarania.and;

public class CacheLoader extends TaskQueueThread {
    ObjectArrayList activeList;   // running workers
    public ObjectArrayList idleList;   // periodic requests
    public final Engine host;
    /**
     * Written at index cntPending % 32 in takeReadyEntry, so with more than 32 busy workers the
     * slots wrap; the 33rd pending request lands in slot 0 again.
     */
    public long[] recentStamps;  // ready times of the workers' current requests, ring of 32
    private long lastMonxTime;    // time of the last "monx" timeout
    private long lastPlainTime;  // time of the last "mon" timeout or unfinished first load
    public int pendingCount;         // workers holding a request
    public int activeCount;          // live workers
    /**
     * Static, so the connection restart in run happens once per process even if the loader is
     * recreated.
     */
    static boolean restartRequested;
    /**
     * Both timers are shared with run's tick logic; resetTimers sets them to the same instant.
     */
    public static long lastTick;
    public static long lastSweep;
    /**
     * Counts "mon" timeouts; past 3 the monitor window grows from requestTimeout << 3 to
     * requestTimeout << 5. It is reset to 0 by a request with failCount above 1 whose alias has
     * "f" after its first character.
     */
    public int monitorStreak;
    private int lastSeenPrimary;  // primary version last checked
    private int lastSeenSecondary;  // secondary version last checked
    /**
     * Pre-incremented in tryProcess, so the first worker gets id 1.
     */
    static int nextId = 0;

    public CacheLoader(Engine host) {
        super("ZT loader");
        this.host = host;
        this.activeList = new ObjectArrayList();
        this.idleList = new ObjectArrayList();
        // Size 32 matches the modulo used when takeReadyEntry fills it.
        this.recentStamps = new long[32];
    }

    // Walk the workers: drop dead ones, time out stalled requests and,
    // if returnFirst is set, hand back the first idle worker
    private HttpWorker takeReadyEntry(long now, boolean returnFirst) {
        // Called from tryProcess with returnFirst and from checkDuplicate without it; each full
        // sweep recounts activeCount and pendingCount from zero.
        HttpWorker result = null;
        int cntActive = 0;
        int cntPending = 0;
        int cntStale = 0;
        synchronized (this) {
            // Walking backwards keeps indexes valid while removeEntry deletes from activeList; the
            // loop also stops early once shutdown clears accepting.
            for (int i = this.activeList.size() - 1; i >= 0 && this.accepting; i--) {
                try {
                    HttpWorker task = (HttpWorker) this.activeList.get(i);
                    if (task != null) {
                        Request current = task.getCurrent();
                        cntActive++;
                        if (!task.isActive()) {
                            // Worker is idle: clean it up or reuse it
                            if (!task.isRunning()) {
                                this.removeEntry(task, "RRF", false);
                                cntActive--;
                            } else {
                                // An idle but running worker may still hold its finished request;
                                // it is cleared and taken off the items queue so the worker can be
                                // reused.
                                Request leftover = task.current;
                                if (leftover != null) {
                                    task.current = null;
                                    this.releaseTask(leftover);
                                }
                                if (returnFirst) {
                                    // Returning here skips the rest of the sweep, so pendingCount
                                    // and activeCount keep their values from the previous full
                                    // sweep.
                                    return task;
                                }
                                // At most two idle running workers survive a sweep; with five,
                                // walking from the end, the first two are kept and the other three
                                // removed.
                                cntStale++;
                                if (cntStale > 2) {
                                    this.removeEntry(task, "FRE", false);
                                    cntActive--;
                                }
                            }
                        } else {
                            if (current != null) {
                                this.recentStamps[cntPending % 32] = current.readyTime;
                                cntPending++;
                            }
                            if (!task.isRunning()) {
                                this.removeEntry(task, "RRB", false);
                                cntActive--;
                            } else {
                                // Worker is busy: check for a timeout
                                boolean timedOut;
                                // A lastAttemptTime of 0 means no start time, so such a request is
                                // never timed out here.
                                if (current != null && current.lastAttemptTime != 0L
                                        && MathUtil.abs(now - current.lastAttemptTime) > Config.requestTimeout) {
                                    // Worker timed out; a "mon" request widens the monitor window
                                    if (current.key != null && current.key.startsWith("mon") && this.host != null) {
                                        ++this.monitorStreak;
                                        // With requestTimeout 10000 the window becomes 80000 for
                                        // the first three timeouts and 320000 from the fourth on.
                                        Config.monitorWindow = Config.requestTimeout << (this.monitorStreak > 3 ? 5 : 3);
                                        if (current.key.startsWith("monx")) {
                                            this.lastMonxTime = now;
                                            // The version bump makes checkDuplicate see a change
                                            // on its next call and evict the matching queued
                                            // request.
                                            ++this.host.secondaryVersion;
                                        } else {
                                            this.lastPlainTime = now;
                                            ++this.host.primaryVersion;
                                        }
                                        current.log("SO", false);
                                    }
                                    current.log("OU", false);
                                    this.removeEntry(task, "OU", true);
                                    timedOut = true;
                                } else {
                                    // A request that failed more than once under an "f" alias ends
                                    // the streak and puts the window back to 60000 ms.
                                    if (current != null && current.failCount > 1 && current.alias != null
                                            && current.alias.indexOf("f") > 0 && this.monitorStreak != 0) {
                                        this.monitorStreak = 0;
                                        Config.monitorWindow = 60000;
                                    }
                                    timedOut = false;
                                }
                                if (current != null) {
                                    // Each busy worker with a request overwrites host.option, so
                                    // the one checked last, at the lowest index, decides the
                                    // value.
                                    this.host.option = timedOut;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // These counts replace the old ones only after a full sweep; tryProcess compares
            // pendingCount with Config.maxPending.
            this.pendingCount = cntPending;
            this.activeCount = cntActive;
            return result;
        }
    }

    // True if a queued request of the same type and key prefix exists and the tracked
    // version is unchanged; on a version change the queued request's worker is dropped
    private boolean checkDuplicate(Request req, long now, boolean isPrimary) {
        // False when no queued request matches, which run treats as the periodic request being
        // due.
        boolean result = false;
        // A fresh sweep first drops dead or stalled workers, which takes their requests off the
        // queue before the scan.
        this.takeReadyEntry(Config.now(), false);
        for (int i = 0; i < this.getCount(); i++) {
            Request task = this.getItem(i);
            // Matching is by key prefix, so a queued key that starts with req.key counts; only the
            // first match is examined because of the break below.
            if (task != null && task.type == req.type && task.key.startsWith(req.key)) {
                if (isPrimary) {
                    if (this.lastSeenPrimary == this.host.primaryVersion) {
                        result = true;
                    } else {
                        // Primary version changed: reset and evict the stale entry
                        this.lastSeenPrimary = this.host.primaryVersion;
                        // Placing lastAttemptTime one interval plus 1 ms in the past makes run see
                        // now minus it as intervalMs + 1, so req is due at once.
                        req.recordAttempt(now - req.intervalMs - 1L, "CH", false);
                        // task.entry is the worker that holds the queued request; removeEntry
                        // ignores null.
                        this.removeEntry(task.entry, "CHA", false);
                    }
                } else if (this.lastSeenSecondary == this.host.secondaryVersion) {
                    result = true;
                } else {
                    this.lastSeenSecondary = this.host.secondaryVersion;
                    req.recordAttempt(now - req.intervalMs - 1L, "CH", false);
                    this.removeEntry(task.entry, "CHA", false);
                }
                break;
            }
        }
        return result;
    }

    public static void resetTimers() {
        lastTick = lastSweep = System.currentTimeMillis();
    }

    private void releaseTask(Request task) {
        if (task != null) {
            synchronized (this) {
                // Removes the request from the inherited items queue that run and tryProcess take
                // work from.
                this.items.remove(task);
            }
        }
    }

    // Add a time-based task to the scheduler; merges into a matching idle task if there is one
    public void schedule(Request task, boolean forceNew, boolean quiet) {
        // The key is split first so mergeWith can compare prefix, infix and suffix.
        task.splitKey();
        for (int i = 0; i < this.idleList.size(); i++) {
            Request task2 = (Request) this.idleList.get(i);
            // With force false, mergeWith only reports equal keys of the same one-off or periodic
            // kind, so no idle key is rewritten here.
            if (task2 != null && task.mergeWith(task2, false)) {
                if (forceNew) {
                    // forceNew copies the new interval onto the existing idle request.
                    task2.intervalMs = task.intervalMs;
                }
                if (quiet) {
                    // A lastAttemptTime of 0 makes the idle request due on the next pass of run,
                    // as now minus 0 exceeds any usual interval.
                    task2.recordAttempt(0L, "DI", false);
                }
                return;
            }
        }
        // Only requests with a positive interval are kept; an unmatched one-off request with
        // interval 0 is dropped.
        if (task.intervalMs > 0L) {
            synchronized (this) {
                if (!quiet) {
                    // Stamping now delays the first run by a full interval; with quiet set, the
                    // request's lastAttemptTime is left unchanged.
                    task.recordAttempt(Config.now(), "DL", false);
                }
                this.idleList.add(task);
            }
        }
    }

    /**
     * Stops the worker before removing it from activeList, then drops its current request from the
     * queue and logs it under the given tag.
     */
    protected void removeEntry(HttpWorker task, String tag, boolean timestamp) {
        if (task != null) {
            Request task2 = task.getCurrent();
            task.setRunning(false);
            synchronized (this) {
                this.activeList.remove(task);
                if (task2 != null) {
                    this.releaseTask(task2);
                    task2.log(tag, false);
                }
            }
        }
    }

    // Check if a timeout happened within the monitor window: primary = "mon", otherwise "monx"
    public boolean isWithinWindow(boolean isPrimary, long ts) {
        // Uses the time recorded by a timeout in takeReadyEntry or by run's unfinished first load;
        // with a 60000 window, a timeout 30 s before ts gives true.
        return MathUtil.abs(ts - (isPrimary ? this.lastPlainTime : this.lastMonxTime)) < Config.monitorWindow;
    }

    public void shutdown() {
        // Clearing accepting first makes the loops in takeReadyEntry and run stop at their next
        // check.
        this.accepting = false;
        this.idleList.clear();
        this.items.clear();
        synchronized (this) {
            // Walks backwards because removeEntry deletes from activeList during the loop.
            for (int i = this.activeList.size() - 1; i >= 0; --i) {
                try {
                    this.removeEntry((HttpWorker) this.activeList.get(i), "HLP", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.activeList.clear();
        }
    }

    @Override
    public boolean tryProcess(Request req) {
        synchronized (this) {
            try {
                long now = Config.now();
                // With returnFirst the sweep may hand back an idle running worker, which takes req
                // instead of a new thread being started.
                HttpWorker worker = this.takeReadyEntry(now, true);
                // Returning false leaves req in items with its state unchanged, so run tries it
                // again on a later pass.
                if (worker == null && this.pendingCount >= Config.maxPending) {
                    return false;
                } else {
                    req.recordAttempt(now, null, false);
                    // State 1 keeps run from passing the same request again, since run only picks
                    // requests with state 0 or below.
                    req.setState(1);
                    if (worker == null) {
                        HttpWorker newWorker = new HttpWorker(this, host.app, ++nextId, req, true);
                        Config.startThread(newWorker, 0, "o");
                        this.activeList.add(newWorker);
                    } else {
                        // Any request the worker held before is taken off the queue.
                        Request previous = worker.swapRequest(req);
                        this.releaseTask(previous);
                    }
                    sleep(3L);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    @Override
    public void run() {
        // Each pass starts queued requests, waits once for the first load, runs the 5-second
        // checks, dispatches timer events, sleeps in 30 ms steps, then queues due periodic
        // requests.
        this.accepting = true;
        long startTime = System.currentTimeMillis();
        // Both timers start 1 s ahead of the start time.
        lastTick = lastSweep = 1000L + startTime;
        long sequence = Engine.currentSequence();
        long lastRefresh = System.currentTimeMillis() + 120000L;
        Config.lastModeChange = lastRefresh;
        this.host.extendedFlag = Config.compact;
        this.host.extendedLevel = Config.activity.measure(false);
        int tickInterval = 3200;
        Class lastErrorClass = null;
        // Tier 0 sleeps at most 12 steps of 30 ms (360 ms) per pass, other tiers 24 steps (720
        // ms).
        int sleepSteps = Config.tier == 0 ? 12 : 24;
        long lastCheck = lastRefresh;
        while (true) {
            try {
                if (!this.accepting) {
                    return;
                }

                Engine cache = Config.engine;

                // Cleared at the start of every pass; it is raised again below whenever a request
                // is added to items.
                this.errorCount = 0;
                int started = 0;
                // For k = 0 only requests with a groupKey qualify, for k = 1 all do, so grouped
                // requests are tried first.
                for (int k = 0; k < 2; k++) {
                    int i = this.getCount() - 1;
                    while (this.accepting && i >= 0) {
                        Request queued = this.getItem(i);
                        if (queued != null && (k != 0 || queued.groupKey != null) && queued.key != null) {
                            if (queued.getState() <= 0) {
                                if (this.host.isLoaded(queued)) {
                                    this.tryProcess(queued);
                                    started++;
                                    // Until the first load has been waited for, at most one
                                    // request is started per k pass.
                                    if (!this.stopped) {
                                        break;
                                    }
                                }
                            }
                        }
                        i--;
                    }
                }
                // After the first requests went out, wait up to 300 * 90 ms for the load
                if (started > 0 && !this.stopped) {
                    // Set once, so the wait below runs only after the first requests are started.
                    this.stopped = true;
                    boolean done = false;
                    long waitStart = Config.now();
                    int i = 0;
                    // 300 waits of 90 ms put a limit of about 27 s on the first load.
                    while (i < 300) {
                        sleep(90L);
                        if (this.host.ready) {
                            done = true;
                            ((EventSink) Config.rootScreen).onDataAt(null, 0L);
                            break;
                        }
                        i++;
                    }
                    if (!done) {
                        long waitEnd = Config.now();
                        System.out.println("\u039d\u03bft Loaded: " + (waitEnd - waitStart) + "ms " + i);
                        // An unfinished first load counts like a "mon" timeout: lastPlainTime and
                        // primaryVersion change, which isWithinWindow and checkDuplicate read.
                        this.lastPlainTime = waitEnd;
                        ++this.host.primaryVersion;
                    }
                }
                long now = System.currentTimeMillis();
                // Every 5 s: re-evaluate the connection mode and the watchdogs
                if (MathUtil.abs(now - lastCheck) > 5000L) {
                    lastCheck = now;
                    // A lastUpdate in the future would give a negative age; it is clamped to 0.
                    long age = now - Config.lastUpdate;
                    if (age < 0L) {
                        age = 0L;
                    }
                    boolean refresh = false;
                    // fastPoll halves the refresh period from 60 s to 30 s.
                    long pollInterval = Config.fastPoll ? 30000 : 60000;
                    if (MathUtil.abs(now - lastRefresh) > pollInterval) {
                        refresh = true;
                        lastRefresh = now;
                    }
                    int encMode = Config.activity.measure(refresh);

                    boolean enabled;
                    // forcedMode 1 or 2 overrides the measured mode. Otherwise mode 0 enables it;
                    // any other mode enables it only once the last update is older than 60 s in
                    // compact mode, else 600 s for tier 0 or 240 s for other tiers.
                    if (Config.forcedMode == 1)
                        enabled = true;
                    else if (Config.forcedMode == 2)
                        enabled = false;
                    else if (encMode == 0)
                        enabled = true;
                    else
                        enabled = age > (Config.compact ? 60000 : (Config.tier == 0 ? 600000 : 240000));

                    if (this.host.extendedEnabled != enabled
                            || this.host.extendedFlag != Config.compact
                            || this.host.extendedLevel != encMode) {
                        // Mode changes are applied at most once a minute; a change seen sooner is
                        // applied on a later check.
                        if (MathUtil.abs(now - Config.lastModeChange) > 60000L) {
                            Config.lastModeChange = now;
                            this.host.setExtended(enabled, Config.compact, encMode);
                        }
                    }
                    // Any bit outside mask 0x1fe, that is bit 0 or bit 9 and up, triggers a
                    // refresh once flagsTime is over 2 minutes old, unless the root screen is null
                    // or in state -2.
                    if ((Config.monitorFlags & ~0x1fe) != 0 && MathUtil.abs(now - Config.flagsTime) > 120000L) {
                        Desktop callbacks = Config.rootScreen;
                        if (callbacks != null && callbacks.getState() != -2) {
                            this.host.app.refresh(this.host, false);
                        }
                    }
                    // Once per process, after 150 s of runtime, the connection is stopped and a
                    // new stream is started.
                    if (!restartRequested && MathUtil.abs(now - startTime) > 150000L) {
                        restartRequested = true;
                        Config.engine.stopConnection();
                        Config.startStream();   // the new one with its monitor poll: the stream goes on, and its replies free the workers
                    }
                }
                // A changed sequence fires event 528 at most every 640 ms and shortens ticks to
                // 640 ms; otherwise event 768 fires when tickInterval has passed and the interval
                // returns to 3200 ms.
                if (sequence != Engine.currentSequence()) {
                    if (MathUtil.abs(now - lastSweep) > 640) {
                        sequence = Engine.currentSequence();
                        this.running = false;
                        if (cache != null) {
                            cache.dispatch(null, 528, now);
                        }
                        lastSweep = now;
                        lastTick = now;
                        tickInterval = 640;
                    }
                } else if (now - lastTick > tickInterval) {
                    if (cache != null) {
                        cache.dispatch(null, 768, now);
                    }
                    lastTick = now;
                    tickInterval = 3200;
                }
                int step = 0;
                while (step < sleepSteps) {
                    sleep(30L);
                    // Event 512 goes out on every second step, about every 60 ms, while clock
                    // listeners exist.
                    if (cache != null && this.host.clockListeners != null && step % 2 == 1) {
                        cache.dispatch(null, 512, System.currentTimeMillis());
                    }
                    if (this.running) {
                        // Moving lastSweep back by 1280 ms lets the 640 ms sweep check pass on the
                        // next loop without waiting.
                        lastSweep = now - 640 - 640;
                        break;
                    }
                    // The sleep also ends early when errorCount is set or the tick interval has
                    // already run out.
                    if (this.errorCount > 0 || now - lastTick > tickInterval) {
                        break;
                    }
                    ++step;
                }
                // Queue the periodic requests that are due
                if (Config.requestLimit <= 0 || Config.requestCount < Config.requestLimit) {
                    boolean isPrimary;
                    boolean due;
                    Request task2;
                    for (step = 0; step < this.idleList.size(); ++step) {
                        task2 = (Request) this.idleList.get(step);
                        if (task2 != null) {
                            isPrimary = !Config.isAlternateFeed(task2.type);
                            // Persistent requests skip the duplicate check and are always
                            // considered.
                            due = task2.persistent || !this.checkDuplicate(task2, now, isPrimary);
                            if (due && Math.abs(now - task2.lastAttemptTime) > task2.intervalMs) {
                                task2.lastAttemptTime = now;
                                // A persistent request moves from idleList into items itself; step
                                // is decremented so the element that shifts into its index is not
                                // skipped.
                                if (task2.persistent) {
                                    synchronized (this) {
                                        this.idleList.remove(task2);
                                        task2.setState(0);
                                        this.items.add(task2);
                                        ++this.errorCount;
                                        --step;
                                    }
                                    continue;
                                }
                                // Recording the versions at queue time lets checkDuplicate notice
                                // a later monitor timeout.
                                if (isPrimary) {
                                    this.lastSeenPrimary = this.host.primaryVersion;
                                } else {
                                    this.lastSeenSecondary = this.host.secondaryVersion;
                                }
                                // A clone is queued so the template stays in idleList for its next
                                // interval; the clone carries the callback, origin, key, group
                                // key, type, channel and interval.
                                Request copy = (Request) task2.clone();
                                synchronized (this) {
                                    // The clone is dropped if a queued request already has exactly
                                    // the same key.
                                    for (int j = this.items.size() - 1; j >= 0; --j) {
                                        Request queued = this.getItem(j);
                                        if (queued != null && copy.key.equals(queued.key)) {
                                            copy = null;
                                            break;
                                        }
                                    }
                                    if (copy != null) {
                                        this.items.add(copy);
                                        ++this.errorCount;
                                    }
                                }
                            }
                        }
                    }
                }
                if (!this.accepting) {
                    return;
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // An exception is printed only when its class differs from the previous one, so a
                // repeating error is logged once.
                Class errorClass = e.getClass();
                if (errorClass != lastErrorClass) {
                    System.out.println("** runexception " + e.toString());
                    e.printStackTrace();
                    lastErrorClass = errorClass;
                }
                if (!this.accepting) {
                    return;
                }
                try {
                    // A 300 ms pause follows before the next pass.
                    sleep(300L);
                } catch (InterruptedException e2) {
                    // keep running; the loop checks accepting again
                }
            }
        }
    }
}
