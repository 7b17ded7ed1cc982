/*
 * Defines an abstract connection that a platform subclass supplies through the static instance
 * field, which must be set before open or openWith is called. A connection sets its request
 * method, headers and redirect handling, opens input and output streams for a Resource, reports
 * its response code and headers, and is then closed.
 */
package com.quarania.and;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;

public abstract class Connector {
    public static Connector instance;
    public static char defaultChar = 0;

    /**
     * Passes 1 as the second argument of openWithArgs and 0 as the last one.
     */
    public static Connector open(String s, int i, int j) throws IOException {
        return instance.openWithArgs(s, 1, i, j, 0);
    }

    public static Connector openWith(String s, int i, int j, int k, int l) throws IOException {
        return instance.openWithArgs(s, i, j, k, l);
    }

    public abstract int getResponseCode2() throws IOException;

    public abstract Connector openWithArgs(String s, int i, int j, int k, int l) throws IOException;

    public abstract InputStream openInput(Resource resource) throws IOException;

    public abstract void setRequestMethod2(String method) throws ProtocolException;

    public abstract void setHeader(String name, String value);

    public abstract void setFollowRedirects(boolean follow);

    public abstract OutputStream openOutput(Resource resource) throws IOException;

    public abstract String getHeader(String name);

    public abstract void closeConnection() throws IOException;
}
