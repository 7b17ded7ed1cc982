package com.quarania.and;

/**
 * The trade session's companion (TradeSessionClient.authenticator), built from the session's "Q"
 * settings. It is connected with the session id, key and report writer, and stopped together with
 * the session. As the engine's state provider it is asked for a type's market state before the
 * "_mstate" record; it holds no states of its own, so every type falls back to that record.
 */
public class TableColumn implements StateProvider {
    final String[] params;
    String sessionId;
    String sessionKey;
    ReportWriter listener;
    public boolean running;
    /** Set once connected; in session mode the trade session connects only after that. */
    public boolean reconnectPending;

    public TableColumn(String[] params) {
        this.params = params;
    }

    public void connect(String sessionId, String sessionKey, ReportWriter listener) {
        this.sessionId = sessionId;
        this.sessionKey = sessionKey;
        this.listener = listener;
        this.running = true;
        this.reconnectPending = true;
    }

    public void stop(int timeoutMs, boolean force) {
        this.reconnectPending = false;
        this.running = false;
    }

    @Override
    public boolean has(int type) {
        return false;
    }

    @Override
    public int getCode(int type) {
        return 0;
    }

    @Override
    public double getValue(int type) {
        return 0.0;
    }

    @Override
    public int getFlags(int type) {
        return 0;
    }

    @Override
    public void notifyChange(int type, String name, char code) {
    }
}
