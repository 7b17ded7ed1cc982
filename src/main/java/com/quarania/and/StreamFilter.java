/*
 * Defines a hook that wraps request streams, processes a request over a connector and drains
 * leftover input.
 */
package com.quarania.and;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamFilter {
    InputStream wrapInput(InputStream source, Resource stats, String contentEncoding);

    OutputStream wrapOutput(OutputStream out, Resource stats);

    void process(Request task, Connector conn) throws IOException;

    void drain(InputStream input);

    String getName();
}
