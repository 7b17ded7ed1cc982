package com.quarania.and;

import java.io.IOException;
import java.net.URL;

/**
 * An absolute URL, built from a spec or resolved against a base link, that opens Connectors.
 */
public class HttpLink {

    private final URL url;

    public HttpLink (String spec) throws IOException {
        url = new URL(spec);
    }

    /** Resolves spec against base; a null base takes spec as absolute. */
    public HttpLink (HttpLink base, String spec) throws IOException {
        url = new URL(base == null ? null : base.url, spec);
    }

    @Override
    public String toString () {
        return url.toExternalForm();
    }

    /** Opens the link for a request whose body HttpWorker.writeBody sends next. */
    public Connector openGrouped (int connectTimeout, int readTimeout) throws IOException {
        return openPlain(connectTimeout, readTimeout);
    }

    public Connector openPlain (int connectTimeout, int readTimeout) throws IOException {
        return Connector.open(toString(), connectTimeout, readTimeout);
    }
}
