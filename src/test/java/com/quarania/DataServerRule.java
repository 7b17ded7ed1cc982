package com.quarania;

import com.quarania.stubs.DataServer;

import org.junit.rules.ExternalResource;

/** The data server stand-in around each test: user demo, password demo, on 127.0.0.1:18080 as the settings name it. */
public class DataServerRule extends ExternalResource {
    DataServer server;

    @Override
    protected void before() throws Exception {
        server = new DataServer("demo", "demo");
        server.start(18080);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
