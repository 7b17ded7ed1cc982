package com.quarania;

import com.quarania.stubs.DataServer;

import org.junit.rules.ExternalResource;

/** The data server stand-in (user demo/demo) on port 18080 around each test. */
public class DataServerRule extends ExternalResource {
    DataServer server;

    @Override
    protected void before() throws Exception {
        (server = new DataServer("demo", "demo")).start(18080);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
