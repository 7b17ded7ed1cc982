package com.quarania;

import com.quarania.and.Config;
import com.quarania.stubs.DataServer;

import java.util.Map;

import org.junit.rules.ExternalResource;

/** The data server stand-in around each test: user demo, password demo, on 127.0.0.1:18080 as the settings name it. */
public class DataServerRule extends ExternalResource {
    DataServer server;

    @Override
    protected void before() throws Exception {
        server = new DataServer("demo", "demo");
        server.start(18080);
    }

    /**
     * Logs off first, as a user ends a session, and waits (5 s at most) until this server has ended it, so that no poll
     * of this test meets the next test's server: a logoff refused by a stopped server was sent again to the next one,
     * whose session it then ended.
     */
    @Override
    protected void after() {
        try {
            if (Config.rootScreen != null && Config.rootScreen.getState() != -1) {
                Config.rootScreen.logoff();
                Map<?, ?> sessions = PortfolioPagesTest.field(server, "sessions");
                for (int i = 0; i < 50 && !sessions.isEmpty(); i++) LogonTest.idle(1);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            server.stop();
        }
    }
}
